/*
 * Runs a long-screenshot session as a foreground service over a MediaProjection. onStartCommand
 * reads the mode from intent extras: manual capture with a control overlay, manual scrolling, or
 * auto scrolling through an accessibility service. The overlays call back into captureListener,
 * and each shot is grabbed on the main thread, then saved to a temp file off it. Unless
 * disableSpeedMode is set, each new shot is stitched against the last kept one, one stitch at a
 * time, with later shots queued. finishCapture waits until pendingCount reaches zero, then hands
 * the paths and cut values to MainActivity and stops the service.
 */
package com.lanrinex.longshot;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.lanrinex.longshot.captureScreenshots.AutoScrollOverlay;
import com.lanrinex.longshot.captureScreenshots.AutoScrollService;
import com.lanrinex.longshot.captureScreenshots.CaptureControlOverlay;
import com.lanrinex.longshot.captureScreenshots.CaptureStartOverlay;
import com.lanrinex.longshot.captureScreenshots.ManualScrollOverlay;
import com.lanrinex.longshot.captureScreenshots.ScreenCapturer;
import com.lanrinex.longshot.captureScreenshots.ScrollListener;
import com.lanrinex.longshot.captureScreenshots.ScrollManager;
import com.stk.longshot.R;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class CaptureService extends Service {

    private Context context = this;
    /**
     * True while captureNextShot or captureManualShot is saving a shot; onTouchOutside and
     * onCapture return early while it is set.
     */
    private boolean busy;
    /**
     * Set true only while the first scroll-mode shot, taken in onStart, is being saved;
     * onFrameAcquired returns early while it is set, so no scroll overlay is shown again before
     * that shot is kept.
     */
    private boolean saving;
    private boolean skippedSecondShot; // the second shot is skipped only once
    /**
     * Full display height from getRealMetrics, used only to derive the merge threshold in
     * mergeSegments.
     */
    private int screenHeight;

    private boolean autoCapture;
    private boolean disableSpeedMode;
    private boolean manualCapture;
    private boolean finishRequested;
    /**
     * Shots whose save, and stitch when stitching, are not yet decided: it goes up when a capture
     * starts and down when the shot is stored, skipped or stitched. finishCapture(true) returns
     * early while it is above zero.
     */
    private int pendingCount;
    /**
     * Consecutive stitch results of 0; reset to zero whenever a stitched shot is kept.
     */
    private int identityCount;
    /**
     * Set when a stitch returns FAILED, so that finishCapture logs the cut list.
     */
    private boolean stitchFailed;

    private ScrollManager autoScroller;
    private ScreenCapturer projectionCapturer;
    private MediaProjection projection;

    private List<String> screenshotPaths = new ArrayList<>();
    /**
     * In stitching mode, entry i is the stitch result of screenshotPaths[i] as top and
     * screenshotPaths[i+1] as bottom. The list stays one shorter than the path list until
     * finishCapture appends 0 for the last shot.
     */
    private List<Integer> cutBottoms = new ArrayList<>();
    /**
     * Shots waiting while another shot's stitch runs, in the order they were taken.
     */
    private List<String> queuedPaths = new ArrayList<>();
    /**
     * True from the start of a stitch until stitchNext runs after its result or its error.
     */
    private boolean stitching;
    private CompositeDisposable disposables;

    private AutoScrollOverlay autoScrollOverlay;
    private ManualScrollOverlay manualScrollOverlay;
    private CaptureControlOverlay captureControlOverlay;
    private CaptureStartOverlay captureStartOverlay;

    @Override
    public void onCreate() {
        super.onCreate();

        // Android O and later need a channel for the foreground notification; the channel has its
        // sound set to null, so the ongoing notification makes no sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    "com.example.longshot.channel.default.mute",
                    getString(R.string.notify_channel_name_default),
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            serviceChannel.setSound(null, null);
            serviceChannel.setDescription(getString(R.string.notify_channel_description_default));
            NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(serviceChannel);
        }
        // Puts the service in the foreground under notification id 64 on the muted channel;
        // onDestroy removes the notification with stopForeground(true).
        startForeground(64, new NotificationCompat.Builder(this, "com.example.longshot.channel.default.mute")
                .setSmallIcon(R.drawable.ic_capture)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notification_content_capturing))
                .setOngoing(true)
                .build());


        ((App) getApplication()).setCapturing(true);
        disposables = new CompositeDisposable();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each failure below shows an error, logs it and ends the session with
        // finishCapture(false), which opens MainActivity without paths and stops the service.
        MediaProjectionManager projectionManager = (MediaProjectionManager)
                getSystemService(Context.MEDIA_PROJECTION_SERVICE);

        if (projectionManager == null) {
            Toast.makeText(this, R.string.prompt_error_cannot_capture, Toast.LENGTH_LONG).show();
            AnalyticsLogger.logCaptureError(context);
            finishCapture(false);

            return START_NOT_STICKY;
        }

        // The extras carry the result code and data intent that getMediaProjection expects; both
        // are passed through as received.
        projection = projectionManager.getMediaProjection(
                intent.getIntExtra("extra_media_peojection_code", -1),
                intent.getParcelableExtra("extra_media_projection_intent"));

        if (projection == null) {
            Toast.makeText(this, R.string.prompt_error_cannot_capture, Toast.LENGTH_LONG).show();
            AnalyticsLogger.logCaptureError(context);
            finishCapture(false);

            return START_NOT_STICKY;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        screenHeight = metrics.heightPixels;
        projectionCapturer = new ScreenCapturer(this, projection, projectionListener);

        autoCapture = intent.getBooleanExtra("extra_is_auto_capture", false);
        disableSpeedMode = intent.getBooleanExtra("extra_disable_speed_mode", false);
        manualCapture = intent.getBooleanExtra("extra_manual_capture", false);

        // Manual capture starts the capturer at once and lets the control overlay drive each shot;
        // the scroll modes start it only when the start overlay calls onStart.
        if (manualCapture) {
            captureControlOverlay = new CaptureControlOverlay(this, captureListener);
            projectionCapturer.start();
        } else {
            captureStartOverlay = new CaptureStartOverlay(this, captureListener);

            if (autoCapture) {
                AutoScrollService autoService = AutoScrollService.getInstance();

                // Auto mode needs the running accessibility service instance to perform swipes;
                // without it the session ends here, and onDestroy dismisses the start overlay just
                // created.
                if (autoService == null) {
                    Log.e("onStartCommand", "null service");
                    Toast.makeText(context, R.string.accessibility_broken, Toast.LENGTH_LONG).show();
                    AnalyticsLogger.logAutoScrollFailed(context, -1);
                    finishCapture(false);

                    return START_NOT_STICKY;
                }

                autoScroller = new ScrollManager(autoService);
                autoScroller.enableScrollEvents();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Shared callback handed to every overlay this service creates, so each method checks the mode
     * flags and overlay fields it relies on.
     */
    private ScrollListener captureListener = new ScrollListener() {

        @Override
        public void onStart() {
            // Takes the first scroll-mode shot, which becomes the first kept path and the top of
            // the first stitch; the scroll overlay is created only after it is stored, so no
            // scroll input can come before it.
            projectionCapturer.start();

            saving = true;
            disposables.add(createCaptureObservable().subscribe(new Consumer<String>() {
                @Override
                public void accept(String path) {
                    if (path == null) {
                        Log.e("onStart capture", "failed");
                        finishCapture(false);

                        return;
                    }

                    saving = false;
                    screenshotPaths.add(path);
                    if (autoCapture) {
                        autoScrollOverlay = new AutoScrollOverlay(context, captureListener);
                        startAutoScroll();
                    } else {
                        manualScrollOverlay = new ManualScrollOverlay(context, captureListener);
                        manualScrollOverlay.show();
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) {
                    Log.e("onStart save", throwable.toString());
                    finishCapture(false);
                }
            }));
        }

        @Override
        public void onTouchOutside() {
            // A touch that arrives while a shot is still being saved is dropped, not queued.
            if (busy) {
                Log.i("onCapture", "capture block");

                return;
            }

            // The overlay is hidden before the capture, and the touch layer stays up until
            // captureNextShot's result hides it again.
            if (manualScrollOverlay != null) {
                manualScrollOverlay.hide();
                manualScrollOverlay.showWaitPrompt();
                manualScrollOverlay.showTouchLayer();
            }
            captureNextShot();
        }

        @Override
        public void onCapture() {
            if (busy) {
                return;
            } else {
                // The controls stay hidden during the shot; captureManualShot shows them again
                // once the shot is stored.
                captureControlOverlay.hideControls();
            }

            captureManualShot();
        }

        @Override
        public void onFinish() {
            // In auto mode one final shot is taken. Because finishRequested is already set,
            // captureNextShot starts no further swipe, and the session ends once pendingCount
            // reaches zero.
            finishRequested = true;
            if (autoCapture) {
                autoScrollOverlay.hide();
                captureNextShot();
            } else {
                finishCapture(true);
            }
        }

        @Override
        public void onCancel() {
            // Cancelling discards the session: finishCapture(false) starts MainActivity without
            // any paths or cut values.
            pendingCount = 0;
            finishCapture(false);
        }
    };

    private ScreenCapturer.CaptureListener projectionListener =
            new ScreenCapturer.CaptureListener() {

                @Override
                public void onFrameAcquired() {
                    // Each acquired frame brings back the overlay that was hidden for the shot;
                    // this is skipped while the first shot is being saved.
                    if (saving) {
                        return;
                    }

                    if (manualCapture) {
                        captureControlOverlay.showCapturingPrompt();
                    } else {
                        if (!finishRequested) {
                            if (autoCapture) {
                                autoScrollOverlay.show();
                            } else {
                                manualScrollOverlay.show();
                            }
                        } else if (!disableSpeedMode) {
                            // Once finishing with stitching on, no overlay returns; a short
                            // progress message appears 200 ms later while the remaining stitches
                            // run.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, R.string.progress_calculate_message
                                            , Toast.LENGTH_SHORT).show();
                                }
                            }, 200);
                        }
                    }
                }
            };

    @SuppressLint("NewApi")
    private void startAutoScroll() {
        // The code reads swipe's status this way: 1 is the normal case, -1 shows the no-service
        // message, 2 ends the session with saving, and any value other than 1 is logged as an
        // auto-scroll failure.
        int result = autoScroller.swipe(new AccessibilityService.GestureResultCallback() {
            @Override
            public void onCompleted(GestureDescription description) {
                Log.i("autoScroll", "onCompleted");
                // delay before capturing the scrolled screen
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        autoScrollOverlay.hide();
                        captureNextShot();
                    }
                }, 500);
            }

            @Override
            public void onCancelled(GestureDescription gestureDescription) {
                super.onCancelled(gestureDescription);
                Log.i("autoScroll", "onCancelled");
                finishRequested = true;
            }
        });

        if (result == -1) {
            Toast.makeText(context, R.string.auto_scroll_no_service, Toast.LENGTH_LONG).show();
        } else if (result == 2) {
            finishRequested = true;
            finishCapture(true);
        }

        if (result != 1) {
            AnalyticsLogger.logAutoScrollFailed(context, result);
        }
    }

    /**
     * Takes one scroll-mode shot. pendingCount rises now and falls again when the shot is stored
     * directly, skipped, or has its stitch decided.
     */
    private void captureNextShot() {
        pendingCount += 1;
        busy = true;

        disposables.add(createCaptureObservable().subscribe(new Consumer<String>() {
            @Override
            public void accept(String path) {
                busy = false;

                // In manual scroll mode the overlay returns to its intro prompt and drops the
                // touch layer that onTouchOutside put up.
                if (manualScrollOverlay != null) {
                    manualScrollOverlay.showIntroPrompt();
                }

                if (manualScrollOverlay != null) {
                    manualScrollOverlay.hideTouchLayer();
                }

                if (path == null) {
                    finishCapture(false);

                    return;
                }

                // The next swipe starts without waiting for this shot's stitch, so several
                // shots can wait for their stitch at once.
                if (autoCapture) {
                    if (!finishRequested) {
                        startAutoScroll();
                    }
                } else if (!skippedSecondShot && screenshotPaths.size() == 1) {
                    Log.i("capture", "2nd shot skip");
                    skippedSecondShot = true;
                    pendingCount -= 1;

                    if (finishRequested) {
                        finishCapture(true);
                    }

                    return;
                }

                // With disableSpeedMode set, shots are kept as taken, with no stitch and no cut
                // value added.
                if (disableSpeedMode) {
                    screenshotPaths.add(path);
                    pendingCount -= 1;
                } else {
                    stitchScreenshot(path);
                }

                // finishCapture(true) returns at once while other shots are pending, for example a
                // shot just queued for stitching, so this ends the session only when nothing else
                // is pending.
                if (finishRequested) {
                    finishCapture(true);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                busy = false;
                Log.e("save", throwable.toString());
                finishCapture(false);
            }
        }));

    }

    /**
     * Waits 100 ms, takes the bitmap from the capturer on the main thread, writes it to a temp
     * file and delivers the path on the main thread. The later observeOn(newThread) decides where
     * flatMap runs, so the save happens on a new thread. The timer emits once, so each
     * subscription gives at most one path.
     */
    private Observable <String> createCaptureObservable() {
        return Observable.timer(100L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Function <Long, Bitmap>() {
                    @Override
                    public Bitmap apply(Long aLong) {
                        return projectionCapturer.acquireBitmap();
                    }
                })
                .observeOn(Schedulers.io())
                .observeOn(Schedulers.newThread())
                .flatMap(new Function <Bitmap, ObservableSource <String>>() {
                    @Override
                    public ObservableSource <String> apply(final Bitmap bitmap) {

                        return Observable.create(new ObservableOnSubscribe <String>() {
                            @Override
                            public void subscribe(ObservableEmitter <String> emitter) {
                                try {
                                    emitter.onNext(AppUtils.saveTempImage(context, bitmap));
                                    // Recycling frees the bitmap's pixels once the file is
                                    // written; only the emitted path is kept afterwards.
                                    bitmap.recycle();
                                } catch (Exception e) {
                                    emitter.onError(e);
                                }
                            }
                        });
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 判断是否继续capture
     */
    private void stitchScreenshot(final String path) {
        // One stitch runs at a time: a shot taken meanwhile waits for the one before it to be
        // kept or dropped.
        if (stitching) {
            queuedPaths.add(path);
            return;
        }
        stitching = true;
        // The top is the last kept screenshot, read here on the main thread, so a rejected shot is
        // never used as a top.
        final String top = screenshotPaths.get(screenshotPaths.size() - 1);
        Log.i("start stitch", "t: " + System.currentTimeMillis());

        // Stitcher.stitch runs on the computation pool, and its result is applied on the main
        // thread, where the capture callbacks also change the same lists and counters.
        disposables.add(Observable.create(new ObservableOnSubscribe <Integer>() {
            @Override
            public void subscribe(ObservableEmitter <Integer> emitter) {
                try {
                    /**
                     * 传给stitch的top和bottom是两张屏幕截图
                     */
                    emitter.onNext(Stitcher.stitch(top, path));
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer <Integer>() {
                    @Override
                    public void accept(Integer v) {
                        Log.i("stitch complete: " + screenshotPaths.size() + ",cut:"
                                + v, "t: " + System.currentTimeMillis());

                        // Stitch results: positive keeps the shot with that cut; FAILED keeps it
                        // but marks the session failed; 0 counts as an identical shot; any other
                        // negative drops it.
                        if (v <= 0 && v != Stitcher.FAILED) {
                            if (v == 0) {
                                identityCount++;
                                Log.i("stitch identity shot", "count: " + identityCount);

                                // identityCount > 2 means three identical results in a row, counts
                                // 1, 2 and 3. Auto mode then stops swiping, while in manual scroll
                                // mode identical shots are only dropped.
                                if (autoCapture && identityCount > 2) {
                                    Log.i("3 identity shots", "finish");

                                    Toast.makeText(context, R.string.auto_scroll_can_not_anymore
                                            , Toast.LENGTH_LONG).show();
                                    finishRequested = true;
                                }
                            } else {
                                Log.i("stitch opposite", "v: " + v);
                            }
                        } else {
                            // Keeping the shot makes it the top for the next stitch, and it ends
                            // the run of identical results.
                            screenshotPaths.add(path);
                            cutBottoms.add(v);
                            identityCount = 0;

                            if (v == Stitcher.FAILED) {
                                Log.i("stitch failed", "failed");
                                stitchFailed = true;
                            }
                        }

                        // pendingCount drops before stitchNext, and a queued shot keeps its own
                        // count. With one shot waiting, pending goes from 2 to 1, so the check
                        // below does not end the session until that shot's stitch is decided too.
                        pendingCount -= 1;
                        stitchNext();

                        if (finishRequested && pendingCount == 0) {
                            finishCapture(true);
                        }
                    }
                }, new Consumer <Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // A failed stitch still keeps the shot, with the FAILED marker as its
                        // cut, and the session is saved with it.
                        Log.e("stitch err: " + screenshotPaths.size(), throwable.toString());
                        // The error path does the same bookkeeping as the result path, so queued
                        // shots are still stitched and a requested finish still happens.
                        pendingCount -= 1;
                        screenshotPaths.add(path);
                        cutBottoms.add(Stitcher.FAILED);
                        stitchNext();

                        if (finishRequested && pendingCount == 0) {
                            finishCapture(true);
                        }
                    }
                }));
    }

    /**
     * Called once a stitch is decided: starts the stitch of the next waiting shot, if any.
     */
    private void stitchNext() {
        // stitching must be cleared first, or stitchScreenshot would queue the shot again instead
        // of starting its stitch.
        stitching = false;
        if (!queuedPaths.isEmpty()) {
            // remove(0) takes the oldest waiting shot, so shots are stitched in capture order,
            // each on the shot kept just before it.
            stitchScreenshot(queuedPaths.remove(0));
        }
    }

    private void captureManualShot() {
        // Counted like the other shots, so a finish requested while it is saved waits for it.
        pendingCount += 1;
        busy = true;
        disposables.add(createCaptureObservable().subscribe(new Consumer<String>() {
            @Override
            public void accept(String path) {
                busy = false;
                pendingCount -= 1;

                if (path == null) {
                    finishCapture(false);

                    return;
                }

                captureControlOverlay.showControls();
                captureControlOverlay.showCapturedPrompt();
                // Manual capture keeps every shot as taken, with no stitch and no cut value added.
                screenshotPaths.add(path);

                if (finishRequested) {
                    finishCapture(true);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                busy = false;
                captureControlOverlay.hidePrompt();
                Log.e("save manual", throwable.toString());
                finishCapture(false);
            }
        }));
    }

    private void finishCapture(boolean needSave) {
        // A save is deferred while shots are pending, and the callback that brings pendingCount to
        // zero calls this again; a discard (false) never waits.
        if (needSave && pendingCount > 0) {
            return;
        }

        if (stitchFailed) {
            AnalyticsLogger.logPhaseCorrelateFailed(context, cutBottoms.toString());
        }

        ((App) getApplication()).setCapturing(false);
        Intent editIntent = new Intent(context, MainActivity.class);

        if (needSave) {
            // Adds 0 as the cut of the last shot, so in stitching mode both lists become the same
            // length; three paths with cuts [420, 380] become [420, 380, 0].
            cutBottoms.add(0);

            // Shots are merged only when there are more than two and stitching is on; otherwise
            // the lists pass unchanged, which with disableSpeedMode set means every path and a cut
            // list of just [0].
            if (screenshotPaths.size() > 2 && !disableSpeedMode){
                mergeSegments(editIntent);
            } else {
                editIntent.putExtra("extra_screenshots_path", (ArrayList) screenshotPaths);
                editIntent.putExtra("extra_cut_bottom", (ArrayList) cutBottoms);
            }
        }

        editIntent.putExtra("extra_disable_speed_mode", disableSpeedMode);
        // NEW_TASK is needed to start an activity from a service context; CLEAR_TASK replaces any
        // existing task, so MainActivity opens as the task's only activity.
        editIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(editIntent);
        // stopSelf leads to onDestroy, which releases the capturer, overlays, subscriptions and
        // projection.
        stopSelf();
    }

    /**
     * Thins out the middle shots. While the last kept cut and the next cut are both positive and
     * sum to less than two fifths of the screen height, the next shot is dropped and its cut is
     * added to the last kept one. The first and last shots always stay.
     */
    private void mergeSegments(Intent editIntent) {
        List <Integer> cutList = new ArrayList <>();
        List <String> pathList = new ArrayList <>();

        cutList.add(cutBottoms.get(0));
        pathList.add(screenshotPaths.get(0));

        // For a 2000-pixel screen the threshold is 800. Cuts [300, 200, 400, 0] for p0..p3 become
        // [500, 400, 0] with paths p0, p2, p3, because 300+200 merges and 500+400 does not.
        int threshold = 2 * screenHeight / 5;

        // The loop skips the first and last entries, which are added outside it unchanged.
        for (int i = 1; i < cutBottoms.size() - 1; i++) {
            int tmpCut = cutList.get(cutList.size() - 1);
            int nextCut = cutBottoms.get(i);

            // FAILED and 0 are never positive, so they are never merged.
            if (tmpCut > 0 && nextCut > 0 && (tmpCut + nextCut < threshold)) {
                Log.i("stitch large overlap", "current:" + (cutList.size() - 1)
                        + " - " + tmpCut + ", next:" + nextCut);

                int combinedCut = tmpCut + nextCut;
                if (combinedCut < threshold) {
                    Log.i("modify phase", "combine");
                    cutList.set(cutList.size() - 1, combinedCut);
                }
            } else {
                cutList.add(nextCut);
                pathList.add(screenshotPaths.get(i));
            }
        }

        cutList.add(cutBottoms.get(cutBottoms.size() - 1));
        pathList.add(screenshotPaths.get(screenshotPaths.size() - 1));

        editIntent.putExtra("extra_screenshots_path", (ArrayList) pathList);
        editIntent.putExtra("extra_cut_bottom", (ArrayList) cutList);
    }

    @Override
    public void onDestroy() {
        // Each resource is checked for null because a session can end in onStartCommand before the
        // capturer, overlays or scroller exist.
        if (projectionCapturer != null) {
            projectionCapturer.release();
        }

        // autoScrollOverlay exists only in auto mode, after autoScroller was set up; scroll events
        // are turned off whenever they were turned on, even before the first shot.
        if (autoScrollOverlay != null) {
            autoScrollOverlay.remove();
        }

        if (autoScroller != null) {
            autoScroller.disableScrollEvents();
        }

        if (captureControlOverlay != null) {
            captureControlOverlay.dismiss();
        }

        if (captureStartOverlay != null) {
            captureStartOverlay.dismiss();
        }

        if (manualScrollOverlay != null) {
            manualScrollOverlay.remove();
        }

        // Disposing cancels any timer, save or stitch still running, so their results are not
        // delivered after the service stops.
        if (!disposables.isDisposed()) {
            disposables.dispose();
        }

        if (projection != null) {
            projection.stop();
        }

        ((App) getApplication()).setCapturing(false);
        // Removes the ongoing notification that onCreate put up with startForeground.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
