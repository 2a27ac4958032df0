// Stand-in for Google Mobile Ads (stubs/), which no registry here serves: only what the app calls.
package com.google.android.libraries.ads.mobile.sdk.interstitial;

import android.app.Activity;

/** A ready interstitial. Showing it shows nothing on screen: the ad closes at once. */
public final class InterstitialAd {
    private InterstitialAdEventCallback callback;

    InterstitialAd() {}

    public void setAdEventCallback(InterstitialAdEventCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        // Without a callback nothing happens here, while the SDK still shows the ad.
        if (callback == null) return;
        callback.onAdShowedFullScreenContent();
        callback.onAdDismissedFullScreenContent();
    }
}
