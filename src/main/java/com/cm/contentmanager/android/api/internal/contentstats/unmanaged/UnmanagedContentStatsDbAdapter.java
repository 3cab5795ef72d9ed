package com.cm.contentmanager.android.api.internal.contentstats.unmanaged;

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
 * Adapter used to access data from the local database. <br>
 * 
 */
public class UnmanagedContentStatsDbAdapter {

  // Rows
  public static final String KEY_ROWID = "_id";
  /**
   * These names are used by the DDL, the insert, the query projection and the cursor mapping.
   * Renaming one means changing all four.
   */
  public static final String KEY_TRACKING_ID = "tracking_id";
  public static final String KEY_URL_HASH = "url_hash";
  public static final String KEY_URL = "url";
  public static final String KEY_EVENT_TYPE = "event_type";
  public static final String KEY_TIME_EVENT_TIME_MS = "event_time_ms";
  public static final String KEY_TIME_EVENT_TIMEZONE_OFFSET_MS = "event_timezone_offset_ms";

  /**
   * The device and location columns are nullable because the helper fills them only when a
   * location is known.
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
  public static final String DATABASE_NAME = "content_manager_unmanaged_contentstats_db.sqlite";
  /**
   * Raising this calls onUpgrade, which only logs, so an existing table keeps its current columns.
   */
  public static final int DATABASE_VERSION = 1;

  public static final String CONTENT_STATS_TABLE_V1 = "unmanaged_content_stats_1";

  /**
   * Content creation statement for CONTENT_STATS_TABLE_V1
   */
  private static final String CREATE_CONTENT_STATS_TABLE_DDL = "create table if not exists " + CONTENT_STATS_TABLE_V1
      + " (" + KEY_ROWID + " integer primary key autoincrement," + KEY_TRACKING_ID + " text not null," + KEY_URL_HASH
      + " text not null," + KEY_URL + " text not null," + KEY_EVENT_TYPE + " text default null," + KEY_DEVICE_ID 
      + " text default null," + KEY_LATITUDE + " text default null," + KEY_LONGITUDE + " text default null," + KEY_PROVIDER
      + " text default null," + KEY_SPEED + " text default null," + KEY_ACCURACY + " text default null," + KEY_BEARING
      + " text default null," + KEY_ALTITUDE + " text default null," + KEY_TIME_EVENT_TIME_MS + " integer default null," 
      + KEY_TIME_EVENT_TIMEZONE_OFFSET_MS + " integer default null);";

  /**
   * Variables
   */
  private SQLiteDatabase mDb;
  /**
   * This helper is static and shared by every adapter instance, so close on any one adapter closes
   * the database for all of them.
   */
  private static DatabaseHelper mDbHelper;

  /**
   * Context in which we are working
   */
  private final Context mCtx;

  /**
   * This class helps open, create, and upgrade the database file.
   */
  private static class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Returns the single database helper shared across the application context.
     * 
     * @param pCtx
     *          the context in which the application is being run
     */
    public static DatabaseHelper getInstance(Context pCtx) {
      // The application context is used so the static helper does not hold on to a shorter-lived
      // context. The first caller's context is the one kept.
      if (mDbHelper == null) {
        mDbHelper = new DatabaseHelper(pCtx.getApplicationContext());
      }
      return mDbHelper;
    }

    /**
     * Class constructor, kept private to allow shared access to the overall database
     * across the application context.
     * 
     * @param pCtx
     *          the context in which the application is being run
     */
    private DatabaseHelper(Context pCtx) {
      super(pCtx, DATABASE_NAME, null, DATABASE_VERSION);
      if (Logger.isLogEnabled()) {
        Logger.log("DatabaseHelper");
      }
    }

