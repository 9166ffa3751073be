/*
 * Checks the Intermec engine by overriding its write hook: each enable call must hand write
 * exactly one four-byte command, and an IOException thrown by write must surface from the enable
 * call unchanged.
 */
package com.mirivo.api.barcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class IntermecTest {

    @Test
    public void enableSendsOneFourByteCommandPerCall() throws IOException {
        final List<byte[]> sent = new ArrayList<>();
        // The anonymous subclass records each command instead of sending it, so the bytes can be
        // compared afterwards.
        Intermec engine = new Intermec() {
            @Override
            protected void write(byte[] command) {
                sent.add(command);
            }
        };

        engine.enableCode128(true);
        engine.enableEAN13(false);
        engine.enablePlanet(true);

        assertEquals(3, sent.size());
        // The last byte carries the flag, 1 for true and 0 for false, as the EAN-13 command below
        // shows.
        assertArrayEquals(new byte[]{'A', 'C', '@', 1}, sent.get(0));
        assertArrayEquals(new byte[]{'A', 'K', 'C', 0}, sent.get(1));
        assertArrayEquals(new byte[]{'A', '1', '@', 1}, sent.get(2));
    }

    @Test(expected = IOException.class)
    public void writeFailureReachesCaller() throws IOException {
        new Intermec() {
            @Override
            protected void write(byte[] command) throws IOException {
                throw new IOException("closed");
            }
        }.enableQRCode(true);
    }
}
