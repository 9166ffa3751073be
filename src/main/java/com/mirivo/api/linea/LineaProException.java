package com.mirivo.api.linea;

import java.io.IOException;

/**
 * Checked exception that carries a numeric device error code. Because it extends IOException, code
 * that catches IOException also catches it.
 */
public class LineaProException extends IOException {

	/** The No error. */
	public static final int ERROR_NO = 0x00;
	
	/** The General error. */
	public static final int ERROR_GENERAL = 0x01;
	
	/** The Invalid length. */
	public static final int ERROR_INVALID_LENGTH = 0x02;
	
	/** The Invalid value. */
	public static final int ERROR_INVALID_VALUE = 0x03;
	
	/** The Invalid command. */
	public static final int ERROR_INVALID_COMMAND = 0x04;
	
	/** The Timeout. */
	public static final int ERROR_TIMEOUT = 0x05;
	
	/** The No permission. */
	public static final int ERROR_NO_PERM = 0x06;
	
	/** The Invalid key. */
	public static final int ERROR_INVALID_KEY = 0x07;
	
	/** The Invalid authentication. */
	public static final int ERROR_INVALID_AUTH = 0x08;
	
	/** The Busy. */
	public static final int ERROR_BUSY = 0x09;
	
	/** The No data. */
	public static final int ERROR_NO_DATA = 0x0A;
	
	/** The First data. */
	public static final int ERROR_FIRST_DATA = 0x0B;
	
	/** The Last data. */
	public static final int ERROR_LAST_DATA = 0x0C;
	
	/** The Communication error. */
	public static final int ERROR_COM = 0x0D;
	
	/** The Flash error. */
	public static final int ERROR_FLASH = 0x0E;
	
	/** The Crypt error. */
	public static final int ERROR_CRYPT = 0x0F;
	
	/** The Out of memory error. */
	public static final int ERROR_OUT_OF_MEMORY = 0x10;
	
	/** The Configuration error. */
	public static final int ERROR_CONFIG = 0x11;
	
	/** The Emv error. */
	public static final int ERROR_EMV = 0x12;
	
	/** The Device is tampered. */
	public static final int ERROR_TAMPERED = 0x13;
	
	/** The Serial Version UID */
	private static final long serialVersionUID = 1L;
	
	/** The Error code */
	private int mErrorCode;

	/**
	 * Initialize LineaProException with the linea pro error code.
	 * 
	 * @param errorCode
	 *            the error code
	 */
	public LineaProException(int errorCode) {
		// The message is built from the code here, so getMessage() returns the same text that
		// toString() builds. For example, code 0x05 gives "Timeout".
		super(getErrorAsString(errorCode));
		mErrorCode = errorCode;
	}

	/**
	 * Gets the error code.
	 * 
	 * @return the error code
	 */
	public int getErrorCode() {
		// The code is returned exactly as passed in, including values that have no named constant.
		return mErrorCode;
	}

	/**
	 * Gets the error as string.
	 * 
	 * @param code
	 *            the error code
	 * @return the error description as string
	 */
	private static String getErrorAsString(int code) {
		switch (code) {
		case ERROR_NO:
			return "No error";

		case ERROR_GENERAL:
			return "General error";

		case ERROR_INVALID_LENGTH:
			return "Invalid length";

		case ERROR_INVALID_VALUE:
			return "Invalid value";

		case ERROR_INVALID_COMMAND:
			return "Invalid command";

		case ERROR_TIMEOUT:
			return "Timeout";

		case ERROR_NO_PERM:
			return "No permission";

		case ERROR_INVALID_KEY:
			return "Invalid key";

		case ERROR_INVALID_AUTH:
			return "Invalid authentication";

		case ERROR_BUSY:
			return "Busy";

		case ERROR_NO_DATA:
			return "No data";

		case ERROR_FIRST_DATA:
			return "First data";

		case ERROR_LAST_DATA:
			return "Last data";

		case ERROR_COM:
			return "COM error";

		case ERROR_FLASH:
			return "Flash error";

		case ERROR_CRYPT:
			return "Crypt error";

		case ERROR_OUT_OF_MEMORY:
			return "Out of memory";

		case ERROR_CONFIG:
			return "Configuration error";

		case ERROR_EMV:
			return "EMV error";

		case ERROR_TAMPERED:
			return "Tampered";

		// Codes outside 0x00 to 0x13 still produce a message instead of failing. The code is
		// printed in decimal, so 0x20 gives "Unspecified error code 32".
		default:
			return "Unspecified error code " + code;
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Throwable#toString()
	 */
	@Override
	public String toString() {
		// Returns only the description, without the class name prefix that Throwable.toString()
		// would add.
		return getErrorAsString(mErrorCode);
	}
}
