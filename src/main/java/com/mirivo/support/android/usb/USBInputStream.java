package com.mirivo.support.android.usb;

import android.annotation.TargetApi;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.os.Build;
import android.os.SystemClock;
import androidx.annotation.NonNull;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * USB input stream.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class USBInputStream extends InputStream {
	
	private static final String TAG = "USBInputStream";

	/**
	 * Maintained USB device connection.
	 */
	private UsbDeviceConnection mConnection;

	/**
	 * USB device end point.
	 */
	private UsbEndpoint mEndPoint;

	/**
	 * Data buffer for stored USB data.
	 */
	private List<Byte> mByteList;

	/**
	 * Last error, null if no error. Volatile, as close() sets it while the reader thread polls it.
	 */
	private volatile IOException mLastError;

	/**
	 * Constructs new instance of USBInputStream.
	 * 
	 * @param conn
	 *            An open USB device connection.
	 * @param ep
	 *            End point for reading USB data.
	 */
	public USBInputStream(UsbDeviceConnection conn, UsbEndpoint ep) {
		Log.d(TAG, "Create input USB stream");

		if (conn == null) {
			throw new NullPointerException("The 'conn' is null");
		}

		if (ep == null) {
			throw new NullPointerException("The 'ep' is null");
		}

		if (ep.getDirection() != UsbConstants.USB_DIR_IN) {
			throw new IllegalArgumentException(
					"The enpoint direction is incorrect");
		}

		mConnection = conn;
		mEndPoint = ep;
		// Synchronized because the reader thread appends while read() removes from the head.
		mByteList = Collections.synchronizedList(new ArrayList<Byte>());

		// The reader polls with a 100 ms timeout, so it notices close() within about one timeout.
		// Negative transfer results are skipped, not reported.
		new Thread(new Runnable() {
			public void run() {
				byte[] tmp = new byte[2048];
				while (mLastError == null) {
					int len = mConnection.bulkTransfer(mEndPoint, tmp,
							tmp.length, 100);
					if (len >= 0) {
						for (int i = 0; i < len; i++) {
							mByteList.add(Byte.valueOf(tmp[i]));
						}
					}
				}
			}
		}).start();
	}

	/**
	 * Returns an estimated number of bytes that can be read or skipped without
	 * blocking for more input.
	 * 
	 * @return the number of bytes available.
	 */
	public int available() throws IOException {
		// After close() every read fails with the stored exception, even if bytes are still
		// buffered.
		if (mLastError != null) {
			throw mLastError;
		}
		return mByteList.size();
	}

	/**
	 * Marks the stream as closed and stops the background reader.
	 */
	public void close() throws IOException {
		mLastError = new IOException("The stream is closed");
	}

	/**
	 * Reads the next byte of data from the USB end point. The method blocks until
	 * a byte of data is available and then returns it in an integer.
	 * 
	 * @return the next byte of data.
	 */
	public int read() throws IOException {
		// Polls every 10 ms with no timeout. Waits until data arrives or the stream is closed.
		while (available() == 0) {
			SystemClock.sleep(10);
		}
		// The mask maps the signed byte to 0..255; for example, -1 becomes 255.
		return mByteList.remove(0).byteValue() & 0xFF;
	}

	/**
	 * Reads up to <code>length</code> bytes from the receiver into the buffer
	 * given starting at <code>offset</code>. This method blocks until
	 * at least one byte is available.
	 * 
	 * @param buffer
	 *            the buffer to read bytes into.
	 * @param offset
	 *            the offset in the buffer where the bytes have to be read.
	 * @param length
	 *            the maximum number of byte to read.
	 * @return Return number of bytes have been read.
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public int read(@NonNull byte[] buffer, int offset, int length) throws IOException {
		int availableBytes;
		do {
			availableBytes = available();
			if (availableBytes == 0) {
				SystemClock.sleep(10);
			}
		} while (availableBytes == 0);

		// Takes only what is already buffered, capped at length. For example, 5 buffered with
		// length 8 returns 5. With length 0 it still waits for a byte, then returns 0.
		int chunk = Math.min(length, availableBytes);

		for (int i = 0; i < chunk; i++) {
			buffer[offset + i] = mByteList.remove(0);
		}

		return chunk;
	}

	/**
	 * Reads bytes from this stream and stores them in the array buffer. Returns
	 * the number of bytes actually read.
	 * 
	 * @param buffer
	 *            the buffer in which to store the bytes read from this stream
	 * @return the Number of bytes actually read.
	 * @throws IOException
	 *             If the stream is closed or another IOException occurs.
	 */
	public int read(@NonNull byte[] buffer) throws IOException {
		return read(buffer, 0, buffer.length);
	}
}
