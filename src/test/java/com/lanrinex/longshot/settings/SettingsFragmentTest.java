// The settings screen: folder, format and quality chosen through its dialogs, and the images saved after them.
package com.lanrinex.longshot.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.lanrinex.longshot.AppUtils;
import com.lanrinex.longshot.TestImages;
import com.stk.longshot.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;

/**
 * Drives the settings dialogs by clicking their buttons and list items, then checks the stored
 * preferences, the summaries and the files AppUtils.saveImage writes.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    private SettingsFragment fragment;

    /**
     * Reads the summary the fragment set on the preference.
     */
    private String summary(String key) {
        return fragment.findPreference(key).getSummary().toString();
    }

    private AlertDialog tap(String key) {
        // Calls the click handler directly rather than touching the list row, then returns the
        // dialog it opened.
        fragment.onPreferenceClick(fragment.findPreference(key));
        return latest();
    }

    private static AlertDialog latest() {
        // Idles first, since a dialog may be shown from posted work.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** A button (which < 0) or a list item. */
    private static void pick(AlertDialog dialog, int which) {
        // AlertDialog's button constants are negative, while list items count from 0.
        if (which < 0) {
            dialog.getButton(which).performClick();
        } else {
            shadowOf(dialog).clickOnItem(which);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void chosenFolderFormatAndQualityAreUsedBySavedImages() throws Exception {
        var activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The fragment sits in R.id.container of SettingsActivity.
        fragment = (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        var prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // The folder chooser: make the new folder it offers, then choose it.
        var chooser = tap("key_directory");
        // The neutral button opens a naming dialog; its positive button makes the folder, and the
        // chooser's positive button then picks it.
        pick(chooser, AlertDialog.BUTTON_NEUTRAL);
        pick(latest(), AlertDialog.BUTTON_POSITIVE);
        pick(chooser, AlertDialog.BUTTON_POSITIVE);
        String folder = new File(Environment.getExternalStorageDirectory(), "NewFolder").getAbsolutePath();
        assertEquals(folder, SettingsPrefs.getDirectory(prefs));
        assertEquals(folder, summary("key_directory"));

        // Format item 1 is JPEG, as the byte check below shows; quality item 2 gives 80.
        pick(tap("key_format"), 1);
        pick(tap("key_quality"), 2);
        assertEquals(80, SettingsPrefs.getQuality(prefs));
        assertEquals("80%", summary("key_quality"));
        // PNG always goes with quality 100.
        for (int format = 1; format >= 0; format--) {
            pick(tap("key_format"), format);
            // Called with a null third argument; the file lands in the chosen folder.
            String saved = AppUtils.saveImage(activity, TestImages.window(64, 64, 0), null);
            assertEquals(folder, new File(saved).getParent());
            // A JPEG file begins with byte 0xFF and a PNG file with 0x89.
            try (FileInputStream in = new FileInputStream(saved)) {
                assertEquals(format == 1 ? 0xFF : 0x89, in.read()); // JPEG or PNG
            }
        }
        assertEquals("PNG", summary("key_format"));
        // Choosing PNG put quality back to 100.
        assertEquals(100, SettingsPrefs.getQuality(prefs));
        assertEquals("100%", summary("key_quality"));

        // Quality under PNG asks to switch to JPEG first.
        pick(tap("key_quality"), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("PNG", SettingsPrefs.getFormat(prefs));
        // The positive button switches to JPEG and then opens the quality list, read through
        // latest() below.
        pick(tap("key_quality"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("JPEG", SettingsPrefs.getFormat(prefs));
        assertEquals("JPEG", summary("key_format"));
        // Item 5 gives 50, as item 2 gave 80.
        pick(latest(), 5);
        assertEquals(50, SettingsPrefs.getQuality(prefs));
    }
}
