/*
 * Plain holder of the fields every stat shares: its row id, the device id, the location parts as
 * strings, and the event time with its zone offset. UnmanagedContentStat extends it.
 * ContentStatsHelper fills these fields for content stats, and ContentStatsDbAdapter stores and
 * reads them.
 */
package com.cm.contentmanager.android.api.internal.contentstats;

/**
 * What every stat holds: its row id, the device and its location when known, and the event time.
 */
public abstract class DeviceStat {

  /**
   * Row id, set only when a stat is read back through cursorToContentStat; a stat built by
   * ContentStatsHelper.convert leaves it at 0.
   */
  private long mId;
  private String mDeviceId;
  /**
   * Location values are kept as the strings String.valueOf made from the Location numbers, and are
   * null when no location was available.
   */
  private String mLatitude;
  private String mLongitude;
  private String mProvider;
  private String mSpeed;
  private String mAccuracy;
  private String mBearing;
  private String mAltitude;
  /**
   * Epoch milliseconds from System.currentTimeMillis at the moment of the event.
   */
  private long mEventTimeMs;
  /**
   * TimeZone.getOffset at the event time, daylight saving included; a zone two hours ahead of UTC
   * gives 7200000.
   */
  private long mEventTimeZoneOffsetMs;

  public long getId() {
    return mId;
  }

  public void setId(long pId) {
    mId = pId;
  }

  public String getDeviceId() {
    return mDeviceId;
  }

  public void setDeviceId(String pDeviceId) {
    mDeviceId = pDeviceId;
  }

  public String getLatitude() {
    return mLatitude;
  }

  public void setLatitude(String pLatitude) {
    mLatitude = pLatitude;
  }

  public String getLongitude() {
    return mLongitude;
  }

  public void setLongitude(String pLongitude) {
    mLongitude = pLongitude;
  }

  public String getProvider() {
    return mProvider;
  }

  public void setProvider(String pProvider) {
    mProvider = pProvider;
  }

  public String getSpeed() {
    return mSpeed;
  }

  public void setSpeed(String pSpeed) {
    mSpeed = pSpeed;
  }

  public String getAccuracy() {
    return mAccuracy;
  }

  public void setAccuracy(String pAccuracy) {
    mAccuracy = pAccuracy;
  }

  public String getBearing() {
    return mBearing;
  }

  public void setBearing(String pBearing) {
    mBearing = pBearing;
  }

  public String getAltitude() {
    return mAltitude;
  }

  public void setAltitude(String pAltitude) {
    mAltitude = pAltitude;
  }

  public long getEventTimeMs() {
    return mEventTimeMs;
  }

  public void setEventTimeMs(long pEventTimeMs) {
    mEventTimeMs = pEventTimeMs;
  }

  public long getEventTimeZoneOffsetMs() {
    return mEventTimeZoneOffsetMs;
  }

  public void setEventTimeZoneOffsetMs(long pEventTimeZoneOffsetMs) {
    mEventTimeZoneOffsetMs = pEventTimeZoneOffsetMs;
  }
}
