/*
 * Robolectric tests that launch MainActivity, drive its three bridges the way index.html would,
 * and check the exact scripts sent back to the page. A shadow WebView records and answers every
 * evaluateJavascript call, and a small content provider serves files to the hand-history picker.
 * Ad tests move the main looper's clock to meet or miss the one-minute spacing, and the import
 * test polls until the reading reports done.
 */
package com.pelmevik.mesapreflop;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/**
 * Installing PageWebView for WebView shadows the activity's own page, so every script the bridges
 * send lands in the scripts list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.PageWebView.class)
public class MainActivityTest {

    /** Records the scripts sent to the page and answers as index.html would. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        /**
         * Holds every script in the order sent; the tests compare filtered slices of it whole, so
         * an extra or missing call fails.
         */
        final List<String> scripts = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // started() is true for the break the page waits on; receive() takes every event.
            if (callback != null) callback.onReceiveValue(
                    script.contains(".started(") || script.contains(".receive(") ? "true" : "null");
        }
    }

    /** A document provider serving the files put in its map, by their last path segment. */
    public static class Documents extends ContentProvider {
        static final Map<String, byte[]> FILES = new HashMap<>();

        @Override public boolean onCreate() {
            return true;
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection,
                                      String[] selectionArgs, String sortOrder) {
            // Only the display name is offered, whatever projection is asked for; it is the file
            // name that appears in the start and error events, such as mesa.txt.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                // The bytes are copied into a temporary file because ParcelFileDescriptor.open
                // needs a real file, which is then opened read-only.
                File file = File.createTempFile("history", null);
                Files.write(file.toPath(), FILES.get(uri.getLastPathSegment()));
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException error) {
                throw new IllegalStateException(error);
            }
        }

        @Override public String getType(Uri uri) {
            return null;
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override public int update(Uri uri, ContentValues values, String selection,
                                    String[] selectionArgs) {
            return 0;
        }
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private PageWebView page;

    @Before
    public void launch() {
        // setup() takes the activity through create, start and resume, so the bridges are
        // registered and index.html is requested before any test runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // setContentView(page) made the WebView the only child of the content frame, so index 0 is
        // the activity's page.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        page = Shadow.extract(webView);
    }

    @After
    public void close() {
        // Ends the lifecycle so onDestroy closes the hand-file reader and destroys the ads and
        // billing controllers after each test.
        controller.pause().stop().destroy();
    }

    @SuppressWarnings("unchecked")
    private <T> T bridge(String name) {
        return (T) page.getJavascriptInterface(name);
    }

    /**
     * Ads scripts start with window.X, and hand-file scripts are wrapped as Boolean(window.X ...);
     * both forms are kept, in send order.
     */
    private List<String> scripts(String object) {
        return page.scripts.stream().filter(s -> s.startsWith("window." + object)
                || s.startsWith("Boolean(window." + object)).collect(Collectors.toList());
    }

    /**
     * For example ads("started", "ad-1") gives window.ModuverisAds &&
     * window.ModuverisAds.started("ad-1"); JSONObject.quote adds the quotes and escapes.
     */
    private static String ads(String call, String token) {
        return "window.ModuverisAds && window.ModuverisAds." + call + "(" + JSONObject.quote(token) + ")";
    }

    /**
     * For example receive("done", "") gives Boolean(window.ModuverisHandFiles &&
     * window.ModuverisHandFiles.receive("done","")), the last script an import sends.
     */
    private static String receive(String event, String value) {
        return "Boolean(window.ModuverisHandFiles && window.ModuverisHandFiles.receive("
                + JSONObject.quote(event) + "," + JSONObject.quote(value) + "))";
    }

    /** Consent, then initialisation on the SDK's own thread, then the preload. */
    private void startAds() throws InterruptedException {
        shadowOf(getMainLooper()).idle();
        // Each thread of that name is joined for up to 5 s; when none exists, the loop does
        // nothing and the two idles alone must suffice.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("Moduveris-AdMob")) thread.join(5000);
        }
        shadowOf(getMainLooper()).idle();
    }

    private void recordActions(AdsController ads, String... kinds) {
        for (String kind : kinds) ads.recordAction(kind);
    }

    @Test
    public void launchLoadsThePageWithTheThreeBridges() throws IOException {
        assertEquals("file:///android_asset/index.html", page.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(page.getJavascriptInterface("AdsBridge") instanceof AdsController);
        assertTrue(page.getJavascriptInterface("PremiumBridge") instanceof BillingController);
        assertTrue(page.getJavascriptInterface("HandFilesBridge") instanceof HandHistoryFiles);
        activity.getAssets().open("index.html").close();
    }

    @Test
    public void breakAfterSixActionsAndAMinuteShowsAnAdThenCompletes() throws Exception {
        AdsController ads = bridge("AdsBridge");
        startAds();
        recordActions(ads, "tables", "study", "tables", "study", "tables", "study");
        // Moves the looper's clock a full 60 s, so the one-minute spacing is met.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60));
        // The break is due, so the ad shows and closes at once, giving started and then complete
        // for ad-1.
        ads.requestBreak("ad-1");
        // The ad restarts the cadence, so the next break is refused at once.
        ads.requestBreak("ad-2");
        assertEquals(Arrays.asList(ads("started", "ad-1"), ads("complete", "ad-1"),
                ads("complete", "ad-2")), scripts("ModuverisAds"));
    }

    @Test
    public void breakRulesCountOnlyTablesAndStudyRefuseEarlyBreaksAndDropBadTokens()
            throws Exception {
        AdsController ads = bridge("AdsBridge");
        startAds();
        // Only five of these count, because options and premium are ignored, so ad-1 below is
        // refused with a bare complete.
        recordActions(ads, "tables", "study", "tables", "study", "tables", "options", "premium");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60));
        ads.requestBreak("ad-1");
        recordActions(ads, "study");
        // The sixth counted action came just before, so ad-2 is due and gives started and
        // complete.
        ads.requestBreak("ad-2");
        // Six more actions, but less than a minute after the last ad.
        recordActions(ads, "tables", "study", "tables", "study", "tables", "study");
        // This is only 59 s after ad-2, so ad-3 is refused even after six new actions.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(59));
        ads.requestBreak("ad-3");
        // ad-x, break-4 and null send no script at all, not even a complete.
        ads.requestBreak("ad-x");
        ads.requestBreak("break-4");
        ads.requestBreak(null);
        assertEquals(Arrays.asList(ads("complete", "ad-1"), ads("started", "ad-2"),
                ads("complete", "ad-2"), ads("complete", "ad-3")), scripts("ModuverisAds"));
    }

    @Test
    public void pageReadyAndPrivacyOptionsTellThePageThatPrivacyIsRequired() throws Exception {
        AdsController ads = bridge("AdsBridge");
        String required = "window.ModuverisAds && window.ModuverisAds.privacyRequired(true)";
        startAds();
        // Starting the ads alone tells the page nothing; the privacy flag waits for pageReady, and
        // showPrivacyOptions sends it again.
        assertTrue(scripts("ModuverisAds").isEmpty());
        ads.pageReady();
        assertEquals(Arrays.asList(required), scripts("ModuverisAds"));

        ads.showPrivacyOptions();
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList(required, required), scripts("ModuverisAds"));
    }

    @Test
    public void premiumStateReachesThePageWithThePurchaseGateInForce() throws Exception {
        BillingController billing = bridge("PremiumBridge");
        // pageReady and openOptions each send one ModuverisPremium update, hence the count of two.
        billing.pageReady();
        billing.openOptions();
        shadowOf(getMainLooper()).idle();
        List<String> updates = scripts("ModuverisPremium");
        assertEquals(2, updates.size());
        String script = updates.get(1);
        // indexOf("update(") + 7 skips the seven characters of update(, and cutting the last
        // character drops the closing parenthesis, which leaves the JSON object.
        JSONObject state = new JSONObject(
                script.substring(script.indexOf("update(") + 7, script.length() - 1));
        assertFalse(state.getBoolean("owned"));
        assertFalse(state.getBoolean("canBuy"));
        assertFalse(state.getBoolean("canRestore"));
        assertEquals("La compra estará disponible desde Google Play.", state.getString("message"));

        // Neither call sends another update or starts an activity while buying is off.
        billing.purchase();
        billing.restore();
        shadowOf(getMainLooper()).idle();
        assertEquals(2, scripts("ModuverisPremium").size());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void importStreamsEachTxtHistoryAndReportsOthersAndCancel() throws Exception {
        Robolectric.setupContentProvider(Documents.class, "test.documents");
        Documents.FILES.put("mesa.txt", "Mano 1\r\nMano 2 ñ\r\n".getBytes(StandardCharsets.UTF_8));
        byte[] text = "Torneo\r\nFin".getBytes(StandardCharsets.UTF_16LE);
        byte[] utf16 = new byte[text.length + 2];
        // 0xFF 0xFE is the UTF-16 little-endian byte order mark, placed before the text so the
        // reader must detect it and drop it.
        utf16[0] = (byte) 0xFF;
        utf16[1] = (byte) 0xFE;
        System.arraycopy(text, 0, utf16, 2, text.length);
        Documents.FILES.put("torneo.txt", utf16);
        Documents.FILES.put("notas.csv", "a,b\n".getBytes(StandardCharsets.UTF_8));

        HandHistoryFiles files = bridge("HandFilesBridge");
        // choose() starts an ACTION_OPEN_DOCUMENT request for a result; the shadow only records
        // it.
        files.choose();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        ClipData picked = ClipData.newRawUri("", Uri.parse("content://test.documents/mesa.txt"));
        picked.addItem(new ClipData.Item(Uri.parse("content://test.documents/torneo.txt")));
        picked.addItem(new ClipData.Item(Uri.parse("content://test.documents/notas.csv")));
        Intent result = new Intent();
        result.setClipData(picked);
        // Delivers the result to onActivityResult, which hands it to
        // HandHistoryFiles.receiveSelection.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, result);
        String done = receive("done", "");
        // The reading finishes asynchronously, so the test idles the looper and sleeps in 10 ms
        // steps, for up to about 5 s, until done arrives.
        for (int i = 0; i < 500 && !page.scripts.contains(done); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Each file gives start, then its text with CRLF turned to LF and a final newline added,
        // then end; the BOM is gone, notas.csv gives only an error, and done comes last.
        assertEquals(Arrays.asList(
                receive("start", "mesa.txt"), receive("chunk", "Mano 1\nMano 2 ñ\n"),
                receive("end", ""),
                receive("start", "torneo.txt"), receive("chunk", "Torneo\nFin\n"),
                receive("end", ""),
                receive("error", "notas.csv"), done), scripts("ModuverisHandFiles"));

        files.choose();
        picker = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled pick with no data sends a cancel event carrying the message for the page.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals(receive("cancel", "Selección cancelada."),
                page.scripts.get(page.scripts.size() - 1));
    }
}
