package com.galrenex.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import host.HostPrintManager;
import host.HostWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

/** The jobs, each run through MainActivity as Robolectric's phone starts it. */
@RunWith(RobolectricTestRunner.class)
public class PalShopTest {

    private static final String SITE = "http://localhost:8080";
    private static final String NONCE = "0123456789abcdef";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private HostWebView host;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        host = Shadow.extract(webView);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void load(String url) {
        webView.loadUrl(url);
        idle();
    }

    private String lastScript() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    private void back() {
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
    }

    // ---- Start -----------------------------------------------------------------

    @Test
    public void startLoadsTheSiteWithTheBridgesAndTheAppPlugin() {
        assertEquals(SITE, shadowOf(webView).getLastLoadedUrl());
        assertTrue(host.pageObject(PalDownloads.JS_NAME) instanceof PalDownloads.JsBridge);
        assertTrue(host.pageObject(PalPrint.JS_NAME) instanceof PalPrint.JsBridge);
        assertTrue(host.pageObject(PalShell.JS_NAME) instanceof PalShell.JsBridge);
        assertEquals("com.capacitorjs.plugins.app.AppPlugin",
            activity.getBridge().getPlugin("App").getInstance().getClass().getName());
    }

    // ---- Downloads -------------------------------------------------------------

    private ShadowDownloadManager downloadManager() {
        return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    @Test
    public void siteDownloadGoesToDownloadManagerWithCookiesAndUserAgent() {
        CookieManager.getInstance().setCookie(SITE, "cart=42");
        webView.getSettings().setUserAgentString("PalShopTest/1");
        host.serveDownload(SITE + "/invoice?id=7", "attachment; filename=\"invoice-7.pdf\"", "application/pdf", 900);

        assertEquals(1, downloadManager().getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloadManager().getRequest(0));
        assertEquals(Uri.parse(SITE + "/invoice?id=7"), request.getUri());
        assertEquals("invoice-7.pdf", request.getTitle());
        assertTrue(request.getDestination().getPath().endsWith(Environment.DIRECTORY_DOWNLOADS + "/invoice-7.pdf"));
        assertEquals("[Pair{Cookie cart=42}, Pair{User-Agent PalShopTest/1}]", request.getRequestHeaders().toString());
    }

    @Test
    public void inPageFileIsSavedIntoDownloadsThroughTheHook() {
        assertEquals(PalDownloads.HOOK, lastScript());
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        resolver.registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), saved);

        save("../../orders/report.csv", "a,b\n1,2");
        idle();

        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("report.csv", values.getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertEquals("text/csv", values.getAsString(MediaStore.Downloads.MIME_TYPE));
        assertEquals("a,b\n1,2", saved.toString());
    }

    private void save(String name, String content) {
        ((PalDownloads.JsBridge) host.pageObject(PalDownloads.JS_NAME))
            .save(name, "text/csv", Base64.encodeToString(content.getBytes(), Base64.DEFAULT));
    }

    @Test
    public void downloadsAreRefusedOffTheSiteWithoutAServerOrStorageAndForBlobUrls() throws Exception {
        host.serveDownload("blob:" + SITE + "/5d1c", null, "text/csv", 3);
        assertEquals(0, downloadManager().getRequestCount());

        load("https://elsewhere.example/");
        save("other.csv", "x");
        idle();
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());

