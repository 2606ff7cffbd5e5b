// Stand-in for the mobile ads SDK's InterstitialAd: it never loads, so it is never shown.
package com.google.android.gms.ads;

import android.util.Log;

public class InterstitialAd {

    public boolean isLoaded() {
        return false;
    }

    public void show() {
        Log.i("InterstitialAd", "show");
    }
}
