/*
 * Checks the upload of content stats and content download stats through the service's sync message
 * types: what the server recorded and what remains in the local tables. Stats are saved on a
 * background thread, so each test awaits them before syncing. The server's record grows across
 * tests, so uploads are measured as a change in its length.
 */
package com.cm.contentmanager.android.api.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cm.contentmanager.android.api.AndroidTestBase;
import com.cm.contentmanager.android.api.internal.config.Configuration;
import com.cm.contentmanager.android.api.internal.config.MessageType;
import com.cm.contentmanager.android.api.internal.contentdownloadstats.ContentDownloadStatsDbAdapter;
import com.cm.contentmanager.android.api.internal.contentstats.ContentStatsDbAdapter;
import com.cm.contentmanager.android.api.internal.contentstats.ContentStatsHelper;
import com.cm.contentmanager.android.api.internal.util.Utils;

import contentserver.ContentServer;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

public class StatsSyncTest extends AndroidTestBase {

	@Test
	public void contentStatsAreUploadedOnceAndThenDeleted() throws Exception {
		storeKeys(CLIENT_KEY);
		ContentStatsHelper.getInstance(mApp).saveContentStat(1);
		ContentStatsHelper.getInstance(mApp).saveContentStat(2);
		final ContentStatsDbAdapter lStats = new ContentStatsDbAdapter(mApp);
		await(() -> lStats.open().fetchAllContentStats().size() == 2);
		handle(intent(MessageType.CONTENTSTATS_SYNC));
		assertEquals(0, lStats.open().fetchAllContentStats().size());
		int lUploaded = recorded(Configuration.CONTENTSTATS_UPLOAD_URL).length();
		assertTrue(recorded(Configuration.CONTENTSTATS_UPLOAD_URL).toString().contains(mTrackingId));
		// Sent with the device id, though no location is known
		assertTrue(recorded(Configuration.CONTENTSTATS_UPLOAD_URL).toString().contains(Utils.getDeviceId(mApp)));

		// Nothing stored: nothing sent
		handle(intent(MessageType.CONTENTSTATS_SYNC));
		assertEquals(lUploaded, recorded(Configuration.CONTENTSTATS_UPLOAD_URL).length());
	}

	@Test
	public void contentStatsStayStoredWhenTheServerCannotBeReached() throws Exception {
		storeKeys(CLIENT_KEY);
		ContentStatsHelper.getInstance(mApp).saveContentStat(1);
		final ContentStatsDbAdapter lStats = new ContentStatsDbAdapter(mApp);
		await(() -> lStats.open().fetchAllContentStats().size() == 1);
		int lPort = sServer.getPort();
		sServer.stop();
		try {
			// Interrupted, the upload's backoff sleeps end at once
			Thread.currentThread().interrupt();
			Robolectric.buildIntentService(DownloaderService.class, intent(MessageType.CONTENTSTATS_SYNC)).create()
					.handleIntent();
		} finally {
			Thread.interrupted();
			sServer = ContentServer.start(lPort, CONTENT_FOLDER);
		}
		assertEquals(1, lStats.open().fetchAllContentStats().size());
	}

	@Test
	public void contentDownloadStatsOfASyncAreUploaded() throws Exception {
		storeKeys(CLIENT_KEY);
		handle(intent(MessageType.RETRY));
		final ContentDownloadStatsDbAdapter lStats = new ContentDownloadStatsDbAdapter(mApp);
		await(() -> lStats.open().fetchAllContentDownloadStats().size() == 3);
		int lBefore = recorded(Configuration.CONTENTDOWNLOADSTATS_UPLOAD_URL).length();
		handle(intent(MessageType.CONTENTDOWNLOADSTATS_SYNC));
		JSONArray lUploaded = recorded(Configuration.CONTENTDOWNLOADSTATS_UPLOAD_URL);
		assertEquals(lBefore + 3, lUploaded.length());
		assertEquals(0, lStats.open().fetchAllContentDownloadStats().size());
		long lBytes = 0;
		// The loop starts at lBefore so only this upload's records are summed; the expected total
		// is the three creatives' sizes, 160 + 131 + 1852 = 2143 bytes.
		for (int i = lBefore; i < lUploaded.length(); i++) {
			lBytes += lUploaded.getJSONObject(i).getLong("sizeInBytes");
			assertEquals(Utils.getDeviceId(mApp), lUploaded.getJSONObject(i).getString("deviceId"));
		}
		assertEquals(160 + 131 + 1852, lBytes);
	}
}
