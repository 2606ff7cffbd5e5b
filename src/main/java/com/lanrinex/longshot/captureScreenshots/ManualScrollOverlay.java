/*
 * Builds the manual-scroll capture overlays as three windows. The first is a pass-through layer
 * with a red line at 30% of screen height and a prompt just above it; it reports touches outside
 * it as onTouchOutside(). The second is a finish button at the left edge that calls onFinish().
 * The third is a full-screen touch layer that starts GONE. The caller toggles the touch layer with
 * showTouchLayer() and hideTouchLayer(). A hide that arrives while a finger is down is deferred
 * through touching and pendingHide until that finger lifts. show() and hide() change alpha only,
 * and remove() detaches all three windows.
 */
package com.lanrinex.longshot.captureScreenshots;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanrinex.longshot.AppUtils;
import com.stk.longshot.R;

public class ManualScrollOverlay {
    private Context context;

    private ScrollListener listener;
    private WindowManager windowManager;

    // red line and prompt text
    private View rootView;
    private View redLine;
    private TextView introText;

    // layer to detect touches on anywhere
    private View touchLayer;

    // finish button at the left edge
    private View finishView;

    /**
     * touching is true from ACTION_DOWN until ACTION_UP or ACTION_CANCEL on the touch layer.
     * pendingHide records a hideTouchLayer() call made during that press and is cleared when the
     * layer is hidden on release.
     */
    private boolean touching;
    private boolean pendingHide;

    public ManualScrollOverlay(Context context, ScrollListener listener) {
        this.context = context;
        this.listener = listener;

        setup();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setup() {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The guide window is not touchable. FLAG_WATCH_OUTSIDE_TOUCH is what makes the
        // ACTION_OUTSIDE case in the listener below reachable.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_PHONE
                        : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_LAYOUT_ATTACHED_IN_DECOR | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);

        rootView = LayoutInflater.from(context).inflate(R.layout.view_capture, null);

        introText = rootView.findViewById(R.id.tv_scroll_intro);
        redLine = rootView.findViewById(R.id.red_line);

        final DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(dm);
        final int screenHeight = dm.heightPixels;

        final FrameLayout.LayoutParams redLineParam = (FrameLayout.LayoutParams) redLine.getLayoutParams();
        redLineParam.setMargins(0, (int) (0.3f * screenHeight), 0, 0);
        redLine.setLayoutParams(redLineParam);

        final FrameLayout.LayoutParams introTextParam = (FrameLayout.LayoutParams) introText.getLayoutParams();
        // The prompt is anchored to the bottom so that its bottom edge lands 12dp above the red
        // line. The bottom margin is 70% of the height, minus the navigation bar, plus 12dp. With
        // a 2400 px screen, a 120 px bar and 36 px for 12dp, the margin is 1680 - 120 + 36 = 1596.
        // In a 2280 px tall window that puts the prompt's bottom at 684, which is 36 px above the
        // line at 720.
        introTextParam.gravity = Gravity.BOTTOM;
        introTextParam.setMargins(AppUtils.dpToPx(16, context), 0, AppUtils.dpToPx(16, context),
                (int) (screenHeight * 0.7f) - AppUtils.getNavigationBarHeight(context) + AppUtils.dpToPx(12, context));
        introText.setLayoutParams(introTextParam);

        // Only ACTION_OUTSIDE is acted on. Returning false leaves every event unconsumed.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int action = event.getActionMasked();
                switch (action) {
                    case MotionEvent.ACTION_OUTSIDE:
                        listener.onTouchOutside();
                        break;
                }
                return false;
            }
        });

        // The finish button wraps its content, sits vertically centred at the left edge, and is
        // offset by x = 16 raw pixels rather than dp. It is touchable so its click can fire.
        final WindowManager.LayoutParams finishViewParam = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_PHONE
                        : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        finishViewParam.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        finishViewParam.x = 16;
        finishView = LayoutInflater.from(context).inflate(R.layout.view_capture_finish,null);
        finishView.findViewById(R.id.btn_scroll_finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onFinish();
            }
        });

        // The touch layer is full screen and touchable, so while VISIBLE it takes the touches that
        // would otherwise reach the app below.
        final WindowManager.LayoutParams touchLayerParam = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_PHONE
                        : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        touchLayer = new FrameLayout(context);
        // The layer starts GONE and appears only after showTouchLayer().
        touchLayer.setVisibility(View.GONE);
        touchLayer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int action = event.getActionMasked();
                switch (action) {
                    // Returning true on DOWN claims the gesture. The red tint shows the press for
                    // as long as it lasts.
                    case MotionEvent.ACTION_DOWN:
                        touching = true;
                        touchLayer.setBackgroundColor(ContextCompat.getColor(context, R.color.red_trans));
                        return true;
                    // A release or cancel clears the tint and carries out any hide that was
                    // requested while the finger was down.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        touching = false;
                        touchLayer.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
                        if (pendingHide) {
                            pendingHide = false;
                            hideTouchLayer();
                        }
                        return true;
                }
                return false;
            }
        });

        // Windows stack in the order they are added, so the touch layer ends up above the guide
        // and the finish button. While the layer is visible it covers the button.
        windowManager.addView(finishView, finishViewParam);
        windowManager.addView(rootView, params);
        windowManager.addView(touchLayer, touchLayerParam);
    }

    public void show() {
        finishView.setAlpha(1.0f);
        redLine.setAlpha(1.0f);
        introText.setAlpha(1.0f);
    }

    public void hide() {
        finishView.setAlpha(0f);
        redLine.setAlpha(0f);
        introText.setAlpha(0f);
    }

    /**
     * The prompt is swapped to the wait text. Each prompt setter checks introText for null before
     * using it.
     */
    public void showWaitPrompt() {
        if (introText != null) {
            introText.setText(R.string.scroll_wait_prompt);
        }
    }

    public void showIntroPrompt() {
        if (introText != null) {
            introText.setText(R.string.scroll_intro);
        }
    }

    /**
     * Shows the layer at once, with no regard to touching.
     */
    public void showTouchLayer() {
        touchLayer.setVisibility(View.VISIBLE);
    }

    /**
     * If called mid-press, the hide waits for the ACTION_UP or ACTION_CANCEL handler to run it.
     * Otherwise the layer is hidden immediately.
     */
    public void hideTouchLayer() {
        if (touching) { // delay hide if user touching
            pendingHide = true;
        } else {
            touchLayer.setVisibility(View.GONE);
        }
    }

    /**
     * Removes the windows in the reverse of the order they were added. A view with no parent is
     * skipped, so repeated calls do nothing further.
     */
    public void remove() {
        if (touchLayer != null && touchLayer.getParent() != null) {
            windowManager.removeView(touchLayer);
        }
        if (rootView != null && rootView.getParent() != null) {
            windowManager.removeView(rootView);
        }
        if (finishView != null && finishView.getParent() != null) {
            windowManager.removeView(finishView);
        }
    }
}
