// Stand-in for Play Billing (stubs/), which no registry here serves: only what the app calls. It answers unpaid.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/** A purchase; this stand-in never reports one. */
public final class Purchase {
    private Purchase() {}

    /**
     * Every getter here gives a fixed empty answer; Play Billing reads them from the purchase.
     */
    public List<String> getProducts() {
        return Collections.emptyList();
    }

    public int getPurchaseState() {
        return PurchaseState.UNSPECIFIED_STATE;
    }

    public String getPackageName() {
        return "";
    }

    public String getPurchaseToken() {
        return "";
    }

    public String getOriginalJson() {
        return "";
    }

    public String getSignature() {
        return "";
    }

    public boolean isAcknowledged() {
        return false;
    }

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {}
    }
}
