/*
 * Runs Bluetooth connection attempts on background threads and reports their progress to a
 * BluetoothConnectionListener. start() launches a supervisor thread that creates one
 * BluetoothWorker at a time and joins it. Each worker pauses one second before every
 * BluetoothClient.connect() attempt, retrying until it connects or runs out of attempts, and then
 * waits while the link stays up. The caller, the supervisor and the current worker share the retry
 * counter mRetry and the flags isConnected and isRunning. stop() disconnects and releases the
 * current worker, and getWrappedSocket() needs start() to have created a worker first.
 */
package com.mirivo.support.android.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.mirivo.support.android.bluetooth.depricated.BluetoothException;
import com.mirivo.support.android.connection.GeneralException;

import java.io.IOException;

/**
 * Helper class used to manage bluetooth connection and callback handling. Use this class to
 * establish Bluetooth connection and take bluetooth socket as result or manage how many attempts
 * to connect will be send to bluetooth device...
 *
 */
public class BluetoothClientManager {
    private final static boolean DEBUG = true;
    private final static String LOG_TAG = "BluetoothConnector";

    private final Context mContext;
    private final Policy mPolicy;
    private final BluetoothClient mClient;

    /**
     * Any timeout of zero or less, including this default, means start() does not pause between
     * workers.
     */
    public final static int NO_TIMEOUT = -1;
    /**
     * Attempt count used when numberOfAttempts() is not called.
     */
    public final static int MAX_ATTEMPTS = 10;

    private final BluetoothConnectionListener mCallbacks;
    /**
     * Upper bound for mRetry; a worker keeps trying while mRetry <= mAttempts.
     */
    private final int mAttempts;

    /**
     * Number of the next connection attempt, starting at 1. It rises with each BluetoothException,
     * goes back to 1 on disconnect and is pushed past mAttempts by a GeneralException. With
     * mAttempts = 3, three failures leave it at 4, which ends the worker and the
     * SERVICE_CONNECTION loop.
     */
    private int mRetry = 1;

    /**
     * Volatile because the caller, the supervisor and the worker write and read these flags on
     * different threads.
     */
    private volatile boolean isConnected = false;
    private volatile boolean isRunning = true;
    /**
     * Pause in milliseconds after each worker finishes; applied only when positive.
     */
    private final int mTimeout;

    /**
     * The current worker, replaced each time the supervisor loop starts a new one; null before the
     * first start().
     */
    private BluetoothWorker mWorker;

    /**
     * Builder class of BluetoothClientManager.
     */
    public static class Builder {
        private Context mContext;
        private String mBtName;
        /**
         * Unlike BluetoothClient.Builder, this builder defaults to secure sockets.
         */
        private boolean mSecureConnection = true;
        private BluetoothConnectionListener mCallbacks;
        private int mAttempts = MAX_ATTEMPTS;
        private Policy mPolicy = Policy.SINGLE_CONNECTION;
        private int mTimeout = NO_TIMEOUT;
        private boolean mAutoEnableBT = false;

        public Builder(Context context) {
            this.mContext = context;
        }

        public Builder(Context context, BluetoothConnectionListener callbacks) {
            this(context);
            this.mCallbacks = callbacks;
        }

        public Builder secureConnection(boolean enable) {
            this.mSecureConnection = enable;
            return this;
        }

        public Builder numberOfAttempts(int attempts) {
            this.mAttempts = attempts;
            return this;
        }

        /**
         * The name goes unchanged to BluetoothClient.Builder, which ignores an empty string, so an
         * empty name makes build() throw a GeneralException from BluetoothClient.
         */
        public Builder deviceName(String deviceName) {
            this.mBtName = deviceName;

            return this;
        }

        public Builder managerCallbacks(BluetoothConnectionListener callbacks) {
            this.mCallbacks = callbacks;
            return this;
        }

        public Builder policy(Policy policy) {
            this.mPolicy = policy;
            return this;
        }

        public Builder timeout(int milisecs) {
            this.mTimeout = milisecs;
            return this;
        }

        /**
         * Stores whether BT should be enabled automatically in case if it's disabled
         *
         * @param autoEn True - enable BT if needed, false - keep as is
         * @return Builder instance
         */
        public Builder autoEnableBT(boolean autoEn) {
            this.mAutoEnableBT = autoEn;
            return this;
        }

        /**
         * Only a null name is rejected here; a missing adapter or an empty name is rejected by
         * BluetoothClient.Builder inside the constructor.
         */
        public BluetoothClientManager build() throws GeneralException {
            if (this.mBtName == null) {
                throw new GeneralException("Bluetooth name must be set!");
            }
            return new BluetoothClientManager(this);
        }
    }

    public interface BluetoothManagerCallbacks {
        void onConnectionAttempt(int attempt, int total);

        void onDeviceConnect(Exception e, BluetoothSocket socket);

        void onDeviceDisconnect();

        void onConnectionAttemptsFailed(Exception e);
    }

    public enum Policy {
        SINGLE_CONNECTION, SERVICE_CONNECTION
    }

    private BluetoothClientManager(Builder builder) throws GeneralException {
        mCallbacks = builder.mCallbacks;
        mAttempts = builder.mAttempts;
        mContext = builder.mContext;
        mPolicy = builder.mPolicy;
        mTimeout = builder.mTimeout;

        // Built here, so configuration errors come out of build() instead of appearing later on
        // the worker thread.
        mClient = new BluetoothClient.Builder()
                .deviceName(builder.mBtName)
                .secure(builder.mSecureConnection)
                .build();
    }

