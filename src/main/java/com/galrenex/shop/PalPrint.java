package com.galrenex.shop;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * Native printing for the WebView.
 *
 * The page calls {@code window.PalPrint.print(title, nonce)}. The print runs
 * through {@link WebView#createPrintDocumentAdapter(String)} and the Android
 * print framework, and the result is reported back through
 * {@code window.__palPrintDone(job, status)}.
 *
 * Security: a print is only started while the WebView's current URL has the
 * app's own origin and the page confirms the nonce through
 * {@code window.__palPrintConfirm(nonce)}. The origin is checked again right
 * before the system print dialog opens.
 */
public class PalPrint {

    private static final String TAG = "PalPrint";
    static final String JS_NAME = "PalPrint";

    /**
     * Only lower-case letters and digits are allowed, so the nonce can be placed inside a
     * single-quoted JS string in confirmScript with no escaping.
     */
    private static final Pattern NONCE = Pattern.compile("^[0-9a-z]{16,64}$");

    // Upper bound for the print job title.
    private static final int MAX_TITLE_CHARS = 80;

    // A job that never reported finishing is reclaimed after this time, so a lost
    // callback cannot block printing for the app's lifetime.
    private static final long STALE_JOB_MS = 10 * 60 * 1000L;

    private final Activity activity;
    private final WebView webView;
    private final String allowedOrigin;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AtomicInteger jobSeq = new AtomicInteger(0);

    // The single in-flight print job, guarded by this.
    private String currentJob = null;
    private long currentSince = 0L;

    private volatile boolean destroyed = false;

    PalPrint(Activity activity, WebView webView, String allowedOrigin) {
        this.activity = activity;
        this.webView = webView;
        this.allowedOrigin = allowedOrigin;
    }

    /** Attach the JS interface. Called once the WebView exists, before the load. */
    void attachBeforeLoad() {
        webView.addJavascriptInterface(new JsBridge(), JS_NAME);
    }

    /**
     * The app's origin: taken from the configured server URL, or else built from
     * the Android scheme and hostname; {@code null} if neither is available.
     */
    static String appOrigin(String serverUrl, String scheme, String hostname) {
        String configured = originOf(serverUrl);
        if (configured != null) return configured;
        if (scheme == null || scheme.isEmpty() || hostname == null || hostname.isEmpty()) {
            return null;
        }
        return scheme.toLowerCase() + "://" + hostname.toLowerCase();
    }

    /**
     * The page's request, run on the UI thread. Every failure is reported back to
     * the page as a final status, never thrown.
     */
    private void startPrint(String job, String title, String nonce) {
        try {
            if (destroyed || activity.isFinishing()) {
                finish(job, "failed");
                return;
            }
            // The check uses the URL the WebView shows now, not the page that called print(),
            // since the page may have navigated after posting.
            String currentOrigin = originOf(webView.getUrl());
            if (allowedOrigin == null
                || currentOrigin == null
                || !allowedOrigin.equals(currentOrigin)) {
                Log.w(TAG, "print refused for a page outside the app's site");
                finish(job, "refused");
                return;
            }
            // The confirmation runs in the page, so a frame or page that never got the nonce
            // cannot start a print; anything other than the literal "true" is refused.
            webView.evaluateJavascript(confirmScript(nonce), result -> {
                try {
                    if ("true".equals(result)) {
                        openDialog(job, title);
                    } else {
                        Log.w(TAG, "print refused: not confirmed by the page");
                        finish(job, "refused");
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "could not open the print dialog", t);
                    finish(job, "failed");
                }
            });
        } catch (Throwable t) {
            Log.e(TAG, "could not open the print dialog", t);
            finish(job, "failed");
        }
    }

    private void openDialog(String job, String title) {
        try {
            if (destroyed || activity.isFinishing()) {
                finish(job, "failed");
                return;
            }
            // The origin is checked again because the page may have navigated while the
            // confirmation script ran.
            String currentOrigin = originOf(webView.getUrl());
            if (allowedOrigin == null
                || currentOrigin == null
                || !allowedOrigin.equals(currentOrigin)) {
                finish(job, "refused");
                return;
            }
            PrintManager pm = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
            if (pm == null) {
                finish(job, "failed");
                return;
            }
            PrintDocumentAdapter inner = webView.createPrintDocumentAdapter(title);
            // A one-element array lets the lambda read the PrintJob that pm.print returns, since
            // the adapter must be created before print() returns it.
            final PrintJob[] printJob = new PrintJob[1];
            printJob[0] = pm.print(
                title,
                new FinishingAdapter(inner, () -> finish(job, statusOf(printJob[0]))),
                null
            );
        } catch (Throwable t) {
            Log.e(TAG, "could not open the print dialog", t);
            finish(job, "failed");
        }
    }

    /**
     * Final status of a print job: cancelled or failed as reported, cancelled when
     * the job never reached a queued, started, completed or blocked state, and
     * printed otherwise or when the state cannot be read.
     */
    private static String statusOf(PrintJob job) {
        if (job == null) return "printed";
        try {
            if (job.isCancelled()) return "cancelled";
            if (job.isFailed()) return "failed";
            // A job in none of these states never reached the queue, which is how a dialog closed
            // without printing shows up.
            if (!job.isQueued() && !job.isStarted() && !job.isCompleted() && !job.isBlocked()) {
                return "cancelled";
            }
        } catch (Throwable ignored) {
            // State not readable: treat as printed.
        }
        return "printed";
    }

    /** Release the single slot and notify JavaScript by job id. */
    private void finish(String job, String status) {
        // The slot is released before the page is told, so a print() called from __palPrintDone
        // can claim it again.
        release(job);
        // Only generated job ids and fixed status words are put into the script, so nothing here
        // needs quoting.
        String script = "window.__palPrintDone&&window.__palPrintDone('"
            + job
            + "','"
            + status
            + "');";
        main.post(() -> {
            try {
                if (!destroyed) webView.evaluateJavascript(script, null);
            } catch (Throwable t) {
                Log.w(TAG, "could not report the print result", t);
            }
        });
    }

    /** Atomically allocate or reclaim the single slot. */
    private synchronized String claim() {
        long now = System.currentTimeMillis();
        // A job older than STALE_JOB_MS is overwritten; its late finish then does nothing in
        // release because the id no longer matches.
        if (currentJob != null && now - currentSince < STALE_JOB_MS) return null;
        if (currentJob != null) Log.w(TAG, "a print job never reported closing; starting a new one");
        // For example, job 3 claimed at 1700000000000 ms becomes "p3t" followed by that time in
        // base 36; the counter keeps ids unique even within one millisecond.
        String next = "p" + jobSeq.incrementAndGet() + "t" + Long.toString(now, 36);
        currentJob = next;
        currentSince = now;
        return next;
    }

    private synchronized void release(String job) {
        // A stale or unknown id never frees a newer job's slot.
        if (job != null && job.equals(currentJob)) {
            currentJob = null;
            currentSince = 0L;
        }
    }

    /** Confirmation token from the page: 16 to 64 lower-case letters or digits. */
    static boolean validNonce(String value) {
        return value != null && NONCE.matcher(value).matches();
    }

    /**
     * Script asking the page to confirm the nonce; evaluates to {@code false} for
     * an invalid nonce.
     */
    static String confirmScript(String nonce) {
        if (!validNonce(nonce)) return "false";
        return "(function(){try{return !!(window.__palPrintConfirm&&window.__palPrintConfirm('"
            + nonce
            + "'));}catch(e){return false;}})()";
    }

    // ---- Title ---------------------------------------------------------------

    /**
     * Print job title: control characters are dropped, runs of whitespace collapse
     * to single spaces, and the result is capped at {@link #MAX_TITLE_CHARS}; an
     * empty result yields {@code "Print"}.
     */
    static String cleanTitle(String raw) {
        if (raw == null) return "Print";
        StringBuilder out = new StringBuilder();
        boolean pendingSpace = false;
        for (int i = 0; i < raw.length() && out.length() < MAX_TITLE_CHARS; i++) {
            char c = raw.charAt(i);
            if (Character.isISOControl(c) || Character.isWhitespace(c)) {
                // A space is only held pending after visible text, so leading whitespace is
                // dropped; trailing whitespace never gets appended.
                pendingSpace = out.length() > 0;
                continue;
            }
            if (pendingSpace) {
                pendingSpace = false;
                // A space is not added when only one character is left, so the cap is never spent
                // on a trailing space.
                if (out.length() + 1 >= MAX_TITLE_CHARS) break;
                out.append(' ');
            }
            out.append(c);
        }
        String t = out.toString().trim();
        return t.isEmpty() ? "Print" : t;
    }

    // ---- Origin gate ----------------------------------------------------------

    /** Lower-cased scheme://host[:port] of a URL; {@code null} when unparseable. */
    static String originOf(String raw) {
        if (raw == null || raw.isEmpty()) return null;
        try {
            Uri u = Uri.parse(raw);
            String scheme = u.getScheme();
            String host = u.getHost();
            if (scheme == null || host == null || host.isEmpty()) return null;
            int port = u.getPort();
            return scheme.toLowerCase() + "://" + host.toLowerCase() + (port > 0 ? ":" + port : "");
        } catch (Throwable t) {
            return null;
        }
    }

    void shutdown() {
        destroyed = true;
    }

    // ---- Bridge ---------------------------------------------------------------

    /** Runs on the JavaScriptInterface thread. Must never throw or block it. */
    public final class JsBridge {

        @JavascriptInterface
        public String print(String titleBase, String nonce) {
            String job = null;
            try {
                // An invalid nonce is rejected here, before a slot is claimed, so bad calls cannot
                // block printing.
                if (destroyed || !validNonce(nonce)) return "";
                job = claim();
                if (job == null) return "";
                String title = cleanTitle(titleBase);
                final String claimedJob = job;
                // The WebView may only be touched on the main thread; this thread just claims the
                // slot and returns the job id.
                main.post(() -> startPrint(claimedJob, title, nonce));
                return job;
            } catch (Throwable t) {
                Log.e(TAG, "print() failed", t);
                // The slot is released only if posting failed after claiming, so a failed call
                // never keeps the slot until it goes stale.
                if (job != null) release(job);
                return "";
            }
        }

    }

    /**
     * Forwards the {@link PrintDocumentAdapter} calls to the WebView's adapter and
     * runs {@code onDone} exactly once when the framework calls {@code onFinish}.
     */
    private static final class FinishingAdapter extends PrintDocumentAdapter {
        private final PrintDocumentAdapter inner;
        private final Runnable onDone;
        /**
         * Not synchronized: the print framework calls the adapter on the main thread.
         */
        private boolean done = false;

        FinishingAdapter(PrintDocumentAdapter inner, Runnable onDone) {
            this.inner = inner;
            this.onDone = onDone;
        }

        @Override
        public void onStart() {
            inner.onStart();
        }

        @Override
        public void onLayout(
            PrintAttributes oldAttributes,
            PrintAttributes newAttributes,
            CancellationSignal cancellationSignal,
            LayoutResultCallback callback,
            Bundle metadata
        ) {
            inner.onLayout(oldAttributes, newAttributes, cancellationSignal, callback, metadata);
        }

        @Override
        public void onWrite(
            PageRange[] pages,
            ParcelFileDescriptor destination,
            CancellationSignal cancellationSignal,
            WriteResultCallback callback
        ) {
            inner.onWrite(pages, destination, cancellationSignal, callback);
        }

        @Override
        public void onFinish() {
            try {
                inner.onFinish();
            } finally {
                // The finally block reports the job even when the inner adapter's onFinish throws.
                if (!done) {
                    done = true;
                    onDone.run();
                }
            }
        }
    }
}
