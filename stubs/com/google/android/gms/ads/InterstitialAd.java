// Stand-in for the ad SDK's InterstitialAd, which no registry here serves: like the real SDK
// with no ad network, it never has an ad loaded. Only the members this project calls.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * A full-screen ad that is never loaded.
 */
public final class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
