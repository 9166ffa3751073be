package com.mirivo.support.android.connection;

import android.content.Context;
import android.os.Bundle;

import com.mirivo.printer.Printer;
import com.mirivo.services.printing.support.connectivity.CommunicationException;
import com.mirivo.services.printing.support.connectivity.GeneralException;
import com.mirivo.support.android.peripheral.PeripheralAction;
import com.mirivo.support.android.peripheral.PeripheralRunnable;

/**
 * Base class for handling different Hardware connectivity.
 *
 */
public abstract class ConnectionHandler implements PeripheralAction {

    
    /**
     * Represents the connection state.
     * 
     * Value true represents successful connection and value false represents
     * connection has been terminated.
     */
    protected boolean mIsConnected;
    
    /**
     * The context host application context.
     */
    protected Context mContext;
    
    /**
     * Printer instance.
     */
    protected Printer mPrinter;
    
    /**
     * Initializes new instance of Connection handler.
     * @param context Application context host.
     */
    public ConnectionHandler(Context context) {
        // Stored as given. Subclasses use it to look up system services and broadcasts.
        mContext = context;
    }
    
    /**
     * Gets a value representing is connection established.
     * @return The connection status. If the value is true the connection is active otherwise not.
     */
    public boolean isConnected() {
        // Returns only the flag that subclasses set. The link itself is not probed, so the result
        // can lag a physical unplug.
        return mIsConnected;
    }
    
    /**
     * Establish connection.
     * @throws CommunicationException
     * @throws GeneralException
     */
    public abstract void connect() throws CommunicationException, GeneralException;
    
    /**
     * Release established connection.
     * @throws CommunicationException
     */
    public abstract void release() throws CommunicationException;
    
    /**
	 * Runs async task.
	 * 
	 * @param runnable Instance of {@link PeripheralRunnable}.
	 * @param callbacks Instance of {@link ConnectionTracker}.
	 * @param data Optional connection settings.
	 * @throws CommunicationException
	 * @throws GeneralException
	 */
	public abstract void runTaskAsync(final PeripheralRunnable runnable,
			final ConnectionTracker callbacks, final Bundle data)
			throws CommunicationException, GeneralException;
}