    /**
     * Execute the DDL to create the latest structures within the SQLite database.
     *
     * @param pDb
     *          the database that will receive all of the tables etc.
     */
    @Override
    public void onCreate(SQLiteDatabase pDb) {
      try {
        if (Logger.isLogEnabled()) {
          Logger.log("Entering");
        }
        // "if not exists" makes re-running the DDL harmless when the table is already there.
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

    /**
     * Called when the database needs to be upgraded; only logs the versions.
     * 
     * @param pDb
     *          the database that will receive all of the resource tables etc.
     * 
     * @param pOldVersion
     *          integer representing the previous version
     * 
     * @param pNewVersion
     *          integer of the new version being installed
     */
    @Override
    public void onUpgrade(SQLiteDatabase pDb, int pOldVersion, int pNewVersion) {
      // Data and schema are left untouched here; only the version numbers are logged.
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
   * Constructor - takes the context to allow the database to be opened/created
   * 
   * @param pCtx
   *          the Context within which to work
   */
  public UnmanagedContentStatsDbAdapter(Context pCtx) {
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
   * Open the database. If it cannot be opened, try to create a new instance of the database. If it cannot be created,
   * throw an exception to signal the failure
   * 
   * @return this (self reference, allowing this to be chained in an initialisation call)
   * @throws SQLException
   *           if the database could be neither opened or created
   */
  public UnmanagedContentStatsDbAdapter open() throws SQLException {
    try {
      if (Logger.isLogEnabled()) {
        Logger.log("Entering");
      }
      // On first use, getWritableDatabase creates the file and runs onCreate. It throws if the
      // database cannot be opened.
      mDbHelper = DatabaseHelper.getInstance(mCtx);
      mDb = mDbHelper.getWritableDatabase();
      return this;
    } finally {
      if (Logger.isLogEnabled()) {
        Logger.log("Exiting");
      }
    }
  }

  /**
   * Opens the database and returns it.
   * 
   * @return the writable SQLiteDatabase
   */
  public SQLiteDatabase getDatabase() {
    try {
      if (Logger.isLogEnabled()) {
        Logger.log("Entering");
      }
      // This opens the database on every call and returns the instance held by the shared helper.
      this.open();
      return mDb;
    } finally {
      if (Logger.isLogEnabled()) {
        Logger.log("Exiting");
      }
    }
  }

  /**
   * Close the database if it is currently open - we need the DatabaseHelper to check for the existence of the database
   * in order to close it.
   */
  public void close() {
    try {
      if (Logger.isLogEnabled()) {
        Logger.log("Entering");
      }
      // This closes the helper's database, which every adapter shares. Call open again before any
      // further query on this adapter.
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
   * Persist a ContentStat Object to the Database, one row per ContentStat.
   * 
   * @param pContentStat
   *          ContentStat object to persist
   * @return long value of the insert status, >= 0 if successful
   */
  public long createContentStat(UnmanagedContentStat pContentStat) {
    try {
      if (Logger.isLogEnabled()) {
        Logger.log("Entering");
      }
      // A null value is stored as SQL NULL. tracking_id, url_hash and url are NOT NULL, so a null
      // in any of them makes insert return -1 instead of adding a row.
      ContentValues initialValues = new ContentValues();
      initialValues.put(KEY_TRACKING_ID, pContentStat.getTrackingId() );
      initialValues.put(KEY_URL_HASH, pContentStat.getUrlHash() );
      initialValues.put(KEY_URL, pContentStat.getUrl() );
      initialValues.put(KEY_EVENT_TYPE, pContentStat.getEventType() );
      initialValues.put(KEY_DEVICE_ID, pContentStat.getDeviceId() );
      initialValues.put(KEY_LATITUDE, pContentStat.getLatitude() );
      initialValues.put(KEY_LONGITUDE, pContentStat.getLongitude() );
      initialValues.put(KEY_PROVIDER, pContentStat.getProvider() );
      initialValues.put(KEY_SPEED, pContentStat.getSpeed() );
      initialValues.put(KEY_ACCURACY, pContentStat.getAccuracy() );
      initialValues.put(KEY_BEARING, pContentStat.getBearing() );
      initialValues.put(KEY_ALTITUDE, pContentStat.getAltitude() );
      // Both times are stored as integer milliseconds. The offset is the zone offset at the event
      // time, daylight saving included.
      initialValues.put(KEY_TIME_EVENT_TIME_MS, pContentStat.getEventTimeMs());
      initialValues.put(KEY_TIME_EVENT_TIMEZONE_OFFSET_MS, pContentStat.getEventTimeZoneOffsetMs());

      // The result is the new row id, or -1 if the insert failed.
      return mDb.insert(CONTENT_STATS_TABLE_V1, null, initialValues);
    } finally {
      if (Logger.isLogEnabled()) {
        Logger.log("Exiting");
      }
    }
  }

  /**
   * Delete the content stats with the given url hash from the database.
   * 
   * @param pUrlHash
   *          the url hash
   *          
   * @return true if any content stat has been deleted
   */
  public boolean deleteContentStat(String pUrlHash) {
    try {
      if (Logger.isLogEnabled()) {
        Logger.log("Entering");
      }
      // a null hash never matches a row
      if (pUrlHash == null) {
        return false;
      }
      // Every row sharing the hash is removed. For example, three events for the same url delete
      // three rows and still return a single true. The hash is bound as an argument, not
      // concatenated into the SQL.
      return mDb.delete(CONTENT_STATS_TABLE_V1, KEY_URL_HASH + "=?", new String[] { pUrlHash }) > 0;
    } finally {
      if (Logger.isLogEnabled()) {
        Logger.log("Exiting");
      }
    }
  }

  /**
   * @return true if all entities are deleted from the database
   */
  public boolean deleteAllContentStats() {
    try {
      if (Logger.isLogEnabled()) {
        Logger.log("Entering");
      }
      // This returns false when the table was already empty, even though the table is empty
      // afterwards.
      return mDb.delete(CONTENT_STATS_TABLE_V1, null, null) > 0;
    } finally {
      if (Logger.isLogEnabled()) {
        Logger.log("Exiting");
      }
    }
  }

  /**
   * Retrieves all the content stats from the database.
   * 
   * @return List<UnmanagedContentStat>
   *         list of all content stats in the db.
   */
  public List<UnmanagedContentStat> fetchAllContentStats() {
    Cursor lCursor = null;
    try {
      if (Logger.isLogEnabled()) {
        Logger.log("Entering");
      }
      List<UnmanagedContentStat> lContents = new ArrayList<UnmanagedContentStat>();
      // No order is requested, so rows come back in whatever order SQLite returns them.
      lCursor = mDb.query(CONTENT_STATS_TABLE_V1, 
          new String[] { KEY_ROWID, KEY_TRACKING_ID, KEY_URL_HASH, KEY_URL, KEY_EVENT_TYPE, KEY_DEVICE_ID, KEY_LATITUDE, 
              KEY_LONGITUDE, KEY_PROVIDER, KEY_SPEED, KEY_ACCURACY, KEY_BEARING, KEY_ALTITUDE, KEY_TIME_EVENT_TIME_MS, 
              KEY_TIME_EVENT_TIMEZONE_OFFSET_MS }, null, null, null, null, null);
      if (lCursor != null) {
        // On an empty result, moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and an empty list is returned.
        lCursor.moveToFirst();
      }
      while (!lCursor.isAfterLast()) {
        UnmanagedContentStat lContent = cursorToContentStats(lCursor);
        lContents.add(lContent);
        lCursor.moveToNext();
      }
      return lContents;
    } finally {
      // The cursor is closed even if mapping a row throws.
      if (lCursor != null) {
        lCursor.close();
      }
      if (Logger.isLogEnabled()) {
        Logger.log("Exiting");
      }
    }
  }

  /**
   * Converts a database row to a pojo.
   * 
   * @param pCursor
   *          cursor positioned on the row
   * @return UnmanagedContentStat
   *         content stat object
   */
  private UnmanagedContentStat cursorToContentStats(Cursor pCursor) {
    UnmanagedContentStat lContent = new UnmanagedContentStat();
    // Columns are looked up by name, so the order of the projection can change freely. A name
    // missing from the projection gives index -1.
    lContent.setId(pCursor.getLong(pCursor.getColumnIndex(KEY_ROWID)));
    lContent.setTrackingId(pCursor.getString(pCursor.getColumnIndex(KEY_TRACKING_ID)));
    lContent.setUrlHash(pCursor.getString(pCursor.getColumnIndex(KEY_URL_HASH)));
    lContent.setUrl(pCursor.getString(pCursor.getColumnIndex(KEY_URL)));
    lContent.setEventType(pCursor.getString(pCursor.getColumnIndex(KEY_EVENT_TYPE)));
    lContent.setDeviceId(pCursor.getString(pCursor.getColumnIndex(KEY_DEVICE_ID)));
    lContent.setLatitude(pCursor.getString(pCursor.getColumnIndex(KEY_LATITUDE)));
    lContent.setLongitude(pCursor.getString(pCursor.getColumnIndex(KEY_LONGITUDE)));
    lContent.setProvider(pCursor.getString(pCursor.getColumnIndex(KEY_PROVIDER)));
    lContent.setSpeed(pCursor.getString(pCursor.getColumnIndex(KEY_SPEED)));
    lContent.setAccuracy(pCursor.getString(pCursor.getColumnIndex(KEY_ACCURACY)));
    lContent.setBearing(pCursor.getString(pCursor.getColumnIndex(KEY_BEARING)));
    lContent.setAltitude(pCursor.getString(pCursor.getColumnIndex(KEY_ALTITUDE)));
    lContent.setEventTimeMs(pCursor.getLong(pCursor.getColumnIndex(KEY_TIME_EVENT_TIME_MS)));
    lContent.setEventTimeZoneOffsetMs(pCursor.getLong(pCursor.getColumnIndex(KEY_TIME_EVENT_TIMEZONE_OFFSET_MS)));
     
    return lContent;
  }
}
