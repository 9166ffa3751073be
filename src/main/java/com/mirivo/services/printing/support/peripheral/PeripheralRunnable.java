package com.mirivo.services.printing.support.peripheral;

import android.os.Bundle;

import java.io.IOException;

/**
 * Work done on a connected peripheral; PeripheralManager.runAsync calls it on a background thread.
 */
public interface PeripheralRunnable<T> {

    void run(T peripheral, Bundle params) throws IOException;
}
