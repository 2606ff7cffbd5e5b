/*
 * Draws the auto-scroll guide: a full-screen overlay that lets touches pass through, with a red
 * line at 30% of the real screen height and a prompt just below it, plus a separate transparent
 * window covering the strip above the line. Tapping that strip calls listener.onFinish(). Both
 * windows are added to the WindowManager in the constructor. show() and hide() only change the
 * alpha of the line and text, so the tap strip stays active in both states. remove() detaches
 * whichever windows are still attached.
 */
package com.lanrinex.longshot.captureScreenshots;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanrinex.longshot.AppUtils;
import com.stk.longshot.R;

public class AutoScrollOverlay {
    private Context context;
    private ScrollListener listener;

    private WindowManager windowManager;
    private FrameLayout root;
    private TextView introText;
    private View redLine;
    private View touchView;

    public AutoScrollOverlay(Context context, ScrollListener listener) {
        this.context = context;
        this.listener = listener;
        setup();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setup() {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The full-screen window uses FLAG_NOT_TOUCHABLE so every touch reaches the app
        // underneath. TYPE_PHONE is used before Android O and TYPE_APPLICATION_OVERLAY from O on,
        // because O requires the latter for app overlays.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_PHONE
                        : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_LAYOUT_ATTACHED_IN_DECOR | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);

        // The layout is inflated with no parent, and its root must be a FrameLayout because of the
        // cast. The children's layout params are later cast to FrameLayout.LayoutParams for the
        // same reason.
        root = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.view_capture, null);

        introText = root.findViewById(R.id.tv_scroll_intro);
        redLine = root.findViewById(R.id.red_line);

        final DisplayMetrics dm = new DisplayMetrics();
        // getRealMetrics includes the system bars, so 30% is taken of the full physical height.
        // For example, a 2400 px screen puts the line at 720 px.
        windowManager.getDefaultDisplay().getRealMetrics(dm);
        final int screenHeight = dm.heightPixels;

        final FrameLayout.LayoutParams redLineParam = (FrameLayout.LayoutParams) redLine.getLayoutParams();
        // The line is positioned by its top margin alone: (int) (0.3 * screenHeight) px from the
        // top of the window.
        redLineParam.setMargins(0, (int) (0.3f * screenHeight), 0, 0);
        redLine.setLayoutParams(redLineParam);

        final FrameLayout.LayoutParams introTextParam = (FrameLayout.LayoutParams) introText.getLayoutParams();
        introTextParam.gravity = Gravity.TOP;
        // The prompt starts 12dp below the red line with 16dp side margins. At 3x density on a
        // 2400 px screen, its top margin is 720 + 36 = 756 px.
        introTextParam.setMargins(AppUtils.dpToPx(16, context), (int) (screenHeight * 0.3f) + AppUtils.dpToPx(12, context),
                AppUtils.dpToPx(16, context), 0);
        introText.setLayoutParams(introTextParam);
        introText.setText(R.string.auto_scroll_prompt);

        // The tap window is exactly as tall as the red line's offset, so it covers only the area
        // above the line. It omits FLAG_NOT_TOUCHABLE, so touches inside that strip are delivered
        // to it.
        final WindowManager.LayoutParams touchViewParam = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (screenHeight * 0.3f),
                Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_PHONE
                        : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        touchViewParam.gravity = Gravity.TOP;
        touchView = new View(context);
        touchView.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
        // Any tap inside the strip ends auto scrolling through the listener.
        touchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("auto scroll", "done");
                listener.onFinish();
            }
        });
        // The tap window is added after the guide, which stacks it above the guide.
        windowManager.addView(root, params);
        windowManager.addView(touchView, touchViewParam);
    }

    /**
     * Restores the line and prompt after hide(). The tap strip is unaffected either way.
     */
    public void show() {
        introText.setAlpha(1.0f);
        redLine.setAlpha(1.0f);
    }

    public void hide() {
        introText.setAlpha(0f);
        redLine.setAlpha(0f);
    }

    /**
     * Each view is removed only if it still has a parent, so calling remove() more than once does
     * not ask the WindowManager to remove a detached view.
     */
    public void remove() {
        if (root != null && root.getParent() != null) {
            windowManager.removeView(root);
        }
        if (touchView != null && touchView.getParent() != null) {
            windowManager.removeView(touchView);
        }
    }
}
