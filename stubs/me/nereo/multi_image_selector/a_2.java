// Stand-in for the image picker's builder under its shrunk name: it gathers the picker's settings
// and starts MultiImageSelectorActivity for a result.
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class a_2 {

    private boolean multiple;
    private int maxCount = 9;

    private a_2() {
    }

    /** Starts building a picker. The context is not kept; the activity given to start is used. */
    public static a_2 a(Context context) {
        return new a_2();
    }

    /** Whether to offer the camera. This picker has no camera entry, so only false is honoured. */
    public a_2 a(boolean showCamera) {
        return this;
    }

    /** Lets the user pick several images; without it, one image at most. */
    public a_2 a() {
        multiple = true;
        return this;
    }

    /** Sets how many images may be picked when several are allowed. */
    public a_2 a(int maxCount) {
        this.maxCount = maxCount;
        return this;
    }

    /** Opens the picker; its paths come back to activity's onActivityResult under requestCode. */
    public void a(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, MultiImageSelectorActivity.class);
        intent.putExtra(MultiImageSelectorActivity.EXTRA_MAX_COUNT, multiple ? maxCount : 1);
        activity.startActivityForResult(intent, requestCode);
    }
}
