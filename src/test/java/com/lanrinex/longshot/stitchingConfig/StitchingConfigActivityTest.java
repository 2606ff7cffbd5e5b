// Stitch images screen: picker, view/delete, drag, Join (toast, StitchActivity, direct stitch with dividers), config dialog, ads.
package com.lanrinex.longshot.stitchingConfig;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.*;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.lanrinex.longshot.*;
import com.lanrinex.longshot.imageViewer.ImageViewerActivity;
import com.lanrinex.longshot.model.ImageInfo;
import com.lanrinex.longshot.settings.SettingsPrefs;
import com.lanrinex.longshot.stitch.StitchActivity;
import com.stk.longshot.R;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.util.*;
import java.util.concurrent.TimeUnit;

/**
 * Each test starts StitchingConfigActivity through launch, then drives it with clicks and touches.
 * It checks the intents started, the toasts and the preferences stored.
 */
@RunWith(RobolectricTestRunner.class)
public class StitchingConfigActivityTest {

    /**
     * JUnit deletes this folder after each test. The PNG inputs are written here, and the
     * direct-stitch tests also point the output directory inside it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * These are the default preferences the activity reads. Tests set direction, joint handling,
     * blank-line height and output directory here, and read back what the config dialog stored.
     */
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * Returns the string from TestImages.writePng. Tests pass it to launch and compare it with the
     * paths handed on by Join.
     */
    private String png(String name, Bitmap bitmap) throws Exception {
        return TestImages.writePng(new File(folder.getRoot(), name + ".png"), bitmap);
    }

    /**
     * Shorthand for a 40 by 30 TestImages.window. Each test gives its images distinct offsets.
     */
    private String png(String name, int pageOffset) throws Exception {
        return png(name, TestImages.window(40, 30, pageOffset));
    }

    private StitchingConfigActivity launch(String... paths) {
        // The permission is granted before the activity is built, so setup already runs with write
        // access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent();
        // With no paths the extra is left out entirely. The picker test starts this way, with a
        // grid holding only the add entry.
        if (paths.length > 0) {
            intent.putExtra("extra_screenshots_path", new ArrayList<>(Arrays.asList(paths)));
        }
        StitchingConfigActivity activity =
                Robolectric.buildActivity(StitchingConfigActivity.class, intent).setup().get();
        // Drains work posted to the main looper during setup, so later getChildAt and findViewById
        // calls see the settled grid.
        idle();
        return activity;
    }

    private static void idle() {
        // Runs every message queued on the main looper; under Robolectric's paused looper, posted
        // work waits until this is called.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RecyclerView grid(Activity activity) {
        return activity.findViewById(R.id.rv_image_grid);
    }

    private static void tapItem(Activity activity, int index) {
        // Clicks the image view inside the item, not the item. On the last child, the add entry,
        // this opens the picker; on other children it opens the options dialog.
        grid(activity).getChildAt(index).findViewById(R.id.iv_image).performClick();
        idle();
    }

    /** Join, then the paths that StitchActivity is started with. */
    private static List<String> joinToStitchActivity(Activity activity) {
        activity.findViewById(R.id.btn_join).performClick();
        // Peeking leaves the intent on the queue. The picker test calls peekNextStartedActivity
        // again to read the other extras.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        assertEquals(StitchActivity.class.getName(), next.getComponent().getClassName());
        List<String> paths = new ArrayList<>();
        // The images extra keeps the grid's order, so the returned list shows the effect of
        // deletes and drags.
        for (ImageInfo info : next.<ImageInfo>getParcelableArrayListExtra("images")) {
            paths.add(info.getPath());
        }
        return paths;
    }

