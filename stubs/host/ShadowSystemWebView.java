/*
 * Stand-in for the device's system WebView (the renderer), for Robolectric runs. Registered for every
 * run in src/test/resources/robolectric.properties. It reports an installed WebView package, keeps each
 * script that the app hands to evaluateJavascript, and gives a print adapter that writes the document
 * as a plain one-page PDF (its name as a line of text) at the media size it is laid out for.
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
import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowSystemWebView extends ShadowWebView {

    private final List<String> scripts = new ArrayList<>();

    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        // The stub always reports this fixed package and version, unlike Android, which reports
        // whichever WebView provider is installed.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        info.versionName = "120.0.6099.230";
        return info;
    }

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
    }

    /** The scripts run in this WebView, oldest first. */
    public List<String> getScripts() {
        return scripts;
    }

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(final String name) {
        // Unlike the real WebView adapter, which renders the loaded page, this one always reports
        // one page. It ignores the requested page ranges and the cancellation signal, and writes
        // only the job name as text.
        return new PrintDocumentAdapter() {
            private PrintAttributes.MediaSize media;

            @Override
            public void onLayout(PrintAttributes old, PrintAttributes attrs, CancellationSignal cancel,
                    LayoutResultCallback callback, Bundle extras) {
                try {
                    media = attrs.getMediaSize();
                    callback.onLayoutFinished(new PrintDocumentInfo.Builder(name)
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(1).build(), true);
                } catch (RuntimeException e) {
                    callback.onLayoutFailed(String.valueOf(e));
                }
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor out, CancellationSignal cancel,
                    WriteResultCallback callback) {
                try {
                    new FileOutputStream(out.getFileDescriptor()).write(pdf(name, points(media.getWidthMils()), points(media.getHeightMils())));
                    callback.onWriteFinished(new PageRange[] { new PageRange(0, 0) });
                } catch (Exception e) {
                    callback.onWriteFailed(String.valueOf(e));
                }
            }
        };
    }

    private static int points(int mils) {
        return Math.round(mils * 72f / 1000);
    }

    /** A PDF of one page, width x height points, with the text in Helvetica near its top. */
    static byte[] pdf(String text, int width, int height) {
        String line = text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
        String content = "BT /F1 18 Tf 56 " + (height - 72) + " Td (" + line + ") Tj ET";
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + width + " " + height + "]"
                + " /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
            "<< /Length " + content.getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + content + "\nendstream",
        };
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        write(pdf, "%PDF-1.4\n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.size()));
            write(pdf, (i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n");
        }
        int start = pdf.size();
        write(pdf, xref + "trailer\n<< /Size " + (objects.length + 1) + " /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n");
        return pdf.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        out.write(b, 0, b.length);
    }
}
