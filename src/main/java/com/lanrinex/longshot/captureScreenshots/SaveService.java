/*
 * Foreground service that stitches a list of screenshots into one tall image and saves it.
 * onStartCommand reads three parallel lists (paths, cut tops, remain heights) and calls startSave,
 * which runs saveObservable on an io thread and handles its callbacks on the main thread. For each
 * screenshot, the rows from cutTop to cutTop+remainHeight are copied into the result at a running
 * y position. On success the image is saved, the temp dir is cleared, a state broadcast is sent,
 * and MainActivity is opened with the result path; on failure a different state is broadcast. A
 * local broadcast receiver answers state queries while saving and can stop the service.
 */
package com.lanrinex.longshot.captureScreenshots;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.lanrinex.longshot.AnalyticsLogger;
import com.lanrinex.longshot.AppUtils;
import com.lanrinex.longshot.MainActivity;
import com.stk.longshot.R;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subscribers.DisposableSubscriber;

import java.util.ArrayList;

public class SaveService extends Service {

    /**
     * These three lists are read by index together: entry i of cutTops and remainHeights describes
     * screenshotPaths entry i, and the remainHeights also add up to the result height.
     */
    private ArrayList<String> screenshotPaths;
    private ArrayList<Integer> cutTops;
    private ArrayList<Integer> remainHeights;
    /**
     * Written on the io thread after saveImage and read on the main thread in onComplete.
     */
    private String resultPath;
    /**
     * True from startSave until completion, error or onDestroy; the receiver replies to a query
     * only while it is true.
     */
    private boolean saving;
    private BroadcastReceiver stateReceiver;
    private CompositeDisposable subscriptions;
    private Context context = this;

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from Android O onward; the channel's sound is set to
        // null so the ongoing notification is silent, and the builder below uses the same channel
        // id.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel("com.lanrinex.longshot.channel.default.mute",
                            getString(R.string.notify_channel_name_default),
                            NotificationManager.IMPORTANCE_DEFAULT);
            // Configure the notification channel.
            notificationChannel.setSound(null, null);
            notificationChannel.setDescription(getString(R.string.notify_channel_description_default));
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Notification notification = new NotificationCompat.Builder(this,
                "com.lanrinex.longshot.channel.default.mute")
                .setSmallIcon(R.drawable.ic_save)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notification_content_saving))
                .setOngoing(true)
                .build();

        // Runs the service in the foreground for the length of the stitch; stopForeground(true) in
        // onDestroy removes the notification.
        startForeground(8964, notification);

        subscriptions = new CompositeDisposable();

        stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing state extra yields -1 and is ignored; state 4 gets a reply of state 3
                // only while saving is true, and state 5 stops the service.
                int state = intent.getIntExtra("broadcast_extra_state", -1);
                switch (state) {
                    case 4:
                        if (saving) {
                            LocalBroadcastManager.getInstance(SaveService.this.context).sendBroadcast(new Intent("broadcast_action_service_to_activity")
                                    .putExtra("broadcast_extra_state", 3));
                        }
                        break;
                    case 5:
                        SaveService.this.stopSelf();
                        break;
                    default:
                        break;
                }
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(stateReceiver,
                new IntentFilter("broadcast_action_activity_to_service"));

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        screenshotPaths = intent.getStringArrayListExtra("extra_screenshots_path");
        // A start without the path list stops the service right away; START_NOT_STICKY means the
        // system will not restart it with a null intent.
        if (screenshotPaths == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        cutTops = intent.getIntegerArrayListExtra("extra_cut_top");
        remainHeights = intent.getIntegerArrayListExtra("extra_remain_height");

        startSave();
        return START_NOT_STICKY;
    }


    private void startSave() {
        saving = true;
        // Subscribing on io keeps decoding and stitching off the main thread, and observing on the
        // main thread lets the toast and startActivity calls below run on it.
        subscriptions.add(saveObservable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).
                subscribeWith(new DisposableSubscriber() {
                    @Override
                    public void onNext(Object o) {
                        // Each item is the index of the screenshot just stitched and is only
                        // logged.
                        logProgress((Integer)o);
                    }

                    public void logProgress(Integer progress) {
                        Log.i("save progress", "n:" + progress);
                    }

                    @Override
                    public void onComplete() {
                        // saving is cleared before the completion broadcast, so later queries get
                        // no reply.
                        saving = false;
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("broadcast_action_service_to_activity")
                                .putExtra("broadcast_extra_state", 1));

                        Intent intent = new Intent(context, MainActivity.class);
                        // NEW_TASK is required when starting from a service, and CLEAR_TASK
                        // replaces whatever task MainActivity already has.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra("extra_result_image_path", resultPath);
                        SaveService.this.startActivity(intent);
                        SaveService.this.stopSelf();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("SaveService - save", e.toString());
                        Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
                        saving = false;
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("broadcast_action_service_to_activity")
                                .putExtra("broadcast_extra_state", 2));
                        SaveService.this.stopSelf();
                    }
                }));
    }

    /**
     * The field is created when the service is constructed, but Flowable.create defers the work,
     * so the stitch runs only when startSave subscribes; an exception thrown inside subscribe
     * reaches onError.
     */
    Flowable<Integer> saveObservable = Flowable.create(new FlowableOnSubscribe<Integer>() {
                @Override
                public void subscribe(FlowableEmitter<Integer> subscriber) {
                    // get screen width
                    DisplayMetrics metrics = new DisplayMetrics();
                    ((WindowManager) context.getSystemService(
                            Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
                    // getRealMetrics includes the area behind system bars, so the result is as
                    // wide as the physical screen.
                    int screenWidth = metrics.widthPixels;

                    // get result bitmap height
                    int resultHeight = 0;
                    // For example, remainHeights [1800, 600, 900] give a result 3300 pixels tall.
                    for (Integer height : remainHeights) {
                        resultHeight += height;
                    }

                    Bitmap result;
                    // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, which halves the
                    // memory the tall bitmap needs but drops alpha.
                    result = Bitmap.createBitmap(screenWidth, resultHeight, Bitmap.Config.RGB_565);

                    int stitchPosY = 0;
                    for (int i = 0; i < screenshotPaths.size(); i++) {
                        int cutTop = cutTops.get(i);
                        int remainHeight = remainHeights.get(i);

                        // get image
                        Bitmap bitmap;
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = false;
                        bitmap = BitmapFactory.decodeFile(screenshotPaths.get(i), options);

                        // The buffer holds only the kept rows; a 1080-wide screenshot keeping 600
                        // rows needs 648000 ints.
                        int[] pixels = new int[options.outWidth * remainHeight];

                        // cut image and write pixels
                        if (cutTop + remainHeight > bitmap.getHeight()) {
                            AnalyticsLogger.logSaveHeightError(context, i,
                                    bitmap.getHeight(), cutTops.toString(), remainHeights.toString());
                        }
                        bitmap.getPixels(pixels, 0, options.outWidth, 0,
                                cutTop, options.outWidth, remainHeight);
                        // Rows are written at stitchPosY with the screenshot's own width as the
                        // stride. Each screenshot's full width is copied, so it must not exceed
                        // the screen width.
                        result.setPixels(pixels, 0, options.outWidth, 0,
                                stitchPosY, options.outWidth, remainHeight);

                        // update stitchPosY
                        stitchPosY += remainHeight;
                        subscriber.onNext(Integer.valueOf(i));
                    }


                    resultPath = AppUtils.saveImage(context, result, null);
                    AnalyticsLogger.logSaveStitching(context, resultPath != null);
                    // A null path from saveImage becomes an error carrying the localized
                    // save-failed message; the temp dir is cleared only on success.
                    if (resultPath == null) {
                        subscriber.onError(new Throwable(getString(R.string.save_failed)));
                    } else {
                        AppUtils.clearTempDir(context);
                        // success when onCompleted is called
                        subscriber.onComplete();
                    }
                }
            }, BackpressureStrategy.BUFFER
    );

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is used only as a started service.
        return null;
    }

    @Override
    public void onDestroy() {
        // Unregistering the receiver and disposing the subscription stop any pending callbacks
        // from reaching this service once it is destroyed.
        saving = false;
        LocalBroadcastManager.getInstance(context).unregisterReceiver(stateReceiver);
        if (!subscriptions.isDisposed()) {
            subscriptions.dispose();
        }
        stopForeground(true);
        super.onDestroy();
    }
}
