package com.cm.contentmanager.android.api.util;

/**
 * Thrown when the external storage that holds the creatives is not mounted or cannot be written.
 */
public class ExternalStorageNotReadyException extends Exception {

	private static final long serialVersionUID = 1L;

	public ExternalStorageNotReadyException(String pMessage) {
		super(pMessage);
	}
}
