/*
 * Draws the lower screenshot shifted upward so that its top rows are hidden above the view,
 * letting the user choose how many rows to cut from the top. offsetY stays between minus the
 * bitmap height and 0, and it changes through drags in onTouchEvent or through moveBy. offsetX is
 * clamped so that an image wider than the screen can be panned but not past its edges, and each
 * drag reports the new value to the listener. getFormatedBitmap returns the bitmap without its
 * hidden rows.
 */
package com.lanrinex.longshot.adjustSeam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public class BottomView extends View {

    private static final String TAG = BottomView.class.getSimpleName();

    /**
     * -1 means no anchor yet; the first move event after a touch-down only records the position.
     */
    private int lastY = -1, lastX = -1;
    private Paint paint;
    /**
     * Kept between minus the bitmap height and 0; its absolute value is the number of hidden top
     * rows.
     */
    private int offsetY;
    private int offsetX;
    private int screenWidth;
    private int imageWidth;
    private Bitmap bitmap;
    private OffsetChangedListener listener;

    public BottomView(Context context) {
        this(context, null);
    }

    public BottomView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint = new Paint();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        screenWidth = outMetrics.widthPixels;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, offsetX, offsetY, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int y = (int) event.getY();
        int x = (int) event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (bitmap == null) {
                    // With no image, the touch is passed on as a click and not consumed, so the
                    // activity's listener receives it.
                    callOnClick();
                    return false;
                }
                lastY = -1;
                lastX = -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (lastY != -1 && lastX != -1) {
                    if (lastY == y && lastX == x) {
                        break;
                    }
                    Log.v(TAG, offsetY + "");
                    offsetY += y - lastY;
                    lastY = y;
                    offsetX += x - lastX;
                    lastX = x;
                    Log.v(TAG + ":diff", y + "," + lastY);
                    // Dragging past the top edge pins offsetY at 0 and drops the anchor, so the
                    // next move re-anchors instead of carrying the overshoot.
                    if (offsetY > 0) {
                        offsetY = 0;
                        lastY = -1;
                    } else if (offsetY < -bitmap.getHeight()) {
                        offsetY = -bitmap.getHeight();
                    }
                    // offsetX stays within screenWidth - imageWidth and 0; for example, a 1440 px
                    // image on a 1080 px screen can shift between -360 and 0, and an image no
                    // wider than the screen stays at 0.
                    if (offsetX > 0 || imageWidth <= screenWidth) {
                        offsetX = 0;
                    } else {
                        if (imageWidth > screenWidth && offsetX < screenWidth - imageWidth) {
                            offsetX = screenWidth - imageWidth;
                        }
                    }
                    invalidate();
                    if (listener != null) {
                        listener.onOffsetChanged(offsetX);
                    }
                } else {
                    lastY = y;
                    lastX = x;
                }
                break;
            case MotionEvent.ACTION_UP:
                break;
        }

        return true;
    }

    public void moveBy(int diff) {
        if (bitmap == null) {
            return;
        }
        // A step that would leave the range is dropped whole, not clamped: at offsetY -5,
        // moveBy(10) does nothing.
        if (offsetY + diff < -bitmap.getHeight()
                || offsetY + diff > 0) {
            return;
        }
        offsetY += diff;
        invalidate();
    }

    public void setOffsetX(int offsetX) {
        if (bitmap == null) {
            return;
        }
        this.offsetX = offsetX;
        invalidate();
    }

    /**
     * Number of rows currently hidden above the view.
     */
    public int getTopOffset() {
        return Math.abs(offsetY);
    }

    public Bitmap getFormatedBitmap() {
        // Keeps the rows from |offsetY| to the bottom; for example, a 2000 px bitmap at offsetY
        // -300 gives a 1700 px crop. When every row is hidden it returns null, which the activity
        // reports as an error.
        if (bitmap.getHeight() - Math.abs(offsetY) > 0) {
            return Bitmap.createBitmap(bitmap, 0, Math.abs(offsetY),
                    bitmap.getWidth(), bitmap.getHeight() - Math.abs(offsetY));
        } else {
            return null;
        }
    }

    public void setImage(Bitmap bitmap, OffsetChangedListener listener) {
        this.bitmap = bitmap;
        // Starts with one row hidden, so a save without any adjustment drops the first row.
        offsetY = -1;
        imageWidth = bitmap.getWidth();
        this.listener = listener;
        invalidate();
    }

    public void setImageCropped(Bitmap bitmap, int topOffset, OffsetChangedListener listener) {
        // Keeps only the top topOffset rows of the given bitmap.
        this.bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), topOffset);
        if (this.bitmap != null) {
            offsetY = -1;
            imageWidth = this.bitmap.getWidth();
            this.listener = listener;
            invalidate();
        }
    }
}
