package com.cm.contentmanager.android.api.internal.contentstats.unmanaged;

/**
 * The kinds of event recorded for an unmanaged url.
 */
public enum EventType {

  DOWNLOAD("DOWNLOAD"),
  IMPRESSION("IMPRESSION");

  // Held apart from name(); each value equals its constant name.
  private final String mType;

  private EventType(String pType) {
    mType = pType;
  }

  /**
   * @return the event type as stored and sent.
   */
  public String getType() {
    return mType;
  }
}
