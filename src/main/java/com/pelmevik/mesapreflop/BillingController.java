/*
 * Runs a one-time in-app purchase through the Play Billing library and mirrors the outcome into an
 * AdAccess object and a WebView page. Billing callbacks are moved onto the UI thread through ui(),
 * so their state changes run there and are skipped after destroy. The page calls pageReady,
 * openOptions, purchase and restore through the JavaScript bridge. These lead to connect, refresh
 * (the owned-purchase query) and queryOffer (product details, optionally launching the flow), and
 * each path ends in publish, which pushes a JSON snapshot to the page. The host calls start once,
 * resume and pause to track foreground, and destroy to stop further work.
 */
package com.pelmevik.mesapreflop;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

// One-time Play Billing flow with local receipt storage, reported to the page.
public final class BillingController {
    private static final String PRODUCT_ID = BuildConfig.BILLING_PRODUCT_ID;

    private final Activity activity;
    private final WebView page;
    private final AdAccess access;
    private final Runnable accessChanged;
    private final SharedPreferences storage;
    /**
     * Main-looper handler that carries both 15-second query timeouts and the 30-second
     * acknowledgement retry, so destroy can clear all of them with one call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Purchase tokens with an acknowledgement in flight; add returns false for a token already
     * present, so grant never sends a second acknowledge for the same token while one is
     * outstanding.
     */
    private final Set<String> acknowledging = new HashSet<>();
    /**
     * When false, the constructor never builds the client and the entry points return early, so
     * client stays null; destroy null-checks it for that reason.
     */
    private final boolean configured = false;
    private BillingClient client;
    private boolean destroyed;
    private boolean pageReady;
    private boolean connecting;
    private boolean querying;
    private boolean foreground;
    private boolean busy;
    /**
     * Becomes true once an ownership query or grant has settled; purchase() refuses to start
     * before then, so nobody is offered a purchase before the app knows whether they already own
     * it.
     */
    private boolean resolved;
    private boolean offerAvailable;
    private boolean pending;
    /**
     * Generation counters: each query captures the incremented value, and a reply or timeout whose
     * captured value no longer matches is stale and ignored.
     */
    private int ownershipQuery;
    private int offerQuery;
    /**
     * Bumped by grant and by a pending update; refresh compares it with the value it captured to
     * tell that its result predates a purchase update that arrived meanwhile.
     */
    private long ownershipRevision;
    private String price = "";
    private String message =
            "La compra estará disponible desde Google Play.";

