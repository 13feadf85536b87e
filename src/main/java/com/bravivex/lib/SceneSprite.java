/*
 * Keeps a map of textured quads keyed by service id and renders them with OpenGL ES 2.0 in z-order
 * layers, interleaved with TextManager text passes. PrepareDraw copies a BitmapTexture's state
 * into a new or reused TextureObject and turns its normalized rectangle into pixel geometry.
 * replicate_texture clones one entry under another key, and ResetPosition zeroes move_lapse for
 * one group. Draw must run where a GL context is current. It updates each object and hands the
 * visible ones to innerDraw, which uploads their vertex, colour, uv and index arrays and issues
 * one indexed triangle draw using the shader program held in riGraphicTools.sp_Text.
 */
package com.bravivex.lib;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SceneSprite {

	private FloatBuffer vertexBuffer;
	private FloatBuffer colorBuffer;
	private ShortBuffer drawListBuffer;
	private FloatBuffer textureBuffer;
	/**
	 * Entries are visited in HashMap order, which is unspecified, so two sprites with the same
	 * z_order have no fixed order relative to each other.
	 */
	public Map<String,TextureObject> texture_list = Collections.synchronizedMap(new HashMap<String,TextureObject>());
	/**
	 * PrepareDraw multiplies normalized coordinates by these sizes, so they must hold the real
	 * surface size before sprites are prepared.
	 */
	public float mScreenWidth = 320.0f;
	public float mScreenHeight = 320.0f;
	Calendar c = Calendar.getInstance();

	/**
	 * texture_nr is stored on the object and later passed to the sampler uniform as the texture
	 * unit index. t_left..t_top are the texture coordinates handed to convertTextToTriangleInfo.
	 */
	public void PrepareDraw(final int texture_nr, final BitmapTexture texture, final float t_left, final float t_right, final float t_bottom, final float t_top) {
		// The same ServiceID always maps to one TextureObject, so calling this again updates the
		// existing sprite instead of adding a duplicate.
		TextureObject texture_object = texture_list.get(texture.ServiceID);
		if (texture_object==null) {
			texture_object = new TextureObject(texture_nr, mScreenWidth, mScreenHeight);
			texture_object.id = texture.ServiceID;
			texture_list.put(texture_object.id, texture_object);
		}

		// All display fields are overwritten on every call, so the latest BitmapTexture state
		// always wins.
		texture_object.texturenr = texture_nr;
		texture_object.touch_filtered = texture.touch_filtered;
		texture_object.z_order = texture.z_order;

		texture_object.o_x = texture.o_x;
		texture_object.actual_len = texture.actual_len;
		texture_object.o_y = texture.o_y;
		texture_object.s_ww = texture.s_w;
		texture_object.s_hh = texture.s_h;
		texture_object.angle = texture.angle;
		texture_object.display_mode = texture.display_mode;
		texture_object.visible = texture.visible;
		texture_object.max_mode = texture.max_mode;
		texture_object.horz_mirror = texture.horz_mirror;
		texture_object.vert_mirror = texture.vert_mirror;
		texture_object.color2 = texture.color2;
		texture_object.s_width = texture.s_width;
		texture_object.s_height = texture.s_height;

		// Zeroing move_lapse restarts the object's time-based movement from the values just set.
		texture_object.move_lapse = 0;

		float xx, yy, xw, yw;

		// Example: x = 0.25 with mScreenWidth = 320 gives xx = 80, and w = 0.5 gives xw = 160
		// pixels.
		xx = texture.x * mScreenWidth;
		yy = texture.y * mScreenHeight;
		xw = texture.w * mScreenWidth;
		yw = texture.h * mScreenHeight;

		texture_object.convertTextToTriangleInfo(xx, yy, xw, yw, t_left, t_right, t_bottom, t_top, texture.color);
		texture_object.prompted_texture = texture.prompted_texture;

		// Cleared after the geometry is rebuilt. It is left for TextureObject.update to act on.
		texture_object.init = false;
	}

	/**
	 * Uses freshly allocated direct buffers on each call. Client-side vertex arrays need direct,
	 * native-order buffers: 4 bytes per float, 2 per short index.
	 */
	private void innerDraw(final float[] mvpMatrix, final TextureObject  texture_obj) {

		final int mProgram = riGraphicTools.sp_Text;
		GLES20.glUseProgram(mProgram);

		final ByteBuffer ibb = ByteBuffer.allocateDirect(texture_obj.vecs.length * 4);
		ibb.order(ByteOrder.nativeOrder());
		vertexBuffer = ibb.asFloatBuffer();
		vertexBuffer.put(texture_obj.vecs);
		vertexBuffer.position(0);

		final ByteBuffer ibc = ByteBuffer.allocateDirect(texture_obj.colors.length * 4);
		ibc.order(ByteOrder.nativeOrder());
		colorBuffer = ibc.asFloatBuffer();
		colorBuffer.put(texture_obj.colors);
		colorBuffer.position(0);

		final ByteBuffer ibt = ByteBuffer.allocateDirect(texture_obj.uvs.length * 4);
		ibt.order(ByteOrder.nativeOrder());
		textureBuffer = ibt.asFloatBuffer();
		textureBuffer.put(texture_obj.uvs);
		textureBuffer.position(0);

		final ByteBuffer dlb = ByteBuffer.allocateDirect(texture_obj.indices.length * 2);
		dlb.order(ByteOrder.nativeOrder());
		drawListBuffer = dlb.asShortBuffer();
		drawListBuffer.put(texture_obj.indices);
		drawListBuffer.position(0);

		// The attribute and uniform names must match those declared in the sp_Text shader.
		// glGetAttribLocation returns -1 for a name that is not there.
		final int maPositionHandle = GLES20.glGetAttribLocation(mProgram, "vPosition");
		GLES20.glEnableVertexAttribArray(maPositionHandle);
		GLES20.glVertexAttribPointer(maPositionHandle, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);

		final int textureCoordinateHandle = GLES20.glGetAttribLocation(mProgram, "a_texCoord");
		GLES20.glVertexAttribPointer(textureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);

		GLES20.glEnableVertexAttribArray(maPositionHandle);
		GLES20.glEnableVertexAttribArray(textureCoordinateHandle);

		final int mColorHandle = GLES20.glGetAttribLocation(mProgram, "a_Color");
		GLES20.glEnableVertexAttribArray(mColorHandle);
		GLES20.glVertexAttribPointer(mColorHandle, 4, GLES20.GL_FLOAT, false, 0, colorBuffer);

		final int mtrxhandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
		GLES20.glUniformMatrix4fv(mtrxhandle, 1, false, mvpMatrix, 0);

		final int mSamplerLoc = GLES20.glGetUniformLocation(mProgram, "s_texture");
		// A sampler uniform takes a texture unit index. The texture must already be bound on unit
		// texturenr for the right image to show.
		GLES20.glUniform1i(mSamplerLoc, texture_obj.texturenr);
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, texture_obj.indices.length, GLES20.GL_UNSIGNED_SHORT, drawListBuffer);

		// Attributes are disabled again so that TextManager's passes, which draw in between, start
		// from a clean state.
		GLES20.glDisableVertexAttribArray(maPositionHandle);
		GLES20.glDisableVertexAttribArray(textureCoordinateHandle);
		GLES20.glDisableVertexAttribArray(mColorHandle);

	}

	/**
	 * Zeroes move_lapse only on entries whose prompted_texture flag equals the argument, leaving
	 * the other group untouched.
	 */
	public void ResetPosition(boolean prompted_texture) {
		Iterator it = texture_list.keySet().iterator();
		while (it.hasNext()) {
			String key = (String)it.next();
			TextureObject texture_obj = texture_list.get(key);
			if (texture_obj.prompted_texture == prompted_texture) texture_obj.move_lapse = 0;
		}
	}

	/**
	 * Returns null when from is unknown. Otherwise it creates or reuses the entry under to, copies
	 * the position, size, colour and layer, and forces the result visible, unmirrored, not
	 * touch-filtered and with animation disabled.
	 */
	public TextureObject replicate_texture(String from, String to) {
		TextureObject texture_obj = texture_list.get(from);
		if (texture_obj != null) {
			TextureObject new_texture_obj = texture_list.get(to);
			if (new_texture_obj==null) {
				new_texture_obj = new TextureObject(texture_obj.texturenr, texture_obj.mScreenWidth, texture_obj.mScreenHeight);
				new_texture_obj.id = to;
				texture_list.put(new_texture_obj.id, new_texture_obj);
			}
			new_texture_obj.texturenr = texture_obj.texturenr;
			new_texture_obj.touch_filtered = false;
			new_texture_obj.z_order = texture_obj.z_order;

			new_texture_obj.s_x = texture_obj.s_x;
			new_texture_obj.s_y = texture_obj.s_y;
			new_texture_obj.s_w = texture_obj.s_w;
			new_texture_obj.s_h = texture_obj.s_h;
			new_texture_obj.enabled_animate_angle = false;
			new_texture_obj.mScreenHeight = texture_obj.mScreenHeight;
			new_texture_obj.mScreenWidth = texture_obj.mScreenWidth;
			new_texture_obj.visible = true;
			new_texture_obj.horz_mirror = false;
			new_texture_obj.vert_mirror = false;
			new_texture_obj.color2 = texture_obj.color2;
			new_texture_obj.s_width = texture_obj.s_width;
			new_texture_obj.s_height = texture_obj.s_height;
			// Unlike PrepareDraw, which starts move_lapse at 0, the copy starts at the source's
			// max_move_lapse.
			new_texture_obj.move_lapse = texture_obj.max_move_lapse;
			new_texture_obj.color = texture_obj.color;
			new_texture_obj.disable_animate = true;
			return new_texture_obj;
		}
		return null;
	}

	/**
	 * Draws in fixed back-to-front passes. Sprites with z_order up to -5 go first, then -4 and -3.
	 * From -2 on, each layer's text pass (TextManager.PrepareDraw/Draw with that order) comes just
	 * before its sprites. Sprites above 6 follow text layer 7, and text layer 8 is drawn last.
	 */
	public void Draw(float[] mvpMatrix, long lapse, long last_touch_gesture, boolean landscape, TextManager text_manager) {
		// Milliseconds become seconds for update and the text passes: 1500 becomes 1.5f.
		float last_touch_gesture_fps = (float)last_touch_gesture / 1000.0f;

		//draw background is -5
		Iterator it = texture_list.keySet().iterator();
		while (it.hasNext()) {
			String key = (String)it.next();
			TextureObject texture_obj = texture_list.get(key);
			// Objects flagged calc_when_invisible still get update() so their state keeps
			// advancing. The visible check after the update then skips drawing them, and it also
			// catches an object that update just hid.
			if (texture_obj.visible || texture_obj.calc_when_invisible) {
				// Uses <= so every order below -4 lands in this first background pass.
				if (texture_obj.z_order <= -5) {
					texture_obj.update(lapse, last_touch_gesture_fps);
					if (!texture_obj.visible) continue;
					innerDraw(mvpMatrix, texture_obj);
				}
			}
		}
		//draw game interface is -4
		it = texture_list.keySet().iterator();
		while (it.hasNext()) {
			String key = (String)it.next();
			TextureObject texture_obj = texture_list.get(key);
			if (texture_obj.visible || texture_obj.calc_when_invisible) {
				if (texture_obj.z_order == -4) {
					texture_obj.update(lapse, last_touch_gesture_fps);
					if (!texture_obj.visible) continue;
					innerDraw(mvpMatrix, texture_obj);
				}
			}
		}

		//draw interface utama is -3
		it = texture_list.keySet().iterator();
		while (it.hasNext()) {
			String key = (String)it.next();
			TextureObject texture_obj = texture_list.get(key);
			if (texture_obj.visible || texture_obj.calc_when_invisible) {
				if (texture_obj.z_order == -3) {
					texture_obj.update(lapse, last_touch_gesture_fps);
					if (!texture_obj.visible) continue;
					innerDraw(mvpMatrix, texture_obj);
				}
			}
		}
		//draw popup interface is -2
		text_manager._mutex.lock();
		text_manager.PrepareDraw(last_touch_gesture_fps, -2);
		text_manager._mutex.unlock();
		text_manager.Draw(mvpMatrix);

		it = texture_list.keySet().iterator();
		while (it.hasNext()) {
			String key = (String)it.next();
			TextureObject texture_obj = texture_list.get(key);
			if (texture_obj.visible || texture_obj.calc_when_invisible) {
				if (texture_obj.z_order == -2) {
					texture_obj.update(lapse, last_touch_gesture_fps);
					if (!texture_obj.visible) continue;
					innerDraw(mvpMatrix, texture_obj);
				}
			}
		}
		//draw popup2 interface is -1
		text_manager.PrepareDraw(last_touch_gesture_fps, -1);
		text_manager.Draw(mvpMatrix);

		it = texture_list.keySet().iterator();
		while (it.hasNext()) {
			String key = (String)it.next();
			TextureObject texture_obj = texture_list.get(key);
			if (texture_obj.visible || texture_obj.calc_when_invisible) {
				if (texture_obj.z_order == -1) {
					texture_obj.update(lapse, last_touch_gesture_fps);
					if (!texture_obj.visible) continue;
					innerDraw(mvpMatrix, texture_obj);
				}
			}
		}

		text_manager.PrepareDraw(last_touch_gesture_fps, 0);
		text_manager.Draw(mvpMatrix);

		it = texture_list.keySet().iterator();
		while (it.hasNext()) {
			String key = (String)it.next();
			TextureObject texture_obj = texture_list.get(key);
			if (texture_obj.visible || texture_obj.calc_when_invisible) {
				if (texture_obj.z_order == 0) {
					texture_obj.update(lapse, last_touch_gesture_fps);
					if (!texture_obj.visible) continue;
					innerDraw(mvpMatrix, texture_obj);
				}
			}
		}
		text_manager.PrepareDraw(last_touch_gesture_fps, 1);
		text_manager.Draw(mvpMatrix);

		it = texture_list.keySet().iterator();
		while (it.hasNext()) {
			String key = (String)it.next();
			TextureObject texture_obj = texture_list.get(key);
			if (texture_obj.visible || texture_obj.calc_when_invisible) {
				if (texture_obj.z_order == 1) {
					texture_obj.update(lapse, last_touch_gesture_fps);
					if (!texture_obj.visible) continue;
					innerDraw(mvpMatrix, texture_obj);
				}
			}
		}
		text_manager.PrepareDraw(last_touch_gesture_fps, 2);
		text_manager.Draw(mvpMatrix);

		it = texture_list.keySet().iterator();
		while (it.hasNext()) {
			String key = (String)it.next();
			TextureObject texture_obj = texture_list.get(key);
			if (texture_obj.visible || texture_obj.calc_when_invisible) {
				if (texture_obj.z_order == 2) {
					texture_obj.update(lapse, last_touch_gesture_fps);
					if (!texture_obj.visible) continue;
					innerDraw(mvpMatrix, texture_obj);
				}
			}
		}
		text_manager.PrepareDraw(last_touch_gesture_fps, 3);
		text_manager.Draw(mvpMatrix);

		it = texture_list.keySet().iterator();
		while (it.hasNext()) {
			String key = (String)it.next();
			TextureObject texture_obj = texture_list.get(key);
			if (texture_obj.visible || texture_obj.calc_when_invisible) {
				if (texture_obj.z_order == 3) {
					texture_obj.update(lapse, last_touch_gesture_fps);
					if (!texture_obj.visible) continue;
					innerDraw(mvpMatrix, texture_obj);
				}
			}
		}
		text_manager.PrepareDraw(last_touch_gesture_fps, 4);
		text_manager.Draw(mvpMatrix);

		it = texture_list.keySet().iterator();
		while (it.hasNext()) {
			String key = (String)it.next();
			TextureObject texture_obj = texture_list.get(key);
			if (texture_obj.visible || texture_obj.calc_when_invisible) {
				if (texture_obj.z_order == 4) {
					texture_obj.update(lapse, last_touch_gesture_fps);
					if (!texture_obj.visible) continue;
					innerDraw(mvpMatrix, texture_obj);
				}
			}
		}
		text_manager.PrepareDraw(last_touch_gesture_fps, 5);
		text_manager.Draw(mvpMatrix);

		it = texture_list.keySet().iterator();
		while (it.hasNext()) {
			String key = (String)it.next();
			TextureObject texture_obj = texture_list.get(key);
			if (texture_obj.visible || texture_obj.calc_when_invisible) {
				if (texture_obj.z_order == 5) {
					texture_obj.update(lapse, last_touch_gesture_fps);
					if (!texture_obj.visible) continue;
					innerDraw(mvpMatrix, texture_obj);
				}
			}
		}

		text_manager.PrepareDraw(last_touch_gesture_fps, 6);
		text_manager.Draw(mvpMatrix);

		it = texture_list.keySet().iterator();
		while (it.hasNext()) {
			String key = (String)it.next();
			TextureObject texture_obj = texture_list.get(key);
			if (texture_obj.visible || texture_obj.calc_when_invisible) {
				if (texture_obj.z_order == 6) {
					texture_obj.update(lapse, last_touch_gesture_fps);
					if (!texture_obj.visible) continue;
					innerDraw(mvpMatrix, texture_obj);
				}
			}
		}

		text_manager.PrepareDraw(last_touch_gesture_fps, 7);
		text_manager.Draw(mvpMatrix);

		//draw interface above text is anything above 6
		it = texture_list.keySet().iterator();
		while (it.hasNext()) {
			String key = (String)it.next();
			TextureObject texture_obj = texture_list.get(key);
			if (texture_obj.visible || texture_obj.calc_when_invisible) {
				// Everything above 6 shares this one pass, drawn after text layer 7 and before
				// text layer 8.
				if (texture_obj.z_order > 6) {
					texture_obj.update(lapse, last_touch_gesture_fps);
					if (!texture_obj.visible) continue;
					innerDraw(mvpMatrix, texture_obj);
				}
			}
		}

		text_manager.PrepareDraw(last_touch_gesture_fps, 8);
		text_manager.Draw(mvpMatrix);
	}

	/**
	 * Stored for callers through the getter and setter. Nothing in this class reads it.
	 */
	private float uniformscale;

	public float getUniformscale() {
		return uniformscale;
	}

	public void setUniformscale(float uniformscale) {
		this.uniformscale = uniformscale;
	}

}
