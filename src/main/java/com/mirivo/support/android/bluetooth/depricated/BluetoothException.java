package com.mirivo.support.android.bluetooth.depricated;

import java.io.IOException;

/**
 * BluetoothException
 *
 * Very common exception class for bluetooth's classes. It's extends from IOException
 * for accessing to bluetooth's communication methods data (which extends from IOException)
 * and for avoiding try-catch block in your code when you work with IO.
 *
 */
@Deprecated
public class BluetoothException extends IOException {

    private static final long serialVersionUID = 4369520145054503135L;

    public BluetoothException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Wraps a lower-level failure, such as a socket IOException, and keeps it as the cause.
     */
    public BluetoothException(Throwable throwable) {
        super(throwable);
    }

    public BluetoothException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
