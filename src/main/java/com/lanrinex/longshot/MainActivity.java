package com.lanrinex.longshot;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrinex.longshot.captureScreenshots.StitchPreviewActivity;
import com.lanrinex.longshot.settings.SettingsActivity;
import com.lanrinex.longshot.settings.SettingsPrefs;
import com.lanrinex.longshot.stitchingConfig.StitchingConfigActivity;
import com.stk.longshot.R;

import java.util.ArrayList;

/**
 * The launcher: capture options, the way into capturing, stitching and settings, and the last
 * saved image.
 */
public class MainActivity extends AppCompatActivity {

    private static final int REQUEST_OVERLAY = 1;
    private static final int REQUEST_CAPTURE = 2;

    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        bindOption(R.id.cb_auto_scroll, SettingsPrefs.isAutoScroll(prefs));
        bindOption(R.id.cb_speed_mode, SettingsPrefs.isSpeedMode(prefs));
        bindOption(R.id.cb_manual_capture, SettingsPrefs.isManualCapture(prefs));
        findViewById(R.id.btn_start_capture).setOnClickListener(buttonListener);
        findViewById(R.id.btn_stitch_images).setOnClickListener(buttonListener);
        findViewById(R.id.btn_settings).setOnClickListener(buttonListener);

        AppUtils.requestStoragePermission(this);
        // A recreated screen has handled its intent already.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        }
    }

    private void bindOption(int id, boolean checked) {
        CheckBox option = findViewById(id);
        option.setChecked(checked);
        option.setOnCheckedChangeListener(optionListener);
    }

    /**
     * Each capture option is written to SettingsPrefs as soon as it is ticked or cleared.
     */
    private CompoundButton.OnCheckedChangeListener optionListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    switch (button.getId()) {
                        case R.id.cb_auto_scroll:
                            SettingsPrefs.setAutoScroll(prefs, checked);
                            break;
                        case R.id.cb_speed_mode:
                            SettingsPrefs.setSpeedMode(prefs, checked);
                            break;
                        case R.id.cb_manual_capture:
                            SettingsPrefs.setManualCapture(prefs, checked);
                            break;
                    }
                }
            };

    private View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_start_capture:
                    startCapture();
                    break;
                case R.id.btn_stitch_images:
                    startActivity(new Intent(MainActivity.this, StitchingConfigActivity.class));
                    break;
                case R.id.btn_settings:
                    startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                    break;
            }
        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent.getBooleanExtra("extra_from_quick_settings", false)) {
            startCapture();
        }

        ArrayList<String> paths = intent.getStringArrayListExtra("extra_screenshots_path");
        if (paths != null) {
            Intent next;
            if (intent.getBooleanExtra("extra_disable_speed_mode", false)) {
                next = new Intent(this, StitchingConfigActivity.class);
            } else {
                next = new Intent(this, StitchPreviewActivity.class);
                next.putIntegerArrayListExtra("extra_cut_bottom",
                        intent.getIntegerArrayListExtra("extra_cut_bottom"));
            }
            next.putStringArrayListExtra("extra_screenshots_path", paths);
            startActivity(next);
        }

        final String resultPath = intent.getStringExtra("extra_result_image_path");
        if (resultPath != null) {
            ((TextView) findViewById(R.id.tv_result_path)).setText(resultPath);
            ImageView resultImage = findViewById(R.id.iv_result);
            resultImage.setImageBitmap(BitmapFactory.decodeFile(resultPath));
            resultImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(AppUtils.getMediaUri(MainActivity.this, resultPath), "image/*")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                }
            });
        }
    }

    private void startCapture() {
        if (((App) getApplication()).isCapturing()) {
            Toast.makeText(this, R.string.capture_running, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!Settings.canDrawOverlays(this)) {
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())), REQUEST_OVERLAY);
            return;
        }
        if (SettingsPrefs.isAutoScroll(prefs) && !AppUtils.isAccessibilityServiceEnabled(this)) {
            Toast.makeText(this, R.string.auto_scroll_no_service, Toast.LENGTH_LONG).show();
            startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
            return;
        }
        MediaProjectionManager projectionManager = (MediaProjectionManager)
                getSystemService(MEDIA_PROJECTION_SERVICE);
        startActivityForResult(projectionManager.createScreenCaptureIntent(), REQUEST_CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_OVERLAY) {
            if (Settings.canDrawOverlays(this)) {
                startCapture();
            } else {
                AnalyticsLogger.logDrawPermissionDenied(this);
                Toast.makeText(this, R.string.draw_permission_denied, Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == REQUEST_CAPTURE) {
            if (resultCode != RESULT_OK || data == null) {
                AnalyticsLogger.logCapturePermissionDenied(this);
                Toast.makeText(this, R.string.capture_permission_denied, Toast.LENGTH_LONG).show();
                return;
            }
            AnalyticsLogger.logStartCapture(this);
            boolean manualCapture = SettingsPrefs.isManualCapture(prefs);
            Intent service = new Intent(this, CaptureService.class)
                    .putExtra("extra_media_peojection_code", resultCode)
                    .putExtra("extra_media_projection_intent", data)
                    .putExtra("extra_is_auto_capture", SettingsPrefs.isAutoScroll(prefs))
                    .putExtra("extra_manual_capture", manualCapture)
                    // Manual shots carry no cuts, so they are always kept as taken.
                    .putExtra("extra_disable_speed_mode", !SettingsPrefs.isSpeedMode(prefs) || manualCapture);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(service);
            } else {
                startService(service);
            }
            moveTaskToBack(true);
        }
    }
}