    /**
     * Returns null until the current worker has connected, and mWorker itself is null before
     * start().
     */
    public BluetoothClient.WrappedBluetoothSocket getWrappedSocket() {
        return mWorker.mWrappedSocket;
    }

    /**
     * Resets isRunning and mRetry, so a manager that was stopped can be started again.
     */
    public void start() {
        isRunning = true;
        mRetry = 1;

        // Runs workers one after another. SINGLE_CONNECTION runs one; SERVICE_CONNECTION starts a
        // new one each time the last ends, until stop() or until its attempts are used up. A
        // positive timeout sleeps after every worker, including the single one.
        new Thread(new Runnable() {
            @Override
            public void run() {
                do {
                    mWorker = new BluetoothWorker("BluetoothWorker");
                    mWorker.start();
                    try {
                        // Waits for the worker to end, so only one worker runs at a time.
                        mWorker.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (mTimeout > 0) {
                        Log.i(LOG_TAG, "Timeout set. Going to sleed for: " + mTimeout + "ms");
                        SystemClock.sleep(mTimeout);
                    }
                } while (isRunning && mPolicy == Policy.SERVICE_CONNECTION && mRetry <= mAttempts);
            }
        }).start();
    }

    /**
     * Runs on the caller's thread. Setting isRunning to false keeps the supervisor from starting
     * another worker, and release() ends the worker's retry and wait loops; release() runs in the
     * finally block even when disconnect() throws.
     */
    public void stop() {
        isRunning = false;

        if (mWorker != null) {
            try {
                mWorker.disconnect();
            } catch (IOException e) {
                return;
            } finally {
                mWorker.release();
            }
        }
    }

    private class BluetoothWorker extends Thread {
        public static final String LOG_TAG = "BluetoothWorker";

        /**
         * Set only after a successful connect and read through getWrappedSocket().
         */
        private BluetoothClient.WrappedBluetoothSocket mWrappedSocket;
        /**
         * Cleared by release(); both the retry loop and the connected wait loop check it.
         */
        private volatile boolean mActive = true;
        private final String mName;

        public BluetoothWorker(String tag) {
            super("BluetoothWorker");
            mName = tag;
        }

        @Override
        public void run() {
            // Thread.run() does nothing here, because no Runnable was passed to the constructor.
            super.run();
            manage();
            try {
                // Runs after manage() returns, whether stop() ended it or the attempts ran out;
                // disconnect() does nothing when no link is up.
                disconnect();
            } catch (IOException e) {
                return;
            } finally {
                release();
            }
        }

        private void manage() {
            Log.i(LOG_TAG + " " + mName, "Started!");
            while (mActive && mRetry <= mAttempts) {
                Log.i(LOG_TAG + " " + mName, "Trying to connect");
                // Reports the attempt number and the total before the one-second pause and the
                // blocking connect.
                mCallbacks.onConnectionRetry(mRetry, mAttempts);
                SystemClock.sleep(1000);
                try {
                    mWrappedSocket = mClient.connect();
                    isConnected = true;

                    mCallbacks.onConnectionEstablished(null, mWrappedSocket.getSocket());

                    Log.i(LOG_TAG + " " + mName, "Suspend thread execution");
                    // Only stop() can end this wait, either by clearing mActive through release()
                    // or by clearing isConnected through disconnect().
                    while (mActive && isConnected) {
                        try {
                            SystemClock.sleep(1000);
                        } catch (Exception e) {
                        }
                    }
                } catch (BluetoothException be) {
                    // Counts the failed attempt and reports it through onConnectionEstablished,
                    // with the exception and a null socket.
                    mRetry++;
                    mCallbacks.onConnectionEstablished(be, null);
                } catch (GeneralException ge) {
                    // Fatal error: stop retrying and report it through the callback.
                    mCallbacks.onConnectionRetriesFailed(ge);
                    mRetry = mAttempts + 1;
                } finally {
                    // Runs after every attempt. Once the count passes mAttempts it reports
                    // exhaustion with a null exception, so a GeneralException leads to two
                    // onConnectionRetriesFailed calls: first with the exception, then with null.
                    if (mRetry > mAttempts) {
                        mCallbacks.onConnectionRetriesFailed(null);
                    }
                }
            }
        }

        private void disconnect() throws IOException {
            // Does nothing when stop() has already disconnected, so the call at the end of run()
            // does not close or notify twice.
            if (isConnected) {
                try {
                    this.mWrappedSocket.disconnect();
                } finally {
                    // A close that fails still ends the connection for the caller.
                    isConnected = false;
                    // Going back to 1 gives any later worker its full number of attempts.
                    mRetry = 1;
                    mCallbacks.onDisconnect();
                    Log.w(LOG_TAG + " " + mName, "disconnected");
                }
            }
        }

        private void release() {
            // Only the first call clears mActive and logs.
            if (mActive) {
                mActive = false;
                Log.w(LOG_TAG + " " + mName, "released");
            }
        }
    }

    /**
     * True from a successful connect until the next disconnect().
     */
    public boolean isConnected() {
        return isConnected;
    }
}
