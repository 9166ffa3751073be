/*
 * Checks that TouchEvent.obtainArray turns each four bytes into one event and rejects a trailing
 * partial event or null input.
 */
package com.mirivo.api.universalreader;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TouchEventTest {

    @Test
    public void obtainArrayDecodesFourBytesPerEvent() {
        // Bytes are read unsigned: 200 stays 200, the fourth byte 25 is reported as elapse 100,
        // and 255 there gives -1 together with ACTION_UP.
        TouchEvent[] events = TouchEvent.obtainArray(new byte[]{
                10, (byte) 200, 50, 25,
                20, (byte) 255, 0, (byte) 255});

        assertEquals(2, events.length);
        assertEquals("Action=0,X=10,Y=200,Pressure=50,Elapse=100", events[0].toString());
        assertEquals(TouchEvent.ACTION_UP, events[1].getAction());
        assertEquals(-1, events[1].getElapse());
    }

    @Test(expected = IllegalArgumentException.class)
    public void partialEventIsRejected() {
        TouchEvent.obtainArray(new byte[5]);
    }

    @Test(expected = NullPointerException.class)
    public void nullDataIsRejected() {
        TouchEvent.obtainArray(null);
    }
}
