package com.lanrinex.longshot.captureScreenshots;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

import com.bumptech.glide.h.i;
import com.bumptech.glide.h.j;

import java.security.MessageDigest;

/**
 * Crops a band given in screen pixels out of a bitmap that may be decoded at another size, then
 * scales it to the target width.
 */
public class CropTransformation extends com.bumptech.glide.load.d.a.e {

    private static final byte[] idBytes = "com.bumptech.glide.transformations.CropTransformation"
            .getBytes(a);

    private int cropX;
    private int cropY;
    private int cropWidth;
    private int cropHeight;

    public CropTransformation(int cropX, int cropY, int cropWidth, int cropHeight) {
        i.a(cropX >= 0, "x must be greater than 0.");
        i.a(cropY >= 0, "y must be greater than 0.");
        i.a(cropWidth > 0, "width must be greater than 0.");
        i.a(cropHeight > 0, "height must be greater than 0.");
        this.cropX = cropX;
        this.cropY = cropY;
        this.cropWidth = cropWidth;
        this.cropHeight = cropHeight;
    }

    @Override
    protected Bitmap a(com.bumptech.glide.load.b.a.e pool, Bitmap toTransform,
                                  int outWidth, int outHeight) {
        // The ratio maps screen coordinates onto bitmap pixels. A 540 px wide bitmap with a 1080
        // crop width gives 0.5.
        float ratio = (float)toTransform.getWidth() / (float)cropWidth;
        Log.i("glyde origin", "w:" + toTransform.getWidth() + ", h" + toTransform.getHeight());
        Log.i("glyde x:" + cropX + ", y:" + cropY, "w:" + cropWidth + ", h:" + cropHeight);
        Log.i("glyde after", "w:" + (int) Math.floor(ratio * cropWidth) + ", h:" + (int) Math.floor(ratio * cropHeight));
        Log.i("glyde out", "w:" + outWidth + ", h:" + outHeight);

        Matrix m = new Matrix();
        // The same factor is used on both axes so the aspect ratio is kept.
        m.setScale(outWidth / (float) toTransform.getWidth(),
                outWidth / (float) toTransform.getWidth());
        // The offsets and the size are scaled and floored to whole pixels; the band runs from x to
        // the right edge.
        return Bitmap.createBitmap(toTransform, (int)Math.floor(cropX * ratio), (int)Math.floor(cropY * ratio),
                (int)Math.floor(ratio * (cropWidth - cropX)), (int)Math.floor(ratio * cropHeight), m, true);
    }

    @Override
    public void a(MessageDigest messageDigest) {
        // All four values go into the cache key, so different bands of the same file are cached
        // apart. This must match equals and hashCode.
        String cropStr = "com.bumptech.glide.transformations.CropTransformation" + cropX + cropY + cropWidth + cropHeight;
        messageDigest.update(cropStr.getBytes(a));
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
        // Uses the same four fields as equals, so equal transformations hash alike.
        int result = "com.bumptech.glide.transformations.CropTransformation".hashCode();
        result = j.b(result, j.b(cropX));
        result = j.b(result, j.b(cropY));
        result = j.b(result, j.b(cropWidth));
        result = j.b(result, j.b(cropHeight));
        return result;
    }
}
