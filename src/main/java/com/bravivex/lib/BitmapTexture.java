package com.bravivex.lib;

import android.graphics.Bitmap;

/**
 * A texture request queued in GLRenderer.bitmap_list. With bmp set it carries the pixels that are
 * loaded under filename; without it, it shows a region of the texture already loaded under the
 * same filename. The GL thread turns it into the sprite ServiceID of SceneSprite.
 */
public class BitmapTexture extends TextureObject {

	public Bitmap bmp;
	public boolean reinit = false;
	public boolean with_filter = false;
	/** Plugin that owns the registered sprite (the banner core for banners). */
	public CorePlugin corePlugin = null;

	public BitmapTexture(Bitmap bmp, String filename) {
		super(-1, 0.0f, 0.0f);
		this.bmp = bmp;
		// The filename is the texture key: a request without bmp reuses the texture already loaded
		// under it.
		this.filename = filename;
	}
}
