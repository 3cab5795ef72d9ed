/*
 * Tests ContentManager's read methods against content synced before each test: metadata queries
 * and the stats they record, image decoding and scaling, video uris, thumbnails, re-downloading a
 * missing creative, and reads with storage unmounted. Setup constructs the manager first, since
 * construction stores the keys the RETRY sync needs, then clears the started services so each test
 * sees only the services its own calls start.
 */
package com.cm.contentmanager.android.api.internal.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Environment;

import com.cm.contentmanager.android.api.AndroidTestBase;
import com.cm.contentmanager.android.api.Content;
import com.cm.contentmanager.android.api.ContentType;
import com.cm.contentmanager.android.api.ThumbnailTypeImage;
import com.cm.contentmanager.android.api.ThumbnailTypeVideo;
import com.cm.contentmanager.android.api.internal.config.Configuration;
import com.cm.contentmanager.android.api.internal.config.MessageType;
import com.cm.contentmanager.android.api.internal.contentstats.ContentStat;
import com.cm.contentmanager.android.api.internal.contentstats.ContentStatsDbAdapter;
import com.cm.contentmanager.android.api.internal.util.Utils;
import com.cm.contentmanager.android.api.util.ExternalStorageNotReadyException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

public class ContentManagerTest extends AndroidTestBase {

	private ContentManager mContentManager;

	@Before
	public void syncContent() {
		mContentManager = new ContentManager(mApp, CLIENT_KEY, mTrackingId);
		handle(intent(MessageType.RETRY));
		// Without this, services started by construction or the sync would be returned first by
		// getNextStartedService.
		shadowOf(mApp).clearStartedServices();
	}

	private static List<Long> ids(List<Content> pContents) {
		List<Long> lIds = new ArrayList<Long>();
		for (Content lContent : pContents) {
			lIds.add(lContent.getId());
		}
		return lIds;
	}

	private File creativeFile(long pContentId) throws Exception {
		return new File(Utils.getStorageDirectory(), String.valueOf(pContentId));
	}

	@Test
	public void constructionStoresTheKeysRegistersAndSetsFiveAlarms() throws Exception {
		assertEquals(CLIENT_KEY, preferences().getString(Configuration.CLIENT_KEY_SHARED_PREF_NAME, null));
		assertEquals(mTrackingId, preferences().getString(Configuration.TRACKING_ID_SHARED_PREF_NAME, null));
		await(() -> recorded(Configuration.GCM_REGISTER_URL).toString().contains(mTrackingId));
		String lRegistrationId = preferences().getString(Configuration.GCM_REGISTRATION_ID_SHARED_PREF_NAME, null);
		assertTrue(recorded(Configuration.GCM_REGISTER_URL).toString().contains(lRegistrationId));

		final ShadowAlarmManager lAlarmManager = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
		await(() -> lAlarmManager.getScheduledAlarms().size() == 5);
		Set<String> lMessageTypes = new HashSet<String>();
		for (ShadowAlarmManager.ScheduledAlarm lAlarm : lAlarmManager.getScheduledAlarms()) {
			lMessageTypes.add(shadowOf(lAlarm.operation).getSavedIntent().getStringExtra(Configuration.MESSAGE_TYPE));
		}
		assertEquals(5, lMessageTypes.size());
		assertTrue(lMessageTypes.contains(MessageType.CONTENTSTATS_SYNC));
		assertTrue(lMessageTypes.contains(MessageType.UNMANAGED_CONTENTSTATS_SYNC));
	}

	@Test
	public void metadataReadsReturnTheMatchingContentAndRecordAStatForEach() throws Exception {
		Content lContent = mContentManager.getContent(1);
		assertEquals("Red square", lContent.getName());
		assertEquals(ContentType.IMAGE, lContent.getType());
		assertEquals(10, lContent.getContentGroupId());
		assertEquals(creativeFile(1), lContent.getFile());
		assertEquals(creativeFile(1).getAbsolutePath(), lContent.getUri().getPath());
		assertNull(mContentManager.getContent(99));
		assertEquals(List.of(1L, 2L, 3L), ids(mContentManager.getAllContents()));
		assertEquals(List.of(3L), ids(mContentManager.getAllContentsByType(ContentType.VIDEO)));
		assertEquals(List.of(1L), ids(mContentManager.getAllContentsByTag("square")));
		assertEquals(List.of(), ids(mContentManager.getAllContentsByTag("squ")));
		assertEquals(List.of(1L, 3L), ids(mContentManager.getAllContentsFromContentGroup(10)));
		assertEquals(List.of(1L), ids(mContentManager.getAllContentsFromContentGroupByType(10, ContentType.IMAGE)));

		final ContentStatsDbAdapter lStats = new ContentStatsDbAdapter(mApp);
		await(() -> lStats.open().fetchAllContentStats().size() == 6);
		ContentStat lStat = lStats.open().fetchAllContentStats().get(0);
		assertEquals(1, lStat.getApplicationId());
		assertEquals(mTrackingId, lStat.getTrackingId());
	}

