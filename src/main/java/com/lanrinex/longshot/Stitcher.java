package com.lanrinex.longshot;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Finds how far the page scrolled between two screenshots of the same screen.
 */
public final class Stitcher {

    /**
     * The answer when no shift makes the two shots agree.
     */
    public static final int FAILED = -999999;

    /**
     * The overlap must cover at least this share of the scrolling rows.
     */
    private static final int MIN_OVERLAP_DIVISOR = 8;

    private Stitcher() {
    }

    /**
     * Returns the shift v of the scrolling content: row y of bottom shows what row y + v of top
     * showed. Positive when the page was scrolled down, 0 when both are the same picture, negative
     * when it was scrolled back, -999999 when no single shift makes them agree. Rows that stay put
     * at the top and bottom of both shots (status bar, toolbar, navigation bar) are left out.
     */
    public static int stitch(String topPath, String bottomPath) {
        Bitmap top = BitmapFactory.decodeFile(topPath);
        Bitmap bottom = BitmapFactory.decodeFile(bottomPath);
        try {
            if (top == null || bottom == null || top.getWidth() != bottom.getWidth()
                    || top.getHeight() != bottom.getHeight()) {
                return FAILED;
            }
            int width = top.getWidth();
            int height = top.getHeight();
            int[] topPixels = new int[width * height];
            int[] bottomPixels = new int[width * height];
            top.getPixels(topPixels, 0, width, 0, 0, width, height);
            bottom.getPixels(bottomPixels, 0, width, 0, 0, width, height);
            return findShift(topPixels, bottomPixels, width, height);
        } finally {
            if (top != null) {
                top.recycle();
            }
            if (bottom != null) {
                bottom.recycle();
            }
        }
    }

    private static int findShift(int[] topPixels, int[] bottomPixels, int width, int height) {
        long[] topRows = rowHashes(topPixels, width, height);
        long[] bottomRows = rowHashes(bottomPixels, width, height);

        // Fixed rows: the same in both shots, counted from the top edge and from the bottom edge.
        int head = 0;
        while (head < height && topRows[head] == bottomRows[head]) {
            head++;
        }
        if (head == height) {
            return sameRows(topPixels, bottomPixels, width, 0, height, 0) ? 0 : FAILED;
        }
        int foot = 0;
        while (topRows[height - 1 - foot] == bottomRows[height - 1 - foot]) {
            foot++;
        }

        int end = height - foot;
        int contentHeight = end - head;
        int minOverlap = Math.max(2, contentHeight / MIN_OVERLAP_DIVISOR);
        int found = FAILED;

        for (int v = -(contentHeight - minOverlap); v <= contentHeight - minOverlap; v++) {
            if (v == 0 || !matches(topRows, bottomRows, head, end, v)) {
                continue;
            }
            if (found != FAILED) {
                // A second shift fits as well: the shots can't tell which one is right.
                return FAILED;
            }
            found = v;
        }
        if (found == FAILED || !sameRows(topPixels, bottomPixels, width,
                Math.max(head, head - found), Math.min(end, end - found), found)) {
            return FAILED;
        }
        return found;
    }

    /**
     * Whether every row y of bottom in the overlap has the hash of row y + v of top, both inside
     * [head, end).
     */
    private static boolean matches(long[] topRows, long[] bottomRows, int head, int end, int v) {
        for (int y = Math.max(head, head - v); y < Math.min(end, end - v); y++) {
            if (topRows[y + v] != bottomRows[y]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether rows [from, to) of bottom hold exactly the pixels of top's rows shifted by v.
     */
    private static boolean sameRows(int[] topPixels, int[] bottomPixels, int width, int from, int to,
                                    int v) {
        for (int i = from * width; i < to * width; i++) {
            if (bottomPixels[i] != topPixels[i + v * width]) {
                return false;
            }
        }
        return true;
    }

    private static long[] rowHashes(int[] pixels, int width, int height) {
        long[] hashes = new long[height];
        for (int y = 0; y < height; y++) {
            long hash = 1;
            for (int x = y * width; x < (y + 1) * width; x++) {
                hash = 1000003 * hash + pixels[x];
            }
            hashes[y] = hash;
        }
        return hashes;
    }
}
