/*
 * Draws the upper screenshot and lets the user slide it vertically, so that rows falling below the
 * view's bottom edge are cut off. offsetY ranges from the view height minus the bitmap height,
 * where the bitmap's bottom meets the view's bottom, up to the view height, where the bitmap is
 * pushed fully out. Drags and moveBy keep it in that range. Horizontal panning and the listener
 * work as in BottomView. getFormatedBitmap returns the rows from the top of the bitmap down to the
 * view's bottom edge.
 */
package com.lanrinex.longshot.adjustSeam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public class TopView extends View {

    private static final String TAG = "TopView";

    /**
     * -1 means no anchor; the first move after a touch-down only records the position.
     */
    private int lastY = -1, lastX = -1;
    private Paint paint;
    private int offsetY;
    private int offsetX;
    private int screenWidth;
    private int imageWidth;
    private Bitmap bitmap;
    private OffsetChangedListener listener;

    public TopView(Context context) {
        this(context, null);
    }

    public TopView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TopView(Context context, AttributeSet attrs, int defStyleAttr) {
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
                    // With no image, the touch becomes a click for the activity's listener and the
                    // gesture is not consumed.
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
                    offsetX += x - lastX;
                    offsetY += y - lastY;
                    lastX = x;
                    lastY = y;

                    // Drags past either bound are clamped to that bound; unlike BottomView, the
                    // anchor is kept.
                    if (offsetY <= getHeight() - bitmap.getHeight()) {
                        offsetY = getHeight() - bitmap.getHeight();
                    } else if (offsetY >= getHeight()) {
                        offsetY = getHeight();
                    }

                    // Keeps offsetX between screenWidth - imageWidth and 0, or at 0 when the image
                    // is no wider than the screen.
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
        // Uses the same range as dragging, but a step that would leave it is ignored instead of
        // clamped.
        if (offsetY + diff < getHeight() - bitmap.getHeight()
                || offsetY + diff > getHeight()) {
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
     * Both branches equal getHeight() - offsetY, the number of bitmap rows above the view's bottom
     * edge.
     */
    public int getRemainHeight() {
        if (offsetY > 0) {
            return getHeight() - offsetY;
        } else {
            return getHeight() + Math.abs(offsetY);
        }
    }

    public Bitmap getFormatedBitmap() {
        // Gives the same row count as getRemainHeight. For example, a 1000 px view with a 1500 px
        // bitmap at offsetY -500 keeps all 1500 rows, and dragging down to -300 keeps 1300. At
        // offsetY equal to the view height the count is 0 and null is returned.
        int height = offsetY > 0 ? getHeight() - offsetY : getHeight() + Math.abs(offsetY);
        if (height > 0) {
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), height);
        } else {
            return null;
        }
    }

    public void setImage(Bitmap bitmap, OffsetChangedListener listener) {
        this.bitmap = bitmap;
        if (this.bitmap != null) {
            // Aligns the bitmap's bottom with the view's bottom, so a save without any adjustment
            // keeps the whole image; this relies on getHeight() already returning the laid-out
            // height.
            offsetY = getHeight() - this.bitmap.getHeight();
            imageWidth = this.bitmap.getWidth();
        }
        this.listener = listener;
        invalidate();
    }

    public void setImageCropped(Bitmap bitmap, int topOffset, OffsetChangedListener listener) {
        // Drops the first topOffset rows and keeps the rest.
        this.bitmap = Bitmap.createBitmap(bitmap, 0, topOffset, bitmap.getWidth(),
                bitmap.getHeight() - topOffset);
        if (this.bitmap != null) {
            offsetY = getHeight() - this.bitmap.getHeight();
            imageWidth = this.bitmap.getWidth();
            this.listener = listener;
            invalidate();
        }
    }
}
