// Stand-in for the image loader's bitmap pool under its shrunk name. Transformations are handed
// one; the app's transformation asks nothing of it, so this pool holds no bitmaps.
package com.bumptech.glide.load.b.a;

public class e {
}
