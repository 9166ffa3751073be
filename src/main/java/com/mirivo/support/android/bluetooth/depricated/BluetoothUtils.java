/*
 * Wraps a BluetoothAdapter to open RFCOMM links to the SPP service UUID, either as a client to a
 * paired device picked by name or as a server that accepts incoming connections. Each connected or
 * accepted socket is kept in mBtSockets, keyed by remote address, and the getters, disconnect
 * methods and debug streams read that map; the no-argument forms take whichever entry the HashMap
 * iterates first. A client connect runs from the public overloads through connect(name, secure) to
 * getBtSocket, which stores the socket before the connect is tried. A single accept opens a server
 * socket, waits up to the timeout and closes it. Multiple accepts loop on an executor and hand
 * each socket to a BluetoothAcceptor until mIsActive is cleared.
 */
package com.mirivo.support.android.bluetooth.depricated;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.util.Log;

import com.mirivo.support.android.connection.GeneralException;
import com.mirivo.support.io.DebuggableInputStream;
import com.mirivo.support.io.DebuggableOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * BluetoothUtils is high level library that represents concrete realization of bluetooth communication transport.
 * It's easy to use utility class that for low level operations like connect to paired device and simple
 * sending data. It's support bluetooth secure and unsecure connection. Utility is ready to for Synchronous
 * connection and thread can be used for asynchronous connection. The Bluetooth Utils have two methods
 * for accepting devices <code>acceptSocket</code> which accept single device which synchronous locks thread
 * execution and <code>acceptMultiple</code> which accepts multiple devices in a loop using an executor.
 */
@Deprecated
public final class BluetoothUtils {

    /**
     * Hold current object class name
     */
    private final static String LOG_TAG = "BluetoothUtils";

    /**
     * Flag for debugging purposes
     */
    private static final boolean DEBUG = true;

    /**
     * Contains default bluetooth service name. Used for acceptor bluetooth devices. See {@link android.bluetooth.BluetoothAdapter} for more info.
     */
    private static final String SERVICE_NAME = "RFCOMM";

    /**
     * Contains default application UUID for bluetooth services. See {@link android.bluetooth.BluetoothAdapter} for more info.
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Default time out that set as maximum time to wait for device when accepting.
     */
    public static final int DEFAULT_TIMEOUT = 3000;

    public static final int NO_TIMEOUT = -1;

    /**
     * Used for sopping accepted thread by condition
     */
    private volatile boolean mIsActive = false;

    /**
     * Used for saving default BT adapter.
     */
    private final BluetoothAdapter mBtAdapter;

    /**
     * Name, or name prefix, of the paired device that the connect overloads without a name
     * argument look for.
     */
    private final String mBtName;


    private final boolean mSecureConnection;

    /**
     * In milliseconds; the Builder has no setter for it, so it stays at DEFAULT_TIMEOUT and each
     * accept waits up to three seconds.
     */
    private final int mTimeout;

    /**
     * Receiver for the no-argument acceptMultiple forms, which throw GeneralException when it is
     * null.
     */
    private final BluetoothAcceptor mAcceptorListener;

    /**
     * Keyed by remote address, so a second socket to the same device replaces the first in the
     * map; HashMap order decides which entry the no-argument getSocket, getDevice and disconnect
     * use.
     */
    private Map<String, BluetoothSocket> mBtSockets;

    private BluetoothUtils(Builder builder) {
        this.mBtAdapter = builder.mBtAdapter;
        this.mBtName = builder.mBtName;
        this.mSecureConnection = builder.mSecureConnection;
        this.mTimeout = builder.mTimeout;
        this.mAcceptorListener = builder.mAcceptorListener;
        this.mBtSockets = new HashMap<String, BluetoothSocket>(1);
    }

