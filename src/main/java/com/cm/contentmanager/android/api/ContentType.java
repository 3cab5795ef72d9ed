package com.cm.contentmanager.android.api;

/**
 * The types of {@link Content} the library manages.
 */
public enum ContentType {
	IMAGE, VIDEO
}
