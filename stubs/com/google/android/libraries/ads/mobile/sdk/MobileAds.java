// Stand-in for Google Mobile Ads (stubs/), which no registry here serves: only what the app calls.
package com.google.android.libraries.ads.mobile.sdk;

import android.content.Context;

import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig;

public final class MobileAds {
    private MobileAds() {}

    /** There are no adapters to start here, so completion is reported at once. */
    public static void initialize(
            Context context, InitializationConfig config, InitializationListener listener) {
        // Context and config are ignored here, unlike the SDK.
        listener.onInitializationComplete(new InitializationStatus());
    }

    public interface InitializationListener {
        void onInitializationComplete(InitializationStatus status);
    }

    /** What initialize reports when it is done. */
    public static final class InitializationStatus {
        private InitializationStatus() {}
    }
}