    public BillingController(
            Activity activity, WebView page, AdAccess access, Runnable accessChanged
    ) {
        this.activity = activity;
        this.page = page;
        this.access = access;
        this.accessChanged = accessChanged;
        // Holds the receipt and signature that grant writes; refresh removes both when it finds
        // nothing owned.
        storage = activity.getSharedPreferences("moduveris-purchases", Activity.MODE_PRIVATE);
        if (!configured) return;

        // Purchase updates from launched flows reach purchasesUpdated on the UI thread and are
        // dropped after destroy; enabling pending one-time purchases lets a purchase report the
        // PENDING state handled in refresh and purchasesUpdated.
        client = BillingClient.newBuilder(activity)
                .setListener((result, purchases) -> ui(() -> purchasesUpdated(result, purchases)))
                .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                        .enablePrepaidPlans()
                        .enableOneTimeProducts()
                        .build())
                .build();
    }

    public void start() {
        // Runs before any billing work so the host reflects the current access state even when
        // billing is not configured.
        accessChanged.run();
        if (configured) connect();
    }

    public void resume() {
        foreground = true;
        if (!configured) return;
        // Re-querying ownership on resume picks up a purchase that completed while the activity
        // was paused.
        if (client.isReady()) refresh(false);
        else connect();
    }

    public void pause() {
        foreground = false;
    }

    public void destroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        if (client != null) client.endConnection();
    }

    private void connect() {
        // The connecting flag blocks a second startConnection while one is outstanding; both setup
        // callbacks clear it.
        if (destroyed || !configured || connecting) return;
        if (client.isReady()) {
            refresh(false);
            return;
        }
        connecting = true;
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult setup) {
                ui(() -> {
                    connecting = false;
                    if (setup.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        refresh(false);
                        // Fetches the price too, so canBuy can become true; passing false only
                        // publishes and never launches the flow.
                        queryOffer(false);
                    } else {
                        message = "No se pudo conectar con Google Play. Podés seguir practicando.";
                        publish();
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
                ui(() -> {
                    connecting = false;
                    // Clears offerAvailable so canBuy stays false until a new offer query
                    // succeeds.
                    offerAvailable = false;
                    message = "Conectate a internet y volvé a intentar.";
                    publish();
                });
            }
        });
    }

    private void refresh(boolean showPending) {
        // Only one ownership query runs at a time; a refresh requested meanwhile is dropped, not
        // queued.
        if (querying || !configured || !client.isReady()) return;
        querying = true;
        long revision = ownershipRevision;
        int query = ++ownershipQuery;
        // If the query is still the current one after 15000 ms, the timeout bumps the counter so
        // the late reply is ignored, clears querying and publishes an error.
        Runnable timeout = () -> {
            if (destroyed || query != ownershipQuery || !querying) return;
            ++ownershipQuery;
            querying = false;
            message = "La consulta demoró demasiado. Conectate y tocá Restaurar compra.";
            publish();
        };
        handler.postDelayed(timeout, 15000);
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        client.queryPurchasesAsync(params, (result, purchases) -> ui(() -> {
            // Example: query 3 timed out and moved the counter to 4, so the reply for query 3
            // returns here untouched.
            if (query != ownershipQuery) return;
            handler.removeCallbacks(timeout);
            querying = false;
            // A grant or pending update arrived while this query ran, so its purchase list is
            // older; only the cleared querying flag is published and the newer state stays.
            if (revision != ownershipRevision) {
                publish();
                return;
            }
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                message = "No se pudo comprobar la compra. Conectate y tocá Restaurar compra.";
                publish();
                return;
            }

            // The first verified purchase is granted and ends the scan; otherwise pending or
            // unverified entries for the product are only recorded.
            pending = false;
            boolean unverified = false;
            for (Purchase purchase : purchases) {
                if (!purchase.getProducts().contains(PRODUCT_ID)) continue;
                if (verified(purchase)) {
                    grant(purchase);
                    return;
                }
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    pending = true;
                } else {
                    unverified = true;
                }
            }
            // A purchase exists but fails the checks: the premium flag is kept, ownership is
            // marked unresolved and canBuy stays false, so the user is not offered a second
            // payment.
            if (unverified) {
                resolved = false;
                access.setOwnership(access.isPremium(), false);
                message = "No se pudo verificar la compra. Volvé a intentar desde Google Play.";
                publish();
                return;
            }
            // Nothing owned: ownership is settled as not premium and the stored receipt is
            // cleared. For the message, pending wins, then showPending (passed true by restore and
            // the already-owned path) gets the not-found text, and otherwise the default offer
            // text.
            resolved = true;
            access.setOwnership(false, true);
            storage.edit().remove("receipt").remove("signature").apply();
            message = pending
                    ? "El pago está pendiente. La versión sin anuncios se activa al confirmarse."
                    : showPending
                    ? "No encontramos una compra. Usá la misma cuenta de Google Play con la que pagaste."
                    : "Un solo pago. Todas las funciones sin publicidad.";
            publish();
        }));
    }

    private void queryOffer(boolean launch) {
        // Without a ready client, any purchase in progress ends through finishFlow, which clears
        // busy.
        if (!configured || !client.isReady()) {
            finishFlow("Conectate con Google Play y volvé a intentar.");
            return;
        }
        QueryProductDetailsParams query = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(PRODUCT_ID)
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build()
                )).build();
        // Same generation scheme as refresh; the 15000 ms timeout also clears offerAvailable and
        // ends the flow.
        int offer = ++offerQuery;
        Runnable timeout = () -> {
            if (destroyed || offer != offerQuery) return;
            ++offerQuery;
            offerAvailable = false;
            finishFlow("No se pudo conectar con Google Play. Volvé a intentar.");
        };
        handler.postDelayed(timeout, 15000);

        client.queryProductDetailsAsync(query, (result, products) -> ui(() -> {
            if (offer != offerQuery) return;
            handler.removeCallbacks(timeout);
            // Reset before parsing so that a failed or empty response leaves canBuy false.
            offerAvailable = false;
            ProductDetails product = null;
            ProductDetails.OneTimePurchaseOfferDetails selected = null;
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                for (ProductDetails candidate : products.getProductDetailsList()) {
                    if (!PRODUCT_ID.equals(candidate.getProductId())) continue;
                    List<ProductDetails.OneTimePurchaseOfferDetails> offers =
                            candidate.getOneTimePurchaseOfferDetailsList();
                    if (offers == null) continue;
                    for (ProductDetails.OneTimePurchaseOfferDetails details : offers) {
                        // Skip rentals, preorders and offers without a token or price.
                        if (details.getRentalDetails() != null
                                || details.getPreorderDetails() != null
                                || details.getOfferToken().isEmpty()
                                || details.getFormattedPrice().isEmpty()) {
                            continue;
                        }
                        product = candidate;
                        selected = details;
                        break;
                    }
                }
            }
            // No usable offer: the flow ends and offerAvailable stays false.
            if (selected == null) {
                finishFlow("La compra no está disponible por ahora. Podés seguir usando la app.");
                return;
            }
            price = selected.getFormattedPrice();
            offerAvailable = true;
            if (!launch) {
                publish();
                return;
            }
            // Re-checked because the query was asynchronous: meanwhile the app may have gone to
            // the background, the purchase may have been granted or busy may have been cleared;
            // the empty text keeps the current message.
            if (!foreground || access.isPremium() || !busy) {
                finishFlow("");
                return;
            }
            BillingFlowParams flow = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(product)
                                    .setOfferToken(selected.getOfferToken())
                                    .build()
                    )).build();
            // This result only says whether the purchase sheet opened; the outcome arrives later
            // in purchasesUpdated, and busy stays true until then.
            BillingResult launched = client.launchBillingFlow(activity, flow);
            if (launched.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                handleFailure(launched);
            }
        }));
    }

    private void purchasesUpdated(BillingResult result, List<Purchase> purchases) {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            busy = false;
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    if (!purchase.getProducts().contains(PRODUCT_ID)) continue;
                    if (verified(purchase)) {
                        grant(purchase);
                        return;
                    }
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                        // Bumping the revision makes an in-flight refresh discard its older result
                        // instead of overwriting the pending state.
                        ++ownershipRevision;
                        pending = true;
                        message = "El pago está pendiente. La versión sin anuncios se activa al confirmarse.";
                        publish();
                        return;
                    }
                }
            }
            // An OK update with nothing verified or pending, including a null list, leaves
            // ownership unresolved while keeping the current premium flag.
            resolved = false;
            access.setOwnership(access.isPremium(), false);
            message = "No se pudo verificar la compra. Volvé a intentar desde Google Play.";
            publish();
        } else {
            handleFailure(result);
        }
    }

    private void grant(Purchase purchase) {
        // Bumped first so a concurrent refresh discards its older result.
        ++ownershipRevision;
        pending = false;
        resolved = true;
        busy = false;
        access.setOwnership(true, true);
        storage.edit()
                .putString("receipt", purchase.getOriginalJson())
                .putString("signature", purchase.getSignature())
                .apply();
        message = "Tu versión sin anuncios está activa. Estudio y Tablas, sin publicidad.";
        publish();

        // On failure the token is removed and a refresh runs after 30000 ms if still foreground;
        // that refresh reaches grant again and retries the acknowledgement.
        if (!purchase.isAcknowledged() && acknowledging.add(purchase.getPurchaseToken())) {
            client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build(), result -> ui(() -> {
                acknowledging.remove(purchase.getPurchaseToken());
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    message = "Tu compra está activa. Conectate para terminar la confirmación.";
                    publish();
                    handler.postDelayed(() -> {
                        if (!destroyed && foreground) refresh(false);
                    }, 30000);
                }
            }));
        }
    }

    private void handleFailure(BillingResult result) {
        busy = false;
        // The product is already owned, so ownership is re-queried with the not-found message
        // enabled instead of ending with an error.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            message = "Buscando tu compra…";
            publish();
            refresh(true);
            return;
        }
        finishFlow(result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED
                ? "No se realizó la compra."
                : "No se pudo completar la compra. Volvé a intentar desde Google Play.");
    }

    private void finishFlow(String text) {
        busy = false;
        // An empty text keeps the existing message, for a launch that is abandoned silently.
        if (!text.isEmpty()) message = text;
        publish();
    }

    /**
     * Requires the PURCHASED state, this app's package, the product id, a non-empty token and a
     * signature that verifies against the configured key; a PENDING purchase never passes.
     */
    private boolean verified(Purchase purchase) {
        return purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                && BuildConfig.APPLICATION_ID.equals(purchase.getPackageName())
                && purchase.getProducts().contains(PRODUCT_ID)
                && !purchase.getPurchaseToken().isEmpty()
                && PurchaseSignature.verify(
                        BuildConfig.PLAY_BILLING_PUBLIC_KEY,
                        purchase.getOriginalJson(),
                        purchase.getSignature()
                );
    }

    private void publish() {
        // The host is updated even before the page is ready; only the push to the page waits for
        // pageReady.
        access.setPaymentBusy(busy);
        accessChanged.run();
        if (!pageReady || destroyed) return;
        try {
            JSONObject state = new JSONObject();
            // Example: a pending payment makes canBuy false even with a loaded price; busy also
            // shows while connecting or querying.
            state.put("owned", access.isPremium())
                    .put("busy", busy || connecting || querying)
                    .put("canBuy",
                            configured && resolved && offerAvailable && !pending
                                    && !access.isPremium() && !busy)
                    .put("canRestore", configured && !busy)
                    .put("price", price)
                    .put("message", message);
            // The guard keeps the call harmless if the page has not defined the object; the
            // JSONObject's string form is a valid object literal.
            page.evaluateJavascript(
                    "window.ModuverisPremium && window.ModuverisPremium.update(" + state + ")",
                    null
            );
        } catch (Exception ignored) {
        }
    }

    /**
     * Bridge methods run off the UI thread, so they and every billing callback run through here;
     * destroyed is checked when the action runs, not when it is queued.
     */
    private void ui(Runnable action) {
        activity.runOnUiThread(() -> {
            if (!destroyed) action.run();
        });
    }

    @JavascriptInterface public void pageReady() { ui(() -> { pageReady = true; publish(); }); }

    @JavascriptInterface public void openOptions() {
        ui(() -> {
            // Only while foreground and idle does opening the options reconnect and reload the
            // offer; the state is published either way.
            if (configured && foreground && !busy) {
                connect();
                queryOffer(false);
            }
            publish();
        });
    }

    @JavascriptInterface public void purchase() {
        ui(() -> {
            // A purchase needs resolved ownership with nothing pending or owned; busy stays true
            // until the flow ends, blocking repeat taps.
            if (!configured || !foreground || busy || !resolved || pending || access.isPremium())
                return;
            busy = true;
            message = "Abriendo el pago de Google Play…";
            publish();
            queryOffer(true);
        });
    }

    @JavascriptInterface public void restore() {
        ui(() -> {
            if (!configured || !foreground || busy) return;
            message = "Buscando tu compra en Google Play…";
            publish();
            // When disconnected, connect's setup callback performs the refresh, but with the
            // default message rather than the not-found one.
            if (client.isReady()) refresh(true);
            else connect();
        });
    }
}
