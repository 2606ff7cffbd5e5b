/*
 * Callbacks through which the scroll overlays report user actions, such as a finish tap or a touch
 * outside the guide.
 */
package com.lanrinex.longshot.captureScreenshots;

public interface ScrollListener {
    void onStart();
    void onTouchOutside();
    void onCapture();
    void onFinish();
    void onCancel();
}
