package com.galrenex.shop;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.concurrent.Callable;

/**
 * Shell information for the web app, exposed as {@code window.PalShell.info()}.
 *
 * The call returns a JSON string synchronously with whether document-start
 * scripts are supported, the system WebView version and the APK version code.
 * Any failure answers {@code "{}"}.
 */
public class PalShell {

    static final String JS_NAME = "PalShell";

    private static final int MAX_VERSION_CHARS = 64;

    private final Context context;

    PalShell(Context context) {
        // ApplicationContext: nothing here holds the activity.
        this.context = context.getApplicationContext();
    }

    /** Attach the JS interface. Called once the WebView exists, before the load. */
    void attachBeforeLoad(WebView webView) {
        webView.addJavascriptInterface(new JsBridge(), JS_NAME);
    }

    /**
     * The info answer as JSON: {@code {"v":1,"docStart":<bool>,"webview":
     * "<version>","apk":<versionCode>}}; {@code "{}"} if building it fails.
     */
    static String infoJson(boolean docStart, String webview, long apk) {
        try {
            StringBuilder out = new StringBuilder(96);
            out.append("{\"v\":1,\"docStart\":").append(docStart ? "true" : "false")
                .append(",\"webview\":\"").append(escape(webview))
                .append("\",\"apk\":").append(Math.max(0L, apk))
                .append('}');
            return out.toString();
        } catch (Throwable t) {
            return "{}";
        }
    }

    /** Boundary guard: a thrown probe answers the safe fallback, never a crash. */
    static String safe(Callable<String> probe) {
        try {
            String s = probe.call();
            // A null result is turned into "{}", so the page always gets parseable JSON.
            return s == null ? "{}" : s;
        } catch (Throwable t) {
            return "{}";
        }
    }

    /**
     * Escape a value for a JSON string: quote and backslash are backslash-escaped,
     * control characters and U+2028/U+2029 become \\u escapes, and the length is
     * capped at {@link #MAX_VERSION_CHARS}.
     */
    static String escape(String value) {
        if (value == null) return "";
        // The value is cut before escaping, so the output can be longer than 64 chars; for example
        // 64 quote characters become 128.
        String v = value.length() > MAX_VERSION_CHARS ? value.substring(0, MAX_VERSION_CHARS) : value;
        StringBuilder out = new StringBuilder(v.length() + 8);
        for (int i = 0; i < v.length(); i++) {
            char ch = v.charAt(i);
            if (ch == '"') {
                out.append("\\\"");
            } else if (ch == '\\') {
                out.append("\\\\");
            } else if (ch < 0x20 || ch == 0x2028 || ch == 0x2029) {
                // U+2028/U+2029 are valid in JSON but end a line in JavaScript.
                out.append(String.format("\\u%04x", (int) ch));
            } else {
                out.append(ch);
            }
        }
        return out.toString();
    }

    // ---- Probes ---------------------------------------------------------------

    /** Whether the WebView supports document-start scripts; false on any failure. */
    private boolean docStartSupported() {
        try {
            return WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT);
        } catch (Throwable t) {
            return false;
        }
    }

    /** Empty on any probe failure, never an exception. */
    private String webviewVersion() {
        try {
            PackageInfo pi = WebViewCompat.getCurrentWebViewPackage(context);
            return pi != null && pi.versionName != null ? pi.versionName : "";
        } catch (Throwable t) {
            return "";
        }
    }

    private long apkVersionCode() {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // getLongVersionCode exists only from API 28 (P); older versions use the int
                // versionCode field.
                return pi.getLongVersionCode();
            }
            return pi.versionCode;
        } catch (Throwable t) {
            return 0L;
        }
    }

    // ---- Bridge ---------------------------------------------------------------

    /** Runs on the JavaScriptInterface thread. Must never throw out of a method. */
    public final class JsBridge {

        @JavascriptInterface
        public String info() {
            return safe(() -> infoJson(docStartSupported(), webviewVersion(), apkVersionCode()));
        }
    }
}
