/*
 * JUnit tests of PacketUtils on a five-byte packet: a command byte, a length byte, two data bytes
 * and a final XOR of the other four.
 */
package com.mirivo.support.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PacketUtilsTest {

    private static final byte[] PACKET = {(byte) 0x90, 0x02, 'h', 'i', (byte) (0x90 ^ 0x02 ^ 'h' ^ 'i')};

    @Test
    public void commandDataAndCrcOfPacket() {
        // 0x90 is expected as 144 and not as a negative byte, so the command comes back unsigned.
        assertEquals(0x90, PacketUtils.extractCommand(PACKET));
        // Offset 2 and one trailing byte leave 5 - 2 - 1 = 2 data bytes, "hi".
        assertArrayEquals(new byte[]{'h', 'i'}, PacketUtils.extractData(PACKET, 2, 1));
        assertEquals(PACKET[4] & 0xFF, PacketUtils.calculateCrc(PACKET));
        // The XOR of all five bytes is 0, because the last byte is the XOR of the first four.
        assertEquals(0, PacketUtils.calculateCrc(PACKET, 0));
    }

    @Test(expected = NegativeArraySizeException.class)
    public void extractDataPastPacketThrows() {
        // Offset 4 and two trailing bytes give 5 - 4 - 2 = -1 data bytes, and the test expects the
        // resulting NegativeArraySizeException.
        PacketUtils.extractData(PACKET, 4, 2);
    }
}
