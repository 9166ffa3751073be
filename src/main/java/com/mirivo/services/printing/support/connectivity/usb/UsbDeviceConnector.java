package com.mirivo.services.printing.support.connectivity.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.mirivo.services.printing.support.connectivity.GeneralException;
import com.mirivo.support.android.usb.USBConnectionHandler;
import com.mirivo.support.android.usb.USBInputStream;
import com.mirivo.support.android.usb.USBOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens a USB device on its first interface with bulk endpoints (the search of
 * USBConnectionHandler) and gives the bulk IN and OUT endpoints as streams.
 */
public class UsbDeviceConnector
{
    private static final String TAG = "UsbDeviceConnector";

    private final UsbManager manager;
    private final UsbDevice device;

    private UsbDeviceConnection connection;
    private USBInputStream input;
    private USBOutputStream output;

    public UsbDeviceConnector(UsbManager manager, UsbDevice device)
    {
        this.manager = manager;
        this.device = device;
    }

    /**
     * Needs the permission for the device. Fails when the device cannot be opened or has no bulk
     * IN and OUT endpoint on the same interface.
     */
    public void connect() throws IOException
    {
        // Index 0 receives the bulk IN endpoint, index 1 the bulk OUT endpoint.
        UsbEndpoint[] endpoints = new UsbEndpoint[2];
        connection = USBConnectionHandler.establishConnection(manager, device, endpoints);
        if (connection == null || endpoints[0] == null || endpoints[1] == null)
        {
            close();
            throw new GeneralException("Cannot open USB device " + device.getDeviceName());
        }
        Log.d(TAG, "Opened " + device.getDeviceName());
        input = new USBInputStream(connection, endpoints[0]);
        output = new USBOutputStream(connection, endpoints[1]);
    }

    public InputStream getInputStream()
    {
        return input;
    }

    public OutputStream getOutputStream()
    {
        return output;
    }

    /**
     * Closing the input stops its reader thread before the connection goes.
     */
    public void close() throws IOException
    {
        if (input != null)
        {
            input.close();
        }
        if (output != null)
        {
            output.close();
        }
        if (connection != null)
        {
            connection.close();
            connection = null;
        }
    }
}
