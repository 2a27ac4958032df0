// Stand-in for Google Mobile Ads (stubs/), which no registry here serves: only what the app calls.
package com.google.android.libraries.ads.mobile.sdk.common;

public final class AdRequest {
    final String adUnitId;

    private AdRequest(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static final class Builder {
        private final String adUnitId;

        public Builder(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public AdRequest build() {
            return new AdRequest(adUnitId);
        }
    }
}
