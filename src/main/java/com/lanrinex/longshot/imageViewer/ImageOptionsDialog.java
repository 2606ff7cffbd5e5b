package com.lanrinex.longshot.imageViewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.stk.longshot.R;

/**
 * Offers the two choices for a tapped image: View calls onView, Delete calls onDelete.
 */
public class ImageOptionsDialog extends DialogFragment {

    public interface ImageOptionsListener {
        void onView();

        void onDelete();
    }

    private ImageOptionsListener listener;

    public static ImageOptionsDialog newInstance(ImageOptionsListener listener) {
        ImageOptionsDialog dialog = new ImageOptionsDialog();
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setItems(R.array.dialog_items_image_options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            listener.onView();
                        } else {
                            listener.onDelete();
                        }
                    }
                })
                .create();
    }
}
