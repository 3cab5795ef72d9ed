package com.cm.contentmanager.android.api.internal.content;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.VideoView;

import com.cm.contentmanager.android.api.Content;
import com.cm.contentmanager.android.api.ContentType;
import com.cm.contentmanager.android.api.ThumbnailTypeImage;
import com.cm.contentmanager.android.api.ThumbnailTypeVideo;
import com.cm.contentmanager.android.api.download.DownloaderService;
import com.cm.contentmanager.android.api.internal.config.Configuration;
import com.cm.contentmanager.android.api.internal.config.MessageType;
import com.cm.contentmanager.android.api.internal.contentstats.ContentStatsHelper;
import com.cm.contentmanager.android.api.internal.gcm.GcmManager;
import com.cm.contentmanager.android.api.internal.util.BitmapDrawableCache;
import com.cm.contentmanager.android.api.internal.util.UriManager;
import com.cm.contentmanager.android.api.internal.util.Utils;
import com.cm.contentmanager.android.api.util.BitmapScaler;
import com.cm.contentmanager.android.api.util.ExternalStorageNotReadyException;
import com.cm.contentmanager.android.api.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Serves the Content held on the device: the META data (name, type, etc.)
 * read from the database as well as the Creative image/video data saved to the
 * File System.
 * 
 */
public class ContentManager implements com.cm.contentmanager.android.api.ContentManager {

	/**
	 * This is obtained through getInstance, so one cache may be shared across ContentManager
	 * instances. Its keys combine the content id with either the options string or the scale
	 * width.
	 */
	private BitmapDrawableCache mBitmapDrawableCache;
	private ContentDbAdapter mContentDbAdapter;
	private ContentStatsHelper mContentStatsHelper;
	private UriManager mUriManager;
	private GcmManager mGcmManager;
	private String mTrackingId;
	private String mClientKey;
	private Context mContext;
	
	public ContentManager(Context context, String clientKey, String trackingId) {
		mContext = context;
		mClientKey = clientKey;
		mTrackingId = trackingId;
		
		// This is a private preferences file; any reader of the tracking id and client key must
		// open it by this same name.
		SharedPreferences lSharedPreferences = mContext.getSharedPreferences(Configuration.SHARED_PREFERENCES, Context.MODE_PRIVATE);
		
		mBitmapDrawableCache = BitmapDrawableCache.getInstance();
		mUriManager = UriManager.getInstance(context);
		// commit() writes synchronously, so both values are stored before GCM registration and the
		// alarm thread start below. Each value goes through its own edit and commit.
		lSharedPreferences.edit().putString(Configuration.TRACKING_ID_SHARED_PREF_NAME, mTrackingId).commit();
		lSharedPreferences.edit().putString(Configuration.CLIENT_KEY_SHARED_PREF_NAME, mClientKey).commit();
		
		// GCM registration and the alarm thread start before mContentDbAdapter and
		// mContentStatsHelper are assigned; neither step touches those fields.
		registerWithGcm();
		startAlarms();
		// Every public read goes through this adapter, so it must be assigned before the
		// constructor returns.
		mContentDbAdapter = new ContentDbAdapter(mContext);
		mContentStatsHelper = ContentStatsHelper.getInstance(mContext);
	}
	
	/**
	 * This runs on a new thread each time a ContentManager is built, so the constructor does not
	 * wait on AlarmManager. Each alarm has its own try block, so one failure does not skip the
	 * rest. Rebuilding the same PendingIntent replaces the existing alarm instead of adding a
	 * second one.
	 */
	private void startAlarms() {
		// Set the alarms up on a separate thread
		(new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				// Set up a repeating alarm to send the ContentDownloadStats to the server
				try {
					Intent lService = new Intent(mContext, DownloaderService.class);
					Bundle lBundle = new Bundle();
					lBundle.putString(Configuration.MESSAGE_TYPE, MessageType.CONTENTDOWNLOADSTATS_SYNC);
					lService.putExtras(lBundle);
					
					// Android matches PendingIntents on the intent's component, action, data, type
					// and categories plus the request code; extras are never compared. Each alarm
					// therefore needs its own request code. Otherwise getService hands back the
					// same PendingIntent, FLAG_UPDATE_CURRENT overwrites its MESSAGE_TYPE extra,
					// and setting an alarm with it replaces the earlier alarm.
					PendingIntent lPendingIntent = PendingIntent.getService(mContext, 736984, lService, PendingIntent.FLAG_UPDATE_CURRENT);
					AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
					int alarmInterval = Configuration.CONTENTDOWNLOADSTATS_SYNC_INTERVAL_MS;
					Logger.flog("Setting Content Download Stats alarm every %d ms", alarmInterval);
					// ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes
					// the device. The first run comes one interval from now (3,600,000 ms, one
					// hour), then about hourly. Inexact repeating lets the system shift and batch
					// the runs.
					alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, (SystemClock.elapsedRealtime() + alarmInterval), alarmInterval, lPendingIntent);
					
				} catch (Throwable e) {
					Logger.error(e.getMessage());
				} // Catch all Exceptions
					
				// Set up a repeating alarm to send the ContentStats to the server
				try {
					Intent lService = new Intent(mContext, DownloaderService.class);
					Bundle lBundle = new Bundle();
					lBundle.putString(Configuration.MESSAGE_TYPE, MessageType.CONTENTSTATS_SYNC);
					lService.putExtras(lBundle);
					
					PendingIntent lPendingIntent = PendingIntent.getService(mContext, 87658, lService, PendingIntent.FLAG_UPDATE_CURRENT);
					AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
					int alarmInterval = Configuration.CONTENTSTATS_SYNC_INTERVAL_MS;
					Logger.flog("Setting Content Stats alarm every %d ms", alarmInterval);
					// The first run comes one hour from now, then about every 3,600,000 ms; the
					// system may shift it.
					alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, (SystemClock.elapsedRealtime() + alarmInterval), alarmInterval, lPendingIntent);
					
				} catch (Throwable e) {
					Logger.error(e.getMessage());
				} // Catch all Exceptions
					
