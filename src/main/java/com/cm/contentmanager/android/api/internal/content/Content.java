/*
 * Carries one content item between the content server's JSON list, the SQLite table and the
 * downloader. ContentService fills it from JSON, and ContentDbAdapter maps each field to a column.
 * The content id doubles as the creative's file name on storage.
 */
package com.cm.contentmanager.android.api.internal.content;

import com.cm.contentmanager.android.api.ContentType;

import java.io.Serializable;

/**
 * One content item as the content server sends it and the database holds it.
 */
public class Content implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * This is the table's primary key, and String.valueOf of it names the creative file, with a
	 * .part suffix during download.
	 */
	private long mContentId;
	private long mApplicationId;
	private long mContentGroupId;
	private String mName;
	private ContentType mType;
	/**
	 * Tags are joined by commas with no surrounding comma; fetchContentsByTag adds commas around
	 * them so only whole tags match.
	 */
	private String mTags;
	private long mTimeCreatedMs;
	/**
	 * ContentService compares only this value against the stored row to decide whether a content
	 * changed and must be downloaded again.
	 */
	private long mTimeUpdatedMs;
	/**
	 * This size is checked against usable storage before a download; it is 0 when the server sends
	 * none.
	 */
	private long mSizeInBytes;
	// The URL the creative is downloaded from
	private String mUri;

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

	public String getName() {
		return mName;
	}

	public void setName(String pName) {
		mName = pName;
	}

	public ContentType getType() {
		return mType;
	}

	public void setType(ContentType pType) {
		mType = pType;
	}

	/**
	 * @return The tags, separated by commas
	 */
	public String getTags() {
		return mTags;
	}

	public void setTags(String pTags) {
		mTags = pTags;
	}

	public long getTimeCreatedMs() {
		return mTimeCreatedMs;
	}

	public void setTimeCreatedMs(long pTimeCreatedMs) {
		mTimeCreatedMs = pTimeCreatedMs;
	}

	public long getTimeUpdatedMs() {
		return mTimeUpdatedMs;
	}

	public void setTimeUpdatedMs(long pTimeUpdatedMs) {
		mTimeUpdatedMs = pTimeUpdatedMs;
	}

	public long getSizeInBytes() {
		return mSizeInBytes;
	}

	public void setSizeInBytes(long pSizeInBytes) {
		mSizeInBytes = pSizeInBytes;
	}

	/**
	 * @return The URL the creative is downloaded from
	 */
	public String getUri() {
		return mUri;
	}

	public void setUri(String pUri) {
		mUri = pUri;
	}
}
