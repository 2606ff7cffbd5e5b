/*
 * Collects screenshots into a grid, shows the stitch settings stored in SharedPreferences and
 * starts stitching, while showing an ad unless the stored offset or a billing check hides it.
 * Images come from the launching intent and from results with request code 200, each wrapped in an
 * ImageInfo with its raw size and appended to a StitchingAdapter. Joining either runs
 * StitchNoCalcThread here or passes the settings and images to StitchActivity. The thread reports
 * progress and its outcome as Bundle messages to the handler, which drives the progress dialog and
 * opens MainActivity on success. onCreate's setup order matters, because prefs, the adapter and
 * the dialog are used by the steps after them.
 */
package com.lanrinex.longshot.stitchingConfig;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.lanrinex.longshot.AnalyticsLogger;
import com.lanrinex.longshot.App;
import com.lanrinex.longshot.AppUtils;
import com.lanrinex.longshot.MainActivity;
import com.lanrinex.longshot.model.ImageInfo;
import com.lanrinex.longshot.settings.SettingsPrefs;
import com.lanrinex.longshot.stitch.StitchActivity;
import com.lanrinex.longshot.stitch.StitchNoCalcThread;
import com.stk.longshot.R;

import java.util.ArrayList;
import java.util.List;

public class StitchingConfigActivity extends AppCompatActivity implements ConfigDialog.ConfirmListener {

    private RecyclerView recyclerView;
    private StitchingAdapter imageAdapter;
    private Button btnConfig;
    private Button btnJoin;
    private TextView tvConfig;
    private ProgressDialog progressDialog;
    private SharedPreferences prefs;
    /**
     * Together these give the dialog position: each image index is worth 100 units of the dialog's
     * range, and currentProgress is the part reached within the current image.
     */
    private int currentIndex;
    private int currentProgress;

    private AdView adView;
    private Button btnCloseAd;
    private BillingProcessor billingProcessor;