    /** Waits for the stitching thread's messages: the next screen or a toast. */
    private static Intent awaitJoin(Activity activity) throws InterruptedException {
        // Polls until a toast text exists or an activity was started. It returns
        // getNextStartedActivity, which is null when only a toast appeared; the size-error cases
        // rely on this.
        TestWaits.await(() -> ShadowToast.getTextOfLatestToast() != null
                || shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertPart(Bitmap out, Bitmap part, int left, int top) {
        // Every pixel of part must match out at the offset, e.g. b at (0, 25) in the stacked test.
        for (int y = 0; y < part.getHeight(); y++) {
            for (int x = 0; x < part.getWidth(); x++) {
                assertNear(part.getPixel(x, y), out.getPixel(left + x, top + y));
            }
        }
    }

    // The result is saved from an RGB_565 bitmap, so each channel may be off by a few steps.
    private static void assertNear(int expected, int actual) {
        // Shifts 0, 8 and 16 cover blue, green and red; alpha is not compared. A delta of 8 allows
        // RGB_565's 5-bit red and blue steps.
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals(expected >> shift & 0xFF, actual >> shift & 0xFF, 8);
        }
    }

    @Test
    public void pickerAddsImagesAndJoinNeedsTwo() throws Exception {
        String a = png("a", 0);
        // b is 40 by 20, unlike a's 30-pixel height; the last assert checks that original height.
        String b = png("b", TestImages.window(40, 20, 100));
        StitchingConfigActivity activity = launch();
        // The grid holds only the add entry, so Join refuses with the toast.
        activity.findViewById(R.id.btn_join).performClick();
        assertEquals(activity.getString(R.string.prompt_select_at_least_two_images),
                ShadowToast.getTextOfLatestToast());

        for (String path : new String[]{a, b}) {
            // The add entry is always the last child, so the index moves as images are added.
            tapItem(activity, grid(activity).getChildCount() - 1);
            Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertTrue(picker.getComponent().getClassName().endsWith("MultiImageSelectorActivity"));
            // 64 minus the entries in the grid minus one.
            assertEquals(path == a ? 62 : 61, picker.getIntExtra("max_select_count", 0));
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent()
                    .putStringArrayListExtra("select_result", new ArrayList<>(Arrays.asList(path))));
        }
        // Two images plus the add entry.
        assertEquals(3, grid(activity).getChildCount());

        // Set only after picking, yet the extras show them. So Join reads preferences at click
        // time; stitching_method and joint_option 0 are defaults.
        SettingsPrefs.setDirection(prefs, 1);
        SettingsPrefs.setIncludingStatusBar(prefs, false);
        assertEquals(Arrays.asList(a, b), joinToStitchActivity(activity));
        Intent next = shadowOf(activity).peekNextStartedActivity();
        assertEquals(0, next.getIntExtra("stitching_method", -1));
        assertEquals(1, next.getIntExtra("direction", -1));
        assertEquals(0, next.getIntExtra("joint_option", -1));
        assertFalse(next.getBooleanExtra("is_include_status_bar", true));
        // Index 1 is b, whose file is 20 pixels high.
        assertEquals(20, next.<ImageInfo>getParcelableArrayListExtra("images").get(1).getOriginalHeight());
    }

    @Test
    public void optionsDialogViewsAndDeletes() throws Exception {
        String a = png("a", 0);
        String b = png("b", 50);
        String c = png("c", 90);
        StitchingConfigActivity activity = launch(a, b, c);

        // Item 1 is b. In its options dialog, entry 0 opens the viewer and entry 1 deletes.
        tapItem(activity, 1);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer gets the tapped position and all three images.
        assertEquals(1, viewer.getIntExtra("extra_image_position", -1));
        assertEquals(3, viewer.getParcelableArrayListExtra("extra_images").size());

        tapItem(activity, 1);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        idle();
        // After b is deleted: a, c and the add entry.
        assertEquals(3, grid(activity).getChildCount());
        assertEquals(Arrays.asList(a, c), joinToStitchActivity(activity));
    }

