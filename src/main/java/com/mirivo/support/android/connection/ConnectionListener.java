package com.mirivo.support.android.connection;

/**
 * Base interface for implementing listener for different type of hardware connection events.
 *
 *@param <T> Type parameter. Must represent the object which is subject of connection establishment.
 */
public interface ConnectionListener<T> {
	
    /**
     * Fired on successful connection established.
     * 
     * @param exception The exception information in case of failed connection establishment
     *                  otherwise null.
     * @param initTarget The Object instance holding information of connection.
     */
    void onConnectionEstablished(final Exception exception, final T initTarget);
    
    /**
     * Fired on connection termination.
     */
    void onDisconnect();
}