        load(SITE);
        PalDownloads noServer = new PalDownloads(activity, webView, (granted, denied) -> granted.run());
        noServer.attachBeforeLoad(null);
        ((PalDownloads.JsBridge) shadowOf(webView).getJavascriptInterface(PalDownloads.JS_NAME))
            .save("x.csv", "text/csv", "eA==");
        idle();
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());

        // Android 9: WRITE_EXTERNAL_STORAGE is asked for and refused.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            host.serveDownload(SITE + "/a.pdf", null, "application/pdf", 3);
            refuseStorage();
            save("b.csv", "x");
            idle();
            refuseStorage();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(0, downloadManager().getRequestCount());
        assertFalse(new File(downloads, "b.csv").exists());
    }

    private void refuseStorage() {
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        idle();
    }

    // ---- Print -----------------------------------------------------------------

    private String print(String confirmation) {
        String job = ((PalPrint.JsBridge) host.pageObject(PalPrint.JS_NAME)).print("Order\n 42", NONCE);
        idle();
        if (confirmation != null) {
            assertEquals(PalPrint.confirmScript(NONCE), lastScript());
            shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(confirmation);
            idle();
        }
        return job;
    }

    private static String done(String job, String status) {
        return "window.__palPrintDone&&window.__palPrintDone('" + job + "','" + status + "');";
    }

    @Test
    public void printRunsThroughTheDialogAndReportsTheOutcome() {
        String job = print("true");
        assertEquals(done(job, "printed"), lastScript());

        HostPrintManager.cancelNextDialog = true;
        job = print("true");
        assertEquals(done(job, "cancelled"), lastScript());
    }

    @Test
    public void printRefusesBadNoncesOtherOriginsUnconfirmedAndSecondJobs() {
        PalPrint.JsBridge page = (PalPrint.JsBridge) host.pageObject(PalPrint.JS_NAME);
        assertEquals("", page.print("x", "SHORT"));

        String job = print("false");
        assertEquals(done(job, "refused"), lastScript());

        load("https://elsewhere.example/");
        job = print(null);
        assertEquals(done(job, "refused"), lastScript());

        load(SITE);
        job = page.print("first", NONCE);
        assertEquals("", page.print("second", NONCE));
        // A job that never reported closing is reclaimed once stale.
        PalPrint printer = ReflectionHelpers.getField(activity, "printer");
        ReflectionHelpers.setField(printer, "currentSince", System.currentTimeMillis() - 11 * 60 * 1000L);
        assertFalse(page.print("third", NONCE).isEmpty());
    }

    @Test
    public void printTitlesAndOrigins() {
        assertEquals("Order 42", PalPrint.cleanTitle("  Order\n\t 42 "));
        assertEquals("Print", PalPrint.cleanTitle(" \u0000 "));
        assertEquals("x".repeat(79), PalPrint.cleanTitle("x".repeat(79) + " y"));
        assertEquals("https://shop.example:8443", PalPrint.originOf("HTTPS://Shop.Example:8443/cart?x=1"));
        assertNull(PalPrint.originOf("blob:nothing"));
        assertEquals("https://localhost", PalPrint.appOrigin(null, "HTTPS", "LocalHost"));
        assertEquals(SITE, PalPrint.appOrigin(SITE + "/a", "https", "localhost"));
        assertNull(PalPrint.appOrigin("", "https", ""));
    }

    // ---- Shell info ------------------------------------------------------------

    @Test
    public void shellInfoAnswersTheShellsVersions() {
        String info = ((PalShell.JsBridge) host.pageObject(PalShell.JS_NAME)).info();
        assertTrue(info, info.matches("\\{\"v\":1,\"docStart\":(true|false),\"webview\":\"131\\.0\\.6778\\.200\",\"apk\":1}"));
    }

    @Test
    public void shellEscapesAndFallsBack() {
        assertEquals("a\\\"b\\\\c\\u000a\\u2028", PalShell.escape("a\"b\\c\n\u2028"));
        assertEquals(64, PalShell.escape("v".repeat(100)).length());
        assertEquals("{}", PalShell.safe(() -> null));
        assertEquals("{}", PalShell.safe(() -> {
            throw new IllegalStateException();
        }));
    }

    // ---- Error page, Back ------------------------------------------------------

    @Test
    public void liveSiteAfterTheErrorPageClearsHistory() {
        load(SITE + "/cart");
        assertFalse(shadowOf(webView).wasClearHistoryCalled());
        load(activity.getBridge().getErrorUrl());
        load(SITE);
        assertTrue(shadowOf(webView).wasClearHistoryCalled());
        assertFalse(webView.canGoBack());
    }

    @Test
    public void backStepsThroughHistoryThenMovesTheTaskBack() {
        load(SITE + "/cart");
        back();
        assertEquals(SITE, webView.getUrl());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        back();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void backOnTheErrorPageLeavesTheApp() {
        load(activity.getBridge().getErrorUrl());
        back();
        assertEquals(0, shadowOf(webView).getGoBackInvocations());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void backGoesToTheWebAppsListener() throws Exception {
        load(SITE + "/cart");
        MessageHandler bridge = (MessageHandler) host.pageObject("androidBridge");
        bridge.postMessage("{\"callbackId\":\"7\",\"pluginId\":\"App\",\"methodName\":\"addListener\","
            + "\"options\":{\"eventName\":\"backButton\"}}");
        CountDownLatch registered = new CountDownLatch(1);
        activity.getBridge().execute(registered::countDown);
        assertTrue(registered.await(5, TimeUnit.SECONDS));

        back();
        assertEquals("window.Capacitor.triggerEvent(\"backbutton\", \"document\")", lastScript());
        assertEquals(0, shadowOf(webView).getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
    }

    // ---- Teardown --------------------------------------------------------------

    @Test
    public void afterDestroyPostedResultsNoLongerReachTheWebView() {
        ((PalPrint.JsBridge) host.pageObject(PalPrint.JS_NAME)).print("x", NONCE);
        idle();
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        save("late.csv", "x");
        controller.destroy();
        idle();
        assertEquals(PalPrint.confirmScript(NONCE), lastScript());
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
    }
}
