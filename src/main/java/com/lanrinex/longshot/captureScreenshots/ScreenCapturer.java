/*
 * Captures still frames of the screen through a MediaProjection. start() creates an RGBA_8888
 * ImageReader the size of the real display and a virtual display that renders the screen into the
 * reader's surface. acquireBitmap() takes the most recent frame, converts it to a Bitmap and
 * notifies the CaptureListener on every call. start() must run before acquireBitmap(), since the
 * reader is created there, and release() frees the display and reader so that a later start()
 * builds new ones.
 */
package com.lanrinex.longshot.captureScreenshots;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.nio.Buffer;

public class ScreenCapturer {
    private Context context;
    private MediaProjection projection;
    private CaptureListener callback;
    private VirtualDisplay virtualDisplay;
    private ImageReader imageReader;

    public ScreenCapturer(Context context, MediaProjection projection, CaptureListener callback) {
        this.context = context;
        this.projection = projection;
        this.callback = callback;
    }

    public void start() {
        createVirtualDisplay();
    }

    private void createVirtualDisplay() {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealMetrics(dm);

        // An existing reader is reused across start() calls, keeping the size it was created with.
        // maxImages is 2, so at most two frames can be held at once.
        if (imageReader == null) {
            imageReader = ImageReader.newInstance(dm.widthPixels, dm.heightPixels, PixelFormat.RGBA_8888, 2);
        }

        // If creation fails, the error is logged, no display is kept and acquireBitmap returns null.
        try {
            virtualDisplay = projection.createVirtualDisplay("screen_cap",
                    dm.widthPixels,
                    dm.heightPixels,
                    dm.densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY,
                    imageReader.getSurface(),
                    null,
                    null);
        } catch (Exception e) {
            Log.e("createVirtualDisplay", e.toString());
        }
    }

    /**
     * onFrameAcquired() fires on every call, even when no new frame is ready and null is returned.
     */
    public Bitmap acquireBitmap() {
        Image image = imageReader.acquireLatestImage();
        Log.i("capture", "after acquire");
        callback.onFrameAcquired();
        if (image == null) {
            return null;
        }

        int width = image.getWidth();
        int height = image.getHeight();
        final Image.Plane[] planes = image.getPlanes();
        final Buffer buffer = planes[0].getBuffer().rewind();
        int pixelStride = planes[0].getPixelStride();
        int rowStride = planes[0].getRowStride();
        // rowStride can exceed width * pixelStride because of row alignment. For example, width
        // 1080 with pixelStride 4 and rowStride 4352 gives rowPadding 4352 - 4320 = 32 bytes.
        int rowPadding = rowStride - pixelStride * width;

        // create bitmap
        Bitmap bmp = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
        bmp.copyPixelsFromBuffer(buffer);
        // Closing the image returns its buffer to the reader. With only two slots, images left
        // open would block later acquisitions.
        image.close();
        // The crop drops the padding columns, leaving exactly width × height pixels.
        return Bitmap.createBitmap(bmp, 0, 0, width, height);
    }

    /**
     * The fields are nulled after freeing, so a second release() does nothing and the next start()
     * creates a fresh reader.
     */
    public void release() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }

    public interface CaptureListener {
        void onFrameAcquired();
    }
}
