/*
 * Callers update the flags as ownership and payment state change; until ownership is resolved,
 * allowAdvertisements stays false even when premium is false.
 */
package com.pelmevik.mesapreflop;

/** Decides whether advertisements may be shown, based on Premium ownership and payment state. */
public final class AdAccess {

    private boolean resolved;
    private boolean premium;
    private boolean paymentBusy;

    public AdAccess(boolean resolved) {
        this.resolved = resolved;
    }

    public boolean isPremium() {
        return premium;
    }

    /**
     * Passing resolved as false blocks ads again until ownership is confirmed.
     */
    public void setOwnership(boolean premium, boolean resolved) {
        this.premium = premium;
        this.resolved = resolved;
    }

    public void setPaymentBusy(boolean paymentBusy) {
        this.paymentBusy = paymentBusy;
    }

    public boolean allowAdvertisements() {
        return resolved && !premium && !paymentBusy;
    }
}
