package com.bravivex.lib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Canvas helpers for clock faces and tiles. Each returns a new bitmap and leaves the input to
 * the caller.
 */
public class GLClockDesign {

	/** The bitmap with its corners rounded to radius pixels (0 gives a plain copy). */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
		// The output is always ARGB_8888 so the cut-away corners can be transparent, whatever the
		// input's config.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// The rounded rectangle is drawn first as a mask. With SRC_IN the bitmap then shows only
		// where the mask has alpha, with an anti-aliased edge.
		canvas.drawRoundRect(rect, pixels, pixels, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return output;
	}

	/**
	 * A size x size disc cut from the centred square of the bitmap, scaled to fit.
	 */
	public static Bitmap getCirclularBitmap(Bitmap bitmap, int size) {
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setFilterBitmap(true);
		// The disc is drawn first as the mask that SRC_IN keeps.
		canvas.drawCircle(size / 2.0f, size / 2.0f, size / 2.0f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// The centred square of the shorter side. For a 300x200 bitmap side is 200, left 50 and
		// top 0, so the middle 200x200 is scaled into the disc.
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		int left = (bitmap.getWidth() - side) / 2;
		int top = (bitmap.getHeight() - side) / 2;
		canvas.drawBitmap(bitmap, new Rect(left, top, left + side, top + side), new Rect(0, 0, size, size), paint);
		return output;
	}

	/** The disc inscribed in the bitmap, at its own scale. */
	public static Bitmap getCirclularBitmap(Bitmap bitmap) {
		return getCirclularBitmap(bitmap, Math.min(bitmap.getWidth(), bitmap.getHeight()));
	}

	/** A filtered copy scaled to w x h. */
	public static Bitmap getResizedBitmap(Bitmap bitmap, int w, int h) {
		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setFilterBitmap(true);
		// A null source rectangle draws the whole bitmap into w x h.
		new Canvas(output).drawBitmap(bitmap, null, new Rect(0, 0, w, h), paint);
		return output;
	}
}
