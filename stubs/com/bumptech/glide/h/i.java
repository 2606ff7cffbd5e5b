// Stand-in for the image loader's argument checks under their shrunk name.
package com.bumptech.glide.h;

public final class i {

    private i() {
    }

    /** Throws IllegalArgumentException with message when condition is false. */
    public static void a(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }
}
