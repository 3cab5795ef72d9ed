package com.cm.contentmanager.android.api.internal.content;

/**
 * Told by {@link ContentService} how a download goes.
 */
public interface ContentDownloadProgressObserver {

	/**
	 * @param pProgress The percentage of the creatives downloaded
	 * @param pMessage What was done last, or null
	 */
	public void onProgressUpdate(int pProgress, String pMessage);

	/**
	 * @param pMessage Why the download waits
	 */
	public void onWait(String pMessage);
}
