/*
 * Shows captured screenshots in a list for stitch adjustment and hands the final cut to
 * SaveService. Paths and bottom cuts arrive in the launching intent. An adjust request from the
 * adapter opens another activity with request code 8964, and its result updates the adapter's
 * offsets. Saving sends paths, top cuts and remaining heights to the service and shows a blocking
 * progress panel. Local broadcasts link the two: state 1 or 2 from the service hides the panel,
 * and state 5 sent from here tells the service to stop. Back and Home go through a discard dialog
 * chosen by the saving flag.
 */
package com.lanrinex.longshot.captureScreenshots;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.google.android.gms.ads.InterstitialAd;
import com.lanrinex.longshot.AnalyticsLogger;
import com.lanrinex.longshot.InterstitialAds;
import com.lanrinex.longshot.model.ImageSlices;
import com.stk.longshot.R;

import java.util.ArrayList;

public class StitchPreviewActivity extends AppCompatActivity {
    private RecyclerView picList;
    private StitchAdjustAdapter adapter;
    private View savingBlock;
    private TextView savingText;
    private ProgressBar savingProgress;
    private Button cancelButton;
    private AlertDialog discardDialog;
    private AlertDialog discardSavingDialog;
    /**
     * saving is set by saveStitched() and cleared by the cancel button, by the discard-saving
     * dialog, or when the service reports state 1 or 2.
     */
    private boolean saving;
    private BroadcastReceiver receiver;
    private BillingProcessor billingProcessor;
    private InterstitialAd interstitialAd;
    private Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stitch_preview);

        picList = findViewById(R.id.rv_pic_list);
        savingBlock = findViewById(R.id.view_block_saving);
        savingText = findViewById(R.id.tv_saving);
        savingProgress = findViewById(R.id.progress_saving);
        cancelButton = findViewById(R.id.btn_cancel_save);
        picList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new StitchAdjustAdapter(this, createStartCallback());
        picList.setAdapter(adapter);
        // The extras are read by key. Nothing is added when no paths were passed, and the
        // bottom-cut list may be null.
        ArrayList<String> screenshotsPath = getIntent().getStringArrayListExtra("extra_screenshots_path");
        if (screenshotsPath != null) {
            adapter.addImages(screenshotsPath, getIntent().getIntegerArrayListExtra("extra_cut_bottom"));
        }
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel clears the flag, asks the service to stop with state 5, and hides the
                // panel straight away without waiting for a reply.
                saving = false;
                LocalBroadcastManager.getInstance(context).sendBroadcast(
                        new Intent("broadcast_action_activity_to_service")
                                .putExtra("broadcast_extra_state", 5)
                );
                setSavingVisible(false);
            }
        });
        if (saving) {
            setSavingVisible(true);
        }

        // States 1 and 2 are handled identically. Any other value, including a missing extra (-1),
        // is ignored.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getIntExtra("broadcast_extra_state", -1)) {
                    case 1:
                        saving = false;
                        setSavingVisible(false);
                        break;
                    case 2:
                        saving = false;
                        setSavingVisible(false);
                        break;
                    default:
                        break;
                }
            }
        };
        // The receiver is registered in onCreate and unregistered in onDestroy, so it receives
        // service updates for the whole life of the activity.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
                new IntentFilter("broadcast_action_service_to_activity"));
    }

    private StitchAdjustAdapter.AdjustListener createStartCallback() {
        return new StitchAdjustAdapter.AdjustListener() {
            @Override
            public void onAdjust(Intent intent) {
                // This request code must match the check in onActivityResult.
                startActivityForResult(intent, 8964);
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that are cancelled or carry another code are ignored. A RESULT_OK result is
        // assumed to carry a non-null data intent.
        if (requestCode == 8964 && resultCode == RESULT_OK ) {
            if (adapter == null) {
                return;
            }
            // Missing extras come through as -1 and are passed to the adapter as is. Scrolling
            // happens only when a real position was returned.
            int position =  data.getIntExtra("upper_image_position", -1);
            adapter.updateStitch(position,
                    data.getIntExtra("upper_image_bottom_offset", -1),
                    data.getIntExtra("lower_image_top_offset", -1)
            );
            if (position != -1) {
                picList.scrollToPosition(position);
            }
            AnalyticsLogger.logAdjustPreview(context, data.getIntExtra("lower_image_top_offset", -1));
        }
    }

    private void saveStitched() {
        saving = true;
        setSavingVisible(true);

        // The casts below require ImageSlices to return ArrayList instances, otherwise they throw
        // ClassCastException.
        ImageSlices slices = adapter.getCutData();
        ArrayList<String> paths = (ArrayList<String>) slices.getPaths();
        ArrayList<Integer> cutTop = (ArrayList<Integer>) slices.getOffsets();
        ArrayList<Integer> remainHeight = (ArrayList<Integer>) slices.getSizes();

        Intent intent = new Intent(this, SaveService.class);
        intent.putStringArrayListExtra("extra_screenshots_path", paths);
        intent.putIntegerArrayListExtra("extra_cut_top", cutTop);
        intent.putIntegerArrayListExtra("extra_remain_height", remainHeight);
        // API 26 is Android O. From there on, startForegroundService is used, which obliges the
        // service to call startForeground shortly after it starts.
        if (Build.VERSION.SDK_INT < 26) {
            startService(intent);
        } else {
            startForegroundService(intent);
        }
        InterstitialAds.show(interstitialAd);
    }

    /**
     * The overlay block, text, progress bar and cancel button are always shown or hidden together.
     */
    private void setSavingVisible(boolean visible) {
        savingBlock.setVisibility(visible ? View.VISIBLE : View.GONE);
        savingText.setVisibility(visible ? View.VISIBLE : View.GONE);
        savingProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
        cancelButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The dialog is built once and reused, and an already visible dialog is left alone, so
     * repeated presses never stack dialogs.
     */
    private void showDiscardDialog() {
        if (discardDialog != null) {
            if (discardDialog.isShowing()) {
                return;
            }
            discardDialog.show();
            return;
        }
        discardDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.discard)
                .setMessage(R.string.discard_edit)
                .setPositiveButton(R.string.discard, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming closes the activity without saving anything.
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void showDiscardSavingDialog() {
        if (discardSavingDialog != null) {
            if (discardSavingDialog.isShowing()) {
                return;
            }
            discardSavingDialog.show();
            return;
        }
        // Discarding here hides the saving block, clears the flag and, like the cancel button,
        // tells the service to stop.
        discardSavingDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_title_discard_saving)
                .setMessage(R.string.dialog_message_discard_saving)
                .setPositiveButton(R.string.discard, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setSavingVisible(false);
                        saving = false;
                        LocalBroadcastManager.getInstance(context).sendBroadcast(
                                new Intent("broadcast_action_activity_to_service")
                                        .putExtra("broadcast_extra_state", 5));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_stitch, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Save starts the service. Home routes through the discard flow and still falls through to
        // super.
        switch (id) {
            case R.id.action_save:
                saveStitched();
                break;
            case android.R.id.home:
                if (saving) {
                    showDiscardSavingDialog();
                } else {
                    showDiscardDialog();
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * super is not called, so Back closes the activity only by confirming the discard dialog.
     */
    @Override
    public void onBackPressed() {
        if (saving) {
            showDiscardSavingDialog();
        } else {
            showDiscardDialog();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering here pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        if (billingProcessor != null) {
            billingProcessor.c();
        }
        super.onDestroy();
    }
}
