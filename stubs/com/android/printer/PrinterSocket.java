/*
 * Stand-in for the BlueCash terminal's built-in printer socket (a device), not the real library:
 * the streams of a pipe to the stand-in printer that PrinterManager.openPrinter() connects.
 */
package com.android.printer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PrinterSocket {

    private final InputStream in;
    private final OutputStream out;
    private boolean open = true;

    PrinterSocket(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }

    public InputStream getInputStream() {
        return in;
    }

    public OutputStream getOutputStream() {
        return out;
    }

    boolean isOpen() {
        return open;
    }

    /** Ends the printer's input, which turns it off. */
    public void close() throws IOException {
        open = false;
        out.close();
        in.close();
    }
}
