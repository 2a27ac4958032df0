// Stand-in for Google Mobile Ads (stubs/), which no registry here serves: only what the app calls.
package com.google.android.libraries.ads.mobile.sdk.common;

/** How many ads to keep ready for the request. */
public final class PreloadConfiguration {
    public final int bufferSize;

    /**
     * The request is dropped here, unlike the SDK.
     */
    public PreloadConfiguration(AdRequest request, int bufferSize) {
        this.bufferSize = bufferSize;
    }
}
