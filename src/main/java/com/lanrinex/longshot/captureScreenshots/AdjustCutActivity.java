/*
 * Lets the user fine-tune where two neighbouring screenshots are cut before they are stitched,
 * then returns the chosen offsets to the caller. loadImages reads the image paths and limits from
 * the launching intent and picks one of three layouts: only the lower image (first screenshot),
 * only the upper image (last screenshot), or both. TopView and BottomView receive their decoded
 * bitmaps 500 ms later, and in the two-image layout each view passes its offsetX changes to the
 * other. The eight nudge buttons move a view by 1 or 10, and Done checks both sides before it sets
 * an OK result holding upper_image_bottom_offset and lower_image_top_offset, with -1 for a missing
 * side. Home and Back both lead to a discard confirmation.
 */
package com.lanrinex.longshot.captureScreenshots;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lanrinex.longshot.AppUtils;
import com.lanrinex.longshot.AnalyticsLogger;
import com.lanrinex.longshot.adjustSeam.BottomView;
import com.lanrinex.longshot.adjustSeam.OffsetChangedListener;
import com.lanrinex.longshot.adjustSeam.TopView;
import com.stk.longshot.R;

import io.reactivex.disposables.CompositeDisposable;

public class AdjustCutActivity extends AppCompatActivity {

    /**
     * Read from the launching intent, where -1 means there is no upper image; it picks the layout,
     * turns the upper-side check in saveAndFinish on or off, and is sent back unchanged in the
     * result.
     */
    private int upperImagePosition;
    /**
     * Created in onCreate and disposed in onDestroy if not already disposed.
     */
    private CompositeDisposable disposables;
    private TopView upperView;
    private BottomView lowerView;
    private LinearLayout upperButtons;
    private LinearLayout lowerButtons;
    private RelativeLayout centerIndicator;
    private RelativeLayout rootLayout;
    /**
     * Set only when a lower bitmap decodes, defaulting to that bitmap's height; saveAndFinish
     * compares the bottom view's top offset against it.
     */
    private int lowerHeight; // height restriction of the lower image
    private ProgressDialog savingDialog;
    private Button topOneUpButton;
    private Button topOneDownButton;
    private Button topTenUpButton;
    private Button topTenDownButton;
    private Button bottomOneUpButton;
    private Button bottomOneDownButton;
    private Button bottomTenUpButton;
    private Button bottomTenDownButton;
    /**
     * Kept so that a second Back or Home press while the dialog is open does not open another one.
     */
    private AlertDialog mDiscardDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action bar can be null depending on the theme; when present, its up arrow is handled
        // in onOptionsItemSelected as a discard.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.activity_adjust_seam);

        rootLayout = findViewById(R.id.layout_root);
        upperView = findViewById(R.id.top_view);
        lowerView = findViewById(R.id.bottom_view);
        upperButtons = findViewById(R.id.layout_upper_btns);
        lowerButtons = findViewById(R.id.layout_lower_btns);
        topOneUpButton = findViewById(R.id.btn_top_one_px_up);
        topOneDownButton = findViewById(R.id.btn_top_one_px_down);
        topTenUpButton = findViewById(R.id.btn_top_ten_px_up);
        topTenDownButton = findViewById(R.id.btn_top_ten_px_down);
        bottomOneUpButton = findViewById(R.id.btn_bottom_one_px_up);
        bottomOneDownButton = findViewById(R.id.btn_bottom_one_px_down);
        bottomTenUpButton = findViewById(R.id.btn_bottom_ten_px_up);
        bottomTenDownButton = findViewById(R.id.btn_bottom_ten_px_down);
        centerIndicator = findViewById(R.id.center_indicator);

        // All eight buttons are routed to one switch on view id in createClickListener.
        setClickListeners(topOneUpButton, topOneDownButton, topTenUpButton, topTenDownButton,
                          bottomOneUpButton, bottomOneDownButton, bottomTenUpButton, bottomTenDownButton);

