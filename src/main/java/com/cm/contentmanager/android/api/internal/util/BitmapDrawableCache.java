package com.cm.contentmanager.android.api.internal.util;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * In-memory bitmap cache keyed by string. Soft references let the garbage collector reclaim the
 * bitmaps when memory runs short.
 */
public class BitmapDrawableCache {

	private static BitmapDrawableCache mBitmapDrawableCache;

	private final Map<String, SoftReference<Bitmap>> mCache = new HashMap<String, SoftReference<Bitmap>>();

	/**
	 * @return The cache shared by the library
	 */
	public static synchronized BitmapDrawableCache getInstance() {
		if (mBitmapDrawableCache == null) {
			mBitmapDrawableCache = new BitmapDrawableCache();
		}
		return mBitmapDrawableCache;
	}

	/**
	 * @return The cached bitmap, or null on a miss
	 */
	public synchronized Bitmap get(String pKey) {
		SoftReference<Bitmap> lReference = mCache.get(pKey);
		return lReference == null ? null : lReference.get();
	}

	/**
	 * Caches the bitmap under the key; a null bitmap removes the entry.
	 */
	public synchronized void put(String pKey, Bitmap pBitmap) {
		if (pBitmap == null) {
			mCache.remove(pKey);
		} else {
			mCache.put(pKey, new SoftReference<Bitmap>(pBitmap));
		}
	}
}
