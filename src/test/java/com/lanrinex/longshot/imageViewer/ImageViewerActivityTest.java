// Image viewer: shows the picture at the given position of the list, Up closes it.
package com.lanrinex.longshot.imageViewer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanrinex.longshot.TestImages;
import com.lanrinex.longshot.model.ImageInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

/**
 * Writes three small PNGs cut from the shared test page, opens the viewer at position 1 and checks
 * both the picture it shows and that Up finishes it.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageViewerActivityTest {

    /**
     * Holds the PNG files; they are removed after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Reads every pixel row by row into one array of width times height, so two bitmaps compare
     * with assertArrayEquals.
     */
    private static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    @Test
    public void showsTheImageAtThePositionAndUpCloses() throws Exception {
        ArrayList<ImageInfo> images = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            ImageInfo info = new ImageInfo();
            // Each image is a 24 x 18 window of the page at offsets 0, 100 and 200.
            info.setPath(TestImages.writePng(new File(folder.getRoot(), i + ".png"),
                    TestImages.window(24, 18, i * 100)));
            images.add(info);
        }
        // Position 1 picks the middle image, offset 100.
        Intent intent = new Intent().putParcelableArrayListExtra("extra_images", images)
                .putExtra("extra_image_position", 1);
        ImageViewerActivity activity =
                Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();

        // The ImageView is taken as the first child of the content view.
        ImageView view = (ImageView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // PNG keeps pixels exactly, so the arrays must match in full.
        assertArrayEquals(pixels(TestImages.window(24, 18, 100)), pixels(shown));

        // clickMenuItem returns true when the activity handled the Up item.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }
}
