/*
 * Drives one Bluetooth link over time on top of a BluetoothUtils instance, either as a client or
 * as a listener, and reports progress through a BluetoothState callback. startManage can switch
 * the adapter on, then starts a control thread that creates a BluetoothWorkder thread and joins
 * it; the worker accepts incoming sockets or retries outgoing connects, then releases itself. The
 * connector and its workers share mUtils, isConnected and the retry counter mRetry, so one
 * worker's outcome decides whether the control thread starts another. stopManage ends the loop,
 * releases the current worker and switches the adapter back off only if startManage found it off
 * and auto-enable is set. Accept callbacks from mUtils enter through onDeviceAccepted and are
 * forwarded to whichever worker is current.
 */
package com.mirivo.support.android.bluetooth.depricated;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.util.Log;

import com.mirivo.support.android.connection.GeneralException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * BluetoothConnector Facade for managing bluetooth connection. It can work in multiply modes
 * 1. Master. Instance will be the master
 * 2. Slave. Instance will be the slave for a single connection
 * 3. Slave multi connections. Instance will be the slave for multiply connection, but in one time
 */
@Deprecated
public final class BluetoothConnector implements Manageable, BluetoothUtils.BluetoothAcceptor {

    private static final String LOG_TAG = "BluetoothConnector";

    private static final boolean DEBUG = true;

    public static final String DEFAULT_NAME = "default";

    public static final int MAX_ATTEMPTS = 10;

    private BluetoothWorkder mWorker;

    /**
     * 1-based attempt counter shared by all workers: manageMaster raises it on each failed
     * connect, disconnect resets it to 1, and the control loop stops once it exceeds mAttempts.
     */
    private int mRetry = 1;

    private final com.mirivo.support.android.bluetooth.depricated.BluetoothUtils mUtils;

    private boolean isConnected = false;

    /**
     * Volatile because stopManage writes it on the caller's thread while the control thread reads
     * it in its loop condition.
     */
    private volatile boolean isRunning = true;

    /**
     * Adapter state seen by startManage, so stopManage only disables Bluetooth that this connector
     * switched on.
     */
    private boolean wasBTEnabled = false;

    private final int mAttempts;

    private final BluetoothState mStateListener;

    private final Context mContext;

    private String mInstanceName;

    private final Policy mPolicy;

    /**
     * Pause in milliseconds after each worker ends; only values above zero sleep, so the builder
     * default of -1 skips the pause.
     */
    private final int mTimeout;

    private final boolean mSlave;

    private final boolean mAutoEnableBT;

    /**
     * Builds the BluetoothUtils with this connector as accept listener, which is how
     * acceptMultiple callbacks reach onDeviceAccepted; the utils builder throws BluetoothException
     * when the device has no default adapter.
     */
    private BluetoothConnector(Builder builder) throws BluetoothException {
        this.mStateListener = builder.mStateListener;
        this.mAttempts = builder.mAttempts;
        this.mContext = builder.mContext;
        this.mInstanceName = builder.mInstanceName;
        this.mPolicy = builder.mPolicy;
        this.mTimeout = builder.mTimeout;
        this.mSlave = builder.mSlave;
        this.mAutoEnableBT = builder.mAutoEnableBT;

        mUtils = new BluetoothUtils.Builder()
                .deviceName(builder.mBtName)
                .secure(builder.mSecureConnection)
                .acceptListener(this).build();
    }

    public interface BluetoothState {
        void onDeviceConnect(Exception ex, BluetoothSocket socket);

        void onDeviceDisconnect();

        void onConnectionAttempt(int attempt, int attempts);

        void onConnectionAttemptsFailed(Exception ex);
    }

    public enum Policy {
        SINGLE_CONNECTION,
        SERVICE_CONNECTION,
        ACCEPT_MULTIPLE
    }

    @Override
    public void releaseConnection() {
        // Acts on the worker the control thread created last: disconnect notifies and closes a
        // socket only while connected, and release unregisters the receiver and ends a
        // manageMaster wait.
        mWorker.disconnect();
        mWorker.release();
    }

