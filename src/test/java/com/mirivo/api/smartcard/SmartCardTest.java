/*
 * Checks how AnswerToReset and ResponseAPDU split raw reader replies, format themselves and reject
 * null or too-short input.
 */
package com.mirivo.api.smartcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SmartCardTest {

    @Test
    public void answerToResetSplitsProtocolFromAtr() {
        // The first byte is the protocol and the rest is the ATR itself.
        byte[] raw = {0x01, 0x3B, (byte) 0x8F, (byte) 0x80};
        AnswerToReset atr = new AnswerToReset(raw);
        // Changing the input after construction must not show in getData, as the assertion below
        // checks.
        raw[1] = 0;

        assertEquals(AnswerToReset.PROTOCOL_T1, atr.getProtocol());
        assertArrayEquals(new byte[]{0x3B, (byte) 0x8F, (byte) 0x80}, atr.getData());
        assertEquals("Protocol=1,ATR=3B8F80", atr.toString());
    }

    @Test
    public void responseApduSplitsDataFromStatusWord() {
        // The last two bytes are the status word, 0x90 0x00 giving 0x9000; the bytes before them
        // are the data.
        ResponseAPDU apdu = new ResponseAPDU(new byte[]{0x6F, 0x0A, (byte) 0x90, 0x00});

        assertArrayEquals(new byte[]{0x6F, 0x0A}, apdu.getData());
        assertEquals(0x90, apdu.getSW1());
        assertEquals(0x9000, apdu.getSW());
        assertEquals("SW=9000,ADPU=6F0A", apdu.toString());
        // With no data bytes toString leaves out the data part.
        assertEquals("SW=6A82", new ResponseAPDU(new byte[]{0x6A, (byte) 0x82}).toString());
    }

    @Test(expected = IllegalArgumentException.class)
    public void emptyAtrIsRejected() {
        new AnswerToReset(new byte[0]);
    }

    @Test(expected = NullPointerException.class)
    public void nullAtrIsRejected() {
        new AnswerToReset(null);
    }

    @Test(expected = IllegalArgumentException.class)
    public void apduWithoutStatusWordIsRejected() {
        new ResponseAPDU(new byte[]{(byte) 0x90});
    }

    @Test(expected = NullPointerException.class)
    public void nullApduIsRejected() {
        new ResponseAPDU(null);
    }
}