				// Set up a repeating alarm to send the handshake message to
				// the server
				try {
					Intent lService = new Intent(mContext, DownloaderService.class);
					Bundle lBundle = new Bundle();
					lBundle.putString(Configuration.MESSAGE_TYPE, MessageType.HANDSHAKE);
					lService.putExtras(lBundle);
					
					PendingIntent lPendingIntent = PendingIntent.getService(mContext, 89768769, lService, PendingIntent.FLAG_UPDATE_CURRENT);
					AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
					int alarmInterval = Configuration.HANDSHAKE_INTERVAL_MS;
					Logger.flog("Setting Handshake alarm every %d ms", alarmInterval);
					// The handshake first fires about 2 s after setup rather than after a full
					// interval, then about every 900,000 ms, i.e. 15 minutes.
					alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, (SystemClock.elapsedRealtime() + 2000), alarmInterval, lPendingIntent);
					
				} catch (Throwable e) {
					Logger.error(e.getMessage(), e);
				} // Catch all Exceptions
					
				// Set up a repeating alarm to cleanup the unmanaged content
				try {
					Intent lService = new Intent(mContext, DownloaderService.class);
					Bundle lBundle = new Bundle();
					lBundle.putString(Configuration.MESSAGE_TYPE, MessageType.CLEANUP_UNMANAGED_CONTENT);
					lService.putExtras(lBundle);
					
					PendingIntent lPendingIntent = PendingIntent.getService(mContext, 46585744, lService, PendingIntent.FLAG_UPDATE_CURRENT);
					AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
					int alarmInterval = Configuration.CLEANUP_UNMANAGED_CONTENT_INTERVAL_MS;
					Logger.flog("Setting unmanaged content cleanup alarm every %d ms", alarmInterval);
					// The cleanup first fires about 2 s after setup, then about every 300,000 ms,
					// i.e. 5 minutes.
					alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, (SystemClock.elapsedRealtime() + 2000), alarmInterval, lPendingIntent);
					
				} catch (Throwable e) {
					Logger.error(e.getMessage(), e);
				} // Catch all Exceptions
					
				// Set up a repeating alarm to send the Unmanaged ContentStats to the server
				try {
					Intent lService = new Intent(mContext, DownloaderService.class);
					Bundle lBundle = new Bundle();
					lBundle.putString(Configuration.MESSAGE_TYPE, MessageType.UNMANAGED_CONTENTSTATS_SYNC);
					lService.putExtras(lBundle);
					
					PendingIntent lPendingIntent = PendingIntent.getService(mContext, 87659, lService, PendingIntent.FLAG_UPDATE_CURRENT);
					AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
					int alarmInterval = Configuration.UNMANAGED_CONTENTSTATS_SYNC_INTERVAL_MS;
					Logger.flog("Setting Unmanaged Content Stats alarm every %d ms", alarmInterval);
					// The first run comes one hour from now, then about every 3,600,000 ms.
					alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, (SystemClock.elapsedRealtime() + alarmInterval), alarmInterval, lPendingIntent);
					
				} catch (Throwable e) {
					Logger.error(e.getMessage());
				} // Catch all Exceptions
					
			} //End of run
		})).start();
	}

	private void registerWithGcm() {
		
		// A new GcmManager is created, and registration is requested, on every construction of
		// this class.
		mGcmManager = new GcmManager(mContext, mClientKey, mTrackingId);
		mGcmManager.asyncRegister(false);
	}

//********************************** Public Methods ******************************************	
	/**
	 * Get all meta data (Name, Description, Type and other meta data) of all Content
	 * available on the device.
	 * 
	 * This will return {@link Content} objects for both Images and Videos
	 * 
	 * @return List of {@link Content} found
	 */
	public List<Content> getAllContents() {
		try {
			if (Logger.isLogEnabled()) Logger.log("Entering");
			
			// Unlike the other list methods, this one saves no content stats.
			return convert(mContentDbAdapter.fetchAllContents());
		} finally {
			if (Logger.isLogEnabled()) Logger.log("Exiting");
		}
	}
		
//******************************** Image Operations ******************************************
	
	/**
	 * Attempts to locate the the actual image data for the Content in 
	 * the cache. If a miss in the cache, the actual file is loaded into the 
	 * cache, the {@link Bitmap} returned for use by the client.
	 * 
	 * @param contentId The Id of the Content of type IMAGE, whose image
	 *                  data has to be loaded
	 *                  
	 * @return A {@link Bitmap} object representing the image, null if no image
	 *         is found
	 *         
	 * @throws ExternalStorageNotReadyException When the External Storage
	 *                     required for Android is not available
	 */
	public Bitmap getImage(long contentId) throws ExternalStorageNotReadyException {
		
		try {
			if (Logger.isLogEnabled()) Logger.log("Entering");
			
			// Null options make the cache key the bare id.
			return getImage(contentId, null);
		
		} finally {
			if (Logger.isLogEnabled()) Logger.log("Exiting");
		}
	}
	
//------------------------------------------------------------------------------------------
	
	/**
	 * Attempts to locate the the actual image data for the Content in 
	 * the cache. If a miss in the cache, the actual file is loaded into the 
	 * cache, the {@link Bitmap} returned for use by the client.
	 * 
	 * @param contentId The Id of the Content of type IMAGE, whose image
	 *                  data has to be loaded
	 * @param bitmapOptions The {@link BitmapFactory.Options} used to decode the Image file.
	 *                  
	 * @return A {@link Bitmap} object representing the image, null if no image
	 *         is found
	 *         
	 * @throws ExternalStorageNotReadyException When the External Storage required for
	 *                                          Android is not available
	 */
	public Bitmap getImage(long contentId, BitmapFactory.Options bitmapOptions) throws ExternalStorageNotReadyException {
		
		Bitmap bitmap = null;
		
		try {
			if (Logger.isLogEnabled()) Logger.log("Entering");
			
			if (Logger.isLogEnabled()) Logger.log("Content Id is " + contentId);

			// A primitive long cannot be null, so 0 stands for "no id" here. It returns null
			// without touching the cache, database or stats.
			if (contentId == 0 ) {
				
				Logger.warn("Content Id is NULL or 0");
				return null;
			}
			
			// The cache key is the id followed by bitmapOptions.toString(), or the bare id when
			// options are null. Decodes with different options strings get separate entries and
			// never share a bitmap.
			bitmap = mBitmapDrawableCache.get(contentId + (bitmapOptions != null ? bitmapOptions.toString() : ""));
			
			if (bitmap == null) {
				if (Logger.isLogEnabled()) Logger.log("Cache miss");
				
				File file = getCreativeFile(contentId);
				
				if (file != null) {
				
					// decodeFile returns null when the file cannot be decoded. That null is passed
					// to the cache and returned to the caller.
					bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), bitmapOptions);
					
					mBitmapDrawableCache.put(contentId + (bitmapOptions != null ? bitmapOptions.toString() : ""), bitmap);
				}
			} else {
				if (Logger.isLogEnabled()) Logger.log("Cache hit");
			}
			
			// A stat is saved for any nonzero id, even when no file was found and null is
			// returned. Only the id-0 early return skips it.
			mContentStatsHelper.saveContentStat(contentId);
			return bitmap;
			
		} finally {
			if (Logger.isLogEnabled()) Logger.log("Exiting");
			
		}
	}
	
