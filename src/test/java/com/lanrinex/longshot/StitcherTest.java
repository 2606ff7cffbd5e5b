/*
 * Checks Stitcher.stitch on 120x400 shots in which a 300-row window onto one tall page sits
 * between fixed blue bars. The answer is how many rows the page moved from the first shot to the
 * second: positive when scrolled down, negative when scrolled back, 0 when unchanged. Unrelated
 * content, a different size or too little overlap gives -999999.
 */
package com.lanrinex.longshot;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

// Stitcher's four kinds of answer, on screenshots of one tall page between fixed bars.
@RunWith(RobolectricTestRunner.class)
public class StitcherTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The window is drawn at y 50, so rows 0 to 49 and 350 to 399 are blue in every shot and only
     * the middle 300 rows move with the page offset.
     */
    private String screenshot(String name, int pageOffset) throws Exception {
        Bitmap screen = TestImages.solid(120, 400, Color.BLUE);
        new Canvas(screen).drawBitmap(TestImages.window(120, 300, pageOffset), 0, 50, null);
        return TestImages.writePng(new File(folder.getRoot(), name + ".png"), screen);
    }

    @Test
    public void stitchAnswersTheScrollOfThePage() throws Exception {
        String top = screenshot("top", 1000);

        // A page offset of 1120 against 1000 is a 120-row scroll down; 925 against 1000 is 75 rows
        // back.
        assertEquals(120, Stitcher.stitch(top, screenshot("down", 1120)));
        assertEquals(-75, Stitcher.stitch(top, screenshot("back", 925)));
        assertEquals(0, Stitcher.stitch(top, screenshot("same", 1000)));
    }

    @Test
    public void stitchFailsWhenNoShiftFits() throws Exception {
        String top = screenshot("top", 1000);
        String other = TestImages.writePng(new File(folder.getRoot(), "other.png"),
                TestImages.solid(120, 400, Color.GREEN));
        String smaller = TestImages.writePng(new File(folder.getRoot(), "small.png"),
                TestImages.window(120, 200, 1000));

        assertEquals(-999999, Stitcher.stitch(top, other));
        assertEquals(-999999, Stitcher.stitch(top, smaller));
        // An offset of 290 leaves just 10 of the 300 page rows shared by both windows, and the
        // test expects that to fail as well.
        assertEquals(-999999, Stitcher.stitch(top, screenshot("far", 1290)));
    }
}
