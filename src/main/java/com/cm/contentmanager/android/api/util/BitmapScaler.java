package com.cm.contentmanager.android.api.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Decodes an image file scaled to a given width, keeping its aspect ratio.
 */
public class BitmapScaler {

	private Bitmap mScaled;

	/**
	 * @param pFile The image file
	 * @param pWidth The width to scale the image to
	 * @throws IOException When the file cannot be read or decoded
	 */
	public BitmapScaler(File pFile, int pWidth) throws IOException {
		if (!pFile.isFile() || !pFile.canRead()) {
			throw new FileNotFoundException("Unable to read " + pFile.getAbsolutePath());
		}
		BitmapFactory.Options lOptions = new BitmapFactory.Options();
		lOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(pFile.getAbsolutePath(), lOptions);
		// Decode at the largest power-of-two reduction that stays at least as wide as the target
		int lSampleSize = 1;
		while (lOptions.outWidth / (lSampleSize * 2) >= pWidth) {
			lSampleSize *= 2;
		}
		lOptions = new BitmapFactory.Options();
		lOptions.inSampleSize = lSampleSize;
		Bitmap lBitmap = BitmapFactory.decodeFile(pFile.getAbsolutePath(), lOptions);
		if (lBitmap == null || lBitmap.getWidth() == 0) {
			throw new IOException("Unable to decode " + pFile.getAbsolutePath());
		}
		int lHeight = Math.max(1, Math.round((float) lBitmap.getHeight() * pWidth / lBitmap.getWidth()));
		mScaled = Bitmap.createScaledBitmap(lBitmap, pWidth, lHeight, true);
	}

	/**
	 * @return The scaled image
	 */
	public Bitmap getScaled() {
		return mScaled;
	}
}
