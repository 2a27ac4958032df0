// Stand-in for Play Billing (stubs/), which no registry here serves: only what the app calls. It answers unpaid.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult result);

    void onBillingServiceDisconnected();
}
