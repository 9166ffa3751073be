package com.mirivo.support.android.connection;

import android.os.Bundle;

/**
 * Receives progress from a running task. The meaning of each code is defined by the concrete
 * handler.
 */
public interface ConnectionTracker {

	/**
	 * Called on connection progress event. 
	 * @param iProgressCode - progress code determined from concrete connection handler.
	 * @param e - error that occurred, if any.
	 * @param msgBundle - additional progress data.
	 */
	void onConnectionProgress(int iProgressCode, final Exception e, final Bundle msgBundle);
}
