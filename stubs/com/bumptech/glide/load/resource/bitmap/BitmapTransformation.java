// Stand-in for the image loader's bitmap transformation base class. Subclasses turn a decoded
// bitmap into the one to show for a target size.
package com.bumptech.glide.load.resource.bitmap;

import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public abstract class BitmapTransformation {

    /** Charset for the text subclasses feed into their cache keys. */
    public static final Charset CHARSET = StandardCharsets.UTF_8;

    /** Transforms source for a target of outWidth x outHeight. */
    public final Bitmap transform(Bitmap source, int outWidth, int outHeight) {
        return transform(new BitmapPool() {
        }, source, outWidth, outHeight);
    }

    /** Returns the transformed bitmap; pool may supply bitmaps to draw into. */
    protected abstract Bitmap transform(BitmapPool pool, Bitmap toTransform,
            int outWidth, int outHeight);

    /** Feeds what tells this transformation apart from others into a cache key. */
    public abstract void updateDiskCacheKey(MessageDigest messageDigest);
}
