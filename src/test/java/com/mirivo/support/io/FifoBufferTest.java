/*
 * JUnit tests of FifoBuffer: it returns bytes in the order they were pushed, drops the oldest once
 * full, returns -1 when empty, and rejects a capacity of zero.
 */
package com.mirivo.support.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FifoBufferTest {

    @Test
    public void bytesComeOutInOrderAndFullBufferDropsOldest() {
        FifoBuffer fifo = new FifoBuffer(3);
        for (int v = 1; v <= 4; v++) {
            fifo.push(v);
        }
        // Capacity 3 and five pushes: 1 and 2 are dropped, leaving 3, 4 and 0xFF. 0xFF comes back
        // as 255, so pulled values are unsigned and -1 is free to mean empty.
        fifo.push(0xFF);

        assertEquals(3, fifo.pull());
        assertEquals(4, fifo.pull());
        assertEquals(255, fifo.pull());
        assertEquals(-1, fifo.pull());
        assertTrue(fifo.isEmpty());
    }

    @Test
    public void emptyDropsEverything() {
        FifoBuffer fifo = new FifoBuffer(2);
        fifo.push(7);
        fifo.empty();

        assertEquals(-1, fifo.pull());
    }

    @Test(expected = IllegalArgumentException.class)
    public void zeroCapacityIsRejected() {
        new FifoBuffer(0);
    }
}
