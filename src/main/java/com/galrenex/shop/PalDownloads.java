package com.galrenex.shop;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.function.BiConsumer;

/**
 * Native downloads for the WebView.
 *
 * As the WebView's {@link DownloadListener}, an http(s) download is handed to
 * Android's {@link DownloadManager} with the page's cookies and user agent.
 * Files that only exist in the page ({@code blob:} and {@code data:} links) are
 * caught by the hook that {@link #injectHook(WebView)} puts into each page and
 * reach {@code window.PalDownloads.save(name, type, base64)}, which saves them
 * while the WebView shows the app's own origin. Both save into the public
 * Downloads folder once the storage gate grants.
 */
public class PalDownloads implements DownloadListener {

    private static final String TAG = "PalDownloads";
    /**
     * The bridge's window name and the name the HOOK script calls. The script cuts a data URL at
     * its comma, so "data:text/csv;base64,YSxi" hands over "YSxi".
     */
    static final String JS_NAME = "PalDownloads";

    /**
     * Installed once per page: an {@code <a download>} click on a blob: or data: link is read in
     * the page and handed to the bridge, for links in the document and for detached ones alike.
     */
    static final String HOOK = "(function(){if(window.__palDownloadsHook)return;window.__palDownloadsHook=true;"
        + "function grab(a){if(!a||!a.hasAttribute('download')||!window." + JS_NAME + "||!/^(blob|data):/i.test(a.href))return false;"
        + "var name=a.getAttribute('download')||'download';"
        + "fetch(a.href).then(function(r){return r.blob();}).then(function(b){var f=new FileReader();"
        + "f.onload=function(){var s=String(f.result);window." + JS_NAME + ".save(name,b.type||'',s.substring(s.indexOf(',')+1));};"
        + "f.readAsDataURL(b);});return true;}"
        + "document.addEventListener('click',function(e){var a=e.target&&e.target.closest?e.target.closest('a'):null;"
        + "if(grab(a))e.preventDefault();},true);"
        + "var click=HTMLAnchorElement.prototype.click;"
        + "HTMLAnchorElement.prototype.click=function(){if(!grab(this))click.call(this);};})();";

    private final Activity activity;
    private final WebView webView;
    // Runs the first action once storage may be written, else the second.
    private final BiConsumer<Runnable, Runnable> storage;
    private final Handler main = new Handler(Looper.getMainLooper());

    // Origin of the configured server URL; null refuses every in-page save.
    private String allowedOrigin = null;

    /**
     * Volatile because it is read on the JavaScript bridge thread as well as on the main thread.
     */
    private volatile boolean destroyed = false;

    PalDownloads(Activity activity, WebView webView, BiConsumer<Runnable, Runnable> storage) {
        this.activity = activity;
        this.webView = webView;
        this.storage = storage;
    }

    /** Attach the JS interface for the app's origin. Called once the WebView exists, before the load. */
    void attachBeforeLoad(String serverUrl) {
        allowedOrigin = PalPrint.originOf(serverUrl);
        // A page only sees interfaces added before its load started, so this must run before the
        // URL is loaded.
        webView.addJavascriptInterface(new JsBridge(), JS_NAME);
    }

    /** Put the download hook into the page that has just loaded. Main thread. */
    void injectHook(WebView view) {
        if (!destroyed) view.evaluateJavascript(HOOK, null);
    }

    void shutdown() {
        // The bridge, savePageFile and injectHook all check this, so saves already posted to the
        // main thread are dropped as well.
        destroyed = true;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // blob: and data: URLs only exist in the page; DownloadManager can't fetch them, the hook does.
        if (!URLUtil.isNetworkUrl(url)) {
            Log.i(TAG, "not a network URL: left to the page hook");
            return;
        }
        // For example, the disposition attachment; filename="invoice-7.pdf" gives invoice-7.pdf
        // whatever the URL path is.
        String name = URLUtil.guessFileName(url, contentDisposition, mimetype);
        // Nothing is queued until the gate grants, and a refusal only logs.
        storage.accept(
            () -> enqueue(url, userAgent, mimetype, name),
            () -> Log.w(TAG, "download refused: no storage permission for " + name)
        );
    }

