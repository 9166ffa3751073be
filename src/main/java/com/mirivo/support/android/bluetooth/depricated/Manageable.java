package com.mirivo.support.android.bluetooth.depricated;

import com.mirivo.support.android.connection.GeneralException;

/**
 * Lifecycle contract for a managed connection: start managing, stop managing, then release.
 */
@Deprecated
public interface Manageable {

	/**
	 * Start manage connection.
	 * @throws GeneralException
	 */
	public void startManage() throws GeneralException;
	
	/**
	 * Stop manage connection.
	 */
	public void stopManage();
	
	/**
	 * Release connection.
	 */
	public void releaseConnection();
}
