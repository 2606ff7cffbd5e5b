// Stand-in for the image loader's request options: an optional bitmap transformation and a
// downsample strategy, used to decode a file for a target size.
package com.bumptech.glide.request;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

public class RequestOptions {

    private final BitmapTransformation transformation;
    private DownsampleStrategy downsample = DownsampleStrategy.AT_LEAST;

    private RequestOptions(BitmapTransformation transformation) {
        this.transformation = transformation;
    }

    /** Options that apply the given transformation. */
    public static RequestOptions bitmapTransform(BitmapTransformation transformation) {
        return new RequestOptions(transformation);
    }

    /** Options without a transformation: the decoded image is shown as it is. */
    public static RequestOptions noTransformation() {
        return new RequestOptions(null);
    }

    /** Sets how the file is reduced while decoding; AT_LEAST is also the default. */
    public RequestOptions downsample(DownsampleStrategy downsample) {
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
