/*
 * Gets a GCM registration id, stores it in shared preferences together with the app's versionCode,
 * and POSTs it with the client key, tracking id and device id to the content server. register
 * skips all of this when an id is stored for the current version, unless forced; asyncRegister
 * runs it on a new thread. registerCanonical swaps the stored id for a canonical one and reports
 * the old id too. Both paths send through post, which retries with exponential backoff.
 */
package com.cm.contentmanager.android.api.internal.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;

import com.cm.contentmanager.android.api.internal.config.Configuration;
import com.cm.contentmanager.android.api.internal.util.HttpUtils;
import com.cm.contentmanager.android.api.internal.util.StatusCodeException;
import com.cm.contentmanager.android.api.internal.util.Utils;
import com.cm.contentmanager.android.api.util.Logger;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the device with GCM and the content server, and stores its registration id.
 */
public class GcmManager {

	private Context mContext;
	private String mClientKey;
	private String mTrackingId;
	/**
	 * The same preferences file that ContentStatsHelper reads the tracking id from.
	 */
	private SharedPreferences mPreferences;

	public GcmManager(Context pContext, String pClientKey, String pTrackingId) {
		mContext = pContext;
		mClientKey = pClientKey;
		mTrackingId = pTrackingId;
		mPreferences = pContext.getSharedPreferences(Configuration.SHARED_PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * Runs {@link #register(boolean)} on a new thread.
	 */
	public void asyncRegister(final boolean pForce) {
		// Every call starts its own thread, so two quick calls can register twice.
		new Thread(new Runnable() {
			@Override
			public void run() {
				register(pForce);
			}
		}).start();
	}

	/**
	 * Registers with GCM and then with the content server, unless pForce is false and a
	 * registration id is stored for the current application version.
	 */
	public void register(boolean pForce) {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}
			// Storing the versionCode with the id means an app update no longer matches, and the
			// next register call registers again.
			int lAppVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
			// A missing version entry reads as Integer.MIN_VALUE, so it fails the match unless
			// versionCode is that exact value.
			if (!pForce && mPreferences.getString(Configuration.GCM_REGISTRATION_ID_SHARED_PREF_NAME, null) != null
					&& mPreferences.getInt(Configuration.APP_VERSION_SHARED_PREF_NAME, Integer.MIN_VALUE) == lAppVersion) {
				if (Logger.isLogEnabled()) {
					Logger.log("Already registered");
				}
				return;
			}
			// GoogleCloudMessaging.register blocks on the network, which is why asyncRegister
			// exists.
			String lGcmRegistrationId = GoogleCloudMessaging.getInstance(mContext).register(
					Configuration.GOOGLE_API_PROJECT_NUMBER);
			// The id is committed before the server POST, so if the POST fails, a later
			// register(false) still sees it and returns early.
			mPreferences.edit().putString(Configuration.GCM_REGISTRATION_ID_SHARED_PREF_NAME, lGcmRegistrationId)
					.putInt(Configuration.APP_VERSION_SHARED_PREF_NAME, lAppVersion).commit();
			post(Configuration.GCM_REGISTER_URL, getRegistration(lGcmRegistrationId));
		} catch (IOException e) {
			// Only the GCM call reaches this handler; post catches its own network errors.
			Logger.error("GCM registration failed", e);
		} catch (NameNotFoundException e) {
			Logger.error(e.getMessage(), e);
		} catch (JSONException e) {
			Logger.error(e.getMessage(), e);
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	/**
	 * Stores the canonical registration id that GCM gave, and tells the content server which id it
	 * replaces.
	 */
	public void registerCanonical(String pCanonicalRegistrationId) {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}
			// Read before the overwrite below, so the server is told which id is being replaced.
			String lDeprecatedRegistrationId = mPreferences.getString(
					Configuration.GCM_REGISTRATION_ID_SHARED_PREF_NAME, null);
			mPreferences.edit().putString(Configuration.GCM_REGISTRATION_ID_SHARED_PREF_NAME, pCanonicalRegistrationId)
					.commit();
			JSONObject lRegistration = getRegistration(pCanonicalRegistrationId);
			// If no id was stored, org.json's put with a null value leaves the key out.
			lRegistration.put("deprecatedGcmRegistrationId", lDeprecatedRegistrationId);
			post(Configuration.GCM_REGISTER_CANONICAL_URL, lRegistration);
		} catch (JSONException e) {
			Logger.error(e.getMessage(), e);
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	private JSONObject getRegistration(String pGcmRegistrationId) throws JSONException {
		JSONObject lRegistration = new JSONObject();
		lRegistration.put("clientKey", mClientKey);
		lRegistration.put("trackingId", mTrackingId);
		lRegistration.put("gcmRegistrationId", pGcmRegistrationId);
		lRegistration.put("deviceId", Utils.getDeviceId(mContext));
		return lRegistration;
	}

	/**
	 * POSTs the registration with up to HTTP_MAX_ATTEMPTS attempts; an IOException or a 503 backs
	 * off exponentially, any other status code ends the attempts.
	 */
	private void post(String pUrl, JSONObject pRegistration) {
		// Start delay is HTTP_BACKOFF_MS plus a random part below it. With a base of 1000 and a
		// random draw of 250 the waits are 1250, 2500, 5000.
		long lBackoffMilliSeconds = Configuration.HTTP_BACKOFF_MS + new Random().nextInt(Configuration.HTTP_BACKOFF_MS);
		for (int i = 1; i <= Configuration.HTTP_MAX_ATTEMPTS; i++) {
			try {
				HttpUtils.doHttpPost(pUrl, pRegistration, "application/json", Configuration.HTTP_CONNECTION_TIMEOUT,
						Configuration.HTTP_SOCKET_TIMEOUT, new int[] { HttpURLConnection.HTTP_OK });
				return;
			} catch (IOException e) {
				Logger.error("Failed to register on attempt " + i, e);
			} catch (StatusCodeException e) {
				Logger.error(e.getMessage(), e);
				// Only 503 is retried; any other unaccepted status ends the attempts at once.
				if (e.getStatusCode() != HttpURLConnection.HTTP_UNAVAILABLE) {
					return;
				}
			}
			// No sleep after the last attempt, since nothing follows it.
			if (i < Configuration.HTTP_MAX_ATTEMPTS) {
				try {
					Thread.sleep(lBackoffMilliSeconds);
				} catch (InterruptedException e) {
					// Restores the interrupt flag that sleep cleared, then gives up on the
					// remaining attempts.
					Thread.currentThread().interrupt();
					return;
				}
				lBackoffMilliSeconds *= 2;
			}
		}
	}
}
