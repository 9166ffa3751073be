/*
 * Builds RFCOMM sockets to paired Bluetooth devices and connects them. The connect variants choose
 * the socket type and the name to match, either the one set on the builder or one passed in the
 * call, and all end in connect(String, boolean). That method cancels discovery, looks through the
 * bonded devices for a name match, gets a socket from getBtSocket and connects it. Sockets come
 * back inside WrappedBluetoothSocket, which exposes the plain streams, debug-wrapped streams and
 * an ordered disconnect. The static ADAPTER is shared by every instance, and Builder.build refuses
 * to create a client when it is null.
 */
package com.mirivo.support.android.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.util.Log;

import com.mirivo.support.android.bluetooth.depricated.BluetoothException;
import com.mirivo.support.android.connection.GeneralException;
import com.mirivo.support.io.DebuggableInputStream;
import com.mirivo.support.io.DebuggableOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;

/**
 * Class to get bluetooth socked from remote host.
 *
 */
public class BluetoothClient {
    /**
     * Tag used for logging purposes.
     */
    private final static String LOG_TAG = "BluetoothClient";

    /**
     * Default bluetooth adapter that will be used for getting bluetooth sockets.
     */
    public static final BluetoothAdapter ADAPTER = BluetoothAdapter.getDefaultAdapter();

    /**
     * Default UUID
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Text matched against the start or end of each paired device's name by connect(); never null,
     * because Builder.build rejects a null name.
     */
    private final String mBluetoothName;
    /**
     * Socket type used by connect() and connect(String) when the caller does not choose one.
     */
    private final boolean mSecureConnection;

    private BluetoothClient(Builder builder) {
        this.mBluetoothName = builder.mBluetoothName;
        this.mSecureConnection = builder.mSecureConnection;
    }

