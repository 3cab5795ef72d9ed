/*
 * Persists content download statistics in a local SQLite table and reads them back. One static
 * DatabaseHelper, created lazily from the application context, is shared by every adapter
 * instance, while each instance keeps its own database handle that only open() or getDatabase()
 * sets, so one of them must run before the create, delete and fetch methods.
 * createContentDownloadStat turns a ContentDownloadStat into column values,
 * fetchAllContentDownloadStats turns every row back into one through cursorToContentDownloadStats,
 * and close() shuts the shared helper for all instances at once.
 */
package com.cm.contentmanager.android.api.internal.contentdownloadstats;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cm.contentmanager.android.api.internal.util.Utils;
import com.cm.contentmanager.android.api.util.ExternalStorageNotReadyException;
import com.cm.contentmanager.android.api.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ContentDownloadStatsDbAdapter {

    public static final String KEY_ROWID = "_id";
    public static final String KEY_CONTENT_ID = "content_id";
    public static final String KEY_CONTENT_GROUP_ID = "content_group_id";
    public static final String KEY_APPLICATION_ID = "application_id";
    public static final String KEY_SIZE_IN_BYTES = "size_in_bytes";
    
    /**
     * The device and location columns are created as text and are read back with getString,
     * whatever type the stat's getters hand to ContentValues.
     */
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_LONGITUDE = "longitude";
    private static final String KEY_PROVIDER = "provider";
    private static final String KEY_SPEED = "speed";
    private static final String KEY_ACCURACY = "accuracy";
    private static final String KEY_BEARING = "bearing";
    private static final String KEY_ALTITUDE = "altitude";
    
    public static final String KEY_TIME_EVENT_TIME_MS = "event_time_ms";
    public static final String KEY_TIME_EVENT_TIMEZONE_OFFSET_MS = "event_timezone_offset_ms";
    
    /**
     * The file name under which SQLiteOpenHelper opens or creates the database in the app's
     * database directory.
     */
    public static final String DATABASE_NAME = "content_manager_contentdownloadstats_db" + ".sqlite";
    
    /**
     * Raising this value makes the next getWritableDatabase call run onUpgrade with the stored and
     * the new version numbers.
     */
    public static final int DATABASE_VERSION = 1;
    
    public static final String CONTENT_DOWNLOAD_STATS_TABLE_V1 = "content_download_stats_1";
    
    /**
     * Uses create table if not exists, so running it against a database that already has the table
     * does nothing rather than failing; content, group and application ids must be present on
     * every insert, while the other columns fall back to null.
     */
    private static final String CREATE_CONTENT_DOWNLOAD_STATS_TABLE_DDL = 
            "create table if not exists " + CONTENT_DOWNLOAD_STATS_TABLE_V1 + " ("

                    /* Mandatory fields */
                    + KEY_ROWID + " integer primary key autoincrement,"
                    + KEY_CONTENT_ID + " integer not null," 
                    + KEY_CONTENT_GROUP_ID + " integer not null," 
                    + KEY_APPLICATION_ID + " integer not null,"
                    
                    /* Optional fields */
                    
                    /* Size of content in bytes */
                    + KEY_SIZE_IN_BYTES + " integer default null," 
                    
                    /* Device-related properties */
                    + KEY_DEVICE_ID + " text default null,"
                    + KEY_LATITUDE + " text default null,"
                    + KEY_LONGITUDE + " text default null," 
                    + KEY_PROVIDER + " text default null,"
                    + KEY_SPEED + " text default null,"
                    + KEY_ACCURACY + " text default null,"
                    + KEY_BEARING + " text default null,"
                    + KEY_ALTITUDE + " text default null,"
                    
                    /* Timestamps generated on the client device */
                    + KEY_TIME_EVENT_TIME_MS + " integer default null,"
                    + KEY_TIME_EVENT_TIMEZONE_OFFSET_MS + " integer default null" 
                    + ");";

    /* Shared by all adapter instances */
    private static DatabaseHelper mDbHelper;
    /**
     * This instance's writable handle; it stays null until open() or getDatabase() runs, and the
     * data methods use it directly.
     */
    private SQLiteDatabase mDb;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Builds the helper on the first call only and returns that same helper afterwards; it
         * holds the application context rather than the context passed in, so the static field
         * does not keep the caller's own context reachable.
         */
        public static DatabaseHelper getInstance(Context context) {
            if (ContentDownloadStatsDbAdapter.mDbHelper == null) {
                ContentDownloadStatsDbAdapter.mDbHelper = new DatabaseHelper(context.getApplicationContext());
            }
            return ContentDownloadStatsDbAdapter.mDbHelper;
        }

        private DatabaseHelper(Context context) {
            // A null cursor factory makes the database hand out its default cursors.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            if (Logger.isLogEnabled()) {
                Logger.log("DatabaseHelper");
            }
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                if (Logger.isLogEnabled()) {
                    Logger.log("Entering");
                }

                // SQLiteOpenHelper calls onCreate only when the database file is first created, so
                // this is where the single table comes into being.
                db.execSQL(CREATE_CONTENT_DOWNLOAD_STATS_TABLE_DDL);

                if (Logger.isLogEnabled()) {
                    Logger.log("Tables " + CONTENT_DOWNLOAD_STATS_TABLE_V1 + " created");
                }
                
            } finally {
                if (Logger.isLogEnabled()) {
                    Logger.log("Exiting");
                }
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            try {
                if (Logger.isLogEnabled()) {
                    Logger.log("Entering");
                }

                // Only the version change is logged here; the table and its rows are left as they
                // are.
                if (Logger.isLogEnabled()) {
                    Logger.log("Upgrading database from version " + oldVersion + " to "
                            + newVersion);
                }

            } finally {
                if (Logger.isLogEnabled()) {
                    Logger.log("Exiting");
                }
            }
        }
    }

    private final Context mCtx;

    /**
     * Only stores the context; no database work happens until open() or getDatabase() is called.
     */
    public ContentDownloadStatsDbAdapter(Context ctx) {
        try {
            if (Logger.isLogEnabled()) {
                Logger.log("Entering");
            }
            this.mCtx = ctx;
        } finally {
            if (Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    /**
     * Open the contentdownloadstats database. If it cannot be opened, try to create a new
     * instance of the database. If it cannot be created, throw an exception to
     * signal the failure
     * 
     * @return this (self reference, allowing this to be chained in an
     *         initialisation call)
     * @throws SQLException
     *             if both the open and the create fail.
     */
    public ContentDownloadStatsDbAdapter open() throws SQLException {
        try {
            if (Logger.isLogEnabled()) {
                Logger.log("Entering");
            }
            // Reuses the shared helper, so adapters opened from different contexts still share the
            // one helper built from the first application context seen.
            mDbHelper = DatabaseHelper.getInstance(mCtx);
            // getWritableDatabase creates the file and runs onCreate when it is missing, and runs
            // onUpgrade when DATABASE_VERSION is higher than the stored version.
            mDb = mDbHelper.getWritableDatabase();
            return this;
        } finally {
            // Logging sits in finally blocks throughout the class, so the Exiting line is written
            // even when the call throws.
            if (Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    public SQLiteDatabase getDatabase() {
        try {
            if (Logger.isLogEnabled()) {
                Logger.log("Entering");
            }
            // Calls open() on every call, so the returned handle is usable even after close() or
            // when open() was never called on this instance.
            this.open();
            return mDb;
        } finally {
            if (Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    public void close() {
        try {
            if (Logger.isLogEnabled()) {
                Logger.log("Entering");
            }
            // mDbHelper is static, so this closes the database for every adapter that shares it,
            // and those adapters must call open() again before further use; nothing happens when
            // no helper has been created yet.
            if (mDbHelper != null) {
                mDbHelper.close();
            }
        } finally {
            if (Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    /**
     * Create a new content download stat from the given {@link ContentDownloadStat}.
     * 
     * @param content
     *            An instance of {@link ContentDownloadStat} class.
     * @return rowId or -1 if failed
     */
    public long createContentDownloadStat(ContentDownloadStat content) {
        try {
            if (Logger.isLogEnabled()) {
                Logger.log("Entering");
            }

            /* Pojo to ContentValues */
            ContentValues initialValues = new ContentValues();
            
            /* Mandatory fields */
            initialValues.put(KEY_CONTENT_ID, content.getContentId()); 
            initialValues.put(KEY_CONTENT_GROUP_ID, content.getContentGroupId());
            initialValues.put(KEY_APPLICATION_ID, content.getApplicationId());
            
            /* Optional fields */
            try {
                // The size comes from the file named after the content id in the storage
                // directory, for example content id 42 gives the storage directory path, a
                // separator and 42; if that file is missing, File.length() returns 0 and 0 is
                // stored.
                File lCreativeFile = new File(Utils.getStorageDirectory() + File.separator  + content.getContentId());
                initialValues.put(KEY_SIZE_IN_BYTES, lCreativeFile.length());    
            } catch (ExternalStorageNotReadyException pExternalStorageNotReadyException) {
                // When the storage directory lookup throws ExternalStorageNotReadyException, the
                // size already carried by the stat is stored instead.
                initialValues.put(KEY_SIZE_IN_BYTES, content.getSizeInBytes());
            }
            
            initialValues.put(KEY_DEVICE_ID, content.getDeviceId());
            initialValues.put(KEY_LATITUDE, content.getLatitude());
            initialValues.put(KEY_LONGITUDE, content.getLongitude());
            initialValues.put(KEY_PROVIDER, content.getProvider());
            initialValues.put(KEY_SPEED, content.getSpeed());
            initialValues.put(KEY_ACCURACY, content.getAccuracy());
            initialValues.put(KEY_BEARING, content.getBearing());
            initialValues.put(KEY_ALTITUDE, content.getAltitude());

            initialValues.put(KEY_TIME_EVENT_TIME_MS, content.getEventTimeMs());
            initialValues.put(KEY_TIME_EVENT_TIMEZONE_OFFSET_MS, content.getEventTimeZoneOffsetMs());
            
            // mDb must have been set by open() beforehand; the stat's own id is not put, so the
            // row id comes from the autoincrement key.
            return mDb.insert(CONTENT_DOWNLOAD_STATS_TABLE_V1, null, initialValues);

        } finally {
            if (Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    /**
     * Delete the content download stats with the given contentId
     * 
     * @param contentId
     *            id of the content whose stats should be deleted
     * @return true if deleted, false otherwise
     */
    public boolean deleteContentDownloadStat(long contentId) {
        try {
            if (Logger.isLogEnabled()) {
                Logger.log("Entering");
            }
            // Removes every row for that content id, since content_id is not unique; for example
            // three stored rows for content 7 give a count of 3 and a result of true, while no
            // matching row gives false.
            return mDb.delete(CONTENT_DOWNLOAD_STATS_TABLE_V1, KEY_CONTENT_ID + "=" + contentId, null) > 0;
        } finally {
            if (Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }
    
    /**
     * Delete all the contents.
     * 
     * @return true if deleted, false otherwise
     */
    public boolean deleteAllContentDownloadStats() {
        try {
            if (Logger.isLogEnabled()) {
                Logger.log("Entering");
            }
            // A null where clause deletes all rows and returns their count, so an already empty
            // table yields false.
            return mDb.delete(CONTENT_DOWNLOAD_STATS_TABLE_V1, null, null) > 0;
        } finally {
            if (Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    /**
     * Return a list of all stored {@link ContentDownloadStat}s.
     * 
     * @return List of {@link ContentDownloadStat}s
     */
    public List<ContentDownloadStat> fetchAllContentDownloadStats() {
        Cursor lCursor = null;
        try {
            if (Logger.isLogEnabled()) {
                Logger.log("Entering");
            }

            // Starts empty so the method returns an empty list, not null, when the table holds no
            // rows.
            List<ContentDownloadStat> lContents = new ArrayList<ContentDownloadStat>();
            
            /* Query the content download stats table */
            lCursor =
                    mDb.query(CONTENT_DOWNLOAD_STATS_TABLE_V1,
                            new String[] {
                                    KEY_ROWID,
                                    KEY_CONTENT_ID,
                                    KEY_CONTENT_GROUP_ID,
                                    KEY_APPLICATION_ID,
                                    KEY_SIZE_IN_BYTES,
                                    KEY_DEVICE_ID,
                                    KEY_LATITUDE,
                                    KEY_LONGITUDE,
                                    KEY_PROVIDER,
                                    KEY_SPEED,
                                    KEY_ACCURACY,
                                    KEY_BEARING,
                                    KEY_ALTITUDE,
                                    KEY_TIME_EVENT_TIME_MS,
                                    KEY_TIME_EVENT_TIMEZONE_OFFSET_MS
                            }, null, null, null, null, null);
            if (lCursor != null) {
                lCursor.moveToFirst();
            }
            
            // On an empty result moveToFirst leaves the cursor after the last row, so this loop
            // runs zero times; otherwise it converts one row per pass until moveToNext passes the
            // end.
            while (!lCursor.isAfterLast()) {
                ContentDownloadStat lContent = cursorToContentDownloadStats(lCursor);
                lContents.add(lContent);
                lCursor.moveToNext();
            }
            return lContents;

        } finally {
            // The cursor is closed here even when converting a row throws.
            if (lCursor != null) {
                lCursor.close();
            }
            if (Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    /**
     * Looks up each column by name with getColumnIndex, so the projection order in
     * fetchAllContentDownloadStats does not matter, but every column read here must be in that
     * projection.
     */
    private ContentDownloadStat cursorToContentDownloadStats(Cursor pCursor) {
        ContentDownloadStat lContent = new ContentDownloadStat();
        
        // The row id goes into the stat's id, kept apart from its content id.
        lContent.setId(pCursor.getLong(pCursor.getColumnIndex(KEY_ROWID)));
        lContent.setContentId(pCursor.getLong(pCursor.getColumnIndex(KEY_CONTENT_ID)));
        lContent.setContentGroupId(pCursor.getLong(pCursor.getColumnIndex(KEY_CONTENT_GROUP_ID)));
        lContent.setApplicationId(pCursor.getLong(pCursor.getColumnIndex(KEY_APPLICATION_ID)));
        lContent.setSizeInBytes(pCursor.getLong(pCursor.getColumnIndex(KEY_SIZE_IN_BYTES)));

        lContent.setDeviceId(pCursor.getString(pCursor.getColumnIndex(KEY_DEVICE_ID)));
        lContent.setLatitude(pCursor.getString(pCursor.getColumnIndex(KEY_LATITUDE)));
        lContent.setLongitude(pCursor.getString(pCursor.getColumnIndex(KEY_LONGITUDE)));
        lContent.setProvider(pCursor.getString(pCursor.getColumnIndex(KEY_PROVIDER)));
        lContent.setSpeed(pCursor.getString(pCursor.getColumnIndex(KEY_SPEED)));
        lContent.setAccuracy(pCursor.getString(pCursor.getColumnIndex(KEY_ACCURACY)));
        lContent.setBearing(pCursor.getString(pCursor.getColumnIndex(KEY_BEARING)));
        lContent.setAltitude(pCursor.getString(pCursor.getColumnIndex(KEY_ALTITUDE)));
        
        lContent.setEventTimeMs(pCursor.getLong(pCursor.getColumnIndex(KEY_TIME_EVENT_TIME_MS)));
        lContent.setEventTimeZoneOffsetMs(pCursor.getLong(pCursor
                .getColumnIndex(KEY_TIME_EVENT_TIMEZONE_OFFSET_MS)));
        
        return lContent;
    }
}
