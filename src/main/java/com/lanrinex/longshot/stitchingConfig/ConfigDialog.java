/*
 * Shows a settings dialog for how screenshots are stitched: auto or manual method, vertical or
 * horizontal direction, joint handling, status bar inclusion and divider height. onCreateDialog
 * loads the stored values from SharedPreferences through SettingsPrefs into pending fields. The
 * radio, checkbox and seek bar listeners then update those fields, and the visibility of dependent
 * controls, as the user changes them. Only the OK button writes the pending fields back and then
 * calls ConfirmListener.onConfirm, so Cancel leaves stored settings untouched. Choosing auto with
 * horizontal direction forces direct stitch and disables the joint choice.
 */
package com.lanrinex.longshot.stitchingConfig;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanrinex.longshot.settings.SettingsPrefs;
import com.stk.longshot.R;

public class ConfigDialog extends DialogFragment {

    public interface ConfirmListener {
        void onConfirm();
    }

    private SharedPreferences prefs;

    /**
     * Pending choices that start from the stored settings, change with the controls and are saved
     * only when OK is pressed; stitchingMethod, direction and jointOption hold only 0 or 1.
     */
    private int stitchingMethod;
    private int direction;
    private int jointOption;
    /**
     * Divider height, equal to the seek bar progress, so its range is the bar's range.
     */
    private int blankLineHeight;
    private RadioGroup stitchingMethodGroup;
    private RadioGroup directionGroup;
    private RadioGroup jointOptionGroup;
    private CheckBox statusBarCheckBox;
    private TextView jointOptionLabel;
    private TextView titleOptionLabel;
    private TextView blankLineHeightLabel;
    private TextView introLabel;
    private SeekBar dividerSeekBar;
    private boolean statusBarEnabled;

    private ConfirmListener confirmListener;

