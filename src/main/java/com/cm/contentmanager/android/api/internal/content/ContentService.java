/*
 * Fetches the content list from the server, brings the database rows and creative files in line
 * with it, and downloads the creatives that are missing. Each network attempt first waits for
 * connectivity, and failed IO is retried up to HTTP_MAX_ATTEMPTS times, with a randomized start
 * delay that doubles after each failure. Creatives are written to a .part file and renamed to
 * their content id only when complete. A missing or empty file therefore always means the creative
 * still needs downloading. Progress and waits go to the observer, and the names of failed contents
 * go to shared preferences.
 */
package com.cm.contentmanager.android.api.internal.content;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import com.cm.contentmanager.android.api.ContentType;
import com.cm.contentmanager.android.api.internal.config.Configuration;
import com.cm.contentmanager.android.api.internal.config.Messages;
import com.cm.contentmanager.android.api.internal.contentdownloadstats.ContentDownloadStatsHelper;
import com.cm.contentmanager.android.api.internal.util.HttpUtils;
import com.cm.contentmanager.android.api.internal.util.StatusCodeException;
import com.cm.contentmanager.android.api.internal.util.Utils;
import com.cm.contentmanager.android.api.util.ExternalStorageNotReadyException;
import com.cm.contentmanager.android.api.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Syncs the content held on the device with the content server: the rows in the database and the
 * creatives on external storage. Each method returns the status code that DownloaderService
 * reports: 200, 199 (some creatives failed), 400, 492 (network down), 494 (insufficient storage),
 * 495 (retries ran out) or 496 (external storage not ready).
 */
public class ContentService {

	/**
	 * Suffix of the file a creative is written to while it downloads; the finished file is named
	 * by the content id alone.
	 */
	private static final String DOT_PART = ".part";

	private Context mContext;
	private ContentDownloadProgressObserver mObserver;
	private ContentDbAdapter mContentDbAdapter;

	public ContentService(Context pContext, ContentDownloadProgressObserver pObserver) {
		mContext = pContext;
		mObserver = pObserver;
		mContentDbAdapter = new ContentDbAdapter(pContext);
	}

