/*
 * Connects a WebView page to interstitial ads in stages: start gathers consent, initialize brings
 * up the SDK on a worker thread, and preload keeps an ad queued. The page reports actions and asks
 * for breaks by token; requestBreak shows an ad only when access, consent, foreground state and
 * AdCadence allow, otherwise it calls ModuverisAds.complete at once. Bridge methods and SDK
 * callbacks post to the UI thread before touching the flags.
 */
package com.pelmevik.mesapreflop;

import android.app.Activity;
import android.os.SystemClock;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.android.libraries.ads.mobile.sdk.MobileAds;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError;
import com.google.android.libraries.ads.mobile.sdk.common.PreloadConfiguration;
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig;
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAd;
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAdEventCallback;
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAdPreloader;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import org.json.JSONObject;

/**
 * Owns Google Mobile Ads on the Activity thread and shows interstitial ads only
 * at break points requested by the WebView page.
 */
public final class AdsController {

    private static final String AD_UNIT_ID = BuildConfig.ADMOB_INTERSTITIAL_ID;

    private final Activity activity;
    private final WebView page;
    private final AdAccess access;
    /**
     * Timing starts at construction, so no ad is due during the first minute.
     */
    private final AdCadence cadence = new AdCadence(SystemClock.elapsedRealtime());

    private ConsentInformation consent;
    private boolean started;
    private boolean initializing;
    private boolean initialized;
    private boolean preloading;
    private boolean pageReady;
    private boolean showing;
    private boolean foreground;
    /**
     * Volatile so the flag set by destroy is seen by any reading thread.
     */
    private volatile boolean destroyed;
    /**
     * Token of the pending break, or null; requestBreak refuses a new break while one is set.
     */
    private String activeToken;

    public AdsController(Activity activity, WebView page, AdAccess access) {
        this.activity = activity;
        this.page = page;
        this.access = access;
    }

    /**
     * Losing access stops the preloader and releases a break not yet on screen so the page stops
     * waiting; a showing ad completes through its dismissal callback.
     */
    public void refreshAccess() {
        if (destroyed) return;
        if (access.allowAdvertisements()) {
            start();
            preload();
        } else {
            if (preloading) {
                InterstitialAdPreloader.destroy(AD_UNIT_ID);
                preloading = false;
            }
            if (!showing && activeToken != null) {
                String token = activeToken;
                activeToken = null;
                complete(token);
            }
        }
        updatePrivacy();
    }

