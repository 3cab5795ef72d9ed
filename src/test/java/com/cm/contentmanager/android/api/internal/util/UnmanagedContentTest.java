/*
 * Tests for fetching, caching, cleaning up and reporting unmanaged content. Each test drives
 * `ContentManager`, `UriManager` or a handled message intent, then checks the result on the view,
 * the disk or the stats database. Downloads are cached in the external-content directory under the
 * SHA1 of their URL, so a test can find a download's file from its URL alone. Asynchronous work is
 * waited for with `await`, polling a condition.
 */
package com.cm.contentmanager.android.api.internal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.VideoView;

import com.cm.contentmanager.android.api.AndroidTestBase;
import com.cm.contentmanager.android.api.internal.config.Configuration;
import com.cm.contentmanager.android.api.internal.config.MessageType;
import com.cm.contentmanager.android.api.internal.content.ContentManager;
import com.cm.contentmanager.android.api.internal.contentstats.unmanaged.EventType;
import com.cm.contentmanager.android.api.internal.contentstats.unmanaged.UnmanagedContentStat;
import com.cm.contentmanager.android.api.internal.contentstats.unmanaged.UnmanagedContentStatsDbAdapter;
import com.cm.contentmanager.android.api.internal.contentstats.unmanaged.UnmanagedContentStatsHelper;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;

import org.junit.Test;

public class UnmanagedContentTest extends AndroidTestBase {

	/**
	 * The file a download of `pUrl` is expected to be cached in. The tests check whether it exists
	 * and how long it is.
	 */
	private File cached(String pUrl) throws Exception {
		return new File(Utils.getStorageDirectoryForExternalContent(), Utils.SHA1(pUrl));
	}

	@Test
	public void anImageIsDownloadedOnceAndThenServedFromDisk() throws Exception {
		ContentManager lContentManager = new ContentManager(mApp, CLIENT_KEY, mTrackingId);
		String lUrl = Configuration.BASE_URL + "/red.png";
		final ImageView lImageView = new ImageView(mApp);
		lContentManager.getUnmanagedImageAsync(lUrl, lImageView, null);
		// The image loads asynchronously, so wait for the drawable before checking the bitmap
		// width and the cached file's byte length.
		await(() -> lImageView.getDrawable() != null);
		assertEquals(64, ((BitmapDrawable) lImageView.getDrawable()).getBitmap().getWidth());
		assertEquals(160, cached(lUrl).length());

		ImageView lSecondView = new ImageView(mApp);
		// The second view is checked without `await`, so the drawable must already be set when the
		// call returns, served from the cached file.
		lContentManager.getUnmanagedImageAsync(lUrl, lSecondView, null);
		assertNotNull(lSecondView.getDrawable());

		final UnmanagedContentStatsDbAdapter lStats = new UnmanagedContentStatsDbAdapter(mApp);
		// Each of the two requests records one stat. The XOR below holds only when exactly one of
		// the two is a `DOWNLOAD` event; the list's text is the failure message.
		await(() -> lStats.open().fetchAllContentStats().size() == 2);
		List<UnmanagedContentStat> lContentStats = lStats.open().fetchAllContentStats();
		assertTrue(lContentStats.toString(), lContentStats.get(0).getEventType().equals(EventType.DOWNLOAD.getType())
				^ lContentStats.get(1).getEventType().equals(EventType.DOWNLOAD.getType()));
	}

	@Test
	public void anErrorAnswerIsNeitherSavedNorServed() throws Exception {
		storeKeys(CLIENT_KEY);
		String lUrl = Configuration.BASE_URL + "/absent.png";
		try {
			// Interrupted, the retries' backoff sleeps end at once
			Thread.currentThread().interrupt();
			assertNull(UriManager.getInstance(mApp).fetchUri(lUrl));
		} finally {
			// Clears the interrupt flag even if the assertion fails, so later code on this thread
			// is not interrupted.
			Thread.interrupted();
		}
		assertFalse(cached(lUrl).exists());
	}

	@Test
	public void aVideoPlaysFromItsUrlAtOnceAndIsCachedInTheBackground() throws Exception {
		String lUrl = Configuration.BASE_URL + "/clip.mp4";
		VideoView lVideoView = new VideoView(mApp);
		new ContentManager(mApp, CLIENT_KEY, mTrackingId).getUnmanagedVideoAsync(lUrl, lVideoView);
		// The view gets the remote URL at once, before any caching has finished.
		assertEquals(lUrl, shadowOf(lVideoView).getVideoURIString());
		final File lCached = cached(lUrl);
		// Caching goes on in the background; wait until the cached copy reaches its full 1852
		// bytes.
		await(() -> lCached.length() == 1852);
	}

	@Test
	public void cleanupDeletesTheOldestFilesOnceTheFolderPassesTwoGigabytes() throws Exception {
		File lFolder = Utils.getStorageDirectoryForExternalContent();
		File[] lFiles = { new File(lFolder, "oldest"), new File(lFolder, "older"), new File(lFolder, "newest") };
		// Sizes are 1 GiB, 1 GiB and 200 MiB, matching the three files above.
		long[] lSizes = { 1L << 30, 1L << 30, 200L << 20 };
		// Starts at 1, so only "older" and "newest" are created first: 1 GiB + 200 MiB = 1.2 GiB,
		// under the limit, so the first cleanup must keep them.
		for (int i = 1; i < lFiles.length; i++) {
			try (RandomAccessFile lFile = new RandomAccessFile(lFiles[i], "rw")) {
				lFile.setLength(lSizes[i]);
			}
			// Modification times 2,000,000 and 3,000,000 ms order the files by age.
			lFiles[i].setLastModified(1000000L * (i + 1));
		}
		handle(intent(MessageType.CLEANUP_UNMANAGED_CONTENT));
		assertTrue(lFiles[1].exists());

		// Adding "oldest" (1 GiB, time 1,000,000 ms) brings the folder to 2 GiB + 200 MiB.
		// Deleting only that oldest file brings it back to 1.2 GiB, so the other two must survive.
		try (RandomAccessFile lFile = new RandomAccessFile(lFiles[0], "rw")) {
			lFile.setLength(lSizes[0]);
		}
		lFiles[0].setLastModified(1000000L);
		handle(intent(MessageType.CLEANUP_UNMANAGED_CONTENT));
		assertFalse(lFiles[0].exists());
		assertTrue(lFiles[1].exists());
		assertTrue(lFiles[2].exists());
	}

	@Test
	public void unmanagedContentStatsAreUploadedAndThenDeleted() throws Exception {
		String lUrl = Configuration.BASE_URL + "/blue.png";
		UnmanagedContentStatsHelper.getInstance(mApp).saveContentStat(mTrackingId, Utils.SHA1(lUrl), lUrl, EventType.IMPRESSION);
		final UnmanagedContentStatsDbAdapter lStats = new UnmanagedContentStatsDbAdapter(mApp);
		// Wait until the saved stat is visible in the database before syncing.
		await(() -> lStats.open().fetchAllContentStats().size() == 1);
		handle(intent(MessageType.UNMANAGED_CONTENTSTATS_SYNC));
		// After the sync, the local stats must be gone, and the recorded upload must carry the
		// tracking id and the device id.
		assertEquals(0, lStats.open().fetchAllContentStats().size());
		assertTrue(recorded(Configuration.UNMANAGED_CONTENTSTATS_UPLOAD_URL).toString().contains(mTrackingId));
		assertTrue(recorded(Configuration.UNMANAGED_CONTENTSTATS_UPLOAD_URL).toString().contains(Utils.getDeviceId(mApp)));
	}
}
