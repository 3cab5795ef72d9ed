package com.cm.contentmanager.android.api.internal.contentdownloadstats;

import com.cm.contentmanager.android.api.internal.contentstats.DeviceStat;

/**
 * The stat of one download of a content: its ids, size, the device and location when known, and
 * the event time.
 */
public class ContentDownloadStat extends DeviceStat {

  private long mContentId;
  private long mContentGroupId;
  private long mApplicationId;
  private long mSizeInBytes;

  public long getContentId() {
    return mContentId;
  }

  public void setContentId(long pContentId) {
    mContentId = pContentId;
  }

  public long getContentGroupId() {
    return mContentGroupId;
  }

  public void setContentGroupId(long pContentGroupId) {
    mContentGroupId = pContentGroupId;
  }

  public long getApplicationId() {
    return mApplicationId;
  }

  public void setApplicationId(long pApplicationId) {
    mApplicationId = pApplicationId;
  }

  public long getSizeInBytes() {
    return mSizeInBytes;
  }

  public void setSizeInBytes(long pSizeInBytes) {
    mSizeInBytes = pSizeInBytes;
  }
}
