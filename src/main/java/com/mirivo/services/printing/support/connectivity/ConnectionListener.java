package com.mirivo.services.printing.support.connectivity;

/**
 * Receives the result of a socket's connect() and its disconnection.
 */
public interface ConnectionListener {

    /**
     * error is null when the socket connected, otherwise the reason it did not.
     */
    void onConnectionEstablished(AbstractSocket socket, Exception error);

    void onDisconnect();
}
