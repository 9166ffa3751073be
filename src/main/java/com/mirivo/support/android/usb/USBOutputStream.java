package com.mirivo.support.android.usb;

import android.annotation.TargetApi;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;

/**
 * USB output stream.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class USBOutputStream extends OutputStream {
	private static final String TAG = "USBOutputStream";

	/**
	 * Maintained USB device connection.
	 */
	private UsbDeviceConnection mConnection;

	/**
	 * USB device end point.
	 */
	private UsbEndpoint mEndPoint;

	/**
	 * The binary data buffer holding temporary data.
	 */
	private byte[] mPacketBuffer;

	/**
	 * The packet length.
	 */
	private int mPacketLength;

	/**
	 * Last error, null if no error.
	 */
	private IOException mLastError;

	/**
	 * Constructs new instance of USBOutputStream.
	 * 
	 * @param conn
	 *            An open USB device connection.
	 * @param ep
	 *            The end point for writing USB data.
	 */
	public USBOutputStream(UsbDeviceConnection conn, UsbEndpoint ep) {
		Log.d(TAG, "Create output USB stream");

		if (conn == null) {
			throw new NullPointerException("The 'conn' is null");
		}

		if (ep == null) {
			throw new NullPointerException("The 'ep' is null");
		}

		if (ep.getDirection() != UsbConstants.USB_DIR_OUT) {
			throw new IllegalArgumentException(
					"The enpoint direction is incorrect");
		}

		mConnection = conn;
		mEndPoint = ep;
		// Writes are batched in 2048-byte packets. Nothing is sent until flush() is called or the
		// buffer fills.
		mPacketBuffer = new byte[2048];
		mPacketLength = 0;
	}

	public synchronized void write(int oneByte) throws IOException {
		if (mLastError != null) {
			throw mLastError;
		}

		// A full buffer is sent before the new byte is stored.
		if (mPacketBuffer.length == mPacketLength) {
			flush();
		}
		mPacketBuffer[mPacketLength++] = (byte) oneByte;
	}

	/**
	 * Only marks the stream closed. Unflushed bytes are not sent, and later writes and flushes
	 * throw.
	 */
	public void close() throws IOException {
		mLastError = new IOException("The stream is closed");
	}

	public synchronized void flush() throws IOException {
		while (mPacketLength > 0) {
			if (mLastError != null) {
				throw mLastError;
			}

			// Each transfer has a 100 ms timeout.
			int len = mConnection.bulkTransfer(mEndPoint, mPacketBuffer,
					mPacketLength, 100);
			if (len < 0) {
				// The error is stored, so the loop throws it next and every later write fails too.
				mLastError = new IOException("Write error " + len);
			} else {
				// On a partial send the unsent tail moves to the front. For example, 2048 buffered
				// with 512 sent leaves 1536 bytes starting at index 0.
				mPacketLength -= len;
				System.arraycopy(mPacketBuffer, len, mPacketBuffer, 0,
						mPacketLength);
			}
		}
	}
}
