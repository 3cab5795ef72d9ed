/*
 * Stores one row per content-use stat in a local SQLite table and reads every row back as
 * ContentStat objects. A static DatabaseHelper is created on first open() and shared by every
 * adapter instance; each adapter keeps its own SQLiteDatabase handle from that helper.
 * createContentStat maps a ContentStat's getters to columns, and fetchAllContentStats maps each
 * cursor row back through cursorToContentStat. close() closes the shared helper, so the handle of
 * every instance is closed with it. ContentStatsHelper runs open, create and close as one unit
 * inside a synchronized block on a background thread.
 */
package com.cm.contentmanager.android.api.internal.contentstats;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cm.contentmanager.android.api.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter over the local table of content stats. open() must run before create, delete or fetch.
 */
public class ContentStatsDbAdapter {

  // Rows
  public static final String KEY_ROWID = "_id";
  /**
   * These column names appear in the DDL, the insert values, the query projection and the cursor
   * mapping, so a rename must reach all four.
   */
  public static final String KEY_CONTENT_ID = "content_id";
  public static final String KEY_APPLICATION_ID = "application_id";
  public static final String KEY_CONTENT_GROUP_ID = "content_group_id";
  public static final String KEY_TRACKING_ID = "tracking_id";
  public static final String KEY_TIME_EVENT_TIME_MS = "event_time_ms";
  public static final String KEY_TIME_EVENT_TIMEZONE_OFFSET_MS = "event_timezone_offset_ms";

  /**
   * The device and location columns are nullable text; ContentStatsHelper stores the numbers as
   * strings from String.valueOf, and leaves them null when no location is known.
   */
  private static final String KEY_DEVICE_ID = "device_id";
  private static final String KEY_LATITUDE = "latitude";
  private static final String KEY_LONGITUDE = "longitude";
  private static final String KEY_PROVIDER = "provider";
  private static final String KEY_SPEED = "speed";
  private static final String KEY_ACCURACY = "accuracy";
  private static final String KEY_BEARING = "bearing";
  private static final String KEY_ALTITUDE = "altitude";

  // Database
  public static final String DATABASE_NAME = "content_manager_contentstats_db.sqlite";
  /**
   * SQLiteOpenHelper compares this number with the one stored in the file, so raising it makes an
   * existing database go through onUpgrade.
   */
  public static final int DATABASE_VERSION = 1;

  /**
   * The version suffix is part of the table name, so a table with a new layout can sit beside this
   * one under a different name.
   */
  public static final String CONTENT_STATS_TABLE_V1 = "content_stats_1";

  /**
   * "if not exists" lets the statement run again on a file that already has the table. Tracking id
   * is "not null", so a stat whose tracking id is null makes insert fail and return -1.
   */
  private static final String CREATE_CONTENT_STATS_TABLE_DDL = "create table if not exists " + CONTENT_STATS_TABLE_V1
      + " (" + KEY_ROWID + " integer primary key autoincrement," + KEY_CONTENT_ID + " integer not null,"
      + KEY_APPLICATION_ID + " integer not null," + KEY_CONTENT_GROUP_ID + " integer not null," + KEY_TRACKING_ID
      + " text not null," + KEY_DEVICE_ID + " text default null," + KEY_LATITUDE + " text default null,"
      + KEY_LONGITUDE + " text default null," + KEY_PROVIDER + " text default null," + KEY_SPEED
      + " text default null," + KEY_ACCURACY + " text default null," + KEY_BEARING + " text default null,"
      + KEY_ALTITUDE + " text default null," + KEY_TIME_EVENT_TIME_MS + " integer default null,"
      + KEY_TIME_EVENT_TIMEZONE_OFFSET_MS + " integer default null);";

  /**
   * Set only by open(); create, delete and fetch on an adapter that was never opened throw
   * NullPointerException.
   */
  private SQLiteDatabase mDb;
  // Shared by all adapter instances.
  private static DatabaseHelper mDbHelper;
  /**
   * Kept only to hand to DatabaseHelper.getInstance in open().
   */
  private final Context mCtx;

  /**
   * Opens, creates and upgrades the database file.
   */
  private static class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Returns the helper shared across the application context.
     * 
     * @param pCtx
     *          the context in which the application is being run
     */
    public static DatabaseHelper getInstance(Context pCtx) {
      // The first call creates the helper from the application context, so the shared static does
      // not hold on to the caller's own context; later calls return that same helper whatever
      // context they pass.
      if (mDbHelper == null) {
        mDbHelper = new DatabaseHelper(pCtx.getApplicationContext());
      }
      return mDbHelper;
    }

    private DatabaseHelper(Context pCtx) {
      // The null cursor factory gives the default cursors.
      super(pCtx, DATABASE_NAME, null, DATABASE_VERSION);
      if (Logger.isLogEnabled()) {
        Logger.log("DatabaseHelper");
      }
    }

