/*
 * Hosts the Capacitor web view and adds an AndroidPrint JavaScript object that lets the page make
 * PDFs, print, and save media. sharePdf gives the page a white background and renders it to a
 * cache PDF through FestoonPdf. It then restores the dark background, calls window.__pdfListo and
 * hands the file to enviar. print opens the system print dialog, and onResume restores the
 * background afterwards. Media arrives as Base64 chunks through mediaStart, mediaChunk and
 * mediaEnd, is appended to a cache file, and guardarMedia copies it into MediaStore off the UI
 * thread. aviso reports results to the page as toasts.
 */
package pe.com.pelviza.festoon;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.print.FestoonPdf;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.getcapacitor.BridgeActivity;

import java.io.File;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

    /**
     * Set only by print. onResume restores the dark background once the activity returns to the
     * foreground, and clearing the flag first keeps that to once per print.
     */
    private boolean printBg = false;

    @Override
    public void onResume() {
        super.onResume();
        if (printBg) {
            printBg = false;
            try { getBridge().getWebView().setBackgroundColor(0xFF021B45); } catch (Exception ignore) {}
        }
    }

    /**
     * Runs on the UI thread because WebView calls must happen there. The && guard makes the call a
     * no-op when the page has not defined __pdfListo.
     */
    private void restaurar(final WebView wv) {
        runOnUiThread(new Runnable() { public void run() {
            try { wv.setBackgroundColor(0xFF021B45); } catch (Exception x) {}
            try { wv.evaluateJavascript("window.__pdfListo&&window.__pdfListo()", null); } catch (Exception x) {}
        }});
    }

    /**
     * JSONObject.quote turns the message into a JavaScript string literal, so quotes or newlines
     * inside it can't break the script. It is posted to the UI thread because guardarMedia calls
     * it from a worker thread.
     */
    private void aviso(final String m) {
        runOnUiThread(new Runnable() { public void run() {
            try { getBridge().getWebView().evaluateJavascript("window.v128Toast&&v128Toast(" + JSONObject.quote(m) + ")", null); } catch (Exception ig) {}
        }});
    }

    /**
     * On API 29 and later, the PDF is copied into Downloads/Festoon through MediaStore. Older
     * versions open the share chooser instead. Any exception ends in the failure toast.
     */
    private void guardar(final File f) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Downloads.DISPLAY_NAME, f.getName());
                cv.put(MediaStore.Downloads.MIME_TYPE, "application/pdf");
                cv.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Festoon");
                android.content.ContentResolver cr = getContentResolver();
                android.net.Uri uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                // Both streams close even when the copy fails, and a failed copy removes its entry.
                try (java.io.OutputStream os = cr.openOutputStream(uri); java.io.FileInputStream in = new java.io.FileInputStream(f)) {
                    // read returns -1 at end of file, which stops the loop. Each pass writes only
                    // the n bytes actually read.
                    byte[] buf = new byte[8192]; int n;
                    while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
                } catch (Exception e) { if (uri != null) cr.delete(uri, null, null); throw e; }
                aviso("PDF guardado en Descargas/Festoon: " + f.getName());
            } else {
                // "otro" does not match "guardar" in enviar, so this sends the file to the
                // application/pdf chooser instead of looping back here.
                enviar(f, "otro", null, null);
            }
        } catch (Exception e) {
            aviso("No se pudo guardar el PDF");
        }
    }

    private void guardarMedia(final File f, String mime) {
        try {
            // For example, "video/webm" goes to Movies/Festoon and "image/png" goes to
            // Pictures/Festoon.
            final boolean video = mime.startsWith("video");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.MediaColumns.DISPLAY_NAME, f.getName());
                cv.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                cv.put(MediaStore.MediaColumns.RELATIVE_PATH, (video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES) + "/Festoon");
                // IS_PENDING 1 hides the entry from other apps until the copy is done, and the
                // update below clears it.
                cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
                android.content.ContentResolver cr = getContentResolver();
                android.net.Uri uri = cr.insert(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                try (java.io.OutputStream os = cr.openOutputStream(uri); java.io.FileInputStream in = new java.io.FileInputStream(f)) {
                    byte[] buf = new byte[8192]; int n;
                    while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
                } catch (Exception e) { if (uri != null) cr.delete(uri, null, null); throw e; }
                ContentValues done = new ContentValues(); done.put(MediaStore.MediaColumns.IS_PENDING, 0); cr.update(uri, done, null, null);
                aviso((video ? "Video guardado en Fotos > Festoon: " : "Imagen guardada en Fotos > Festoon: ") + f.getName());
            } else {
                // The read grant on both the intent and the chooser lets the chosen app open the
                // content URI.
                android.net.Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", f);
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType(mime);
                send.putExtra(Intent.EXTRA_STREAM, uri);
                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Intent chooser = Intent.createChooser(send, "Guardar o enviar");
                chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(chooser);
            }
        } catch (Exception e) {
            aviso("No se pudo guardar en Fotos");
        }
    }

    /**
     * Picks the route by destino. "guardar" saves through guardar. "correo" uses type
     * message/rfc822 so mail apps are offered. "whatsapp" targets that package first. Anything
     * else opens a chooser typed application/pdf. Subject and text are added only when they are
     * non-null, and failures are dropped silently.
     */
    private void enviar(final File f, String destino, String asunto, String texto) {
        try {
            if ("guardar".equals(destino)) { guardar(f); return; }
            android.net.Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", f);
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("correo".equals(destino) ? "message/rfc822" : "application/pdf");
            send.putExtra(Intent.EXTRA_STREAM, uri);
            if (asunto != null) send.putExtra(Intent.EXTRA_SUBJECT, asunto);
            if (texto != null) send.putExtra(Intent.EXTRA_TEXT, texto);
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if ("whatsapp".equals(destino)) {
                // The copy keeps send free of a package, so if WhatsApp can't be started the
                // chooser below still offers every app.
                try { Intent w = new Intent(send); w.setPackage("com.whatsapp"); startActivity(w); return; } catch (Exception ignore) {}
            }
            Intent chooser = Intent.createChooser(send, "Enviar PDF");
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(chooser);
        } catch (Exception e) {}
    }

    /**
     * Its methods are called from page JavaScript on a WebView background thread, so UI work is
     * posted with runOnUiThread. The media fields are shared across calls in the order mediaStart,
     * then any number of mediaChunk calls, then mediaEnd.
     */
    public class PrintBridge {
        private java.io.File mediaFile; private String mediaName = "festoon"; private String mediaMime = "video/mp4";

        @JavascriptInterface
        public void sharePdf(String nombre, final String destino, final String asunto, final String texto) {
            runOnUiThread(new Runnable() { public void run() {
                try {
                    final WebView wv = getBridge().getWebView();
                    // Every character outside letters, digits, space, underscore, dot and hyphen
                    // becomes an underscore, so "Acta #3/2" becomes "Acta _3_2". A blank name
                    // becomes "Festoon".
                    String base = (nombre == null || nombre.trim().isEmpty()) ? "Festoon" : nombre.trim().replaceAll("[^A-Za-z0-9 _.-]", "_");
                    java.io.File dir = new java.io.File(getCacheDir(), "pdf"); dir.mkdirs();
                    final java.io.File out = new java.io.File(dir, base + ".pdf");
                    // The white background keeps the dark app color out of the PDF pages. Both
                    // callbacks call restaurar to put it back.
                    wv.setBackgroundColor(Color.WHITE);
                    PrintDocumentAdapter adapter = wv.createPrintDocumentAdapter(base);
                    FestoonPdf.write(adapter, out, new FestoonPdf.Done() {
                        public void ok(java.io.File f) { restaurar(wv); enviar(f, destino, asunto, texto); }
                        public void err(String m) { restaurar(wv); aviso("No se pudo crear el PDF"); }
                    });
                } catch (Exception e) { restaurar(getBridge().getWebView()); }
            }});
        }

        @JavascriptInterface
        public void print(String nombre) {
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        WebView wv = getBridge().getWebView();
                        // The job name is not sanitized because it never becomes a file name.
                        String job = (nombre == null || nombre.trim().isEmpty()) ? "Festoon" : nombre.trim();
                        PrintManager pm = (PrintManager) getSystemService(Context.PRINT_SERVICE);
                        wv.setBackgroundColor(Color.WHITE);
                        printBg = true;
                        PrintDocumentAdapter adapter = wv.createPrintDocumentAdapter(job);
                        pm.print(job, adapter, new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build());
                    } catch (Exception e) {}
                }
            });
        }

        @JavascriptInterface
        public void mediaStart(String nombre, String mime) {
            try {
                // The sanitized name is used as the file name exactly as sent, with no extension
                // added. The default "festoon" therefore has none.
                mediaName = (nombre == null || nombre.trim().isEmpty()) ? "festoon" : nombre.trim().replaceAll("[^A-Za-z0-9 _.-]", "_");
                mediaMime = (mime == null || mime.isEmpty()) ? "video/mp4" : mime;
                java.io.File dir = new java.io.File(getCacheDir(), "media"); dir.mkdirs();
                mediaFile = new java.io.File(dir, mediaName);
                // Deleting any earlier file matters because mediaChunk appends, so each transfer
                // starts from an empty file.
                if (mediaFile.exists()) mediaFile.delete();
            } catch (Exception e) { mediaFile = null; }
        }
        @JavascriptInterface
        public void mediaChunk(String b64) {
            try {
                if (mediaFile == null) return;
                // Each chunk is decoded on its own, so each must be a complete Base64 string.
                byte[] data = android.util.Base64.decode(b64, android.util.Base64.DEFAULT);
                // Any failure sets mediaFile to null. Later chunks are then skipped and mediaEnd
                // reports the error.
                try (java.io.FileOutputStream os = new java.io.FileOutputStream(mediaFile, true)) { os.write(data); }
            } catch (Exception e) { mediaFile = null; }
        }
        @JavascriptInterface
        public void mediaEnd() {
            // Copying the fields into locals lets the save thread keep its file and type even if a
            // new mediaStart replaces the fields.
            final java.io.File f = mediaFile; final String mime = mediaMime;
            if (f == null) { aviso("No se pudo guardar el archivo"); return; }
            new Thread(new Runnable() { public void run() { guardarMedia(f, mime); } }).start();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The page reaches this bridge as window.AndroidPrint.
        getBridge().getWebView().addJavascriptInterface(new PrintBridge(), "AndroidPrint");
        try {
            getBridge().getWebView().setVerticalScrollBarEnabled(false);
            getBridge().getWebView().setHorizontalScrollBarEnabled(false);
            getBridge().getWebView().setOverScrollMode(android.view.View.OVER_SCROLL_NEVER);
            getBridge().getWebView().setScrollBarStyle(android.view.View.SCROLLBARS_INSIDE_OVERLAY);
            getBridge().getWebView().setScrollbarFadingEnabled(true);
        } catch (Exception ignore) {}
    }
}
