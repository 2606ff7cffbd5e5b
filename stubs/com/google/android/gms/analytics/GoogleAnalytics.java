// Stand-in for Google Analytics' GoogleAnalytics: it hands out trackers that write to the log.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static final GoogleAnalytics instance = new GoogleAnalytics();

    private GoogleAnalytics() {
    }

    public static GoogleAnalytics getInstance(Context context) {
        return instance;
    }

    /** The configuration resource id is accepted and not read. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
