/*
 * Exposes the running accessibility service through a static instance that is set in
 * onServiceConnected and cleared in onUnbind, so callers can use getInstance returning null to
 * tell the service is not connected. Accessibility events and interrupts are only logged or
 * ignored.
 */
package com.lanrinex.longshot.captureScreenshots;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

public class AutoScrollService extends AccessibilityService {

    private static AutoScrollService instance = null;
    /**
     * Static, so it is shared across the process; resetScrolling is the only place in this class
     * that writes it.
     */
    private static boolean scrolling = false;


    @Override
    protected void onServiceConnected() {
        Log.i("AutoScrollService", "connected");
        instance = this;
    }

    public static AutoScrollService getInstance() {
        return instance;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }


    @Override
    public boolean onUnbind(Intent intent) {
        Log.i("AutoScrollService", "onUnbind");
        instance = null;
        return super.onUnbind(intent);
    }

    public void resetScrolling() {
        scrolling = false;
    }

    @Override
    public void onInterrupt() {
        Log.i("AutoScrollService", "onInterrupt");
    }
}