	/**
	 * Requests the content list of the client key from the content server and processes it.
	 */
	public int downloadAndProcessContent(String pClientKey, String pTrackingId) throws JSONException {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}
			// The request body: the client key, the tracking id and the device id.
			JSONObject lRequest = new JSONObject();
			lRequest.put("clientKey", pClientKey);
			lRequest.put("trackingId", pTrackingId);
			lRequest.put("deviceId", Utils.getDeviceId(mContext));
			// The start delay is drawn once per request, and backOff doubles it after each failed
			// attempt.
			long lBackoffMilliSeconds = getBackoff();
			for (int i = 1; i <= Configuration.HTTP_MAX_ATTEMPTS; i++) {
				int lNetworkStatusCode = waitForNetwork();
				if (lNetworkStatusCode != HttpURLConnection.HTTP_OK) {
					// A network that stays down returns 492 at once, without using up the
					// remaining attempts.
					return lNetworkStatusCode;
				}
				try {
					String lContents = HttpUtils.doHttpPost(Configuration.CONTENT_SERVER_CONTENT_REQUEST_URL, lRequest,
							"application/json", Configuration.HTTP_CONNECTION_TIMEOUT,
							Configuration.HTTP_SOCKET_TIMEOUT, new int[] { HttpURLConnection.HTTP_OK });
					// A JSONException from parsing the list is not caught here and leaves the
					// method.
					return processContent(lContents);
				} catch (StatusCodeException e) {
					Logger.error(e.getMessage(), e);
					// A status the server rejected is returned without retrying.
					return e.getStatusCode();
				} catch (IOException e) {
					Logger.error("Failed to request the content list on attempt " + i, e);
					// Only IO failures are retried; with a start delay b, the sleeps are b, then
					// 2b, then 4b, and so on.
					lBackoffMilliSeconds = backOff(i, lBackoffMilliSeconds);
				}
			}
			// Every attempt failed with an IO error.
			return 495;
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	/**
	 * Stores the content of the list, new or changed by timeUpdatedMs, removes the content no
	 * longer listed, and downloads each creative that is missing or changed.
	 */
	public int processContent(String pContentsJsonArray) throws JSONException {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}
			JSONArray lItems = new JSONArray(pContentsJsonArray);
			// The directory is resolved before the database is touched, so storage that is not
			// ready returns 496 without changing any row.
			File lStorageDirectory = Utils.getStorageDirectory();
			// Each listed id is taken out of this map, so after the loop it holds only the rows
			// that the server no longer lists.
			Map<Long, Content> lStoredContents = new HashMap<Long, Content>();
			for (Content lContent : mContentDbAdapter.fetchAllContents()) {
				lStoredContents.put(lContent.getContentId(), lContent);
			}
			List<Content> lContentsToDownload = new ArrayList<Content>();
			for (int i = 0; i < lItems.length(); i++) {
				Content lContent = toContent(lItems.getJSONObject(i));
				Content lStoredContent = lStoredContents.remove(lContent.getContentId());
				File lCreativeFile = new File(lStorageDirectory, String.valueOf(lContent.getContentId()));
				if (lStoredContent == null) {
					mContentDbAdapter.createContent(lContent);
				} else if (lStoredContent.getTimeUpdatedMs() != lContent.getTimeUpdatedMs()) {
					mContentDbAdapter.updateContent(lContent);
					// The old creative is deleted so the length check below queues the new one.
					lCreativeFile.delete();
				}
				// A missing file has length 0 too
				if (lCreativeFile.length() == 0) {
					lContentsToDownload.add(lContent);
				}
			}
			// For example, with stored ids {1, 2} and a list [1 unchanged, 3], id 3 is inserted,
			// id 2 is deleted with its file, and id 1 is queued only if its file is missing or
			// empty.
			for (Content lContent : lStoredContents.values()) {
				mContentDbAdapter.deleteContent(lContent.getContentId());
				new File(lStorageDirectory, String.valueOf(lContent.getContentId())).delete();
			}
			// An empty queue returns 200.
			return download(lContentsToDownload);
		} catch (ExternalStorageNotReadyException e) {
			Logger.error(e.getMessage(), e);
			return 496;
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	/**
	 * Downloads the creative of one content.
	 */
	public int downloadCreative(Content pContent) {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}
			return download(Collections.singletonList(pContent));
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	private int download(List<Content> pContents) {
		StringBuilder lFailedContents = new StringBuilder();
		for (int i = 0; i < pContents.size(); i++) {
			Content lContent = pContents.get(i);
			int lStatusCode = downloadCreativeFile(lContent);
			// 492 to 496 mean the network, storage or retries failed, so the rest of the batch is
			// skipped and no progress is reported for this item.
			if (lStatusCode >= 492 && lStatusCode <= 496) {
				return lStatusCode;
			}
			if (lStatusCode == HttpURLConnection.HTTP_OK) {
				ContentDownloadStatsHelper.getInstance(mContext).saveContentDownloadStat(lContent);
			} else {
				// Any other status, such as a 404 from the server, marks only this item as failed,
				// and the loop goes on.
				lFailedContents.append(lFailedContents.length() == 0 ? "" : ", ").append(lContent.getName());
			}
			// Integer percentage: with three items the updates are 33, 66 and 100.
			mObserver.onProgressUpdate((i + 1) * 100 / pContents.size(), lContent.getName());
		}
		// The comma-separated names are saved for the 199 result.
		if (lFailedContents.length() > 0) {
			mContext.getSharedPreferences(Configuration.SHARED_PREFERENCES, Context.MODE_PRIVATE).edit()
					.putString(Configuration.PARTIAL_SUCCESS_MESSAGE_SHARED_PREF_NAME, lFailedContents.toString())
					.commit();
			return 199;
		}
		return HttpURLConnection.HTTP_OK;
	}

	/**
	 * Downloads a creative to its .part file and renames it to the content id when whole.
	 * 
	 * @return 200, the server's status code, or 492 to 496
	 */
	private int downloadCreativeFile(Content pContent) {
		// Each creative starts with a fresh, randomized delay.
		long lBackoffMilliSeconds = getBackoff();
		for (int i = 1; i <= Configuration.HTTP_MAX_ATTEMPTS; i++) {
			int lNetworkStatusCode = waitForNetwork();
			if (lNetworkStatusCode != HttpURLConnection.HTTP_OK) {
				return lNetworkStatusCode;
			}
			File lStorageDirectory;
			try {
				// Storage is resolved again on every attempt, since it can become unavailable
				// between attempts.
				lStorageDirectory = Utils.getStorageDirectory();
			} catch (ExternalStorageNotReadyException e) {
				Logger.error(e.getMessage(), e);
				return 496;
			}
			// The server's size is compared with the usable space; a size of 0 always passes.
			if (lStorageDirectory.getUsableSpace() < pContent.getSizeInBytes()) {
				Logger.error("Insufficient storage for content id " + pContent.getContentId());
				return 494;
			}
			// Writing to .part keeps a half-written download from sitting under the final name,
			// which processContent's length check would treat as present.
			File lPartFile = new File(lStorageDirectory, pContent.getContentId() + DOT_PART);
			HttpParams lHttpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(lHttpParams, Configuration.HTTP_CONNECTION_TIMEOUT);
			HttpConnectionParams.setSoTimeout(lHttpParams, Configuration.HTTP_SOCKET_TIMEOUT);
			DefaultHttpClient lHttpClient = new DefaultHttpClient(lHttpParams);
			try {
				HttpResponse lResponse = lHttpClient.execute(new HttpGet(pContent.getUri()));
				int lStatusCode = lResponse.getStatusLine().getStatusCode();
				// A non-200 status is returned without retrying; download counts it as a failed
				// item.
				if (lStatusCode != HttpURLConnection.HTTP_OK) {
					Logger.error("Status " + lStatusCode + " for " + pContent.getUri());
					return lStatusCode;
				}
				OutputStream lOutputStream = new FileOutputStream(lPartFile);
				try {
					lResponse.getEntity().writeTo(lOutputStream);
				} finally {
					lOutputStream.close();
				}
				// A failed rename is turned into an IOException, so it is retried like any other
				// IO failure.
				if (!lPartFile.renameTo(new File(lStorageDirectory, String.valueOf(pContent.getContentId())))) {
					throw new IOException("Unable to rename " + lPartFile.getAbsolutePath());
				}
				return HttpURLConnection.HTTP_OK;
			} catch (IOException e) {
				Logger.error("Failed to download " + pContent.getUri() + " on attempt " + i, e);
				// The partial file is removed before the next attempt.
				lPartFile.delete();
				lBackoffMilliSeconds = backOff(i, lBackoffMilliSeconds);
			} finally {
				// The client is shut down after every attempt, including those that return.
				lHttpClient.getConnectionManager().shutdown();
			}
		}
		// Every attempt failed with an IO error.
		return 495;
	}

	/**
	 * Waits, with exponential backoff, for a network connection.
	 * 
	 * @return 200 once connected, 492 when the network stays down
	 */
	private int waitForNetwork() {
		ConnectivityManager lConnectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		long lBackoffMilliSeconds = getBackoff();
		// Checks connectivity up to HTTP_MAX_ATTEMPTS times, sleeping between checks, and returns
		// as soon as a network is connected.
		for (int i = 1; i <= Configuration.HTTP_MAX_ATTEMPTS; i++) {
			NetworkInfo lNetworkInfo = lConnectivityManager.getActiveNetworkInfo();
			if (lNetworkInfo != null && lNetworkInfo.isConnected()) {
				return HttpURLConnection.HTTP_OK;
			}
			// The observer is told only when another check follows, since backOff does not sleep
			// after the last attempt.
			if (i < Configuration.HTTP_MAX_ATTEMPTS) {
				mObserver.onWait(Messages.NETWORK_DISCONNECTED.getMessage());
			}
			lBackoffMilliSeconds = backOff(i, lBackoffMilliSeconds);
		}
		return 492;
	}

	/**
	 * The base delay plus a random part below it: with a base of 2000 ms the result falls between
	 * 2000 and 3999 ms. HTTP_BACKOFF_MS must be positive, or nextInt throws.
	 */
	private long getBackoff() {
		return Configuration.HTTP_BACKOFF_MS + new Random().nextInt(Configuration.HTTP_BACKOFF_MS);
	}

	/**
	 * Sleeps before the next attempt, unless pAttempt was the last.
	 * 
	 * @return The doubled backoff
	 */
	private long backOff(int pAttempt, long pBackoffMilliSeconds) {
		// For example, 2500 sleeps 2500 ms and returns 5000; on the last attempt it returns 5000
		// without sleeping.
		if (pAttempt < Configuration.HTTP_MAX_ATTEMPTS) {
			SystemClock.sleep(pBackoffMilliSeconds);
		}
		return pBackoffMilliSeconds * 2;
	}

	/**
	 * contentId, applicationId, contentGroupId, type and uri are required, and a missing one
	 * throws JSONException. Name and tags default to null, and the times and size default to 0.
	 */
	private Content toContent(JSONObject pItem) throws JSONException {
		Content lContent = new Content();
		lContent.setContentId(pItem.getLong("contentId"));
		lContent.setApplicationId(pItem.getLong("applicationId"));
		lContent.setContentGroupId(pItem.getLong("contentGroupId"));
		lContent.setName(pItem.optString("name", null));
		// A type that is not a ContentType name throws IllegalArgumentException, which
		// processContent does not catch.
		lContent.setType(ContentType.valueOf(pItem.getString("type")));
		lContent.setTags(pItem.optString("tags", null));
		lContent.setTimeCreatedMs(pItem.optLong("timeCreatedMs"));
		lContent.setTimeUpdatedMs(pItem.optLong("timeUpdatedMs"));
		lContent.setSizeInBytes(pItem.optLong("sizeInBytes"));
		lContent.setUri(pItem.getString("uri"));
		return lContent;
	}
}
