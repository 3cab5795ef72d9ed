/*
 * Checks GCM registration and the handshake with the content server, through the registration id
 * stored in preferences and the requests the server recorded at its register, canonical and
 * handshake URLs. register(false) keeps a stored id, while register(true), the REGISTER intent and
 * a handshake error register again. The server runs for the whole test run and records for every
 * test, so counts are filtered on this test's random tracking id.
 */
package com.cm.contentmanager.android.api.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.cm.contentmanager.android.api.AndroidTestBase;
import com.cm.contentmanager.android.api.internal.config.Configuration;
import com.cm.contentmanager.android.api.internal.config.Messages;
import com.cm.contentmanager.android.api.internal.config.MessageType;
import com.cm.contentmanager.android.api.internal.gcm.GcmManager;

import org.json.JSONArray;
import org.junit.Test;

public class HandshakeAndRegistrationTest extends AndroidTestBase {

	private String registrationId() {
		return preferences().getString(Configuration.GCM_REGISTRATION_ID_SHARED_PREF_NAME, null);
	}

	/**
	 * Counts only entries whose trackingId matches this test's, since the recording spans all
	 * tests that used the same server.
	 */
	private int registrationsOfThisDevice() throws Exception {
		JSONArray lRegistrations = recorded(Configuration.GCM_REGISTER_URL);
		int lCount = 0;
		for (int i = 0; i < lRegistrations.length(); i++) {
			lCount += mTrackingId.equals(lRegistrations.getJSONObject(i).optString("trackingId")) ? 1 : 0;
		}
		return lCount;
	}

	private String notificationText(int pId) {
		NotificationManager lManager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(lManager).getNotification(pId).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void theRegisterIntentForcesANewRegistration() throws Exception {
		storeKeys(CLIENT_KEY);
		GcmManager lGcmManager = new GcmManager(mApp, CLIENT_KEY, mTrackingId);
		lGcmManager.register(false);
		final String lFirstId = registrationId();
		lGcmManager.register(false);
		assertEquals(lFirstId, registrationId());
		assertEquals(1, registrationsOfThisDevice());

		handle(intent(MessageType.REGISTER));
		await(() -> registrationsOfThisDevice() == 2);
		assertNotEquals(lFirstId, registrationId());
	}

	@Test
	public void theHandshakeStoresTheTimeOfItsAnswer() throws Exception {
		storeKeys(CLIENT_KEY);
		new GcmManager(mApp, CLIENT_KEY, mTrackingId).register(false);
		handle(intent(MessageType.HANDSHAKE));
		assertTrue(preferences().getLong(Configuration.LAST_KNOWN_TIMESTAMP_SHARED_PREF_NAME, 0) > 0);
		assertTrue(recorded(Configuration.CONTENT_SERVER_HANDSHAKE_URL).toString().contains(registrationId()));
	}

	@Test
	public void theHandshakeActsOnTheErrorsOfTheServer() throws Exception {
		storeKeys(CLIENT_KEY);
		GcmManager lGcmManager = new GcmManager(mApp, CLIENT_KEY, mTrackingId);
		lGcmManager.register(true);
		String lOldId = registrationId();
		lGcmManager.register(true);
		String lNewestId = registrationId();
		// DEVICE_HAS_MULTIPLE_REGISTRATIONS: the newest id becomes the canonical one
		preferences().edit().putString(Configuration.GCM_REGISTRATION_ID_SHARED_PREF_NAME, lOldId).commit();
		handle(intent(MessageType.HANDSHAKE));
		assertEquals(lNewestId, registrationId());
		assertTrue(recorded(Configuration.GCM_REGISTER_CANONICAL_URL).toString().contains(lOldId));

		// Any other error: a new registration
		preferences().edit().putString(Configuration.GCM_REGISTRATION_ID_SHARED_PREF_NAME, "unknown-id").commit();
		handle(intent(MessageType.HANDSHAKE));
		assertNotEquals("unknown-id", registrationId());
		// Three: the two register(true) calls plus the one the handshake made.
		assertEquals(3, registrationsOfThisDevice());

		storeKeys("unknown-client-key");
		handle(intent(MessageType.HANDSHAKE));
		assertEquals(Messages.INVALID_CLIENT_KEY.getMessage(), notificationText(7665));
	}

	@Test
	public void aGcmMessageToDisplayShowsItsText() {
		mApp.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("MESSAGE_TYPE", "MESSAGE_TYPE_DISPLAY_NOTIFICATION")
				.putExtra("MESSAGE_TYPE_DISPLAY_NOTIFICATION", "{\"message\":\"New content is coming\"}"));
		deliver();
		assertEquals("New content is coming", notificationText(9045660));
	}
}