        // The permission outcome arrives later in onRequestPermissionsResult; loadImages below
        // runs without waiting for it.
        AppUtils.requestStoragePermission(AdjustCutActivity.this);
        disposables = new CompositeDisposable();
        savingDialog = new ProgressDialog(this);
        savingDialog.setMessage(getString(R.string.message_saving));
        loadImages();
    }

    @Override
    protected void onDestroy() {
        savingDialog = null;
        if (!disposables.isDisposed()) {
            disposables.dispose();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1989:
                // An empty result array means the request was cancelled; it is treated the same as
                // a denial, and finishAffinity closes this activity together with those below it
                // in the task.
                if (grantResults.length <= 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // If cancelled or denied
                    Toast.makeText(this, getString(R.string.permission_denied_storage), Toast.LENGTH_SHORT).show();
                    finishAffinity();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each view gets its own listener instance, but every instance runs the same id switch.
     */
    private void setClickListeners(View... views) {
        for (View v : views) {
            v.setOnClickListener(createClickListener());
        }
    }

    /**
     * The intent extras decide the layout: a position of -1 means no upper image, and a null lower
     * path means no lower image. Bitmaps are decoded with BitmapFactory and given to the views
     * through a 500 ms delayed post on a new Handler.
     */
    public void loadImages() {
        final String upperImagePath = getIntent().getStringExtra("upper_image_path");
        final String lowerImagePath = getIntent().getStringExtra("lower_image_path");
        upperImagePosition = getIntent().getIntExtra("upper_image_position", -1);
        // First screenshot: only the lower view and its buttons are shown, and no offset listener
        // is attached because there is no other view to keep in step.
        if (upperImagePosition == -1) { // top, hide top tool
            Log.i("adjust 1st", "lower:" + getIntent().getIntExtra("lower_image_height_restriction", 0));
            updateViewVisibility(false, true);
            if (lowerImagePath != null) {
                final Bitmap lowerBitmap = BitmapFactory.decodeFile(lowerImagePath);
                if (lowerBitmap != null) {
                    // When the extra is missing, the whole decoded height is used as the limit.
                    lowerHeight = getIntent().getIntExtra("lower_image_height_restriction", lowerBitmap.getHeight());
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            lowerView.setImageCropped(lowerBitmap, lowerHeight, null);
                        }
                    }, 500);
                }
            }
        } else if (lowerImagePath == null) { // bottom, hide bottom tool
            // Last screenshot: only the upper view is shown, and its top limit defaults to 0 when
            // the extra is missing.
            Log.i("adjust last", "upper: " + getIntent().getIntExtra("upper_image_top_restriction", 0));
            updateViewVisibility(true, false);
            if (upperImagePath != null) {
                final Bitmap upperBitmap = BitmapFactory.decodeFile(upperImagePath);
                if (upperBitmap != null) {
                    final int upperTop = getIntent().getIntExtra("upper_image_top_restriction", 0);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            upperView.setImageCropped(upperBitmap, upperTop, null);
                        }
                    }, 500);
                }
            }
        } else {
            updateViewVisibility(true, true);
            // In the two-image case both decodes run inside the delayed runnable, so they happen
            // on the main thread when the post fires.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (upperImagePath != null) {
                        Log.i("adjust offset", "upper: " + getIntent().getIntExtra("upper_image_top_restriction", 0)
                            + ", lower: " + getIntent().getIntExtra("lower_image_height_restriction", 0)
                        );
                        final Bitmap upperBitmap = BitmapFactory.decodeFile(upperImagePath);
                        if (upperBitmap != null) {
                            final int upperTop = getIntent().getIntExtra("upper_image_top_restriction", 0);
                            // The two views are linked both ways: a horizontal change in either
                            // one is pushed to the other's setOffsetX, so they stay lined up.
                            upperView.setImageCropped(upperBitmap, upperTop, new OffsetChangedListener() {
                                @Override
                                public void onOffsetChanged(int offsetX) {
                                    lowerView.setOffsetX(offsetX);
                                }
                            });
                        }
                    }
                    final Bitmap lowerBitmap = BitmapFactory.decodeFile(lowerImagePath);
                    if (lowerBitmap != null) {
                        lowerHeight = getIntent().getIntExtra("lower_image_height_restriction", lowerBitmap.getHeight());
                        // A limit taller than the decoded image is logged and clamped, so a 2400
                        // limit on a 2200-pixel bitmap becomes 2200.
                        if (lowerHeight > lowerBitmap.getHeight()) {
                            AnalyticsLogger.logLowerHeightError(AdjustCutActivity.this, upperImagePosition,
                                    lowerHeight, lowerBitmap.getHeight());
                            lowerHeight = lowerBitmap.getHeight();
                        }
                        lowerView.setImageCropped(lowerBitmap, lowerHeight,
                                new OffsetChangedListener() {
                                    @Override
                                    public void onOffsetChanged(int offsetX) {
                                        upperView.setOffsetX(offsetX);
                                    }
                                });
                    }
                }
            }, 500);
        }
    }

    private void updateViewVisibility(boolean upperVisibility, boolean lowerVisibility) {
        upperButtons.setVisibility(upperVisibility ? View.VISIBLE : View.GONE);
        upperView.setVisibility(upperVisibility ? View.VISIBLE : View.GONE);
        lowerView.setVisibility(lowerVisibility ? View.VISIBLE : View.GONE);
        lowerButtons.setVisibility(lowerVisibility ? View.VISIBLE : View.GONE);
        // With one side hidden, the 4 dp centre indicator moves to the edge where the missing
        // image would be: the bottom when only the upper image is shown, the top when only the
        // lower one is.
        if (!upperVisibility || !lowerVisibility) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(4, this));
            params.addRule(upperVisibility ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.ALIGN_PARENT_TOP);
            rootLayout.updateViewLayout(centerIndicator, params);
        }

    }

    private View.OnClickListener createClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Negative amounts are used for the "up" ids and positive amounts for the "down"
                // ids, with steps of 1 or 10 depending on the button.
                switch (v.getId()) {
                    case R.id.btn_top_one_px_up:
                        upperView.moveBy(-1);
                        break;
                    case R.id.btn_top_one_px_down:
                        upperView.moveBy(1);
                        break;
                    case R.id.btn_top_ten_px_up:
                        upperView.moveBy(-10);
                        break;
                    case R.id.btn_top_ten_px_down:
                        upperView.moveBy(10);
                        break;
                    case R.id.btn_bottom_one_px_up:
                        lowerView.moveBy(-1);
                        break;
                    case R.id.btn_bottom_one_px_down:
                        lowerView.moveBy(1);
                        break;
                    case R.id.btn_bottom_ten_px_up:
                        lowerView.moveBy(-10);
                        break;
                    case R.id.btn_bottom_ten_px_down:
                        lowerView.moveBy(10);
                        break;
                    // Any other id is ignored.
                    default:
                }
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_adjust_seam, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both handled cases still fall through to the super call, so the return value always
        // comes from the base class.
        switch (item.getItemId()) {
            case android.R.id.home:
                showDiscardDialog();
                break;
            case R.id.action_done:
                saveAndFinish();
        }

        return super.onOptionsItemSelected(item);
    }

    private void showDiscardDialog() {
        // A new dialog is built only when none is currently showing.
        if (mDiscardDialog == null || !mDiscardDialog.isShowing()) {
            mDiscardDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.discard)
                    .setMessage(R.string.discard_edit)
                    .setPositiveButton(R.string.discard, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // finish() is called without setResult, so the caller receives the
                            // default cancelled result and no offsets.
                            finish();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create();
            mDiscardDialog.show();
        }
    }

    private void saveAndFinish() {
        Log.i("adjust finish", "top: " + upperView.getRemainHeight());
        Log.i("adjust finish", "bottom remain: " + (lowerView.getTopOffset() - lowerHeight));
        // Done is refused if the upper image exists and nothing of it would remain, or if the
        // lower image exists and its top offset has reached lowerHeight. For example, with
        // lowerHeight 1800 and a top offset of 1800, the logged remainder is 1800 - 1800 = 0 and
        // the toast is shown.
        if (upperImagePosition != -1 && upperView.getRemainHeight() == 0) {
            Toast.makeText(this, R.string.toast_upper_height_0, Toast.LENGTH_SHORT).show();
            return;
        } else if (getIntent().getStringExtra("lower_image_path") != null && lowerView.getTopOffset() == lowerHeight) {
            Toast.makeText(this, R.string.toast_lower_height_0, Toast.LENGTH_SHORT).show();
            return;
        } else {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("upper_image_position", upperImagePosition);
            // Any side that is not present is reported as -1 so the caller can tell it apart from
            // a real offset of 0.
            if (upperImagePosition == -1) {
                resultIntent.putExtra("upper_image_bottom_offset", -1);
            } else {
                resultIntent.putExtra("upper_image_bottom_offset", upperView.getRemainHeight());
            }
            if (getIntent().getStringExtra("lower_image_path") == null) {
                resultIntent.putExtra("lower_image_top_offset", -1);
            } else {
                resultIntent.putExtra("lower_image_top_offset", lowerView.getTopOffset());
            }
            // This is the only path that returns RESULT_OK.
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is sent to the same confirmation as Home instead of finishing straight away.
        showDiscardDialog();
    }

}
