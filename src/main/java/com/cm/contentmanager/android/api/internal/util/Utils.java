package com.cm.contentmanager.android.api.internal.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.cm.contentmanager.android.api.internal.config.Configuration;
import com.cm.contentmanager.android.api.util.ExternalStorageNotReadyException;
import com.cm.contentmanager.android.api.util.Logger;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Storage, hashing, device and notification helpers shared by the library.
 */
public class Utils {

	/**
	 * @return The folder on external storage that holds the managed creatives, made when absent
	 * @throws ExternalStorageNotReadyException When external storage is not mounted
	 */
	public static File getStorageDirectory() throws ExternalStorageNotReadyException {
		return getExternalDirectory(Configuration.STORAGE_DIR_NAME);
	}

	/**
	 * @return The folder on external storage that holds the unmanaged content, made when absent
	 * @throws ExternalStorageNotReadyException When external storage is not mounted
	 */
	public static File getStorageDirectoryForExternalContent() throws ExternalStorageNotReadyException {
		return getExternalDirectory(Configuration.STORAGE_DIR_NAME_EXTERNAL);
	}

	private static File getExternalDirectory(String pName) throws ExternalStorageNotReadyException {
		String lState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(lState)) {
			throw new ExternalStorageNotReadyException("External storage is not ready: " + lState);
		}
		File lDirectory = new File(Environment.getExternalStorageDirectory(), pName);
		if (!lDirectory.isDirectory() && !lDirectory.mkdirs()) {
			throw new ExternalStorageNotReadyException("Unable to create " + lDirectory.getAbsolutePath());
		}
		return lDirectory;
	}

	/**
	 * @return The SHA-1 of the text, in lower-case hex
	 */
	public static String SHA1(String pText) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		byte[] lHash = MessageDigest.getInstance("SHA-1").digest(pText.getBytes("UTF-8"));
		StringBuilder lHex = new StringBuilder();
		for (byte lByte : lHash) {
			lHex.append(String.format("%02x", lByte));
		}
		return lHex.toString();
	}

	/**
	 * @return true when the text is null or empty
	 */
	public static boolean isEmpty(String pText) {
		return pText == null || pText.length() == 0;
	}

	/**
	 * @return true when the text parses as a JSON array
	 */
	public static boolean isValidJsonArray(String pText) {
		if (pText == null) {
			return false;
		}
		try {
			new JSONArray(pText);
			return true;
		} catch (JSONException e) {
			return false;
		}
	}

	/**
	 * @return The label of the application, or null when it cannot be read
	 */
	public static String getApplicationLabel(Context pContext) {
		try {
			return pContext.getPackageManager().getApplicationLabel(pContext.getApplicationInfo()).toString();
		} catch (RuntimeException e) {
			Logger.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * @return The device's Android id
	 */
	public static String getDeviceId(Context pContext) {
		return Settings.Secure.getString(pContext.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * @return The last known network location, or null when there is none or it may not be read
	 */
	public static Location getLocation(Context pContext) {
		try {
			LocationManager lLocationManager = (LocationManager) pContext.getSystemService(Context.LOCATION_SERVICE);
			return lLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch (RuntimeException e) {
			Logger.warn("No location: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Builds a notification with the given icon, title and text, and one action for each index of
	 * the three parallel arrays, which may be null.
	 */
	public static NotificationCompat.Builder getNotificationBuilder(Context pContext, int pIcon, String pTitle,
			String pMessage, int[] pActionIcons, String[] pActionTexts, PendingIntent[] pActionIntents) {
		NotificationCompat.Builder lBuilder = new NotificationCompat.Builder(pContext).setSmallIcon(pIcon)
				.setContentTitle(pTitle).setContentText(pMessage).setTicker(pMessage).setAutoCancel(true)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(pMessage));
		if (pActionIntents != null) {
			for (int i = 0; i < pActionIntents.length; i++) {
				lBuilder.addAction(pActionIcons[i], pActionTexts[i], pActionIntents[i]);
			}
		}
		return lBuilder;
	}

	/**
	 * Builds a notification as {@link #getNotificationBuilder} does and posts it under the given id.
	 */
	public static NotificationCompat.Builder setNotification(Context pContext, NotificationManager pNotificationManager,
			int pId, int pIcon, String pTitle, String pMessage, int[] pActionIcons, String[] pActionTexts,
			PendingIntent[] pActionIntents) {
		NotificationCompat.Builder lBuilder = getNotificationBuilder(pContext, pIcon, pTitle, pMessage, pActionIcons,
				pActionTexts, pActionIntents);
		pNotificationManager.notify(pId, lBuilder.build());
		return lBuilder;
	}

	/**
	 * Builds a notification with a progress bar and posts it under the given id.
	 */
	public static NotificationCompat.Builder setProgressBarNotification(Context pContext,
			NotificationManager pNotificationManager, int pId, int pIcon, String pTitle, String pMessage, int pMax,
			int pProgress, boolean pIndeterminate) {
		NotificationCompat.Builder lBuilder = getNotificationBuilder(pContext, pIcon, pTitle, pMessage, null, null, null)
				.setProgress(pMax, pProgress, pIndeterminate);
		pNotificationManager.notify(pId, lBuilder.build());
		return lBuilder;
	}
}
