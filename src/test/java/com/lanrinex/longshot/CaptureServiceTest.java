// CaptureService sessions (hand scroll, auto scroll, manual, speed mode off, cancel) and its rules for keeping and merging shots.
package com.lanrinex.longshot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.GestureDescription;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.lanrinex.longshot.captureScreenshots.AutoScrollService;
import com.stk.longshot.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityService.GestureDispatch;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.plugins.RxJavaPlugins;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CaptureServiceTest.ShadowProjection.class, CaptureServiceTest.ShadowReader.class})
public class CaptureServiceTest {

    /** The screen capture permission the user granted. */
    @Implements(MediaProjection.class)
    public static class ShadowProjection {
        @Implementation
        protected void __constructor__(Context context, IMediaProjection impl) {
        }
    }

    /** The device's mirror of its screen: the newest frame is the picture shown, rows padded. */
    @Implements(ImageReader.class)
    public static class ShadowReader {
        static Bitmap screen;

        @Implementation
        protected Image acquireLatestImage() {
            Bitmap shown = screen;
            Bitmap padded = Bitmap.createBitmap(shown.getWidth() + 8, shown.getHeight(), Bitmap.Config.ARGB_8888);
            new Canvas(padded).drawBitmap(shown, 0, 0, null);
            ByteBuffer buffer = ByteBuffer.allocate(padded.getByteCount());
            padded.copyPixelsToBuffer(buffer);
            Image.Plane plane = new Image.Plane() {
                public int getRowStride() { return padded.getRowBytes(); }
                public int getPixelStride() { return 4; }
                public ByteBuffer getBuffer() { return buffer; }
            };
            return new Image() {
                public int getFormat() { return PixelFormat.RGBA_8888; }
                public int getWidth() { return shown.getWidth(); }
                public int getHeight() { return shown.getHeight(); }
                public long getTimestamp() { return 0; }
                public int getTransform() { return 0; }
                public int getScalingMode() { return 0; }
                public Plane[] getPlanes() { return new Plane[] {plane}; }
                public void close() { }
            };
        }
    }

    private static final int BAR = 30;
    private final App app = (App) RuntimeEnvironment.getApplication();
    private final WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
    private int w, h;
    private boolean noSpeed;
    private ServiceController<CaptureService> service;