    /**
     * Returns an rfcomm BluetoothSocket (secure or insecure) ready for an outgoing
     * connection to the remote device with specific address.
     *
     */
    private WrappedBluetoothSocket getBtSocket(String address, boolean secure)
            throws BluetoothException, GeneralException {
        // Get the remote device by its address
        BluetoothDevice device = ADAPTER.getRemoteDevice(address);

        // Any exception raised while creating the socket, including the GeneralException from the
        // reflective branch, is caught at the end and rethrown as BluetoothException, so callers
        // see BluetoothException for every creation failure.
        try {
            BluetoothSocket btSocket;
            if (secure) {
                btSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            } else {
                // Below API level 10 (GINGERBREAD_MR1) the insecure factory is not public API, so
                // it is looked up and called by reflection on the device object.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
                    try {
                        Method m = device.getClass()
                                .getMethod(
                                        "createInsecureRfcommSocketToServiceRecord",
                                        new Class[]{UUID.class});
                        btSocket = (BluetoothSocket) m.invoke(device, SPP_UUID);
                    } catch (Exception e) {
                        throw new GeneralException(
                                "Cannot create unsecure bluetooth socket: compability = true Error = "
                                        + e.getMessage());
                    }
                } else {
                    btSocket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                }

            }
            // The socket is not connected yet; callers must call connect() on it.
            return new WrappedBluetoothSocket(btSocket);
        } catch (Exception e1) {
            throw new BluetoothException(e1);
        }
    }

    /**
     * Returns a raw, unconnected secure socket for a MAC address, without the paired-name search
     * that connect() does.
     */
    public BluetoothSocket getSecureBtSocket(String address)
            throws BluetoothException, GeneralException {
        return getBtSocket(address, true).getSocket();
    }

    /**
     * Insecure counterpart of getSecureBtSocket; on older API levels it goes through the
     * reflective path in getBtSocket.
     */
    public BluetoothSocket getUnsecureBluetoothSocket(String address)
            throws BluetoothException, GeneralException {
        return getBtSocket(address, false).getSocket();
    }

    private boolean compareMany(String cmp, String... els) {
        boolean wasFound = false;
        for (int i = 0; i < els.length; i++) {
            if (cmp.contentEquals(els[i])) {
                wasFound = true;
                break;
            } else if (cmp.startsWith(els[i])) {
                wasFound = true;
                break;
            }
        }
        return wasFound;
    }

    /**
     * Throws GeneralException when no bonded device's name matches and BluetoothException when the
     * matched device cannot be reached; discovery is cancelled first because an ongoing scan slows
     * down connection setup.
     */
    private WrappedBluetoothSocket connect(String deviceName, boolean secure)
            throws BluetoothException, GeneralException {
        // Make sure we are not doing discovery anymore
        ADAPTER.cancelDiscovery();
        // Get paired devices
        Log.i(LOG_TAG, "Searching device with name equal/contains [" + deviceName + "]");
        // Only bonded devices are scanned, and a device with a null name is skipped. A device
        // matches when its name starts or ends with deviceName, so "PRN" matches "PRN-01" and
        // "X-PRN" but not "XPRNX".
        Set<BluetoothDevice> pairedDevices = ADAPTER.getBondedDevices();
        // Iterate over the remote devices
        for (BluetoothDevice dev : pairedDevices) {
            // If we have an reference for the remote device start rfcomm connection.
            if (dev.getName() != null && (dev.getName().startsWith(deviceName) || dev.getName().endsWith(deviceName))) {
                Log.i(LOG_TAG, "Trying to connect to [" + dev.getName() + "]");
                // A failure while creating the socket propagates from getBtSocket as
                // BluetoothException before any connect attempt.
                WrappedBluetoothSocket btSocket = getBtSocket(dev.getAddress(), secure);
                try {
                    // Blocks until the RFCOMM link is up or throws IOException.
                    btSocket.connect();
                    Log.i(LOG_TAG, "Connected to [" + dev.getName() + "]");
                    return btSocket;
                } catch (IOException e) {
                    try {
                        // Closes the half-open socket so it does not hold the channel; an error
                        // while closing is ignored and the connect failure is reported instead.
                        btSocket.getSocket().close();
                    } catch (IOException ex) {
                    }
                    // The search stops at the first matching device, even when later bonded
                    // devices would also match.
                    throw new BluetoothException("Cannot connect to remote device!");
                }
            }
        }
        // Reached when nothing is bonded or when no bonded name starts or ends with deviceName.
        throw new GeneralException("Device not found in paired list.");
    }

    /**
     * Connect to a remote bluetooth device
     *
     * @param secure Connection type
     * @return BluetoothSocock
     * @throws BluetoothException
     * @throws GeneralException
     */
    private WrappedBluetoothSocket connect(boolean secure) throws BluetoothException,
            GeneralException {
        return connect(mBluetoothName, secure);
    }

    public WrappedBluetoothSocket connectSecure() throws BluetoothException, GeneralException {
        return connect(true);
    }

    public WrappedBluetoothSocket connectUnsecure() throws BluetoothException, GeneralException {
        return connect(false);
    }

    /**
     * Uses the secure flag from the builder, which defaults to insecure.
     */
    public WrappedBluetoothSocket connect() throws BluetoothException, GeneralException {
        return connect(this.mSecureConnection);
    }

    /**
     * The name passed here replaces the builder's name for this call only.
     */
    public WrappedBluetoothSocket connectSecure(String deviceName) throws BluetoothException,
            GeneralException {
        return connect(deviceName, true);
    }

    public WrappedBluetoothSocket connectUnsecure(String deviceName) throws BluetoothException,
            GeneralException {
        return connect(deviceName, false);
    }

    public WrappedBluetoothSocket connect(String deviceName) throws BluetoothException,
            GeneralException {
        return connect(deviceName, this.mSecureConnection);
    }

    /**
     * BluetoothSocket wrapper
     */
    public interface BluetoothSocketWrapper {
        InputStream getInputStream() throws IOException;

        OutputStream getOutputStream() throws IOException;

        InputStream getDebugInputStream() throws IOException;

        OutputStream getDebugOutputStream() throws IOException;

        String getDeviceName();

        String getDeviceAddress();

        void connect() throws IOException;

        void disconnect() throws IOException;

        BluetoothSocket getSocket();
    }

    /**
     * BluetoothSocket wrapper implementation
     */
    public static class WrappedBluetoothSocket implements BluetoothSocketWrapper {
        /**
         * Set once by the constructor, and every method delegates to it.
         */
        private BluetoothSocket mSocket = null;

        public WrappedBluetoothSocket(BluetoothSocket socket) {
            mSocket = socket;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return this.mSocket.getInputStream();
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            return this.mSocket.getOutputStream();
        }

        @Override
        public InputStream getDebugInputStream() throws IOException {
            return new DebuggableInputStream(getInputStream());
        }

        @Override
        public OutputStream getDebugOutputStream() throws IOException {
            return new DebuggableOutputStream(getOutputStream());
        }

        @Override
        public String getDeviceName() {
            // The remote name can be null; connect() guards against that when matching, but this
            // getter returns it unchanged.
            return this.mSocket.getRemoteDevice().getName();
        }

        @Override
        public String getDeviceAddress() {
            return this.mSocket.getRemoteDevice().getAddress();
        }

        @Override
        public void connect() throws IOException {
            // On IOException the caller must close the socket, as BluetoothClient.connect does.
            this.mSocket.connect();
        }

        /**
         * Closes the input stream, then the output stream, then the socket; an IOException from an
         * earlier close skips the later ones and reaches the caller.
         */
        @Override
        public void disconnect() throws IOException {
            // Close io streams and disconnect device.
            this.getInputStream().close();
            this.getOutputStream().close();
            mSocket.close();
        }

        @Override
        public BluetoothSocket getSocket() {
            return mSocket;
        }
    }

    /**
     * Collects the device name and socket type; build() creates no client when there is no
     * Bluetooth adapter or no name.
     */
    public static class Builder {
        private String mBluetoothName;
        /**
         * Sockets are insecure unless secure(true) is called.
         */
        private boolean mSecureConnection = false;

        /**
         * @param deviceName Specify bluetooth device name.
         */
        public Builder deviceName(String deviceName) {
            // An empty name is ignored and keeps any earlier value, so deviceName("") alone makes
            // build() fail with "Bluetooth name must be set!". The name must not be null, since
            // isEmpty is called on it.
            if (!deviceName.isEmpty()) {
                this.mBluetoothName = deviceName;
            }
            return this;
        }

        /**
         * @param secure Specify type of bluetooth socket.
         */
        public Builder secure(boolean secure) {
            this.mSecureConnection = secure;
            return this;
        }

        public BluetoothClient build() throws GeneralException {
            // ADAPTER is null on hardware without Bluetooth, because getDefaultAdapter returns
            // null there.
            if (ADAPTER == null) {
                throw new GeneralException("Bluetooth adapter not available!");
            }

            if (this.mBluetoothName == null) {
                throw new GeneralException("Bluetooth name must be set!");
            }

            return new BluetoothClient(this);
        }
    }
}
