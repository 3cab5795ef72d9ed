package com.cm.contentmanager.android.api;

import android.net.Uri;

import java.io.File;

/**
 * A content item held on the device: its meta data, and the file and {@link Uri} of its creative.
 */
public class Content {

	private long mId;
	private long mApplicationId;
	private long mContentGroupId;
	private String mName;
	private long mTimeCreatedMs;
	private long mTimeUpdatedMs;
	private ContentType mType;
	private File mFile;
	private Uri mUri;

	public long getId() {
		return mId;
	}

	public void setId(long pId) {
		mId = pId;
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

	public ContentType getType() {
		return mType;
	}

	public void setType(ContentType pType) {
		mType = pType;
	}

	/**
	 * @return The creative's file on external storage
	 */
	public File getFile() {
		return mFile;
	}

	public void setFile(File pFile) {
		mFile = pFile;
	}

	/**
	 * @return The creative's file as a {@link Uri}
	 */
	public Uri getUri() {
		return mUri;
	}

	public void setUri(Uri pUri) {
		mUri = pUri;
	}

	@Override
	public String toString() {
		return mId + " " + mType + " " + mName;
	}
}
