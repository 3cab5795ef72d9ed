package com.cm.contentmanager.android.api.internal.contentstats;

/**
 * The stat of one use of a content: its ids, the tracking id, the device and location when known,
 * and the event time.
 */
public class ContentStat extends DeviceStat {

  private long mContentId;
  private long mApplicationId;
  private long mContentGroupId;
  private String mTrackingId;

  public long getContentId() {
    return mContentId;
  }

  public void setContentId(long pContentId) {
    mContentId = pContentId;
  }

  public long getApplicationId() {
    return mApplicationId;
  }

  public void setApplicationId(long pApplicationId) {
    mApplicationId = pApplicationId;
  }

  public long getContentGroupId() {
    return mContentGroupId;
  }

  public void setContentGroupId(long pContentGroupId) {
    mContentGroupId = pContentGroupId;
  }

  public String getTrackingId() {
    return mTrackingId;
  }

  public void setTrackingId(String pTrackingId) {
    mTrackingId = pTrackingId;
  }
}
