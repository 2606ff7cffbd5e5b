// Stitch preview: bands per shot, shot menu, seam buttons and their results, Save -> SaveService -> saved picture, Back and Cancel.
package com.lanrinex.longshot.captureScreenshots;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.lanrinex.longshot.AppPaths;
import com.lanrinex.longshot.MainActivity;
import com.lanrinex.longshot.TestImages;
import com.lanrinex.longshot.TestWaits;
import com.stk.longshot.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Each test opens the preview through launch with shots cut as windows of one synthetic page, so
 * every band on screen and every saved row can be checked against the page rows it should show;
 * views are read only after the paused main looper has been idled.
 */
@RunWith(RobolectricTestRunner.class)
public class StitchPreviewActivityTest {
    // Robolectric's screen: 320 x 470 px, status bar 24, no navigation bar; seam line g = (int)(470 * 0.3) - 470 / 12.
    static final int SB = 24, G = 102;
    /**
     * Page offset of each shot, kept so assertBand can turn a row of a shot into a row of the
     * page.
     */
    int[] page;
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Paths of the shot PNGs in launch order; tests compare them with the extras sent to
     * SaveService and AdjustCutActivity.
     */
    ArrayList<String> shots;
    StitchPreviewActivity activity;
    /**
     * Holds one item per shot; getChildAt(i) is used as item i, which holds while every item is
     * laid out.
     */
    RecyclerView list;

    /** Opens the preview as MainActivity hands it on: shots are windows of one page at these offsets. */
    void launch(int[] pageOffsets, Integer... cuts) throws Exception {
        // Calling launch again in one test replaces page, shots, activity and list, as the last
        // test does.
        page = pageOffsets;
        shots = new ArrayList<>();
        for (int offset : page) {
            // Each shot is 320 x 470, the size of Robolectric's screen, so bands can be measured
            // against SB and G.
            shots.add(TestImages.writePng(tmp.newFile(), TestImages.window(320, 470, offset)));
        }
        // One cut per shot. With launch(): shot 0 with cut 100 shows rows 24 to 201, and shot 1 at
        // page offset 100 starts at its row G, which is page row 202, so each cut equals how far
        // the page moved to the next shot.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StitchPreviewActivity.class)
                .putStringArrayListExtra("extra_screenshots_path", shots)
                .putIntegerArrayListExtra("extra_cut_bottom", new ArrayList<>(Arrays.asList(cuts)));
        activity = Robolectric.buildActivity(StitchPreviewActivity.class, intent).setup().get();
        list = activity.findViewById(R.id.rv_pic_list);
        // Lets posted work such as binding the list items run before the test reads the views.
        idle();
    }

    void launch() throws Exception {
        // Offsets 0, 100 and 250 with cuts 100 and 150 give bands that meet without gap or
        // overlap; the last shot's cut 0 lets it run to the bottom.
        launch(new int[] {0, 100, 250}, 100, 150, 0);
    }

