// Stand-in for the image loader's request builder: it holds a file path and request options and,
// given an ImageView, decodes the file at the view's size and shows the result in it.
package com.bumptech.glide;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.request.RequestOptions;

import java.util.Map;
import java.util.WeakHashMap;

public class RequestBuilder {

    private static final String TAG = "RequestBuilder";

    // The newest request for each view. An older request never shows its image over a newer one,
    // which matters when list rows are recycled.
    private static final Map<ImageView, RequestBuilder> CURRENT = new WeakHashMap<>();

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private String path;
    private RequestOptions options = RequestOptions.noTransformation();
    private View.OnLayoutChangeListener layoutWait;

    RequestBuilder() {
    }

    /** Asks for a bitmap result; the result is always a bitmap here, so nothing changes. */
    public RequestBuilder asBitmap() {
        return this;
    }

    /** Sets the image file to load. */
    public RequestBuilder load(String path) {
        this.path = path;
        return this;
    }

    /** Sets the transformation and downsampling to use. */
    public RequestBuilder apply(RequestOptions options) {
        this.options = options;
        return this;
    }

    /**
     * Loads into view. If the view's size is not known yet, the old image is cleared and the load
     * waits for the view's next layout.
     */
    public void into(final ImageView view) {
        RequestBuilder previous = CURRENT.put(view, this);
        if (previous != null && previous.layoutWait != null) {
            view.removeOnLayoutChangeListener(previous.layoutWait);
            previous.layoutWait = null;
        }
        int width = targetWidth(view);
        int height = targetHeight(view);
        if (width > 0 && height > 0) {
            show(view, width, height);
            return;
        }
        view.setImageDrawable(null);
        layoutWait = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                final int laidOutWidth = targetWidth(view);
                final int laidOutHeight = targetHeight(view);
                if (laidOutWidth <= 0 || laidOutHeight <= 0) {
                    return;
                }
                view.removeOnLayoutChangeListener(this);
                layoutWait = null;
                // Shown after the layout pass rather than in the middle of it.
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (CURRENT.get(view) == RequestBuilder.this) {
                            show(view, laidOutWidth, laidOutHeight);
                        }
                    }
                });
            }
        };
        view.addOnLayoutChangeListener(layoutWait);
        view.requestLayout();
    }

    private void show(ImageView view, int width, int height) {
        Bitmap bitmap = null;
        try {
            bitmap = options.decode(path, width, height);
            if (bitmap == null) {
                Log.w(TAG, "Cannot decode " + path);
            }
        } catch (RuntimeException ex) {
            Log.w(TAG, "Cannot load " + path, ex);
        }
        view.setImageBitmap(bitmap);
    }

    private static int targetWidth(ImageView view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        return targetSide(view, view.getWidth(), view.getPaddingLeft() + view.getPaddingRight(),
                params == null ? 0 : params.width);
    }

    private static int targetHeight(ImageView view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        return targetSide(view, view.getHeight(), view.getPaddingTop() + view.getPaddingBottom(),
                params == null ? 0 : params.height);
    }

    /**
     * A fixed size in the layout params wins; a wrapping side may grow up to the screen's longer
     * side; otherwise the laid-out size is used, and 0 means it is not known yet.
     */
    private static int targetSide(ImageView view, int laidOut, int padding, int param) {
        if (param > 0) {
            return param - padding;
        }
        if (param == ViewGroup.LayoutParams.WRAP_CONTENT) {
            DisplayMetrics metrics = view.getResources().getDisplayMetrics();
            return Math.max(metrics.widthPixels, metrics.heightPixels);
        }
        return laidOut - padding;
    }
}
