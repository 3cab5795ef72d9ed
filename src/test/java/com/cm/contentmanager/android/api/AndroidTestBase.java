package com.cm.contentmanager.android.api;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.cm.contentmanager.android.api.download.DownloaderService;
import com.cm.contentmanager.android.api.internal.config.Configuration;
import com.cm.contentmanager.android.api.internal.util.HttpUtils;

import contentserver.ContentServer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs the library under Robolectric against the content server replacement, as Android and an
 * app would: the service's AsyncTasks run on the calling thread and post their results to the main
 * looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AndroidTestBase {

	protected static final String CLIENT_KEY = "demo-client-key";
	protected static final File CONTENT_FOLDER = new File("stubs/contentserver/content");

	/* The library's singletons, reset so that each test starts on its own files */
	private static final String[][] SINGLETONS = {
			{ "internal.content.ContentDbAdapter", "mDbHelper" },
			{ "internal.contentstats.ContentStatsDbAdapter", "mDbHelper" },
			{ "internal.contentdownloadstats.ContentDownloadStatsDbAdapter", "mDbHelper" },
			{ "internal.contentstats.unmanaged.UnmanagedContentStatsDbAdapter", "mDbHelper" },
			{ "internal.contentstats.ContentStatsHelper", "mContentStatsHelper" },
			{ "internal.contentdownloadstats.ContentDownloadStatsHelper", "mContentDownloadStatsHelper" },
			{ "internal.contentstats.unmanaged.UnmanagedContentStatsHelper", "mContentStatsHelper" },
			{ "internal.util.UriManager", "mUriManager" },
			{ "internal.util.BitmapDrawableCache", "mBitmapDrawableCache" } };

	protected static ContentServer sServer;

	protected Application mApp;
	protected String mTrackingId;

	@Before
	public void setUpAndroid() throws Exception {
		synchronized (Object.class) {
			if (System.getProperty("com.cm.contentmanager.android.api.BASE_URL") == null) {
				sServer = ContentServer.start(0, CONTENT_FOLDER);
				System.setProperty("com.cm.contentmanager.android.api.BASE_URL", "http://127.0.0.1:" + sServer.getPort());
			}
		}
		for (String[] lSingleton : SINGLETONS) {
			Field lField = Class.forName("com.cm.contentmanager.android.api." + lSingleton[0]).getDeclaredField(lSingleton[1]);
			lField.setAccessible(true);
			if (lField.get(null) instanceof SQLiteOpenHelper) {
				((SQLiteOpenHelper) lField.get(null)).close();
			}
			lField.set(null, null);
		}
		mApp = RuntimeEnvironment.getApplication();
		mTrackingId = UUID.randomUUID().toString();
		Settings.Secure.putString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID, UUID.randomUUID().toString());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		deleteAll(Environment.getExternalStorageDirectory());
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	protected SharedPreferences preferences() {
		return mApp.getSharedPreferences(Configuration.SHARED_PREFERENCES, Context.MODE_PRIVATE);
	}

	/** Stores the keys as ContentManager does, without its registration and alarms. */
	protected void storeKeys(String pClientKey) {
		preferences().edit().putString(Configuration.CLIENT_KEY_SHARED_PREF_NAME, pClientKey)
				.putString(Configuration.TRACKING_ID_SHARED_PREF_NAME, mTrackingId).commit();
	}

	/** Hands the intent to DownloaderService as Android does, and lets its tasks finish. */
	protected void handle(Intent pIntent) {
		Robolectric.buildIntentService(DownloaderService.class, pIntent).create().handleIntent();
		idle();
	}

	protected Intent intent(String pMessageType) {
		return new Intent(mApp, DownloaderService.class).putExtra(Configuration.MESSAGE_TYPE, pMessageType);
	}

	/** Delivers the pending broadcasts, then runs each service they started. */
	protected void deliver() {
		idle();
		for (Intent lIntent; (lIntent = shadowOf(mApp).getNextStartedService()) != null;) {
			handle(lIntent);
		}
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The int extra of the last RESULT broadcast. */
	protected int lastResult() {
		int lStatusCode = Integer.MIN_VALUE;
		for (Intent lIntent : shadowOf(mApp).getBroadcastIntents()) {
			if (DownloaderService.RESULT.equals(lIntent.getAction())) {
				lStatusCode = lIntent.getIntExtra(DownloaderService.STATUS_CODE, lStatusCode);
			}
		}
		return lStatusCode;
	}

	/** What the content server replacement recorded at the url. */
	protected static JSONArray recorded(String pUrl) throws Exception {
		java.net.URLConnection lConnection = new java.net.URL(pUrl).openConnection();
		return new JSONArray(new String(lConnection.getInputStream().readAllBytes(), "UTF-8"));
	}

	protected static JSONArray contentList(String pClientKey, String pTrackingId) throws Exception {
		return new JSONArray(HttpUtils.doHttpPost(Configuration.CONTENT_SERVER_CONTENT_REQUEST_URL,
				"{\"clientKey\":\"" + pClientKey + "\",\"trackingId\":\"" + pTrackingId + "\"}", "application/json",
				5000, 5000, new int[] { 200 }));
	}

	/** Waits up to ten seconds for a background thread of the library. */
	protected void await(Callable<Boolean> pCondition) throws Exception {
		for (long lEnd = System.currentTimeMillis() + 10000; !holds(pCondition);) {
			if (System.currentTimeMillis() > lEnd) {
				throw new AssertionError("Timed out");
			}
			Thread.sleep(20);
			idle();
		}
	}

	/* A stats adapter's close() closes the database for every thread: a read may meet that */
	private static boolean holds(Callable<Boolean> pCondition) throws Exception {
		try {
			return pCondition.call();
		} catch (IllegalStateException e) {
			return false;
		}
	}

	private static void deleteAll(File pFile) {
		File[] lFiles = pFile.listFiles();
		for (int i = 0; lFiles != null && i < lFiles.length; i++) {
			deleteAll(lFiles[i]);
			lFiles[i].delete();
		}
	}
}
