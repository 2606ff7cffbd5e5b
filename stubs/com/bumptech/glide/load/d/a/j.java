// Stand-in for the image loader's downsample strategy under its shrunk name: it picks how much an
// image file is reduced while decoding for a target size.
package com.bumptech.glide.load.d.a;

public class j {

    /** Halves the image as often as it still covers the target on both sides. */
    public static final j c = new j();

    private j() {
    }

    /** Returns the BitmapFactory inSampleSize for a source and a target size. */
    public int sampleSize(int sourceWidth, int sourceHeight, int targetWidth, int targetHeight) {
        int sample = 1;
        if (targetWidth <= 0 || targetHeight <= 0) {
            return sample;
        }
        while (sourceWidth / (sample * 2) >= targetWidth
                && sourceHeight / (sample * 2) >= targetHeight) {
            sample *= 2;
        }
        return sample;
    }
}
