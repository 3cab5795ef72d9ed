/*
 * Drives DownloaderService the way Android does, through GCM broadcasts, direct intents and
 * connectivity broadcasts, then checks the stored contents, the creative files in the storage
 * directory, the status code of the last RESULT broadcast and the notification text. Each test
 * starts from the base class's fresh databases and emptied external storage. Broadcasts go through
 * deliver(), which runs the receivers and then every service they started, so the assertions that
 * follow see a finished sync. Tests that need a list ask the server for it with contentList, may
 * edit it, and feed it back as a GCM content-list message.
 */
package com.cm.contentmanager.android.api.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;

import com.cm.contentmanager.android.api.AndroidTestBase;
import com.cm.contentmanager.android.api.internal.config.Configuration;
import com.cm.contentmanager.android.api.internal.config.Messages;
import com.cm.contentmanager.android.api.internal.config.MessageType;
import com.cm.contentmanager.android.api.internal.content.ContentDbAdapter;
import com.cm.contentmanager.android.api.internal.contentdownloadstats.ContentDownloadStatsDbAdapter;
import com.cm.contentmanager.android.api.internal.util.Utils;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;

public class DownloaderServiceTest extends AndroidTestBase {

	/**
	 * Shared template only: each use copies it with new Intent(GCM), so the extras of one
	 * broadcast never pile up on the static instance.
	 */
	private static final Intent GCM = new Intent("com.google.android.c2dm.intent.RECEIVE");

	/**
	 * The creative of a content is stored under its id as file name; reading a file that was never
	 * downloaded throws, which fails the test.
	 */
	private byte[] creative(long pContentId) throws Exception {
		return Files.readAllBytes(new File(Utils.getStorageDirectory(), String.valueOf(pContentId)).toPath());
	}