//------------------------------------------------------------------------------------------	
	
	/**
	 * Convenience method to get a scaled image. Sometimes, the original
	 * image may not fit nicely into the layout it is to be displayed. In 
	 * such cases, use this method to attempt to load an image that will
	 * fit into your layout. In such a case, the client will specify the
	 * scaled width of the image and this method will search the cache
	 * for such an image. If not found, it will create it by scaling 
	 * the original image and return the 
	 * a {@link Bitmap} representation of this scaled image.
	 * 
	 * 
	 * @param contentId The Id of the Content of type IMAGE, whose image
	 *                  data has to be scaled and loaded
	 * @param widthToScaleImage The width to scale the image to
	 *                  
	 * @return A {@link Bitmap} object representing the scaled image, null if no image
	 *         is found
	 *         
	 * @throws ExternalStorageNotReadyException When the External Storage
	 *                     required for Android is not available
	 */
	public Bitmap getScaledImage(long contentId, int widthToScaleImage) 
			throws ExternalStorageNotReadyException {
		
		Bitmap bitmap = null;
		
		try {
			if (Logger.isLogEnabled()) Logger.log("Entering");
			
			// An id of 0 returns null before any cache, file or stat work.
			if (contentId == 0 ) {
				
				Logger.warn("Content Id is NULL or 0");
				return null;
			}
			
			// The scaled cache key is the id's digits, an x and the width's digits. For example,
			// id 42 at width 300 gives "42x300". It is separate from the unscaled entries that
			// getImage keys by id plus options.
			bitmap = mBitmapDrawableCache.get(contentId + "x" + widthToScaleImage);
			
			if (bitmap == null) {
				if (Logger.isLogEnabled()) Logger.log("Cache miss");
				
				File file = getCreativeFile(contentId);
				
				if (file != null) {
					try {
					BitmapScaler bitmapScaler = new BitmapScaler(file, widthToScaleImage);
					bitmap = bitmapScaler.getScaled();
					
					mBitmapDrawableCache.put(contentId + "x" + widthToScaleImage, bitmap);
					} 
					catch (IOException ioe) {
						Logger.error("No image found for Content Id: " + contentId);
						return null;
					}
				}
			} else {
				if (Logger.isLogEnabled()) Logger.log("Cache hit");
			}
			
			mContentStatsHelper.saveContentStat(contentId);
			return bitmap;
			
		} finally {
			if (Logger.isLogEnabled()) Logger.log("Exiting");
			
		}
	}
	
//------------------------------------------------------------------------------------------	
	
	/**
	 * When you just cannot do without an image - like a fall back
	 * image. This method will return an image when content other
	 * than the one specified by the client is desired.
	 * 
	 * When such an image is requested, this method will pick a random
	 * image from any of the Images available on the system and return
	 * a cache hit (if any) for it.
	 * 
	 * Random images are returned even if they do not match a particular content
	 * tag. Hence, not recommended for use when content tag filtering is
	 * an option
	 * 
	 * @return A {@link Bitmap} object representing an image, null if no image
	 *         is found
	 *         
	 * @throws ExternalStorageNotReadyException When the External Storage
	 *                     required for Android is not available
	 *         
	 */
	public Bitmap getAnyImage() throws ExternalStorageNotReadyException {
		
		try {
			if (Logger.isLogEnabled()) Logger.log("Entering");
			
			// Null options make the cache key the bare id of the picked content.
			return getAnyImage(null);
		
		} finally {
			if (Logger.isLogEnabled()) Logger.log("Exiting");
		}
	}
	
//------------------------------------------------------------------------------------------	
	
	/**
	 * When you just cannot do without an image - like a fall back
	 * image. This method will return an image when content other
	 * than the one specified by the client is desired.
	 * 
	 * When such an image is requested, this method will pick a random
	 * image from any of the Images available on the system and return
	 * a cache hit (if any) for it.
	 * 
	 * Random images are returned even if they do not match a particular content
	 * tag. Hence, not recommended for use when content tag filtering is
	 * an option
	 * 
	 * @param bitmapOptions The {@link BitmapFactory.Options} used to decode the Image file.
	 *                  
	 * @return A {@link Bitmap} object representing an image, null if no image
	 *         is found
	 *         
	 * @throws ExternalStorageNotReadyException When the External Storage required for
	 *                                          Android is not available
	 * 
	 */	
	public Bitmap getAnyImage(BitmapFactory.Options bitmapOptions) throws ExternalStorageNotReadyException {
		
		Bitmap bitmap = null;
		
		try {
			if (Logger.isLogEnabled()) Logger.log("Entering");
			
			Content content = getAnyContent(ContentType.IMAGE);
			
			// No image content in the database means null, with no stat saved.
			if (content != null) {
				
				bitmap = mBitmapDrawableCache.get(content.getId() + (bitmapOptions != null ? bitmapOptions.toString() : ""));
				
				if (bitmap == null) {
					if (Logger.isLogEnabled()) Logger.log("Cache miss");
					
					File file = getCreativeFile(content.getId());
					
					if (file != null) {
						bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), bitmapOptions);
						mBitmapDrawableCache.put(content.getId() + (bitmapOptions != null ? bitmapOptions.toString() : ""), bitmap);
					}
				} else {
					if (Logger.isLogEnabled()) Logger.log("Cache hit");
				}
			}
			
			if (content != null) {
				mContentStatsHelper.saveContentStat(content.getId());
			}
			return bitmap;
			
		} finally {
			if (Logger.isLogEnabled()) Logger.log("Exiting");
			
		}
	}
	
