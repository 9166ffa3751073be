package com.mirivo.services.printing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;

import com.mirivo.printer.StandInPrinter;
import com.mirivo.services.printing.support.devices.DiscoveredLanDevice;
import com.mirivo.services.printing.support.devices.LANPrinter;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** MirivoPrintService prints on the stand-in printer over the LAN path (127.0.0.1). */
@RunWith(RobolectricTestRunner.class)
public class PrintServiceTest {

    /**
     * The ESC J amount expected after each printed document; it is matched as a single byte.
     */
    private static final int FEED = 110; // DPP-350, a 3" printer
    private Application app;
    private StandInPrinter printer;
    /**
     * The receiver may append from a thread other than the test's, so every read and write
     * synchronises on this list.
     */
    private final List<Object[]> results = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        if (printer != null) {
            printer.close();
        }
    }

    private Intent intent(String type, int port) {
        Intent intent = new Intent(app, MirivoPrintService.class);
        intent.setType(type);
        intent.putExtra(MirivoPrintService.EXTRA_DEVICE, new DiscoveredLanDevice(new LANPrinter("127.0.0.1", port)));
        // A null handler makes results arrive without going through the main looper.
        intent.putExtra(MirivoPrintService.EXTRA_RESULT_RECEIVER, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle data) {
                synchronized (results) {
                    // Each entry is {result code, error message or null}.
                    results.add(new Object[]{resultCode, data.getString(MirivoPrintService.EXTRA_ERROR_MESSAGE)});
                }
            }
        });
        return intent;
    }

    private Intent printerIntent(String type, boolean protocol) throws Exception {
        // Stores the server in the field so tearDown closes it even when an assertion fails.
        printer = StandInPrinter.startServer("DPP-350", protocol, 0);
        return intent(type, printer.getPort());
    }

    /** Starts the service, waits for DONE or FAIL and then for the printer to have all the data. */
    private byte[] print(Intent intent) throws Exception {
        Robolectric.buildService(MirivoPrintService.class, intent).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 20000;
        // Stops after two codes (begin plus done or fail) or after 20 seconds; idling the main
        // looper runs the tasks the service posted.
        while (codes().size() < 2 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Tests that build the intent with intent() alone start no server, so there is no data to
        // return.
        if (printer == null) {
            return null;
        }
        byte[] before;
        byte[] received = printer.received();
        // The service may report done before the server has read everything, so the data is
        // re-read every 200 ms until two reads have the same length.
        do {
            before = received;
            Thread.sleep(200);
            received = printer.received();
        } while (received.length != before.length);
        return received;
    }

    private List<Integer> codes() {
        List<Integer> codes = new ArrayList<>();
        synchronized (results) {
            for (Object[] r : results) {
                codes.add((Integer) r[0]);
            }
        }
        return codes;
    }

    private void assertFail(String message) {
        // A failure must be exactly a begin followed by a fail; a null message only requires that
        // some message was sent.
        assertEquals(List.of(MirivoPrintService.RESULT_PRINT_BEGIN, MirivoPrintService.RESULT_PRINT_FAIL), codes());
        if (message != null) {
            assertEquals(message, results.get(1)[1]);
        } else {
            assertNotNull(results.get(1)[1]);
        }
    }

    private void setting(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value).commit();
    }

    private static int count(byte[] data, byte[] part) {
        int n = 0;
        // Every start offset is tried, so overlapping matches each count.
        for (int i = 0; i + part.length <= data.length; i++) {
            boolean match = true;
            for (int j = 0; j < part.length && match; j++) {
                match = data[i + j] == part[j];
            }
            if (match) {
                n++;
            }
        }
        return n;
    }

    /** The GS v 0 images in the received data: {offset of the dots, bytes per row, rows}. */
    static List<int[]> rasters(byte[] data) {
        List<int[]> images = new ArrayList<>();
        // i + 8 <= length keeps the whole header (1D 76 30 m xL xH yL yH) in range; the mode byte
        // at i + 3 is not read.
        for (int i = 0; i + 8 <= data.length; i++) {
            if (data[i] == 0x1D && data[i + 1] == 'v' && data[i + 2] == '0') {
                int rowBytes = (data[i + 4] & 0xff) | (data[i + 5] & 0xff) << 8;
                int rows = (data[i + 6] & 0xff) | (data[i + 7] & 0xff) << 8;
                images.add(new int[]{i + 8, rowBytes, rows});
                // Skips over the dot data so image bytes that happen to look like a header are not
                // taken as another image; with the loop's own i++ the next search starts right
                // after the image.
                i += 7 + rowBytes * rows;
            }
        }
        return images;
    }

    static boolean dot(byte[] data, int[] image, int x, int y) {
        // The highest bit of each byte is the leftmost dot: for x = 10, y = 10 on 48-byte rows
        // this reads byte 10 * 48 + 1 with mask 0x80 >> 2 = 0x20.
        return (data[image[0] + y * image[1] + x / 8] & (0x80 >> (x % 8))) != 0;
    }

    @Test
    public void printsTextCopiesWithLogoAndCodeTable() throws Exception {
        // With these settings each copy is expected to carry an FS p 1 0 logo command, while the
        // ESC t 17 code table is sent only once per job.
        setting("printing_logo", "2");
        setting("printing_encoding", "17");
        Intent intent = printerIntent("text/plain", false);
        intent.putExtra(Intent.EXTRA_TEXT, "Hello Mirivo");
        intent.putExtra(MirivoPrintService.EXTRA_PRINT_COPIES, 2);

        byte[] received = print(intent);

        assertEquals(List.of(MirivoPrintService.RESULT_PRINT_BEGIN, MirivoPrintService.RESULT_PRINT_DONE), codes());
        // One copy is ESC @, the text, a newline and ESC J with the feed.
        byte[] copy = ("\u001b@Hello Mirivo\n\u001bJ" + (char) FEED).getBytes(StandardCharsets.ISO_8859_1);
        assertEquals(2, count(received, copy));
        assertEquals(2, count(received, new byte[]{0x1C, 'p', 1, 0}));
        assertEquals(1, count(received, new byte[]{0x1B, 't', 17}));
    }

    private static File twoPagePdf() throws Exception {
        File file = File.createTempFile("two", ".pdf");
        try (PDDocument doc = new PDDocument()) {
            for (int p = 0; p < 2; p++) {
                // Each page is 200 x 100 points.
                PDPage page = new PDPage(new PDRectangle(200, 100));
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.setNonStrokingColor(0f, 0f, 0f);
                    // page 1: all black; page 2: the top left quarter black (PDF y goes up)
                    cs.addRect(0, p == 0 ? 0 : 50, p == 0 ? 200 : 100, p == 0 ? 100 : 50);
                    cs.fill();
                }
            }
            doc.save(file);
        }
        return file;
    }

    @Test
    public void printsOnlyTheRangeOfAPdfAtThePaperWidth() throws Exception {
        Intent intent = printerIntent("application/pdf", false);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(twoPagePdf()));
        // Only the second page is printed, at paper size 2000.
        intent.putExtra(MirivoPrintService.EXTRA_PRINT_RANGE_STRING, "2");
        intent.putExtra(MirivoPrintService.EXTRA_PAPER_SIZE, 2000);

        byte[] received = print(intent);

        assertEquals(List.of(MirivoPrintService.RESULT_PRINT_BEGIN, MirivoPrintService.RESULT_PRINT_DONE), codes());
        List<int[]> images = rasters(received);
        assertEquals(1, images.size());
        int[] page = images.get(0);
        // 2" paper = 384 dots on the 3" printer; 200 x 100 pt scaled to 384 x 192, the blank lower
        // half trimmed from the last page
        assertEquals(48, page[1]);
        assertEquals(96, page[2]);
        // The black quarter scales to 192 x 96 dots, so (10, 10) and (180, 90) fall inside it
        // while x = 200 and x = 380 are white.
        assertTrue(dot(received, page, 10, 10));
        assertTrue(dot(received, page, 180, 90));
        assertFalse(dot(received, page, 200, 10));
        assertFalse(dot(received, page, 380, 50));
        // One feed means the selected page was printed as a single document.
        assertEquals(1, count(received, new byte[]{0x1B, 'J', (byte) FEED}));
    }

    @Test
    public void printsAPngFromAContentUriAndARawFile() throws Exception {
        // A 100 x 50 image whose left half is black.
        BufferedImage png = new BufferedImage(100, 50, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = png.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 100, 50);
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, 50, 50);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(png, "png", bytes);
        Uri uri = Uri.parse("content://com.example.files/picture.png");
        // Robolectric's content resolver serves the PNG bytes for this content URI.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes.toByteArray()));
        Intent intent = printerIntent("image/png", false);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(MirivoPrintService.EXTRA_PRINT_RANGE_STRING, MirivoPrintShareActivity.ALL_PAGES);
        // At 3000 (576 dots) the image scales by 5.76 to 576 x 288, which is 72 bytes per row over
        // 288 rows. The bottom is not blank, so nothing is trimmed.
        intent.putExtra(MirivoPrintService.EXTRA_PAPER_SIZE, 3000);

        byte[] received = print(intent);

        assertEquals(List.of(MirivoPrintService.RESULT_PRINT_BEGIN, MirivoPrintService.RESULT_PRINT_DONE), codes());
        List<int[]> images = rasters(received);
        assertEquals(1, images.size());
        assertArrayEquals(new int[]{72, 288}, new int[]{images.get(0)[1], images.get(0)[2]});
        assertTrue(dot(received, images.get(0), 100, 100));
        assertFalse(dot(received, images.get(0), 400, 100));

        // The first server is closed and the results cleared so codes() sees only the second job;
        // printerIntent then stores the new server for tearDown.
        printer.close();
        results.clear();
        File raw = File.createTempFile("raw", ".bin");
        Files.write(raw.toPath(), "RAW-DATA\n".getBytes(StandardCharsets.ISO_8859_1));
        intent = printerIntent("application/octet-stream", false);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(raw));

        received = print(intent);

        assertEquals(List.of(MirivoPrintService.RESULT_PRINT_BEGIN, MirivoPrintService.RESULT_PRINT_DONE), codes());
        // The file's bytes go out unchanged between ESC @ and the feed.
        assertEquals(1, count(received, ("\u001b@RAW-DATA\n\u001bJ" + (char) FEED).getBytes(StandardCharsets.ISO_8859_1)));
    }

    @Test
    public void aRangeSelectingNothingFails() throws Exception {
        Intent intent = printerIntent("application/pdf", false);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(twoPagePdf()));
        // The document has only two pages, so range "3" selects nothing and the job fails with no
        // image sent.
        intent.putExtra(MirivoPrintService.EXTRA_PRINT_RANGE_STRING, "3");

        byte[] received = print(intent);

        assertFail(app.getString(R.string.invalid_document_range));
        assertTrue(rasters(received).isEmpty());
    }

    @Test
    public void paperOutFails() throws Exception {
        // Only this test passes true to startServer, and here the server reports paper out. The
        // job must fail before any text is written.
        Intent intent = printerIntent("text/plain", true);
        printer.setPaperOut(true);
        intent.putExtra(Intent.EXTRA_TEXT, "Hello");

        byte[] received = print(intent);

        assertFail(app.getString(R.string.no_paper_error));
        assertEquals(0, count(received, "Hello".getBytes(StandardCharsets.ISO_8859_1)));
    }

    @Test
    public void textWithoutATypeIsPrinted() throws Exception {
        // With no MIME type, EXTRA_TEXT is still printed as text.
        Intent intent = printerIntent(null, false);
        intent.putExtra(Intent.EXTRA_TEXT, "Hello");

        byte[] received = print(intent);

        assertEquals(List.of(MirivoPrintService.RESULT_PRINT_BEGIN, MirivoPrintService.RESULT_PRINT_DONE), codes());
        assertEquals(1, count(received, "Hello\n".getBytes(StandardCharsets.ISO_8859_1)));
    }

    @Test
    public void aDeviceNameMatchingNothingFailsAndStops() {
        // The device extra is removed, so the port is never used and only the name is looked up.
        Intent intent = intent("text/plain", 9100);
        intent.removeExtra(MirivoPrintService.EXTRA_DEVICE);
        intent.putExtra(MirivoPrintService.EXTRA_DEVICE_NAME, "DPP-999");

        // The result is checked right after startCommand without idling the looper: only a fail is
        // reported, with no begin, and the service stops itself.
        MirivoPrintService service = Robolectric.buildService(MirivoPrintService.class, intent).create().startCommand(0, 1).get();

        assertEquals(List.of(MirivoPrintService.RESULT_PRINT_FAIL), codes());
        assertEquals(app.getString(R.string.printer_not_found), results.get(0)[1]);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void anUnreachablePrinterFails() throws Exception {
        // A single connection attempt keeps the failure quick.
        setting("connection_attempts", "1");
        int port;
        // The socket is bound to get a free port and then closed, so nothing listens on it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Intent intent = intent("text/plain", port);
        intent.putExtra(Intent.EXTRA_TEXT, "Hello");

        print(intent);

        assertFail(null);
    }

    @Test
    public void aPrinterThatHangsUpAtOnceFails() throws Exception {
        // Accepts one connection on loopback and closes it at once, so the service connects and
        // then loses the link.
        try (final ServerSocket hangUp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try {
                    hangUp.accept().close();
                } catch (IOException e) {
                    // Closed.
                }
            }).start();
            Intent intent = intent("text/plain", hangUp.getLocalPort());
            intent.putExtra(Intent.EXTRA_TEXT, "Hello");

            print(intent);
        }

        assertFail(null);
    }
}
