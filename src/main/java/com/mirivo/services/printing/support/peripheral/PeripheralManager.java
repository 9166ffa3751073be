package com.mirivo.services.printing.support.peripheral;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mirivo.services.printing.MirivoPrintServiceApplication;
import com.mirivo.services.printing.support.connectivity.AbstractSocket;
import com.mirivo.services.printing.support.connectivity.ConnectionListener;
import com.mirivo.services.printing.support.connectivity.GeneralException;
import com.mirivo.services.printing.support.connectivity.BlueCash.WrappedBluecashSocket;
import com.mirivo.services.printing.support.connectivity.Lan.WrappedEthernetSocket;
import com.mirivo.services.printing.support.connectivity.bluetooth.WrappedBluetoothSocket;
import com.mirivo.services.printing.support.connectivity.usb.WrappedUsbSocket;
import com.mirivo.services.printing.support.devices.DiscoveredDevice;

import java.io.Closeable;
import java.io.IOException;

/**
 * Connects to a discovered device over the socket of its kind and keeps the peripheral a subclass
 * builds on it. The manager is the socket's listener: a subclass builds its peripheral in
 * onConnectionEstablished, and the manager then hands the result on to its own listener.
 * <p>
 * start() connects on a background thread, posted through the main looper so that a caller on the
 * main thread finishes its current work first. Every callback to the listener comes on that
 * background thread (onDisconnect on the thread that closes).
 */
public abstract class PeripheralManager<T> implements ConnectionListener {

    private final static String TAG = "PeripheralManager";

    /**
     * Pause between two connection attempts.
     */
    private final static int ATTEMPT_PAUSE = 1000;

    protected final Context context;
    protected final DiscoveredDevice device;
    protected ConnectionListener listener;
    /**
     * The caller's connection mode, kept as given; the transports here take no mode.
     */
    protected final int modeType;

    private AbstractSocket socket;

    public PeripheralManager(Context context, DiscoveredDevice device, ConnectionListener listener, int modeType) throws IOException {
        this.context = context;
        this.device = device;
        this.listener = listener;
        this.modeType = modeType;
        this.socket = createSocket();
    }

    /**
     * The peripheral built on the connected socket, null before.
     */
    protected abstract T get();

    /**
     * A new socket for each attempt, since a failed java.net.Socket cannot connect again.
     */
    private AbstractSocket createSocket() throws IOException {
        switch (device.getInterface()) {
            case BLUETOOTH_ONLY:
                return new WrappedBluetoothSocket(context, device, this);
            case USB_ONLY:
                return new WrappedUsbSocket(context, device, this);
            case LAN_ONLY:
                return new WrappedEthernetSocket(context, device, this);
            case BLUECASH_ONLY:
                return new WrappedBluecashSocket(context, device, this);
            default:
                throw new GeneralException("Unsupported device interface " + device.getInterface());
        }
    }

    /**
     * Tries to connect as many times as the settings' connection attempts. The last error reaches
     * the listener; a connection reaches it once get() gives the peripheral.
     */
    public void start() {
        final int attempts = ((MirivoPrintServiceApplication) context.getApplicationContext()).getConnectionAttempts();
        final Runnable connection = new Runnable() {
            @Override
            public void run() {
                IOException error = null;
                for (int attempt = 1; attempt <= attempts; attempt++) {
                    Log.d(TAG, "Connection attempt " + attempt + "/" + attempts + " to " + device);
                    try {
                        if (attempt > 1) {
                            Thread.sleep(ATTEMPT_PAUSE);
                            socket = createSocket();
                        }
                        socket.connect();
                        error = null;
                        break;
                    } catch (IOException e) {
                        Log.w(TAG, "Connection attempt failed", e);
                        error = e;
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                if (error != null) {
                    listener.onConnectionEstablished(socket, error);
                } else if (get() != null) {
                    listener.onConnectionEstablished(socket, null);
                }
            }
        };
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                new Thread(connection, TAG).start();
            }
        });
    }

    /**
     * Runs the runnable with the peripheral on a new thread; its IOException reaches the listener
     * as a connection error does. With closeAfter, close() follows the run.
     */
    public void runAsync(final PeripheralRunnable<T> runnable, final Bundle params, final boolean closeAfter) throws IOException {
        final T peripheral = get();
        if (peripheral == null) {
            throw new GeneralException("Not connected");
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run(peripheral, params);
                } catch (IOException e) {
                    Log.e(TAG, "Peripheral task failed", e);
                    listener.onConnectionEstablished(socket, e);
                } finally {
                    if (closeAfter) {
                        close();
                    }
                }
            }
        }, TAG).start();
    }

    /**
     * Closes the peripheral if it is Closeable, then disconnects the socket, which reports
     * onDisconnect.
     */
    public void close() {
        T peripheral = get();
        if (peripheral instanceof Closeable) {
            try {
                ((Closeable) peripheral).close();
            } catch (IOException e) {
                Log.w(TAG, "Closing the peripheral failed", e);
            }
        }
        socket.disconnect();
    }

    @Override
    public void onDisconnect() {
        listener.onDisconnect();
    }
}