//------------------------------------------------------------------------------------------	
	
	/**
	 * Convenience method to get any scaled image. When a 
	 * fall back image is also required scaled to fit into the 
	 *  layout space available, use this method.	
	 * 
	 * @param widthToScaleImage The width to scale the image to
	 *                  
	 * @return A {@link Bitmap} object representing the scaled image, null if no image
	 *         is found
	 *         
	 * @throws ExternalStorageNotReadyException When the External Storage
	 *                     required for Android is not available
	 */
	public Bitmap getAnyScaledImage(int widthToScaleImage) 
			throws ExternalStorageNotReadyException {
		
		Bitmap bitmap = null;
		
		try {
			if (Logger.isLogEnabled()) Logger.log("Entering");
			
			Content content = getAnyContent(ContentType.IMAGE);
			
			// With no image content in the database, null is returned without a stat.
			if (content == null) {
				return null;
			}
			
			bitmap = mBitmapDrawableCache.get(content.getId() + "x" + widthToScaleImage);
			
			if (bitmap == null) {
				if (Logger.isLogEnabled()) Logger.log("Cache miss");
				
				File file = getCreativeFile(content.getId());
				
				if (file != null) {
					try {
					BitmapScaler bitmapScaler = new BitmapScaler(file, widthToScaleImage);
					bitmap = bitmapScaler.getScaled();
					
					mBitmapDrawableCache.put(content.getId() + "x" + widthToScaleImage, bitmap);
					}
					catch (IOException ioe) {
						Logger.error("No image found");
						return null;
					}
				}
			} else {
				if (Logger.isLogEnabled()) Logger.log("Cache hit");
			}
			
			mContentStatsHelper.saveContentStat(content.getId());
			return bitmap;
			
		} finally {
			if (Logger.isLogEnabled()) Logger.log("Exiting");
			
		}
	}
	
//------------------------------------------------------------------------------------------	
	
	/**
	 * When you just cannot do without an image from a particular
	 * Content Group, use this
	 * method. The system will return a random image from the
	 * specified Content Group.
	 * 
	 * This function is recommended when filtering by Content Tags
	 * is an option to consider
	 * 
	 * @param contentGroupId The Id of the Content Group from which
	 *                   an image has to be returned
	 * 
	 * @return A {@link Bitmap} object representing an image, null if no image
	 *         is found
	 *         
	 * @throws ExternalStorageNotReadyException When the External Storage required for
	 *                                          Android is not available
	 * 
	 */
	public Bitmap getAnyImageFromContentGroup(long contentGroupId) throws ExternalStorageNotReadyException {
		
		try {
			if (Logger.isLogEnabled()) Logger.log("Entering");
			
			// Null options make the cache key the bare id of the picked content.
			return getAnyImageFromContentGroup(contentGroupId, null);
		
		} finally {
			if (Logger.isLogEnabled()) Logger.log("Exiting");
		}
	}
	
//------------------------------------------------------------------------------------------	
	
	/**
	 * When you just cannot do without an image from a particular
	 * Content Group, use this
	 * method. The system will return a random image from the
	 * specified Content Group.
	 * 
	 * This function is recommended when filtering by Content Tags
	 * is an option to consider
	 * 
	 * @param contentGroupId The Id of the Content Group from which
	 *                   an image has to be returned
	 * @param bitmapOptions The {@link BitmapFactory.Options} used to decode the Image file.
	 *                  
	 * @return A {@link Bitmap} object representing an image, null if no image
	 *         is found
	 *         
	 * @throws ExternalStorageNotReadyException When the External Storage required for
	 *                                          Android is not available
	 * 
	 */	
	public Bitmap getAnyImageFromContentGroup(long contentGroupId, BitmapFactory.Options bitmapOptions) throws ExternalStorageNotReadyException {
		
		Bitmap bitmap = null;
		
		try {
			if (Logger.isLogEnabled()) Logger.log("Entering");
			
			// A group id of 0 returns null without querying the database.
			if (contentGroupId == 0) {
				Logger.error("Content Group Id is NULL");
				return null;
			}
			
			Content content = getAnyContentFromContentGroup(contentGroupId, ContentType.IMAGE);
			
			if (content != null) {
				
				bitmap = mBitmapDrawableCache.get(content.getId() + (bitmapOptions != null ? bitmapOptions.toString() : ""));
				
				if (bitmap == null) {
					if (Logger.isLogEnabled()) Logger.log("Cache miss");
					
					File file = getCreativeFile(content.getId());
					
					if (file != null) {
						bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), bitmapOptions);
						mBitmapDrawableCache.put(content.getId() + (bitmapOptions != null ? bitmapOptions.toString() : ""), bitmap);
					}
				} else {
					if (Logger.isLogEnabled()) Logger.log("Cache hit");
				}
			}
			
			if (content != null) {
				mContentStatsHelper.saveContentStat(content.getId());
			}
			return bitmap;
			
		} finally {
			if (Logger.isLogEnabled()) Logger.log("Exiting");
		}
	}
	
//------------------------------------------------------------------------------------------	
	
	/**
	 * Convenience method to a scaled image from a particular Content 
	 * Group. When a fall back image is also required scaled to fit into 
	 * the layout space available, use this method.	
	 * 
	 * @param contentGroupId The Id of the Content Group from which
	 *                   an image has to be returned
	 * @param widthToScaleImage The width to scale the image to
	 *                  
	 * @return A {@link Bitmap} object representing the scaled image, null if no image
	 *         is found
	 *         
	 * @throws ExternalStorageNotReadyException When the External Storage
	 *                     required for Android is not available
	 */
	public Bitmap getAnyScaledImageFromContentGroup(long contentGroupId, int widthToScaleImage) 
			throws ExternalStorageNotReadyException {
		
		Bitmap bitmap = null;
		
		try {
			if (Logger.isLogEnabled()) Logger.log("Entering");
			
			// A group id of 0 returns null without querying the database.
			if (contentGroupId == 0) {
				Logger.error("Content Group Id is NULL or 0");
				return null;
			}
			
			Content content = getAnyContentFromContentGroup(contentGroupId, ContentType.IMAGE);
			
			if (content != null) {
				bitmap = mBitmapDrawableCache.get(content.getId() + "x" + widthToScaleImage);
				
				if (bitmap == null) {
					if (Logger.isLogEnabled()) Logger.log("Cache miss");
					
					File file = getCreativeFile(content.getId());
					
					if (file != null) {
						try {
						BitmapScaler bitmapScaler = new BitmapScaler(file, widthToScaleImage);
						bitmap = bitmapScaler.getScaled();
						
						mBitmapDrawableCache.put(content.getId() + "x" + widthToScaleImage, bitmap);
						} 
						catch(IOException ioe) {
							Logger.error("No image found");
							return null;
						}
					}
				} else {
					if (Logger.isLogEnabled()) Logger.log("Cache hit");
				}
			}
			
			if (content != null) {
				mContentStatsHelper.saveContentStat(content.getId());
			}
			return bitmap;
			
		} finally {
			if (Logger.isLogEnabled()) Logger.log("Exiting");
			
		}
	}
	
