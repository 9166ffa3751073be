package com.mirivo.support.android.peripheral;

import android.os.Bundle;

import com.mirivo.printer.Printer;
import com.mirivo.support.android.connection.ConnectionTracker;

import java.io.IOException;

/**
 *  Represents interface for implementations  which could operate continuously with peripherals.
 *
 */
public interface PeripheralRunnable {

    /**
     * USBConnectionHandler calls this on a new thread with its printer. A thrown IOException there
     * is only logged.
     */
    void run(Printer printer, ConnectionTracker callbacks,
            Bundle data) throws IOException;

}