    /**
     * prefs and confirmListener must be non-null. onCreateDialog reads prefs and OK calls the
     * listener without checking. Both are kept only in fields, not in the fragment arguments, so a
     * dialog that the system recreates takes them from its activity.
     */
    public static ConfigDialog newInstance(SharedPreferences prefs, ConfirmListener confirmListener) {
        ConfigDialog configDialog = new ConfigDialog();
        configDialog.prefs = prefs;
        configDialog.confirmListener = confirmListener;
        return configDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // prefs is null when the system recreated the fragment without newInstance; the default
        // preferences are then used, and the activity must implement ConfirmListener or the cast
        // throws ClassCastException.
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            confirmListener = (ConfirmListener) getActivity();
        }
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_config, null);

        stitchingMethodGroup = view.findViewById(R.id.rg_stitching_method);
        directionGroup = view.findViewById(R.id.rg_direction);
        jointOptionLabel = view.findViewById(R.id.tv_joint_option);
        jointOptionGroup = view.findViewById(R.id.rg_joint_option);
        titleOptionLabel = view.findViewById(R.id.tv_title_screenshot_option);
        statusBarCheckBox = view.findViewById(R.id.cb_status_bar);
        blankLineHeightLabel = view.findViewById(R.id.tv_blank_line_height);
        dividerSeekBar = view.findViewById(R.id.seek_bar);
        introLabel = view.findViewById(R.id.tv_stitching_intro);

        // Listeners are attached before the controls are set below, so any state change made by
        // check, setChecked or setProgress runs through them and keeps the fields and layout in
        // step.
        stitchingMethodGroup.setOnCheckedChangeListener(createRadioListener());
        directionGroup.setOnCheckedChangeListener(createRadioListener());
        jointOptionGroup.setOnCheckedChangeListener(createRadioListener());
        statusBarCheckBox.setOnCheckedChangeListener(createStatusBarListener());
        dividerSeekBar.setOnSeekBarChangeListener(createSeekBarListener());

        // 0 = auto, 1 = manual
        stitchingMethod = SettingsPrefs.getStitchingMethod(prefs) == 0 ? 0 : 1;
        // 0 = vertical, 1 = horizontal
        direction = SettingsPrefs.getDirection(prefs) == 0 ? 0 : 1;
        // 0 = merge overlap, 1 = direct stitch
        jointOption = SettingsPrefs.getJointHandling(prefs) == 0 ? 0 : 1;
        statusBarEnabled = SettingsPrefs.isIncludingStatusBar(prefs);
        blankLineHeight = SettingsPrefs.getBlankLineHeight(prefs);

        // The fields are loaded before any group is checked, so a listener fired here already sees
        // the stored direction when it tests for auto with horizontal. Stored values other than 0
        // were read as 1, so a stored 2 would select the manual button.
        stitchingMethodGroup.check(stitchingMethod == 0
                ? R.id.rb_auto : R.id.rb_manual);
        directionGroup.check(direction == 0
                ? R.id.rb_vertical : R.id.rb_horizontal);
        jointOptionGroup.check(jointOption == 0
                ? R.id.rb_merge_overlap : R.id.rb_direct_stitch);
        statusBarCheckBox.setChecked(statusBarEnabled);
        // The string resource is formatted with the height, and the seek bar listener repeats this
        // on every change.
        blankLineHeightLabel.setText(getString(R.string.title_divider_line_width, blankLineHeight));
        dividerSeekBar.setProgress(blankLineHeight);
        // Called directly because check does not fire the listener when the button is already
        // checked, which would leave the visibility unset.
        applyStitchingMethod(stitchingMethod);

        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .setTitle(R.string.title_configuration)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    // Nothing to do on Cancel: the dialog closes and the pending fields are
                    // dropped.
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // All five values are written before onConfirm, so the listener can read
                        // the new settings from prefs.
                        SettingsPrefs.setStitchingMethod(prefs, stitchingMethod);
                        SettingsPrefs.setDirection(prefs, direction);
                        SettingsPrefs.setJointHandling(prefs, jointOption);
                        SettingsPrefs.setIncludingStatusBar(prefs, statusBarEnabled);
                        SettingsPrefs.setBlankLineHeight(prefs, blankLineHeight);
                        confirmListener.onConfirm();
                    }
                }).create();
    }

    /**
     * Each call returns a new listener; one body serves all three groups by switching on the
     * group's id, and it writes into the shared pending fields.
     */
    private RadioGroup.OnCheckedChangeListener createRadioListener() {
        return new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                switch (radioGroup.getId()) {
                    case R.id.rg_stitching_method:
                        // The intro text shows only for the auto method.
                        if (checkedId == R.id.rb_auto) {
                            stitchingMethod = 0;
                            introLabel.setVisibility(View.VISIBLE);
                        } else {
                            stitchingMethod = 1;
                            introLabel.setVisibility(View.GONE);
                        }
                        // Recomputed after every method change: auto with horizontal (method 0,
                        // direction 1) forces direct stitch, while manual gives false, which
                        // re-enables the buttons.
                        applyStitchingMethod(stitchingMethod);
                        // auto stitching of horizontal images only supports direct stitch
                        boolean forceDirectStitch =
                                stitchingMethod == 0
                                        && direction == 1;
                        updateJointOptionEnabled(forceDirectStitch);
                        break;
                    case R.id.rg_direction:
                        if (checkedId == R.id.rb_vertical) {
                            direction = 0;
                        } else {
                            direction = 1;
                        }
                        // Same rule as for the method group, checked again because either choice
                        // can complete the auto plus horizontal pair.
                        boolean forceDirectStitch2 =
                                stitchingMethod == 0
                                        && direction == 1;
                        updateJointOptionEnabled(forceDirectStitch2);
                        break;
                    case R.id.rg_joint_option:
                        if (checkedId == R.id.rb_merge_overlap) {
                            jointOption = 0;
                        } else {
                            jointOption = 1;
                        }
                        // Swaps the status bar option for the divider height control, or back.
                        applyJointOption(jointOption);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    private CompoundButton.OnCheckedChangeListener createStatusBarListener() {
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // The id check limits this listener to the status bar box.
                if (compoundButton.getId() == R.id.cb_status_bar) {
                    statusBarEnabled = checked;
                }
            }
        };
    }

    private SeekBar.OnSeekBarChangeListener createSeekBarListener() {
        return new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Progress maps one to one to the height, and the label follows every change,
                // including setProgress calls.
                blankLineHeight = i;
                blankLineHeightLabel.setText(getString(R.string.title_divider_line_width, blankLineHeight));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        };
    }

    // Setup layout according to different stitching method
    private void applyStitchingMethod(int method) {
        // Auto shows the joint group and leaves the rest to applyJointOption with the pending
        // jointOption; manual hides all six option views whatever jointOption holds.
        if (method == 0) {
            jointOptionLabel.setVisibility(View.VISIBLE);
            jointOptionGroup.setVisibility(View.VISIBLE);
            applyJointOption(jointOption);
        } else {
            // Currently no joint option available for manual method
            titleOptionLabel.setVisibility(View.GONE);
            statusBarCheckBox.setVisibility(View.GONE);
            jointOptionLabel.setVisibility(View.GONE);
            jointOptionGroup.setVisibility(View.GONE);
            blankLineHeightLabel.setVisibility(View.GONE);
            dividerSeekBar.setVisibility(View.GONE);
        }
    }

    /**
     * With disable true, direct stitch is checked, which updates jointOption through the listener
     * if it changes. Every button is then disabled, and applyJointOption(1) sets the layout even
     * when direct stitch was already checked. With false the buttons are enabled again, but the
     * checked option is left as it is.
     */
    private void updateJointOptionEnabled(boolean disable) {
        if (disable) {
            jointOptionGroup.check(R.id.rb_direct_stitch);
            for (int i = 0; i < jointOptionGroup.getChildCount(); i++) {
                jointOptionGroup.getChildAt(i).setEnabled(false);
            }
            applyJointOption(1);
        } else {
            for (int i = 0; i < jointOptionGroup.getChildCount(); i++) {
                jointOptionGroup.getChildAt(i).setEnabled(true);
            }
        }
    }

    private void applyJointOption(int option) {
        // Exactly one pair is shown: option 0 shows the title label and status bar box, option 1
        // shows the divider height label and seek bar.
        if (option == 0) {
            titleOptionLabel.setVisibility(View.VISIBLE);
            statusBarCheckBox.setVisibility(View.VISIBLE);
            blankLineHeightLabel.setVisibility(View.GONE);
            dividerSeekBar.setVisibility(View.GONE);
        } else {
            blankLineHeightLabel.setVisibility(View.VISIBLE);
            dividerSeekBar.setVisibility(View.VISIBLE);
            titleOptionLabel.setVisibility(View.GONE);
            statusBarCheckBox.setVisibility(View.GONE);
        }
    }
}
