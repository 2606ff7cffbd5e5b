// Stand-in for the image loader's bitmap transformation base class under its shrunk name.
// Subclasses turn a decoded bitmap into the one to show for a target size.
package com.bumptech.glide.load.d.a;

import android.graphics.Bitmap;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public abstract class e {

    /** Charset for the text subclasses feed into their cache keys. */
    public static final Charset a = StandardCharsets.UTF_8;

    /** Transforms source for a target of outWidth x outHeight. */
    public final Bitmap transform(Bitmap source, int outWidth, int outHeight) {
        return a(new com.bumptech.glide.load.b.a.e(), source, outWidth, outHeight);
    }

    /** Returns the transformed bitmap; pool may supply bitmaps to draw into. */
    protected abstract Bitmap a(com.bumptech.glide.load.b.a.e pool, Bitmap toTransform,
            int outWidth, int outHeight);

    /** Feeds what tells this transformation apart from others into a cache key. */
    public abstract void a(MessageDigest messageDigest);
}
