/*
 * Runs as an IntentService that takes GCM pushes and internal command intents and turns each one
 * into a background job. The jobs are syncing or processing content, fetching a missing creative,
 * a server handshake, uploading one of three kinds of stored stats, or trimming unmanaged files on
 * disk. onHandleIntent picks the job from the extras and, for most jobs, runs an AsyncTask with
 * execute().get(), so the worker thread waits for doInBackground before the wake lock is released.
 * The content task drives a progress notification, then replaces it with a result notification and
 * a RESULT broadcast. The notification manager, builder and preferences are instance fields shared
 * by all inner classes.
 */
package com.cm.contentmanager.android.api.download;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.cm.contentmanager.android.api.internal.config.CanonicalErrorCodes;
import com.cm.contentmanager.android.api.internal.config.Configuration;
import com.cm.contentmanager.android.api.internal.config.MessageType;
import com.cm.contentmanager.android.api.internal.config.Messages;
import com.cm.contentmanager.android.api.internal.content.Content;
import com.cm.contentmanager.android.api.internal.content.ContentDownloadProgressObserver;
import com.cm.contentmanager.android.api.internal.content.ContentService;
import com.cm.contentmanager.android.api.internal.contentdownloadstats.ContentDownloadStat;
import com.cm.contentmanager.android.api.internal.contentdownloadstats.ContentDownloadStatsDbAdapter;
import com.cm.contentmanager.android.api.internal.contentdownloadstats.ContentDownloadStatsHelper;
import com.cm.contentmanager.android.api.internal.contentstats.ContentStat;
import com.cm.contentmanager.android.api.internal.contentstats.ContentStatsDbAdapter;
import com.cm.contentmanager.android.api.internal.contentstats.ContentStatsHelper;
import com.cm.contentmanager.android.api.internal.contentstats.unmanaged.UnmanagedContentStat;
import com.cm.contentmanager.android.api.internal.contentstats.unmanaged.UnmanagedContentStatsDbAdapter;
import com.cm.contentmanager.android.api.internal.contentstats.unmanaged.UnmanagedContentStatsHelper;
import com.cm.contentmanager.android.api.internal.gcm.GcmManager;
import com.cm.contentmanager.android.api.internal.util.HttpUtils;
import com.cm.contentmanager.android.api.internal.util.StatusCodeException;
import com.cm.contentmanager.android.api.internal.util.Utils;
import com.cm.contentmanager.android.api.util.Logger;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The intent service to initiate the download requests received asynchronously
 */
public class DownloaderService extends IntentService {
	
	// Id shared by the progress notification and the result notifications
	private static final int  GENERIC_NOTIFICATION_ID  = 7665;
	
	// Specific Id that is assigned for notifications pertaining to any
	// messages received
	private static final int  SPECIAL_NOTIFICATION_ID  = 9045660;
	
	// The following constants are for broadcasting the result of the
	// download operation
	public static final String RESULT = "com.cm.contentmanager.android.api.download.DownloaderService.RESULT";
	/**
	 * Integer extra on every RESULT broadcast. It carries the status code that onPostExecute
	 * received, except that null results and codes with no case of their own are sent as -2.
	 */
	public static final String STATUS_CODE = "com.cm.contentmanager.android.api.download.DownloaderService.STATUS_CODE";
	
	// Notification Manager
	private NotificationManager mNotificationManager;
	/**
	 * Builder for the notification under GENERIC_NOTIFICATION_ID. onPreExecute replaces it with a
	 * progress builder, DownloadProgressObserver and onProgressUpdate mutate it while the download
	 * runs, and most result branches replace it again. The HTTP_OK branch instead edits the
	 * builder already in place.
	 */
	private NotificationCompat.Builder mBuilder;
	/**
	 * Set at the start of every onHandleIntent call. It is read by the result branches for 492 and
	 * 493, so it must be assigned before any download task is executed.
	 */
	private SharedPreferences mPreferences;
	
	/**
	 * IntentService uses this name for its worker thread, on which onHandleIntent runs one intent
	 * at a time.
	 */
	public DownloaderService() {
		super("DownloaderService");
	}
	
