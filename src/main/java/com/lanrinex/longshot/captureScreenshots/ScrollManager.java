/*
 * Drives automatic scrolling from an accessibility service. It reads the screen size once at
 * construction, then dispatches one vertical swipe gesture per call to swipe, calling
 * resetScrolling on the service before each gesture. The two event methods turn the service's
 * accessibility event subscription on and off by rewriting eventTypes in its service info.
 */
package com.lanrinex.longshot.captureScreenshots;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.GestureDescription;
import android.content.Context;
import android.graphics.Path;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.util.Random;

public class ScrollManager {

    private AutoScrollService service;
    /**
     * Half the real screen height, system bars included. swipe derives its start and end heights
     * from it.
     */
    private int halfHeight;
    private int screenWidth;

    public ScrollManager(AutoScrollService service) {
        this.service = service;
        readScreenMetrics();
    }

    private void readScreenMetrics() {
        WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getRealMetrics(metrics);
        halfHeight = metrics.heightPixels / 2;
        screenWidth = metrics.widthPixels;
    }

    public int swipe(AccessibilityService.GestureResultCallback callback) {
        Log.i("ScrollManager", "swipe");
        if (service == null) {
            return -1;
        }
        service.resetScrolling();
        Path path = new Path();
        Random random = new Random();
        // nextInt(3) returns 0 to 2, so the integer division uses a divisor of 2, 3 or 4. On a
        // 1080-wide screen the swipe runs at x 540, 360 or 270.
        float x0 = screenWidth / (random.nextInt(3) + 2);
        float x1 = x0;
        // The stroke moves straight up from three quarters to one quarter of the screen height.
        // For example, on a 2340-pixel screen it runs from 1755 to 585.
        float y0 = halfHeight + halfHeight / 2;
        float y1 = halfHeight / 2;
        path.moveTo(x0, y0);
        path.lineTo(x1, y1);
        GestureDescription.Builder builder = new GestureDescription.Builder();
        // A single stroke that starts at once and lasts 1750 ms.
        GestureDescription gesture = builder.addStroke(new GestureDescription.StrokeDescription(path, 0L, 1750L)).build();

        // dispatchGesture only reports whether the gesture was accepted, and completion arrives
        // later through callback. The method returns 1 when accepted, 2 when rejected and -1 when
        // there is no service.
        boolean v = service.dispatchGesture(gesture, callback, null);
        Log.i("scroll", "v: " + v);
        if (v) {
            return 1;
        } else {
            return 2;
        }
    }

    public void enableScrollEvents() {
        if (service != null && service.getServiceInfo() != null) {
            AccessibilityServiceInfo info = service.getServiceInfo();
            // Subscribes to a fixed event-type mask, and disableScrollEvents sets it back to 0.
            info.eventTypes = 22528;
            service.setServiceInfo(info);
            Log.i("assinfo init", info.toString());
        }
    }

    public void disableScrollEvents() {
        if (service != null) {
            AccessibilityServiceInfo info = service.getServiceInfo();
            info.eventTypes = 0;
            service.setServiceInfo(info);
            Log.i("assinfo clear", info.toString());
        }
    }
}
