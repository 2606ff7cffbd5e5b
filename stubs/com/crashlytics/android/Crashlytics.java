// Stand-in for Crashlytics: reported exceptions go to the log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void logException(Throwable e) {
        Log.e("Crashlytics", "logException", e);
    }
}