    /** Starts the service as MainActivity does once the user has granted the screen capture. */
    private void start(boolean auto, boolean manual, boolean noSpeed) {
        DisplayMetrics m = new DisplayMetrics();
        wm.getDefaultDisplay().getRealMetrics(m);
        w = m.widthPixels;
        h = m.heightPixels;
        this.noSpeed = noSpeed;
        Bundle grant = new Bundle();
        grant.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder());
        Intent intent = new Intent(app, CaptureService.class)
                .putExtra("extra_media_peojection_code", Activity.RESULT_OK)
                .putExtra("extra_media_projection_intent", new Intent().putExtras(grant))
                .putExtra("extra_is_auto_capture", auto)
                .putExtra("extra_manual_capture", manual)
                .putExtra("extra_disable_speed_mode", noSpeed);
        service = Robolectric.buildService(CaptureService.class, intent).create().startCommand(0, 1);
        assertTrue(app.isCapturing());
    }

    /** The screen the device shows: a page at this scroll offset between two fixed bars. */
    private Bitmap screen(int offset) {
        Bitmap b = TestImages.solid(w, h, Color.BLUE);
        new Canvas(b).drawBitmap(TestImages.window(w, h - 2 * BAR, offset), 0, BAR, null);
        return b;
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    private View window(int id) {
        for (View v : windows()) {
            if (v.findViewById(id) != null) {
                return v;
            }
        }
        throw new AssertionError("no window shows " + id);
    }

    private void click(int id) {
        window(id).findViewById(id).performClick();
    }

    /** How many log lines hold this text: the service logs each shot it skips or stitches. */
    private static int logs(String text) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if ((item.tag + item.msg).contains(text)) {
                n++;
            }
        }
        return n;
    }

    private static int handled() {
        return logs("stitch complete") + logs("2nd shot skip");
    }

    /** Start on the start panel with the screen showing this picture; waits for the first shot. */
    private void startShot(Bitmap picture) throws InterruptedException {
        ShadowReader.screen = picture;
        click(R.id.btn_start);
        TestWaits.await(() -> windows().size() >= 2);
    }

    /** The user scrolled by hand to this picture and touches outside the overlay. */
    private void touch(Bitmap picture) throws InterruptedException {
        int n = handled();
        ShadowReader.screen = picture;
        window(R.id.red_line).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        View touchLayer = windows().get(windows().size() - 1);
        TestWaits.await(() -> touchLayer.getVisibility() == View.GONE && (noSpeed || handled() > n));
    }

    private AutoScrollService scroller() {
        AutoScrollService a = Robolectric.setupService(AutoScrollService.class);
        ReflectionHelpers.callInstanceMethod(a, "onServiceConnected");
        return a;
    }

    private static GestureDispatch lastSwipe(AutoScrollService a) {
        List<GestureDispatch> all = shadowOf(a).getGesturesDispatched();
        return all.get(all.size() - 1);
    }

    /** The device completes the last swipe, which scrolled the page to this offset. */
    private void swiped(AutoScrollService a, int offset) throws InterruptedException {
        int n = logs("stitch complete");
        ShadowReader.screen = screen(offset);
        lastSwipe(a).callback().onCompleted(lastSwipe(a).description());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        TestWaits.await(() -> logs("stitch complete") > n);
    }

    private Intent finished() throws InterruptedException {
        TestWaits.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(noSpeed, next.getBooleanExtra("extra_disable_speed_mode", !noSpeed));
        assertFalse(app.isCapturing());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        return next;
    }

    private void assertShots(Intent result, List<Integer> cuts, Bitmap... shown) {
        List<String> paths = result.getStringArrayListExtra("extra_screenshots_path");
        assertEquals(shown.length, paths.size());
        for (int i = 0; i < shown.length; i++) {
            assertTrue("shot " + i, shown[i].sameAs(BitmapFactory.decodeFile(paths.get(i))));
        }
        assertEquals(cuts, result.getIntegerArrayListExtra("extra_cut_bottom"));
    }

    @Test
    public void handScrollMergesShortScrollsAndSkipsTheSecondShot() throws Exception {
        start(false, false, false);
        startShot(screen(0));
        // The second shot is skipped; the scrolls that follow (59, 78, 137 px: the example 300,
        // 400, 700 of a 2400 px screen, scaled) merge while they stay under 2/5 of the height.
        for (int offset : new int[] {300, 59, 137, 274}) {
            touch(screen(offset));
        }
        click(R.id.btn_scroll_finish);

        assertShots(finished(), Arrays.asList(137, 137, 0), screen(0), screen(137), screen(274));
    }

    @Test
    public void handScrollDropsSameAndBackwardShotsAndKeepsUnmatchedOnes() throws Exception {
        start(false, false, false);
        Bitmap other = TestImages.solid(w, h, Color.GREEN);
        startShot(screen(100));
        touch(screen(160));
        touch(screen(100));
        touch(screen(40));
        touch(screen(160));
        touch(other);
        click(R.id.btn_scroll_finish);

        assertShots(finished(), Arrays.asList(60, -999999, 0), screen(100), screen(160), other);
        assertEquals(1, logs("phase_corrolate_failed"));
    }

    @Test
    public void autoScrollSwipesUntilTheUserTapsAboveTheRedLine() throws Exception {
        AutoScrollService a = scroller();
        start(true, false, false);
        startShot(screen(0));
        GestureDescription.StrokeDescription stroke = lastSwipe(a).description().getStroke(0);
        RectF bounds = new RectF();
        stroke.getPath().computeBounds(bounds, true);
        assertEquals(h / 4, bounds.top, 1);
        assertEquals(h * 3 / 4, bounds.bottom, 1);
        assertEquals(1750, stroke.getDuration());

        swiped(a, 150);
        swiped(a, 300);
        // The user's tap cancels the running swipe, which had scrolled the page a little.
        ShadowReader.screen = screen(380);
        lastSwipe(a).callback().onCancelled(lastSwipe(a).description());
        windows().get(windows().size() - 1).performClick();

        assertShots(finished(), Arrays.asList(150, 150, 80, 0),
                screen(0), screen(150), screen(300), screen(380));
        assertEquals(3, shadowOf(a).getGesturesDispatched().size());
    }

    @Test
    public void autoScrollEndsAfterThreeSameShotsInARow() throws Exception {
        AutoScrollService a = scroller();
        start(true, false, false);
        startShot(screen(0));
        swiped(a, 0);
        swiped(a, 150);
        swiped(a, 150);
        swiped(a, 150);
        assertNull(shadowOf(app).peekNextStartedActivity());
        swiped(a, 150);

        assertShots(finished(), Arrays.asList(150, 0), screen(0), screen(150));
        assertEquals(app.getString(R.string.auto_scroll_can_not_anymore), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoScrollEndsWhenASwipeIsRefused() throws Exception {
        AutoScrollService a = scroller();
        start(true, false, false);
        startShot(screen(0));
        shadowOf(a).setCanDispatchGestures(false);
        swiped(a, 150);

        assertShots(finished(), Arrays.asList(150, 0), screen(0), screen(150));
    }

    @Test
    public void autoScrollStitchesEachShotOnTheLastKeptOneWhenStitchesWait() throws Exception {
        // Stitches wait until the test runs them, the newest first; timers run as usual.
        List<Runnable> waiting = new ArrayList<>();
        RxJavaPlugins.setComputationSchedulerHandler(real -> new Scheduler() {
            @Override
            public Worker createWorker() {
                return real.createWorker();
            }

            @Override
            public Disposable scheduleDirect(Runnable run, long delay, TimeUnit unit) {
                if (delay > 0) {
                    return real.scheduleDirect(run, delay, unit);
                }
                waiting.add(run);
                return Disposables.empty();
            }
        });
        try {
            AutoScrollService a = scroller();
            start(true, false, false);
            startShot(screen(0));
            // Two swipes end, and their shots are taken, before either shot is stitched.
            for (int offset : new int[] {150, 300}) {
                int swipes = shadowOf(a).getGesturesDispatched().size();
                ShadowReader.screen = screen(offset);
                lastSwipe(a).callback().onCompleted(lastSwipe(a).description());
                ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
                TestWaits.await(() -> shadowOf(a).getGesturesDispatched().size() > swipes);
            }
            TestWaits.await(() -> runNewest(waiting) && logs("stitch complete") == 2);
            ShadowReader.screen = screen(380);
            windows().get(windows().size() - 1).performClick();
            TestWaits.await(() -> runNewest(waiting) && shadowOf(app).peekNextStartedActivity() != null);
        } finally {
            RxJavaPlugins.reset();
        }

        assertShots(finished(), Arrays.asList(150, 150, 80, 0),
                screen(0), screen(150), screen(300), screen(380));
    }

    private static boolean runNewest(List<Runnable> waiting) {
        if (!waiting.isEmpty()) {
            waiting.remove(waiting.size() - 1).run();
        }
        return true;
    }

    private void manualShot(Bitmap picture) throws InterruptedException {
        View panel = window(R.id.btn_manual_capture);
        ShadowReader.screen = picture;
        click(R.id.btn_manual_capture);
        assertEquals(0f, panel.getAlpha(), 0);
        TestWaits.await(() -> panel.getAlpha() == 1f);
    }

    @Test
    public void manualCaptureTakesAShotAtEachTapOfTheCaptureButton() throws Exception {
        start(false, true, true);
        manualShot(screen(0));
        manualShot(screen(200));
        // Finish while the last shot is still being saved waits for it.
        ShadowReader.screen = screen(400);
        click(R.id.btn_manual_capture);
        click(R.id.btn_capture_finish);

        assertShots(finished(), Arrays.asList(0), screen(0), screen(200), screen(400));
    }

    @Test
    public void speedModeOffKeepsEveryShotAsTaken() throws Exception {
        start(false, false, true);
        startShot(screen(0));
        for (int offset : new int[] {0, 120, 120, 400}) {
            touch(screen(offset));
        }
        click(R.id.btn_scroll_finish);

        assertShots(finished(), Arrays.asList(0), screen(0), screen(120), screen(120), screen(400));
        assertEquals(0, logs("stitch complete"));
    }

    @Test
    public void cancelOnTheStartPanelEndsWithoutShots() throws Exception {
        start(false, false, false);
        click(R.id.btn_cancel);

        Intent result = finished();
        assertFalse(result.hasExtra("extra_screenshots_path"));
        assertTrue(windows().isEmpty());
        assertEquals(0, logs("after acquire"));
    }
}
