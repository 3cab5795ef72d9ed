/*
 * Routes broadcasts to DownloaderService while holding a wake lock through startWakefulService. A
 * connectivity change starts the service only when a status code saved in shared preferences says
 * a download is waiting and the network it needs is connected. Any other broadcast is forwarded as
 * it is.
 */
package com.cm.contentmanager.android.api.download;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.cm.contentmanager.android.api.internal.config.Configuration;
import com.cm.contentmanager.android.api.internal.config.MessageType;
import com.cm.contentmanager.android.api.util.Logger;

/**
 * Hands GCM messages to {@link DownloaderService}, and starts it again when the network that a
 * download waited for is back.
 */
public class DownloaderBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context pContext, Intent pIntent) {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(pIntent.getAction())) {
				// DownloaderService stores 492 when the network was down and 493 when WiFi was
				SharedPreferences lPreferences = pContext.getSharedPreferences(Configuration.SHARED_PREFERENCES,
						Context.MODE_PRIVATE);
				// 0, the default when the key is absent, means nothing waits, and no service is
				// started.
				int lStatusCode = lPreferences.getInt(MessageType.CONNECTIVITY_CHANGE, 0);
				ConnectivityManager lConnectivityManager = (ConnectivityManager) pContext
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				// For 493 only WiFi counts: with 493 stored and only mobile data up, the WiFi info
				// is not connected and nothing starts.
				NetworkInfo lNetworkInfo = (lStatusCode == 493) ? lConnectivityManager
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI) : lConnectivityManager.getActiveNetworkInfo();
				if (lStatusCode != 0 && lNetworkInfo != null && lNetworkInfo.isConnected()) {
					// The key is removed first, so a later connectivity broadcast reads 0 and does
					// not start the service again for the same wait.
					lPreferences.edit().remove(MessageType.CONNECTIVITY_CHANGE).commit();
					Intent lService = new Intent(pContext, DownloaderService.class);
					lService.putExtra(Configuration.MESSAGE_TYPE, MessageType.CONNECTIVITY_CHANGE);
					startWakefulService(pContext, lService);
				}
			} else {
				// The incoming intent is reused with its action and extras and only redirected to
				// the service.
				startWakefulService(pContext, pIntent.setComponent(new ComponentName(pContext, DownloaderService.class)));
			}
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}
}
