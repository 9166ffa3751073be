/*
 * Opens RFCOMM client sockets to one Bluetooth device, which is fixed at build time through the
 * nested Builder. Every public connect variant ends in the private connect(String, boolean). That
 * method stops discovery, creates a socket from the device's address through getBtSocket, and
 * calls the blocking socket.connect(). The no-argument and name-taking variants use the builder's
 * security flag, which defaults to insecure, while the Secure and Unsecured variants fix it.
 * getSecureBtSocket and getUnsecuredBluetoothSocket create a socket for any address without
 * connecting it.
 */
package com.mirivo.services.printing.support.connectivity.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.mirivo.services.printing.support.connectivity.CommunicationException;

import java.io.IOException;
import java.util.UUID;

public class BluetoothConnect
{
    private static final String LOG_TAG = "BluetoothConnect";

    /**
     * Static, so it is resolved once when the class loads and is shared by every instance.
     */
    public static final BluetoothAdapter sAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Service-record UUID used for both secure and insecure sockets, so the remote side must
     * advertise this same service.
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothDevice device;
    private final boolean isSecure;

    private BluetoothConnect(Builder builder)
    {
        this.device = builder.device;
        this.isSecure = builder.isSecure;
    }

    private BluetoothSocket getBtSocket(String address, boolean isSecure) throws IOException
    {
        BluetoothSocket socket;

        // The address lookup sits outside the try, so an address the adapter rejects surfaces as
        // the adapter's own exception rather than as CommunicationException.
        final BluetoothDevice device = sAdapter.getRemoteDevice(address);

        try
        {
            // The secure variant needs an authenticated, paired link, while the insecure one
            // connects without authentication.
            if (isSecure)
            {
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            }
            else
            {
                socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
            }
        }
        catch(Exception e)
        {
            throw new CommunicationException(e);
        }

        return socket;
    }

    public BluetoothSocket getSecureBtSocket(String address) throws IOException
    {
        return getBtSocket(address, true);
    }

    public BluetoothSocket getUnsecuredBluetoothSocket(String address) throws IOException
    {
        return getBtSocket(address, false);
    }

    /**
     * Always targets the builder's device, whatever name is passed, and the name is not used.
     */
    private BluetoothSocket connect(String name, boolean isSecure) throws IOException
    {
        // Cancel discovery because it interferes with the connection.
        sAdapter.cancelDiscovery();

        BluetoothSocket socket;

        Log.i(LOG_TAG, "Trying to connect to [" + device.getName() + "]");
        socket = getBtSocket(device.getAddress(), isSecure);

        try
        {
            // Blocks until the link is up or the attempt fails, so it should not run on the UI
            // thread.
            socket.connect();
            Log.i(LOG_TAG, "Connected to [" + device.getName() + "]");
        }
        catch (IOException e)
        {
            try
            {
                // Closes the half-open socket so it is not leaked, and ignores any close error so
                // the connect failure is what the caller sees.
                socket.close();
            }
            catch (IOException ignored)
            {
            }
            throw new CommunicationException("Cannot connect to remote device!");
        }
        return socket;
    }

    private BluetoothSocket connect(boolean isSecure) throws IOException
    {
        return connect(device.getName(), isSecure);
    }

    public BluetoothSocket connectSecure() throws IOException
    {
        return connect(true);
    }

    public BluetoothSocket connectUnsecured() throws IOException
    {
        return connect(false);
    }

    public BluetoothSocket connect() throws IOException
    {
        return connect(isSecure);
    }

    public BluetoothSocket connectSecure(String name) throws IOException
    {
        return connect(name, true);
    }
    public BluetoothSocket connectUnsecured(String name) throws IOException
    {
        return connect(name, false);
    }

    public BluetoothSocket connect(String name) throws IOException
    {
        return connect(name, isSecure);
    }


    /**
     * No field is checked in build(), so a device left unset fails only later, when connect
     * dereferences it.
     */
    public static class Builder
    {
        private BluetoothDevice device;
        private boolean isSecure = false;

        public Builder device(BluetoothDevice device)
        {
            this.device = device;
            return this;
        }

        public Builder secure(boolean isSecure)
        {
            this.isSecure = isSecure;
            return this;
        }

        public BluetoothConnect build()
        {
            return new BluetoothConnect(this);
        }
    }
}