	/**
	 * Dispatches one intent and blocks until its job finishes. A non-null GCM message type selects
	 * the push branch, which handles sync, content list and display-notification messages. A null
	 * type selects the internal-command branch, keyed by the Configuration.MESSAGE_TYPE extra. Any
	 * Throwable is logged rather than rethrown, so the finally block always hands the intent back
	 * to DownloaderBroadcastReceiver.completeWakefulIntent.
	 */
	@Override
	public void onHandleIntent(Intent pIntent) {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}
			// The fields are reassigned for every intent, because the same service instance can
			// handle several intents in a row and the inner tasks read these fields rather than
			// taking them as parameters.
			mPreferences = getSharedPreferences(Configuration.SHARED_PREFERENCES,
			        Context.MODE_PRIVATE);
			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// If the intent has no extras this is null, and the first lookup on it throws. The
			// outer catch then logs the error and the wake lock is still released in finally.
			Bundle lExtras = pIntent.getExtras();
			// Retrieve Client Key and Tracking Id from preferences
			SharedPreferences lSharedPreferences = getSharedPreferences(
			        Configuration.SHARED_PREFERENCES, Context.MODE_PRIVATE);
			// Either value may be null when it was never stored. They are passed on unchanged to
			// the sync tasks and GcmManager, which receive whatever is stored at this moment.
			String lClientKey = lSharedPreferences.getString(
			        Configuration.CLIENT_KEY_SHARED_PREF_NAME, null);
			String lTrackingId = lSharedPreferences.getString(
			        Configuration.TRACKING_ID_SHARED_PREF_NAME, null);
			GoogleCloudMessaging lGcm = GoogleCloudMessaging.getInstance(this);
			// Only a non-null result takes the GCM branch. Intents built inside this library, such
			// as the Retry action, carry no GCM type and fall to the else branch.
			String messageType = lGcm.getMessageType(pIntent);
			if (messageType != null) {
				if (Logger.isLogEnabled()) {
					Logger.log("Processing GCM intent");
				}
				
				// isEmpty() has the effect of unparcelling the Bundle.
				// Only regular GCM messages are handled; send errors and deleted messages are ignored.
				if (!lExtras.isEmpty()
				        && !GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)
				        && !GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)
				        && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
					if (Logger.isLogEnabled()) {
						Logger.log(lExtras.toString());
					}
					//Process message
					String lMessageType = lExtras.getString(Configuration.MESSAGE_TYPE);
					// The push payload must name its own kind in Configuration.MESSAGE_TYPE. A
					// missing kind is only logged, and no job runs for that push.
					if (lMessageType != null) {
						if (Logger.isLogEnabled()) {
							Logger.log("MESSAGE_TYPE_CONTENT_LIST message received");
						}
						// Each branch blocks on get(), so a second push that arrives meanwhile
						// waits in the IntentService queue rather than running in parallel with
						// this job.
						if (lMessageType
						        .equals(Configuration.MESSAGE_TYPE_SEND_TO_SYNC)) {
							// Server asks the client to synchronize
							new AsyncDownloadAndProcessContent().execute(MessageType.DOWNLOAD_AND_PROCESS,
								lClientKey, lTrackingId).get();
						} else if (lMessageType
						        .equals(Configuration.MESSAGE_TYPE_CONTENT_LIST)) {
							// Received complete content list from server..process content
							String lContentsJsonArray = lExtras
							        .getString(Configuration.MESSAGE_TYPE_CONTENT_LIST);
							// The content list travels inside the push as one JSON array string.
							// It is handed to the PROCESS task without any server call, and a
							// missing extra is passed on as null.
							new AsyncDownloadAndProcessContent().execute(MessageType.PROCESS,
							        lContentsJsonArray).get();
						} else if (lMessageType
						        .equals(Configuration.MESSAGE_TYPE_DISPLAY_NOTIFICATION)) {
							// The payload must be a JSON object with a "message" key. A missing
							// key or malformed JSON throws JSONException, which the outer catch
							// logs, and nothing is shown.
							String lMessageJsonString = lExtras
							        .getString(Configuration.MESSAGE_TYPE_DISPLAY_NOTIFICATION);
							JSONObject lMessageJson = new JSONObject(lMessageJsonString);
							String lMessage = lMessageJson.getString("message");
							String lAppName = Utils.getApplicationLabel(this);
							// Cancelling first means the new message is posted as a fresh
							// notification instead of an in-place update of the previous one under
							// SPECIAL_NOTIFICATION_ID. This id is kept apart from
							// GENERIC_NOTIFICATION_ID so download results never overwrite it.
							mNotificationManager.cancel(SPECIAL_NOTIFICATION_ID);
							NotificationCompat.Builder lBuilder = Utils.getNotificationBuilder(this,
							        android.R.drawable.ic_dialog_info, lAppName, lMessage,
							        null, null, null);
							mNotificationManager.notify(SPECIAL_NOTIFICATION_ID,
							        lBuilder.build());
						}
					} else {
						Logger.error("Message type is NULL");
					}
				}
			} else {
				// Internal commands come from this library itself, for example connectivity
				// changes, the Retry action or scheduled stats syncs. An unknown or null value
				// matches no branch, and the intent is simply completed.
				String lMessageType = lExtras.getString(Configuration.MESSAGE_TYPE);
				if (Logger.isLogEnabled()) {
					Logger.log("Received message type "+lMessageType);
				}
				// Every branch repeats the null check before equals, so a missing extra skips all
				// branches rather than throwing.
				if (lMessageType != null
				        && lMessageType.equals(MessageType.CONNECTIVITY_CHANGE)) {
					if (Logger.isLogEnabled()) {
						Logger.log("Processing connectivity change intent");
					}
					// Received to initiate the process content service based on connectivity change
					new AsyncDownloadAndProcessContent().execute(MessageType.DOWNLOAD_AND_PROCESS,
						lClientKey, lTrackingId).get();
				} else if (lMessageType != null
				        && lMessageType.equals(MessageType.RETRY)) {
					if (Logger.isLogEnabled()) {
						Logger.log("Processing retry intent");
					}
					// Received from the notification's retry action to retry downloading content
					new AsyncDownloadAndProcessContent().execute(MessageType.DOWNLOAD_AND_PROCESS,
						lClientKey, lTrackingId).get();
				} else if (lMessageType != null
				        && lMessageType.equals(MessageType.HANDSHAKE)) {
					if (Logger.isLogEnabled()) {
						Logger.log("Processing handshake intent");
					}
					// The handshake task reads the client key and tracking id from preferences
					// itself, so nothing is passed to execute().
					new AsyncHandshake().execute().get();
				} else if (lMessageType != null
				        && lMessageType.equals(MessageType.CONTENTSTATS_SYNC)) {
					if (Logger.isLogEnabled()) {
						Logger.log("Processing content stats sync intent");
					}
					new AsyncContentStats().execute().get();
				} else if (lMessageType != null
				        && lMessageType.equals(MessageType.CONTENTDOWNLOADSTATS_SYNC)) {
					if (Logger.isLogEnabled()) {
						Logger.log("Processing content download stats sync intent");
					}
					new AsyncContentDownloadStats().execute().get();
				} else if (lMessageType != null
				        && lMessageType.equals(MessageType.REGISTER))	{
					if (Logger.isLogEnabled()) {
						Logger.log("Processing register intent");
					}
					// Registration is started through GcmManager and is not waited on here, unlike
					// the AsyncTask jobs in the other branches.
					GcmManager lGcmManager = new GcmManager(this, lClientKey, lTrackingId);
					lGcmManager.asyncRegister(true);
				} else if (lMessageType != null && lMessageType.equals(MessageType.DOWNLOAD_MISSING_CREATIVE)) {
					// The caller must put a serializable Content under the "CONTENT" key. The task
					// then downloads only that content's creative.
					Content lContent = (Content) lExtras.getSerializable("CONTENT");
					if (Logger.isLogEnabled()) {
						Logger.log("Download creative for content id: "+lContent.getContentId());
					}
					new AsyncDownloadAndProcessContent().execute(MessageType.DOWNLOAD_MISSING_CREATIVE, lContent).get();
				} else if (lMessageType != null && lMessageType.equals(MessageType.CLEANUP_UNMANAGED_CONTENT)) {
					if (Logger.isLogEnabled()) {
						Logger.log("Processing cleanup unmanaged content intent");
					}
					new AsyncCleanupUnmanagedContent().execute().get();
				} else if (lMessageType != null
				        && lMessageType.equals(MessageType.UNMANAGED_CONTENTSTATS_SYNC)) {
					if (Logger.isLogEnabled()) {
						Logger.log("Processing content stats sync intent");
					}
					new AsyncUnmanagedContentStats().execute().get();
				}
			}
		} catch (Throwable e) {
			// Catching Throwable keeps a single failing intent from crashing the service. The
			// finally block that follows always releases the wake lock, whichever branch ran or
			// threw.
			Logger.error(e.getMessage(), e);
		} finally {
			// Release the wake lock provided by the WakefulBroadcastReceiver, once the tasks above
			// have finished.
			DownloaderBroadcastReceiver.completeWakefulIntent(pIntent);
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}
	
	/**
	 * Progress callback handed to each ContentService created by AsyncDownloadAndProcessContent.
	 * It writes into the shared mBuilder and reposts it under GENERIC_NOTIFICATION_ID, so each
	 * call replaces the visible progress notification. It relies on onPreExecute having assigned
	 * mBuilder first.
	 */
	class DownloadProgressObserver implements ContentDownloadProgressObserver {
		
		/**
		 * Called with a percentage in 0 to 100, because the maximum is fixed at 100. Errors while
		 * posting are only logged, so a notification problem never interrupts the download that is
		 * reporting.
		 */
		@Override
		public void onProgressUpdate(int pProgress, String pMessage){
			try {
				if(Logger.isLogEnabled()) {
					Logger.log("Entering");
				}
				// The generic in-progress text is set on every update. An optional message then
				// overrides it below, so a null message reverts the text to the generic one.
				mBuilder.setProgress(100, pProgress, false).setContentText(Messages.DOWNLOAD_IN_PROGRESS.getMessage());
				// When present, the message goes into the collapsed text, the expanded big-text
				// style and the ticker, so long messages stay readable when the notification is
				// expanded.
				if(pMessage != null) {
					mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(pMessage)).setContentText(pMessage).setTicker(pMessage);
				}
				mNotificationManager.notify(GENERIC_NOTIFICATION_ID, mBuilder.build());
			} catch (Throwable e) {
				Logger.error(e.getMessage(), e);
			} finally {
				if(Logger.isLogEnabled()) {
					Logger.log("Exiting");
				}
			}
		}

		/**
		 * Shows a waiting message without touching the progress bar, so the bar keeps its last
		 * value while the text changes.
		 */
		@Override
        public void onWait(String pMessage) {
			try {
				if(Logger.isLogEnabled()) {
					Logger.log("Entering");
				}
				mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(pMessage)).setContentText(pMessage).setTicker(pMessage);
				mNotificationManager.notify(GENERIC_NOTIFICATION_ID, mBuilder.build());
			} catch (Throwable e) {
				Logger.error(e.getMessage(), e);
			} finally {
				if(Logger.isLogEnabled()) {
					Logger.log("Exiting");
				}
			}
        }
	}
	
	/**
	 * Runs one content job chosen by its first parameter and reports the outcome to the user and
	 * to broadcast receivers. doInBackground returns a status code, and onPostExecute maps each
	 * known code to a notification, an icon and a broadcast. Every path except HTTP_OK attaches a
	 * Retry action that starts this service again.
	 */
	private class AsyncDownloadAndProcessContent extends AsyncTask<Object, Integer, Integer> {
		
		/**
		 * Saved by doInBackground so that onPostExecute can treat a completed
		 * DOWNLOAD_MISSING_CREATIVE job differently. It stays null if doInBackground was called
		 * with null params.
		 */
		String mMessageType = null;
		
		/**
		 * AsyncTask runs this on the thread that calls execute(), here the IntentService worker,
		 * before doInBackground starts. The builder it creates is therefore in place before any
		 * observer callback can use it.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Cancel previously display result notification
			mNotificationManager.cancel(GENERIC_NOTIFICATION_ID);
			// Setup intermediate progress bar in notification area.
			String lAppName = Utils.getApplicationLabel(DownloaderService.this);
			// In case there is an error with the notification builder, we need
			// to provide the default name
			lAppName = (lAppName == null) ? Messages.DOWNLOAD_IN_PROGRESS
			        .getTitle() : lAppName;
			// The label falls back to the generic title just above when no application label is
			// available. The builder returned here becomes the one that the observer and the
			// HTTP_OK branch later update.
			mBuilder = Utils.setProgressBarNotification(DownloaderService.this,
			        mNotificationManager, GENERIC_NOTIFICATION_ID,
			        android.R.drawable.stat_sys_download, lAppName, Messages.DOWNLOAD_IN_PROGRESS
			                .getMessage(), 100, 5, false);
		}
		
		/**
		 * Receives progress as a percentage of 100 and reposts the same notification id, just as
		 * the observer does.
		 */
		@Override
		protected void onProgressUpdate(Integer ... values) {
			mBuilder.setProgress(100, values[0], false);
			mNotificationManager.notify(GENERIC_NOTIFICATION_ID, mBuilder.build());
			super.onProgressUpdate(values);
		}
		
		/**
		 * Parameter layout by message type: DOWNLOAD_AND_PROCESS takes (type, client key, tracking
		 * id), PROCESS takes (type, content JSON string) and DOWNLOAD_MISSING_CREATIVE takes
		 * (type, Content). Null params return -1. An unknown type, or any Throwable including a
		 * bad cast, ends at the final return null, which onPostExecute turns into -2.
		 */
		@Override
		protected Integer doInBackground(Object ... params) {
			if(Logger.isLogEnabled()) {
				Logger.log("Entering");
			}
			try {
				if(params != null)	{
					// The first element must be a String. Anything else throws ClassCastException,
					// which is caught below and leads to a null result.
					mMessageType = (String) params[0];
					if(mMessageType.equals(MessageType.DOWNLOAD_AND_PROCESS)) {	
						String lClientKey = (String) params[1];
						String lTrackingId = (String) params[2];
						// Each branch builds its own ContentService with a fresh observer, and the
						// status code it returns goes straight to onPostExecute.
						ContentService lContentService = new ContentService(DownloaderService.this, new DownloadProgressObserver());
						return lContentService.downloadAndProcessContent(lClientKey, lTrackingId);
					} else if (mMessageType.equals(MessageType.PROCESS)) {
						String lContentsJsonArray = (String) params[1];
						ContentService lContentService = new ContentService(DownloaderService.this, new DownloadProgressObserver());
						return lContentService.processContent(lContentsJsonArray);
					} else if(mMessageType.equals(MessageType.DOWNLOAD_MISSING_CREATIVE)) {
						Content lContent = (Content) params[1];
						ContentService lContentService = new ContentService(DownloaderService.this, new DownloadProgressObserver());
						return lContentService.downloadCreative(lContent);
					}

				} else {
					Logger.error("Input parameters are NULL");
					// -1 is reported as an unspecified download failure with a Retry action.
					return -1;
				}
			} catch(Throwable e) {
				Logger.error(e.getMessage(), e);
			}
			if(Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
			// Reached for an unrecognised type or after a caught Throwable.
			return null;
		}
		
		/**
		 * Turns the status code into user feedback. For the 494 case, for example, it cancels the
		 * progress notification, posts the storage message with the SD-card icon and a Retry
		 * action, and broadcasts RESULT with STATUS_CODE 494. Each case that replaces the
		 * notification cancels the id first, so the old progress notification never lingers under
		 * the new content.
		 */
		@Override
		protected void onPostExecute(Integer pStatusCode) {
			try {
				if(Logger.isLogEnabled()) {
					Logger.log("Entering");
				}
				super.onPostExecute(pStatusCode);
				// The retry intent targets this service with MESSAGE_TYPE set to RETRY.
				// onHandleIntent routes that to a full DOWNLOAD_AND_PROCESS using the stored
				// client key and tracking id.
				Intent lService = new Intent(DownloaderService.this, DownloaderService.class);
				Bundle lBundle = new Bundle();
				// Marks the intent as a retry requested from the notification
				lBundle.putString(Configuration.MESSAGE_TYPE, MessageType.RETRY);
				lService.putExtras(lBundle);
				// FLAG_UPDATE_CURRENT means that, if a matching PendingIntent already exists, its
				// extras are replaced rather than a second one being created. The same Retry
				// action is therefore reused across runs.
				PendingIntent lPendingIntent = PendingIntent.getService(
				        DownloaderService.this, 745639, lService,
				        PendingIntent.FLAG_UPDATE_CURRENT);
				// These three arrays are parallel: index 0 of each describes the single Retry
				// action button.
				int[] lPendingIntentIcon = { android.R.drawable.ic_media_play };
				String[] lPendingIntentText = { "Retry" };
				PendingIntent[] lPendingIntents = { lPendingIntent };
				// No status code means the task failed for an unknown reason
				if (pStatusCode == null) {
					pStatusCode = -2;
				}
				/*
				 * Based on the status code, display relevant message in the
				 * notification area
				 */
				String lTitle = null;
				String lMessage = null;
				switch (pStatusCode) {
					// -1 and HTTP_BAD_REQUEST show the same failure message, but each broadcasts
					// its own code.
					case -1: {
						// Failed due to an unspecified reason
						lTitle = Messages.DOWNLOAD_FAILED.getTitle();
						lMessage = Messages.DOWNLOAD_FAILED.getMessage();
						Logger.error(lTitle + "::" + pStatusCode);
						String lAppName = Utils
						        .getApplicationLabel(DownloaderService.this);
						// In case there is an error with the notification
						// builder, we need to provide the default name
						lAppName = (lAppName == null) ? Messages.DOWNLOAD_FAILED
						        .getTitle() : lAppName;
						mNotificationManager.cancel(GENERIC_NOTIFICATION_ID);
						mBuilder = Utils.setNotification(DownloaderService.this,
						        mNotificationManager, GENERIC_NOTIFICATION_ID,
						        android.R.drawable.stat_notify_error, lAppName,
						        lMessage, lPendingIntentIcon, lPendingIntentText,
						        lPendingIntents);
						Intent lIntent = new Intent();
						lIntent.setAction(RESULT);
						lIntent.putExtra(STATUS_CODE, -1);
						sendBroadcast(lIntent);
						break;
					}
					case 494: {
						// Insufficient storage
						lTitle = Messages.INSUFFICIENT_STORAGE.getTitle();
						lMessage = Messages.INSUFFICIENT_STORAGE.getMessage();
						Logger.error(lTitle + "::" + pStatusCode);
						String lAppName = Utils
						        .getApplicationLabel(DownloaderService.this);
						// In case there is an error with the notification
						// builder, we need to provide the default name
						lAppName = (lAppName == null) ? Messages.INSUFFICIENT_STORAGE
						        .getTitle() : lAppName;
						mNotificationManager.cancel(GENERIC_NOTIFICATION_ID);
						mBuilder = Utils.setNotification(DownloaderService.this,
						        mNotificationManager, GENERIC_NOTIFICATION_ID,
						        android.R.drawable.stat_notify_sdcard, lAppName,
						        lMessage, lPendingIntentIcon, lPendingIntentText,
						        lPendingIntents);
						Intent lIntent = new Intent();
						lIntent.setAction(RESULT);
						lIntent.putExtra(STATUS_CODE, 494);
						sendBroadcast(lIntent);
						break;
					}
					case 490: {
						// Download cancelled
						lTitle = Messages.DOWNLOAD_CANCELLED.getTitle();
						lMessage = Messages.DOWNLOAD_CANCELLED.getMessage();
						Logger.error(lTitle + "::" + pStatusCode);
						String lAppName = Utils
						        .getApplicationLabel(DownloaderService.this);
						// In case there is an error with the notification
						// builder, we need to provide the default name
						lAppName = (lAppName == null) ? Messages.DOWNLOAD_CANCELLED
						        .getTitle() : lAppName;
						mNotificationManager.cancel(GENERIC_NOTIFICATION_ID);
						mBuilder = Utils.setNotification(DownloaderService.this,
						        mNotificationManager, GENERIC_NOTIFICATION_ID,
						        android.R.drawable.stat_sys_warning, lAppName, lMessage,
						        lPendingIntentIcon, lPendingIntentText, lPendingIntents);
						Intent lIntent = new Intent();
						lIntent.setAction(RESULT);
						lIntent.putExtra(STATUS_CODE, 490);
						sendBroadcast(lIntent);
						break;
					}
					case 491: {
						// Download aborted
						lTitle = Messages.DOWNLOAD_ABORTED.getTitle();
						lMessage = Messages.DOWNLOAD_ABORTED.getMessage();
						Logger.error(lTitle + "::" + pStatusCode);
						String lAppName = Utils
						        .getApplicationLabel(DownloaderService.this);
						// In case there is an error with the notification
						// builder, we need to provide the default name
						lAppName = (lAppName == null) ? Messages.DOWNLOAD_ABORTED
						        .getTitle() : lAppName;
						mNotificationManager.cancel(GENERIC_NOTIFICATION_ID);
						mBuilder = Utils.setNotification(DownloaderService.this,
						        mNotificationManager, GENERIC_NOTIFICATION_ID,
						        android.R.drawable.stat_sys_warning, lAppName, lMessage,
						        lPendingIntentIcon, lPendingIntentText, lPendingIntents);
						Intent lIntent = new Intent();
						lIntent.setAction(RESULT);
						lIntent.putExtra(STATUS_CODE, 491);
						sendBroadcast(lIntent);
						break;
					}
					case 492: {
						// Network disconnected
						lTitle = Messages.NETWORK_DISCONNECTED.getTitle();
						lMessage = Messages.NETWORK_DISCONNECTED.getMessage();
						Logger.error(lTitle + "::" + pStatusCode);
						String lAppName = Utils
						        .getApplicationLabel(DownloaderService.this);
						// In case there is an error with the notification
						// builder, we need to provide the default name
						lAppName = (lAppName == null) ? Messages.NETWORK_DISCONNECTED
						        .getTitle() : lAppName;
						mNotificationManager.cancel(GENERIC_NOTIFICATION_ID);
						mBuilder = Utils.setNotification(DownloaderService.this,
						        mNotificationManager, GENERIC_NOTIFICATION_ID,
						        android.R.drawable.stat_notify_error, lAppName,
						        lMessage, lPendingIntentIcon, lPendingIntentText,
						        lPendingIntents);
						
						// Besides notifying, this writes 492 under the key named
						// MessageType.CONNECTIVITY_CHANGE. commit() writes synchronously, so the
						// value is stored before the broadcast goes out.
						mPreferences
						        .edit()
						        .putInt(MessageType.CONNECTIVITY_CHANGE, 492)
						        .commit();
						Intent lIntent = new Intent();
						lIntent.setAction(RESULT);
						lIntent.putExtra(STATUS_CODE, 492);
						sendBroadcast(lIntent);
						break;
					}
					case 493: {
						// WiFi disconnected
						lTitle = Messages.WIFI_DISCONNECTED.getTitle();
						lMessage = Messages.WIFI_DISCONNECTED.getMessage();
						
						Logger.error(lTitle + "::" + pStatusCode);
						String lAppName = Utils
						        .getApplicationLabel(DownloaderService.this);
						// In case there is an error with the notification
						// builder, we need to provide the default name
						lAppName = (lAppName == null) ? Messages.WIFI_DISCONNECTED
						        .getTitle() : lAppName;
						mNotificationManager.cancel(GENERIC_NOTIFICATION_ID);
						mBuilder = Utils.setNotification(DownloaderService.this,
						        mNotificationManager, GENERIC_NOTIFICATION_ID,
						        android.R.drawable.stat_notify_error, lAppName,
						        lMessage, lPendingIntentIcon, lPendingIntentText,
						        lPendingIntents);
						
						// The same preference key as in the 492 case is overwritten with 493, so
						// only the latest network failure code is kept there.
						mPreferences
						        .edit()
						        .putInt(MessageType.CONNECTIVITY_CHANGE, 493)
						        .commit();
						Intent lIntent = new Intent();
						lIntent.setAction(RESULT);
						lIntent.putExtra(STATUS_CODE, 493);
						sendBroadcast(lIntent);
						break;
					}
					case 496: {
						// External storage not ready
						lTitle = Messages.EXTERNAL_STORAGE_NOT_READY.getTitle();
						lMessage = Messages.EXTERNAL_STORAGE_NOT_READY.getMessage();
						
						Logger.error(lTitle + "::" + pStatusCode);
						String lAppName = Utils
						        .getApplicationLabel(DownloaderService.this);
						lAppName = (lAppName == null) ? Messages.EXTERNAL_STORAGE_NOT_READY
						        .getTitle() : lAppName;
						mNotificationManager.cancel(GENERIC_NOTIFICATION_ID);
						mBuilder = Utils.setNotification(DownloaderService.this,
						        mNotificationManager, GENERIC_NOTIFICATION_ID,
						        android.R.drawable.stat_notify_sdcard_prepare, lAppName, lMessage,
						        lPendingIntentIcon, lPendingIntentText, lPendingIntents);
						Intent lIntent = new Intent();
						lIntent.setAction(RESULT);
						lIntent.putExtra(STATUS_CODE, 496);
						sendBroadcast(lIntent);
						break;
					}
					case 495: {
						// Download failed after all retries
						lTitle = Messages.DOWNLOAD_FAILED_AFTER_RETRIES.getTitle();
						lMessage = Messages.DOWNLOAD_FAILED_AFTER_RETRIES.getMessage();
						
						Logger.error(lTitle + "::" + pStatusCode);
						String lAppName = Utils
						        .getApplicationLabel(DownloaderService.this);
						// In case there is an error with the notification
						// builder, we need to provide the default name
						lAppName = (lAppName == null) ? Messages.DOWNLOAD_FAILED_AFTER_RETRIES
						        .getTitle() : lAppName;
						mNotificationManager.cancel(GENERIC_NOTIFICATION_ID);
						mBuilder = Utils.setNotification(DownloaderService.this,
						        mNotificationManager, GENERIC_NOTIFICATION_ID,
						        android.R.drawable.stat_notify_error, lAppName,
						        lMessage, lPendingIntentIcon, lPendingIntentText,
						        lPendingIntents);
						Intent lIntent = new Intent();
						lIntent.setAction(RESULT);
						lIntent.putExtra(STATUS_CODE, 495);
						sendBroadcast(lIntent);
						break;
					}
					// A partial download is logged as information, not as an error, and the
					// notification still offers Retry.
					case 199: {
						// Partially downloaded
						lTitle = Messages.PARTIAL_DOWNLOAD.getTitle();
						String lAppName = Utils
						        .getApplicationLabel(DownloaderService.this);
						lAppName = (lAppName == null) ? Messages.PARTIAL_DOWNLOAD
						        .getTitle() : lAppName;
						SharedPreferences lSharedPreferences = getSharedPreferences(
						        Configuration.SHARED_PREFERENCES,
						        Context.MODE_PRIVATE);
						// The detail text comes from preferences rather than from the task. A
						// missing value gives "", so the notification then shows the generic
						// partial-download message followed by a space.
						lMessage = lSharedPreferences.getString(
						        Configuration.PARTIAL_SUCCESS_MESSAGE_SHARED_PREF_NAME, "");
						Logger.log(lTitle + "::" + pStatusCode);
						mNotificationManager.cancel(GENERIC_NOTIFICATION_ID);
						mBuilder = Utils.setNotification(DownloaderService.this,
						        mNotificationManager, GENERIC_NOTIFICATION_ID,
						        android.R.drawable.stat_sys_warning, lAppName, Messages.PARTIAL_DOWNLOAD.getMessage() +" "+lMessage,
						        lPendingIntentIcon, lPendingIntentText, lPendingIntents);
						Intent lIntent = new Intent();
						lIntent.setAction(RESULT);
						lIntent.putExtra(STATUS_CODE, 199);
						sendBroadcast(lIntent);
						break;
					}
					// Success keeps the existing builder, so no Retry action is added here. Only
					// its title, text and icon are changed.
					case HttpURLConnection.HTTP_OK: {
						lTitle = Messages.DOWNLOAD_COMPLETE.getTitle();
						lMessage = Messages.DOWNLOAD_COMPLETE.getMessage();
						Logger.log(lTitle + "::" + pStatusCode);
						String lAppName = Utils
								.getApplicationLabel(DownloaderService.this);
						//In case there is an error with the notification builder, we need 
						//to provide the default name
						lAppName = (lAppName == null) ? Messages.DOWNLOAD_COMPLETE
								.getTitle() : lAppName;
						mNotificationManager.cancel(GENERIC_NOTIFICATION_ID);
						// mBuilder still holds whatever onPreExecute or the observer last set,
						// including any big-text style set by onWait.
						mBuilder.setContentTitle(lAppName);
						mBuilder.setContentText(lMessage);
						mBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
						
						// Clear the previous intermediate progress bar
						mBuilder.setProgress(0, 0, false);
						// setProgress(0, 0, false) above removes the bar before this notify.
						// Without it the completion notice would still show the last progress
						// value.
						mNotificationManager.notify(GENERIC_NOTIFICATION_ID, mBuilder.build());
						// A successful single-creative fetch only updates the notification.
						// Broadcast receivers hear HTTP_OK only for full sync and process jobs.
						if(!mMessageType.equals(MessageType.DOWNLOAD_MISSING_CREATIVE)) {
							Intent lIntent = new Intent();
							lIntent.setAction(RESULT);
							lIntent.putExtra(STATUS_CODE, HttpURLConnection.HTTP_OK);
							sendBroadcast(lIntent);
						}
						
						break;
					}
					// HTTP_BAD_REQUEST shows the generic download-failed message but broadcasts
					// 400 rather than -1.
					case HttpURLConnection.HTTP_BAD_REQUEST: {
						lTitle = Messages.DOWNLOAD_FAILED.getTitle();
						lMessage = Messages.DOWNLOAD_FAILED.getMessage();
						Logger.error(lTitle + "::" + pStatusCode);
						String lAppName = Utils
						        .getApplicationLabel(DownloaderService.this);
						// In case there is an error with the notification
						// builder, we need to provide the default name
						lAppName = (lAppName == null) ? Messages.DOWNLOAD_FAILED
						        .getTitle() : lAppName;
						mNotificationManager.cancel(GENERIC_NOTIFICATION_ID);
						mBuilder = Utils.setNotification(DownloaderService.this,
						        mNotificationManager, GENERIC_NOTIFICATION_ID,
						        android.R.drawable.stat_notify_error, lAppName,
						        lMessage, lPendingIntentIcon, lPendingIntentText,
						        lPendingIntents);
						Intent lIntent = new Intent();
						lIntent.setAction(RESULT);
						lIntent.putExtra(STATUS_CODE, HttpURLConnection.HTTP_BAD_REQUEST);
						sendBroadcast(lIntent);
						break;
					}
					// Every code without its own case lands here, including -2 and any code
					// returned by ContentService that this switch does not list.
					default: {
						lTitle = Messages.DOWNLOAD_FAILED_REASON_UNKNOWN.getTitle();
						lMessage = Messages.DOWNLOAD_FAILED_REASON_UNKNOWN.getMessage();
						Logger.error(lTitle + "::" + pStatusCode);
						String lAppName = Utils
						        .getApplicationLabel(DownloaderService.this);
						// In case there is an error with the notification
						// builder, we need to provide the default name
						lAppName = (lAppName == null) ? Messages.DOWNLOAD_FAILED_REASON_UNKNOWN
						        .getTitle() : lAppName;
						mNotificationManager.cancel(GENERIC_NOTIFICATION_ID);
						mBuilder = Utils.setNotification(DownloaderService.this,
						        mNotificationManager, GENERIC_NOTIFICATION_ID,
						        android.R.drawable.stat_notify_error, lAppName,
						        lMessage, lPendingIntentIcon, lPendingIntentText,
						        lPendingIntents);
						/*
						 * Map status code to a more generic status code to
						 * avoid having to handle too many status codes on
						 * the client side
						 */
						Intent lIntent = new Intent();
						lIntent.setAction(RESULT);
						lIntent.putExtra(STATUS_CODE, -2);
						sendBroadcast(lIntent);
						break;
					}
				}
			} finally {
				if(Logger.isLogEnabled()) {
					Logger.log("Exiting");
				}
			}
		}
	}
	
	/**
	 * Posts a handshake to the content server, retrying IOExceptions and HTTP 503 responses with a
	 * doubling backoff. It stops without any network call if the tracking id, client key or GCM
	 * registration id is missing from preferences. Errors in the response body can re-register
	 * with GCM or post an invalid-key notification.
	 */
	class AsyncHandshake extends AsyncTask<Object, Void, Void> {
		
		@Override
		protected Void doInBackground(Object ... params) {
			try {
				if(Logger.isLogEnabled()){
					Logger.log("Entering");
				}
				// Implement exponential back off for retries
				long lBackoffMilliSeconds = Configuration.HTTP_BACKOFF_MS + new Random().nextInt(Configuration.HTTP_BACKOFF_MS); // in ms
				// The random part of the first wait spreads out retries from many devices. Sleeps
				// happen only between attempts, so with N attempts there are at most N-1 sleeps: a
				// first wait of 3000 ms gives 3000, then 6000, then 12000 ms.
				for (int i = 1; i <= Configuration.HTTP_MAX_ATTEMPTS; i++) {
					try {
						if (Logger.isLogEnabled()) {
							Logger.log("Attempt #" + i + " to perform handshake ");
						}
						// The Tracking Id is required to register
						SharedPreferences lSharedPreferences = getSharedPreferences(
						        Configuration.SHARED_PREFERENCES, Context.MODE_PRIVATE);
						// Preferences are re-read on each attempt, so a value stored by another
						// component between attempts is picked up on the next try.
						String lTrackingId = lSharedPreferences.getString(
						        Configuration.TRACKING_ID_SHARED_PREF_NAME, null);
						if (lTrackingId == null) {
							Logger.error("Tracking Id is NULL");
							return null;
						}
						// The API Key is required to register
						String lClientKey = lSharedPreferences
						        .getString(Configuration.CLIENT_KEY_SHARED_PREF_NAME, null);
						if (lClientKey == null) {
							Logger.error("API Key is NULL");
							return null;
						}
						// The GCM Registration Id is required to register
						String lGcmRegistrationId = lSharedPreferences.getString(
						        Configuration.GCM_REGISTRATION_ID_SHARED_PREF_NAME, null);
						if (lGcmRegistrationId == null) {
							Logger.error("GCM Registration Id is NULL");
							return null;
						}
						// Timestamp of the last successful handshake
						long lLastKnownTimestamp = lSharedPreferences.getLong(Configuration.LAST_KNOWN_TIMESTAMP_SHARED_PREF_NAME, 0);
						// The post treats 200, 400 and 409 as answers to process. HttpUtils
						// signals other statuses with StatusCodeException, which is caught below.
						int[] lValidResponseCodes = { HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_BAD_REQUEST, HttpURLConnection.HTTP_CONFLICT };
						// The SDK version is sent as currentSdkVersion. The server can answer with the
						// UPDATED_SDK_AVAILABLE warning.
						JSONObject lHandshake = getHandshake(lClientKey, lTrackingId, lGcmRegistrationId, lLastKnownTimestamp, Configuration.CURRENT_SDK_VERSION);
						// The response body is expected to be either a JSON array of validation
						// errors or something that is not a JSON array. In the latter case no
						// error handling runs, and the attempt still counts as a success.
						String lValidationErrors  =  HttpUtils.doHttpPost(Configuration.CONTENT_SERVER_HANDSHAKE_URL, lHandshake, "application/json", Configuration.HTTP_CONNECTION_TIMEOUT, Configuration.HTTP_SOCKET_TIMEOUT, lValidResponseCodes);
						if(Utils.isValidJsonArray(lValidationErrors)){
							JSONArray lErrors = new JSONArray(lValidationErrors);
							for (int j = 0; j < lErrors.length(); j++) {
								JSONObject lError = lErrors.getJSONObject(j);
								String lCode =  lError.getString("code");
								String lDescription = lError.getString("description");
								String lCategory = lError.getString("category");
								if (Logger.isLogEnabled()) {
									Logger.log("Received "+lCode +"::" + lDescription);
								}
								// Each error object must have code, description and category. A
								// missing key throws JSONException, which skips the remaining
								// entries and the timestamp update.
								GcmManager lGcmManager = new GcmManager(DownloaderService.this, lClientKey, lTrackingId);
								if (lCategory.equals("error")) {
									// If the device has multiple GCM registrations, then update with the 
									// canonical registration id
									if(lCode.equals(CanonicalErrorCodes.DEVICE_HAS_MULTIPLE_REGISTRATIONS.getValue())){
										// For this code the server puts the canonical registration
										// id in the description field, and that id replaces the
										// local one.
										lGcmManager.registerCanonical(lDescription);
										if (Logger.isLogEnabled()) {
											Logger.log("GCM registration id updated to using the canonical registrationId provided by GCM servers");
										}
									}else if(lCode.equals(CanonicalErrorCodes.INVALID_CLIENT_KEY.getValue())){
										String lAppName = Utils.getApplicationLabel(DownloaderService.this);
										//In case there is an error with the notification builder or if application label is null, we need 
										//to provide the default name
										lAppName = (lAppName == null) ? Messages.INVALID_CLIENT_KEY.getTitle() : lAppName;
										// The invalid-key alert has no actions, since retrying
										// with the same key cannot succeed. It reuses
										// GENERIC_NOTIFICATION_ID, so it replaces any download
										// notification.
										mBuilder = Utils.setNotification(DownloaderService.this, mNotificationManager, GENERIC_NOTIFICATION_ID, android.R.drawable.ic_dialog_alert, lAppName, Messages.INVALID_CLIENT_KEY.getMessage(), null, null, null);
										mNotificationManager.notify(GENERIC_NOTIFICATION_ID,mBuilder.build());
									}else if(lCode.equals(CanonicalErrorCodes.INVALID_REQUEST.getValue())){
										Logger.error("Invalid Handshake Request");
									} else {
										// We received an error that the library does not know how to handle
										// so we just refresh our registration ID.
										lGcmManager.register(true);
									}
								} else if (lCategory.equals("warning")) {
									if(lCode.equals(CanonicalErrorCodes.UPDATED_SDK_AVAILABLE.getValue())) {
										Logger.warn("An update for Contentkit Android API Library is now available.");
									}
								}
							}
						}
						// Setting i to the maximum ends the loop after this iteration. A handshake
						// whose response carried error entries is still treated as finished.
						i = Configuration.HTTP_MAX_ATTEMPTS;
						// Update the time stamp for the last successful request
						lSharedPreferences.edit().putLong(Configuration.LAST_KNOWN_TIMESTAMP_SHARED_PREF_NAME, System.currentTimeMillis()).commit();
					} catch (IOException e) {
						// Network failures are retried. On the last attempt the loop breaks
						// without sleeping.
						Logger.error("Failed to perform handshake on attempt " + i, e);
						if (i == Configuration.HTTP_MAX_ATTEMPTS){
							break;
						}
						try {
							if (Logger.isLogEnabled()) {
								Logger.log("Sleeping for " + lBackoffMilliSeconds + " ms before retry");
							}
							Thread.sleep(lBackoffMilliSeconds);
						} catch (InterruptedException e1) {
							if (Logger.isLogEnabled()) {
								Logger.log("Thread interrupted: abort remaining retries!");
							}
							// Restores the interrupt status that Thread.sleep cleared when it
							// threw, so code further up the stack can still see it.
							Thread.currentThread().interrupt();
						}
						// increase backoff exponentially
						lBackoffMilliSeconds *= 2;
					} catch (StatusCodeException e) {
						// Only 503 is retried with backoff. Any other status is logged, and the
						// loop moves straight on to the next attempt without sleeping or doubling
						// the backoff.
						Logger.error(e.getMessage(), e);
						// getting HTTP Status code as 503 means services are unavailable at the moment. Retry after some time
						if (e.getStatusCode() == HttpURLConnection.HTTP_UNAVAILABLE) {
							Logger.error("Failed to perform handshake on attempt " + i, e);
							if (i == Configuration.HTTP_MAX_ATTEMPTS){
								break;
							}
							try {
								if (Logger.isLogEnabled()) {
									Logger.log("Sleeping for " + lBackoffMilliSeconds + " ms before retry");
								}
								Thread.sleep(lBackoffMilliSeconds);
							} catch (InterruptedException e1) {
								if (Logger.isLogEnabled()) {
									Logger.log("Thread interrupted: abort remaining retries!");
								}
								Thread.currentThread().interrupt();
							}
							// increase backoff exponentially
							lBackoffMilliSeconds *= 2;
						}
					} catch (JSONException e) {
						// A malformed body or handshake build is logged, and the loop moves on to
						// the next attempt at once. The last-known timestamp is not updated in
						// this case.
						Logger.error(e.getMessage(), e);
					}
				}
				// Returns nothing whatever the outcome. Results reach the user only through
				// GcmManager calls, notifications and logs.
				return null;
			}finally {
				if(Logger.isLogEnabled()){
					Logger.log("Exiting");
				}
			}
		}
		
		/**
		 * Builds the handshake body: identity fields, device id, location when known, SDK version,
		 * creation time in ms and the time-zone offset at that time.
		 */
		private JSONObject getHandshake(String pClientKey, String pTrackingId, String pGcmRegistrationId, Long pLastKnownTimestamp, String pCurrentSdkVersion) throws JSONException {
			JSONObject lHandshake = new JSONObject();
			lHandshake.put("clientKey", pClientKey);
			lHandshake.put("trackingId", pTrackingId);
			lHandshake.put("gcmRegistrationId", pGcmRegistrationId);
			// getLong defaults to 0, so a device that has never completed a handshake sends 0.
			lHandshake.put("lastKnownTimestamp", pLastKnownTimestamp);
			// The device id is always included, while the location fields below are added only
			// when a location is available.
			lHandshake.put("deviceId", Utils.getDeviceId(DownloaderService.this));
			Location lLocation = Utils.getLocation(DownloaderService.this);
			if(lLocation != null){
				// Location values are sent as strings, not JSON numbers. For example, a latitude
				// of 51.5 is sent as "51.5".
				lHandshake.put("latitude", String.valueOf(lLocation.getLatitude()));
				lHandshake.put("longitude", String.valueOf(lLocation.getLongitude()));
				lHandshake.put("provider", lLocation.getProvider());
				lHandshake.put("speed", String.valueOf(lLocation.getSpeed()));
				lHandshake.put("accuracy", String.valueOf(lLocation.getAccuracy()));
				lHandshake.put("bearing", String.valueOf(lLocation.getBearing()));
				lHandshake.put("altitude", String.valueOf(lLocation.getAltitude()));
			}
			// The SDK version is what lets the server answer with the UPDATED_SDK_AVAILABLE
			// warning handled above.
			lHandshake.put("currentSdkVersion", pCurrentSdkVersion);
			// Set the time created by the device in UTC time
			long lCurrentTimeInUtc = System.currentTimeMillis();
			lHandshake.put("timeCreatedMs", lCurrentTimeInUtc);
        	// Set the TimeZone offset in milliseconds
			int lTimeZoneOffset = TimeZone.getDefault().getOffset(lCurrentTimeInUtc);
        	// getOffset includes daylight saving at that time. For example, a UTC+1 zone that
        	// observes it gives 7200000 in summer.
        	lHandshake.put("timeCreatedTimeZoneOffsetMs", lTimeZoneOffset);
			return lHandshake;
		}
	}
	
	/**
	 * Uploads all locally stored content stats as one JSON array and deletes them from the
	 * database only after the server answers 201. An empty table means no request. IOExceptions
	 * and 503 responses are retried with a doubling backoff, while any other status is rethrown,
	 * logged by the outer catch, and leaves the stats in place.
	 */
	class AsyncContentStats extends AsyncTask<Object, Void, Void>{
		
		@Override
		protected Void doInBackground(Object ... params) {
			try{
				if(Logger.isLogEnabled()){
					Logger.log("Entering");
				}
				ContentStatsDbAdapter lContentStatsDbAdapter = null;
				try {
					// The adapter is opened only around each database step and closed before the
					// network upload, so no connection stays open during sleeps or slow requests.
					lContentStatsDbAdapter = new ContentStatsDbAdapter(DownloaderService.this);
					lContentStatsDbAdapter.open();
					List<ContentStat> lContentStats = lContentStatsDbAdapter.fetchAllContentStats();
					lContentStatsDbAdapter.close();
					// A null or empty list ends the task with no HTTP request.
					if(lContentStats == null || lContentStats.size() == 0){
						if(Logger.isLogEnabled()){
							Logger.log("No Content Stats found...not uploading");
						}
						return null;
					}
					JSONArray lContentAdStatsArray = new JSONArray();
					for(ContentStat lContentStat:lContentStats){
						// Each stat is converted by the helper singleton, so the JSON field layout
						// is defined there.
						JSONObject lContentAdStats = ContentStatsHelper.getInstance(DownloaderService.this).toJSONObject(lContentStat);
						lContentAdStatsArray.put(lContentAdStats);
					}
					// Implement exponential back off for retries
					// The first wait is 2000 to 3999 ms and doubles after each failure. A start of
					// 2500 gives sleeps of 2500, 5000, 10000 and 20000 ms over 5 attempts.
					long lExponentialBackoff = Configuration.HTTP_BACKOFF_MS + new Random().nextInt(Configuration.HTTP_BACKOFF_MS);
					for (int i = 1; i <= Configuration.HTTP_MAX_ATTEMPTS; i++) {
						if (Logger.isLogEnabled()) {
							Logger.log("Attempt #" + i + " to upload");
						}
						try {
							// Only 201 counts as success; any other status raises
							// StatusCodeException from doHttpPost.
							int[] lValidResponseCodes = { HttpURLConnection.HTTP_CREATED };
							HttpUtils.doHttpPost(Configuration.CONTENTSTATS_UPLOAD_URL, lContentAdStatsArray.toString(), "application/json", Configuration.HTTP_CONNECTION_TIMEOUT, Configuration.HTTP_SOCKET_TIMEOUT, lValidResponseCodes);
							//Peaceful exit from retry loop as the Content Stats have been successfully uploaded
							i = Configuration.HTTP_MAX_ATTEMPTS;
							// Deleting only after a successful post means a failed upload keeps
							// the stats for the next sync.
							lContentStatsDbAdapter.open();
							lContentStatsDbAdapter.deleteAllContentStats();
							lContentStatsDbAdapter.close();
						} catch (IOException e) {
							Logger.error("Failed to upload on attempt " + i, e);
							if (i == Configuration.HTTP_MAX_ATTEMPTS){
								break;
							}
							try {
								if (Logger.isLogEnabled()) {
									Logger.log("Sleeping for " + lExponentialBackoff	+ " ms before retry");
								}
								Thread.sleep(lExponentialBackoff);
							} catch (InterruptedException e1) {
								if (Logger.isLogEnabled()) {
									Logger.log("Thread interrupted: abort remaining retries!");
								}
								Thread.currentThread().interrupt();
							}
							// increase backoff exponentially
							lExponentialBackoff *= 2;
						} catch (StatusCodeException e) {
							// Non-503 statuses take the else branch and are rethrown. That leaves
							// the retry loop and skips the delete, so the data stays for a later
							// sync.
							Logger.error(e.getMessage(), e);
							// getting HTTP Status code as 503 means services are unavailable at the moment. Retry after some time
							if (e.getStatusCode() == HttpURLConnection.HTTP_UNAVAILABLE) {
								Logger.error("Failed to upload on attempt " + i, e);
								if (i == Configuration.HTTP_MAX_ATTEMPTS){
									break;
								}
								try {
									if (Logger.isLogEnabled()) {
										Logger.log("Sleeping for " + lExponentialBackoff + " ms before retry");
									}
									Thread.sleep(lExponentialBackoff);
								} catch (InterruptedException e1) {
									if (Logger.isLogEnabled()) {
										Logger.log("Thread interrupted: abort remaining retries!");
									}
									Thread.currentThread().interrupt();
								}
								// increase backoff exponentially
								lExponentialBackoff *= 2;
							} else {
							// Rethrow for any other status code
								throw e;
							}
						}
					}
				} finally {
					// This close runs on every path, including early returns and rethrown errors.
					if(lContentStatsDbAdapter != null){
						lContentStatsDbAdapter.close();
					}
				}
			} catch (Throwable e) {
				Logger.error(e.getMessage(), e);
			} finally {
				if(Logger.isLogEnabled()){
					Logger.log("Entering");
				}
			}
			return null;
		}
	}
	
	
	/**
	 * Same fetch, upload, retry and delete flow as AsyncContentStats, but for unmanaged content
	 * stats. It uses their own adapter, helper and upload URL.
	 */
	class AsyncUnmanagedContentStats extends AsyncTask<Object, Void, Void>{
		
		@Override
		protected Void doInBackground(Object ... params) {
			try{
				if(Logger.isLogEnabled()){
					Logger.log("Entering");
				}
				UnmanagedContentStatsDbAdapter lContentStatsDbAdapter = null;
				try {
					lContentStatsDbAdapter = new UnmanagedContentStatsDbAdapter(DownloaderService.this);
					lContentStatsDbAdapter.open();
					List<UnmanagedContentStat> lContentStats = lContentStatsDbAdapter.fetchAllContentStats();
					lContentStatsDbAdapter.close();
					if(lContentStats == null || lContentStats.size() == 0){
						if(Logger.isLogEnabled()){
							Logger.log("No Content Stats found...not uploading");
						}
						return null;
					}
					JSONArray lContentAdStatsArray = new JSONArray();
					for(UnmanagedContentStat lContentStat:lContentStats){
						JSONObject lContentAdStats = UnmanagedContentStatsHelper.getInstance(DownloaderService.this).toJSONObject(lContentStat);
						lContentAdStatsArray.put(lContentAdStats);
					}
					// Implement exponential back off for retries
					// The backoff is the same as for managed stats, a random start of 2000 to 3999
					// ms that doubles on each failure.
					long lExponentialBackoff = Configuration.HTTP_BACKOFF_MS + new Random().nextInt(Configuration.HTTP_BACKOFF_MS);
					for (int i = 1; i <= Configuration.HTTP_MAX_ATTEMPTS; i++) {
						if (Logger.isLogEnabled()) {
							Logger.log("Attempt #" + i + " to upload");
						}
						try {
							int[] lValidResponseCodes = { HttpURLConnection.HTTP_CREATED };
							// A 201 from this URL is the only outcome that clears the unmanaged
							// stats table.
							HttpUtils.doHttpPost(Configuration.UNMANAGED_CONTENTSTATS_UPLOAD_URL, lContentAdStatsArray.toString(), "application/json", Configuration.HTTP_CONNECTION_TIMEOUT, Configuration.HTTP_SOCKET_TIMEOUT, lValidResponseCodes);
							//Peaceful exit from retry loop as the Content Stats have been successfully uploaded
							i = Configuration.HTTP_MAX_ATTEMPTS;
							lContentStatsDbAdapter.open();
							lContentStatsDbAdapter.deleteAllContentStats();
							lContentStatsDbAdapter.close();
						} catch (IOException e) {
							Logger.error("Failed to upload on attempt " + i, e);
							if (i == Configuration.HTTP_MAX_ATTEMPTS){
								break;
							}
							try {
								if (Logger.isLogEnabled()) {
									Logger.log("Sleeping for " + lExponentialBackoff	+ " ms before retry");
								}
								Thread.sleep(lExponentialBackoff);
							} catch (InterruptedException e1) {
								if (Logger.isLogEnabled()) {
									Logger.log("Thread interrupted: abort remaining retries!");
								}
								Thread.currentThread().interrupt();
							}
							// increase backoff exponentially
							lExponentialBackoff *= 2;
						} catch (StatusCodeException e) {
							Logger.error(e.getMessage(), e);
							// getting HTTP Status code as 503 means services are unavailable at the moment. Retry after some time
							if (e.getStatusCode() == HttpURLConnection.HTTP_UNAVAILABLE) {
								Logger.error("Failed to upload on attempt " + i, e);
								if (i == Configuration.HTTP_MAX_ATTEMPTS){
									break;
								}
								try {
									if (Logger.isLogEnabled()) {
										Logger.log("Sleeping for " + lExponentialBackoff + " ms before retry");
									}
									Thread.sleep(lExponentialBackoff);
								} catch (InterruptedException e1) {
									if (Logger.isLogEnabled()) {
										Logger.log("Thread interrupted: abort remaining retries!");
									}
									Thread.currentThread().interrupt();
								}
								// increase backoff exponentially
								lExponentialBackoff *= 2;
							} else {
							// Rethrow for any other status code
								throw e;
							}
						}
					}
				} finally {
					if(lContentStatsDbAdapter != null){
						lContentStatsDbAdapter.close();
					}
				}
			} catch (Throwable e) {
				Logger.error(e.getMessage(), e);
			} finally {
				if(Logger.isLogEnabled()){
					Logger.log("Entering");
				}
			}
			return null;
		}
	}
	
	
	/**
	 * Same upload-then-wipe flow as the content stats tasks, for content download stats. Here the
	 * adapter is declared outside the outer try, so one finally block closes it on every path.
	 */
	class AsyncContentDownloadStats extends AsyncTask<Object, Void, Void>{
		
		@Override
		protected Void doInBackground(Object ... params) {
			// Declared before the try so the finally below can close it even when construction or
			// open throws.
			ContentDownloadStatsDbAdapter lContentDownloadStatsDbAdapter = null;
			try{
				if(Logger.isLogEnabled()){
					Logger.log("Entering");
				}
				lContentDownloadStatsDbAdapter = new ContentDownloadStatsDbAdapter(DownloaderService.this);
				lContentDownloadStatsDbAdapter.open();
				List<ContentDownloadStat> lContentDownloadStats = lContentDownloadStatsDbAdapter.fetchAllContentDownloadStats();
				lContentDownloadStatsDbAdapter.close();
				if(lContentDownloadStats == null || lContentDownloadStats.size() == 0){
					if(Logger.isLogEnabled()){
						Logger.log("No Content Download Stats found...not uploading");
					}
					return null;
				}
				JSONArray lContentDownloadStatsArray = new JSONArray();
				for(ContentDownloadStat lContentDownloadStat:lContentDownloadStats){
					JSONObject lContentDownloadStatsJson = ContentDownloadStatsHelper.getInstance(DownloaderService.this).toJSONObject(lContentDownloadStat);
					lContentDownloadStatsArray.put(lContentDownloadStatsJson);
				}
				// Implement exponential back off for retries
				// The backoff starts at 2000 to 3999 ms and doubles after each failed attempt, up
				// to 5 attempts.
				long lExponentialBackoff = Configuration.HTTP_BACKOFF_MS + new Random().nextInt(Configuration.HTTP_BACKOFF_MS);

				for (int i = 1; i <= Configuration.HTTP_MAX_ATTEMPTS; i++) {
					if (Logger.isLogEnabled()) {
						Logger.log("Attempt #" + i + " to upload");
					}
					try {
						int[] lValidResponseCodes = { HttpURLConnection.HTTP_CREATED };
						// The whole array goes in one request, so either every stat is accepted
						// with a 201 and all are deleted, or none are.
						HttpUtils.doHttpPost(Configuration.CONTENTDOWNLOADSTATS_UPLOAD_URL, lContentDownloadStatsArray.toString(), "application/json", Configuration.HTTP_CONNECTION_TIMEOUT, Configuration.HTTP_SOCKET_TIMEOUT, lValidResponseCodes);
						//Peaceful exit from retry loop as the Content Stats have been successfully uploaded
						i = Configuration.HTTP_MAX_ATTEMPTS;
						lContentDownloadStatsDbAdapter.open();
						// Wipe the database
						lContentDownloadStatsDbAdapter.deleteAllContentDownloadStats();
						lContentDownloadStatsDbAdapter.close();
					} catch (IOException e) {
						Logger.error("Failed to upload on attempt " + i, e);
						if (i == Configuration.HTTP_MAX_ATTEMPTS){
							break;
						}
						try {
							if (Logger.isLogEnabled()) {
								Logger.log("Sleeping for " + lExponentialBackoff + " ms before retry");
							}
							Thread.sleep(lExponentialBackoff);
						} catch (InterruptedException e1) {
							if (Logger.isLogEnabled()) {
								Logger.log("Thread interrupted: abort remaining retries!");
							}
							Thread.currentThread().interrupt();
						}
						// increase backoff exponentially
						lExponentialBackoff *= 2;
					} catch (StatusCodeException e) {
						Logger.error(e.getMessage(), e);
						// getting HTTP Status code as 503 means services are unavailable at the moment. Retry after some time
						if (e.getStatusCode() == HttpURLConnection.HTTP_UNAVAILABLE) {
							Logger.error("Failed to upload on attempt " + i, e);
							if (i == Configuration.HTTP_MAX_ATTEMPTS){
								break;
							}
							try {
								if (Logger.isLogEnabled()) {
									Logger.log("Sleeping for " + lExponentialBackoff + " ms before retry");
								}
								Thread.sleep(lExponentialBackoff);
							} catch (InterruptedException e1) {
								if (Logger.isLogEnabled()) {
									Logger.log("Thread interrupted: abort remaining retries!");
								}
								Thread.currentThread().interrupt();
							}
							// increase backoff exponentially
							lExponentialBackoff *= 2;
						} else {
						// Rethrow for any other status code
							throw e;
						}
					}
				}
			} catch (Throwable e) {
				Logger.error(e.getMessage(), e);
			} finally {
				if(Logger.isLogEnabled()){
					Logger.log("Entering");
				}
				// Null only if the constructor threw, in which case there is nothing to close.
				if(lContentDownloadStatsDbAdapter != null){
					lContentDownloadStatsDbAdapter.close();
				}
			}
			return null;
		}
	}
	
	/**
	 * Keeps the unmanaged content directory under
	 * Configuration.UNMANAGED_CONTENT_CACHE_SIZE_IN_BYTES by deleting the least recently modified
	 * top-level entries. Once the limit is exceeded, it deletes until a quarter of that limit has
	 * been counted off.
	 */
	class AsyncCleanupUnmanagedContent extends AsyncTask<Object, Void, Void>{
		
		@Override
		protected Void doInBackground(Object ... params) {
			try{
				if(Logger.isLogEnabled()){
					Logger.log("Entering");
				}
				// The directory location comes from Utils. Only its direct children are counted
				// and deleted.
				File lUnmanagedContentDirectory = Utils.getStorageDirectoryForExternalContent();
	        	// listFiles returns null when the path is not a readable directory. The loop below
	        	// then throws, and the outer catch logs the error.
	        	File[] lFiles = lUnmanagedContentDirectory.listFiles();
	        	long lSizeOnDisk = 0;
	        	// File.length() is summed for each direct child, giving the total compared against
	        	// the limit.
	        	for(int i=0; i<lFiles.length; i++){
	        		lSizeOnDisk += lFiles[i].length();
	        	}
	        	// Determine if total size of the unmanaged content is over limit (2GB)
	        	if(lSizeOnDisk > Configuration.UNMANAGED_CONTENT_CACHE_SIZE_IN_BYTES){
	        		if(Logger.isLogEnabled()){
	        			Logger.log("Performing cleanup of unmanaged content by LRU");
	        		}
	        		// Sort file and folders by last modified date
	        		Arrays.sort(lFiles, new Comparator<File>(){
	                	public int compare(File f1, File f2) {
	                		// Long.compareTo is used rather than subtracting timestamps, which
	                		// could overflow an int result. The ascending order puts the oldest
	                		// entries first.
	                		return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
	                	}
	        		});
	        		// The target is 25% of the cache limit. Example: with a limit of 2000 MB the
	        		// target is 500 MB, so deleting oldest entries of 300, 150 and 100 MB brings
	        		// the count to -50 and stops the loop.
	        		long lReduceBy = (long) (Configuration.UNMANAGED_CONTENT_CACHE_SIZE_IN_BYTES * 0.25);
	        		// Delete the oldest files and folders until 0.5GB has been freed
	        		for(int i=0; i<lFiles.length; i++){
	        			// The size is subtracted before delete() is called and whether or not it
	        			// succeeds, so an entry that cannot be deleted still counts toward the
	        			// target.
	        			lReduceBy -= lFiles[i].length();
	        			// Only successful deletions are logged. The && stops the logging check
	        			// when delete() returns false.
	        			if(lFiles[i].delete() && Logger.isLogEnabled()){
        					Logger.log("Deleting "+lFiles[i].getAbsolutePath());
        				}
	        			// The check comes after the deletion, so the entry that reaches the target
	        			// is itself deleted.
	        			if(lReduceBy <= 0){
	        				break;
	        			}
	        		}
	        	}
			} catch (Throwable e) {
				Logger.error(e.getMessage(), e);
			} finally {
				if(Logger.isLogEnabled()){
					Logger.log("Entering");
				}
			}
			return null;
		}
	}
}