    @Override
    public void startManage() throws GeneralException {
        if (mStateListener == null) throw new GeneralException("StateListener is not set!");
        // The assignment runs on every call, so wasBTEnabled holds the state from before any
        // enable, whether or not auto-enable is set.
        if(!(wasBTEnabled = mUtils.getAdapter().isEnabled()) && mAutoEnableBT) {
            mUtils.getAdapter().enable();
        }

        // Each pass creates a new worker and waits for it to end. Only SERVICE_CONNECTION loops
        // and starts a new worker, until stopManage or until its attempts are used up. Other
        // policies run one worker and the thread then exits.
        new Thread(new Runnable() {

            @Override
            public void run() {
                do {
                    mWorker = new BluetoothWorkder(mInstanceName);
                    mWorker.start();
                    try {
                        // Blocks only this control thread, not the caller of startManage, until
                        // the worker's run returns after its release.
                        mWorker.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (mTimeout > 0) {
                        if (DEBUG) Log.i(LOG_TAG, "Timeout set. Going to sleed for: " + mTimeout + "ms");
                        SystemClock.sleep(mTimeout);
                    }
                } while (isRunning && mPolicy == Policy.SERVICE_CONNECTION && mRetry <= mAttempts);

            }
        }).start();
    }

    @Override
    public void stopManage() {
        // Cleared before releasing so the control thread does not start a new worker when the
        // released one ends.
        isRunning = false;
        releaseConnection();
        if(!wasBTEnabled && mAutoEnableBT) {
            mUtils.getAdapter().disable();
        }
    }

    private class BluetoothWorkder extends Thread implements BluetoothUtils.BluetoothAcceptor {

        public static final String LOG_TAG = "BluetoothWorker";

        private volatile boolean mActive = true;

        private final String mName;

        private final BroadcastReceiver mReceiver;

        public BluetoothWorkder(String name) {
            super("BluetoothWorker");
            mName = name;
            mReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        // Only the device of the first stored socket ends this worker; when mUtils
                        // holds no socket, getDevice throws BluetoothException, which is swallowed
                        // below, so the event is ignored.
                        if (intent.getAction().contentEquals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            Log.w(LOG_TAG, "Device disconnected!");
                            if (mUtils.getDevice() != null && mUtils.getDevice().getAddress().contentEquals(device.getAddress())) {
                                disconnect();
                                release();
                            }
                        }
                    } catch (BluetoothException e) {
                    }
                }
            };
        }

        @Override
        public void run() {
            if (DEBUG) Log.i(LOG_TAG + " " + mName, "Started!");
            // Registered once per worker run. release() unregisters it, at the latest when the run
            // ends, and its mActive guard keeps that to a single unregister.
            mContext.registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
            if (mSlave) {
                try {
                    // With ACCEPT_MULTIPLE this call blocks in the accept loop and each socket
                    // arrives through the connector's onDeviceAccepted; other policies accept one
                    // socket, which mUtils stores, and report it here.
                    if (mPolicy.equals(Policy.ACCEPT_MULTIPLE)) {
                        mUtils.acceptMultiple();
                    } else {
                        mUtils.accept();
                        isConnected = true;
                        mStateListener.onDeviceConnect(null, mUtils.getSocket());
                    }
                } catch (GeneralException ge) {
                    ge.printStackTrace();
                    // Slave failures are reported as onDeviceConnect with a null socket, not as
                    // attempts failed, and the worker then releases without retrying.
                    mStateListener.onDeviceConnect(ge, null);
                } catch (BluetoothException be) {
                    be.printStackTrace();
                    mStateListener.onDeviceConnect(be, null);
                }
            } else {
                manageMaster();
            }
            // Runs after either path so the receiver is unregistered even when the worker ends on
            // an error.
            release();
        }

        /**
         * Client loop: each pass reports the attempt, waits one second and calls mUtils.connect.
         * On success it parks in one-second sleeps until release clears mActive, from the
         * disconnect receiver or stopManage. For example, with mAttempts at 3, three failed
         * connects leave mRetry at 4; the finally block then reports
         * onConnectionAttemptsFailed(null) and releases, and both this loop and the control loop
         * stop.
         */
        private void manageMaster() {
            while (mActive && mRetry <= mAttempts) {
                if (DEBUG) Log.i(LOG_TAG + " " + mName, "Trying to connect");
                mStateListener.onConnectionAttempt(mRetry, mAttempts);
                SystemClock.sleep(1000);
                try {
                    BluetoothSocket socket = mUtils.connect();
                    mStateListener.onDeviceConnect(null, socket);
                    isConnected = true;
                    if (DEBUG) Log.i(LOG_TAG + " " + mName, "Suspend thread execution");
                    while (mActive) {
                        try {
                            SystemClock.sleep(1000);
                        } catch (Exception e) {
                        }
                    }
                } catch (BluetoothException be) {
                    // A BluetoothException here means the matched paired device could not be
                    // connected; the attempt counts and the loop tries again after reporting the
                    // error.
                    mRetry++;
                    mStateListener.onDeviceConnect(be, null);
                } catch (GeneralException e) {
                    // No device name or no paired match is not retried: release clears mActive, so
                    // the while condition ends the loop.
                    mStateListener.onConnectionAttemptsFailed(e);
                    disconnect();
                    release();
                } finally {
                    // Checked after every pass, including one that ended through release, but only
                    // true once the last allowed attempt has failed.
                    if (mRetry > mAttempts) {
                        mStateListener.onConnectionAttemptsFailed(null);
                        disconnect();
                        release();
                    }
                }
            }
        }

        /**
         * Guarded by isConnected so calls from the receiver, the finally block and
         * releaseConnection notify and close only once per connection; resetting mRetry gives the
         * next worker a full set of attempts.
         */
        private void disconnect() {
            if (isConnected) {
                mStateListener.onDeviceDisconnect();
                mUtils.disconnect();
                isConnected = false;
                mRetry = 1;
                Log.w(LOG_TAG + " " + mName, "disconnected");
            }
        }

        /**
         * Synchronized because release can come from the worker thread, the receiver callback on
         * the main thread and stopManage at once.
         */
        private synchronized void release() {
            if (mActive) {
                mActive = false;
                mContext.unregisterReceiver(mReceiver);
                Log.w(LOG_TAG + " " + mName, "released");
            }
        }

        @Override
        public void onDeviceAccepted(BluetoothSocket sock) {
            // Reached through the connector during acceptMultiple; the flag is set before
            // notifying so the listener already sees isConnected as true.
            isConnected = true;
            mStateListener.onDeviceConnect(null, sock);
        }

    }

    /**
     * Defaults: secure sockets, MAX_ATTEMPTS attempts, instance name "default", SINGLE_CONNECTION,
     * no pause between workers, master mode and no auto-enable.
     */
    public static class Builder {
        private String mBtName;
        private boolean mSecureConnection = true;
        private int mAttempts = MAX_ATTEMPTS;
        private String mInstanceName = DEFAULT_NAME;
        private BluetoothState mStateListener;
        private Context mContext;
        private Policy mPolicy = Policy.SINGLE_CONNECTION;
        private int mTimeout = -1;
        private boolean mSlave = false;
        private boolean mAutoEnableBT = false;

        /**
         * The context is used to register and unregister each worker's disconnect receiver.
         */
        public Builder(Context context) {
            mContext = context;
        }

        public Builder(Context context, BluetoothState listener) {
            this(context);
            mStateListener = listener;
        }

        public Builder secureConnection(boolean val) {
            mSecureConnection = val;
            return this;
        }

        /**
         * Counts connect attempts in master mode; a value below 1 means manageMaster makes no
         * attempt, since mRetry starts at 1.
         */
        public Builder numberOfAttempts(int val) {
            mAttempts = val;
            return this;
        }

        public Builder deviceName(String val) {
            mBtName = val;
            return this;
        }

        public Builder stateListener(BluetoothState listener) {
            mStateListener = listener;
            return this;
        }

        public Builder policy(Policy policy) {
            mPolicy = policy;
            return this;
        }

        public Builder instanceName(String name) {
            mInstanceName = name;
            return this;
        }

        public Builder attemptTimeout(int timeout) {
            mTimeout = timeout;
            return this;
        }

        public Builder master() {
            mSlave = false;
            return this;
        }

        public Builder slave(BluetoothUtils.BluetoothAcceptor listener) {
            mSlave = true;
            return this;
        }

        public Builder autoEnableBT(boolean ebt) {
            mAutoEnableBT = ebt;
            return this;
        }

        /**
         * Throws BluetoothException when the device has no default Bluetooth adapter.
         */
        public BluetoothConnector build() throws BluetoothException {
            return new BluetoothConnector(this);
        }
    }

    /**
     * Wraps the first stored socket's stream; with no socket mUtils throws BluetoothException,
     * itself an IOException, which passes through unchanged.
     */
    public InputStream getDebuggableInput() throws IOException {
        try {
            return mUtils.getDebuggableInputStream();
        } catch (IOException ex) {
            throw ex;
        }
    }

    public OutputStream getDebuggableOutput() throws IOException {
        try {
            return mUtils.getDebuggableOutputStream();
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Set by workers on connect or accept and cleared by their disconnect.
     */
    public boolean isConnected() {
        return isConnected;
    }

    public boolean isServiceInstance() {
        return mPolicy == Policy.SERVICE_CONNECTION;
    }

    @Override
    public void onDeviceAccepted(BluetoothSocket sock) {
        // Forwards accept callbacks from mUtils to the worker that the control thread created
        // last.
        mWorker.onDeviceAccepted(sock);
    }
}