    static void idle() {
        // Robolectric runs main looper tasks only when asked; idle runs every task already due.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Asserts the picture shows the page's rows from firstRow on, each channel within tol. */
    static void assertPageRows(Bitmap b, int firstRow, int height, int tol) {
        assertEquals(height, b.getHeight());
        for (int y = 0; y < height; y++) {
            // Samples every 29th column.
            for (int x = 0; x < b.getWidth(); x += 29) {
                int want = TestImages.pageRow(firstRow + y) ^ x * 0x010101, got = b.getPixel(x, y);
                // Checks the blue, green and red bytes in turn; alpha is never compared. Tests
                // pass tol 0 for bands on screen and 8 for the decoded saved picture.
                for (int s = 0; s < 24; s += 8) {
                    assertTrue("row " + y, Math.abs((want >> s & 255) - (got >> s & 255)) <= tol);
                }
            }
        }
    }

    /** Asserts that list item i shows rows [top, top + height) of its shot. */
    void assertBand(int i, int shot, int top, int height) {
        // Idles first so a band changed by a dialog or a result is rebound before it is read.
        idle();
        ImageView image = list.getChildAt(i).findViewById(R.id.iv_image);
        // Adds the shot's page offset, since top counts within the shot: assertBand(1, 1, G, 150)
        // expects page rows 202 to 351.
        assertPageRows(((BitmapDrawable) image.getDrawable()).getBitmap(), page[shot] + top, height, 0);
    }

    Intent save() {
        // Robolectric records the started service without running it; the returned intent is
        // checked or used to build the service by hand.
        shadowOf(activity).clickMenuItem(R.id.action_save);
        Intent i = shadowOf(activity).getNextStartedService();
        assertEquals(SaveService.class.getName(), i.getComponent().getClassName());
        return i;
    }

    @Test
    public void showsBandsAndSavesThemStacked() throws Exception {
        launch();
        assertEquals(3, list.getChildCount());
        // Band 0 starts below the status bar: rows 24 to 201, height 178.
        assertBand(0, 0, SB, G + 100 - SB);
        assertBand(1, 1, G, 150);
        assertBand(2, 2, G, 470 - G);

        Intent service = save();
        // The cancel button shows while the save runs.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_cancel_save).getVisibility());
        assertEquals(shots, service.getStringArrayListExtra("extra_screenshots_path"));
        // These lists mirror the three bands: tops 24, 102, 102 and heights 178, 150, 368.
        assertEquals(Arrays.asList(SB, G, G), service.getIntegerArrayListExtra("extra_cut_top"));
        assertEquals(Arrays.asList(G + 100 - SB, 150, 470 - G),
                service.getIntegerArrayListExtra("extra_remain_height"));

        // The service has to be created and started by hand; startCommand passes flags 0 and start
        // id 1.
        Robolectric.buildService(SaveService.class, service).create().startCommand(0, 1);
        // Waits until SaveService has started MainActivity, whose intent carries the saved path.
        TestWaits.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        File saved = new File(main.getStringExtra("extra_result_image_path"));
        assertEquals(new File(AppPaths.appDir), saved.getParentFile());
        // Byte 1 of a PNG signature is 'P', so the file was written as PNG.
        assertEquals('P', Files.readAllBytes(saved.toPath())[1]);
        // Shot 0 shows page rows from 24, shot 1 goes on at 202, shot 2 at 352: one seamless page.
        assertPageRows(BitmapFactory.decodeFile(saved.getPath()), SB, G + 100 - SB + 150 + 470 - G, 8);
        // The saved height is 178 + 150 + 368 = 696 rows; once the service is done the cancel
        // button is gone again.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_cancel_save).getVisibility());
    }

    Intent clickSeam(int item, int button) {
        // Seam buttons sit in each list item; the click must start AdjustCutActivity for a result,
        // and its request is returned.
        list.getChildAt(item).findViewById(button).performClick();
        Intent i = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AdjustCutActivity.class.getName(), i.getComponent().getClassName());
        return i;
    }

    void result(Intent adjust, int resultCode, int position, int upperHeight, int lowerTop) {
        // Delivers a result as if AdjustCutActivity had finished with these extras; tests pass -1
        // for a side the seam does not have.
        shadowOf(activity).receiveResult(adjust, resultCode, new Intent()
                .putExtra("upper_image_position", position)
                .putExtra("upper_image_bottom_offset", upperHeight)
                .putExtra("lower_image_top_offset", lowerTop));
    }

    @Test
    public void seamButtonsOpenAdjustCutAndItsResultMovesTheBands() throws Exception {
        launch();
        Intent top = clickSeam(0, R.id.btn_adjust_top);
        // The top button of the first item has no upper image, so the position is -1 and only shot
        // 0 is sent, limited to its band bottom G + 100 = 202.
        assertEquals(-1, top.getIntExtra("upper_image_position", 0));
        assertEquals(G + 100, top.getIntExtra("lower_image_height_restriction", 0));
        assertEquals(shots.get(0), top.getStringExtra("lower_image_path"));
        result(top, Activity.RESULT_OK, -1, -1, 50);
        // Only the top moves: rows 50 to 201, height 152.
        assertBand(0, 0, 50, G + 100 - 50);

        // The bottom button of item 1 is the seam between shots 1 and 2.
        Intent seam = clickSeam(1, R.id.btn_adjust_bottom);
        assertEquals(1, seam.getIntExtra("upper_image_position", 0));
        assertEquals(G, seam.getIntExtra("upper_image_top_restriction", 0));
        assertEquals(shots.get(1), seam.getStringExtra("upper_image_path"));
        // Shot 2 is last and runs to the bottom, so its limit is the full 470 rows.
        assertEquals(470, seam.getIntExtra("lower_image_height_restriction", 0));
        assertEquals(shots.get(2), seam.getStringExtra("lower_image_path"));
        // A cancelled result leaves the band as it was, whatever its extras hold.
        result(seam, Activity.RESULT_CANCELED, 1, 10, 10);
        assertBand(1, 1, G, 150);
        result(seam, Activity.RESULT_OK, 1, 120, 130);
        // The upper value becomes the new height from the unchanged top, rows 102 to 221, and the
        // lower value becomes shot 2's new top, leaving 340 rows.
        assertBand(1, 1, G, 120);
        assertBand(2, 2, 130, 470 - 130);

        Intent last = clickSeam(2, R.id.btn_adjust_bottom);
        assertEquals(2, last.getIntExtra("upper_image_position", 0));
        // Below the last shot there is no lower image, so no lower extras are sent.
        assertFalse(last.hasExtra("lower_image_path") || last.hasExtra("lower_image_height_restriction"));
        result(last, Activity.RESULT_OK, 2, 200, -1);
        // Keeps top 130 from the last result and takes 200 as the new height; the -1 lower top
        // changes nothing.
        assertBand(2, 2, 130, 200);
    }