//******************************** Video Operations ********************************************
	
	/**
	 * Returns the Uri of the actual video file on the File
	 * system
	 * 
	 * @param contentId The Id of the Content of type VIDEO, whose file URI
	 *                  has to returned
	 *                  
	 * @return A {@link Uri} object representing the actual File on the
	 *         File System, null if no video is found
	 *         
	 * @throws ExternalStorageNotReadyException When the External Storage
	 *                     required for Android is not available
	 */
	public Uri getVideo(long contentId) throws ExternalStorageNotReadyException {
		
		Uri uri = null;
		
		try {
			if (Logger.isLogEnabled()) Logger.log("Entering");
		
			if (contentId == 0 ) {
				
				Logger.warn("Content Id is NULL or 0");
				return null;
			}
			
			File file = getCreativeFile(contentId);
			
			if (file != null) {
				// Uri.parse on a bare absolute path yields a Uri that is just the path, with no
				// file scheme.
				uri = Uri.parse(file.getAbsolutePath());
			}
			
			// As with images, the stat is saved even when the file was missing and null is
			// returned.
			mContentStatsHelper.saveContentStat(contentId);
			return uri;
			
		} finally {
			if (Logger.isLogEnabled()) Logger.log("Exiting");
		}
	}
	
//------------------------------------------------------------------------------------------	
	
	/**
	 * When you just cannot do without a video - like a fall back
	 * video. This method will return a Video when content other
	 * than the one specified by the client is desired.
	 * 
	 * When such a video is requested, this method will return a
	 * Video from any of the Videos available on the system -- 
	 * randomly selected
	 * 
	 * Random video are returned even if they do not match a particular content
	 * tag. Hence, not recommended for use when content tag filtering is
	 * an option
	 * 
	 * @return A {@link Uri} object representing a video, null if no video
	 *         is found
	 *         
	 * @throws ExternalStorageNotReadyException When the External Storage
	 *                     required for Android is not available
	 *                     
	 */
	public Uri getAnyVideo() throws ExternalStorageNotReadyException {
		
		Uri uri = null;
		
		try {
			if (Logger.isLogEnabled()) Logger.log("Entering");
		
			Content content = getAnyContent(ContentType.VIDEO);
			
			if (content == null) {
				return null;
			}
						
			File file = getCreativeFile(content.getId());
			
			if (file != null) {
				// The Uri is the bare absolute path, without a scheme.
				uri = Uri.parse(file.getAbsolutePath());
			}

			// The stat is saved for the picked content even when its file was missing.
			mContentStatsHelper.saveContentStat(content.getId());
			return uri;
			
		} finally {
			if (Logger.isLogEnabled()) Logger.log("Exiting");
		}
	}
	
//------------------------------------------------------------------------------------------	
	
	/**
	 * When you just cannot do without a video from a particular
	 * Content Group, use this
	 * method. The system will return a random video from the
	 * specified Content Group.
	 * 
	 * This function is recommended when filtering by Content Tags
	 * is an option to consider
	 * 
	 * @param contentGroupId The Id of the Content Group from which
	 *                   a video has to be returned
	 * 
	 * @return A {@link Uri} object representing an video, null if no video
	 *         is found
	 *         
	 * @throws ExternalStorageNotReadyException When the External Storage required for
	 *                                          Android is not available
	 * 
	 */
	public Uri getAnyVideoFromContentGroup(long contentGroupId) throws ExternalStorageNotReadyException {
		
		Uri uri = null;
		
		try {
			if (Logger.isLogEnabled()) Logger.log("Entering");
			
			// A group id of 0 returns null without querying the database.
			if (contentGroupId == 0) {
				Logger.error("Content Group Id is NULL or 0");
				return null;
			}

			Content content = getAnyContentFromContentGroup(contentGroupId, ContentType.VIDEO);
			
			if (content == null) {
				return null;
			}
			
			File file = getCreativeFile(content.getId());
			
			if (file != null) {
				uri = Uri.parse(file.getAbsolutePath());
			}

			// The stat is saved for the picked content even when its file was missing.
			mContentStatsHelper.saveContentStat(content.getId());
			return uri;
			
		} finally {
			if (Logger.isLogEnabled()) Logger.log("Exiting");
		}
	}
	
//======================================== Video ** END ***********************************

	/**
	 * 
	 * Return the {@link Content} for the specified content 
	 * id
	 * 
	 * @param contentId - Id of the Content for which a {@link Content} 
	 *                    has to be returned
	 * 
	 * @return The specified {@link Content}, null if 
	 *          - invalid contentId is specified
	 *          - no content is found for the specified 
	 *                           contentId   
	 */
	
	public Content getContent(long contentId) {
		
		try {
			if (Logger.isLogEnabled()) Logger.log("Entering");
			
			// An id of 0 returns null without a database read or stat.
			if (contentId == 0 ) {
				
				Logger.warn("Content Id is NULL or 0");
				return null;
			}

			Content content = convert(mContentDbAdapter.fetchContent(contentId));
			
			// A stat is saved only when the content exists.
			if (content == null) {
				return null;
			}
			
			mContentStatsHelper.saveContentStat(content.getId());
			return content;
			
		} finally {
			if (Logger.isLogEnabled()) Logger.log("Exiting");
		}
	}
	
//------------------------------------------------------------------------------------------	
	
	/**
	 * 
	 * Return the {@link List<Content>} for the specified 
	 * {@link ContentType}
	 * 
	 * @param contentType - The ContentType of the Content for which a 
	 *                     list of {@link Content}s has to be returned
	 * 
	 * @return The {@link List<Content>} of the specified ContentType
	 *         
	 */
	
	public List<Content> getAllContentsByType(ContentType contentType) {
		
		try {
			if (Logger.isLogEnabled()) Logger.log("Entering");
			
			List<Content> contentList = convert(mContentDbAdapter.fetchContentsByType(contentType));
			
			// Listing counts as a use: every returned content gets a stat.
			for (Content content : contentList) {
				mContentStatsHelper.saveContentStat(content.getId());
			}
			
			return contentList;
			
		} finally {
			if (Logger.isLogEnabled()) Logger.log("Exiting");
		}
	}
	
