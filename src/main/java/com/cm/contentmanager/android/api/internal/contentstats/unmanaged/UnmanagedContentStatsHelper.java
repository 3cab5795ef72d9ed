package com.cm.contentmanager.android.api.internal.contentstats.unmanaged;

import android.content.Context;
import android.location.Location;

import com.cm.contentmanager.android.api.internal.util.Utils;
import com.cm.contentmanager.android.api.util.Logger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The controller class for ContentStats
 * 
 */
public class UnmanagedContentStatsHelper {
  // The context.
  private Context mContext;
  
  // The Database Adapter
  private UnmanagedContentStatsDbAdapter mContentStatsDbAdapter;

  // Singleton instance.
  private static UnmanagedContentStatsHelper mContentStatsHelper;

  /**
   * Default constructor.
   */
  private UnmanagedContentStatsHelper() {
  }

  /**
   * Builds an UnmanagedContentStat for the given event.
   * 
   * @param trackingId tracking id.
   * @param urlHash hash of the url.
   * @param url the url.
   * @param eventType type of the event.
   * @return UnmanagedContentStat ContentStat object.
   * @throws JSONException if the conversion fails.
   */
  public UnmanagedContentStat convert(String trackingId, String urlHash, String url, EventType eventType) 
        throws FileNotFoundException, IOException, ClassNotFoundException, JSONException {
    UnmanagedContentStat lContentStat = new UnmanagedContentStat();
    lContentStat.setTrackingId(trackingId);
    lContentStat.setUrlHash(urlHash);
    lContentStat.setUrl(url);
    // A null eventType throws here. On the save path that failure is logged and the stat is
    // dropped.
    lContentStat.setEventType(eventType.getType());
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
    // The event time is taken when convert runs, which on the save path is after the lock is
    // acquired.
    long currentTime = System.currentTimeMillis();
    lContentStat.setEventTimeMs(currentTime);
    // getOffset includes daylight saving at the event time. A UTC-5 zone that observes it gives
    // -14400000 in summer.
    lContentStat.setEventTimeZoneOffsetMs(TimeZone.getDefault().getOffset(currentTime));
    return lContentStat;
  }
  
  /**
   * Converts a ContentStats to JSON object.
   * 
   * @param pContentStat
   *          ContentStats that needs to be converted to JSON.
   * @return JSONObject
   *         JSON object.
   * @throws JSONException
   *           if the conversion fails.
   */
  public JSONObject toJSONObject(UnmanagedContentStat pContentStat) throws JSONException {
    JSONObject lContentStat = new JSONObject();
    // These key names are the JSON field names. A null value passed to put leaves that key out of
    // the object.
    lContentStat.put("trackingId", pContentStat.getTrackingId());
    lContentStat.put("urlHash", pContentStat.getUrlHash());
    lContentStat.put("url", pContentStat.getUrl());
    lContentStat.put("eventType", pContentStat.getEventType());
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
   * @param pContext context.
   * @return UnmanagedContentStatsHelper instance.
   */
  public static UnmanagedContentStatsHelper getInstance(final Context pContext) {
    try {
      if (Logger.isLogEnabled()) {
        Logger.log("Entering");
      }
      // Only the first call's context and adapter are kept; later context arguments are ignored.
      if (mContentStatsHelper == null) {
        mContentStatsHelper = new UnmanagedContentStatsHelper();
        mContentStatsHelper.mContext = pContext;
        mContentStatsHelper.mContentStatsDbAdapter = new UnmanagedContentStatsDbAdapter(pContext);
      }
      return mContentStatsHelper;
    } finally {
      if (Logger.isLogEnabled()) {
        Logger.log("Exiting");
      }
    }
  }

  /**
   * Saves a content stat for the given event on a background thread.
   * 
   * @param trackingId tracking id.
   * @param urlHash hash of the url.
   * @param url the url.
   * @param eventType type of the event.
   */
  public void saveContentStat(final String trackingId, final String urlHash, final String url, final EventType eventType) {
    Thread lThread = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          if (Logger.isLogEnabled()) {
            Logger.log("Entering");
          }
          // Locking on the shared instance keeps open, insert and close from concurrent saves from
          // interleaving on the one adapter.
          synchronized (mContentStatsHelper) {
            try {
              mContentStatsDbAdapter.open();
              mContentStatsDbAdapter.createContentStat(convert(trackingId, urlHash, url, eventType));
            } finally {
              if (mContentStatsDbAdapter != null) {
                // Close runs even when convert or the insert throws.
                mContentStatsDbAdapter.close();
              }
            }
          }
        } catch (Throwable e) {
          // Any failure, errors included, is logged and dropped. The caller is never told.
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
