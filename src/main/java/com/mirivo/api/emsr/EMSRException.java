/*
 * Exception that carries a numeric device status code for callers; its message is always a generic
 * text naming that code.
 */
package com.mirivo.api.emsr;

import java.io.IOException;

public class EMSRException extends IOException {
	private static final long serialVersionUID = 1L;
	
	private int mStatusCode;
	
	public EMSRException(int statusCode)
	{
		super(getDescription(statusCode));
		mStatusCode = statusCode;		
	}

	public int getStatusCode()
	{
		return mStatusCode;
	}

	private final static String getDescription(int statusCode) {
		return "Unspecified status code " + statusCode;
	}
}
