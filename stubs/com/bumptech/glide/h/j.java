// Stand-in for the image loader's hash helpers under their shrunk name: values are folded into a
// running hash by multiplying it by 31 and adding the value, starting from 17.
package com.bumptech.glide.h;

public final class j {

    private static final int SEED = 17;
    private static final int MULTIPLIER = 31;

    private j() {
    }

    /** Hash of a single value. */
    public static int b(int value) {
        return b(value, SEED);
    }

    /** Folds value into the running hash accumulator. */
    public static int b(int value, int accumulator) {
        return accumulator * MULTIPLIER + value;
    }
}
