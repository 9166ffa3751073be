/*
 * Checks LineaProInformation, which splits a '|'-separated identification reply into fields and
 * derives device flags from them, and the messages LineaProException gives per error code.
 */
package com.mirivo.api.linea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LineaProTest {

    private static LineaProInformation info(String response) {
        return new LineaProInformation(response.getBytes());
    }

    @Test
    public void informationSplitsFieldsAndModelNodes() {
        // Fields come in the order serial number, manufacturer, a third field, model and version.
        LineaProInformation info = info("SN0042|Mirivo|LineaS|NBPMx|2.47");

        assertEquals("SN0042", info.getSerialNumber());
        assertEquals("Mirivo", info.getManifaturer());
        assertEquals("NBPMx", info.getModel());
        assertEquals("2.47", info.getVersion());
        assertTrue(info.hasNewlandEngine());
        assertFalse(info.hasOpticodeEngine());
        assertTrue(info.hasBarcodeEngine());
        assertTrue(info.hasStandardMagneticHead());
        assertFalse(info.hasEncryptedMagneticHead());
        assertTrue(info.hasMagneticHead());
        assertFalse(info.hasExternalSpeaker());
    }

    @Test
    public void shortResponseLeavesLaterFieldsNull() {
        // An empty field between separators stays "", while fields past the end of the reply are
        // null and the engine and head flags are false.
        LineaProInformation info = info("SN0042||Linea");

        assertEquals("", info.getManifaturer());
        assertTrue(info.hasExternalSpeaker());
        assertNull(info.getModel());
        assertFalse(info.hasBarcodeEngine());
        assertFalse(info.hasMagneticHead());
    }

    @Test
    public void oneEngineOrOneEncryptedHeadCodeIsEnough() {
        // One engine code such as "IB" suffices, and "CM" or "AM" alone marks an encrypted head,
        // which also counts as a magnetic head.
        assertTrue(info("SN0042|Mirivo|Linea|IB").hasBarcodeEngine());
        LineaProInformation info = info("SN0042|Mirivo|Linea|CM");
        assertTrue(info.hasEncryptedMagneticHead());
        assertTrue(info.hasMagneticHead());
        assertTrue(info("SN0042|Mirivo|Linea|AM").hasEncryptedMagneticHead());
    }

    @Test
    public void exceptionDescribesErrorCode() {
        LineaProException timeout = new LineaProException(LineaProException.ERROR_TIMEOUT);
        assertEquals("Timeout", timeout.getMessage());
        // toString returns the same text as the message.
        assertEquals("Timeout", timeout.toString());

        LineaProException unknown = new LineaProException(0x20);
        assertEquals(0x20, unknown.getErrorCode());
        // An unknown code is named in decimal, so 0x20 appears as 32.
        assertEquals("Unspecified error code 32", unknown.getMessage());
    }
}
