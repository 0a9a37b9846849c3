/*
 * Host stand-in for the system print dialog and print spooler behind PrintManager.print, which
 * Robolectric's phone lacks. After print returns its PrintJob, the dialog drives the adapter on the
 * main looper: onStart, onLayout, onWrite into a spool file, then onFinish, with the job in the
 * state the dialog ended in: completed, or cancelled when the user cancels, or failed when the
 * document could not be laid out or written.
 */
package host;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrintManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Returns the job at once and drives the adapter later from a task on the main looper, so onStart
 * runs only after print has returned. With null attributes, layout gets A4 at 300 dpi in colour
 * with no margins, and each call reads and clears the cancel flag.
 */
@Implements(PrintManager.class)
public class HostPrintManager {

    private static final String TAG = "PrintSpooler";

    /** Set by a test to have the user cancel the next print dialog. */
    public static boolean cancelNextDialog = false;

    @RealObject private PrintManager manager;

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        PrintJobInfo info = new PrintJobInfo();
        info.setId(new PrintJobId());
        info.setLabel(printJobName);
        info.setState(PrintJobInfo.STATE_CREATED);
        boolean cancel = cancelNextDialog;
        cancelNextDialog = false;
        PrintAttributes chosen = attributes != null ? attributes : new PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 300, 300))
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
            .build();
        new Handler(Looper.getMainLooper()).post(() -> dialog(adapter, chosen, info, cancel));
        return ReflectionHelpers.callConstructor(PrintJob.class,
            ClassParameter.from(PrintJobInfo.class, info), ClassParameter.from(PrintManager.class, manager));
    }

    private static void dialog(PrintDocumentAdapter adapter, PrintAttributes attributes, PrintJobInfo info, boolean cancel) {
        adapter.onStart();
        adapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo document, boolean changed) {
                write(adapter, info, cancel);
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                end(adapter, info, PrintJobInfo.STATE_FAILED);
            }

            @Override
            public void onLayoutCancelled() {
                end(adapter, info, PrintJobInfo.STATE_CANCELED);
            }
        }, new Bundle());
    }

    private static void write(PrintDocumentAdapter adapter, PrintJobInfo info, boolean cancel) {
        try {
            File spool = File.createTempFile("print", ".spool");
            spool.deleteOnExit();
            ParcelFileDescriptor fd = ParcelFileDescriptor.open(spool,
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE);
            adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, fd, new CancellationSignal(),
                new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        Log.i(TAG, info.getLabel() + ": " + spool.length() + " bytes spooled");
                        end(adapter, info, cancel ? PrintJobInfo.STATE_CANCELED : PrintJobInfo.STATE_COMPLETED);
                    }

                    @Override
                    public void onWriteFailed(CharSequence error) {
                        end(adapter, info, PrintJobInfo.STATE_FAILED);
                    }

                    @Override
                    public void onWriteCancelled() {
                        end(adapter, info, PrintJobInfo.STATE_CANCELED);
                    }
                });
        } catch (IOException e) {
            end(adapter, info, PrintJobInfo.STATE_FAILED);
        }
    }

    private static void end(PrintDocumentAdapter adapter, PrintJobInfo info, int state) {
        info.setState(state);
        adapter.onFinish();
    }
}
