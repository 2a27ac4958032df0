// Stand-in for Google Mobile Ads (stubs/), which no registry here serves: only what the app calls.
package com.google.android.libraries.ads.mobile.sdk.common;

/** The request to preload with, and how many ads to keep ready. */
public final class PreloadConfiguration {
    public final AdRequest request;
    public final int bufferSize;

    public PreloadConfiguration(AdRequest request, int bufferSize) {
        this.request = request;
        this.bufferSize = bufferSize;
    }
}
