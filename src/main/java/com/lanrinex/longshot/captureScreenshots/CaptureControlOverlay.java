/*
 * Shows the floating controls used while a capture is running: a panel with capture and finish
 * buttons, and a separate prompt strip near the top of the screen. Each is added as its own system
 * overlay window as soon as the object is built. Taps on the buttons go to the ScrollListener as
 * onCapture and onFinish. The show and hide methods only change alpha or visibility, so both
 * windows stay attached until dismiss removes them. The prompt switches between a capturing
 * message and a captured message, and the captured message clears itself after a short delay
 * through the shared promptHandler.
 */
package com.lanrinex.longshot.captureScreenshots;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.lanrinex.longshot.AppUtils;
import com.stk.longshot.R;

public class CaptureControlOverlay {
    private Context context;
    private ScrollListener listener;
    private View rootView;
    private WindowManager windowManager;
    private TextView promptText;
    private Handler promptHandler = new Handler();

    public CaptureControlOverlay(Context context, ScrollListener listener) {
        this.context = context;
        this.listener = listener;
        initViews();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        // Both windows use TYPE_PHONE before Android O and TYPE_APPLICATION_OVERLAY from O on, so
        // adding either needs the draw-over-other-apps permission. FLAG_NOT_FOCUSABLE keeps key
        // input going to the app underneath.
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_PHONE : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // With LEFT and CENTER_VERTICAL gravity, x is an offset from the left edge and y moves the
        // panel down from the vertical centre. Both values are raw pixels, not dp.
        params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        params.x = 16;
        params.y = 192;

        rootView = LayoutInflater.from(context).inflate(R.layout.view_manual_capture, null);
        Button captureButton = rootView.findViewById(R.id.btn_manual_capture);
        captureButton.setVisibility(View.VISIBLE);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onCapture();
            }
        });
        rootView.findViewById(R.id.btn_capture_finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onFinish();
            }
        });


        promptText = new TextView(context);
        promptText.setText(R.string.scroll_capturing_prompt);
        promptText.setTextColor(ContextCompat.getColor(context, android.R.color.white));
        promptText.setLineSpacing(1.0f, 1.1f);
        promptText.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_text_scroll_intro));
        promptText.setPadding(AppUtils.dpToPx(8, context), AppUtils.dpToPx(4, context),
                AppUtils.dpToPx(8, context), AppUtils.dpToPx(4, context));
        // The prompt starts hidden, and only the show methods make it visible.
        promptText.setVisibility(View.GONE);

        // FLAG_NOT_TOUCHABLE lets touches fall through the prompt to the content beneath it. With
        // TOP gravity, y places the prompt 128 dp below the top edge.
        WindowManager.LayoutParams promptTextParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_PHONE : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        promptTextParams.gravity = Gravity.TOP;
        promptTextParams.y = AppUtils.dpToPx(128, context);


        // Both windows are on screen once the constructor returns, and only dismiss takes them
        // off.
        windowManager.addView(rootView, params);
        windowManager.addView(promptText, promptTextParams);
    }

    public void showControls() {
        rootView.setAlpha(1.0f);
    }

    public void hideControls() {
        // Alpha 0 leaves the window attached and laid out, and its buttons still receive taps
        // while they are invisible.
        rootView.setAlpha(0f);
    }

    public void showCapturedPrompt() {
        if (promptText != null) {
            promptText.setVisibility(View.VISIBLE);
            promptText.setText(R.string.scroll_captured_prompt);

            // The Handler is bound to the looper of the thread that built this overlay. If
            // showCapturingPrompt runs within the 200 ms, it cancels this callback.
            promptHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    promptText.setVisibility(View.GONE);
                }
            },200);
        }
    }

    public void showCapturingPrompt() {
        if (promptText != null) {
            // Passing null clears every pending message on this handler. The only thing ever
            // posted to it is the delayed hide.
            promptHandler.removeCallbacksAndMessages(null);
            promptText.setVisibility(View.VISIBLE);
            promptText.setText(R.string.scroll_capturing_prompt);
        }
    }

    public void hidePrompt() {
        if (promptText != null) {
            promptText.setVisibility(View.GONE);
        }
    }

    public void dismiss() {
        // getParent is non-null only while the view is attached to a window. A second call to
        // dismiss therefore does not try to remove a view that is already gone.
        if (rootView != null && rootView.getParent() != null) {
            windowManager.removeView(rootView);
        }

        if (promptText != null && promptText.getParent() != null) {
            windowManager.removeView(promptText);
        }
    }

}
