/*
 * Shows a draggable start panel with start and cancel buttons, plus a hint line near the bottom of
 * the screen. Both are system overlay windows added during construction. Dragging the handle moves
 * the panel window by rewriting the shared layoutParams and pushing them to the WindowManager.
 * Either button first removes both windows and then tells the ScrollListener through onStart or
 * onCancel. Nothing here adds the windows again, so the overlay cannot be shown a second time.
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.lanrinex.longshot.AppUtils;
import com.stk.longshot.R;

public class CaptureStartOverlay {

    private Context context;
    private ScrollListener listener;
    private WindowManager windowManager;
    /**
     * Kept as a field because the drag handler edits x and y in place and applies them again on
     * every move.
     */
    private WindowManager.LayoutParams layoutParams;
    private View rootView;
    private TextView hintText;
    private float rawX;
    private float rawY;
    /**
     * Horizontal position of the finger inside the drag handle at the moment it went down.
     * Subtracting it keeps the panel from jumping sideways under the finger.
     */
    private float touchOffsetX;
    private int screenHeight;

    public CaptureStartOverlay(Context context, ScrollListener listener) {
        this.context = context;
        this.listener = listener;
        setUp();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setUp() {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        // getRealMetrics includes the system bar areas, so this is the full physical height in
        // pixels.
        screenHeight = metrics.heightPixels;

        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_PHONE : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // TOP|LEFT gravity makes x and y plain offsets from the top-left corner, which lets the
        // drag code put raw screen coordinates straight into them. The panel starts 16 px from the
        // left edge at half the screen height.
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.x = 16;
        layoutParams.y = screenHeight / 2;

        rootView = LayoutInflater.from(context).inflate(R.layout.view_capture_start, null);
        Button dragHandle = rootView.findViewById(R.id.btn_drag_handle);
        Button startButton = rootView.findViewById(R.id.btn_start);
        Button cancelButton = rootView.findViewById(R.id.btn_cancel);

        dragHandle.setOnTouchListener(createTouchListener());
        // Each button gets its own listener instance, but both run the same code, which picks the
        // action from the clicked view's id.
        startButton.setOnClickListener(createButtonListener());
        cancelButton.setOnClickListener(createButtonListener());

        hintText = new TextView(context);
        hintText.setText(R.string.scroll_start_intro);
        hintText.setTextColor(ContextCompat.getColor(context, android.R.color.white));
        hintText.setLineSpacing(1.0f, 1.1f);
        hintText.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_text_scroll_intro));
        hintText.setPadding(AppUtils.dpToPx(4, context), AppUtils.dpToPx(4, context),
                AppUtils.dpToPx(4, context), AppUtils.dpToPx(4, context));

        // FLAG_NOT_TOUCHABLE lets touches pass through the hint to whatever lies underneath. With
        // BOTTOM gravity, y lifts the hint 128 dp above the bottom edge.
        WindowManager.LayoutParams hintTextParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_PHONE : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        |WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        hintTextParams.gravity = Gravity.BOTTOM;
        hintTextParams.y = AppUtils.dpToPx(128, context);

        windowManager.addView(hintText, hintTextParams);
        windowManager.addView(rootView, layoutParams);
    }

    private View.OnTouchListener createTouchListener() {
        return new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Returning true consumes the down event, so the button's own handling of
                        // it does not run. Only the horizontal grab point is recorded here.
                        touchOffsetX = motionEvent.getX();
                        return true;
                    case MotionEvent.ACTION_UP:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        rawX = motionEvent.getRawX();
                        rawY = motionEvent.getRawY();
                        // For example, rawX 300 with an offset of 40 puts the window's left edge
                        // at 260. Vertically there is no offset, so the window's top edge follows
                        // the finger.
                        layoutParams.x = (int)(rawX - touchOffsetX);
                        layoutParams.y = (int)rawY;
                        windowManager.updateViewLayout(rootView, layoutParams);
                        break;
                    default:
                        break;
                }
                // MOVE, UP and any other action return false, so the button's own touch handling
                // still runs on them.
                return false;
            }
        };
    }

    private View.OnClickListener createButtonListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.btn_start:
                        // Both windows are removed before the listener runs, so neither one is
                        // left on screen for the next step.
                        dismiss();
                        listener.onStart();
                        break;
                    case R.id.btn_cancel:
                        dismiss();
                        listener.onCancel();
                        break;
                }
            }
        };
    }

    public void dismiss() {
        // getParent is non-null only while the view is attached, which makes repeated calls
        // harmless.
        if (rootView != null && rootView.getParent() != null) {
            windowManager.removeView(rootView);
        }
        if (hintText != null && hintText.getParent() != null) {
            windowManager.removeView(hintText);
        }
    }
}
