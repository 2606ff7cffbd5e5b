/*
 * Initialises crash reporting, the Mobile Ads SDK and UMConfigure with logging on when the process
 * starts, then keeps itself in a static field and measures the screen in portrait order. It also
 * holds a capturing flag and a stitch offset with getters and setters. CaptureService sets the
 * flag true when it is created and false when it finishes or is destroyed.
 */
package com.lanrinex.longshot;

import android.app.Application;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.google.android.gms.ads.MobileAds;
import com.stk.longshot.R;
import com.umeng.commonsdk.UMConfigure;

public class App extends Application {
    private static App instance;
    private boolean capturing;
    private int screenWidth;
    private int screenHeight;
    private int stitchOffset;

    @Override
    public void onCreate() {
        super.onCreate();
        CrashReporter.initCrashlytics(this);
        MobileAds.initialize(getApplicationContext(), getString(R.string.admob_app_id));


        instance = this;
        measureDisplay();

        /**
         * Initialize UMENG
         */
        UMConfigure.init(this,1,null);

        UMConfigure.setLogEnabled(true);//设置打印日志
        Log.e("TAG", "together");

    }

    private void measureDisplay() {
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        screenWidth = outMetrics.widthPixels;
        screenHeight = outMetrics.heightPixels;
        // Swaps the sides so screenWidth is always the shorter one, whatever the orientation at
        // launch; a landscape reading of 2340x1080 is stored as width 1080 and height 2340.
        if (screenWidth > screenHeight) {
            screenWidth = outMetrics.heightPixels;
            screenHeight = outMetrics.widthPixels;
        }
        Log.i("Display Width: ", String.valueOf(screenWidth));
        Log.i("Display Height: ", String.valueOf(screenHeight));
    }

    public void setCapturing(boolean set) {
        capturing = set;
    }

    public boolean isCapturing() {
        return capturing;
    }

    public int getStitchOffset() {
        return stitchOffset;
    }

    public void setStitchOffset(int stitchOffset) {
        this.stitchOffset = stitchOffset;
    }

}
