/*
 * Adapts a discovered USB device to AbstractSocket and delegates the link to a UsbDeviceConnector
 * built once in the constructor from the system UsbManager. connect proceeds only if the app
 * already holds permission for the device, and it never requests that permission itself. With a
 * listener, a missing permission is reported through onConnectionEstablished; without one, a
 * GeneralException is thrown.
 */
package com.mirivo.services.printing.support.connectivity.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.mirivo.services.printing.support.connectivity.AbstractSocket;
import com.mirivo.services.printing.support.connectivity.ConnectionListener;
import com.mirivo.services.printing.support.connectivity.GeneralException;
import com.mirivo.services.printing.support.devices.DiscoveredDevice;

import java.io.IOException;

public class WrappedUsbSocket extends AbstractSocket
{
    private final UsbManager manager;
    private final UsbDevice device;

    private UsbDeviceConnector connection;

    public WrappedUsbSocket(Context context, DiscoveredDevice discoveredDevice, ConnectionListener listener)
    {
        super(context, discoveredDevice, listener);
        // getActual() must return a UsbDevice, or construction fails with a ClassCastException.
        this.device = (UsbDevice) discoveredDevice.getActual();
        this.manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Created eagerly and reused by every connect and disconnect call on this socket.
        this.connection = new UsbDeviceConnector(manager, device);
    }

    @Override
    public void connect() throws IOException
    {
        if(manager.hasPermission(device))
        {
            connection.connect();
            if(connection == null)
            {
                if (listener == null)
                    throw new GeneralException("Connection cannot be established");

                listener.onConnectionEstablished(this, new GeneralException("Connection cannot be established"));
            }

            in = connection.getInputStream();
            // Streams come from the connector after connect, and isConnected is set only once both
            // are assigned.
            out = connection.getOutputStream();
            isConnected = true;
            if(listener != null)
                listener.onConnectionEstablished(this, null);
        }
        else{
            if (listener == null)
                throw new GeneralException("Connection cannot be established." +
                        "No permission!");

            listener.onConnectionEstablished(this, new GeneralException("Connection cannot be established." +
                    "No permission!"));
        }
    }

    @Override
    public void disconnect()
    {
        if(connection != null) {
            try {
                connection.close();
            } catch (IOException e) {
                // A close failure is rethrown unchecked, so in that case isConnected stays set and
                // onDisconnect is not called.
                throw new RuntimeException(e);
            }
        }
        // When close succeeds, this runs even if connect was never called, so the listener can get
        // onDisconnect without a prior connection.
        isConnected = false;

        if(listener != null)
            listener.onDisconnect();
    }
}
