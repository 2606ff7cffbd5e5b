/*
 * Lets the user fine-tune the seam between two screenshots and returns the cropped results to the
 * caller. The upper image is shown in a TopView and the lower one in a BottomView, and either view
 * may be hidden. The intent extras choose the layout in setupImages, and the buttons and drags
 * move the images vertically. When both images are shown, each view's horizontal drag is copied to
 * the other through OffsetChangedListener. Done runs saveObservable on an io thread, which crops
 * and saves each visible view, and finishWithResult then sends the paths back with RESULT_OK.
 */
package com.lanrinex.longshot.adjustSeam;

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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lanrinex.longshot.AnalyticsLogger;
import com.lanrinex.longshot.AppUtils;
import com.stk.longshot.R;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class AdjustSeamActivity extends AppCompatActivity {

    private RelativeLayout rootLayout;
    private TopView topView;
    private BottomView bottomView;
    private LinearLayout upperBtnLayout;
    private LinearLayout lowerBtnLayout;
    private Button btnTopOnePxUp;
    private Button btnTopOnePxDown;
    private Button btnTopTenPxUp;
    private Button btnTopTenPxDown;
    private Button btnBottomOnePxUp;
    private Button btnBottomOnePxDown;
    private Button btnBottomTenPxUp;
    private Button btnBottomTenPxDown;
    private RelativeLayout centerIndicator;
    private ProgressDialog progressDialog;
    /**
     * Copied from the intent extra in setupImages and sent back unchanged in finishWithResult; -1
     * means only the lower image is shown, and it stays 0 when the extra is absent.
     */
    private int upperImagePosition;

    /**
     * Holds the save subscription so onDestroy can cancel it.
     */
    private CompositeDisposable disposable;
    /**
     * Kept so showDiscardDialog can tell whether one is already on screen.
     */
    private AlertDialog discardDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_adjust_seam);

        rootLayout = findViewById(R.id.layout_root);
        topView = findViewById(R.id.top_view);
        bottomView = findViewById(R.id.bottom_view);
        upperBtnLayout = findViewById(R.id.layout_upper_btns);
        lowerBtnLayout = findViewById(R.id.layout_lower_btns);
        btnTopOnePxUp = findViewById(R.id.btn_top_one_px_up);
        btnTopOnePxDown = findViewById(R.id.btn_top_one_px_down);
        btnTopTenPxUp = findViewById(R.id.btn_top_ten_px_up);
        btnTopTenPxDown = findViewById(R.id.btn_top_ten_px_down);
        btnBottomOnePxUp = findViewById(R.id.btn_bottom_one_px_up);
        btnBottomOnePxDown = findViewById(R.id.btn_bottom_one_px_down);
        btnBottomTenPxUp = findViewById(R.id.btn_bottom_ten_px_up);
        btnBottomTenPxDown = findViewById(R.id.btn_bottom_ten_px_down);
        centerIndicator = findViewById(R.id.center_indicator);

        // All eight nudge buttons share the logic from createClickListener, which tells them apart
        // by view id.
        setClickListeners(btnTopOnePxDown, btnTopOnePxUp, btnTopTenPxUp, btnTopTenPxDown,
                btnBottomOnePxUp, btnBottomOnePxDown, btnBottomTenPxUp, btnBottomTenPxDown);

        // TopView and BottomView call callOnClick when touched while they have no bitmap; the
        // listener ignores their ids, so such taps do nothing.
        topView.setOnClickListener(createClickListener());
        bottomView.setOnClickListener(createClickListener());

        // Storage permission is requested before the images are decoded; a denial is handled in
        // onRequestPermissionsResult.
        AppUtils.requestStoragePermission(this);

        disposable = new CompositeDisposable();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.message_saving));

        setupImages();
    }

    @Override
    protected void onDestroy() {
        // Dismissing keeps the dialog window from outliving the activity; disposing then stops the
        // save consumers, which call progressDialog.dismiss(), from running after the field is set
        // to null.
        progressDialog.dismiss();
        progressDialog = null;
        if (!disposable.isDisposed()) {
            disposable.dispose();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1989: {
                // An empty result array, as from a cancelled request, counts as a denial;
                // finishAffinity closes this activity and those below it in the task.
                if (grantResults.length <= 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    Toast.makeText(this, getString(R.string.permission_denied_storage), Toast.LENGTH_SHORT).show();
                    finishAffinity();
                }
            }
        }
    }

    /**
     * Set OnClick listeners
     *
     * @param views Views that need OnClick listener
     */
    private void setClickListeners(View... views) {
        for (View view : views) {
            view.setOnClickListener(createClickListener());
        }
    }


    /**
     * Chooses one of three layouts from the intent: upper position -1 shows only the lower image,
     * a missing lower path shows only the upper image, and anything else shows both. In every
     * branch the bitmaps are handed to the views after a 500 ms delay on the main thread.
     * TopView.setImage places its image using getHeight(), which is 0 until the view has been laid
     * out.
     */
    public void setupImages() {

        // get upper image position from intent
        if (getIntent().getIntExtra("upper_image_position", -8964) != -8964) {
            upperImagePosition = getIntent().getIntExtra("upper_image_position", -8964);
        }

        if (upperImagePosition == -1) {
            // only show lower half
            Log.i("adjust", "top:" + getIntent().getStringExtra("lower_image_path"));
            upperBtnLayout.setVisibility(View.GONE);
            topView.setVisibility(View.GONE);
            bottomView.setVisibility(View.VISIBLE);
            lowerBtnLayout.setVisibility(View.VISIBLE);
            // The 4 dp seam indicator is re-added with a new alignment rule; it must be removed
            // first because addView throws for a child that already has a parent.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams
                    (RelativeLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(4, this));
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            rootLayout.removeView(centerIndicator);
            rootLayout.addView(centerIndicator, params);

            if (getIntent().getStringExtra("lower_image_path") != null) {
                final Bitmap bitmap = BitmapFactory
                        .decodeFile(getIntent().getStringExtra("lower_image_path"));
                if (bitmap != null) {
                    // No listener is passed, since there is no second view to keep aligned
                    // horizontally.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bottomView.setImage(bitmap, null);
                        }
                    }, 500);
                }
            }
        } else if (getIntent().getStringExtra("lower_image_path") == null) {
            // only show upper half
            Log.i("adjust", "bottom:" + getIntent().getStringExtra("upper_image_path"));
            upperBtnLayout.setVisibility(View.VISIBLE);
            topView.setVisibility(View.VISIBLE);
            bottomView.setVisibility(View.GONE);
            lowerBtnLayout.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams
                    (RelativeLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(4, this));
            // In this layout the indicator sits at the bottom edge, below the upper image.
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rootLayout.removeView(centerIndicator);
            rootLayout.addView(centerIndicator, params);

            if (getIntent().getStringExtra("upper_image_path") != null) {
                final Bitmap bitmap = BitmapFactory
                        .decodeFile(getIntent().getStringExtra("upper_image_path"));
                if (bitmap != null) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            topView.setImage(bitmap, null);
                        }
                    }, 500);
                }
            }
        } else {
            // show upper and lower half
            upperBtnLayout.setVisibility(View.VISIBLE);
            topView.setVisibility(View.VISIBLE);
            bottomView.setVisibility(View.VISIBLE);
            lowerBtnLayout.setVisibility(View.VISIBLE);
            centerIndicator.setVisibility(View.VISIBLE);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getIntent().getStringExtra("upper_image_path") != null) {
                        Log.i("adjust seam",
                                "upper:" + getIntent().getStringExtra("upper_image_path"));
                        Bitmap bitmap = BitmapFactory
                                .decodeFile(getIntent().getStringExtra("upper_image_path"));
                        if (bitmap != null) {
                            // Each view reports its horizontal drag so the other can take the same
                            // offsetX; setOffsetX does not call the listener back, so the two
                            // views cannot trigger each other in a loop.
                            topView.setImage(bitmap, new OffsetChangedListener() {
                                @Override
                                public void onOffsetChanged(int horizontalOffset) {
                                    bottomView.setOffsetX(horizontalOffset);
                                }
                            });
                        }
                    }

                    if (getIntent().getStringExtra("lower_image_path") != null) {
                        Bitmap bitmap = BitmapFactory
                                .decodeFile(getIntent().getStringExtra("lower_image_path"));
                        if (bitmap != null) {
                            bottomView.setImage(bitmap, new OffsetChangedListener() {
                                @Override
                                public void onOffsetChanged(int horizontalOffset) {
                                    topView.setOffsetX(horizontalOffset);
                                }
                            });
                        }
                    }
                }
            }, 500);
        }
    }

    private View.OnClickListener createClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                switch (id) {
                    // Taps on the image views land here and have no effect. The up buttons pass a
                    // negative diff, which moves the image toward the top of the screen. Each
                    // view's moveBy drops a step that would leave its allowed range instead of
                    // clamping it.
                    case R.id.bottom_view:
                    case R.id.top_view:
                        break;
                    case R.id.btn_top_ten_px_up:
                        topView.moveBy(-10);
                        break;
                    case R.id.btn_top_ten_px_down:
                        topView.moveBy(10);
                        break;
                    case R.id.btn_top_one_px_up:
                        topView.moveBy(-1);
                        break;
                    case R.id.btn_top_one_px_down:
                        topView.moveBy(1);
                        break;
                    case R.id.btn_bottom_one_px_up:
                        bottomView.moveBy(-1);
                        break;
                    case R.id.btn_bottom_one_px_down:
                        bottomView.moveBy(1);
                        break;
                    case R.id.btn_bottom_ten_px_up:
                        bottomView.moveBy(-10);
                        break;
                    case R.id.btn_bottom_ten_px_down:
                        bottomView.moveBy(10);
                        break;
                }
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_adjust_seam, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Both the home arrow and the back key only open the discard dialog; the activity
            // closes only from that dialog's positive button.
            case android.R.id.home:
                showDiscardDialog();
                break;
            case R.id.action_done:
                startSave();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        showDiscardDialog();
    }

    private void showDiscardDialog() {
        // Prevents a second dialog from stacking when back is pressed again while one is showing.
        if (discardDialog != null && discardDialog.isShowing()) {
            return;
        }
        discardDialog = new AlertDialog.Builder(AdjustSeamActivity.this)
                .setTitle(R.string.discard)
                .setMessage(R.string.discard_edit)
                .setPositiveButton(R.string.discard, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create();

        discardDialog.show();
    }

    private void startSave() {
        // The dialog is dismissed in both the success consumer and the error consumer.
        progressDialog.show();
        // saveBitmaps runs on an io thread and the consumers run on the main thread. paths[0]
        // holds the upper result and paths[1] the lower, and either may be null when its view was
        // hidden.
        disposable.add(saveObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String[]>() {
                    @Override
                    public void accept(String[] paths) {
                        progressDialog.dismiss();
                        finishWithResult(paths[0], paths[1]);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) {
                        Log.e("save", e.toString());
                        AnalyticsLogger.reportException(e);
                        Toast.makeText(AdjustSeamActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                    }
                }));
    }

    /**
     * Observable.create defers the work, so nothing is saved until startSave subscribes. A null
     * array means a visible view had no rows left after cropping, for example a BottomView dragged
     * up by its full bitmap height. Otherwise the array is emitted once, provided at least one
     * path is non-null.
     */
    Observable<String[]> saveObservable = Observable.create(new ObservableOnSubscribe<String[]>() {
        @Override
        public void subscribe(ObservableEmitter<String[]> e) {
            String[] paths = saveBitmaps();
            if (paths == null) {
                e.onError(new Throwable(getString(R.string.adjust_error_zero_height)));
            } else if (paths[0] == null && paths[1] == null) {
                // neither half was saved
                e.onError(new Throwable(getString(R.string.save_failed)));
            } else {
                e.onNext(paths);
            }
        }
    });

    /**
     * Crops each visible view with getFormatedBitmap and writes the crop through
     * AppUtils.saveImage under the name longshot_temp. It returns null as soon as a visible view
     * yields no crop, before the next view is saved. A hidden view leaves its slot null.
     */
    private String[] saveBitmaps() {
        String upperPath = null;
        if (topView.getVisibility() != View.GONE) {
            Bitmap upperBitmap = topView.getFormatedBitmap();
            if (upperBitmap == null) {
                return null;
            }
            upperPath = AppUtils.saveImage(this, upperBitmap, "longshot_temp");
        }
        String lowerPath = null;
        if (bottomView.getVisibility() != View.GONE) {
            Bitmap lowerBitmap = bottomView.getFormatedBitmap();
            if (lowerBitmap == null) {
                return null;
            }
            lowerPath = AppUtils.saveImage(this, lowerBitmap, "longshot_temp");
        }

        String[] paths = new String[2];
        paths[0] = upperPath;
        paths[1] = lowerPath;
        return paths;
    }

    /**
     * Uses the same extra names the activity reads in setupImages; upperImagePosition is returned
     * exactly as it was received.
     */
    private void finishWithResult(String upperPath, String lowerPath) {
        Intent intent = new Intent();
        intent.putExtra("upper_image_path", upperPath);
        intent.putExtra("lower_image_path", lowerPath);
        intent.putExtra("upper_image_position", upperImagePosition);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
