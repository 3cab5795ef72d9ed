package com.cm.contentmanager.android.api.internal.contentdownloadstats;

import android.content.Context;
import android.location.Location;

import com.cm.contentmanager.android.api.internal.content.Content;
import com.cm.contentmanager.android.api.internal.util.Utils;
import com.cm.contentmanager.android.api.util.Logger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The controller class that provides helper functionality for ContentDownloadStats
 * 
 */
public class ContentDownloadStatsHelper {
  // The context.
  private Context mContext;
  
  // The Database Adapter
  private ContentDownloadStatsDbAdapter mContentDownloadStatsDbAdapter;

  // Singleton instance.
  private static ContentDownloadStatsHelper mContentDownloadStatsHelper;

  /**
   * Default constructor.
   */
  private ContentDownloadStatsHelper() {
  }

  /**
   * Converts Content to ContentDownloadStat.
   * 
   * @param pContent
   *          Content whose download stat needs to be saved.
   * @return ContentDownloadStat
   *         ContentDownloadStat object.
   * @throws JSONException
   *           if the conversion fails.
   */
  public ContentDownloadStat convert(Content pContent) throws FileNotFoundException, IOException, ClassNotFoundException, JSONException {
    ContentDownloadStat lContentStat = new ContentDownloadStat();
    lContentStat.setApplicationId(pContent.getApplicationId());
    lContentStat.setContentGroupId(pContent.getContentGroupId());
    lContentStat.setContentId(pContent.getContentId());
    lContentStat.setSizeInBytes(pContent.getSizeInBytes());
    lContentStat.setDeviceId(Utils.getDeviceId(mContext));
    // The location fields are filled only when a location is available; otherwise they are left
    // unset on the stat.
    Location lLocation = Utils.getLocation(mContext);
    if (lLocation != null) {
      lContentStat.setLatitude(String.valueOf(lLocation.getLatitude()));
      lContentStat.setLongitude(String.valueOf(lLocation.getLongitude()));
      lContentStat.setProvider(lLocation.getProvider());
      lContentStat.setSpeed(String.valueOf(lLocation.getSpeed()));
      lContentStat.setAccuracy(String.valueOf(lLocation.getAccuracy()));
      lContentStat.setBearing(String.valueOf(lLocation.getBearing()));
      lContentStat.setAltitude(String.valueOf(lLocation.getAltitude()));
    }
    // The event time is taken when convert runs. On the save path that is on the background
    // thread, after the lock is acquired, not when saveContentDownloadStat was called.
    long currentTime = System.currentTimeMillis();
    lContentStat.setEventTimeMs(currentTime);
    // getOffset includes daylight saving at the event time. A UTC+1 zone that observes it gives
    // 7200000 in summer.
    lContentStat.setEventTimeZoneOffsetMs(TimeZone.getDefault().getOffset(currentTime));
    return lContentStat;
  }
  
  
  /**
   * Converts a ContentDownloadStat to JSON object.
   * 
   * @param pContentStat
   *          ContentDownloadStat that needs to be converted to JSON.
   * @return JSONObject
   *         JSON object.
   * @throws JSONException
   *           if the conversion fails.
   */
  public JSONObject toJSONObject(ContentDownloadStat pContentStat) throws JSONException {
    JSONObject lContentStat = new JSONObject();
    // These key names are the JSON field names. A null value passed to put leaves that key out of
    // the object.
    lContentStat.put("contentId", pContentStat.getContentId());
    lContentStat.put("applicationId", pContentStat.getApplicationId());
    lContentStat.put("contentGroupId", pContentStat.getContentGroupId());
    lContentStat.put("sizeInBytes", pContentStat.getSizeInBytes());
    lContentStat.put("deviceId", pContentStat.getDeviceId());
    lContentStat.put("latitude", pContentStat.getLatitude());
    lContentStat.put("longitude", pContentStat.getLongitude());
    lContentStat.put("provider", pContentStat.getProvider());
    lContentStat.put("speed", pContentStat.getSpeed());
    lContentStat.put("accuracy", pContentStat.getAccuracy());
    lContentStat.put("bearing", pContentStat.getBearing());
    lContentStat.put("altitude", pContentStat.getAltitude());
    lContentStat.put("eventTimeMs", pContentStat.getEventTimeMs());
    lContentStat.put("eventTimeZoneOffsetMs", pContentStat.getEventTimeZoneOffsetMs());
    return lContentStat;
  }
  
  /**
   * Singleton method.
   * 
   * @param pContext
   *          context.
   * @return ContentDownloadStatsHelper instance.
   */
  public static ContentDownloadStatsHelper getInstance(final Context pContext) {
    try {
      if (Logger.isLogEnabled()) {
        Logger.log("Entering");
      }
      // Only the first call's context and adapter are kept. Later calls return the same instance
      // and ignore their context argument.
      if (mContentDownloadStatsHelper == null) {
        mContentDownloadStatsHelper = new ContentDownloadStatsHelper();
        mContentDownloadStatsHelper.mContext = pContext;
        mContentDownloadStatsHelper.mContentDownloadStatsDbAdapter = new ContentDownloadStatsDbAdapter(pContext);
      }
      return mContentDownloadStatsHelper;
    } finally {
      if (Logger.isLogEnabled()) {
        Logger.log("Exiting");
      }
    }
  }

  /**
   * Saves the download stat of the given content on a background thread.
   * 
   * @param pContent
   *          Content whose download stat needs to be saved.
   */
  public void saveContentDownloadStat(final Content pContent) {
    Thread lThread = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          if (Logger.isLogEnabled()) {
            Logger.log("Entering");
          }
          // Locking on the shared instance keeps open, insert and close from concurrent saves from
          // interleaving on the one adapter.
          synchronized (mContentDownloadStatsHelper) {
            try {
              mContentDownloadStatsDbAdapter.open();
              mContentDownloadStatsDbAdapter.createContentDownloadStat(convert(pContent));
            } finally {
              // Close runs even when convert or the insert throws, so a failed save does not leave
              // the database open.
              if (mContentDownloadStatsDbAdapter != null) {
                mContentDownloadStatsDbAdapter.close();
              }
            }
          }
        } catch (Throwable e) {
          // Any failure, errors included, is logged and dropped. The caller is never told that the
          // stat was not saved.
          Logger.error("Unable to save content stat", e);
        } finally {
          if (Logger.isLogEnabled()) {
            Logger.log("Exiting");
          }
        }
      }
    });
    // Each call starts its own thread, so saves from separate calls have no guaranteed order.
    lThread.start();
  }
}
