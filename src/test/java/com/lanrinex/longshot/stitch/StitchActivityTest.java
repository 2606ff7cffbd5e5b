// StitchActivity: auto merge of overlapping shots, manual joins, size errors, seams adjusted from its list.
package com.lanrinex.longshot.stitch;

import static com.lanrinex.longshot.TestWaits.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanrinex.longshot.MainActivity;
import com.lanrinex.longshot.TestImages;
import com.lanrinex.longshot.adjustSeam.AdjustSeamActivity;
import com.lanrinex.longshot.model.ImageInfo;
import com.lanrinex.longshot.settings.SettingsPrefs;
import com.stk.longshot.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Starts StitchActivity with a method, a direction and a list of ImageInfo, then checks the list
 * it shows, the toasts it raises, the seam screens it opens and the picture it saves; screen()
 * builds shots that differ only in the page scrolled between fixed bars.
 */
@RunWith(RobolectricTestRunner.class)
public class StitchActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private ImageInfo image(Bitmap bitmap) throws Exception {
        ImageInfo info = new ImageInfo();
        info.setPath(TestImages.writePng(folder.newFile(), bitmap));
        // Sizes are recorded when the file is written, so they stay known after the file is
        // deleted.
        info.setRawSize(bitmap.getWidth(), bitmap.getHeight());
        return info;
    }

    /** A screen of w x h showing the page from pageOffset between fixed blue bars of 50 rows. */
    private static Bitmap screen(int w, int h, int pageOffset) {
        Bitmap screen = TestImages.solid(w, h, Color.BLUE);
        // screen(400, 1000, 0) shows page rows 0 to 899 at y 50 to 949, with blue rows 0 to 49 and
        // 950 to 999.
        new Canvas(screen).drawBitmap(TestImages.window(w, h - 100, pageOffset), 0, 50, null);
        return screen;
    }

    /**
     * Static so the static start can store it; the auto merge test reads it in await and recreates
     * through it.
     */
    private static ActivityController<StitchActivity> controller;

    private static StitchActivity start(int method, int direction, ImageInfo... images) {
        // Going by the tests, method 0 merges overlapping shots and 1 joins images as they are,
        // and direction 1 joins side by side; joint_option 0 and the status bar flag are the same
        // in every test.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StitchActivity.class)
                .putExtra("stitching_method", method).putExtra("direction", direction)
                .putExtra("joint_option", 0).putExtra("is_include_status_bar", true)
                .putParcelableArrayListExtra("images", new ArrayList<>(Arrays.asList(images)));
        controller = Robolectric.buildActivity(StitchActivity.class, intent).setup();
        return controller.get();
    }

    private static int shown(StitchActivity activity) {
        // Counts the list items laid out.
        return ((ViewGroup) activity.findViewById(R.id.rv_image_list)).getChildCount();
    }

    /** Save from the menu: MainActivity opens with the joined image's path; returns that image. */
    static Bitmap save(StitchActivity activity) throws InterruptedException {
        shadowOf(activity).clickMenuItem(R.id.action_save);
        Intent[] next = new Intent[1];
        // Earlier started activities, such as seam screens, are drained one by one until
        // MainActivity turns up.
        await(() -> { // skips the seam screens started before
            while ((next[0] = shadowOf(activity).getNextStartedActivity()) != null
                    && !next[0].getComponent().getClassName().equals(MainActivity.class.getName())) {
            }
            return next[0] != null;
        });
        // Decodes the image at the path MainActivity received.
        return BitmapFactory.decodeFile(next[0].getStringExtra("extra_result_image_path"));
    }

    /** The saved image is RGB_565: each channel may be off by one 5-bit step. */
    static void assertPixels(Bitmap expected, Bitmap actual) {
        int w = expected.getWidth(), h = expected.getHeight();
        // Sizes go in one string so a mismatch reads as, say, 60x130 against 60x129.
        assertEquals(w + "x" + h, actual.getWidth() + "x" + actual.getHeight());
        int[] e = new int[w * h], a = new int[w * h];
        expected.getPixels(e, 0, w, 0, 0, w, h);
        actual.getPixels(a, 0, w, 0, 0, w, h);
        for (int i = 0; i < e.length; i++) {
            // Checks blue, green and red; alpha is skipped, so all-zero parts of expected match
            // black pixels.
            for (int shift = 0; shift < 24; shift += 8) {
                int diff = ((e[i] >> shift) & 255) - ((a[i] >> shift) & 255);
                assertTrue("pixel " + i % w + "," + i / w, Math.abs(diff) <= 8);
            }
        }
    }

    @Test
    public void autoMergeCutsOverlapsAndSavesThePageOnce() throws Exception {
        // Each screen shows 900 page rows, and offsets 0, 500, 1000 overlap by 400 rows; the
        // merged result is 50 + 1900 + 50 = 2000 rows tall.
        start(0, 0, image(screen(400, 1000, 0)),
                image(screen(400, 1000, 500)), image(screen(400, 1000, 1000)));
        // The list fills asynchronously, so the test waits for three items.
        await(() -> shown(controller.get()) == 3);
        // A rotation keeps the slices and stitches nothing again.
        StitchActivity activity = controller.recreate().get();
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(3, shown(activity));

        // One page from row 0 to 1899 between the bars, every row once and in order.
        assertPixels(screen(400, 2000, 0), save(activity));
    }

    @Test
    public void manualVerticalJoinsImagesAsTheyAre() throws Exception {
        // The last image is narrower: the join is as wide as the widest.
        Bitmap a = TestImages.window(60, 80, 0);
        Bitmap b = TestImages.window(40, 50, 500);
        StitchActivity activity = start(1, 0, image(a), image(b));
        assertEquals(2, shown(activity));

        // 60 x 130: the widest width and the sum of heights 80 + 50; b sits left aligned under a,
        // and the 20 columns beside it stay zero.
        Bitmap expected = Bitmap.createBitmap(60, 130, Bitmap.Config.ARGB_8888);
        new Canvas(expected).drawBitmap(a, 0, 0, null);
        new Canvas(expected).drawBitmap(b, 0, 80, null);
        assertPixels(expected, save(activity));
    }

    @Test
    public void manualHorizontalTurnsEachImageBeforeJoining() throws Exception {
        Bitmap a = TestImages.window(80, 100, 0);
        Bitmap b = TestImages.window(60, 100, 700);
        StitchActivity activity = start(1, 1, image(a), image(b));
        // Here the list fills asynchronously, so the count is awaited.
        await(() -> shown(activity) == 2);

        Matrix quarter = new Matrix();
        quarter.postRotate(90);
        // Each quarter turn swaps the sizes: a becomes 100 x 80 and b 100 x 60, stacked to 100 x
        // 140.
        Bitmap expected = Bitmap.createBitmap(100, 140, Bitmap.Config.ARGB_8888);
        new Canvas(expected).drawBitmap(Bitmap.createBitmap(a, 0, 0, 80, 100, quarter, false), 0, 0, null);
        new Canvas(expected).drawBitmap(Bitmap.createBitmap(b, 0, 0, 60, 100, quarter, false), 0, 80, null);
        assertPixels(expected, save(activity));
    }

    private void assertError(int message, StitchActivity activity) throws InterruptedException {
        // Waits for a toast, checks its text and resets it so the next call waits for a new toast;
        // no list item may be shown.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        assertEquals(0, shown(activity));
    }

    @Test
    public void autoMergeRefusesShotsOfOtherSizesOrTheSameShot() throws Exception {
        // Widths 120 and 100 differ.
        assertError(R.string.prompt_width_error,
                start(0, 0, image(screen(120, 200, 0)), image(screen(100, 200, 100))));
        // Identical shots are refused as the same picture.
        assertError(R.string.prompt_same_pic_error,
                start(0, 0, image(screen(120, 200, 0)), image(screen(120, 200, 0))));
        // An image that can no longer be read gets the error of an unreadable image's size.
        ImageInfo gone = image(screen(120, 200, 100));
        new File(gone.getPath()).delete();
        // The deleted file cannot be read, and the error given is the width error even though the
        // recorded sizes match.
        assertError(R.string.prompt_width_error, start(0, 0, image(screen(120, 200, 0)), gone));

        // Side by side (direction 1) the shots must share their height.
        SettingsPrefs.setDirection(PreferenceManager.getDefaultSharedPreferences(
                RuntimeEnvironment.getApplication()), 1);
        // Side by side, heights 200 and 150 differ.
        assertError(R.string.prompt_height_error,
                start(0, 1, image(screen(120, 200, 0)), image(screen(120, 150, 100))));
    }

    @Test
    public void manualHorizontalRefusesImagesOfOtherHeights() throws Exception {
        Bitmap tall = TestImages.window(80, 100, 0);
        // The last image is 90 rows tall against 100, with three images here and with two below.
        assertError(R.string.prompt_height_error,
                start(1, 1, image(tall), image(tall), image(TestImages.window(80, 90, 0))));
        assertError(R.string.prompt_height_error,
                start(1, 1, image(tall), image(TestImages.window(80, 90, 0))));
    }

    static void click(Activity activity, int button, int times) {
        for (int i = 0; i < times; i++) {
            activity.findViewById(button).performClick();
        }
    }

    /** A drag of dy pixels: the first move only anchors it. */
    public static void drag(Activity activity, int view, int dy) {
        View v = activity.findViewById(view);
        // No ACTION_UP is sent, so the gesture stays open.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 100 + dy, 0));
    }

    /** Taps a seam button of the list item, moves the seam in AdjustSeamActivity, taps Done. */
    private static Intent adjust(StitchActivity stitch, int item, int seamButton,
            Consumer<AdjustSeamActivity> moves) throws InterruptedException {
        list(stitch).getChildAt(item).findViewById(seamButton).performClick();
        Intent request = shadowOf(stitch).getNextStartedActivityForResult().intent;
        // Robolectric does not start the requested activity, so it is built from the request
        // intent; 500 ms of main looper time then lets delayed work run before the moves.
        AdjustSeamActivity seam = Robolectric.buildActivity(AdjustSeamActivity.class, request)
                .setup().get();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        moves.accept(seam);
        shadowOf(seam).clickMenuItem(R.id.action_done);
        await(seam::isFinishing);
        Intent result = shadowOf(seam).getResultIntent();
        // Hands the seam screen's result code and intent back to StitchActivity as
        // onActivityResult would get them.
        shadowOf(stitch).receiveResult(request, shadowOf(seam).getResultCode(), result);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    private static ViewGroup list(StitchActivity stitch) {
        return stitch.findViewById(R.id.rv_image_list);
    }

    private static int shownHeight(StitchActivity stitch, int item) {
        // Height of the bitmap the item shows, after its crop.
        ImageView view = list(stitch).getChildAt(item).findViewById(R.id.iv_image);
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getHeight();
    }

    @Test
    public void seamButtonsAndDragsCropBothHalvesAndATapResets() throws Exception {
        Bitmap a = TestImages.window(120, 300, 0);
        Bitmap b = TestImages.window(120, 300, 1000);
        StitchActivity stitch = start(1, 0, image(a), image(b));

        // Upper trace: refused, then 10 + 10 + 1 + 1 - 1 - 10 = 11 hidden rows; lower trace after
        // the drag: refused, then 30 + 2 - 1 - 10 = 21 hidden rows.
        Intent result = adjust(stitch, 0, R.id.btn_adjust_bottom, seam -> {
            click(seam, R.id.btn_top_ten_px_up, 1); // refused: the whole image shows already
            click(seam, R.id.btn_top_ten_px_down, 2);
            click(seam, R.id.btn_top_one_px_down, 2);
            click(seam, R.id.btn_top_one_px_up, 1);
            click(seam, R.id.btn_top_ten_px_up, 1); // the upper half loses its last 11 rows
            drag(seam, R.id.bottom_view, 50); // the whole lower image shows
            click(seam, R.id.btn_bottom_ten_px_down, 1); // refused
            click(seam, R.id.btn_bottom_ten_px_up, 3);
            click(seam, R.id.btn_bottom_one_px_up, 2);
            click(seam, R.id.btn_bottom_one_px_down, 1);
            click(seam, R.id.btn_bottom_ten_px_down, 1); // the lower half loses its first 21 rows
        });
        // The result carries the cropped upper image as a file: a's first 289 rows.
        assertPixels(Bitmap.createBitmap(a, 0, 0, 120, 289),
                BitmapFactory.decodeFile(result.getStringExtra("upper_image_path")));
        assertEquals(289, shownHeight(stitch, 0));
        assertEquals(279, shownHeight(stitch, 1));

        // Tapping an item image offers a reset; its positive button restores item 0 to all 300
        // rows.
        list(stitch).getChildAt(0).findViewById(R.id.iv_image).performClick();
        AlertDialog reset = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(stitch.getString(R.string.dialog_title_reset), shadowOf(reset).getTitle());
        reset.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(300, shownHeight(stitch, 0));

        // 300 + 279 = 579 rows: b goes first at 279 and a is drawn over it, so a covers b's first
        // 21 rows and b's last 279 follow a.
        Bitmap expected = Bitmap.createBitmap(120, 579, Bitmap.Config.ARGB_8888);
        new Canvas(expected).drawBitmap(b, 0, 279, null);
        new Canvas(expected).drawBitmap(a, 0, 0, null);
        assertPixels(expected, save(stitch));
    }

    @Test
    public void edgeSeamsCropOnlyTheFirstOrTheLastImage() throws Exception {
        Bitmap a = TestImages.window(120, 300, 0);
        Bitmap b = TestImages.window(120, 300, 1000);
        StitchActivity stitch = start(1, 0, image(a), image(b));

        // After the drag shows the whole image, one ten-up step hides a's first 10 rows.
        adjust(stitch, 0, R.id.btn_adjust_top, seam -> {
            drag(seam, R.id.bottom_view, 50);
            click(seam, R.id.btn_bottom_ten_px_up, 1);
        });
        // Bottom seam of the last item: one ten-down step hides b's last 10 rows.
        adjust(stitch, 1, R.id.btn_adjust_bottom, seam -> click(seam, R.id.btn_top_ten_px_down, 1));

        // 290 + 290 = 580 rows; a drawn at -10 drops its first 10 rows, and the canvas end cuts
        // b's last 10.
        Bitmap expected = Bitmap.createBitmap(120, 580, Bitmap.Config.ARGB_8888);
        new Canvas(expected).drawBitmap(a, 0, -10, null);
        new Canvas(expected).drawBitmap(b, 0, 290, null);
        assertPixels(expected, save(stitch));
    }
}
