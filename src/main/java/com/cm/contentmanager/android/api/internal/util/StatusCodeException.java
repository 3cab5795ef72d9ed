package com.cm.contentmanager.android.api.internal.util;

/**
 * Thrown when a server answers with a status code that the request does not accept.
 */
public class StatusCodeException extends Exception {

	private static final long serialVersionUID = 1L;

	private int mStatusCode;

	public StatusCodeException(int pStatusCode, String pMessage) {
		super(pMessage);
		mStatusCode = pStatusCode;
	}

	/**
	 * @return The HTTP status code of the answer
	 */
	public int getStatusCode() {
		return mStatusCode;
	}
}
