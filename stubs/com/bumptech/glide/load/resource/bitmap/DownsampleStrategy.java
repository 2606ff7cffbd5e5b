// Stand-in for the image loader's downsample strategy: it picks how much an image file is reduced
// while decoding for a target size.
package com.bumptech.glide.load.resource.bitmap;

public class DownsampleStrategy {

    /** Halves the image as often as it still covers the target on both sides. */
    public static final DownsampleStrategy AT_LEAST = new DownsampleStrategy();

    private DownsampleStrategy() {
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
