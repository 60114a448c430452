/*
 * Unchecked exception for library errors. The four constructors pass the message and cause
 * straight to RuntimeException, so callers need not declare it.
 */
package com.jalrelin;

public class JalrelinException extends RuntimeException {

	private static final long serialVersionUID = 511678260640877693L;

	public JalrelinException() {
		super();
	}

	public JalrelinException(String detailMessage) {
		super(detailMessage);
	}

	public JalrelinException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public JalrelinException(Throwable throwable) {
		super(throwable);
	}

}