	@Test
	public void imageReadsDecodeAndScaleTheStoredCreatives() throws Exception {
		Bitmap lImage = mContentManager.getImage(1);
		assertEquals(64, lImage.getWidth());
		assertEquals(48, lImage.getHeight());
		BitmapFactory.Options lOptions = new BitmapFactory.Options();
		lOptions.inSampleSize = 2;
		assertEquals(32, mContentManager.getImage(1, lOptions).getWidth());
		assertEquals(24, mContentManager.getScaledImage(1, 32).getHeight());
		assertNotNull(mContentManager.getAnyImage());
		assertEquals(16, mContentManager.getAnyScaledImage(16).getWidth());
		assertEquals(32, mContentManager.getAnyImageFromContentGroup(20).getWidth());
		assertEquals(6, mContentManager.getAnyScaledImageFromContentGroup(10, 8).getHeight());
		assertNull(mContentManager.getImage(0));
		assertNull(mContentManager.getImage(99));
		assertNull(mContentManager.getAnyImageFromContentGroup(30));
	}

	@Test
	public void videoReadsGiveTheUriOfTheStoredCreative() throws Exception {
		String lPath = creativeFile(3).getAbsolutePath();
		assertEquals(lPath, mContentManager.getVideo(3).getPath());
		assertEquals(lPath, mContentManager.getAnyVideo().getPath());
		assertEquals(lPath, mContentManager.getAnyVideoFromContentGroup(10).getPath());
		assertNull(mContentManager.getAnyVideoFromContentGroup(20));
		assertNull(mContentManager.getVideo(0));
	}

	@Test
	public void thumbnailsOfImagesAndVideosByIdAndByPath() throws Exception {
		Bitmap lMicro = mContentManager.createThumbnail(1, ThumbnailTypeImage.THUMBNAIL_MICRO_KIND);
		assertEquals(96, lMicro.getWidth());
		assertEquals(96, lMicro.getHeight());
		assertEquals(384, mContentManager.createThumbnail(creativeFile(2).getAbsolutePath(),
				ThumbnailTypeImage.THUMBNAIL_MINI_KIND).getHeight());
		assertNull(mContentManager.createThumbnail(1, ThumbnailTypeImage.THUMBNAIL_FULL_SIZE_KIND));

		// The frame is the device's part: Robolectric's media shadows stand for the decoder
		String lPath = creativeFile(3).getAbsolutePath();
		ShadowMediaMetadataRetriever.addMetadata(lPath, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
		ShadowMediaMetadataRetriever.addMetadata(lPath, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
		ShadowMediaMetadataRetriever.addMetadata(lPath, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
		ShadowMediaMetadataRetriever.addFrame(lPath, 500000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
		assertNotNull(mContentManager.createThumbnail(3, ThumbnailTypeVideo.THUMBNAIL_MINI_KIND));
		assertNotNull(mContentManager.createThumbnail(lPath, ThumbnailTypeVideo.THUMBNAIL_MICRO_KIND));
		assertNull(mContentManager.createThumbnail(99, ThumbnailTypeVideo.THUMBNAIL_MICRO_KIND));
	}

	@Test
	public void aCreativeMissingOnDiskIsDownloadedAgain() throws Exception {
		creativeFile(2).delete();
		assertNull(mContentManager.getImage(2));
		Intent lIntent = shadowOf(mApp).getNextStartedService();
		assertEquals(MessageType.DOWNLOAD_MISSING_CREATIVE, lIntent.getStringExtra(Configuration.MESSAGE_TYPE));
		handle(lIntent);
		assertEquals(32, mContentManager.getImage(2).getWidth());
	}

	@Test
	public void readsWhenStorageIsNotMountedOrTheFileIsAbsent() throws Exception {
		assertNull(mContentManager.createThumbnail("/absent.png", ThumbnailTypeImage.THUMBNAIL_MICRO_KIND));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertThrows(ExternalStorageNotReadyException.class, () -> mContentManager.getImage(2));
		assertNull(mContentManager.getContent(2).getFile());
	}
}