	/**
	 * Reads the text of the notification posted under id 7665; if none was posted the chained
	 * calls throw and the test fails there.
	 */
	private String notificationText() {
		NotificationManager lManager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification lNotification = shadowOf(lManager).getNotification(7665);
		return lNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	/**
	 * The list travels as a JSON string extra of a content-list GCM message, so this sync uses the
	 * given list instead of fetching one; deliver() returns only after the started service has
	 * run.
	 */
	private void processList(JSONArray pContents) {
		mApp.sendBroadcast(new Intent(GCM).putExtra("MESSAGE_TYPE", "MESSAGE_TYPE_CONTENT_LIST")
				.putExtra("MESSAGE_TYPE_CONTENT_LIST", pContents.toString()));
		deliver();
	}

	@Test
	public void sendToSyncThroughTheReceiverStoresTheContentAndItsCreatives() throws Exception {
		storeKeys(CLIENT_KEY);
		mApp.sendBroadcast(new Intent(GCM).putExtra("MESSAGE_TYPE", "MESSAGE_TYPE_SEND_TO_SYNC"));
		deliver();
		assertEquals(200, lastResult());
		assertEquals(Messages.DOWNLOAD_COMPLETE.getMessage(), notificationText());
		assertEquals(3, new ContentDbAdapter(mApp).fetchAllContents().size());
		assertArrayEquals(Files.readAllBytes(new File(CONTENT_FOLDER, "clip.mp4").toPath()), creative(3));
		final ContentDownloadStatsDbAdapter lStats = new ContentDownloadStatsDbAdapter(mApp);
		await(() -> lStats.open().fetchAllContentDownloadStats().size() == 3);
	}

	@Test
	public void theWakeLockIsHeldUntilTheSyncHasStoredTheContent() throws Exception {
		storeKeys(CLIENT_KEY);
		// Tasks now run on a real thread pool instead of inline, so the wake lock can be seen held
		// between the broadcast and the service run.
		ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		mApp.sendBroadcast(new Intent(GCM).putExtra("MESSAGE_TYPE", "MESSAGE_TYPE_SEND_TO_SYNC"));
		// Idling delivers the broadcast to the receiver only; the service it started is still
		// queued and is run by hand on the next lines.
		idle();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		Robolectric.buildIntentService(DownloaderService.class, shadowOf(mApp).getNextStartedService()).create()
				.handleIntent();
		// By the time handleIntent returns, the lock is released and all three contents are
		// already stored.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(3, new ContentDbAdapter(mApp).fetchAllContents().size());
	}

	@Test
	public void contentListUpdatesChangedContentAndRemovesContentNoLongerListed() throws Exception {
		JSONArray lContents = contentList(CLIENT_KEY, mTrackingId);
		processList(lContents);
		Files.write(new File(Utils.getStorageDirectory(), "1").toPath(), new byte[] { 1 });
		lContents.getJSONObject(0).put("timeUpdatedMs", 1L);
		lContents.remove(1);
		processList(lContents);
		assertEquals(200, lastResult());
		assertArrayEquals(Files.readAllBytes(new File(CONTENT_FOLDER, "red.png").toPath()), creative(1));
		assertEquals(1L, new ContentDbAdapter(mApp).fetchContent(1).getTimeUpdatedMs());
		assertEquals(null, new ContentDbAdapter(mApp).fetchContent(2));
		assertFalse(new File(Utils.getStorageDirectory(), "2").exists());
	}

	@Test
	public void retryDownloadsTheCreativesStillMissing() throws Exception {
		// RETRY runs a full sync that fetches the list with the stored keys, so they must be
		// stored; the content-list message before it carries its own list.
		processList(contentList(CLIENT_KEY, mTrackingId));
		storeKeys(CLIENT_KEY);
		new File(Utils.getStorageDirectory(), "2").delete();
		handle(intent(MessageType.RETRY));
		assertEquals(200, lastResult());
		// 131 is the byte length expected of creative 2, the same size the download stats test
		// sums.
		assertEquals(131, creative(2).length);
	}

	@Test
	public void statusCodesOfAFailedSync() throws Exception {
		storeKeys("unknown-client-key");
		handle(intent(MessageType.RETRY));
		assertEquals(400, lastResult());
		assertEquals(Messages.DOWNLOAD_FAILED.getMessage(), notificationText());

		JSONArray lContents = contentList(CLIENT_KEY, mTrackingId);
		// Appending to the uri points entry 1 at a file the server does not have; the
		// partial-download text then names that entry, Blue square.
		lContents.getJSONObject(1).put("uri", lContents.getJSONObject(1).getString("uri") + ".absent");
		processList(lContents);
		assertEquals(199, lastResult());
		assertEquals(Messages.PARTIAL_DOWNLOAD.getMessage() + " Blue square", notificationText());

		// Port 1 on the loopback address is where the connection is expected to fail.
		lContents.getJSONObject(1).put("uri", "http://127.0.0.1:1/unreachable");
		processList(lContents);
		assertEquals(495, lastResult());

		lContents.getJSONObject(1).put("sizeInBytes", Long.MAX_VALUE);
		processList(lContents);
		assertEquals(494, lastResult());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		processList(lContents);
		assertEquals(496, lastResult());
		assertEquals(Messages.EXTERNAL_STORAGE_NOT_READY.getMessage(), notificationText());
	}

	@Test
	public void aSyncThatFoundNoNetworkRunsAgainWhenTheNetworkIsBack() throws Exception {
		storeKeys(CLIENT_KEY);
		ConnectivityManager lConnectivityManager = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo lNetworkInfo = lConnectivityManager.getActiveNetworkInfo();
		shadowOf(lConnectivityManager).setActiveNetworkInfo(null);
		handle(intent(MessageType.RETRY));
		assertEquals(492, lastResult());
		assertEquals(492, preferences().getInt(MessageType.CONNECTIVITY_CHANGE, 0));

		shadowOf(lConnectivityManager).setActiveNetworkInfo(lNetworkInfo);
		mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		deliver();
		assertEquals(200, lastResult());
		assertFalse(preferences().contains(MessageType.CONNECTIVITY_CHANGE));
		assertEquals(3, new ContentDbAdapter(mApp).fetchAllContents().size());
	}
}
