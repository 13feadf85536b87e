package com.bravivex.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Base of the renderers. Android's GL thread calls the three Renderer methods. Each frame runs
 * the subclass logic (child_update), turns the BitmapTexture requests queued in bitmap_list into
 * GL textures and sprites, and draws the sprite scene with the text layers. Drawing is in screen
 * pixels, origin at the bottom left, y up. Every texture is bound to its own texture unit, which
 * is the texturenr the sprites sample.
 */
public abstract class GLRenderer implements GLSurfaceView.Renderer {

	public Context mContext;
	public float mScreenWidth = 0.0f;
	public float mScreenHeight = 0.0f;
	/** Built by the subclass when it makes its font atlas. */
	public TextManager tm = null;
	public SceneSprite sceneSprite = null;
	public boolean tm_created = false;
	/** Set when tm must be pointed at a newly loaded atlas (done by the subclass's Draw). */
	public boolean texture_reinit = false;
	/** init_texture has run for the current surface. */
	public boolean initialized = false;
	public boolean action_pointer = false;
	public boolean need_restart = false;
	public int mode = 0;
	/** BitmapTexture requests waiting for the GL thread; added to under _mutex. */
	public List<TextureObject> bitmap_list = Collections.synchronizedList(new ArrayList<TextureObject>());
	/** Texture unit of each loaded texture, by the filename of its request. */
	public Map<String, Integer> file_list = Collections.synchronizedMap(new HashMap<String, Integer>());
	/** Guards bitmap_list, the sprite table and the text table; also the text manager's lock. */
	public Lock _mutex = new ReentrantLock();
	/** The UI thread's handler for PostMessage; nothing is sent while it is null. */
	public Handler mMsgHandler = null;

	private String tag = "glRenderer";
	private final float[] mtrxProjection = new float[16];
	private final float[] mtrxView = new float[16];
	private final float[] mtrxProjectionAndView = new float[16];
	/**
	 * -1 marks that no frame has been drawn yet, so the first elapsed is 0.
	 */
	private long last_frame = -1;
	/** GL texture name and pixel size of the texture on each unit. */
	private final Map<Integer, Integer> texture_names = new HashMap<Integer, Integer>();
	private final Map<Integer, float[]> texture_sizes = new HashMap<Integer, float[]>();
	/** Units given back by save_textureid, used before new ones. */
	private final List<Integer> free_units = new ArrayList<Integer>();
	private int next_unit = 0;

	/** Keeps the context; the two flags are not used. */
	public GLRenderer(Context context, boolean flag1, boolean flag2) {
		mContext = context;
	}

	/** Builds all textures for a new surface. */
	public abstract void init_texture();

	/** Called after a surface change, before surface_changed. */
	protected abstract void reset_param();

	protected abstract void surface_changed();

	/** Per-frame logic; total is the wall clock and elapsed the frame time, both in ms. */
	protected abstract void child_update(long total, long elapsed);

	/** Per-frame hook run after the queued textures are loaded and before the scene is drawn. */
	public abstract void Draw(float[] matrix, long total, long elapsed);

	public abstract void onPause();

	protected abstract void reloadsettings();

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		// With depth testing off, draw order alone decides what lies on top; blending mixes each
		// layer by its alpha.
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		int vertexShader = riGraphicTools.loadShader(GLES20.GL_VERTEX_SHADER, riGraphicTools.vs_Text);
		int fragmentShader = riGraphicTools.loadShader(GLES20.GL_FRAGMENT_SHADER, riGraphicTools.fs_Text);
		riGraphicTools.sp_Text = GLES20.glCreateProgram();
		GLES20.glAttachShader(riGraphicTools.sp_Text, vertexShader);
		GLES20.glAttachShader(riGraphicTools.sp_Text, fragmentShader);
		GLES20.glLinkProgram(riGraphicTools.sp_Text);

		// A new context holds none of the old textures, so the units and sprites start afresh.
		texture_names.clear();
		texture_sizes.clear();
		free_units.clear();
		next_unit = 0;
		file_list.clear();
		sceneSprite = new SceneSprite();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
		mScreenWidth = width;
		mScreenHeight = height;
		// GLSurfaceView calls onSurfaceCreated before this, so sceneSprite already exists.
		sceneSprite.mScreenWidth = mScreenWidth;
		sceneSprite.mScreenHeight = mScreenHeight;

		// One unit per pixel, origin at the bottom left; the camera sits at z 1 so sprites (z 0)
		// and glyphs (z 0.99) are both in front of it.
		Matrix.orthoM(mtrxProjection, 0, 0.0f, mScreenWidth, 0.0f, mScreenHeight, 0, 50);
		Matrix.setLookAtM(mtrxView, 0, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1.0f, 0.0f);
		Matrix.multiplyMM(mtrxProjectionAndView, 0, mtrxProjection, 0, mtrxView, 0);

