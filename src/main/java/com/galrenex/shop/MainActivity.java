package com.galrenex.shop;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.CapConfig;

public class MainActivity extends BridgeActivity {

    private static final String TAG = "PalShop";

    private PalDownloads downloads;
    private PalPrint printer;

    // True after the bundled error page was shown, so its history entry can be
    // cleared once the live site loads again.
    private boolean errorPageShown = false;

    // Storage permission for downloads on Android 6 to 9. Android 10+ needs no
    // runtime permission here.
    private Runnable pendingStorageGranted;
    private Runnable pendingStorageDenied;
    /**
     * The callback is registered at field initialisation because registerForActivityResult must
     * run before the activity is started; registering later throws.
     */
    private final ActivityResultLauncher<String> legacyStoragePermission =
        registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
            // A null or false result counts as refusal, so the denied path runs whenever the grant
            // is not explicitly true.
            Runnable action = Boolean.TRUE.equals(granted) ? pendingStorageGranted : pendingStorageDenied;
            // Both slots are cleared before the action runs, so an action that asks for storage
            // again starts a new request instead of being refused as pending.
            pendingStorageGranted = null;
            pendingStorageDenied = null;
            if (action != null) action.run();
        });

    @Override
    protected void load() {
        // Attach the JS bridges before the WebView loads. Each step is isolated so
        // a failure here never prevents the app from starting.
        try {
            // Each bridge looks the WebView up on its own, so a failed lookup or constructor in
            // one block leaves the others able to attach.
            android.webkit.WebView webView = findViewById(com.getcapacitor.android.R.id.webview);
            if (webView != null) {
                PalDownloads download = new PalDownloads(this, webView, this::withLegacyStorage);
                // The download bridge is given the configured server URL before super.load(),
                // which is when the WebView starts loading.
                download.attachBeforeLoad(CapConfig.loadDefault(this).getServerUrl());
                downloads = download;
            }
        } catch (Throwable t) {
            android.util.Log.w(TAG, "download bridge not attached", t);
            downloads = null;
        }
        // Printing (PalPrint), restricted to the app's own origin.
        try {
            android.webkit.WebView webView = findViewById(com.getcapacitor.android.R.id.webview);
            if (webView != null) {
                CapConfig printCfg = CapConfig.loadDefault(this);
                PalPrint print = new PalPrint(
                    this,
                    webView,
                    PalPrint.appOrigin(printCfg.getServerUrl(), printCfg.getAndroidScheme(), printCfg.getHostname())
                );
                print.attachBeforeLoad();
                printer = print;
            }
        } catch (Throwable t) {
            android.util.Log.w(TAG, "print bridge not attached", t);
            printer = null;
        }
        // PalShell: the queryable shell info channel (window.PalShell.info()).
        try {
            android.webkit.WebView webView = findViewById(com.getcapacitor.android.R.id.webview);
            if (webView != null) {
                new PalShell(this).attachBeforeLoad(webView);
            }
        } catch (Throwable t) {
            android.util.Log.w(TAG, "shell bridge not attached", t);
        }

        // The JS interfaces must be added before this call; objects added after a page starts
        // loading are only visible from the next page load.
        super.load();
    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Register the native download listener on the WebView. After super.onCreate
        // the BridgeActivity has created `bridge`; guard every step so nothing here
        // can crash startup.
        try {
            // downloads is still null here if its bridge failed in load(), in which case no
            // listener or hook is installed.
            if (bridge != null && downloads != null) {
                final PalDownloads download = downloads;
                android.webkit.WebView webview = bridge.getWebView();
                webview.setDownloadListener(download);
                // Inject the download hook once the page loads.
                bridge.addWebViewListener(
                    new com.getcapacitor.WebViewListener() {
                        @Override
                        public void onPageLoaded(android.webkit.WebView view) {
                            // The hook is injected again on every page load, since each navigation
                            // starts with a fresh JavaScript context.
                            download.injectHook(view);
                        }
                    }
                );
            }
        } catch (Throwable t) {
            android.util.Log.w(TAG, "download listener not installed", t);
        }
        try {
            installErrorPageHistoryCleanup();
        } catch (Throwable t) {
            android.util.Log.w(TAG, "error page history cleanup not installed", t);
        }
        try {
            installBackHandler();
        } catch (Throwable t) {
            android.util.Log.w(TAG, "back handler not installed", t);
        }
    }

    // Capacitor App plugin id and its back-button event name.
    private static final String APP_PLUGIN_ID = "App";
    private static final String APP_BACK_EVENT = "backButton";

    /**
     * Once the live site loads again after Capacitor's bundled error page, clear
     * the WebView history so Back cannot return to the error page.
     */
    private void installErrorPageHistoryCleanup() {
        if (bridge == null) return;
        bridge.addWebViewListener(
            new com.getcapacitor.WebViewListener() {
                @Override
                public void onPageLoaded(android.webkit.WebView view) {
                    try {
                        String finishedUrl = view.getUrl();
                        // Error page and live site are checked in this order, so a URL that
                        // matches both is treated as the error page.
                        if (isErrorPage(finishedUrl)) {
                            errorPageShown = true;
                        } else if (errorPageShown && isLiveSite(finishedUrl)) {
                            errorPageShown = false;
                            // Clearing history here drops the error page entry, so Back from the
                            // live site cannot return to it.
                            view.clearHistory();
                        }
                    } catch (Throwable t) {
                        android.util.Log.w(TAG, "history cleanup", t);
                    }
                }
            }
        );
    }

    // True if the URL belongs to the live site origin Capacitor is loading.
    private boolean isLiveSite(String url) {
        String server = bridge != null ? bridge.getServerUrl() : null;
        String origin = PalPrint.originOf(server);
        if (url == null || origin == null) return false;
        String lower = url.toLowerCase();
        return lower.equals(origin) || lower.startsWith(origin + "/");
    }

    /** True if the URL is Capacitor's configured error page. */
    private boolean isErrorPage(String url) {
        String errorUrl = bridge != null ? bridge.getErrorUrl() : null;
        // A prefix match, so the error page still counts with a query string or fragment appended.
        return url != null && errorUrl != null && url.startsWith(errorUrl);
    }

    /**
     * Back handling: if the web app listens for backButton, hand Back on to the
     * next dispatcher callback; on the error page leave the app; otherwise step
     * back in the WebView history, and when there is none move the task to the
     * background (or finish if that fails).
     */
    private void installBackHandler() {
        getOnBackPressedDispatcher().addCallback(
            this,
            new androidx.activity.OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    try {
                        // Disable ourselves around the dispatch so the next callback
                        // (Capacitor's) receives Back, then re-enable.
                        if (webListensForBack()) {
                            // While this callback is enabled the dispatcher would call it again,
                            // which would recurse; disabling it lets the dispatch reach the next
                            // enabled callback.
                            setEnabled(false);
                            try {
                                getOnBackPressedDispatcher().onBackPressed();
                            } finally {
                                setEnabled(true);
                            }
                            return;
                        }

                        android.webkit.WebView webview = bridge != null
                            ? bridge.getWebView()
                            : null;

                        if (webview != null && isErrorPage(webview.getUrl())) {
                            // Back on the error page leaves the app rather than stepping into
                            // history that may lead back to the failed load.
                            if (!moveTaskToBack(true)) finish();
                            return;
                        }

                        if (webview != null && webview.canGoBack()) {
                            webview.goBack();
                            return;
                        }
                    } catch (Throwable t) {
                        android.util.Log.w(TAG, "back press", t);
                    }
                    // Reached when there is no history, no WebView, or an exception was logged;
                    // moveTaskToBack returns false if the task could not be moved, and finish is
                    // used then.
                    if (!moveTaskToBack(true)) finish();
                }
            }
        );
    }

    /**
     * True when the web app has a JS 'backButton' listener on the App plugin.
     * Calls the plugin's non-public hasListeners reflectively; any failure
     * reports false.
     */
    private boolean webListensForBack() {
        try {
            com.getcapacitor.PluginHandle handle = bridge != null
                ? bridge.getPlugin(APP_PLUGIN_ID)
                : null;
            com.getcapacitor.Plugin plugin = handle != null ? handle.getInstance() : null;
            if (plugin == null) return false;
            // getDeclaredMethod finds hasListeners on Plugin itself whatever its visibility; if
            // the method is renamed or removed this throws and Back falls through to native
            // handling.
            java.lang.reflect.Method hasListeners = com.getcapacitor.Plugin.class.getDeclaredMethod(
                "hasListeners",
                String.class
            );
            hasListeners.setAccessible(true);
            return Boolean.TRUE.equals(hasListeners.invoke(plugin, APP_BACK_EVENT));
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public void onDestroy() {
        // Stop the bridges, then let the base activity tear the WebView down.
        if (downloads != null) downloads.shutdown();
        // shutdown only sets a flag; callbacks already posted to the main thread check it and skip
        // the WebView.
        if (printer != null) printer.shutdown();
        super.onDestroy();
    }

    /**
     * Run {@code onGranted} once legacy storage access is available. On Android
     * 10+, below Android 6, and whenever WRITE_EXTERNAL_STORAGE is already granted
     * it runs immediately; otherwise the permission is requested at runtime and
     * {@code onDenied} runs on refusal.
     */
    private void withLegacyStorage(Runnable onGranted, Runnable onDenied) {
        // Runtime permissions exist from API 23 (M); from API 29 (Q) writing downloads needs no
        // WRITE_EXTERNAL_STORAGE.
        boolean needsProbe = VERSION.SDK_INT < VERSION_CODES.Q && VERSION.SDK_INT >= VERSION_CODES.M;
        if (!needsProbe || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            onGranted.run();
            return;
        }
        // A previous request is still awaiting a result - refuse this one rather
        // than overwriting its callbacks.
        if (pendingStorageGranted != null) {
            // Only one request can be pending; a second caller is denied at once rather than
            // replacing the first caller's callbacks, which would then never run.
            onDenied.run();
            return;
        }
        pendingStorageGranted = onGranted;
        pendingStorageDenied = onDenied;
        try {
            legacyStoragePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } catch (Throwable t) {
            pendingStorageGranted = null;
            pendingStorageDenied = null;
            onDenied.run();
        }
    }
}