    /**
     * Consent callbacks clear started when access was lost meanwhile, letting a later call start
     * again.
     */
    public void start() {
        if (destroyed || started || !access.allowAdvertisements()) return;
        started = true;
        consent = UserMessagingPlatform.getConsentInformation(activity);
        consent.requestConsentInfoUpdate(
                activity,
                new ConsentRequestParameters.Builder().build(),
                () -> {
                    if (destroyed || !access.allowAdvertisements()) {
                        started = false;
                        return;
                    }
                    // The form appears only when consent requires it; initialization waits for its
                    // result.
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                            activity,
                            formError -> {
                                if (destroyed) return;
                                if (!access.allowAdvertisements()) {
                                    started = false;
                                    updatePrivacy();
                                    return;
                                }
                                updatePrivacy();
                                if (consent.canRequestAds()) initialize();
                            });
                    updatePrivacy();
                },
                formError -> {
                    // Update failed: the consent stored earlier decides whether the SDK may still
                    // initialize.
                    if (destroyed) return;
                    if (!access.allowAdvertisements()) {
                        started = false;
                        updatePrivacy();
                        return;
                    }
                    updatePrivacy();
                    if (consent.canRequestAds()) initialize();
                });
        // Consent from an earlier session may already permit requests, so initialization need not
        // wait; initialize ignores repeat calls.
        if (consent.canRequestAds()) initialize();
    }

    private boolean canRequestAds() {
        return access.allowAdvertisements()
                && consent != null
                && consent.canRequestAds();
    }

    private void initialize() {
        if (destroyed || initializing || initialized || !canRequestAds()) return;
        initializing = true;
        // The SDK starts on a worker thread; its completion posts back to the UI thread and begins
        // preloading.
        new Thread(() -> {
            try {
                InitializationConfig config =
                        new InitializationConfig.Builder(
                                BuildConfig.ADMOB_APP_ID).build();
                MobileAds.initialize(
                        activity.getApplicationContext(),
                        config,
                        status -> activity.runOnUiThread(() -> {
                            if (destroyed) return;
                            initializing = false;
                            initialized = true;
                            preload();
                        }));
            } catch (RuntimeException ignored) {
                // Clearing initializing after a failure lets a later call retry.
                activity.runOnUiThread(() -> initializing = false);
            }
        }, "Moduveris-AdMob").start();
    }

    /**
     * The preloading flag keeps the preloader from starting twice; if start throws it stays false
     * so a later call retries.
     */
    private void preload() {
        if (destroyed || !initialized || preloading || !canRequestAds()) {
            return;
        }
        try {
            InterstitialAdPreloader.start(
                    AD_UNIT_ID,
                    new PreloadConfiguration(
                            new AdRequest.Builder(AD_UNIT_ID).build(),
                            1));
            preloading = true;
        } catch (RuntimeException ignored) {
            preloading = false;
        }
    }

    public void setForeground(boolean foreground) {
        this.foreground = foreground;
    }

    /**
     * Afterwards complete and updatePrivacy send nothing, so a pending break receives no
     * completion.
     */
    public void destroy() {
        destroyed = true;
        activeToken = null;
        if (preloading) {
            InterstitialAdPreloader.destroy(AD_UNIT_ID);
        }
    }

    /**
     * Until the page signals readiness, updatePrivacy sends it nothing.
     */
    @JavascriptInterface public void pageReady() {
        activity.runOnUiThread(() -> {
            pageReady = true;
            updatePrivacy();
        });
    }

    /**
     * Only "tables" and "study" count; actions during a shown ad or without ad access are dropped.
     */
    @JavascriptInterface public void recordAction(String kind) {
        if (!"tables".equals(kind) && !"study".equals(kind)) return;
        activity.runOnUiThread(() -> {
            if (!destroyed && !showing
                    && access.allowAdvertisements()) {
                cadence.recordAction();
            }
        });
    }

    /**
     * Accepts "ad-" plus 1 to 12 digits, e.g. "ad-42"; other tokens get no reply. Each failed
     * check below completes the token at once so the page can go on.
     */
    @JavascriptInterface public void requestBreak(String token) {
        if (token == null || !token.matches("ad-[0-9]{1,12}")) return;
        activity.runOnUiThread(() -> {
            if (destroyed || !foreground || activeToken != null
                    || !preloading || !canRequestAds()
                    || !cadence.isDue(SystemClock.elapsedRealtime())) {
                complete(token);
                return;
            }
            // null means the preloader has no ad ready.
            InterstitialAd ad = InterstitialAdPreloader.pollAd(AD_UNIT_ID);
            if (ad == null) {
                complete(token);
                return;
            }
            // Reserving the token first blocks overlapping breaks and lets cancelBreak withdraw
            // this one.
            activeToken = token;
            // The page must confirm by returning true; JSONObject.quote embeds the token as a
            // script string literal.
            page.evaluateJavascript(
                    "window.ModuverisAds && window.ModuverisAds.started("
                            + JSONObject.quote(token) + ")", result -> {
                // Rechecked because the page answers later: the break may have been cancelled, the
                // app backgrounded or access lost. The result is the script's JSON value, so only
                // the text true passes.
                if (destroyed || !token.equals(activeToken)
                        || !"true".equals(result) || !foreground
                        || !canRequestAds()) {
                    activeToken = null;
                    complete(token);
                    return;
                }
                ad.setAdEventCallback(new InterstitialAdEventCallback() {
                    // Showing and the cadence reset wait until the ad is on screen; the token
                    // check skips a break already released.
                    @Override public void onAdShowedFullScreenContent() {
                        activity.runOnUiThread(() -> {
                            if (!destroyed && token.equals(activeToken)) {
                                showing = true;
                                cadence.markShown(
                                        SystemClock.elapsedRealtime());
                            }
                        });
                    }
                    @Override public void onAdDismissedFullScreenContent() {
                        activity.runOnUiThread(() -> finishAd(token));
                    }
                    @Override public void onAdFailedToShowFullScreenContent(
                            FullScreenContentError error) {
                        activity.runOnUiThread(() -> finishAd(token));
                    }
                });
                // A throwing show ends the break like a dismissal.
                try {
                    ad.show(activity);
                } catch (RuntimeException failed) {
                    finishAd(token);
                }
            });
        });
    }

    /**
     * Stale tokens, such as one withdrawn by cancelBreak, are ignored so a late callback cannot
     * complete a newer break.
     */
    private void finishAd(String token) {
        if (!token.equals(activeToken)) return;
        showing = false;
        activeToken = null;
        complete(token);
    }

    /**
     * The script does nothing when window.ModuverisAds is absent.
     */
    private void complete(String token) {
        if (destroyed) return;
        page.evaluateJavascript(
                "window.ModuverisAds && window.ModuverisAds.complete("
                        + JSONObject.quote(token) + ")", null);
    }

    /**
     * Withdraws a break only before its ad shows; once showing, the dismissal still completes it.
     */
    @JavascriptInterface public void cancelBreak(String token) {
        activity.runOnUiThread(() -> {
            if (!showing && token != null
                    && token.equals(activeToken)) {
                activeToken = null;
            }
        });
    }

    /**
     * true only while ads are allowed and consent reports privacy options as REQUIRED.
     */
    private void updatePrivacy() {
        if (!pageReady || destroyed) return;
        boolean required = access.allowAdvertisements()
                && consent != null
                && consent.getPrivacyOptionsRequirementStatus()
                == ConsentInformation.PrivacyOptionsRequirementStatus
                .REQUIRED;
        page.evaluateJavascript(
                "window.ModuverisAds && window.ModuverisAds."
                        + "privacyRequired(" + required + ")", null);
    }

    /**
     * After the form closes consent may differ, so the SDK is started or the preloader stopped to
     * match.
     */
    @JavascriptInterface public void showPrivacyOptions() {
        activity.runOnUiThread(() -> {
            if (!destroyed && consent != null && foreground
                    && access.allowAdvertisements()) {
                UserMessagingPlatform.showPrivacyOptionsForm(
                        activity,
                        formError -> {
                            if (destroyed) return;
                            updatePrivacy();
                            if (canRequestAds()) {
                                initialize();
                                preload();
                            } else if (preloading) {
                                InterstitialAdPreloader
                                        .destroy(AD_UNIT_ID);
                                preloading = false;
                            }
                        });
            }
        });
    }
}
