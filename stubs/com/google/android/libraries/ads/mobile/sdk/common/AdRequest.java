// Stand-in for Google Mobile Ads (stubs/), which no registry here serves: only what the app calls.
package com.google.android.libraries.ads.mobile.sdk.common;

/** A request for an ad unit's ads; the stand-in needs nothing more from it. */
public final class AdRequest {
    private AdRequest() {}

    public static final class Builder {
        /**
         * The ad unit id is dropped here.
         */
        public Builder(String adUnitId) {}

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
