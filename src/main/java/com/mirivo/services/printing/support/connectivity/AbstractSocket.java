package com.mirivo.services.printing.support.connectivity;

import android.content.Context;

import com.mirivo.services.printing.support.devices.DiscoveredDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A connection to one discovered device. A subclass opens its transport in connect(), sets in, out
 * and isConnected, and reports the result to the listener when one is set; disconnect() closes the
 * transport and reports onDisconnect.
 */
public abstract class AbstractSocket {

    protected Context context;
    protected DiscoveredDevice device;
    protected ConnectionListener listener;
    protected InputStream in;
    protected OutputStream out;
    protected boolean isConnected;

    public AbstractSocket(Context context, DiscoveredDevice device, ConnectionListener listener) {
        this.context = context;
        this.device = device;
        this.listener = listener;
    }

    public abstract void connect() throws IOException;

    public abstract void disconnect();

    public boolean isConnected() {
        return isConnected;
    }

    public InputStream getInput() {
        return in;
    }

    public OutputStream getOutput() {
        return out;
    }
}
