// Stand-in for the image loader's request options under their shrunk name: an optional bitmap
// transformation and a downsample strategy, used to decode a file for a target size.
package com.bumptech.glide.f;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bumptech.glide.load.d.a.j;

public class e {

    private final com.bumptech.glide.load.d.a.e transformation;
    private j downsample = j.c;

    private e(com.bumptech.glide.load.d.a.e transformation) {
        this.transformation = transformation;
    }

    /** Options that apply the given transformation. */
    public static e a(com.bumptech.glide.load.d.a.e transformation) {
        return new e(transformation);
    }

    /** Options without a transformation: the decoded image is shown as it is. */
    public static e a() {
        return new e(null);
    }

    /** Sets how the file is reduced while decoding; j.c is also the default. */
    public e a(j downsample) {
        this.downsample = downsample;
        return this;
    }

    /**
     * Decodes path for a target of width x height, reduced by the downsample strategy and then
     * transformed. Returns null if the file cannot be decoded.
     */
    public Bitmap decode(String path, int width, int height) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        BitmapFactory.Options decoding = new BitmapFactory.Options();
        decoding.inSampleSize = downsample.sampleSize(bounds.outWidth, bounds.outHeight,
                width, height);
        Bitmap bitmap = BitmapFactory.decodeFile(path, decoding);
        if (bitmap == null || transformation == null) {
            return bitmap;
        }
        return transformation.transform(bitmap, width, height);
    }
}
