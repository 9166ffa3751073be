/*
 * Adds retry-progress and retries-exhausted callbacks, both called on BluetoothClientManager's
 * worker thread, to the generic socket connection listener.
 */
package com.mirivo.support.android.bluetooth;

import android.bluetooth.BluetoothSocket;

import com.mirivo.support.android.connection.ConnectionListener;

/**
 * Bluetooth specific connection listener.
 *
 */
public interface BluetoothConnectionListener extends ConnectionListener<BluetoothSocket> {
    void onConnectionRetry(int attempt, int total);

    void onConnectionRetriesFailed(Exception e);
}
