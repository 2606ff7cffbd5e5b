// AdjustSeamActivity: drags stop at both ends of each half, and a half cut to nothing is refused.
package com.lanrinex.longshot.adjustSeam;

import static com.lanrinex.longshot.TestWaits.await;
import static com.lanrinex.longshot.stitch.StitchActivityTest.drag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;

import com.lanrinex.longshot.TestImages;
import com.stk.longshot.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AdjustSeamActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Done is pressed with one half at zero height. The toast is awaited rather than read at once,
     * the screen must stay open, and the toast is reset so the next wait cannot see this one.
     */
    private static void refusedDone(AdjustSeamActivity seam) throws InterruptedException {
        shadowOf(seam).clickMenuItem(R.id.action_done);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(seam.getString(R.string.adjust_error_zero_height),
                ShadowToast.getTextOfLatestToast());
        assertFalse(seam.isFinishing());
        ShadowToast.reset();
    }

    @Test
    public void dragsStopAtTheEndsAndZeroHeightIsRefused() throws Exception {
        // The upper image is page rows 0 to 299 and the lower one is rows 500 to 699 of the same
        // page, at upper_image_position 0.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdjustSeamActivity.class)
                .putExtra("upper_image_position", 0)
                .putExtra("upper_image_path", TestImages.writePng(new File(folder.getRoot(), "a.png"),
                        TestImages.window(120, 300, 0)))
                .putExtra("lower_image_path", TestImages.writePng(new File(folder.getRoot(), "b.png"),
                        TestImages.window(120, 200, 500)));
        AdjustSeamActivity seam = Robolectric.buildActivity(AdjustSeamActivity.class, intent)
                .setup().get();
        // Advances the main looper by 500 ms so work posted during setup runs before the first
        // drag.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

        // 10000 px is far beyond either image's height, so each drag runs to the end of its range.
        drag(seam, R.id.top_view, 10000); // the upper image slides below the seam
        refusedDone(seam);
        drag(seam, R.id.top_view, -10000); // back up: the whole upper image
        drag(seam, R.id.bottom_view, -10000); // the lower image slides above the seam
        refusedDone(seam);
        drag(seam, R.id.bottom_view, 10000); // back down: the whole lower image

        // Both halves are back at full size, so Done finishes. It returns the position and paths
        // of images that decode at the full 300 and 200 rows.
        shadowOf(seam).clickMenuItem(R.id.action_done);
        await(seam::isFinishing);
        Intent result = shadowOf(seam).getResultIntent();
        assertEquals(0, result.getIntExtra("upper_image_position", -1));
        assertEquals(300, BitmapFactory.decodeFile(result.getStringExtra("upper_image_path")).getHeight());
        assertEquals(200, BitmapFactory.decodeFile(result.getStringExtra("lower_image_path")).getHeight());
    }
}
