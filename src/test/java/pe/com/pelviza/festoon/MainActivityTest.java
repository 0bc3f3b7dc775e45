/*
 * Drives MainActivity under Robolectric through the PrintBridge object that the activity adds to
 * its WebView as AndroidPrint. It checks what the page would get: PDFs saved to MediaStore or
 * shared by intent, print jobs, media files sent in chunks, and the toast and callback scripts run
 * back in the WebView. start builds a fresh activity for each test. The helpers read back the
 * scripts recorded by the ShadowSystemWebView stub, MediaStore rows, content URIs and the next
 * started activity.
 */
package pe.com.pelviza.festoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.print.PrintAttributes;
import android.provider.MediaStore.Downloads;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.MediaColumns;
import android.provider.MediaStore.Video;
import android.view.View;
import android.webkit.WebView;
import androidx.core.content.FileProvider;
import host.ShadowPrintService;
import host.ShadowSystemWebView;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    ActivityController<MainActivity> controller;
    WebView webView;
    MainActivity.PrintBridge bridge;

    @Before
    public void start() throws Exception {
        // FileProvider keeps its roots in a static cache that would still point at the last test's cache dir.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so reflection must open it, and get(null) reads the
        // static value.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        webView = controller.get().getBridge().getWebView();
        // This is null if the activity added no interface under the name AndroidPrint, and the
        // first test checks that.
        bridge = (MainActivity.PrintBridge) shadowOf(webView).getJavascriptInterface("AndroidPrint");
    }

    List<String> scripts() {
        // This is the stub's live list, so clearing it here also clears what later checks see.
        return ((ShadowSystemWebView) Shadow.extract(webView)).getScripts();
    }

    boolean toasted(String message) {
        // Matches the exact script the activity runs for a toast, with the message quoted as a
        // JSON string, so any quotes or backslashes in it must be escaped the same way.
        return scripts().contains("window.v128Toast&&v128Toast(" + JSONObject.quote(message) + ")");
    }

    String read(Uri uri) throws Exception {
        try (InputStream in = controller.get().getContentResolver().openInputStream(uri)) {
            // ISO-8859-1 maps each byte to one char, so binary PDF bytes survive and checks such
            // as startsWith("%PDF") work on the raw bytes.
            return new String(in.readAllBytes(), "ISO-8859-1");
        }
    }

    /** The bytes of the MediaStore row named name, after checking its mime type, folder and state. */
    String saved(Uri table, String name, String mime, String folder) throws Exception {
        try (Cursor c = controller.get().getContentResolver().query(table, null, MediaColumns.DISPLAY_NAME + "=?", new String[] { name }, null)) {
            // moveToFirst is false when no row has this DISPLAY_NAME, and the name becomes the
            // failure message.
            assertTrue(name, c.moveToFirst());
            assertEquals(mime, c.getString(c.getColumnIndexOrThrow(MediaColumns.MIME_TYPE)));
            assertTrue(c.getString(c.getColumnIndexOrThrow(MediaColumns.RELATIVE_PATH)).startsWith(folder));
            // IS_PENDING 0 means the writer finished and published the row, so a row left pending
            // fails here.
            assertEquals(0, c.getInt(c.getColumnIndexOrThrow(MediaColumns.IS_PENDING)));
            // Builds the item URI from the table and the row's _ID to read the stored bytes
            // through the content resolver.
            return read(ContentUris.withAppendedId(table, c.getLong(c.getColumnIndexOrThrow(MediaColumns._ID))));
        }
    }

    Intent sent() {
        // Takes the next intent the activity started, or null if there is none, so each call uses
        // one up.
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    @Test
    public void startAddsAndroidPrintAndTurnsScrollingOff() {
        assertNotNull(bridge);
        assertFalse(webView.isVerticalScrollBarEnabled());
        assertFalse(webView.isHorizontalScrollBarEnabled());
        assertEquals(View.OVER_SCROLL_NEVER, webView.getOverScrollMode());
    }

    @Test
    public void sharePdfGuardarSavesAnA4PdfToDownloads() throws Exception {
        bridge.sharePdf("Lista: Mayo", "guardar", null, null);
        // The colon in the title becomes an underscore in the file name, while the space stays:
        // "Lista: Mayo" gives "Lista_ Mayo.pdf".
        String pdf = saved(Downloads.EXTERNAL_CONTENT_URI, "Lista_ Mayo.pdf", "application/pdf", "Download/Festoon");
        // The stub writes the page size it was laid out for. A4 is 8270 x 11690 mils, and
        // 8270*72/1000 = 595.44 rounds to 595 while 11690*72/1000 = 841.68 rounds to 842, so this
        // proves the activity asked for A4.
        assertTrue(pdf.startsWith("%PDF") && pdf.contains("/Count 1") && pdf.contains("/MediaBox [0 0 595 842]"));
        assertTrue(toasted("PDF guardado en Descargas/Festoon: Lista_ Mayo.pdf"));
        assertTrue(scripts().contains("window.__pdfListo&&window.__pdfListo()"));
        assertEquals(0xFF021B45, shadowOf(webView).getBackgroundColor());
    }

    @Test
    public void sharePdfCorreoSendsMailWithTheFileProviderUri() throws Exception {
        bridge.sharePdf("Lista", "correo", "Pedido", "Adjunto");
        Intent chooser = sent();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("message/rfc822", send.getType());
        assertEquals("Pedido", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Adjunto", send.getStringExtra(Intent.EXTRA_TEXT));
        // The read grant lets the receiving mail app open the content URI; without it the
        // attachment cannot be read.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://pe.com.pelviza.festoon.fileprovider/pdf/Lista.pdf", uri.toString());
        // Reading through the resolver confirms that the shared URI leads to the written PDF.
        assertTrue(read(uri).startsWith("%PDF"));
    }

    @Test
    public void sharePdfWhatsappFallsBackToTheChooser() {
        bridge.sharePdf("Lista", "whatsapp", null, null);
        // Until checkActivities is turned on, Robolectric starts any intent, so the first call
        // shows the direct intent aimed at com.whatsapp.
        assertEquals("com.whatsapp", sent().getPackage());
        // Without WhatsApp only the system chooser resolves.
        ResolveInfo chooser = new ResolveInfo();
        chooser.activityInfo = new ActivityInfo();
        chooser.activityInfo.packageName = "android";
        chooser.activityInfo.name = "ChooserActivity";
        shadowOf(controller.get().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), chooser);
        // With checking on, starting an intent that nothing resolves throws
        // ActivityNotFoundException. The chooser added above is the only match, so the activity
        // must fall back to it.
        shadowOf(controller.get().getApplication()).checkActivities(true);
        bridge.sharePdf("Lista", "whatsapp", null, null);
        assertEquals(Intent.ACTION_CHOOSER, sent().getAction());
    }

    @Test
    public void sharePdfOtherSharesPdfAndEmptyNameIsFestoon() {
        // A blank title falls back to Festoon as the file name, and "otro" shares as
        // application/pdf rather than message/rfc822.
        bridge.sharePdf(" ", "otro", null, null);
        Intent send = sent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", send.getType());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/pdf/Festoon.pdf"));
    }

    @Test
    public void printHandsAnA4JobToThePrintService() {
        // The job name is trimmed of its surrounding spaces.
        bridge.print("  Lista de Mayo ");
        ShadowPrintService.Job job = ShadowPrintService.lastJob();
        assertEquals("Lista de Mayo", job.name);
        assertEquals(PrintAttributes.MediaSize.ISO_A4, job.attributes.getMediaSize());
        assertNotNull(job.adapter);
        assertEquals(0xFFFFFFFF, shadowOf(webView).getBackgroundColor());
        // print turns the background white, and only the pause and resume that follow bring back
        // the dark colour.
        controller.pause().resume();
        assertEquals(0xFF021B45, shadowOf(webView).getBackgroundColor());
        // An empty title gives the default job name Festoon.
        bridge.print("");
        assertEquals("Festoon", ShadowPrintService.lastJob().name);
    }

    /** Sends the chunks as page script does and waits for the toast. */
    void sendMedia(String name, String mime, String toast, String... chunks) throws Exception {
        bridge.mediaStart(name, mime);
        // Each chunk is the base64 text of its UTF-8 bytes, the form mediaChunk expects from page
        // script.
        for (String chunk : chunks) bridge.mediaChunk(Base64.getEncoder().encodeToString(chunk.getBytes("UTF-8")));
        bridge.mediaEnd();
        // The save finishes asynchronously. The loop polls up to 200 times, sleeping 25 ms and
        // running pending main-looper tasks each time, so it waits about 5 seconds at most before
        // the assertion below fails.
        for (int i = 0; i < 200 && !toasted(toast); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(toast, toasted(toast));
    }

    @Test
    public void mediaPiecesAreSavedToMoviesOrPictures() throws Exception {
        sendMedia("clip 1.mp4", "video/mp4", "Video guardado en Fotos > Festoon: clip 1.mp4", "uno-", "dos-", "tres");
        // Chunks are joined in order, so "uno-", "dos-" and "tres" give uno-dos-tres. A video mime
        // type puts the file in the video table under Movies/Festoon.
        assertEquals("uno-dos-tres", saved(Video.Media.EXTERNAL_CONTENT_URI, "clip 1.mp4", "video/mp4", "Movies/Festoon"));
        sendMedia("foto.png", "image/png", "Imagen guardada en Fotos > Festoon: foto.png", "png");
        assertEquals("png", saved(Images.Media.EXTERNAL_CONTENT_URI, "foto.png", "image/png", "Pictures/Festoon"));
    }

    @Test
    public void mediaEndWithNothingStartedOrABadChunkFails() {
        // mediaEnd with no mediaStart has nothing to save, and the test expects a failure toast
        // rather than an exception.
        bridge.mediaEnd();
        assertTrue(toasted("No se pudo guardar el archivo"));
        // Clearing the recorded scripts ensures the second toast check cannot match the first
        // toast.
        scripts().clear();
        bridge.mediaStart("clip.mp4", "video/mp4");
        // A=B has padding before its last character, which is not well-formed base64, and the test
        // expects the whole save to fail with the same toast.
        bridge.mediaChunk("A=B");
        bridge.mediaEnd();
        assertTrue(toasted("No se pudo guardar el archivo"));
    }
}