    /**
     * Creates an unconnected socket to the SPP UUID on the given address and stores it in
     * mBtSockets before returning it; connect removes it again when the connect fails. Below API
     * 10 the insecure factory method is not public API, so it is looked up by reflection. Other
     * creation errors reach the caller wrapped in BluetoothException.
     */
    private BluetoothSocket getBtSocket(String btAddress, boolean isSecure) throws BluetoothException, GeneralException {
        BluetoothDevice device = mBtAdapter.getRemoteDevice(btAddress);
        BluetoothSocket socket = null;
        try {
            if (isSecure) {
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            } else {
                // Check BT version
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
                    try {
                        // For retro compatibility try to use reflection
                        Class<?> class1 = device.getClass();
                        Class<?>[] mTypes = new Class[]{UUID.class};
                        Method m = class1.getMethod("createInsecureRfcommSocketToServiceRecord", mTypes); //$NON-NLS-1$
                        socket = (BluetoothSocket) m.invoke(device, SPP_UUID);
                    } catch (Exception ex) {
                        throw new GeneralException("Cannot create unsecure bluetooth socket: compability = true Error = " + ex.getMessage());
                    }
                } else {
                    socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                }
            }
            mBtSockets.put(socket.getRemoteDevice().getAddress(), socket);
        } catch (Exception e) {
            throw new BluetoothException(e);
        }
        return mBtSockets.get(socket.getRemoteDevice().getAddress());
    }

    public BluetoothSocket getSecureBtSocket(String deviceAddress) throws BluetoothException, GeneralException {
        return getBtSocket(deviceAddress, true);
    }

    public BluetoothSocket getUnsecureBluetoothSocket(String deviceAddress) throws BluetoothException, GeneralException {
        return getBtSocket(deviceAddress, false);
    }

    /**
     * Only the first paired device whose name starts with deviceName is tried, and startsWith also
     * covers an exact match: "Sensor" would pick "Sensor-2" or "Sensor-7", depending on set order.
     * A failed connect throws BluetoothException without trying further devices, no match throws
     * GeneralException, and a null bonded set returns null.
     */
    private BluetoothSocket connect(String deviceName, boolean secure) throws BluetoothException, GeneralException {
        // Cancel discovery to save the resources.
        mBtAdapter.cancelDiscovery();
        Log.i(LOG_TAG, "Searching device with name equal/contains [" + deviceName + "]");
        Set<BluetoothDevice> devices = mBtAdapter.getBondedDevices();
        if (devices != null) {
            for (BluetoothDevice device : devices) {
                if (device.getName() != null && (device.getName().startsWith(deviceName) || device.getName().contentEquals(deviceName))) {
                    Log.i(LOG_TAG, "Trying to connect to [" + device.getName() + "]");
                    BluetoothSocket socket = getBtSocket(device.getAddress(), secure);
                    try {
                        socket.connect();
                        Log.i(LOG_TAG, "Connected to [" + device.getName() + "]");
                        return socket;
                    } catch (IOException e) {
                        // Removing and closing the socket keeps a failed socket out of mBtSockets,
                        // so getSocket and disconnect only see sockets whose connect succeeded.
                        this.mBtSockets.remove(device.getAddress());
                        try {
                            socket.close();
                        } catch (IOException ex) {
                        }
                        throw new BluetoothException("Connection to " + device.getName() + " failed!");
                    }
                }
            }
            throw new GeneralException("Device not found in paired list.");
        }
        return null;
    }

    /**
     * Without a builder device name this throws GeneralException before the adapter is touched.
     */
    private BluetoothSocket connect(boolean secure) throws BluetoothException, GeneralException {
        if (mBtName == null) throw new GeneralException("Bluetooth device name not set!");
        return connect(mBtName, secure);
    }

    public BluetoothSocket connectSecure() throws BluetoothException, GeneralException {
        return connect(true);
    }

    public BluetoothSocket connectUnsecure() throws BluetoothException, GeneralException {
        return connect(false);
    }

    public BluetoothSocket connect() throws BluetoothException, GeneralException {
        return connect(mSecureConnection);
    }

    public BluetoothSocket connectSecure(String deviceName) throws BluetoothException, GeneralException {
        return connect(deviceName, true);
    }

    public BluetoothSocket connectUnsecure(String deviceName) throws BluetoothException, GeneralException {
        return connect(deviceName, false);
    }

    /**
     * Uses the given name instead of mBtName, with the builder's security setting.
     */
    public BluetoothSocket connect(String deviceName) throws BluetoothException, GeneralException {
        return connect(deviceName, mSecureConnection);
    }

    /**
     * Runs acceptBtSocket on the executor thread so acceptBtSockets can wait on it through a
     * Future.
     */
    private final class BluetoothAcceptTask implements Callable<BluetoothSocket> {
        private final boolean isSecure;

        private final BluetoothServerSocket mServer;

        public BluetoothAcceptTask(boolean secure, BluetoothServerSocket server) {
            isSecure = secure;
            mServer = server;
        }

        @Override
        public BluetoothSocket call() throws BluetoothException {
            return acceptBtSocket(this.isSecure, mServer);
        }
    }

    /**
     * Synchronous operation which lock thread until a device connects or the timeout expires.
     * Returns only one connected device.
     *
     * @param isSecure - RFCOMM connectionType: secure or insecure.
     * @param server - server socket to accept on.
     * @return android.bluetooth.BluetoothSocket - returns connected socket
     * @throws BluetoothException
     */
    private BluetoothSocket acceptBtSocket(boolean isSecure, BluetoothServerSocket server) throws BluetoothException {
        try {
            // Math.abs passes the magnitude of mTimeout; with the 3000 default, accept returns a
            // socket or fails with an IOException after three seconds, which is rethrown as
            // BluetoothException.
            return server.accept(Math.abs(mTimeout));

        } catch (IOException ex) {
            throw new BluetoothException(ex);
        }
    }

    /**
     * TargetApi because listenUsingInsecureRfcommWithServiceRecord only exists from API 10; both
     * branches register the SPP UUID that getBtSocket connects to on the client side.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    private BluetoothServerSocket startListening(boolean isSecure) throws BluetoothException {
        BluetoothServerSocket server = null;
        try {
            if (isSecure) {
                server = mBtAdapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, SPP_UUID);
            } else {
                server = mBtAdapter.listenUsingInsecureRfcommWithServiceRecord(SERVICE_NAME, SPP_UUID);
            }
        } catch (IOException e) {
            throw new BluetoothException(e);
        }
        return server;
    }

    /**
     * Clearing mIsActive lets a running acceptBtSockets loop finish once its current accept
     * returns; close errors are ignored. release passes null only to clear the flag.
     */
    private void stopListening(BluetoothServerSocket serverSocket) {
        try {
            mIsActive = false;
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException ex) {
        }
    }

    /**
     * Each pass submits one accept and waits on get(). Accepts therefore run one at a time and the
     * caller stays blocked. An accept timeout or error comes back as ExecutionException and ends
     * the loop as a GeneralException. Otherwise it keeps going until stopListening or release
     * clears mIsActive. Either way the executor is shut down and the server socket closed.
     */
    private void acceptBtSockets(boolean isSecure, BluetoothServerSocket server, BluetoothAcceptor listener) throws BluetoothException, GeneralException {
        mIsActive = true;
        ExecutorService threadExecutor = Executors.newSingleThreadExecutor();
        BluetoothAcceptTask task = new BluetoothAcceptTask(isSecure, server);
        do {
            BluetoothSocket accepted = null;
            try {
                Future<BluetoothSocket> futureResult = threadExecutor.submit(task);
                accepted = futureResult.get();
                // Stored before the callback so the listener can already reach the socket through
                // getSocket(address) or disconnect(address).
                mBtSockets.put(accepted.getRemoteDevice().getAddress(), accepted);
                listener.onDeviceAccepted(accepted);
            } catch (InterruptedException | ExecutionException e) {
                // The executor is shut down and the server closed before throwing, so neither the
                // executor thread nor the listening socket outlives the failure.
                threadExecutor.shutdown();
                stopListening(server);
                throw new GeneralException(e);
            }
        } while (mIsActive);

        threadExecutor.shutdown();
        try {
            server.close();
        } catch (IOException ex) {
            throw new BluetoothException(ex);
        }
    }

    /**
     * Opens a fresh server socket for this one accept and closes it in finally, so a timeout does
     * not leave the service listening; the socket is stored by the caller, not here.
     */
    private BluetoothSocket acceptSocket(boolean isSecure) throws BluetoothException {
        BluetoothServerSocket server = startListening(isSecure);
        BluetoothSocket accepted;
        try {
            accepted = acceptBtSocket(isSecure, server);
        } finally {
            stopListening(server);
        }
        return accepted;
    }

    public BluetoothSocket acceptSecureSocket() throws BluetoothException {
        return acceptSocket(true);
    }

    public BluetoothSocket acceptUnsecureSocket() throws BluetoothException {
        return acceptSocket(false);
    }

    /**
     * Leaves the server socket to acceptBtSockets, which closes it when the loop ends or an accept
     * fails.
     */
    private void acceptMultiple(boolean isSecure, BluetoothAcceptor listener) throws BluetoothException, GeneralException {
        BluetoothServerSocket server = startListening(isSecure);
        acceptBtSockets(isSecure, server, listener);
    }

    public void acceptMultipleSecure(BluetoothAcceptor listener) throws BluetoothException, GeneralException {
        acceptMultiple(true, listener);
    }

    public void acceptMultipleUnsecure(BluetoothAcceptor listener) throws BluetoothException, GeneralException {
        acceptMultiple(false, listener);
    }

    /**
     * The listener-less forms use the builder's acceptor and require it to be set.
     */
    public void acceptMultipleSecure() throws BluetoothException, GeneralException {
        if (mAcceptorListener == null)
            throw new GeneralException("BluetoothAcceptor listener not set!");
        acceptMultipleSecure(mAcceptorListener);
    }

    public void acceptMultipleUnsecure() throws BluetoothException, GeneralException {
        if (mAcceptorListener == null)
            throw new GeneralException("BluetoothAcceptor listener not set!");
        acceptMultipleUnsecure(mAcceptorListener);
    }

    /**
     * Stores the accepted socket, so getSocket() and disconnect() reach it.
     */
    public void accept() throws BluetoothException {
        BluetoothSocket accepted = acceptSocket(mSecureConnection);
        mBtSockets.put(accepted.getRemoteDevice().getAddress(), accepted);
    }

    public void acceptMultiple(BluetoothAcceptor listener) throws BluetoothException, GeneralException {
        acceptMultiple(mSecureConnection, listener);
    }

    public void acceptMultiple() throws BluetoothException, GeneralException {
        if (mAcceptorListener == null)
            throw new GeneralException("BluetoothAcceptor listener not set!");
        acceptMultiple(mSecureConnection, mAcceptorListener);
    }

    /**
     * <b>BluetoothAcceptor</b> callback for accept devices
     */
    public interface BluetoothAcceptor {
        /**
         * Called every time when new device connects
         */
        void onDeviceAccepted(BluetoothSocket sock);
    }

    /**
     * getSocket and getAndRemoveSocket both take the first value of the unchanged map, so the
     * logged name and the closed socket belong to the same entry; an empty map makes this a no-op,
     * and a close failure is only printed.
     */
    public void disconnect() {
        try {
            if (!mBtSockets.isEmpty()) {
                Log.i(LOG_TAG, "Disconnected from [" + getSocket().getRemoteDevice().getName() + "]");
                getAndRemoveSocket().close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * An unknown address makes getSocket(address) throw BluetoothException, an IOException caught
     * below, so nothing is removed or closed.
     */
    public void disconnect(String address) {
        try {
            if (!mBtSockets.isEmpty()) {
                Log.i(LOG_TAG, "Disconnected from [" + getSocket(address).getRemoteDevice().getName() + "]");
                getAndRemoveSocket(address).close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each disconnect removes one entry, so the loop runs once per stored socket and ends on an
     * empty map.
     */
    public void disconnectAll() {
        while(mBtSockets.values().iterator().hasNext()) {
            disconnect();
        }
    }

    /**
     * Closes all stored sockets and clears mIsActive, so a running acceptMultiple loop stops after
     * its current accept.
     */
    public void release() {
        disconnectAll();
        stopListening(null);
    }

    public BluetoothSocket getSocket() throws BluetoothException {
        if (mBtSockets.isEmpty()) {
            throw new BluetoothException("There's no connected devices");
        }
        return this.mBtSockets.values().iterator().next();
    }

    public BluetoothSocket getSocket(String address) throws BluetoothException {
        if (mBtSockets.isEmpty() || !mBtSockets.containsKey(address)) {
            throw new BluetoothException("Device with " + address + " address not connected");
        }
        return mBtSockets.get(address);
    }

    public BluetoothSocket getAndRemoveSocket(String address) throws BluetoothException {
        if (this.mBtSockets.isEmpty() || !mBtSockets.containsKey(address))
            throw new BluetoothException("Device with "+address+" address not connected");
        return mBtSockets.remove(address);
    }

    /**
     * values().remove drops one mapping to the first value, which is the same socket that
     * getSocket returned above.
     */
    public BluetoothSocket getAndRemoveSocket() throws BluetoothException {
        if (this.mBtSockets.isEmpty()) throw new BluetoothException("No connected devices");
        BluetoothSocket sock = getSocket();
        this.mBtSockets.values().remove(this.mBtSockets.values().iterator().next());
        return sock;
    }

    public boolean isConnectionSecure() {
        return mSecureConnection;
    }

    /**
     * Device of the first stored socket; BluetoothConnector's disconnect receiver compares
     * incoming events against its address.
     */
    public BluetoothDevice getDevice() throws BluetoothException {
        if (mBtSockets.isEmpty()) {
            throw new BluetoothException("No connected devices");
        }
        return getSocket().getRemoteDevice();
    }

    /**
     * Two distinct failures: BluetoothException when nothing is stored, GeneralException when only
     * this address is missing.
     */
    public BluetoothDevice getDeviceBy(String address) throws BluetoothException, GeneralException {
        if (this.mBtSockets.isEmpty()) {
            throw new BluetoothException("No connected devices");
        } else if (!mBtSockets.containsKey(address)) {
            throw new GeneralException("Device with address = [" + address+"] not found");
        }
        return this.mBtSockets.get(address).getRemoteDevice();
    }

    public BluetoothAdapter getAdapter() {
        return this.mBtAdapter;
    }

    /**
     * Both stream getters wrap the first stored socket's streams and throw BluetoothException when
     * no socket is stored.
     */
    public InputStream getDebuggableInputStream() throws IOException {
        return new DebuggableInputStream(getSocket().getInputStream());
    }

    public OutputStream getDebuggableOutputStream() throws IOException {
        return new DebuggableOutputStream(getSocket().getOutputStream());
    }

    public static class Builder {
        /**
         * The default adapter is captured when the builder is created; build checks it again
         * before constructing.
         */
        private BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        private String mBtName;
        /**
         * Unlike the connector's builder, this builder defaults to insecure sockets.
         */
        private boolean mSecureConnection = false;
        private int mTimeout = DEFAULT_TIMEOUT;
        private BluetoothAcceptor mAcceptorListener;

        public Builder() {
        }

        public Builder(BluetoothAcceptor acceptListener) {
            mAcceptorListener = acceptListener;
        }

        public Builder deviceName(String deviceName) {
            mBtName = deviceName;
            return this;
        }

        public Builder secure(boolean secureConnection) {
            mSecureConnection = secureConnection;
            return this;
        }

        public Builder acceptListener(BluetoothAcceptor listener) {
            mAcceptorListener = listener;
            return this;
        }

        /**
         * Throws BluetoothException, and builds nothing, when the device has no Bluetooth adapter.
         */
        public BluetoothUtils build() throws BluetoothException {
            if (BluetoothAdapter.getDefaultAdapter() != null) {
                return new BluetoothUtils(this);
            } else {
                throw new BluetoothException("No bluetooth module found!");
            }
        }
    }
}
