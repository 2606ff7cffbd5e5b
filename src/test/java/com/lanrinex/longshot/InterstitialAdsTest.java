// The interstitial is shown only when one has loaded.
package com.lanrinex.longshot;

import static org.junit.Assert.*;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdsTest {

    /**
     * Test double that skips any real ad loading: the test sets whether it counts as loaded, and
     * each show() call only increments the counter.
     */
    private static class Ad extends InterstitialAd {
        boolean loaded;
        int shown;

        @Override
        public boolean isLoaded() {
            return loaded;
        }

        @Override
        public void show() {
            shown++;
        }
    }

    @Test
    public void showsOnlyALoadedAd() {
        Ad loaded = new Ad();
        loaded.loaded = true;
        Ad loading = new Ad();
        InterstitialAds.show(loaded);
        InterstitialAds.show(loading);
        // A null ad must be accepted without throwing, since any exception fails the test.
        InterstitialAds.show(null);
        // Exactly one show reached the loaded ad, and none reached the unloaded one.
        assertEquals(1, loaded.shown);
        assertEquals(0, loading.shown);
    }
}
