/*
 * Checked IOException subtype for communication failures, built from a message, a cause, or both,
 * so any catch of IOException also catches it.
 */
package com.mirivo.services.printing.support.connectivity;

import java.io.IOException;

/**
 * Communication error exception.
 */
public class CommunicationException extends IOException {
	private static final long serialVersionUID = -2969570956235722085L;

	public CommunicationException(String detailMessage) {
		super(detailMessage);
	}
	
	/**
	 * The detail message comes from the cause's toString(), or is null when the cause is null.
	 */
	public CommunicationException(Throwable e) {
		super(e);
	}
	
	public CommunicationException(String detailMessage, Throwable e) {
		super(detailMessage, e);
	}
}
