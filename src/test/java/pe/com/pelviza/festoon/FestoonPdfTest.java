/*
 * Checks that FestoonPdf.write reports failure through Done.err with the adapter's own message,
 * both when layout fails and when layout succeeds but the write fails. It also checks that a
 * failed layout leaves no file. failing builds an adapter that fails at the chosen step, and write
 * records each callback as a string in the order it arrives.
 */
package pe.com.pelviza.festoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.FestoonPdf;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FestoonPdfTest {

    /** An adapter whose layout fails, or whose layout works and write fails. */
    static PrintDocumentAdapter failing(final boolean layout) {
        return new PrintDocumentAdapter() {
            @Override
            public void onLayout(PrintAttributes old, PrintAttributes attrs, CancellationSignal cancel, LayoutResultCallback cb, Bundle extras) {
                // With layout true the adapter fails at layout, so onWrite should never be
                // reached. With false, layout finishes and onWrite always fails.
                if (layout) cb.onLayoutFailed("sin diseño");
                else cb.onLayoutFinished(new PrintDocumentInfo.Builder("x").build(), true);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor out, CancellationSignal cancel, WriteResultCallback cb) {
                cb.onWriteFailed("sin espacio");
            }
        };
    }

    List<String> write(PrintDocumentAdapter adapter, File out) {
        final List<String> calls = new ArrayList<>();
        FestoonPdf.write(adapter, out, new FestoonPdf.Done() {
            public void ok(File f) { calls.add("ok"); }
            public void err(String m) { calls.add("err " + m); }
        });
        // The list is read as soon as write returns, so the test expects FestoonPdf.write to
        // deliver its callback on this thread before returning. A later callback would leave the
        // list empty and fail the assertions.
        return calls;
    }

    @Test
    public void failedLayoutOrWriteCallsErr() {
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.pdf");
        assertEquals(List.of("err sin diseño"), write(failing(true), out));
        // The file is checked before the second call, which reuses the same path.
        assertFalse("a failed layout creates no file", out.exists());
        assertEquals(List.of("err sin espacio"), write(failing(false), out));
    }
}
