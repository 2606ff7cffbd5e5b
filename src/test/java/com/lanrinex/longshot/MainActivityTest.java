// The launcher and its tile: buttons, options, capture start and its permissions, incoming intents.
package com.lanrinex.longshot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrinex.longshot.captureScreenshots.AutoScrollService;
import com.lanrinex.longshot.captureScreenshots.QuickSettingsService;
import com.lanrinex.longshot.captureScreenshots.StitchPreviewActivity;
import com.lanrinex.longshot.settings.SettingsActivity;
import com.lanrinex.longshot.settings.SettingsPrefs;
import com.lanrinex.longshot.stitchingConfig.StitchingConfigActivity;
import com.stk.longshot.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Grants external-storage write to the app before building; setup() takes the activity through
     * create, start and resume, so the returned launcher is already on screen.
     */
    private static MainActivity start(Intent intent) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Each call removes one intent from the shadow's queue of started activities, so calls must
     * come in the order the taps started the screens.
     */
    private static Intent next(Activity a, Class<?> screen) {
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    private static void toast(Activity a, int text) {
        assertEquals(a.getString(text), ShadowToast.getTextOfLatestToast());
    }

    private static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * Takes the next activity started for result and requires it to match the system's
     * screen-capture request by filterEquals (action, data, type, component and categories).
     */
    private static Intent askedCapture(MainActivity a) {
        Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
        assertTrue(((MediaProjectionManager) a.getSystemService(Activity.MEDIA_PROJECTION_SERVICE))
                .createScreenCaptureIntent().filterEquals(ask));
        return ask;
    }

    /** Start capture, allowed: the service and its extras. */
    private static void grant(MainActivity a, boolean auto, boolean manual, boolean disableSpeedMode) {
        // Runs a full start: tap, answer the capture request with RESULT_OK and an intent whose
        // action is "p", then inspect the single service that was started.
        tap(a, R.id.btn_start_capture);
        shadowOf(a).receiveResult(askedCapture(a), Activity.RESULT_OK, new Intent("p"));
        var service = shadowOf(a.getApplication()).getNextStartedService();
        assertEquals(CaptureService.class.getName(), service.getComponent().getClassName());
        // The default 0 differs from RESULT_OK (-1), so a missing code fails; the key must be
        // spelled exactly as the activity spells it.
        assertEquals(Activity.RESULT_OK, service.getIntExtra("extra_media_peojection_code", 0));
        assertEquals("p", ((Intent) service.getParcelableExtra("extra_media_projection_intent")).getAction());
        // Each default is the opposite of the expected value, so a missing flag fails here instead
        // of passing by accident.
        assertEquals(auto, service.getBooleanExtra("extra_is_auto_capture", !auto));
        assertEquals(manual, service.getBooleanExtra("extra_manual_capture", !manual));
        assertEquals(disableSpeedMode, service.getBooleanExtra("extra_disable_speed_mode", !disableSpeedMode));
    }

    @Test
    public void buttonsOpenScreensAndOptionsAreSaved() {
        MainActivity a = start(null);
        tap(a, R.id.btn_stitch_images);
        next(a, StitchingConfigActivity.class);
        tap(a, R.id.btn_settings);
        next(a, SettingsActivity.class);
        // One tap flips each box. The assertion below implies that auto scroll and manual capture
        // started off and speed mode started on.
        for (int id : new int[]{R.id.cb_auto_scroll, R.id.cb_speed_mode, R.id.cb_manual_capture}) {
            tap(a, id);
        }
        var p = PreferenceManager.getDefaultSharedPreferences(a);
        assertTrue(SettingsPrefs.isAutoScroll(p) && !SettingsPrefs.isSpeedMode(p) && SettingsPrefs.isManualCapture(p));
        // A freshly built launcher reads the saved preference back, so the speed-mode box comes up
        // unchecked.
        assertFalse(((CheckBox) start(null).findViewById(R.id.cb_speed_mode)).isChecked());
    }

    @Test
    public void startCaptureAsksPermissionsThenStartsTheService() {
        MainActivity a = start(null);
        var s = shadowOf(a);
        var app = (App) a.getApplication();
        // While App reports a capture in progress, a tap only toasts and opens nothing.
        app.setCapturing(true);
        tap(a, R.id.btn_start_capture);
        toast(a, R.string.capture_running);
        assertNull(s.getNextStartedActivity());
        app.setCapturing(false);

        // No overlay permission: refused, then granted on the second try.
        for (boolean granted : new boolean[]{false, true}) {
            tap(a, R.id.btn_start_capture);
            Intent ask = s.getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
            ShadowSettings.setCanDrawOverlays(granted);
            s.receiveResult(ask, Activity.RESULT_CANCELED, null);
            if (!granted) {
                toast(a, R.string.draw_permission_denied);
            }
        }
        // A refused capture request toasts and starts no service. Overlay drawing is now allowed,
        // so the next tap goes straight to the capture request.
        s.receiveResult(askedCapture(a), Activity.RESULT_CANCELED, null);
        toast(a, R.string.capture_permission_denied);
        assertNull(shadowOf(a.getApplication()).getNextStartedService());
        grant(a, false, false, false);

        // Auto scroll needs the accessibility service.
        tap(a, R.id.cb_auto_scroll);
        tap(a, R.id.btn_start_capture);
        toast(a, R.string.auto_scroll_no_service);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, s.getNextStartedActivity().getAction());
        // The enabled list holds another entry before this app's package/class entry, separated by
        // ':', so the check has to look past the first entry.
        Settings.Secure.putInt(a.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "x/y:" + a.getPackageName() + "/" + AutoScrollService.class.getName());
        tap(a, R.id.cb_manual_capture);
        // Speed mode is still checked, yet disable_speed_mode is expected true here. In the first
        // grant, with auto scroll and manual capture off, it was false.
        grant(a, true, true, true);

        tap(a, R.id.cb_manual_capture);
        tap(a, R.id.cb_speed_mode);
        // Manual capture is off again and speed mode is unchecked; disable_speed_mode stays true.
        grant(a, true, false, true);
    }

    @Test
    public void quickSettingsTileStartsACapture() {
        // Clicking the tile opens MainActivity. Launched with that intent and with overlays
        // allowed, the launcher goes straight to the capture request.
        Robolectric.setupService(QuickSettingsService.class).onClick();
        var open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        ShadowSettings.setCanDrawOverlays(true);
        askedCapture(start(open));
    }

    @Test
    public void incomingIntentsOpenTheNextScreenOrShowTheResult() throws Exception {
        // An intent carrying screenshot paths and bottom cuts is forwarded to the preview with
        // both lists unchanged.
        var paths = new ArrayList<>(List.of("/s/1.png", "/s/2.png"));
        var cuts = new ArrayList<>(List.of(100, 200));
        var next = next(start(new Intent().putStringArrayListExtra("extra_screenshots_path", paths)
                .putIntegerArrayListExtra("extra_cut_bottom", cuts)), StitchPreviewActivity.class);
        assertEquals(paths, next.getStringArrayListExtra("extra_screenshots_path"));
        assertEquals(cuts, next.getIntegerArrayListExtra("extra_cut_bottom"));

        // Sent to the open (single-top) launcher.
        next = next(Robolectric.buildActivity(MainActivity.class).setup().newIntent(new Intent()
                .putStringArrayListExtra("extra_screenshots_path", paths)
                .putExtra("extra_disable_speed_mode", true)).get(), StitchingConfigActivity.class);
        assertEquals(paths, next.getStringArrayListExtra("extra_screenshots_path"));

        // The device's media scanner has indexed the saved image.
        ContentValues scanned = new ContentValues();
        scanned.put(MediaStore.MediaColumns.DISPLAY_NAME, "r.png");
        // Inserting a MediaStore row gives back a DATA path; writing the red PNG at that path
        // makes the file and the indexed row share it.
        Uri row = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, scanned);
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(row, new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
        cursor.moveToFirst();
        String path = TestImages.writePng(new File(cursor.getString(0)), TestImages.solid(30, 40, Color.RED));
        cursor.close();
        // Given a result path, the launcher shows the path and the decoded image; pixel (5, 5)
        // must be the red written above.
        MainActivity a = start(new Intent().putExtra("extra_result_image_path", path));
        assertEquals(path, ((TextView) a.findViewById(R.id.tv_result_path)).getText().toString());
        var image = (ImageView) a.findViewById(R.id.iv_result);
        assertEquals(Color.RED, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(5, 5));
        image.performClick();
        next = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("image/*", next.getType());
        // Tapping the image views it through the content URI of the matching MediaStore row,
        // compared by row id.
        assertEquals(ContentUris.parseId(row), ContentUris.parseId(next.getData()));
    }
}
