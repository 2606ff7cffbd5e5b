/*
 * Builds the preference screen from XML and shows the stored directory, format and quality as
 * summaries. Clicks on these open the fragment's own dialogs: a directory chooser, a format list
 * and a quality list. Each choice is written through SettingsPrefs into the preference manager's
 * shared preferences, and the matching summary is updated by hand afterwards. The format and
 * quality settings are linked: choosing PNG forces quality to 100, and picking a quality while PNG
 * is stored first asks to switch to JPEG.
 */
package com.lanrinex.longshot.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.stk.longshot.R;

import net.rdrei.android.dirchooser.DirectoryChooserConfig;
import net.rdrei.android.dirchooser.DirectoryChooserFragment;

public class SettingsFragment extends PreferenceFragment implements Preference
		.OnPreferenceClickListener, DirectoryChooserFragment.OnFragmentInteractionListener {
	/**
	 * Created once in onCreate and reused for every directory pick; its results come back through
	 * onSelectDirectory and onCancelChooser.
	 */
	private DirectoryChooserFragment folderDialog;
	private Preference directoryPreference;
	private Preference formatPreference;
	private Preference qualityPreference;

	/**
	 * Shows a preference's new value as its summary and returns true so the change is kept.
	 */
	private static Preference.OnPreferenceChangeListener summaryListener = new Preference
			.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			preference.setSummary(newValue.toString());
			return true;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_settings);

		// Summaries are read from the same shared preferences that SettingsPrefs writes, so they
		// show either stored values or SettingsPrefs defaults.
		directoryPreference = findPreference(getString(R.string.pref_key_directory));
		directoryPreference.setSummary(SettingsPrefs.getDirectory(
				getPreferenceManager().getSharedPreferences()));
		directoryPreference.setOnPreferenceClickListener(this);

		formatPreference = findPreference(getString(R.string.pref_key_format));
		formatPreference.setSummary(SettingsPrefs.getFormat(
				getPreferenceManager().getSharedPreferences()));
		formatPreference.setOnPreferenceClickListener(this);

		qualityPreference = findPreference(getString(R.string.pref_key_quality));
		// Quality is stored as a bare int and shown with a percent sign, so a stored 90 shows as
		// 90%.
		qualityPreference.setSummary(SettingsPrefs.getQuality(
				getPreferenceManager().getSharedPreferences()) + "%");
		qualityPreference.setOnPreferenceClickListener(this);

		folderDialog = DirectoryChooserFragment.newInstance(DirectoryChooserConfig.builder()
				.newDirectoryName("NewFolder")
				.allowNewDirectoryNameModification(true)
				.build());
		// Linking the chooser to this fragment, which implements its listener, routes the picked
		// or cancelled result back here.
		folderDialog.setTargetFragment(this, 0);
	}

	@Override
	public void onDestroy() {
		folderDialog = null;
		super.onDestroy();
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// The cases are the raw keys that SettingsPrefs uses; a click on any other preference
		// falls through and is still reported as handled.
		switch (preference.getKey()) {
			case "key_directory":
				folderDialog.show(getFragmentManager(), "");
				break;
			case "key_format":
				new AlertDialog.Builder(getActivity())
				.setTitle(R.string.pref_title_format)
				.setItems(R.array.array_format, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Item 0 selects PNG and also pins quality to 100 along with its summary.
						// Item 1 selects JPEG and leaves quality as stored. Any other position
						// keeps the PNG default without touching quality.
						String format = "PNG";
						switch (which) {
							case 0:
								format = "PNG";
								SettingsPrefs.setQuality(getPreferenceManager().getSharedPreferences(), 100);
								qualityPreference.setSummary("100%");
								break;
							case 1:
								format = "JPEG";
								break;
						}
						SettingsPrefs.setFormat(getPreferenceManager().getSharedPreferences(),
								format);
						formatPreference.setSummary(format);
					}
				})
				.show();
				break;
			case "key_quality":
				// While PNG is stored, the user must first confirm a switch to JPEG: OK stores
				// JPEG and then opens the quality list, and Cancel changes nothing.
				if (SettingsPrefs.getFormat(getPreferenceManager().getSharedPreferences())
						.equals("PNG")) {
					new AlertDialog.Builder(getActivity())
					.setMessage(R.string.dialog_msg_change_jpeg_format)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SettingsPrefs.setFormat(getPreferenceManager().getSharedPreferences(), "JPEG");
							formatPreference.setSummary("JPEG");
							showQualityDialog();
						}
					})
					.setNegativeButton(android.R.string.cancel, null)
					.show();
				} else {
					showQualityDialog();
				}
				break;
		}
		return true;
	}

	/**
	 * Lists array_quality, then stores the chosen value and updates the summary, since this
	 * preference has no editor of its own.
	 */
	private void showQualityDialog() {
		new AlertDialog.Builder(getActivity())
		.setTitle(R.string.pref_title_quality)
		.setItems(R.array.array_quality, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int qualityNum = 100;
				// Positions 0 to 5 map to 100 down to 50 in steps of 10, so position 3 stores 70;
				// any other position stores 100.
				switch (which) {
					case 0:
						qualityNum = 100;
						break;
					case 1:
						qualityNum = 90;
						break;
					case 2:
						qualityNum = 80;
						break;
					case 3:
						qualityNum = 70;
						break;
					case 4:
						qualityNum = 60;
						break;
					case 5:
						qualityNum = 50;
						break;
					default:
						qualityNum = 100;
						break;
				}
				SettingsPrefs.setQuality(getPreferenceManager().getSharedPreferences(),
						qualityNum);
				qualityPreference.setSummary(qualityNum + "%");
			}
		})
		.show();
	}

	@Override
	public void onSelectDirectory(String directory) {
		// Both the summary and the stored setting receive the chooser's path string unchanged.
		folderDialog.dismiss();
		directoryPreference.setSummary(directory);
		SettingsPrefs.setDirectory(getPreferenceManager().getSharedPreferences(), directory);
	}

	@Override
	public void onCancelChooser() {
		folderDialog.dismiss();
	}
}
