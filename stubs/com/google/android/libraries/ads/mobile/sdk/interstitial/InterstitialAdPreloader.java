// Stand-in for Google Mobile Ads (stubs/), which no registry here serves: only what the app calls.
package com.google.android.libraries.ads.mobile.sdk.interstitial;

import com.google.android.libraries.ads.mobile.sdk.common.PreloadConfiguration;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/** Keeps up to each ad unit's buffer of ads ready until the unit is destroyed. */
public final class InterstitialAdPreloader {
    private static final Map<String, PreloadConfiguration> CONFIGS = new HashMap<>();
    private static final Map<String, ArrayDeque<InterstitialAd>> READY = new HashMap<>();

    private InterstitialAdPreloader() {}

    public static synchronized boolean start(String adUnitId, PreloadConfiguration config) {
        CONFIGS.put(adUnitId, config);
        READY.put(adUnitId, new ArrayDeque<>());
        fill(adUnitId);
        return true;
    }

    /** Hands out a ready ad, or null when none is ready or the unit is not started, and readies the next. */
    public static synchronized InterstitialAd pollAd(String adUnitId) {
        ArrayDeque<InterstitialAd> ready = READY.get(adUnitId);
        if (ready == null) return null;
        InterstitialAd ad = ready.poll();
        fill(adUnitId);
        return ad;
    }

    public static synchronized void destroy(String adUnitId) {
        CONFIGS.remove(adUnitId);
        READY.remove(adUnitId);
    }

    /**
     * Fills the buffer at once with new ads, unlike the SDK, which loads them over the network in
     * the background.
     */
    private static void fill(String adUnitId) {
        ArrayDeque<InterstitialAd> ready = READY.get(adUnitId);
        while (ready.size() < CONFIGS.get(adUnitId).bufferSize) ready.add(new InterstitialAd());
    }
}
