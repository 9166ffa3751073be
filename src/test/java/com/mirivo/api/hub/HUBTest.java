/*
 * Checks HUBIdent.parse, which splits a semicolon-separated reply into name, version and model,
 * and the messages HUBException gives per status code.
 */
package com.mirivo.api.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HUBTest {

    @Test
    public void parseSplitsIdentificationIntoFields() {
        HUBIdent ident = HUBIdent.parse("MHUB;1.02;UH4".getBytes());

        assertEquals("MHUB", ident.getName());
        assertEquals("1.02", ident.getVersion());
        assertEquals("UH4", ident.getModel());
        assertEquals("HUBIdent [Name=MHUB,Version=1.02,Model=UH4]", ident.toString());
    }

    @Test
    public void parseLeavesMissingFieldsNull() {
        // With only two fields the model stays null rather than empty.
        HUBIdent ident = HUBIdent.parse("MHUB;1.02".getBytes());

        assertEquals("1.02", ident.getVersion());
        assertNull(ident.getModel());
    }

    @Test(expected = IllegalArgumentException.class)
    public void parseRejectsNull() {
        HUBIdent.parse(null);
    }

    @Test
    public void exceptionNamesStatusCode() {
        assertEquals("Invalid command code", new HUBException(3).getMessage());
        // Code 9 has no known description, so the message falls back to one ending in the code.
        HUBException unknown = new HUBException(9);
        assertEquals(9, unknown.getStatusCode());
        assertTrue(unknown.getMessage().endsWith(" 9"));
    }
}
