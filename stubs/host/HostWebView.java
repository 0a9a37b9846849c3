/*
 * Host stand-in for what Robolectric's WebView lacks of a phone's: the device's WebView package
 * (Capacitor's startup check reads its version), the renderer finishing each page it is given
 * (page progress at 100 when onPageFinished runs, since Capacitor only fires onPageLoaded then)
 * and the renderer's print adapter, which writes the page shown into the print destination. As in
 * a phone's WebView, a page sees the JavaScript interfaces added before its load started, and a
 * file that the site serves as a download goes to the WebView's DownloadListener.
 * Nothing is fetched: a page is its URL and title.
 */
package host;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class HostWebView extends ShadowWebView {

    @RealObject private WebView page;

    private final Map<String, Object> added = new HashMap<>();
    private Map<String, Object> pageObjects = new HashMap<>();
    private DownloadListener downloadListener;

    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        // Fixed here, where a phone reports whichever WebView package is installed.
        info.versionName = "131.0.6778.200";
        return info;
    }

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        // The renderer finishes every page and keeps it in the back/forward list; Robolectric then
        // runs the client's callbacks on the main looper.
        performSuccessfulPageLoadClientCallbacks();
        pageObjects = new HashMap<>(added);
        pushEntryToHistory(url);
        super.loadUrl(url, additionalHttpHeaders);
    }

    @Implementation
    @Override
    protected void addJavascriptInterface(Object object, String name) {
        super.addJavascriptInterface(object, name);
        added.put(name, object);
    }

    /** {@code window.<name>} as the page loaded last sees it. */
    public Object pageObject(String name) {
        return pageObjects.get(name);
    }

    @Implementation
    protected void setDownloadListener(DownloadListener listener) {
        downloadListener = listener;
    }

    /** The site answers the page's request with a file: the renderer hands it to the listener. */
    public void serveDownload(String url, String contentDisposition, String mimeType, long contentLength) {
        if (downloadListener != null) {
            downloadListener.onDownloadStart(url, page.getSettings().getUserAgentString(), contentDisposition, mimeType, contentLength);
        }
    }

    /** The load callbacks run only once a page is complete, so a page asked about is at 100. */
    @Implementation
    protected int getProgress() {
        // Any page with a URL is at 100 here, where a real WebView reports actual load progress.
        return getUrl() == null ? 0 : 100;
    }

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
        return new PrintDocumentAdapter() {
            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                    CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
                PrintDocumentInfo info = new PrintDocumentInfo.Builder(documentName)
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(1)
                    .build();
                callback.onLayoutFinished(info, !newAttributes.equals(oldAttributes));
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                    CancellationSignal cancellationSignal, WriteResultCallback callback) {
                try (FileOutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
                    // Writes the title and URL as plain text, where a real WebView's adapter
                    // writes the page as PDF.
                    out.write((page.getTitle() + "\n" + page.getUrl() + "\n").getBytes(StandardCharsets.UTF_8));
                    callback.onWriteFinished(new PageRange[] {PageRange.ALL_PAGES});
                } catch (IOException e) {
                    callback.onWriteFailed(e.getMessage());
                }
            }
        };
    }
}
