/*
 * Checked IOException subtype for general failures, such as the USB handler's missing device or a
 * task started before connect().
 */
package com.mirivo.services.printing.support.connectivity;

import java.io.IOException;

/**
 * General failure exception.
 *
 */
public class GeneralException extends IOException{
	private static final long serialVersionUID = 5165572335160123075L;
	
	public GeneralException(String detailMessage){
		super(detailMessage);
	}
	
	/**
	 * Without a message, the detail is taken from the cause.
	 */
	public GeneralException(Throwable e) {
		super(e);
	}

	public GeneralException(String detailMessage, Throwable e) {
		super(detailMessage, e);
	}
}
