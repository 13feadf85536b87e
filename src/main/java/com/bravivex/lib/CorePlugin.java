package com.bravivex.lib;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Base of the renderer plugins (layout, banner, prayer-time table), with the bitmap helper they
 * share.
 */
public class CorePlugin {

	/**
	 * Returns bm itself when the size already matches. Otherwise it returns a filtered scaled copy
	 * and recycles bm, so callers must drop their reference to bm.
	 */
	protected static Bitmap getResizedBitmap2(Bitmap bm, int newWidth, int newHeight) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		// When the size already matches, bm comes back unrecycled. Callers must compare the result
		// with bm before recycling either.
		if (newWidth == width && newHeight == height)
			return bm;
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
		// createBitmap can return bm itself; recycling it in that case would hand back a dead
		// bitmap.
		if (resizedBitmap != bm)
			bm.recycle();
		return resizedBitmap;
	}
}
