// Stand-in for Play Billing (stubs/), which no registry here serves: only what the app calls. It answers unpaid.
package com.android.billingclient.api;

import java.util.List;

/** A product on sale; this stand-in never offers one. */
public final class ProductDetails {
    private ProductDetails() {}

    /**
     * Fixed empty answers here; Play Billing gives the product's own id and offers.
     */
    public String getProductId() {
        return "";
    }

    public List<OneTimePurchaseOfferDetails> getOneTimePurchaseOfferDetailsList() {
        return null;
    }

    public static final class OneTimePurchaseOfferDetails {
        private OneTimePurchaseOfferDetails() {}

        public Object getRentalDetails() {
            return null;
        }

        public Object getPreorderDetails() {
            return null;
        }

        public String getOfferToken() {
            return "";
        }

        public String getFormattedPrice() {
            return "";
        }
    }
}
