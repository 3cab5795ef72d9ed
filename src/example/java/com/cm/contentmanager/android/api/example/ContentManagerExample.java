/*
 * Runs the library's full sync in one Robolectric test against a local content server. It fakes
 * the GCM broadcast, runs the DownloaderService that the broadcast starts, and waits for the
 * RESULT status before reading contents and images back through ContentManager.
 */
package com.cm.contentmanager.android.api.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;

import com.cm.contentmanager.android.api.ContentManager;
import com.cm.contentmanager.android.api.download.DownloaderService;

import contentserver.ContentServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The README's example. The host's part, under Robolectric: the content server replacement, the
 * base-URL setting, mounted storage, and Android delivering a GCM broadcast to the manifest's
 * receiver and starting DownloaderService. The app's part: building ContentManager and reading.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentManagerExample {

	@Test
	public void run() throws Exception {
		// The port is not fixed here; it is read back with getPort to build the base URL below.
		ContentServer lServer = ContentServer.start(0, new File("stubs/contentserver/content"));
		System.setProperty("com.cm.contentmanager.android.api.BASE_URL", "http://127.0.0.1:" + lServer.getPort());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application lApp = RuntimeEnvironment.getApplication();

		// The app
		ContentManager lContentManager = new com.cm.contentmanager.android.api.internal.content.ContentManager(lApp,
				"demo-client-key", "example-tracking-id");
		// A one-element array lets the anonymous receiver write a value that the test thread
		// reads; 0 means no result yet and keeps the wait loop going.
		final int[] lStatusCode = { 0 };
		lApp.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context pContext, Intent pIntent) {
				// A RESULT broadcast without the extra gives -3, which also ends the wait.
				lStatusCode[0] = pIntent.getIntExtra(DownloaderService.STATUS_CODE, -3);
			}
		}, new IntentFilter(DownloaderService.RESULT));

		// Android: the GCM message reaches DownloaderBroadcastReceiver, which starts DownloaderService
		lApp.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("MESSAGE_TYPE",
				"MESSAGE_TYPE_SEND_TO_SYNC"));
		// Delivers the queued broadcast, so the receiver has started the service before the next
		// line looks for it.
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric records started services instead of running them, so the intent the receiver
		// started is taken back and handleIntent runs it here on the test thread.
		Robolectric.buildIntentService(DownloaderService.class, shadowOf(lApp).getNextStartedService()).create()
				.handleIntent();
		// Polls at most 600 times with 50 ms sleeps, about 30 seconds, and idles the main looper
		// each time so a queued RESULT broadcast reaches the receiver; on timeout the reads below
		// still run, with status 0.
		for (int i = 0; i < 600 && lStatusCode[0] == 0; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}

		System.out.println("getAllContents(): " + lContentManager.getAllContents());
		Bitmap lImage = lContentManager.getImage(1);
		System.out.println("getImage(1): " + lImage.getWidth() + "x" + lImage.getHeight());
		Bitmap lScaled = lContentManager.getScaledImage(1, 32);
		System.out.println("getScaledImage(1, 32): " + lScaled.getWidth() + "x" + lScaled.getHeight());
		System.out.println("RESULT status code: " + lStatusCode[0]);
		lServer.stop();
	}
}
