package com.cm.contentmanager.android.api.internal.contentstats;

import android.content.Context;
import android.location.Location;

import com.cm.contentmanager.android.api.internal.config.Configuration;
import com.cm.contentmanager.android.api.internal.content.Content;
import com.cm.contentmanager.android.api.internal.content.ContentDbAdapter;
import com.cm.contentmanager.android.api.internal.util.Utils;
import com.cm.contentmanager.android.api.util.Logger;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The controller class for ContentStats.
 */
public class ContentStatsHelper {
  // The context.
  private Context mContext;

  // The Database Adapter
  private ContentStatsDbAdapter mContentStatsDbAdapter;

  // Singleton instance.
  private static ContentStatsHelper mContentStatsHelper;

  /**
   * Default constructor.
   */
  private ContentStatsHelper() {
  }

  /**
   * Builds the ContentStat of one use of the given content, timed now.
   * 
   * @param pContentId
   *          id of the content used.
   * @return ContentStat the stat; application and content group ids are 0 when the content is not
   *         stored.
   */
  public ContentStat convert(long pContentId) {
    ContentStat lContentStat = new ContentStat();
    lContentStat.setContentId(pContentId);
    Content lContent = new ContentDbAdapter(mContext).fetchContent(pContentId);
    if (lContent != null) {
      lContentStat.setApplicationId(lContent.getApplicationId());
      lContentStat.setContentGroupId(lContent.getContentGroupId());
    }
    lContentStat.setTrackingId(mContext.getSharedPreferences(Configuration.SHARED_PREFERENCES,
        Context.MODE_PRIVATE).getString(Configuration.TRACKING_ID_SHARED_PREF_NAME, null));
    lContentStat.setDeviceId(Utils.getDeviceId(mContext));
    // The location fields are set only when a location is available.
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
    lContentStat.setEventTimeMs(System.currentTimeMillis());
    lContentStat.setEventTimeZoneOffsetMs(TimeZone.getDefault().getOffset(lContentStat.getEventTimeMs()));
    return lContentStat;
  }

  /**
   * Converts a ContentStat to a JSON object.
   * 
   * @param pContentStat
   *          ContentStat to convert.
   * @return JSONObject JSON object; null values are left out.
   * @throws JSONException
   *           if the conversion fails.
   */
  public JSONObject toJSONObject(ContentStat pContentStat) throws JSONException {
    JSONObject lContentStat = new JSONObject();
    lContentStat.put("contentId", pContentStat.getContentId());
    lContentStat.put("applicationId", pContentStat.getApplicationId());
    lContentStat.put("contentGroupId", pContentStat.getContentGroupId());
    lContentStat.put("trackingId", pContentStat.getTrackingId());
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
   * Singleton method; the first caller's context is kept.
   * 
   * @param pContext
   *          context.
   * @return ContentStatsHelper instance.
   */
  public static ContentStatsHelper getInstance(final Context pContext) {
    try {
      if (Logger.isLogEnabled()) {
        Logger.log("Entering");
      }
      if (mContentStatsHelper == null) {
        mContentStatsHelper = new ContentStatsHelper();
        mContentStatsHelper.mContext = pContext;
        mContentStatsHelper.mContentStatsDbAdapter = new ContentStatsDbAdapter(pContext);
      }
      return mContentStatsHelper;
    } finally {
      if (Logger.isLogEnabled()) {
        Logger.log("Exiting");
      }
    }
  }

  /**
   * Saves a stat of one use of the given content on a background thread. Failures are logged and
   * the stat is dropped.
   * 
   * @param pContentId
   *          id of the content used.
   */
  public void saveContentStat(final long pContentId) {
    Thread lThread = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          if (Logger.isLogEnabled()) {
            Logger.log("Entering");
          }
          synchronized (mContentStatsHelper) {
            try {
              mContentStatsDbAdapter.open();
              mContentStatsDbAdapter.createContentStat(convert(pContentId));
            } finally {
              mContentStatsDbAdapter.close();
            }
          }
        } catch (Throwable e) {
          Logger.error("Unable to save content stat", e);
        } finally {
          if (Logger.isLogEnabled()) {
            Logger.log("Exiting");
          }
        }
      }
    });
    lThread.start();
  }
}
