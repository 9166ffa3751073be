/*
 * Turns an established socket connection into a Printer for the base PeripheralManager. When the
 * connection result arrives, onConnectionEstablished wraps the socket streams in a ProtocolAdapter
 * and asks whether its protocol is enabled. If it is, the Printer reads and writes the adapter's
 * printer channel; if not, it uses the adapter's raw streams. Either way, a printer disconnect
 * closes this manager while the socket still reports connected. Connection errors and setup
 * IOExceptions go to the inherited listener, and get hands back the printer built here.
 */
package com.mirivo.services.printing;

import android.content.Context;
import android.util.Log;

import com.mirivo.printer.Printer;
import com.mirivo.printer.ProtocolAdapter;
import com.mirivo.services.printing.support.connectivity.AbstractSocket;
import com.mirivo.services.printing.support.connectivity.ConnectionListener;
import com.mirivo.services.printing.support.devices.DiscoveredDevice;
import com.mirivo.services.printing.support.peripheral.PeripheralManager;

import java.io.IOException;

public final class LekovPrinterManager extends PeripheralManager<Printer> {

    private final static String TAG = "LekovPrinterManager";

    private Printer printer;
    private ProtocolAdapter.PrinterListener printerListener;
    /**
     * The application object, used only as the shared lock in the printer disconnect callbacks, so
     * disconnect handling in managers of the same application runs one at a time.
     */
    private final MirivoPrintServiceApplication context;

    public LekovPrinterManager(Context context, DiscoveredDevice device, ConnectionListener listener, int modeType, ProtocolAdapter.PrinterListener printerListener) throws IOException {
        super(context, device, listener, modeType);
        // Attached to the ProtocolAdapter that each call of onConnectionEstablished creates.
        this.printerListener = printerListener;
        // The application object must be a MirivoPrintServiceApplication, or this cast throws
        // ClassCastException.
        this.context = (MirivoPrintServiceApplication) context.getApplicationContext();
        Log.d(TAG, "Construct new printer manager instance");
    }

    @Override
    protected final Printer get() {
        // Null until a connection succeeds in onConnectionEstablished; each later successful
        // connection replaces it.
        return printer;
    }

    @Override
    public void onConnectionEstablished(final AbstractSocket socket, Exception error) {
        Log.d(TAG, "onConnectionEstablished()");

        if (error != null) {
            // The socket failed to connect: there are no streams to build a printer on.
            listener.onConnectionEstablished(socket, error);
            return;
        }

        try {
            // Any IOException thrown while building the adapter, querying the protocol or opening
            // the channel is caught below and reported as a failed connection.
            ProtocolAdapter protocolAdapter = new ProtocolAdapter(socket.getInput(), socket.getOutput());
            protocolAdapter.setPrinterListener(printerListener);
            boolean isProtocolEnabled = protocolAdapter.isProtocolEnabled();

            Log.d(TAG, "Protocol Enabled="+isProtocolEnabled);

            if (isProtocolEnabled) {
                // Protocol negotiated.
                ProtocolAdapter.Channel channel = protocolAdapter.getChannel(ProtocolAdapter.CHANNEL_PRINTER);
                printer = new Printer(channel.getInputStream(), channel.getOutputStream());
                printer.setConnectionListener(new Printer.ConnectionListener() {
                    @Override
                    public void onDisconnect() {
                        // Close the manager if the socket is still connected.
                        synchronized(LekovPrinterManager.this.context) {
                            // When the socket already reports not connected, close is not called
                            // from here and the manager is left as it is.
                            if (socket.isConnected()) {
                                LekovPrinterManager.this.close();
                            }
                        }
                    }
                });
            } else {
                // No protocol. Regular connection, read through the adapter, whose reader thread
                // keeps taking the socket input.
                printer = new Printer(protocolAdapter.getRawInputStream(), protocolAdapter.getRawOutputStream());
                printer.setConnectionListener(new Printer.ConnectionListener() {
                    @Override
                    public void onDisconnect() {
                        // Close the manager if the socket is still connected.
                        synchronized(LekovPrinterManager.this.context) {
                            if (socket.isConnected()) {
                                LekovPrinterManager.this.close();
                            }
                        }
                    }
                });
            }
        } catch (IOException ex) {
            // The printer field keeps its previous value here, which is null on a first attempt.
            Log.e(TAG, "Failed to establish connection", ex);
            listener.onConnectionEstablished(socket, ex);
            return;
        }

    }

}
