/*
 * Stores and queries the content rows in one SQLite table. All instances share one static
 * SQLiteOpenHelper built on the application context, and each call asks it for the writable
 * database. Writes map a Content to ContentValues by column name, and reads go through one private
 * fetch that turns each cursor row back into a Content, ordered by content id.
 */
package com.cm.contentmanager.android.api.internal.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cm.contentmanager.android.api.ContentType;
import com.cm.contentmanager.android.api.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter over the SQLite table of the {@link Content} held on the device. Each method opens the
 * shared database itself.
 */
public class ContentDbAdapter {

	/**
	 * These names serve both for the DDL and for the ContentValues and cursor lookups, so a rename
	 * must stay the same in all three.
	 */
	public static final String KEY_CONTENT_ID = "content_id";
	public static final String KEY_APPLICATION_ID = "application_id";
	public static final String KEY_CONTENT_GROUP_ID = "content_group_id";
	public static final String KEY_NAME = "name";
	public static final String KEY_TYPE = "type";
	public static final String KEY_TAGS = "tags";
	public static final String KEY_TIME_CREATED_MS = "time_created_ms";
	public static final String KEY_TIME_UPDATED_MS = "time_updated_ms";
	public static final String KEY_SIZE_IN_BYTES = "size_in_bytes";
	public static final String KEY_URI = "uri";

	public static final String DATABASE_NAME = "content_manager_content_db.sqlite";
	public static final int DATABASE_VERSION = 1;
	/**
	 * The table name carries the schema version.
	 */
	public static final String CONTENT_TABLE_V1 = "content_1";

	/**
	 * Making content_id the integer primary key makes the server's id the rowid, so inserting an
	 * id that is already stored fails and insert returns -1. Application id, group id and type may
	 * not be null.
	 */
	private static final String CREATE_CONTENT_TABLE_DDL = "create table if not exists " + CONTENT_TABLE_V1 + " ("
			+ KEY_CONTENT_ID + " integer primary key," + KEY_APPLICATION_ID + " integer not null,"
			+ KEY_CONTENT_GROUP_ID + " integer not null," + KEY_NAME + " text default null," + KEY_TYPE
			+ " text not null," + KEY_TAGS + " text default null," + KEY_TIME_CREATED_MS + " integer default null,"
			+ KEY_TIME_UPDATED_MS + " integer default null," + KEY_SIZE_IN_BYTES + " integer default null," + KEY_URI
			+ " text default null);";

	/* Shared by all adapter instances */
	private static DatabaseHelper mDbHelper;

	/**
	 * One instance per process, because getInstance creates it only while the static field is
	 * null.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * The method is synchronized so that two threads cannot each create a helper, and it keeps
		 * the application context so the helper holds no shorter-lived context.
		 */
		public static synchronized DatabaseHelper getInstance(Context pContext) {
			if (mDbHelper == null) {
				mDbHelper = new DatabaseHelper(pContext.getApplicationContext());
			}
			return mDbHelper;
		}

		private DatabaseHelper(Context pContext) {
			super(pContext, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase pDb) {
			// SQLiteOpenHelper calls this only when the database file has no schema yet; "if not
			// exists" also makes a repeated run harmless.
			pDb.execSQL(CREATE_CONTENT_TABLE_DDL);
		}

		@Override
		public void onUpgrade(SQLiteDatabase pDb, int pOldVersion, int pNewVersion) {
			if (Logger.isLogEnabled()) {
				Logger.log("Upgrading database from version " + pOldVersion + " to " + pNewVersion);
			}
		}
	}

	private final Context mCtx;

	public ContentDbAdapter(Context pCtx) {
		mCtx = pCtx;
	}

	/**
	 * getWritableDatabase returns the same open database on later calls, so each method can call
	 * this freely.
	 */
	private SQLiteDatabase getDatabase() {
		return DatabaseHelper.getInstance(mCtx).getWritableDatabase();
	}

	/**
	 * Stores a new {@link Content}.
	 * 
	 * @return rowId or -1 if failed
	 */
	public long createContent(Content pContent) {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}
			return getDatabase().insert(CONTENT_TABLE_V1, null, toContentValues(pContent));
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	/**
	 * Replaces the stored {@link Content} that has the same content id.
	 * 
	 * @return true if updated, false otherwise
	 */
	public boolean updateContent(Content pContent) {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}
			// The values also set content_id, to the same id that the where clause matches, so the
			// row keeps its key. A false result means no row had that id.
			return getDatabase().update(CONTENT_TABLE_V1, toContentValues(pContent), KEY_CONTENT_ID + "=?",
					new String[] { String.valueOf(pContent.getContentId()) }) > 0;
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	/**
	 * Deletes the {@link Content} with the given content id.
	 * 
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteContent(long pContentId) {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}
			return getDatabase().delete(CONTENT_TABLE_V1, KEY_CONTENT_ID + "=?",
					new String[] { String.valueOf(pContentId) }) > 0;
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	/**
	 * @return The {@link Content} with the given content id, or null when there is none
	 */
	public Content fetchContent(long pContentId) {
		List<Content> lContents = fetch(KEY_CONTENT_ID + "=?", String.valueOf(pContentId));
		// Content id is the primary key, so the list holds at most one row.
		return lContents.isEmpty() ? null : lContents.get(0);
	}

