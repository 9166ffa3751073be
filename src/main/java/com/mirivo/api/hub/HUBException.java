/*
 * Exception for a numeric device status code; the code is kept for callers and the message text is
 * chosen from it.
 */
package com.mirivo.api.hub;

import java.io.IOException;

public class HUBException extends IOException {

	private static final long serialVersionUID = 4437570561412800014L;
	
	private final int mStatusCode;
	
	public HUBException(int statusCode) {
		super(getDescription(statusCode));
		
		mStatusCode = statusCode;
	}
	
	public int getStatusCode() {
		return mStatusCode;
	}
	
	/**
	 * Codes 1 to 5 have fixed texts; any other value, including 0 or a negative one, gets a
	 * generic text that includes the number.
	 */
	private static String getDescription(int statudCode)
	{
		String result = null;
		
		switch (statudCode) {
		case 1:
			result = "No response from device";
			break;
		case 2:
			result = "No data available";
			break;
		case 3:
			result = "Invalid command code";
			break;
		case 4:
			result = "Syntax error";
			break;
		case 5:
			result = "Wrong command parameter";
			break;
		default:
			result = "Unknow status code " + statudCode;
			break;
		}
		
		return result;
	}

}
