/*
 * Checks that EMSRException keeps its status code and names an unknown code, here 7, in a generic
 * message.
 */
package com.mirivo.api.emsr;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.Test;

public class EMSRExceptionTest {

    @Test
    public void statusCodeIsKeptAndNamedInMessage() {
        IOException e = new EMSRException(7);

        assertEquals("Unspecified status code 7", e.getMessage());
        assertEquals(7, ((EMSRException) e).getStatusCode());
    }
}
