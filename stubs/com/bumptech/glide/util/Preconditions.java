// Stand-in for the image loader's argument checks.
package com.bumptech.glide.util;

public final class Preconditions {

    private Preconditions() {
    }

    /** Throws IllegalArgumentException with message when condition is false. */
    public static void checkArgument(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }
}