    /**
     * Created while the activity is constructed, so it runs on that thread and can touch the
     * toasts and dialog even when messages come from the stitching thread.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            Boolean finished = bundle.getBoolean("finish", false);
            Boolean widthError = bundle.getBoolean("widthError", false);
            Boolean heightError = bundle.getBoolean("heightError", false);
            Boolean samePicError = bundle.getBoolean("samePicError", false);
            String path = bundle.getString("handler_result_path");
            int index = bundle.getInt("index", -1);
            int proc = bundle.getInt("proc", -1);
            // A message may carry index, proc or both. Missing keys default to -1 and leave the
            // stored values alone, and a new index restarts progress at 0. Example: with 3 images
            // the max is 300, so index 1 with proc 40 sets the bar to 140.
            if (index != -1) {
                currentIndex = index;
                currentProgress = 0;
            }
            if (proc != -1) {
                currentProgress = proc;
            }
            // onDestroy nulls the dialog, so a message arriving later builds a fresh one instead
            // of failing.
            if (progressDialog == null) {
                initProgressDialog();
            }
            progressDialog.setProgress(currentIndex * 100 + currentProgress);
            // The error checks are independent, so a message with several flags shows several
            // toasts, and each one resets and closes the dialog.
            if (widthError) {
                Toast.makeText(StitchingConfigActivity.this,
                        getString(R.string.prompt_width_error), Toast.LENGTH_SHORT).show();
                progressDialog.setProgress(0);
                progressDialog.dismiss();
            }
            if (heightError) {
                Toast.makeText(StitchingConfigActivity.this,
                        getString(R.string.prompt_height_error), Toast.LENGTH_SHORT).show();
                progressDialog.setProgress(0);
                progressDialog.dismiss();
            }
            if (samePicError) {
                Toast.makeText(StitchingConfigActivity.this,
                        getString(R.string.prompt_same_pic_error), Toast.LENGTH_SHORT).show();
                progressDialog.setProgress(0);
                progressDialog.dismiss();
            }
            // Success is judged only by a non-null result path, and that same test is sent to
            // analytics.
            if (finished) {
                progressDialog.setProgress(0);
                progressDialog.dismiss();
                AnalyticsLogger.logSaveStitching(StitchingConfigActivity.this, path != null);
                if (path == null) {
                    Toast.makeText(StitchingConfigActivity.this,
                            getString(R.string.save_failed), Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(StitchingConfigActivity.this,
                            MainActivity.class);
                    // If MainActivity is already in the task, the activities above it are closed
                    // and the existing instance receives the result path instead of a new one
                    // being created.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("extra_result_image_path", path);
                    startActivity(intent);
                }
            }
            return true;
        }
    });

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only request code 200 with RESULT_OK. Each selected path gets its raw width and
        // height from AppUtils.decodeBounds before being appended after the images already in the
        // grid.
        if (resultCode == RESULT_OK && requestCode == 200) {
            List<ImageInfo> result = new ArrayList<>();
            for (String path : data.getStringArrayListExtra("select_result")) {
                ImageInfo imageInfo = new ImageInfo();
                imageInfo.setPath(path);
                BitmapFactory.Options op = AppUtils.decodeBounds(path);
                imageInfo.setRawSize(op.outWidth, op.outHeight);
                result.add(imageInfo);
            }
            imageAdapter.addItems(result);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stitching_config);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        recyclerView = findViewById(R.id.rv_image_grid);
        btnConfig = findViewById(R.id.btn_config);
        btnJoin = findViewById(R.id.btn_join);
        tvConfig = findViewById(R.id.tv_config);
        // ads, unless removed by purchase
        adView = findViewById(R.id.ad_view);
        btnCloseAd = findViewById(R.id.btn_close_ad);
        // Case 0 asks billing when the service is available and otherwise loads an ad. Case 1
        // hides the ad views and case 2 loads an ad. Any other value leaves the ad views as the
        // layout defines them. The billing handler's b stores 1 or 2 through setStitchOffset,
        // which are the values cases 1 and 2 handle.
        switch (((App) getApplication()).getStitchOffset()) {
            case 0:
                if (BillingProcessor.isIabServiceAvailable(this)) {
                    billingProcessor = new BillingProcessor(this,
                            "BASE64_PUBLIC_KEY_PLACEHOLDER",
                            createBillingHandler());

                } else {
                    loadAd();
                }
                break;
            case 1:
                setAdVisible(false);
                break;
            case 2:
                loadAd();
                break;
        }

        // prefs must be set before updateConfigText and before any button click, since both read
        // the settings from it.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        initProgressDialog();

        // Shows the images in three columns.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        // The adapter has to exist before the touch helper is attached and before images are
        // loaded from the intent, because both use it.
        imageAdapter = new StitchingAdapter(this);
        recyclerView.setAdapter(imageAdapter);
        btnConfig.setOnClickListener(createClickListener());
        btnJoin.setOnClickListener(createClickListener());
        btnCloseAd.setOnClickListener(createClickListener());
        updateConfigText();
        setupItemTouchHelper();
        loadImagesFromIntent();

        AppUtils.requestStoragePermission(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Dismisses the dialog so its window is not left attached to a destroyed activity. Nulling
        // it makes the handler build a new one if a message still arrives.
        progressDialog.dismiss();
        progressDialog = null;
        if (billingProcessor != null) {
            billingProcessor.c();
        }
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only request code 1989 is handled here. An empty grantResults, as from an interrupted
        // request, counts as a denial. finishAffinity then closes this activity and the ones below
        // it in the same task.
        if (requestCode == 1989) {
            if (grantResults.length <= 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
                Toast.makeText(this, getString(R.string.permission_denied_storage),
                        Toast.LENGTH_SHORT).show();
                finishAffinity();
            }
        }
    }

    private void initProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.progress_calculate_title));
        progressDialog.setMessage(getString(R.string.progress_calculate_message));
        // Not cancelable, so the user cannot hide it while a stitch is running. A null number
        // format hides the raw count out of size*100, leaving only the percentage.
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgressNumberFormat(null);
    }

    private View.OnClickListener createClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btn_config:
                        ConfigDialog configDialog = ConfigDialog.newInstance(prefs, new ConfigDialog.ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                updateConfigText();
                            }
                        });
                        configDialog.show(getFragmentManager(), "");
                        break;
                    case R.id.btn_join:
                        // Joining needs at least two images, so the click stops after the toast.
                        if (imageAdapter.getImages().size() < 2) {
                            Toast.makeText(StitchingConfigActivity.this, R.string.prompt_select_at_least_two_images,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Only the auto method with joint handling 1, shown as stitch directly, is
                        // stitched here in the background. Every other combination is handed to
                        // StitchActivity.
                        if (SettingsPrefs.getStitchingMethod(prefs) == 0
                                && SettingsPrefs.getJointHandling(prefs) == 1) {
                            // Resets the state from any earlier run and sets the max to the scale
                            // the handler uses. Example: 4 images give a max of 400. The isShowing
                            // check keeps a second tap from showing the dialog again.
                            currentIndex = 0;
                            currentProgress = 0;
                            progressDialog.setProgress(0);
                            progressDialog.setMax(imageAdapter.getImages().size() * 100);
                            if (!progressDialog.isShowing()) {
                                progressDialog.show();
                            }
                            // The thread gets the adapter's live list and this handler, which is
                            // where its progress and result messages arrive.
                            new StitchNoCalcThread(imageAdapter.getImages(), handler, StitchingConfigActivity.this).start();
                        } else {
                            Intent intent = new Intent(StitchingConfigActivity.this, StitchActivity.class);
                            // Every setting is read fresh from prefs, so the values sent match
                            // what updateConfigText last showed only if nothing changed them
                            // since.
                            intent.putExtra("stitching_method", SettingsPrefs.getStitchingMethod(prefs));
                            intent.putExtra("direction", SettingsPrefs.getDirection(prefs));
                            intent.putExtra("joint_option", SettingsPrefs.getJointHandling(prefs));
                            intent.putExtra("is_include_status_bar", SettingsPrefs.isIncludingStatusBar(prefs));
                            intent.putParcelableArrayListExtra("images", imageAdapter.getImages());
                            AnalyticsLogger.logStitchConfig(StitchingConfigActivity.this,
                                    imageAdapter.getImages().size(), SettingsPrefs.getStitchingMethod(prefs),
                                    SettingsPrefs.getDirection(prefs), SettingsPrefs.getJointHandling(prefs));
                            startActivity(intent);
                        }
                        break;
                    case R.id.btn_close_ad:
                        setAdVisible(false);
                        break;
                }
            }
        };
    }

    /**
     * A config dialog that the system recreated, after a rotation say, reports its OK here.
     */
    @Override
    public void onConfirm() {
        updateConfigText();
    }