    private void enqueue(String url, String userAgent, String mimetype, String name) {
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setMimeType(mimetype);
            // DownloadManager fetches outside the WebView, so the page's cookies and user agent
            // are copied in. A null here means no cookie for the URL, and then no header is sent.
            String cookies = CookieManager.getInstance().getCookie(url);
            if (cookies != null) request.addRequestHeader("Cookie", cookies);
            if (userAgent != null) request.addRequestHeader("User-Agent", userAgent);
            request.setTitle(name);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            dm.enqueue(request);
            Log.i(TAG, "download queued: " + name);
        } catch (Throwable t) {
            Log.e(TAG, "could not queue the download " + name, t);
        }
    }

    /** The page's save, run on the main thread: origin check, then the storage gate. */
    private void savePageFile(String name, String mimeType, byte[] bytes) {
        try {
            // A save posted before shutdown can run after it, and this drops it.
            if (destroyed) return;
            // The check uses the URL the WebView shows now, since the page may have navigated.
            String currentOrigin = PalPrint.originOf(webView.getUrl());
            // A missing server URL, or a page with no origin such as blob:, never matches, so the
            // save is refused.
            if (allowedOrigin == null || !allowedOrigin.equals(currentOrigin)) {
                Log.w(TAG, "save refused for a page outside the app's site");
                return;
            }
            // Only the last segment is kept, so "../../orders/report.csv" saves as report.csv
            // inside Downloads.
            String file = plainName(name);
            storage.accept(
                () -> write(file, mimeType, bytes),
                () -> Log.w(TAG, "save refused: no storage permission for " + file)
            );
        } catch (Throwable t) {
            Log.e(TAG, "could not save " + name, t);
        }
    }

    /** Writes into the public Downloads folder: MediaStore from Android 10, the directory before. */
    private void write(String file, String mimeType, byte[] bytes) {
        try {
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, file);
                if (mimeType != null && !mimeType.isEmpty()) values.put(MediaStore.Downloads.MIME_TYPE, mimeType);
                ContentResolver resolver = activity.getContentResolver();
                out = resolver.openOutputStream(resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                dir.mkdirs();
                out = new FileOutputStream(new File(dir, file));
            }
            // Closes the stream whichever branch opened it, even when the write fails.
            try (OutputStream o = out) {
                o.write(bytes);
            }
            Log.i(TAG, "saved into Downloads: " + file);
        } catch (Throwable t) {
            Log.e(TAG, "could not save " + file, t);
        }
    }

    /** The last path segment of a page's file name; {@code "download"} when nothing plain is left. */
    static String plainName(String raw) {
        // Cuts at whichever separator comes last, / or \. With neither, lastIndexOf gives -1 and
        // the whole trimmed name is kept.
        String name = raw == null ? "" : raw.substring(Math.max(raw.lastIndexOf('/'), raw.lastIndexOf('\\')) + 1).trim();
        // Null, blank, "." and ".." all become "download", so no name can point at or above the
        // folder.
        return name.isEmpty() || name.equals(".") || name.equals("..") ? "download" : name;
    }

    // ---- Bridge ---------------------------------------------------------------

    /** Runs on the JavaScriptInterface thread. Must never throw or block it. */
    public final class JsBridge {

        @JavascriptInterface
        public void save(String name, String mimeType, String base64) {
            try {
                if (destroyed) return;
                // Malformed base64 throws here and is caught below. Decoding before the post keeps
                // this work off the main thread.
                byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                // The WebView may only be touched on the main thread.
                main.post(() -> savePageFile(name, mimeType, bytes));
            } catch (Throwable t) {
                Log.e(TAG, "save() failed", t);
            }
        }
    }
}
