// SaveService: state broadcasts (4 answered with 3 while saving, 5 stops, 1 on success, 2 on failure) and the settings' folder, format and quality.
package com.lanrinex.longshot.captureScreenshots;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.lanrinex.longshot.TestImages;
import com.lanrinex.longshot.settings.SettingsPrefs;
import com.stk.longshot.R;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SaveServiceTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Application app = RuntimeEnvironment.getApplication();
    /**
     * The service reads folder, format and quality from these default preferences, which the tests
     * set through SettingsPrefs.
     */
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    // The save's background work waits here until the test runs it.
    List<Runnable> background = new ArrayList<>();
    /**
     * States in the order the service broadcast them.
     */
    List<Integer> states = new ArrayList<>();
    ServiceController<SaveService> controller;
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 records a broadcast that had no state extra.
            states.add(intent.getIntExtra("broadcast_extra_state", -1));
        }
    };

    @Before
    public void setUp() {
        // Every IO-scheduled task is queued instead of run, so the tests can send states while the
        // save is pending and then run it by hand.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.from(background::add));
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("broadcast_action_service_to_activity"));
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
        // The broadcast manager outlives the test: leave no receiver behind.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Every test calls start() first, so the controller is always set here.
        controller.destroy();
    }

    /** Saves one shot, narrower than the 320 px screen (as after a rotation). */
    void start() throws Exception {
        // One 200x470 shot, cut at top 10 with 300 rows kept. The output is expected to be 300
        // rows high and 320 px wide, the screen's width rather than the shot's.
        Intent intent = new Intent(app, SaveService.class)
                .putStringArrayListExtra("extra_screenshots_path", new ArrayList<>(Arrays.asList(
                        TestImages.writePng(tmp.newFile(), TestImages.window(200, 470, 0)))))
                .putIntegerArrayListExtra("extra_cut_top", new ArrayList<>(Arrays.asList(10)))
                .putIntegerArrayListExtra("extra_remain_height", new ArrayList<>(Arrays.asList(300)));
        // startCommand with flags 0 and start id 1.
        controller = Robolectric.buildService(SaveService.class, intent).create().startCommand(0, 1);
    }

    void send(int state) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("broadcast_action_activity_to_service").putExtra("broadcast_extra_state", state));
        // LocalBroadcastManager delivers through the main looper, so idling delivers this state
        // and any reply it triggers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void finishWork() {
        // The whole save runs as exactly one background task.
        assertEquals(1, background.size());
        background.remove(0).run();
        // Lets whatever the finished task posted back to the main looper run: the state broadcast,
        // the toast and the stop.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void answers3WhileSavingThenWritesInTheSettingsFormatAndSends1() throws Exception {
        File folder = tmp.newFolder();
        SettingsPrefs.setDirectory(prefs, folder.getPath());
        SettingsPrefs.setFormat(prefs, "JPEG");
        SettingsPrefs.setQuality(prefs, 50);
        start();
        // While the save is still queued, state 4 is answered with 3.
        send(4);
        assertEquals(Arrays.asList(3), states);
        finishWork();
        assertEquals(Arrays.asList(3, 1), states);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // Once the service has stopped, state 4 gets no reply.
        send(4);
        assertEquals(Arrays.asList(3, 1), states);

        // The result path comes from the activity the service started after saving.
        File saved = new File(shadowOf(app).getNextStartedActivity().getStringExtra("extra_result_image_path"));
        assertEquals(folder, saved.getParentFile());
        byte[] jpeg = Files.readAllBytes(saved.toPath());
        // Byte 1 of a JPEG is D8, part of the FF D8 start-of-image marker.
        assertEquals(0xD8, jpeg[1] & 255);
        // The first luminance quantizer is 16 at quality 50 (1 at quality 100).
        for (int i = 2; ; i++) {
            if ((jpeg[i] & 255) == 0xFF && jpeg[i + 1] == (byte) 0xDB) {
                assertEquals(16, jpeg[i + 5]);
                break;
            }
        }
        Bitmap result = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(300, result.getHeight());
        assertEquals(320, result.getWidth());
    }

    @Test
    public void sends2AndShowsTheErrorWhenTheFolderIsNotWritable() throws Exception {
        // The folder would have to be under a regular file, so it cannot be created and the save
        // fails.
        SettingsPrefs.setDirectory(prefs, tmp.newFile().getPath() + "/no");
        start();
        finishWork();
        assertEquals(Arrays.asList(2), states);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(app.getString(R.string.save_failed)));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // A failed save starts no result screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void state5StopsTheService() throws Exception {
        start();
        // State 5 stops the service before the queued save runs, so no state is broadcast.
        send(5);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertTrue(states.isEmpty());
    }
}
