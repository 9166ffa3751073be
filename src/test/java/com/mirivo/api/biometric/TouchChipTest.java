/*
 * Drives TouchChip against a scripted chip and checks both the request bytes it sends and how it
 * parses the replies. The Chip subclass answers ordinary requests from a queue of text replies,
 * and image-size and image-block requests from a record built by record, so a full image transfer
 * runs without hardware. AnsiIso is checked on both the ANSI and the ISO record layouts, and error
 * replies are checked for their negative codes and messages.
 */
package com.mirivo.api.biometric;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import org.junit.Test;

public class TouchChipTest {

    /** A chip answering from queued replies, and image requests from {@link #image}. */
    private static class Chip extends TouchChip {
        /**
         * Every request is kept in order, so tests can index them by call position.
         */
        final List<byte[]> requests = new ArrayList<>();
        final Deque<String> replies = new ArrayDeque<>();
        byte[] image;

        @Override
        protected byte[] transmit(byte[] request) {
            requests.add(request);
            // 4100 bytes hold the "0," prefix plus any block of up to 4098 bytes; only the written
            // part is returned.
            ByteBuffer out = ByteBuffer.allocate(4100).put("0,".getBytes());
            if ((request[0] & 0xFF) == 0xA6) {
                out.putInt(image.length);
            } else if ((request[0] & 0xFF) == 0xA7) {
                // A block request carries a big-endian offset and length right after its code
                // byte.
                ByteBuffer in = ByteBuffer.wrap(request, 1, 8);
                int offset = in.getInt();
                out.put(image, offset, in.getInt());
            } else {
                // Other requests take the next queued reply; an empty queue throws
                // NoSuchElementException.
                return replies.remove().getBytes();
            }
            return Arrays.copyOf(out.array(), out.position());
        }
    }

    /** An ANSI INCITS 381 record (ISO 19794-4 has no product id) of one w x h 8-bit image. */
    private static byte[] record(boolean iso, int w, int h) {
        // The ANSI header is 50 bytes, so the capacity is 50 plus one byte per pixel; for 50 x 42
        // that is 2150.
        ByteBuffer b = ByteBuffer.allocate(50 + w * h);
        // The record-length field counts the whole record; the ISO form omits the 4-byte product
        // id, so 4 x 3 gives 62 - 4 = 58.
        b.put(new byte[]{'F', 'I', 'R', 0, '0', '1', '0', 0}).putShort((short) 0).putInt(b.capacity() - (iso ? 4 : 0));
        if (!iso) {
            b.putInt(0x12345678);
        }
        b.putShort((short) 0x2A).putShort((short) 31).put((byte) 1).put((byte) 1);
        b.putShort((short) 500).putShort((short) 500).putShort((short) 500).putShort((short) 500);
        b.put((byte) 8).put((byte) 0).putShort((short) 0);
        // The image block length is its 14 header bytes plus the pixels; the tests read back
        // finger position 2 and quality 80 from this block.
        b.putInt(14 + w * h).put((byte) 2).put((byte) 1).put((byte) 1).put((byte) 80).put((byte) 0);
        b.putShort((short) w).putShort((short) h).put((byte) 0);
        // Pixel values count up and wrap every 256, so a misplaced block changes the compared
        // bytes.
        for (int i = 0; i < w * h; i++) {
            b.put((byte) i);
        }
        return Arrays.copyOf(b.array(), b.position());
    }

    @Test
    public void enrolCheckListAndDeleteSpeakTheChipCommands() throws Exception {
        Chip chip = new Chip();
        // Replies are consumed in call order: enrol, check, list, delete, list; the last bare "0"
        // is an empty slot list.
        chip.replies.addAll(Arrays.asList("0,5", "0,12,ann", "0,1,4,7", "0", "0"));

        assertEquals(5, chip.enrolIdentity("ann"));
        TouchChip.Identity identity = chip.checkIdentity();
        assertEquals(12, identity.getSlot());
        assertEquals("ann", identity.getIdentityAsString());
        assertArrayEquals(new int[]{1, 4, 7}, chip.listSlots());
        chip.deleteIdentity(12);
        assertArrayEquals(new int[0], chip.listSlots());

        // Request 0 is the enrolment: code byte, identity length 3, then the identity bytes;
        // request 2, the first listing, is not checked.
        assertArrayEquals(new byte[]{(byte) 0xA1, 3, 'a', 'n', 'n'}, chip.requests.get(0));
        assertArrayEquals(new byte[]{(byte) 0xA3}, chip.requests.get(1));
        assertArrayEquals(new byte[]{(byte) 0xA2, 12}, chip.requests.get(3));
    }

