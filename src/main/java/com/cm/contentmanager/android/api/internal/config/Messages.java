/*
 * Holds a fixed title and body text for each download state that a notification can report. Each
 * constant gets both strings once, in its constructor, and exposes them through getTitle and
 * getMessage.
 */
package com.cm.contentmanager.android.api.internal.config;

/**
 * The titles and texts of the notifications that the library shows.
 */
public enum Messages {

	DOWNLOAD_IN_PROGRESS("Downloading content", "Content download in progress"),
	DOWNLOAD_COMPLETE("Download complete", "All content has been downloaded"),
	/**
	 * The text ends in a colon so a list can follow, such as the comma-separated failed names that
	 * ContentService saves with a 199 result.
	 */
	PARTIAL_DOWNLOAD("Download partially complete", "Some content could not be downloaded:"),
	DOWNLOAD_FAILED("Download failed", "The content could not be downloaded"),
	DOWNLOAD_FAILED_REASON_UNKNOWN("Download failed", "The content could not be downloaded for an unknown reason"),
	DOWNLOAD_FAILED_AFTER_RETRIES("Download failed", "The content could not be downloaded after several retries"),
	DOWNLOAD_CANCELLED("Download cancelled", "The content download was cancelled"),
	DOWNLOAD_ABORTED("Download aborted", "The content download was aborted"),
	INSUFFICIENT_STORAGE("Insufficient storage", "There is not enough free space to download the content"),
	/**
	 * ContentService.waitForNetwork passes this message to the observer's onWait while it retries.
	 */
	NETWORK_DISCONNECTED("Network disconnected", "The download will resume when the network is back"),
	WIFI_DISCONNECTED("WiFi disconnected", "The download will resume when WiFi is back"),
	EXTERNAL_STORAGE_NOT_READY("External storage not ready", "The content cannot be stored until external storage is mounted"),
	INVALID_CLIENT_KEY("Invalid client key", "The content server did not accept this application's client key");

	/**
	 * Both fields are set only by the constructor and never change afterwards.
	 */
	private String mTitle;
	private String mMessage;

	private Messages(String pTitle, String pMessage) {
		mTitle = pTitle;
		mMessage = pMessage;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getMessage() {
		return mMessage;
	}
}
