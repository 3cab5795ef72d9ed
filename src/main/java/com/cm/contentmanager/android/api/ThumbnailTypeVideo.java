package com.cm.contentmanager.android.api;

import android.provider.MediaStore;

/**
 * The target dimensions of a video thumbnail.
 */
public enum ThumbnailTypeVideo {
	THUMBNAIL_MICRO_KIND(MediaStore.Video.Thumbnails.MICRO_KIND), THUMBNAIL_MINI_KIND(MediaStore.Video.Thumbnails.MINI_KIND);

	private int mType;

	private ThumbnailTypeVideo(int pType) {
		mType = pType;
	}

	/**
	 * @return The MediaStore kind that ThumbnailUtils.createVideoThumbnail takes
	 */
	public int getType() {
		return mType;
	}
}