	/**
	 * @return All stored {@link Content}s
	 */
	public List<Content> fetchAllContents() {
		// A null selection with no arguments returns every row.
		return fetch(null);
	}

	/**
	 * @return The {@link Content}s of the given type
	 */
	public List<Content> fetchContentsByType(ContentType pContentType) {
		// Types are stored by enum name, so the match is on the exact name, such as "IMAGE".
		return fetch(KEY_TYPE + "=?", pContentType.name());
	}

	/**
	 * @return The {@link Content}s that carry the given tag
	 */
	public List<Content> fetchContentsByTag(String pTag) {
		// Commas are added around the stored tags so only whole tags match. For example, stored
		// "news,sport" becomes ",news,sport,", which matches "%,sport,%" but not "%,spo,%". A row
		// with null tags gives a null string, which matches nothing.
		return fetch("(',' || " + KEY_TAGS + " || ',') like ?", "%," + pTag + ",%");
	}

	/**
	 * @return The {@link Content}s of the given content group
	 */
	public List<Content> fetchContentByContentGroupId(long pContentGroupId) {
		return fetch(KEY_CONTENT_GROUP_ID + "=?", String.valueOf(pContentGroupId));
	}

	/**
	 * @return The {@link Content}s of the given content group and type
	 */
	public List<Content> fetchContentByContentGroupIdAndType(long pContentGroupId, ContentType pContentType) {
		return fetch(KEY_CONTENT_GROUP_ID + "=? and " + KEY_TYPE + "=?", String.valueOf(pContentGroupId),
				pContentType.name());
	}

	/**
	 * Every public read goes through here; rows come back sorted by content_id ascending, and no
	 * match gives an empty list, not null.
	 */
	private List<Content> fetch(String pSelection, String... pSelectionArgs) {
		Cursor lCursor = null;
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}
			List<Content> lContents = new ArrayList<Content>();
			lCursor = getDatabase().query(CONTENT_TABLE_V1, null, pSelection, pSelectionArgs, null, null,
					KEY_CONTENT_ID);
			while (lCursor.moveToNext()) {
				lContents.add(cursorToContent(lCursor));
			}
			return lContents;
		} finally {
			if (lCursor != null) {
				// The cursor is closed even when a row fails to convert, for example on an unknown
				// type name.
				lCursor.close();
			}
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	private ContentValues toContentValues(Content pContent) {
		ContentValues lValues = new ContentValues();
		lValues.put(KEY_CONTENT_ID, pContent.getContentId());
		lValues.put(KEY_APPLICATION_ID, pContent.getApplicationId());
		lValues.put(KEY_CONTENT_GROUP_ID, pContent.getContentGroupId());
		lValues.put(KEY_NAME, pContent.getName());
		// The type must be set; a null type throws here before anything is written.
		lValues.put(KEY_TYPE, pContent.getType().name());
		lValues.put(KEY_TAGS, pContent.getTags());
		lValues.put(KEY_TIME_CREATED_MS, pContent.getTimeCreatedMs());
		lValues.put(KEY_TIME_UPDATED_MS, pContent.getTimeUpdatedMs());
		lValues.put(KEY_SIZE_IN_BYTES, pContent.getSizeInBytes());
		lValues.put(KEY_URI, pContent.getUri());
		return lValues;
	}

	private Content cursorToContent(Cursor pCursor) {
		Content lContent = new Content();
		lContent.setContentId(pCursor.getLong(pCursor.getColumnIndex(KEY_CONTENT_ID)));
		lContent.setApplicationId(pCursor.getLong(pCursor.getColumnIndex(KEY_APPLICATION_ID)));
		lContent.setContentGroupId(pCursor.getLong(pCursor.getColumnIndex(KEY_CONTENT_GROUP_ID)));
		lContent.setName(pCursor.getString(pCursor.getColumnIndex(KEY_NAME)));
		// A stored name that is not a ContentType constant throws IllegalArgumentException and
		// ends the whole fetch.
		lContent.setType(ContentType.valueOf(pCursor.getString(pCursor.getColumnIndex(KEY_TYPE))));
		lContent.setTags(pCursor.getString(pCursor.getColumnIndex(KEY_TAGS)));
		lContent.setTimeCreatedMs(pCursor.getLong(pCursor.getColumnIndex(KEY_TIME_CREATED_MS)));
		lContent.setTimeUpdatedMs(pCursor.getLong(pCursor.getColumnIndex(KEY_TIME_UPDATED_MS)));
		lContent.setSizeInBytes(pCursor.getLong(pCursor.getColumnIndex(KEY_SIZE_IN_BYTES)));
		lContent.setUri(pCursor.getString(pCursor.getColumnIndex(KEY_URI)));
		return lContent;
	}
}
