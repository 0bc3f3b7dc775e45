/*
 * Renders a PrintDocumentAdapter's output straight into a PDF file, with no print dialog, and
 * reports the result through the Done callback. write fixes the page attributes (ISO A4, 300×300
 * dpi, no margins), starts the adapter and asks it for a layout. When the layout finishes, the
 * target file is opened, created or truncated, and all pages are written into it. Success reaches
 * Done.ok with the file, and each failure path reaches Done.err with a message. The class is
 * declared in android.print so that it can subclass the layout and write callbacks, whose
 * constructors are not public.
 */
package android.print;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import java.io.File;

public class FestoonPdf {

    public interface Done {
        void ok(File archivo);
        void err(String msg);
    }

    public static void write(PrintDocumentAdapter adapter, final File out, final Done done) {
        try {
            final PrintAttributes attrs = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();

            adapter.onStart();
            CancellationSignal cancel = new CancellationSignal();

            // The file is opened only after layout succeeds, so a failed layout leaves any
            // existing file untouched.
            PrintDocumentAdapter.LayoutResultCallback layoutCb = new PrintDocumentAdapter.LayoutResultCallback() {
                @Override
                public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                    try {
                        final ParcelFileDescriptor pfd = ParcelFileDescriptor.open(
                            out, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
                        adapter.onWrite(new PageRange[] { PageRange.ALL_PAGES }, pfd, new CancellationSignal(),
                            new PrintDocumentAdapter.WriteResultCallback() {
                                @Override
                                public void onWriteFinished(PageRange[] pages) {
                                    // Closing the descriptor before Done.ok flushes the file
                                    // before the receiver reads or shares it.
                                    try { pfd.close(); } catch (Exception x) {}
                                    adapter.onFinish();
                                    done.ok(out);
                                }
                                @Override
                                public void onWriteFailed(CharSequence error) {
                                    try { pfd.close(); } catch (Exception x) {}
                                    done.err(String.valueOf(error));
                                }
                            });
                    } catch (Exception e) {
                        done.err(String.valueOf(e));
                    }
                }
                @Override
                public void onLayoutFailed(CharSequence error) {
                    done.err(String.valueOf(error));
                }
            };
            // A null old-attributes argument marks this as the first layout, so the adapter always
            // lays out against attrs.
            adapter.onLayout(null, attrs, cancel, layoutCb, null);
        } catch (Exception e) {
            done.err(String.valueOf(e));
        }
    }
}