    @Test
    public void templatesGoOutWithFormatPositionAndLength() throws Exception {
        Chip chip = new Chip();
        chip.replies.addAll(Arrays.asList("0,TPL", "0,3"));

        assertArrayEquals("TPL".getBytes(), chip.getTemplate(TouchChip.TEMPLATE_FORMAT_ISO_FMR, 6));
        assertEquals(3, chip.setTemplate(TouchChip.TEMPLATE_FORMAT_ANSI, new byte[]{9, 8}));

        assertArrayEquals(new byte[]{(byte) 0xAB, 6, 2}, chip.requests.get(0));
        // The template goes out as code byte, format byte, a four-byte big-endian length (2), then
        // the data.
        assertArrayEquals(new byte[]{(byte) 0xAC, 1, 0, 0, 0, 2, 9, 8}, chip.requests.get(1));
    }

    @Test
    public void ansiImageIsFetchedInBlocksAndParsed() throws Exception {
        Chip chip = new Chip();
        chip.image = record(false, 50, 42);
        final List<Integer> offsets = new ArrayList<>();

        AnsiIso ansi = chip.getIdentity(TouchChip.IMAGE_SIZE_LARGE, TouchChip.IMAGE_FORMAT_ANSI,
                TouchChip.IMAGE_COMPRESSION_NONE, (total, offset, data) -> offsets.add(offset));

        // Offsets 0, 2044 and 2150 for a 2150-byte record mean two blocks; the second block
        // request asks for offset 0x7FC = 2044 and length 106.
        assertEquals(Arrays.asList(0, 2044, 2150), offsets);
        assertArrayEquals(new byte[]{(byte) 0xA6, 1, 0, 0}, chip.requests.get(0));
        assertArrayEquals(new byte[]{(byte) 0xA7, 0, 0, 7, (byte) 0xFC, 0, 0, 0, 106}, chip.requests.get(2));
        assertArrayEquals(chip.image, ansi.getData());
        assertEquals("FIR", ansi.getFormatIdentifierAsString());
        assertEquals(2150, ansi.getRecordLength());
        assertEquals("12345678", ansi.getProductIdentifierAsHexString());
        assertEquals("002A", ansi.getCaptureDeviceIDAsHexString());
        assertEquals(500, ansi.getScanResolutionVert());
        assertEquals(8, ansi.getPixelDepth());
        assertEquals(2, ansi.getFingerPosition());
        assertEquals(80, ansi.getFingerImageQuality());
        assertEquals(50, ansi.getHorizontalLineLength());
        assertEquals(42, ansi.getVerticalLineLength());
        assertArrayEquals(Arrays.copyOfRange(chip.image, 50, 2150), ansi.getImageData());
    }

    @Test
    public void isoRecordHasNoProductIdentifier() {
        byte[] data = record(true, 4, 3);
        AnsiIso iso = new AnsiIso(data, true);

        assertEquals("00000000", iso.getProductIdentifierAsHexString());
        // Without the product id the ISO header is 46 bytes, and the image data runs from byte 46
        // to 58.
        assertEquals(46, iso.getHeader().length);
        assertEquals(58, iso.getRecordLength());
        assertEquals("002A", iso.getCaptureDeviceIDAsHexString());
        assertEquals(31, iso.getImageAsquisionLevel());
        assertEquals(3, iso.getVerticalLineLength());
        assertArrayEquals(Arrays.copyOfRange(data, 46, 58), iso.getImageData());
        assertTrue(iso.toString().startsWith("ISO/IEC 19794-4"));
    }

    @Test
    public void deviceStatusBecomesNegativeErrorCode() throws Exception {
        Chip chip = new Chip();
        // A reply with no comma, "1043", and one with an unknown code, "7,", both become
        // exceptions; only 1043 gets a specific message.
        chip.replies.addAll(Arrays.asList("1043", "7,"));
        try {
            chip.checkIdentity();
            fail();
        } catch (TouchChipException e) {
            assertEquals(-1043, e.getErrorCode());
            assertEquals("Requested slot was not found", e.getMessage());
        }
        try {
            chip.wipeIdentity();
            fail();
        } catch (TouchChipException e) {
            assertEquals(-7, e.getErrorCode());
            assertTrue(e.getMessage().endsWith(" -7"));
        }
    }

    @Test
    public void tooLongIdentityIsRejectedBeforeSending() throws Exception {
        Chip chip = new Chip();
        try {
            chip.enrolIdentity(new byte[101]);
            fail();
        } catch (IllegalArgumentException expected) {
            // No request was recorded, so the 101-byte identity was rejected before transmit was
            // reached.
            assertTrue(chip.requests.isEmpty());
        }
    }
}
