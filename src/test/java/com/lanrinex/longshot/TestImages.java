package com.lanrinex.longshot;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Pictures that tests draw and write, shared by the tests of every screen.
 */
public final class TestImages {

    private TestImages() {
    }

    /**
     * A picture whose every row differs from every other: row y of a tall page has the colour
     * pageRow(y), so a window onto the page at any offset is unambiguous.
     */
    public static Bitmap window(int width, int height, int pageOffset) {
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = 0xFF000000 | (pageRow(y + pageOffset) ^ x * 0x010101);
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * An opaque colour that no other row of the page shares (an odd multiplier is one to one on
     * 24 bits).
     */
    public static int pageRow(int y) {
        return 0xFF000000 | (int) ((y * 2654435761L) & 0xFFFFFF);
    }

    public static Bitmap solid(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * Writes the picture as PNG and returns the file's absolute path.
     */
    public static String writePng(File file, Bitmap bitmap) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }
}
