// Stand-in for the image loader's hash helpers: values are folded into a running hash by
// multiplying it by 31 and adding the value, starting from 17.
package com.bumptech.glide.util;

public final class Util {

    private static final int SEED = 17;
    private static final int MULTIPLIER = 31;

    private Util() {
    }

    /** Hash of a single value. */
    public static int hashCode(int value) {
        return hashCode(value, SEED);
    }

    /** Folds value into the running hash accumulator. */
    public static int hashCode(int value, int accumulator) {
        return accumulator * MULTIPLIER + value;
    }
}