    @Override
    public void onCreate(SQLiteDatabase pDb) {
      try {
        if (Logger.isLogEnabled()) {
          Logger.log("Entering");
        }
        // SQLiteOpenHelper calls onCreate only for a file that has no stored version yet, which is
        // the first time getWritableDatabase runs.
        pDb.execSQL(CREATE_CONTENT_STATS_TABLE_DDL);
        if (Logger.isLogEnabled()) {
          Logger.log("Tables " + CONTENT_STATS_TABLE_V1 + " created");
        }
      } finally {
        if (Logger.isLogEnabled()) {
          Logger.log("Exiting");
        }
      }
    }

    @Override
    public void onUpgrade(SQLiteDatabase pDb, int pOldVersion, int pNewVersion) {
      try {
        if (Logger.isLogEnabled()) {
          Logger.log("Entering");
        }
        if (Logger.isLogEnabled()) {
          Logger.log("Upgrading database from version " + pOldVersion + " to " + pNewVersion);
        }
      } finally {
        if (Logger.isLogEnabled()) {
          Logger.log("Exiting");
        }
      }
    }
  }

  /**
   * Constructor; does not open the database.
   * 
   * @param pCtx
   *          the Context within which to work
   */
  public ContentStatsDbAdapter(Context pCtx) {
    try {
      if (Logger.isLogEnabled()) {
        Logger.log("Entering");
      }
      this.mCtx = pCtx;
    } finally {
      if (Logger.isLogEnabled()) {
        Logger.log("Exiting");
      }
    }
  }

  /**
   * Opens the database, creating it if needed.
   * 
   * @return this
   * @throws SQLException
   *           if the database could be neither opened nor created
   */
  public ContentStatsDbAdapter open() throws SQLException {
    try {
      if (Logger.isLogEnabled()) {
        Logger.log("Entering");
      }
      // getInstance has already assigned mDbHelper, so this assignment stores the same object
      // again.
      mDbHelper = DatabaseHelper.getInstance(mCtx);
      // Creates the file and runs onCreate on first use. It can also reopen after an earlier
      // close(), since close() closes the helper rather than discarding it.
      mDb = mDbHelper.getWritableDatabase();
      return this;
    } finally {
      if (Logger.isLogEnabled()) {
        Logger.log("Exiting");
      }
    }
  }

  /**
   * Closes the shared database, for every adapter instance.
   */
  public void close() {
    try {
      if (Logger.isLogEnabled()) {
        Logger.log("Entering");
      }
      // The helper is static, so closing it closes the database that every adapter instance is
      // using, not only this one.
      if (null != mDbHelper) {
        mDbHelper.close();
      }
    } finally {
      if (Logger.isLogEnabled()) {
        Logger.log("Exiting");
      }
    }
  }

  /**
   * Persists a ContentStat as one row.
   * 
   * @param pContentStat
   *          ContentStat to persist
   * @return the new row id, or -1 if the insert failed
   */
  public long createContentStat(ContentStat pContentStat) {
    try {
      if (Logger.isLogEnabled()) {
        Logger.log("Entering");
      }
      ContentValues lValues = new ContentValues();
      // Long.valueOf selects the put(String, Long) overload, so the id is stored as an integer.
      lValues.put(KEY_CONTENT_ID, Long.valueOf(pContentStat.getContentId()));
      lValues.put(KEY_APPLICATION_ID, Long.valueOf(pContentStat.getApplicationId()));
      lValues.put(KEY_CONTENT_GROUP_ID, Long.valueOf(pContentStat.getContentGroupId()));
      // A null from getTrackingId becomes SQL NULL here and breaks the "not null" rule of the
      // column.
      lValues.put(KEY_TRACKING_ID, pContentStat.getTrackingId());
      lValues.put(KEY_DEVICE_ID, pContentStat.getDeviceId());
      // Null location fields are stored as SQL NULL, which the "default null" columns accept.
      lValues.put(KEY_LATITUDE, pContentStat.getLatitude());
      lValues.put(KEY_LONGITUDE, pContentStat.getLongitude());
      lValues.put(KEY_PROVIDER, pContentStat.getProvider());
      lValues.put(KEY_SPEED, pContentStat.getSpeed());
      lValues.put(KEY_ACCURACY, pContentStat.getAccuracy());
      lValues.put(KEY_BEARING, pContentStat.getBearing());
      lValues.put(KEY_ALTITUDE, pContentStat.getAltitude());
      lValues.put(KEY_TIME_EVENT_TIME_MS, Long.valueOf(pContentStat.getEventTimeMs()));
      lValues.put(KEY_TIME_EVENT_TIMEZONE_OFFSET_MS, Long.valueOf(pContentStat.getEventTimeZoneOffsetMs()));
      // SQLiteDatabase.insert returns the new _id, or -1 when the insert fails, for example on a
      // null tracking id.
      return mDb.insert(CONTENT_STATS_TABLE_V1, null, lValues);
    } finally {
      if (Logger.isLogEnabled()) {
        Logger.log("Exiting");
      }
    }
  }

  /**
   * Deletes every content stat.
   * 
   * @return true if any row was deleted
   */
  public boolean deleteAllContentStats() {
    try {
      if (Logger.isLogEnabled()) {
        Logger.log("Entering");
      }
      // A null where clause deletes every row and returns the number removed. Three rows give 3 >
      // 0, which is true; an empty table gives 0, which is false.
      return mDb.delete(CONTENT_STATS_TABLE_V1, null, null) > 0;
    } finally {
      if (Logger.isLogEnabled()) {
        Logger.log("Exiting");
      }
    }
  }

  /**
   * Retrieves all the content stats.
   * 
   * @return List<ContentStat> all content stats in the database, empty if none
   */
  public List<ContentStat> fetchAllContentStats() {
    // Declared outside the try so the finally block can close it.
    Cursor lCursor = null;
    try {
      if (Logger.isLogEnabled()) {
        Logger.log("Entering");
      }
      List<ContentStat> lContentStats = new ArrayList<ContentStat>();
      // The nulls mean no selection, grouping, having or ordering, so every row comes back in no
      // guaranteed order.
      lCursor = mDb.query(CONTENT_STATS_TABLE_V1,
          new String[] { KEY_ROWID, KEY_CONTENT_ID, KEY_APPLICATION_ID, KEY_CONTENT_GROUP_ID, KEY_TRACKING_ID,
              KEY_DEVICE_ID, KEY_LATITUDE, KEY_LONGITUDE, KEY_PROVIDER, KEY_SPEED, KEY_ACCURACY, KEY_BEARING,
              KEY_ALTITUDE, KEY_TIME_EVENT_TIME_MS, KEY_TIME_EVENT_TIMEZONE_OFFSET_MS }, null, null, null, null, null);
      // The cursor starts before the first row, so moveToNext visits each row once; an empty table
      // skips the loop and returns an empty list.
      while (lCursor.moveToNext()) {
        lContentStats.add(cursorToContentStat(lCursor));
      }
      return lContentStats;
    } finally {
      if (lCursor != null) {
        // Closing in finally releases the cursor even when mapping a row throws.
        lCursor.close();
      }
      if (Logger.isLogEnabled()) {
        Logger.log("Exiting");
      }
    }
  }

  /**
   * Converts the current row to a ContentStat.
   */
  private ContentStat cursorToContentStat(Cursor pCursor) {
    ContentStat lContentStat = new ContentStat();
    // Columns are looked up by name, so the order of the projection does not matter, but each name
    // read here must be in the projection.
    lContentStat.setId(pCursor.getLong(pCursor.getColumnIndex(KEY_ROWID)));
    lContentStat.setContentId(pCursor.getLong(pCursor.getColumnIndex(KEY_CONTENT_ID)));
    lContentStat.setApplicationId(pCursor.getLong(pCursor.getColumnIndex(KEY_APPLICATION_ID)));
    lContentStat.setContentGroupId(pCursor.getLong(pCursor.getColumnIndex(KEY_CONTENT_GROUP_ID)));
    lContentStat.setTrackingId(pCursor.getString(pCursor.getColumnIndex(KEY_TRACKING_ID)));
    lContentStat.setDeviceId(pCursor.getString(pCursor.getColumnIndex(KEY_DEVICE_ID)));
    lContentStat.setLatitude(pCursor.getString(pCursor.getColumnIndex(KEY_LATITUDE)));
    lContentStat.setLongitude(pCursor.getString(pCursor.getColumnIndex(KEY_LONGITUDE)));
    lContentStat.setProvider(pCursor.getString(pCursor.getColumnIndex(KEY_PROVIDER)));
    lContentStat.setSpeed(pCursor.getString(pCursor.getColumnIndex(KEY_SPEED)));
    lContentStat.setAccuracy(pCursor.getString(pCursor.getColumnIndex(KEY_ACCURACY)));
    lContentStat.setBearing(pCursor.getString(pCursor.getColumnIndex(KEY_BEARING)));
    lContentStat.setAltitude(pCursor.getString(pCursor.getColumnIndex(KEY_ALTITUDE)));
    // Both time columns are read back as longs, the same type createContentStat wrote.
    lContentStat.setEventTimeMs(pCursor.getLong(pCursor.getColumnIndex(KEY_TIME_EVENT_TIME_MS)));
    lContentStat.setEventTimeZoneOffsetMs(pCursor.getLong(pCursor.getColumnIndex(KEY_TIME_EVENT_TIMEZONE_OFFSET_MS)));
    return lContentStat;
  }
}