    @Test
    public void tappingAShotOffersFullImageAndDelete() throws Exception {
        launch();
        list.getChildAt(0).findViewById(R.id.iv_image).performClick();
        // Item 0 of the shot menu shows the whole shot, rows 0 to 469, status bar included.
        shadowOf(getLatestAlertDialog()).clickOnItem(0);
        assertBand(0, 0, 0, 470);
        list.getChildAt(1).findViewById(R.id.iv_image).performClick();
        // Item 1 deletes the shot; the list shrinks to two items and shot 2 keeps its band.
        shadowOf(getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertEquals(2, list.getChildCount());
        assertBand(1, 2, G, 470 - G);
        // The whole shot now saves with cut top 0.
        assertEquals(Arrays.asList(0, G), save().getIntegerArrayListExtra("extra_cut_top"));

        // Deleting the first shot makes the next one first, with the top-edge button.
        list.getChildAt(0).findViewById(R.id.iv_image).performClick();
        shadowOf(getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.btn_adjust_top).getVisibility());
    }

    @Test
    public void backAsksToDiscardAndCancelStopsTheService() throws Exception {
        launch();
        // Built from the save intent and created but not started, so stopSelf can be checked on
        // it.
        SaveService saveService = Robolectric.buildService(SaveService.class, save()).create().get();
        // While saving, Back asks to discard the save; its positive button stops the service and
        // hides the blocking view.
        activity.onBackPressed();
        AlertDialog discardSaving = getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_title_discard_saving), shadowOf(discardSaving).getTitle());
        discardSaving.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.view_block_saving).getVisibility());
        assertTrue(shadowOf(saveService).isStoppedBySelf());

        saveService = Robolectric.buildService(SaveService.class, save()).create().get();
        // The cancel button stops the service the same way, without a dialog.
        activity.findViewById(R.id.btn_cancel_save).performClick();
        idle();
        assertTrue(shadowOf(saveService).isStoppedBySelf());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_cancel_save).getVisibility());

        // With no save running, Back asks to discard the edit instead; its negative button keeps
        // the activity open.
        activity.onBackPressed();
        AlertDialog discard = getLatestAlertDialog();
        assertEquals(activity.getString(R.string.discard_edit), shadowOf(discard).getMessage());
        discard.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());
        // The second Back is answered through the dialog object kept from the first press.
        activity.onBackPressed();
        discard.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFailedMatchRunsToTheBottomAndOneShotShowsTheWholeScreen() throws Exception {
        // A shot that could not be matched to the next one runs from its top to the bottom.
        launch(new int[] {0, 1000, 1100, 1300}, -999999, 100, -999999, 0);
        // Shot 0 with cut -999999 runs from row 24 to the bottom.
        assertBand(0, 0, SB, 470 - SB);
        // Shot 2 still starts at G after shot 1, even with its own cut -999999.
        assertBand(2, 2, G, 470 - G);
        // Shot 3 comes after a shot with cut -999999, so it starts below the status bar rather
        // than at G, and as the last shot with cut 0 it runs to the bottom.
        assertBand(3, 3, SB, 470 - SB);

        launch(new int[] {7}, 0);
        // A single shot with cut 0 keeps all 470 rows, status bar included.
        assertBand(0, 0, 0, 470);
    }
}
