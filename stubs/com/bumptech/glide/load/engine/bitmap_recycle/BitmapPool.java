// Stand-in for the image loader's bitmap pool. Transformations are handed one; the app's
// transformation asks nothing of it, so this pool holds no bitmaps.
package com.bumptech.glide.load.engine.bitmap_recycle;

public interface BitmapPool {
}
