/*
 * Abstraction of a serial connection: callers check whether it is active, set flow control and a
 * three-integer configuration, use its byte streams, then close it.
 */
package com.mirivo.api.hub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface SerialPort {

    public boolean isActive();

    public void setFlowControl(int mode) throws IOException;

    public void setConfig(int mode, int arg1, int arg2) throws IOException;

    public InputStream getDataInputStream() throws IOException;

    public OutputStream getDataOutputStream() throws IOException;

    public void close() throws IOException;
}
