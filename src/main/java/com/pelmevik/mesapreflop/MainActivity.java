/*
 * Sets up the app's one screen: a WebView with JavaScript on, loading the bundled index.html, with
 * three Java objects exposed to it as AdsBridge, PremiumBridge and HandFilesBridge. The ads and
 * billing controllers share one AdAccess, and billing is handed ads::refreshAccess so it can make
 * the ads side re-read that access. The lifecycle callbacks then pass foreground state, the
 * document picker's result and teardown on to the three objects.
 */
package com.pelmevik.mesapreflop;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

// The app's only screen: the WebView page, joined to the ads, Premium and hand-history bridges.
public final class MainActivity extends Activity {
    private AdsController ads;
    private BillingController billing;
    private HandHistoryFiles handFiles;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView page = new WebView(this);
        page.getSettings().setJavaScriptEnabled(true);
        setContentView(page);

        // Billing is the only thing that resolves ownership; without its key there is none to wait for.
        AdAccess access = new AdAccess(BuildConfig.PLAY_BILLING_PUBLIC_KEY.isEmpty());
        ads = new AdsController(this, page, access);
        billing = new BillingController(this, page, access, ads::refreshAccess);
        handFiles = new HandHistoryFiles(this, page);
        // The page keeps window.ModuverisAds, ModuverisPremium and ModuverisHandFiles for the
        // callbacks, so the bridges take other names.
        page.addJavascriptInterface(ads, "AdsBridge");
        page.addJavascriptInterface(billing, "PremiumBridge");
        page.addJavascriptInterface(handFiles, "HandFilesBridge");
        page.loadUrl("file:///android_asset/index.html");
        billing.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ads.setForeground(true);
        billing.resume();
    }

    @Override
    protected void onPause() {
        ads.setForeground(false);
        billing.pause();
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result goes to HandHistoryFiles with its codes; the tests show a
        // RESULT_CANCELED result here becoming a cancel event for the page.
        handFiles.receiveSelection(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        handFiles.close();
        ads.destroy();
        billing.destroy();
        super.onDestroy();
    }
}
