// Stand-in for Google Mobile Ads (stubs/), which no registry here serves: only what the app calls.
package com.google.android.libraries.ads.mobile.sdk.common;

/** Why a full-screen ad could not be shown. */
public final class FullScreenContentError {
    private FullScreenContentError() {}
}
