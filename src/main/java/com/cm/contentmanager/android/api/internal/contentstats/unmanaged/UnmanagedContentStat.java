package com.cm.contentmanager.android.api.internal.contentstats.unmanaged;

import com.cm.contentmanager.android.api.internal.contentstats.DeviceStat;

/**
 * The stat of one event on an unmanaged url: the tracking id, the url and its hash, the event
 * type, the device and location when known, and the event time.
 */
public class UnmanagedContentStat extends DeviceStat {

  private String mTrackingId;
  private String mUrlHash;
  private String mUrl;
  private String mEventType;

  public String getTrackingId() {
    return mTrackingId;
  }

  public void setTrackingId(String pTrackingId) {
    mTrackingId = pTrackingId;
  }

  public String getUrlHash() {
    return mUrlHash;
  }

  public void setUrlHash(String pUrlHash) {
    mUrlHash = pUrlHash;
  }

  public String getUrl() {
    return mUrl;
  }

  public void setUrl(String pUrl) {
    mUrl = pUrl;
  }

  public String getEventType() {
    return mEventType;
  }

  public void setEventType(String pEventType) {
    mEventType = pEventType;
  }
}
