// Stand-in for Google Mobile Ads (stubs/), which no registry here serves: only what the app calls.
package com.google.android.libraries.ads.mobile.sdk.initialization;

/** The app's settings for initialize; the stand-in needs nothing more from them. */
public final class InitializationConfig {
    private InitializationConfig() {}

    public static final class Builder {
        /**
         * The application id is dropped here, unlike the SDK.
         */
        public Builder(String applicationId) {}

        public InitializationConfig build() {
            return new InitializationConfig();
        }
    }
}
