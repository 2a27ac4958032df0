/*
 * Ads become due after six recorded actions and one minute since the last showing; construction
 * counts as a showing, and all times must come from one clock.
 */
package com.pelmevik.mesapreflop;

public final class AdCadence {

    public static final int ACTIONS_PER_AD = 6;
    public static final long MIN_INTERVAL_MS = 60_000L;

    private int actions;
    private long lastShownAt;

    public AdCadence(long now) {
        lastShownAt = now;
    }

    public void recordAction() {
        // Capped, so surplus actions never carry past markShown.
        actions = Math.min(ACTIONS_PER_AD, actions + 1);
    }

    public boolean isDue(long now) {
        return actions >= ACTIONS_PER_AD
                && now - lastShownAt >= MIN_INTERVAL_MS;
    }

    public void markShown(long now) {
        actions = 0;
        lastShownAt = now;
    }
}