//------------------------------------------------------------------------------------------	
	
	/**
	 * 
	 * Return the {@link List<Content>} for the specified Content 
	 * Group Id
	 * 
	 * @param contentGroupId - The ContentGroupId for which a 
	 *                     list of {@link Content}s has to be 
	 *                      returned
	 * 
	 * @return The {@link List<Content>} for the specified Content Group Id
	 *         
	 */
	
	public List<Content> getAllContentsFromContentGroup(long contentGroupId) {
		
		try {
			if (Logger.isLogEnabled()) Logger.log("Entering");

			List<Content> contentList = convert(mContentDbAdapter.fetchContentByContentGroupId(contentGroupId));
			
			// Every returned content gets a stat.
			for (Content content : contentList) {
				mContentStatsHelper.saveContentStat(content.getId());
			}
			
			return contentList;
		
		} finally {
			if (Logger.isLogEnabled()) Logger.log("Exiting");
		}
	}

//------------------------------------------------------------------------------------------	
	
	/**
	 * 
	 * Return the {@link List<Content>} for the specified Content 
	 * Group Id and ContentType
	 * 
	 * @param contentGroupId - The ContentGroupId for which a 
	 *                     list of {@link Content}s has to be 
	 *                      returned
	 * 
	 * @return The {@link List<Content>} for the specified Content Group Id
	 *         of the specified ContentType
	 *         
	 */
	
	public List<Content> getAllContentsFromContentGroupByType(long contentGroupId, ContentType contentType) 
			throws ExternalStorageNotReadyException {
		
		try {
			if (Logger.isLogEnabled()) Logger.log("Entering");

			List<Content> contentList = convert(mContentDbAdapter.fetchContentByContentGroupIdAndType(contentGroupId, contentType));
			
			// Every returned content gets a stat.
			for (Content content : contentList) {
				mContentStatsHelper.saveContentStat(content.getId());
			}
			
			return contentList;
		
		} finally {
			if (Logger.isLogEnabled()) Logger.log("Exiting");
		}
	}

//------------------------------------------------------------------------------------------	
	/**
	 * 
	 * Return the {@link List<Content>} for the specified tag
	 * 
	 * @param tag - The Tag for which a list of 
	 *                     {@link Content}s has to returned
	 * 
	 * @return The {@link List<Content>} for the specified tag
	 *         
	 */
	public List<Content> getAllContentsByTag(String tag) {
		
		try {
			if (Logger.isLogEnabled()) Logger.log("Entering");
			
			List<Content> contentList = convert(mContentDbAdapter.fetchContentsByTag(tag));
			
			// Every returned content gets a stat.
			for (Content content : contentList) {
				mContentStatsHelper.saveContentStat(content.getId());
			}
			
			return contentList;
			
		} finally {
			if (Logger.isLogEnabled()) Logger.log("Exiting");
		}
	}
	
//======================================== Content ** END ***********************************
	
//******************************** Thumbnail Operations ********************************************
	
	/**
	 * 
	 * Create the video thumbnail for the specified contentId and 
	 * {@link ThumbnailTypeVideo}
	 * 
	 * @param contentId - The contentId for which the Thumbnail image
	 *                   has to be created
	 * @param thumbnailTypeVideo - Can be any of {@link ThumbnailTypeVideo#THUMBNAIL_MICRO_KIND} or
	 *                      {@link ThumbnailTypeVideo#THUMBNAIL_MINI_KIND}
	 * @return The thumbnail image as a {@link Bitmap}, null if there 
	 *         is no content file available for the specified Content Id
	 *         
	 * @throws ExternalStorageNotReadyException When the External Storage
	 *                     required for Android is not available
	 */
	public Bitmap createThumbnail(long contentId, ThumbnailTypeVideo thumbnailTypeVideo) 
			throws ExternalStorageNotReadyException {

		try {
			if (Logger.isLogEnabled()) Logger.log("Entering");
			
			if (contentId == 0 ) {
				
				Logger.warn("Content Id is NULL or 0");
				return null;
			}

			// getContent saves a content stat as a side effect.
			Content content = getContent(contentId);
				
			if (content == null) {
				return null;
			}
			
			// The path must match the layout convert() uses: storage directory, separator, bare
			// id. createVideoThumbnail returns null when the file cannot be read as video.
			return ThumbnailUtils.createVideoThumbnail(Utils.getStorageDirectory() + File.separator + content.getId(), thumbnailTypeVideo.getType());

		} finally {
			if (Logger.isLogEnabled()) Logger.log("Exiting");
		}
	}
	
//------------------------------------------------------------------------------------------	

	/**
	 * 
	 * Create the video thumbnail for the specified filePath and 
	 * {@link ThumbnailTypeVideo}
	 * 
	 * @param filePath - The file Path to the video file along 
	 *                    with the file name and extension
	 * @param thumbnailTypeVideo - Can be any of {@link ThumbnailTypeVideo#THUMBNAIL_MICRO_KIND} or
	 *                      {@link ThumbnailTypeVideo#THUMBNAIL_MINI_KIND}
	 * @return The thumbnail image as a {@link Bitmap}, null if the
	 *         specified file cannot be read
	 *         
	 * @throws ExternalStorageNotReadyException When the External Storage
	 *                     required for Android is not available
	 */
	public Bitmap createThumbnail(String filePath, ThumbnailTypeVideo thumbnailTypeVideo) 
			throws ExternalStorageNotReadyException {

		try {
			if (Logger.isLogEnabled()) Logger.log("Entering");
			
			return ThumbnailUtils.createVideoThumbnail(filePath, thumbnailTypeVideo.getType());

		} finally {
			if (Logger.isLogEnabled()) Logger.log("Exiting");
		}
	}
	
