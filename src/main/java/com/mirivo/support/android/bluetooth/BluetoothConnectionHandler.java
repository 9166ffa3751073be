/*
 * Adapts BluetoothClientManager to the ConnectionHandler contract for printer work. The
 * constructor reads the device name, the retry count (default 3) and the secure flag (default
 * true) from the Bundle. connect() starts the manager and release() stops it, and both update the
 * inherited mIsConnected flag. runTaskAsync builds a Printer over the manager's current socket and
 * runs the task on it, using ProtocolAdapter channel 1 when the protocol is enabled and the raw
 * streams otherwise.
 */
package com.mirivo.support.android.bluetooth;

import android.content.Context;
import android.os.Bundle;

import com.mirivo.api.printer.Printer;
import com.mirivo.api.printer.ProtocolAdapter;
import com.mirivo.support.android.connection.CommunicationException;
import com.mirivo.support.android.connection.ConnectionHandler;
import com.mirivo.support.android.connection.ConnectionTracker;
import com.mirivo.support.android.connection.GeneralException;
import com.mirivo.support.android.peripheral.PeripheralRunnable;

import java.io.IOException;

/**
 * @exclude
 */
public class BluetoothConnectionHandler extends ConnectionHandler {
    public final static String EXTRA_SECURE = "com.mirivo.support.intent.extra.SECURE";
    public final static String EXTRA_DEVICE_NAME = "com.mirivo.support.intent.extra.DEVICE_NAME";
    public final static String EXTRA_RETRIES = "com.mirivo.support.intent.extra.RETRIES";
    protected BluetoothConnectionListener mListener;
    private final BluetoothClientManager mManager;

    public BluetoothConnectionHandler(Context context, BluetoothConnectionListener listener,
                                      Bundle args) throws GeneralException {
        super(context);
        this.mListener = listener;
        // A missing EXTRA_DEVICE_NAME gives a null name, so build() throws GeneralException and no
        // handler is created.
        this.mManager = new BluetoothClientManager.Builder(context, listener)
                .deviceName(args.getString(EXTRA_DEVICE_NAME))
                .numberOfAttempts(args.getInt(EXTRA_RETRIES, 3))
                .secureConnection(args.getBoolean(EXTRA_SECURE, true))
                .build();
    }

    @Override
    public void connect() {
        this.mManager.start();
        // Set as soon as the manager's thread starts, before any socket exists, so the flag does
        // not mean that a link is up.
        this.mIsConnected = true;
    }

    @Override
    public void release() {
        this.mManager.stop();
        mIsConnected = false;
    }

    @Override
    public void runTaskAsync(PeripheralRunnable task, ConnectionTracker callbacks, Bundle args)
            throws CommunicationException, GeneralException {
        try {
            if (!this.mIsConnected) {
                throw new GeneralException(
                        "Not connected! Make sure you called 'connect()' before trying to run async task.");
            }

            // getWrappedSocket() returns null until the manager's worker has connected, so the
            // link must be up before a task reaches this point.
            ProtocolAdapter protocol = new ProtocolAdapter(this.mManager.getWrappedSocket()
                    .getInputStream(), this.mManager.getWrappedSocket().getOutputStream());
            if (protocol.isProtocolEnabled()) {
                // Channel used for the printer
                ProtocolAdapter.Channel channel = protocol
                        .getChannel(1);
                mPrinter = new Printer(channel.getInputStream(), channel
                        .getOutputStream());
                // When the printer reports a disconnect, the handler releases itself once; the
                // lock and the mIsConnected check stop a repeated notification from stopping the
                // manager again.
                this.mPrinter.setConnectionListener(new Printer.ConnectionListener() {
                    @Override
                    public void onDisconnect() {
                        synchronized (mPrinter) {
                            if (BluetoothConnectionHandler.this.mIsConnected) {
                                BluetoothConnectionHandler.this.release();
                            }
                        }
                    }
                });
            } else {
                this.mPrinter = new Printer(protocol
                        .getRawInputStream(), protocol.getRawOutputStream());
            }
            task.run(this.mPrinter, callbacks, args);
        } catch (IOException ce) {
            // Stream failures reach the caller as CommunicationException, carrying only the
            // message.
            throw new CommunicationException(ce.getLocalizedMessage());
        }
    }
}
