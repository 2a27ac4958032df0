// Stand-in for the User Messaging Platform (stubs/), which no registry here serves: only what the app calls.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** One ConsentInformation per app; its forms close at once, with no error. */
public final class UserMessagingPlatform {
    private static Context application;
    private static ConsentInformation information;

    private UserMessagingPlatform() {}

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        if (application != context.getApplicationContext()) {
            application = context.getApplicationContext();
            information = new ConsentInformation();
        }
        return information;
    }

    /**
     * Never shows a form, even where UMP would; the activity is unused.
     */
    public static void loadAndShowConsentFormIfRequired(
            Activity activity, OnConsentFormDismissedListener listener) {
        dismiss(listener);
    }

    /**
     * UMP would display its privacy options form here.
     */
    public static void showPrivacyOptionsForm(
            Activity activity, OnConsentFormDismissedListener listener) {
        dismiss(listener);
    }

    private static void dismiss(OnConsentFormDismissedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormDismissed(null));
    }

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
