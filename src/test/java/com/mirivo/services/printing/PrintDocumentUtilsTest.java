/*
 * Checks the page-selection helpers, the page sizing and the page-mode image output of
 * PrintDocumentUtils under Robolectric. Range strings are parsed into zero-based page indexes and
 * validated against a page count. Page lists are normalised, page sizes follow the paper width and
 * the "printing_scale" preference, and a bitmap is encoded as the exact ESC/POS bytes a Printer
 * writes to its output stream.
 */
package com.mirivo.services.printing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.mirivo.printer.Printer;
import com.mirivo.services.printing.utils.PrintDocumentUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrintDocumentUtilsTest {

    @Test
    public void rangesSelectOneBasedPagesInOrderOrNothing() {
        // One-based "1-3, 5" over five pages becomes zero-based 0, 1, 2 and 4, and a space after
        // the comma is accepted.
        assertEquals(Arrays.asList(0, 1, 2, 4), PrintDocumentUtils.computeSelectedPages("1-3, 5", 5));
        assertEquals(Arrays.asList(0, 1, 2), PrintDocumentUtils.computeSelectedPages(MirivoPrintShareActivity.ALL_PAGES, 3));
        assertTrue(PrintDocumentUtils.isSelectedRangeValid("2", 2));
        // For a two-page document every malformed or out-of-range string both fails validation and
        // selects no pages, so callers get an empty list rather than an exception.
        for (String bad : new String[]{"", "0", "3", "1-3", "2-1", "1,,2", "1-2-3", "x", "-1"}) {
            assertFalse(bad, PrintDocumentUtils.isSelectedRangeValid(bad, 2));
            assertTrue(bad, PrintDocumentUtils.computeSelectedPages(bad, 2).isEmpty());
        }
    }

    @Test
    public void normalizedPagesAreSortedOnceAndBadListsRejected() {
        // The duplicate 4 is dropped and the rest sorted ascending.
        assertEquals(Arrays.asList(0, 2, 4), PrintDocumentUtils.getNormalizedSelectedPages(Arrays.asList(4, 0, 2, 4)));
        for (List<Integer> bad : Arrays.asList(null, Collections.<Integer>emptyList(), Arrays.asList(1, -1))) {
            try {
                PrintDocumentUtils.getNormalizedSelectedPages(bad);
                fail("accepted " + bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void pageIsScaledToThePaperWidthInDotsOnlyWhenScalingIsOn() {
        MirivoPrintServiceApplication app = (MirivoPrintServiceApplication) RuntimeEnvironment.getApplication();
        // With scaling on by default, 2000 maps to 384 dots and the 595 x 842 page keeps its
        // aspect ratio: 842 * 384 / 595 = 543.4, giving 543. Paper size 3000 gives 576 dots.
        PrintDocumentUtils.DocumentPage page = PrintDocumentUtils.INSTANCE.createDocumentPageWith(app, 842, 2000, 0, 595);
        assertEquals(384, page.width);
        assertEquals(543, page.height);
        assertEquals(576, PrintDocumentUtils.INSTANCE.createDocumentPageWith(app, 842, 3000, 0, 595).width);

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("printing_scale", false).commit();
        page = PrintDocumentUtils.INSTANCE.createDocumentPageWith(app, 842, 2000, 0, 595);
        assertEquals(595, page.width);
        assertEquals(842, page.height);
    }

    @Test
    public void bufferedImageIsPlacedByAlignInPageModeWithTheBlankBottomTrimmed() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The two NUL-terminated strings are the replies getInformation reads, so the printer
        // knows its model before printing; out.reset then drops the query bytes so only image
        // commands are compared.
        byte[] answers = "_DPP-350\0_1.00\0".getBytes(StandardCharsets.ISO_8859_1);
        Printer printer = new Printer(new ByteArrayInputStream(answers), out);
        printer.getInformation();
        out.reset();
        Bitmap page = Bitmap.createBitmap(384, 20, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        // A black line at x = 200 covers rows 0 to 9, so rows 10 to 19 are blank and should be
        // trimmed, leaving 10 rows.
        for (int y = 0; y < 10; y++) {
            page.setPixel(200, y, Color.BLACK);
        }

        PrintDocumentUtils.printBufferedImage(printer, page, Printer.ALIGN_CENTER, 0, true);

        byte[] sent = out.toByteArray();
        // ESC L, ESC W x=(576-384)/2 y=0 384 x 10, ESC T 0, ESC a 0, GS v 0 48 bytes x 10 rows
        byte[] head = {0x1B, 'L', 0x1B, 'W', 96, 0, 0, 0, (byte) 128, 1, 10, 0, 0x1B, 'T', 0,
                0x1B, 'a', 0, 0x1D, 'v', '0', 0, 48, 0, 10, 0};
        // The window x is (576 - 384) / 2 = 96, and the width 384 is sent little-endian as 128, 1.
        assertArrayEquals(head, Arrays.copyOf(sent, head.length));
        // 384 dots make 48 bytes per row, times 10 rows, plus the 4 closing bytes.
        assertEquals(head.length + 48 * 10 + 4, sent.length);
        // Row 0, byte 200 / 8 = 25, holds pixel 200 in its highest bit because 200 % 8 = 0.
        assertEquals((byte) 0x80, sent[head.length + 25]);
        // ESC FF prints the page-mode buffer and ESC S returns to standard mode.
        assertArrayEquals(new byte[]{0x1B, 0x0C, 0x1B, 'S'}, Arrays.copyOfRange(sent, sent.length - 4, sent.length));
    }
}