    /** Long press on one item, move the finger by the distance to another, lift. */
    private static void drag(RecyclerView list, int from, int to) {
        View source = list.getChildAt(from);
        View target = list.getChildAt(to);
        long t = SystemClock.uptimeMillis();
        // Down lands 5 pixels inside the source item's corner, so the touch hits that item.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN,
                source.getLeft() + 5, source.getTop() + 5, 0));
        // Advancing the clock past the long-press timeout lets the long press fire and start the
        // drag.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 50, TimeUnit.MILLISECONDS);
        for (int action : new int[]{MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // Move and up both land inside the target item, 600 ms after down.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, action,
                    target.getLeft() + 5, target.getTop() + 5, 0));
        }
        idle();
    }

    @Test
    public void dragReordersImages() throws Exception {
        String a = png("a", 0);
        String b = png("b", 50);
        StitchingConfigActivity activity = launch(a, b);
        // Dropping the first image onto the second swaps them.
        drag(grid(activity), 0, 1);
        assertEquals(Arrays.asList(b, a), joinToStitchActivity(activity));
        // The add entry itself cannot be picked up, nor an image put in its place.
        drag(grid(activity), 2, 0);
        assertEquals(Arrays.asList(b, a), joinToStitchActivity(activity));
        // Dropping an image on the add entry's slot leaves the order unchanged.
        drag(grid(activity), 1, 2);
        assertEquals(Arrays.asList(b, a), joinToStitchActivity(activity));
    }

    @Test
    public void directStitchStacksImagesWithGreyDividers() throws Exception {
        // Joint handling 1 is direct stitch, as the dialog summary "Stitch directly" shows later.
        // Direction stays at its default 0, stacked.
        SettingsPrefs.setJointHandling(prefs, 1);
        SettingsPrefs.setBlankLineHeight(prefs, 5);
        SettingsPrefs.setDirectory(prefs, new File(folder.getRoot(), "out").getPath());
        // All three are 30 wide, the equal width that stacking requires.
        Bitmap a = TestImages.window(30, 20, 0);
        Bitmap b = TestImages.window(30, 12, 300);
        Bitmap c = TestImages.window(30, 8, 600);
        StitchingConfigActivity activity = launch(png("a", a), png("b", b), png("c", c));
        activity.findViewById(R.id.btn_join).performClick();

        // Direct stitch runs on another thread and ends by starting MainActivity with the result
        // path.
        Intent main = awaitJoin(activity);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        String path = main.getStringExtra("extra_result_image_path");
        assertTrue(path.startsWith(new File(folder.getRoot(), "out").getPath()));
        Bitmap out = BitmapFactory.decodeFile(path);
        assertEquals(30, out.getWidth());
        // 20 + 5 + 12 + 5 + 8 = 50 rows.
        assertEquals(20 + 5 + 12 + 5 + 8, out.getHeight());
        assertPart(out, a, 0, 0);
        // Dividers and images alternate. The divider at y 20 follows a, b starts at 25, the next
        // divider at 37 = 25 + 12, and c at 42.
        assertPart(out, TestImages.solid(30, 5, Color.GRAY), 0, 20);
        assertPart(out, b, 0, 25);
        assertPart(out, TestImages.solid(30, 5, Color.GRAY), 0, 37);
        assertPart(out, c, 0, 42);
    }

    @Test
    public void directStitchSideBySideAndSizeErrors() throws Exception {
        SettingsPrefs.setJointHandling(prefs, 1);
        // Direction 1 puts images side by side, so both are 16 high.
        SettingsPrefs.setDirection(prefs, 1);
        SettingsPrefs.setBlankLineHeight(prefs, 3);
        SettingsPrefs.setDirectory(prefs, folder.getRoot().getPath());
        Bitmap a = TestImages.window(20, 16, 0);
        Bitmap b = TestImages.window(25, 16, 400);
        StitchingConfigActivity activity = launch(png("a", a), png("b", b));
        activity.findViewById(R.id.btn_join).performClick();
        Bitmap out = BitmapFactory.decodeFile(awaitJoin(activity).getStringExtra("extra_result_image_path"));
        // Width 20 + 3 + 25 = 48 and height 16; only the product is asserted.
        assertEquals(48 * 16, out.getWidth() * out.getHeight());
        assertPart(out, a, 0, 0);
        // The 3-pixel divider fills columns 20 to 22, so b starts at 23.
        assertPart(out, TestImages.solid(3, 16, Color.GRAY), 20, 0);
        assertPart(out, b, 23, 0);

        // Side by side needs equal heights, stacked needs equal widths.
        activity = launch(png("a", a), png("t", TestImages.window(25, 17, 0)));
        activity.findViewById(R.id.btn_join).performClick();
        assertNull(awaitJoin(activity));
        assertEquals(activity.getString(R.string.prompt_height_error), ShadowToast.getTextOfLatestToast());
        // Clears the old toast, or the next awaitJoin would return on it at once.
        ShadowToast.reset();
        // Back to stacked: a is 20 wide and b is 25, so the width check fails.
        SettingsPrefs.setDirection(prefs, 0);
        activity = launch(png("a", a), png("b", b));
        activity.findViewById(R.id.btn_join).performClick();
        assertNull(awaitJoin(activity));
        assertEquals(activity.getString(R.string.prompt_width_error), ShadowToast.getTextOfLatestToast());
    }

    private static AlertDialog openConfig(Activity activity) {
        activity.findViewById(R.id.btn_config).performClick();
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void assertForced(AlertDialog dialog, boolean forced) {
        // When forced, merge overlap is disabled and direct stitch is checked.
        assertEquals(!forced, dialog.findViewById(R.id.rb_merge_overlap).isEnabled());
        if (forced) {
            assertTrue(((RadioButton) dialog.findViewById(R.id.rb_direct_stitch)).isChecked());
        }
    }

    private static void close(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void configDialogForcesDirectStitchForAutoHorizontalAndSavesOnOk() {
        StitchingConfigActivity activity = launch();
        AlertDialog dialog = openConfig(activity);
        // The dialog opens unforced. Only auto method with horizontal direction forces direct
        // stitch: horizontal forces it, manual releases it, auto forces it again.
        assertForced(dialog, false);
        dialog.findViewById(R.id.rb_horizontal).performClick();
        assertForced(dialog, true);
        dialog.findViewById(R.id.rb_manual).performClick();
        assertForced(dialog, false);
        dialog.findViewById(R.id.rb_auto).performClick();
        assertForced(dialog, true);
        ((SeekBar) dialog.findViewById(R.id.seek_bar)).setProgress(9);
        // Cancel stores nothing; direction, joint handling and blank height keep their default 0.
        close(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(0, SettingsPrefs.getDirection(prefs));
        assertEquals(0, SettingsPrefs.getJointHandling(prefs));
        assertEquals(0, SettingsPrefs.getBlankLineHeight(prefs));

        dialog = openConfig(activity);
        dialog.findViewById(R.id.rb_horizontal).performClick();
        ((SeekBar) dialog.findViewById(R.id.seek_bar)).setProgress(9);
        // OK stores auto (0), horizontal (1), direct (1) and height 9, and refreshes the summary
        // text.
        close(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, SettingsPrefs.getStitchingMethod(prefs));
        assertEquals(1, SettingsPrefs.getDirection(prefs));
        assertEquals(1, SettingsPrefs.getJointHandling(prefs));
        assertEquals(9, SettingsPrefs.getBlankLineHeight(prefs));
        assertEquals("Auto | Horizontal\nStitch directly",
                ((TextView) activity.findViewById(R.id.tv_config)).getText().toString());

        // A stored merge overlap with auto and horizontal opens forced, and OK stores direct stitch.
        SettingsPrefs.setJointHandling(prefs, 0);
        dialog = openConfig(activity);
        assertForced(dialog, true);
        close(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, SettingsPrefs.getJointHandling(prefs));

        // The dialog open during a rotation still stores on OK and updates the recreated screen.
        var controller = Robolectric.buildActivity(StitchingConfigActivity.class, new Intent()).setup();
        openConfig(controller.get());
        activity = controller.recreate().get();
        idle();
        // After recreate, the dialog taken here is the latest one, and OK updates the new
        // activity.
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.rb_manual).performClick();
        close(dialog, AlertDialog.BUTTON_POSITIVE);
        // Manual is method 1; its summary shows only method and direction.
        assertEquals(1, SettingsPrefs.getStitchingMethod(prefs));
        assertEquals("Manual | Horizontal", ((TextView) activity.findViewById(R.id.tv_config)).getText().toString());
    }

    private static void assertAd(Activity activity, int visibility) {
        // The ad view and its close button always share one visibility.
        assertEquals(visibility, activity.findViewById(R.id.ad_view).getVisibility());
        assertEquals(visibility, activity.findViewById(R.id.btn_close_ad).getVisibility());
    }

    @Test
    public void adShowsUntilClosed() {
        StitchingConfigActivity activity = launch();
        assertAd(activity, View.VISIBLE);
        activity.findViewById(R.id.btn_close_ad).performClick();
        assertAd(activity, View.GONE);
    }

    @Test
    public void boughtRemoveAdsHidesTheAd() {
        // The billing flag is static, so finally clears it for the other tests.
        BillingProcessor.setPurchased("remove_ads", true);
        try {
            assertAd(launch(), View.GONE);
            // After a purchase is found, the App reports a stitch offset of 1.
            assertEquals(1, ((App) RuntimeEnvironment.getApplication()).getStitchOffset());
        } finally {
            BillingProcessor.setPurchased("remove_ads", false);
        }
        // The stored answer is used on the next launch without asking billing again.
        assertAd(launch(), View.GONE);
    }
}
