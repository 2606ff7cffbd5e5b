/*
 * Sends app usage events to Firebase Analytics and error or failure reports to a Google Analytics
 * tracker, and forwards caught exceptions to Crashlytics. Each method is static and stateless: it
 * builds a fresh Bundle or event from its arguments and sends it right away, so calls can happen
 * in any order. Firebase methods map integer or boolean codes to fixed strings or numbers. Methods
 * that go to Google Analytics pass a category, action and label through sendTrackerEvent, and all
 * numeric details end up as text inside the label.
 */
package com.lanrinex.longshot;

import android.content.Context;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.stk.longshot.R;

public class AnalyticsLogger {

    /**
     * Hands the throwable to Crashlytics, so it only reaches reports once Crashlytics has been
     * started through Fabric.
     */
    public static void reportException(Throwable e) {
        Crashlytics.logException(e);
    }
    public static void logStartCapture
            (Context context) {
        Bundle bundle = new Bundle();
        FirebaseAnalytics.getInstance(context).logEvent("start_capture", bundle);
    }

    /**
     * Each code maps to one of two strings, and only 0 picks the first. For example, stitchMethod
     * 0 gives "auto", while 1, 2 or -1 all give "manual"; the same holds for direction and option.
     */
    public static void logStitchConfig(Context context, int imageCount, int stitchMethod, int stitchDirection, int option) {
        Bundle paras = new Bundle();
        paras.putInt("image_count", imageCount);
        paras.putString("stitch_method", stitchMethod == 0 ? "auto" : "manual");
        paras.putString("stitch_direction", stitchDirection == 0 ? "vertical" : "horizontal");
        paras.putString("stitch_option", option == 0 ? "overlap" : "directly");
        FirebaseAnalytics.getInstance(context).logEvent("stitch_config", paras);
    }

    /**
     * The int result is widened and stored as a long under "value", which is the parameter key
     * that the usage-count events here also use.
     */
    public static void logStitchResult(Context context, int result, int[] unfinished) {
        Bundle paras = new Bundle();
        paras.putLong("value", result);
        FirebaseAnalytics.getInstance(context).logEvent("stitch_result", paras);
    }

    public static void logSaveStitching(Context context, boolean result) {
        Bundle paras = new Bundle();
        paras.putString("content_type", result ? "succeeded" : "failed");
        FirebaseAnalytics.getInstance(context).logEvent("save_stitching", paras);
    }

    /**
     * Unlike logSaveStitching, the outcome is sent as an int (1 for success, 0 for failure) under
     * the same "content_type" key, but under a different event name.
     */
    public static void logSaveStitchingNdk(Context context, boolean result) {
        Bundle paras = new Bundle();
        paras.putInt("content_type", result ? 1 : 0);
        FirebaseAnalytics.getInstance(context).logEvent("save_stitching_ndk", paras);
    }

    public static void logCaptureWebPage(Context context, int imageCount, boolean withExit) {
        Bundle paras = new Bundle();
        paras.putLong("value", imageCount);
        FirebaseAnalytics.getInstance(context).logEvent("capture_web_page", paras);
    }

    public static void logAdjustPreview(Context context, int imageCount) {
        Bundle paras = new Bundle();
        paras.putLong("value", imageCount);
        FirebaseAnalytics.getInstance(context).logEvent("adjust_preview", paras);
    }

    /**
     * This event and the two that follow carry only a constant true flag, so the event name alone
     * tells them apart.
     */
    public static void logDrawPermissionDenied(Context context) {
        Bundle paras = new Bundle();
        paras.putBoolean("value", true);
        FirebaseAnalytics.getInstance(context).logEvent("draw_permission_denied", paras);
    }

    public static void logCapturePermissionDenied(Context context) {
        Bundle paras = new Bundle();
        paras.putBoolean("value", true);
        FirebaseAnalytics.getInstance(context).logEvent("capture_permission_denied", paras);
    }

    public static void logCaptureError(Context context) {
        Bundle paras = new Bundle();
        paras.putBoolean("value", true);
        FirebaseAnalytics.getInstance(context).logEvent("capture_error", paras);
    }

    public static void logIapError(Context context, int responseCode) {
        sendTrackerEvent(context, "error", "iap_error",
                "code: " + responseCode);
    }

    /**
     * All three numbers are joined into one label string, for example pos 2, lower height 300 and
     * total 1200 give "pos: 2, lower height: 300, total height: 1200".
     */
    public static void logLowerHeightError(Context context,
                                           int pos, int lowerHeight, int bitmapHeight) {
        sendTrackerEvent(context, "error", "lower_height_error",
                "pos: " + pos + ", lower height: "+ lowerHeight
                        + ", total height: " + bitmapHeight);
    }

    public static void logSaveHeightError(Context context,
                                          int height, int bitmapHeight,
                                          String topCutList, String heightList) {
        sendTrackerEvent(context, "error", "save_height_error",
                "pos: " + height +
                ", bitmapHeight: " + bitmapHeight +
                ", topCutList: " + topCutList +
                ", heightList: " + heightList);
    }

    public static void logPhaseCorrelateFailed(Context context, String offsetList) {
        sendTrackerEvent(context, "failed", "phase_corrolate_failed",
                "offsetList: " + offsetList);
    }

    /**
     * Known codes become readable labels and any other code is sent as its decimal text. For
     * example, -1 gives "no service", 3 gives "reach bottom", and the -2 sent from
     * AppUtils.isAccessibilityServiceEnabled falls to the default and is sent as "-2".
     */
    public static void logAutoScrollFailed(Context context, int msg) {
        String status;
        switch (msg) {
            case -1:
                status = "no service";
                break;
            case 2:
                status = "scroll failed";
                break;
            case 3:
                status = "reach bottom";
                break;
            default:
                status = String.valueOf(msg);
                break;
        }
        sendTrackerEvent(context, "failed", "auto_scroll_failed", status);
    }

    public static void logCaptureWebPageOom(Context context, String pos) {
        sendTrackerEvent(context, "error", "capture_web_page_oom",
                "size: " + pos);
    }

    /**
     * Builds one event hit and sends it. The label always gets the same fixed prefix followed by
     * ": ", so "code: 7" is sent as that prefix plus "code: 7".
     */
    private static void sendTrackerEvent(Context context, String category, String action, String label) {
        // Each call asks GoogleAnalytics for a new tracker configured from the global_tracker XML
        // resource, rather than keeping one in a field.
        Tracker t = GoogleAnalytics.getInstance(context).newTracker(R.xml.global_tracker);
        t.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel("0.99.74: " + label)
                .build());
    }

}
