package com.lanrinex.longshot;

import com.google.android.gms.ads.InterstitialAd;

/**
 * Shows a full-screen ad when one has finished loading.
 */
public class InterstitialAds {

    /**
     * The ad may be null, or still loading; either way nothing is shown.
     */
    public static void show(InterstitialAd interstitialAd) {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }
}