//------------------------------------------------------------------------------------------	
	
	/**
	 * 
	 * Create the image thumbnail for the specified contentId and 
	 * {@link ThumbnailTypeImage}
	 * 
	 * <p>
	 * Null will be returned if client specifies a ThumbnailTypeImage
	 * of full size since it is equivalent to the original image
	 * 
	 * @param contentId - The contentId for which the Thumbnail image
	 *                   has to be created
	 * @param thumbnailTypeImage - Can be any of {@link ThumbnailTypeImage#THUMBNAIL_MICRO_KIND}  or
	 *                      {@link ThumbnailTypeImage#THUMBNAIL_MINI_KIND}
	 * @return The thumbnail image as a {@link Bitmap}, null if there 
	 *         is no content file available for the specified Content Id
	 *         
	 * @throws ExternalStorageNotReadyException When the External Storage
	 *                     required for Android is not available
	 */
	public Bitmap createThumbnail(long contentId, ThumbnailTypeImage thumbnailTypeImage) 
			throws ExternalStorageNotReadyException {
		
		try {
			if (Logger.isLogEnabled()) Logger.log("Entering");
			
			if (Logger.isLogEnabled()) Logger.log("Content Id is " + contentId);

			if (contentId == 0) {
				Logger.warn("Content Id is NULL or 0");
				return null;
			}
			
			Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

			Point size = new Point();
			display.getSize(size); //Point(int x, int y) size.x and size.y

			int widthToScaleImage = size.x;

			// This scales to the screen width in pixels, so it reads and fills the same cache
			// entry as getScaledImage(contentId, thatWidth). It also saves a content stat for the
			// id.
			Bitmap bitmap = getScaledImage(contentId, widthToScaleImage);
			
			if (thumbnailTypeImage == ThumbnailTypeImage.THUMBNAIL_MICRO_KIND) {
				// extractThumbnail scales and center-crops to exactly 96 x 96 for micro and 512 x
				// 384 for mini. Any other type, including full size, gets null.
				return ThumbnailUtils.extractThumbnail(bitmap, 96, 96);
			} else if (thumbnailTypeImage == ThumbnailTypeImage.THUMBNAIL_MINI_KIND) {
				return ThumbnailUtils.extractThumbnail(bitmap, 512, 384);
			} else {
				return null;
			}
			
		} finally {
			if (Logger.isLogEnabled()) Logger.log("Exiting");			
		}
	}
	
//------------------------------------------------------------------------------------------	
	
	/**
	 * 
	 * Create the image thumbnail for the specified filePath and 
	 * {@link ThumbnailTypeImage}
	 * 
	 * <p>
	 * Null will be returned if client specifies a ThumbnailTypeImage
	 * of full size since it is equivalent to the original image
	 * 
	 * @param filePath - The file Path to the image file along 
	 *                    with the file name and extension
	 * @param thumbnailTypeImage - Can be any of {@link ThumbnailTypeImage#THUMBNAIL_MICRO_KIND}  or
	 *                      {@link ThumbnailTypeImage#THUMBNAIL_MINI_KIND}
	 * @return The thumbnail image as a {@link Bitmap}, null if the
	 *         specified file cannot be read
	 *         
	 * @throws ExternalStorageNotReadyException When the External Storage
	 *                     required for Android is not available
	 */
	public Bitmap createThumbnail(String filePath, ThumbnailTypeImage thumbnailTypeImage) 
			throws ExternalStorageNotReadyException {
		
		try {
			if (Logger.isLogEnabled()) Logger.log("Entering");
			
			// The scale width is the default display's width in pixels, read at call time, so
			// rotation changes it.
			Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

			Point size = new Point();
			display.getSize(size); //Point(int x, int y) size.x and size.y

			int widthToScaleImage = size.x;

			Bitmap bitmap = null;
			try {
				// Unlike the contentId overload, this result is neither cached nor counted in
				// content stats.
				BitmapScaler bitmapScaler = new BitmapScaler(new File(filePath), widthToScaleImage);
				bitmap = bitmapScaler.getScaled();
				
				if (thumbnailTypeImage == ThumbnailTypeImage.THUMBNAIL_MICRO_KIND) {
					return ThumbnailUtils.extractThumbnail(bitmap, 96, 96);
				} else if (thumbnailTypeImage == ThumbnailTypeImage.THUMBNAIL_MINI_KIND) {
					return ThumbnailUtils.extractThumbnail(bitmap, 512, 384);
				} else {
					return null;
				}
				
			}
			catch (IOException ioe) {
				// A failure to read or scale the file yields null, not an exception.
				Logger.error("Unable to create thumbnail for file: " + filePath);
				return null;
			}
		
		} finally {
			if (Logger.isLogEnabled()) Logger.log("Exiting");			
		}
	}
	
//======================================== Thumbnail ** END ***********************************

	
//******************************** UnmanagedImage ********************************************

	public void getUnmanagedImageAsync(String contentUrl, ImageView imageViewToLoadTo, BitmapFactory.Options options) {
		try {
			if (Logger.isLogEnabled()) Logger.log("Entering");
			
			// Unmanaged content is loaded by URL through UriManager. It never touches the content
			// database, the id-named files or the content stats.
			mUriManager.fetchImageAsync(contentUrl, imageViewToLoadTo, options);
			
		} finally {
			if (Logger.isLogEnabled()) Logger.log("Exiting");
		}
		
	}
	
//******************************** UnmanagedVideo ********************************************

	public void getUnmanagedVideoAsync(String contentUrl, VideoView videoViewToLoadTo) {
		try {
			if (Logger.isLogEnabled()) Logger.log("Entering");
			
			// Loading is handed to UriManager; this method returns without waiting for the video.
			mUriManager.fetchVideoAsync(contentUrl, videoViewToLoadTo);
			
		} finally {
			if (Logger.isLogEnabled()) Logger.log("Exiting");
		}
	}
	
//******************************** class Methods **********************************************

	private List<Content> convert(List<com.cm.contentmanager.android.api.internal.content.Content> pContents) {

		try {
			if (Logger.isLogEnabled()) Logger.log("Entering");
			
			// A null list from the adapter maps to null, not to an empty list.
			if (pContents == null) {
				return null;
			}
			
			List<Content> contents = new ArrayList<Content>();
			
			for (com.cm.contentmanager.android.api.internal.content.Content pContent : pContents) {
				contents.add(convert(pContent));
			}
			
			return contents;
			
		} finally {
			if (Logger.isLogEnabled()) Logger.log("Exiting");					
		}
	}

//------------------------------------------------------------------------------------------	
	
	private Content convert(com.cm.contentmanager.android.api.internal.content.Content pContent) {
		
		try {
			if (Logger.isLogEnabled()) Logger.log("Entering");
			
			// A record that was not found maps to null, which getCreativeFile and getContent treat
			// as "no such content".
			if (pContent == null) {
				return null;
			}
			
			Content content = new Content();
			content.setId(pContent.getContentId());
			content.setApplicationId(pContent.getApplicationId());
			content.setContentGroupId(pContent.getContentGroupId());
			content.setName(pContent.getName());
			content.setTimeCreatedMs(pContent.getTimeCreatedMs());
			content.setTimeUpdatedMs(pContent.getTimeUpdatedMs());
			content.setType(pContent.getType());
			
			// If external storage is not ready, the Content is still returned, just without file
			// and Uri. Metadata listing therefore works without storage.
			try {
				// Creative files are named by the bare content id with no extension. Id 42 becomes
				// "<storage dir>/42". getCreativeFile and createThumbnail build the same path, so
				// all of them must change together.
				File file = new File(Utils.getStorageDirectory() + File.separator + content.getId());
				content.setFile(file);
				content.setUri(Uri.parse(file.getAbsolutePath()));

			} catch (ExternalStorageNotReadyException e) {
				Logger.error(e.getMessage(), e);
			}

			return content;
			
		} finally {
			if (Logger.isLogEnabled()) Logger.log("Exiting");
		}
	}
	