    private void updateConfigText() {
        int stitchingMethodText;
        int directionText;
        int jointOptionText;
        // Value 0 selects the first option and any other value selects the second. Example: method
        // 0, direction 1, joint 0 gives option_auto | option_horizontal, with option_merge_overlap
        // on a second line.
        if (SettingsPrefs.getStitchingMethod(prefs) == 0) {
            stitchingMethodText = R.string.option_auto;
        } else {
            stitchingMethodText = R.string.option_manual;
        }
        if (SettingsPrefs.getDirection(prefs) == 0) {
            directionText = R.string.option_vertical;
        } else {
            directionText = R.string.option_horizontal;
        }
        if (SettingsPrefs.getJointHandling(prefs) == 0) {
            jointOptionText = R.string.option_merge_overlap;
        } else {
            jointOptionText = R.string.option_stitch_directly;
        }
        String text = getString(stitchingMethodText)
                + " | " + getString(directionText);
        // Joint handling is shown only for the auto method, because the manual text has just the
        // method and direction.
        if (stitchingMethodText == R.string.option_auto) {
            text = text + "\n" + getString(jointOptionText);
        }
        tvConfig.setText(text);
    }

    private void setupItemTouchHelper() {
        ItemTouchCallback callback = new ItemTouchCallback(imageAdapter);
        ItemTouchHelper helper = new ItemTouchHelper(callback);
        helper.attachToRecyclerView(recyclerView);
    }

    private void loadImagesFromIntent() {
        // With no extra, nothing is added and the grid starts empty. Otherwise each path is built
        // into an ImageInfo the same way as in onActivityResult.
        ArrayList<String> imagePaths = getIntent().getStringArrayListExtra("extra_screenshots_path");
        if (imagePaths != null) {
            List<ImageInfo> result = new ArrayList<>();
            for (String path : imagePaths) {
                ImageInfo imageInfo = new ImageInfo();
                imageInfo.setPath(path);
                BitmapFactory.Options op = AppUtils.decodeBounds(path);
                imageInfo.setRawSize(op.outWidth, op.outHeight);
                result.add(imageInfo);
            }
            imageAdapter.addItems(result);
        }
    }

    private BillingProcessor.IBillingHandler createBillingHandler() {
        // Of the four callbacks, only b has a body. When a("remove_ads") is false it loads an ad
        // and stores 2; otherwise it hides the ad views and stores 1.
        return new BillingProcessor.IBillingHandler() {
            @Override
            public void onProductPurchased(String s, TransactionDetails transactionDetails) {
            }

            @Override
            public void a() {
            }

            @Override
            public void onBillingError(int i, Throwable throwable) {
            }

            @Override
            public void b() {
                if (!billingProcessor.a("remove_ads")) {
                    loadAd();
                    ((App) getApplication()).setStitchOffset(2);
                } else {
                    setAdVisible(false);
                    ((App) getApplication()).setStitchOffset(1);
                }
            }
        };
    }

    /**
     * The ad views keep their current visibility until the listener reports. A loaded ad shows
     * both the ad and its close button, and a failure hides both.
     */
    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                setAdVisible(true);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                setAdVisible(false);
            }
        });
    }

    /**
     * The ad and its close button always share visibility. Closing hides them only in this
     * activity instance, because the stored offset is left unchanged.
     */
    private void setAdVisible(boolean visible) {
        if (visible) {
            adView.setVisibility(View.VISIBLE);
            btnCloseAd.setVisibility(View.VISIBLE);
        } else {
            adView.setVisibility(View.GONE);
            btnCloseAd.setVisibility(View.GONE);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar's up arrow simply finishes this activity, returning to whatever started
        // it.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
