/*
 * Crops a horizontal band out of a bitmap for Glide. The band's position and size are given in
 * screen pixels and scaled to the size of the bitmap Glide actually decoded. The constructor
 * throws if an offset is negative or a size is not positive. equals, hashCode and
 * updateDiskCacheKey are all built from the same four values, so Glide treats two instances with
 * equal values as the same transformation when it looks up cached results.
 */
package com.lanrinex.longshot.captureScreenshots;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.util.Preconditions;
import com.bumptech.glide.util.Util;

import java.security.MessageDigest;

public class CropTransformation extends BitmapTransformation {

    private static final byte[] idBytes = "com.bumptech.glide.transformations.CropTransformation"
            .getBytes(CHARSET);

    /**
     * All four values are in the coordinate space of an image cropWidth pixels wide.
     */
    private int cropX;
    private int cropY;
    private int cropWidth;
    private int cropHeight;

    public CropTransformation(int cropX, int cropY, int cropWidth, int cropHeight) {
        Preconditions.checkArgument(cropX >= 0, "x must be greater than 0.");
        Preconditions.checkArgument(cropY >= 0, "y must be greater than 0.");
        Preconditions.checkArgument(cropWidth > 0, "width must be greater than 0.");
        Preconditions.checkArgument(cropHeight > 0, "height must be greater than 0.");
        this.cropX = cropX;
        this.cropY = cropY;
        this.cropWidth = cropWidth;
        this.cropHeight = cropHeight;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform,
                                  int outWidth, int outHeight) {
        // ratio maps those coordinates onto the decoded bitmap. For example, a 1080-wide crop
        // space and a 540-wide bitmap give a ratio of 0.5, so a cropY of 520 becomes row 260.
        float ratio = (float)toTransform.getWidth() / (float)cropWidth;
        Log.i("glyde origin", "w:" + toTransform.getWidth() + ", h" + toTransform.getHeight());
        Log.i("glyde x:" + cropX + ", y:" + cropY, "w:" + cropWidth + ", h:" + cropHeight);
        Log.i("glyde after", "w:" + (int) Math.floor(ratio * cropWidth) + ", h:" + (int) Math.floor(ratio * cropHeight));
        Log.i("glyde out", "w:" + outWidth + ", h:" + outHeight);

        // The matrix scales both axes by outWidth over the source width, so the band is resized to
        // outWidth without changing its aspect ratio. createBitmap throws if the scaled band does
        // not fit inside toTransform.
        Matrix m = new Matrix();
        m.setScale(outWidth / (float) toTransform.getWidth(),
                outWidth / (float) toTransform.getWidth());
        // The offsets and the size are scaled and floored to whole pixels; the band runs from x to
        // the right edge.
        return Bitmap.createBitmap(toTransform, (int)Math.floor(cropX * ratio), (int)Math.floor(cropY * ratio),
                (int)Math.floor(ratio * (cropWidth - cropX)), (int)Math.floor(ratio * cropHeight), m, true);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // The four numbers are appended to the id string and hashed, so changing any of them gives
        // a different disk cache key.
        String cropStr = "com.bumptech.glide.transformations.CropTransformation" + cropX + cropY + cropWidth + cropHeight;
        messageDigest.update(cropStr.getBytes(CHARSET));
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof CropTransformation) {
            CropTransformation other = (CropTransformation) o;
            return cropX == other.cropX && cropY == other.cropY
                    && cropWidth == other.cropWidth && cropHeight == other.cropHeight;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Starts from the id string's hash and folds in the same four fields that equals compares.
        int result = "com.bumptech.glide.transformations.CropTransformation".hashCode();
        result = Util.hashCode(result, Util.hashCode(cropX));
        result = Util.hashCode(result, Util.hashCode(cropY));
        result = Util.hashCode(result, Util.hashCode(cropWidth));
        result = Util.hashCode(result, Util.hashCode(cropHeight));
        return result;
    }
}
