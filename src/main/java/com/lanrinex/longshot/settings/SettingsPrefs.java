/*
 * Gives each app setting a typed static getter and setter over a SharedPreferences instance
 * supplied by the caller. Each pair is bound to one fixed key and to a default that the getter
 * returns while nothing is stored under that key. Setters write a single value and call apply(),
 * which updates the in-memory store at once and writes to disk in the background, so a getter
 * called right afterwards already sees the new value. The class holds no state of its own; which
 * store is read or written depends on the instance passed in.
 */
package com.lanrinex.longshot.settings;

import android.content.SharedPreferences;

import com.lanrinex.longshot.AppPaths;

public class SettingsPrefs {

	public static void setDirectory(SharedPreferences prefs, String path) {
		SharedPreferences.Editor ed = prefs.edit();
		// Same key string that SettingsFragment switches on for the directory preference.
		ed.putString("key_directory", path);
		ed.apply();
	}

	public static String getDirectory(SharedPreferences prefs) {
		// Falls back to AppPaths.appDir until a directory has been stored.
		return prefs.getString("key_directory", AppPaths.appDir);
	}

	public static void setFormat(SharedPreferences prefs, String format) {
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString("key_format", format);
		ed.apply();
	}

	public static String getFormat(SharedPreferences prefs) {
		// PNG by default, which is the format SettingsFragment pairs with a fixed quality of 100.
		return prefs.getString("key_format", "PNG");
	}

	public static void setQuality(SharedPreferences prefs, int quality) {
		SharedPreferences.Editor ed = prefs.edit();
		ed.putInt("key_quality", quality);
		ed.apply();
	}

	public static int getQuality(SharedPreferences prefs) {
		// Defaults to 100, consistent with the PNG default format.
		return prefs.getInt("key_quality", 100);
	}

	public static void setStitchingMethod(SharedPreferences prefs, int method) {
		SharedPreferences.Editor ed = prefs.edit();
		ed.putInt("key_stitching_method", method);
		ed.apply();
	}

	public static int getStitchingMethod(SharedPreferences prefs) {
		// Stitching method, direction, joint handling and blank line height are plain int codes or
		// sizes, each 0 until set.
		return prefs.getInt("key_stitching_method", 0);
	}

	public static void setDirection(SharedPreferences prefs, int direction) {
		SharedPreferences.Editor ed = prefs.edit();
		ed.putInt("key_direction", direction);
		ed.apply();
	}

	public static int getDirection(SharedPreferences prefs) {
		return prefs.getInt("key_direction", 0);
	}

	public static void setJointHandling(SharedPreferences prefs, int option) {
		SharedPreferences.Editor ed = prefs.edit();
		ed.putInt("key_joint_handling", option);
		ed.apply();
	}

	public static int getJointHandling(SharedPreferences prefs) {
		return prefs.getInt("key_joint_handling", 0);
	}

	public static boolean isIncludingStatusBar(SharedPreferences prefs) {
		// Defaults to true; speed mode and the help intro also default to true, while the other
		// boolean flags here default to false.
		return prefs.getBoolean("key_is_including_status_bar", true);
	}

	public static void setIncludingStatusBar(SharedPreferences prefs, boolean isStatusBar) {
		SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean("key_is_including_status_bar", isStatusBar);
		ed.apply();
	}

	public static void setBlankLineHeight(SharedPreferences prefs, int height) {
		SharedPreferences.Editor ed = prefs.edit();
		ed.putInt("key_blank_line_height", height);
		ed.apply();
	}

	public static int getBlankLineHeight(SharedPreferences prefs) {
		return prefs.getInt("key_blank_line_height", 0);
	}

	public static void setRated(SharedPreferences prefs, boolean isRated) {
		SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean("key_is_rated", isRated);
		ed.apply();
	}

	public static boolean isRated(SharedPreferences prefs) {
		return prefs.getBoolean("key_is_rated", false);
	}

	public static void setAutoScroll(SharedPreferences prefs, boolean isEnabled) {
		SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean("key_is_auto_scroll", isEnabled);
		ed.apply();
	}

	public static boolean isAutoScroll(SharedPreferences prefs) {
		return prefs.getBoolean("key_is_auto_scroll", false);
	}

	public static void setSpeedMode(SharedPreferences prefs, boolean isSpeedMode) {
		SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean("key_is_speed_mode", isSpeedMode);
		ed.apply();
	}

	public static boolean isSpeedMode(SharedPreferences prefs) {
		return prefs.getBoolean("key_is_speed_mode", true);
	}

	public static void setManualCapture(SharedPreferences prefs, boolean isEnabled) {
		SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean("key_is_manual_capture", isEnabled);
		ed.apply();

	}

	public static boolean isManualCapture(SharedPreferences prefs) {
		return prefs.getBoolean("key_is_manual_capture", false);
	}

	public static void setShowHelpIntro(SharedPreferences prefs, boolean enabled) {
		SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean("key_show_help_intro", enabled);
		ed.apply();
	}

	public static boolean isShowHelpIntro(SharedPreferences prefs) {
		return prefs.getBoolean("key_show_help_intro", true);
	}

	public static void setShowShareIntro(SharedPreferences prefs, boolean enabled) {
		SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean("key_show_share_intro", enabled);
		ed.apply();
	}

	public static boolean isShowShareIntro(SharedPreferences prefs) {
		return prefs.getBoolean("key_show_share_intro", false);
	}
}
