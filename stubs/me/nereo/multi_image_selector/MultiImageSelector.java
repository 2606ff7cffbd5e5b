// Stand-in for the image picker's builder: it gathers the picker's settings and starts
// MultiImageSelectorActivity for a result.
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class MultiImageSelector {

    private boolean multiple;
    private int maxCount = 9;

    private MultiImageSelector() {
    }

    /** Starts building a picker. The context is not kept; the activity given to start is used. */
    public static MultiImageSelector create(Context context) {
        return new MultiImageSelector();
    }

    /** Whether to offer the camera. This picker has no camera entry, so only false is honoured. */
    public MultiImageSelector showCamera(boolean showCamera) {
        return this;
    }

    /** Lets the user pick several images; without it, one image at most. */
    public MultiImageSelector multi() {
        multiple = true;
        return this;
    }

    /** Sets how many images may be picked when several are allowed. */
    public MultiImageSelector count(int maxCount) {
        this.maxCount = maxCount;
        return this;
    }

    /** Opens the picker; its paths come back to activity's onActivityResult under requestCode. */
    public void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, MultiImageSelectorActivity.class);
        intent.putExtra(MultiImageSelectorActivity.EXTRA_MAX_COUNT, multiple ? maxCount : 1);
        activity.startActivityForResult(intent, requestCode);
    }
}
