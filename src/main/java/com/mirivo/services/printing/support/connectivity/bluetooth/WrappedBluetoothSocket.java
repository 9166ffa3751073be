/*
 * Adapts a discovered Bluetooth device to AbstractSocket by connecting through BluetoothConnect
 * and exposing the socket's streams through the inherited in and out fields. When a listener is
 * set, connect reports its outcome through onConnectionEstablished instead of throwing: null means
 * success, otherwise the exception is passed. Without a listener, failures are thrown.
 */
package com.mirivo.services.printing.support.connectivity.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.mirivo.services.printing.support.connectivity.AbstractSocket;
import com.mirivo.services.printing.support.connectivity.CommunicationException;
import com.mirivo.services.printing.support.connectivity.ConnectionListener;
import com.mirivo.services.printing.support.connectivity.GeneralException;
import com.mirivo.services.printing.support.devices.DiscoveredDevice;

import java.io.IOException;

public class WrappedBluetoothSocket extends AbstractSocket
{
    private final BluetoothConnect connect;

    private BluetoothSocket socket;

    public WrappedBluetoothSocket(Context context, DiscoveredDevice device, ConnectionListener listener)
    {
        super(context, device, listener);

        // No secure() call is made, so connections use the builder's default insecure RFCOMM
        // socket. getActual() must return a BluetoothDevice or the cast fails here.
        this.connect = new BluetoothConnect.Builder()
                .device((BluetoothDevice) device.getActual())
                .build();
    }

    @Override
    public void connect() throws IOException
    {
        try{
            socket = connect.connect();
        } catch (GeneralException e){
            // Only GeneralException is caught here, so any other exception type from connect()
            // propagates even when a listener is set.
            if(listener == null)
                throw e;

            listener.onConnectionEstablished(this, e);
            return;
        }

        try
        {
            in = socket.getInputStream();
            out = socket.getOutputStream();
            // Set only after both streams are obtained, so a failure partway leaves the socket
            // marked as not connected.
            isConnected = true;
        }
        catch (IOException e)
        {
            if(listener == null)
                throw new CommunicationException(e);

            listener.onConnectionEstablished(this, e);
            return;
        }

        if(listener != null)
            listener.onConnectionEstablished(this, null);
    }

    @Override
    public void disconnect()
    {
        // If connect never produced a socket, this does nothing, not even onDisconnect.
        if (socket != null)
        {
            try
            {
                socket.close();
            }
            catch (IOException e)
            {
                //TODO: Notify error listener
            }
            finally
            {
                // Runs in finally, so the flag is cleared and the listener notified even when
                // close fails.
                isConnected = false;

                if(listener != null)
                    listener.onDisconnect();

            }
        }
    }
}
