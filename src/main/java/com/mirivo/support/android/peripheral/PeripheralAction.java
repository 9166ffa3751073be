package com.mirivo.support.android.peripheral;

import android.os.Bundle;

import com.mirivo.support.android.connection.ConnectionTracker;
import com.mirivo.services.printing.support.connectivity.GeneralException;

import java.io.IOException;

/**
 * Interface represents type which is able to asynchronous run PeripheralRunnable instance.
 */
public interface PeripheralAction {

	/**
	 * Runs async task.
	 * 
	 * @param runnable Instance of {@link PeripheralRunnable}.
	 * @param callbacks Instance of {@link ConnectionTracker}.
	 * @param data Optional connection settings.
	 * @throws GeneralException
	 * @throws IOException  
	 */
	void runTaskAsync(final PeripheralRunnable runnable,
			final ConnectionTracker callbacks, final Bundle data)
			throws GeneralException, IOException;
}