//------------------------------------------------------------------------------------------	
	
	private File getCreativeFile(long pContentId) throws ExternalStorageNotReadyException {
		
		try {
			if (Logger.isLogEnabled()) Logger.log("Entering");
			
			if (Logger.isLogEnabled()) Logger.log("Content Id is " + pContentId);
			
			com.cm.contentmanager.android.api.internal.content.Content contentInternal = mContentDbAdapter.fetchContent(pContentId);
			
			Content content = convert(contentInternal);
			
			if (content == null) {
				
				if (Logger.isWarnEnabled()) Logger.warn("Content not Found for content id " + pContentId);
				return null;
			}
			
			File file = new File(Utils.getStorageDirectory() + File.separator + content.getId());
			
			// A zero-length file counts as missing too, so an empty file is never handed to a
			// decoder or player. The file is not deleted here. The download request is only
			// started, and null is returned at once, so the creative can only be served by a later
			// call once a non-empty file exists.
			if (!file.exists() || !file.isFile() || file.length() == 0) {
				Logger.error("Either the file does not exist or is not a File" + file.getAbsolutePath());
				
				// Ask the DownloaderService to fetch the missing creative
				Intent lService = new Intent(mContext, DownloaderService.class);
				Bundle lBundle = new Bundle();
				lBundle.putString(Configuration.MESSAGE_TYPE, MessageType.DOWNLOAD_MISSING_CREATIVE);
				// The raw database record read above goes into the extras, not the converted
				// Content. putSerializable needs that record type to be Serializable.
				lBundle.putSerializable("CONTENT", contentInternal);
				lService.putExtras(lBundle);
				
				// startService returns immediately, and nothing from it flows back into this
				// call's result.
				mContext.startService(lService);
				
				return null;
			}
			
			return file;
			
		} finally {
			if (Logger.isLogEnabled()) Logger.log("Exiting");
		}		
	}
	
//------------------------------------------------------------------------------------------	
	
	private Content getAnyContent(ContentType pContentType) throws ExternalStorageNotReadyException {
		
		try {
			if (Logger.isLogEnabled()) Logger.log("Entering");
		
			List<Content> contentList = convert(mContentDbAdapter.fetchContentsByType(pContentType));
			
			// convert returns null only when the adapter did; both null and empty mean nothing to
			// pick.
			if (contentList == null || contentList.size() == 0) {
				if (Logger.isWarnEnabled()) Logger.warn("No contents found");
				return null;
			}
			
			Random random = new Random();
			
			// nextInt(n) yields 0 to n-1, so three items give index 0, 1 or 2. The empty-list
			// check above is required because nextInt(0) throws IllegalArgumentException.
			int j = random.nextInt(contentList.size());
			
			return contentList.get(j);
		} finally {
			if (Logger.isLogEnabled()) Logger.log("Exiting");
		}
	}
	
//------------------------------------------------------------------------------------------	
	
	private Content getAnyContentFromContentGroup(long pContentGroupId, ContentType pContentType) throws ExternalStorageNotReadyException {

		try {
			if (Logger.isLogEnabled()) Logger.log("Entering");
		
			List<Content> contentList = convert(
					mContentDbAdapter.fetchContentByContentGroupIdAndType(pContentGroupId, pContentType));
			
			if (contentList == null || contentList.size() == 0) {
				if (Logger.isWarnEnabled()) Logger.warn("No contents found");
				return null;
			}
			
			Random random = new Random();
			
			// Same rule as getAnyContent: the guard above keeps nextInt away from a zero bound.
			int j = random.nextInt(contentList.size());
			
			return contentList.get(j);
			
		} finally {
			if (Logger.isLogEnabled()) Logger.log("Exiting");
		}
	}

//------------------------------------------------------------------------------------------	
	
	@SuppressWarnings("unused")
	private File getAnyCreativeFile(ContentType pContentType) throws ExternalStorageNotReadyException {
		
		try {
			if (Logger.isLogEnabled()) Logger.log("Entering");
		
			List<Content> contentList = convert(mContentDbAdapter.fetchContentsByType(pContentType));
			
			if (contentList == null || contentList.size() == 0) {
				if (Logger.isWarnEnabled()) Logger.warn("No contents found");
				return null;
			}
			
			Random random = new Random();
			
			int j = random.nextInt(contentList.size());
			
			Content content = contentList.get(j);

			File file = new File(Utils.getStorageDirectory() + File.separator + content.getId());
			
			if (!file.exists() && !file.isFile()) {
				Logger.error("Either the file does not exist or is not a File" + file.getAbsolutePath());
				return null;
			}
			
			return file;
			
		} finally {
			if (Logger.isLogEnabled()) Logger.log("Exiting");
		}
	}
	
//------------------------------------------------------------------------------------------	
	
	@SuppressWarnings("unused")
	private File getAnyCreativeFileFromContentGroup(long pContentGroupId, ContentType pContentType) throws ExternalStorageNotReadyException {

		try {
			if (Logger.isLogEnabled()) Logger.log("Entering");
		
			List<Content> contentList = convert(
					mContentDbAdapter.fetchContentByContentGroupIdAndType(pContentGroupId, pContentType));
			
			if (contentList == null || contentList.size() == 0) {
				if (Logger.isWarnEnabled()) Logger.warn("No contents found");
				return null;
			}
			
			Random random = new Random();
			
			int j = random.nextInt(contentList.size());
			
			Content content = contentList.get(j);

			File file = new File(Utils.getStorageDirectory() + File.separator + content.getId());
			
			if (!file.exists() && !file.isFile()) {
				Logger.error("Either the file does not exist or is not a File" + file.getAbsolutePath());
				return null;
			}
			
			return file;
			
		} finally {
			if (Logger.isLogEnabled()) Logger.log("Exiting");
		}
	}
}
