// Adjust cut: 1 px / 10 px buttons and drags move the seam within its range, Done returns the offsets, zero heights are refused, Back asks to discard.
package com.lanrinex.longshot.captureScreenshots;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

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

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AdjustCutActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Each open() replaces this activity, and every helper acts on the latest one.
     */
    AdjustCutActivity activity;

    /** Opens the screen as the preview's seam button does: upper shot cut at top 24, lower band ending at 252. */
    void open(int position, boolean upper, boolean lower) throws Exception {
        // The position is always sent, even -1 for a seam without an upper shot.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdjustCutActivity.class)
                .putExtra("upper_image_position", position);
        // A 470-row upper shot cut at top 24 leaves a 446-row upper band.
        if (upper) {
            intent.putExtra("upper_image_path", TestImages.writePng(tmp.newFile(), TestImages.window(320, 470, 0)))
                    .putExtra("upper_image_top_restriction", 24);
        }
        // The lower band's top offset can move from 0 to 252; at 252 the lower band has no height
        // left.
        if (lower) {
            intent.putExtra("lower_image_path", TestImages.writePng(tmp.newFile(), TestImages.window(320, 470, 100)))
                    .putExtra("lower_image_height_restriction", 252);
        }
        activity = Robolectric.buildActivity(AdjustCutActivity.class, intent).setup().get();
        // Advances the main looper by 500 ms so loading posted during setup completes before any
        // click.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    void click(int id, int times) {
        for (int i = 0; i < times; i++) {
            activity.findViewById(id).performClick();
        }
    }

    /** Touches the view at y 100, then moves the finger by dy. */
    void drag(int view, int dy) {
        View v = activity.findViewById(view);
        // Down at y 100, a move that stays at 100, then a move to 100 + dy, all at x 50; only the
        // last event carries the shift.
        for (int[] s : new int[][] {{MotionEvent.ACTION_DOWN, 100}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_MOVE, 100 + dy}}) {
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, s[0], 50, s[1], 0));
        }
    }

    /** Presses Done; returns the result intent, or null when the screen stayed open. */
    Intent done() {
        shadowOf(activity).clickMenuItem(R.id.action_done);
        // Done was refused when the screen is still open; callers then expect a toast.
        if (!activity.isFinishing()) {
            return null;
        }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    static void assertResult(Intent result, int position, int upperHeight, int lowerTop) {
        // None of the tests expects 9, so a missing extra cannot pass.
        assertEquals(position, result.getIntExtra("upper_image_position", 9));
        assertEquals(upperHeight, result.getIntExtra("upper_image_bottom_offset", 9));
        assertEquals(lowerTop, result.getIntExtra("lower_image_top_offset", 9));
    }

    @Test
    public void buttonsMoveTheSeamAndDoneReturnsTheOffsets() throws Exception {
        open(3, true, true);
        // The upper band is the shot below its top cut (446 rows), the lower one starts at its top.
        click(R.id.btn_bottom_one_px_down, 1);
        click(R.id.btn_top_ten_px_down, 4);
        click(R.id.btn_top_ten_px_up, 1);
        click(R.id.btn_top_one_px_down, 4);
        click(R.id.btn_top_one_px_up, 1);
        click(R.id.btn_bottom_ten_px_up, 2);
        click(R.id.btn_bottom_one_px_up, 5);
        click(R.id.btn_bottom_one_px_down, 1);
        // Upper: +40, -10, +4, -1 removes 33 rows from 446. Lower: the first one-px down is
        // clamped at 0, then +20, +5, -1 gives a top offset of 24.
        assertResult(done(), 3, 446 - 33, 24);
    }

    @Test
    public void seamStaysInRangeAndZeroHeightsAreRefused() throws Exception {
        open(0, true, true);
        // Both of these steps are clamped: the upper band is already 446 rows, and the lower
        // offset is already 0.
        click(R.id.btn_top_one_px_up, 1);
        click(R.id.btn_bottom_ten_px_down, 1);
        // Dragging the upper band down 2000 px shrinks it to 0 rows, so Done is refused with the
        // upper toast.
        drag(R.id.top_view, 2000);
        assertNull(done());
        assertEquals(activity.getString(R.string.toast_upper_height_0), ShadowToast.getTextOfLatestToast());
        click(R.id.btn_top_one_px_down, 1);
        // The one-px down stays clamped at 0 and the one-px up makes the upper band 1 row.
        click(R.id.btn_top_one_px_up, 1);
        // Dragging the lower band up 2000 px pushes its top offset to 252, leaving 0 rows. The
        // upper band is then raised to 11 rows, so the remaining refusal toast is the lower one.
        drag(R.id.bottom_view, -2000);
        assertNull(done());
        click(R.id.btn_top_ten_px_up, 1);
        assertNull(done());
        assertEquals(activity.getString(R.string.toast_lower_height_0), ShadowToast.getTextOfLatestToast());
        // The ten-px up is clamped at 252 and the one-px down gives 251. The upper band is then
        // dragged back to 446, where the one-px up is clamped.
        click(R.id.btn_bottom_ten_px_up, 1);
        click(R.id.btn_bottom_one_px_down, 1);
        drag(R.id.top_view, -2000);
        click(R.id.btn_top_one_px_up, 1);
        assertResult(done(), 0, 446, 251);
    }

    @Test
    public void oneSidedSeamsReturnMinusOneForTheMissingSide() throws Exception {
        // Without an upper shot the upper buttons are hidden, and -1 comes back for both the
        // position and the upper height.
        open(-1, false, true);
        assertEquals(View.GONE, activity.findViewById(R.id.layout_upper_btns).getVisibility());
        click(R.id.btn_bottom_ten_px_up, 3);
        assertResult(done(), -1, -1, 31);

        // Without a lower shot, two ten-px steps leave 446 - 20 = 426 upper rows, and the lower
        // offset comes back -1.
        open(2, true, false);
        assertEquals(View.GONE, activity.findViewById(R.id.layout_lower_btns).getVisibility());
        click(R.id.btn_top_ten_px_down, 2);
        assertResult(done(), 2, 426, -1);
    }

    @Test
    public void backAsksToDiscard() throws Exception {
        open(0, true, true);
        activity.onBackPressed();
        AlertDialog dialog = getLatestAlertDialog();
        assertEquals(activity.getString(R.string.discard_edit), shadowOf(dialog).getMessage());
        // Negative keeps the screen open. Positive, below, finishes it without RESULT_OK, so
        // nothing reaches the caller.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs what the dialog's button posted to the main looper before checking isFinishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertNotEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
