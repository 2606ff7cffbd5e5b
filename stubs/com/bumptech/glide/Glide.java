// Stand-in for the image loader's entry point: with(context) starts a request that decodes an
// image file, transforms it at the target view's size and shows it.
package com.bumptech.glide;

import android.content.Context;

public class Glide {

    /** Starts a request. The context is not kept: the target view supplies its own. */
    public static RequestBuilder with(Context context) {
        return new RequestBuilder();
    }
}