		reset_param();
		surface_changed();
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		long total = System.currentTimeMillis();
		long elapsed = (last_frame < 0) ? 0 : total - last_frame;
		last_frame = total;

		if (!initialized) {
			init_texture();
			initialized = true;
		}
		// Set every frame, because the subclass may replace tm, so the text manager and the sprite
		// queue share one lock.
		if (tm != null)
			tm._mutex = _mutex;

		// child_update runs first so requests it queues are loaded this frame, before anything is
		// drawn.
		child_update(total, elapsed);
		load_textures();

		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		Draw(mtrxProjectionAndView, total, elapsed);
		// The sprite scene is drawn only once a text manager exists; the boolean is true in
		// landscape.
		if (tm != null)
			sceneSprite.Draw(mtrxProjectionAndView, total, elapsed, mScreenWidth >= mScreenHeight, tm);
	}

	public void PostMessage(int what) {
		if (mMsgHandler == null)
			return;
		mMsgHandler.sendEmptyMessage(what);
	}

	public void PostMessage(int what, Object obj, int arg1) {
		if (mMsgHandler == null)
			return;
		// obtainMessage takes a Message from the shared pool instead of allocating one.
		Message msg = mMsgHandler.obtainMessage(what, obj);
		msg.arg1 = arg1;
		mMsgHandler.sendMessage(msg);
	}

	/**
	 * Gives back the unit of a removed pixel carrier; textures loaded on it count as unloaded.
	 * Called under _mutex.
	 */
	public void save_textureid(int texturenr) {
		// Filenames are dropped first, so a later request for one of them loads it anew instead of
		// reading whatever the reused unit then holds.
		release_filenames(texturenr);
		// The unit's GL name stays in texture_names and is reused by the next upload to this unit.
		free_units.add(texturenr);
	}

	/**
	 * Registers every queued request as a sprite of sceneSprite. A request with a bitmap loads it
	 * under its filename (into the unit that filename, or else its ServiceID, already has); one
	 * without uses the texture loaded under its filename, or loads the file of that name from the
	 * external folder (always, when forced_texture is set). A source rectangle of zero size means
	 * the whole texture.
	 */
	private void load_textures() {
		// The lock is held for the whole queue, file decoding and uploads included, so threads
		// adding requests wait meanwhile.
		_mutex.lock();
		while (bitmap_list.size() > 0) {
			// remove(0) takes requests in the order they were queued.
			BitmapTexture texture = (BitmapTexture) bitmap_list.remove(0);
			int texturenr = get_texture(texture);
			// A request with no texture is dropped, not kept for a later frame.
			if (texturenr < 0)
				continue;
			float[] size = texture_sizes.get(texturenr);
			texture.s_width = size[0];
			texture.s_height = size[1];
			// Example: for a 512x256 texture with s_x 128, s_y 0, s_w 64 and s_h 64, the texture
			// coordinates run from 0.25 to 0.375 across and from 0 to 0.25 down.
			if (texture.s_w == 0 && texture.s_h == 0) {
				texture.s_w = size[0];
				texture.s_h = size[1];
			}
			// SceneSprite names these t_left, t_right, t_bottom, t_top, but passes them on to
			// convertTextToTriangleInfo, which takes left, top, right, bottom.
			sceneSprite.PrepareDraw(texturenr, texture, texture.s_x / size[0], texture.s_y / size[1],
					(texture.s_x + texture.s_w) / size[0], (texture.s_y + texture.s_h) / size[1]);
		}
		_mutex.unlock();
	}

	private int get_texture(BitmapTexture texture) {
		Integer texturenr = file_list.get(texture.filename);
		if (texture.bmp != null) {
			if (texturenr == null) {
				// A new bitmap for a service that already has a sprite reuses that sprite's unit,
				// replacing its pixels in place. Filenames mapped to that unit are released, since
				// they would now point at the new pixels.
				TextureObject old = sceneSprite.texture_list.get(texture.ServiceID);
				if (old != null) {
					texturenr = old.texturenr;
					release_filenames(texturenr);
				} else {
					texturenr = new_unit();
				}
			}
			// A bitmap is uploaded every time, even under a known filename, so the same filename
			// can carry updated pixels.
			upload(texturenr, texture.bmp);
		} else if (texturenr == null || texture.forced_texture) {
			// forced_texture reads the file again, so an atlas written anew replaces the old one.
			File file = new File(BravivexApplication.get_external_path(), texture.filename);
			Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
			// When the file cannot be decoded but the filename already has a unit, the old texture
			// is kept.
			if (bmp == null) {
				if (texturenr == null) {
					Log.d(tag, "no texture for " + texture.ServiceID + ": " + file.getAbsolutePath());
					return -1;
				}
			} else {
				if (texturenr == null)
					texturenr = new_unit();
				upload(texturenr, bmp);
				// GL holds its own copy after texImage2D, so the decoded file is recycled. A
				// request's own bmp is not recycled here.
				bmp.recycle();
			}
		}
		file_list.put(texture.filename, texturenr);
		return texturenr;
	}

	private int new_unit() {
		// Units given back are reused, oldest first, before a new number is taken.
		if (free_units.size() > 0)
			return free_units.remove(0);
		return next_unit++;
	}

	private void release_filenames(int texturenr) {
		// Iterating a synchronizedMap's view must be done while holding the map's own lock.
		synchronized (file_list) {
			Iterator<Integer> it = file_list.values().iterator();
			while (it.hasNext()) {
				if (it.next() == texturenr)
					it.remove();
			}
		}
	}

	private void upload(int texturenr, Bitmap bmp) {
		Integer name = texture_names.get(texturenr);
		// One GL name per unit, generated once per context. A reused unit overwrites its texture
		// instead of generating a new name.
		if (name == null) {
			int[] ids = new int[1];
			GLES20.glGenTextures(1, ids, 0);
			name = ids[0];
			texture_names.put(texturenr, name);
		}
		// The texture stays bound on its own unit, so sprites sample it by unit number with no
		// rebind at draw time.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + texturenr);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, name);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		// OpenGL ES 2.0 samples non-power-of-two textures only with CLAMP_TO_EDGE and no mipmap
		// filter.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0);
		// Kept for turning source rectangles into texture coordinates in load_textures.
		texture_sizes.put(texturenr, new float[]{bmp.getWidth(), bmp.getHeight()});
	}

	/** A new w x h bitmap holding the region of src at x, y. */
	protected Bitmap getBitmapAt(Bitmap src, int x, int y, int w, int h) {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// A negative offset moves the wanted region to the origin; any part outside src stays
		// transparent.
		new Canvas(bitmap).drawBitmap(src, -x, -y, null);
		return bitmap;
	}

	/**
	 * Returns bm itself when the size already matches. Otherwise it returns a filtered scaled copy
	 * and recycles bm, so callers must drop their reference to bm.
	 */
	protected Bitmap getResizedBitmap2(Bitmap bm, int newWidth, int newHeight) {
		return CorePlugin.getResizedBitmap2(bm, newWidth, newHeight);
	}

	/**
	 * Decode sample factor from the shorter side, rounded; 1 when the image already fits.
	 */
	protected int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// options come from a bounds-only decode. Example: 1000x600 for 400x400 gives round(600 /
		// 400) = 2; 1920x1080 for 640x360 gives 3.
		final int height = options.outHeight;
		final int width = options.outWidth;
		if ((height > reqHeight) || (width > reqWidth)) {
			if (width > height) {
				return Math.round((float) height / (float) reqHeight);
			} else {
				return Math.round((float) width / (float) reqWidth);
			}
		}
		return 1;
	}

	/** 400 px shading laid over the large clock dial. */
	protected Bitmap get_large_circle_3d() {
		return circle_3d(400);
	}

	/** 150 px shading laid over the small clock dial. */
	protected Bitmap get_circle_3d() {
		return circle_3d(150);
	}

	/**
	 * A transparent disc that darkens toward its rim, with a light edge at the upper left, so
	 * the dial under it looks domed.
	 */
	private Bitmap circle_3d(int size) {
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		float radius = size / 2.0f;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Clear out to 82% of the radius, then darkening to alpha 110 at the rim; for size 400 the
		// clear part reaches radius 164 of 200.
		paint.setShader(new RadialGradient(radius, radius, radius,
				new int[]{Color.argb(0, 0, 0, 0), Color.argb(0, 0, 0, 0), Color.argb(110, 0, 0, 0)},
				new float[]{0.0f, 0.82f, 1.0f}, Shader.TileMode.CLAMP));
		canvas.drawCircle(radius, radius, radius, paint);
		// Bright at the top left (alpha 150), fading to clear at the bottom right.
		paint.setShader(new LinearGradient(0, 0, size, size, Color.argb(150, 255, 255, 255),
				Color.argb(0, 255, 255, 255), Shader.TileMode.CLAMP));
		paint.setStyle(Paint.Style.STROKE);
		// The circle is inset by half the stroke width, so the stroke's outer edge meets the rim;
		// for size 400 the width is 8 and the radius 196.
		paint.setStrokeWidth(size / 50.0f);
		canvas.drawCircle(radius, radius, radius - size / 100.0f, paint);
		return bitmap;
	}
}
