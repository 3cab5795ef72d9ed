package com.cm.contentmanager.android.api;

/**
 * The target dimensions of an image thumbnail: micro (96 x 96), mini (512 x 384), or the full
 * size, which is the original image and gives no thumbnail.
 */
public enum ThumbnailTypeImage {
	THUMBNAIL_MICRO_KIND, THUMBNAIL_MINI_KIND, THUMBNAIL_FULL_SIZE_KIND
}
