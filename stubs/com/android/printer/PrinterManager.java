/*
 * Stand-in for the BlueCash terminal's built-in printer service (a device), not the real library.
 * The built-in printer is a com.mirivo.printer.StandInPrinter ("BlueCash Printer") reached over
 * in-memory pipes.
 */
package com.android.printer;

import android.content.Context;

import com.mirivo.printer.StandInPrinter;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

public class PrinterManager {

    private static PrinterManager sInstance;

    private final StandInPrinter printer = new StandInPrinter("BlueCash Printer", false);
    private PrinterSocket socket;

    public static synchronized PrinterManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PrinterManager();
        }
        return sInstance;
    }

    /** The built-in printer, for tests. */
    public StandInPrinter getPrinter() {
        return printer;
    }

    /** 0 printer off (not opened, or its socket closed), 1 on. */
    public synchronized int getStatus() {
        return socket != null && socket.isOpen() ? 1 : 0;
    }

    /** Powers the printer on and connects a new socket to it. */
    public synchronized PrinterSocket openPrinter() throws IOException {
        PipedOutputStream toPrinter = new PipedOutputStream();
        PipedInputStream printerInput = new PipedInputStream(toPrinter, 65536);
        PipedOutputStream toHost = new PipedOutputStream();
        PipedInputStream hostInput = new PipedInputStream(toHost, 65536);
        printer.serve(printerInput, toHost);
        socket = new PrinterSocket(hostInput, toPrinter);
        return socket;
    }
}
