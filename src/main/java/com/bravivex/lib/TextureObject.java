package com.bravivex.lib;

/**
 * One textured quad of the sprite scene, kept in SceneSprite.texture_list under its id. The same
 * fields also describe a texture before it is registered (see BitmapTexture): there s_x, s_y,
 * s_w, s_h are a source rectangle in texture pixels (x, y, width, height) and x, y, w, h the
 * destination in screen fractions. Once registered, s_x, s_y, s_w, s_h hold the texture
 * coordinates left, top, right, bottom (0..1) and x, y, w, h the destination in pixels, y up.
 * A registered quad moves from xx, yy, ww, hh to x, y, w, h, turns from animated_angle to angle
 * and fades from alpha_color_value to color[3], all over max_move_lapse seconds.
 */
public class TextureObject {

	public String id = "";
	public String ServiceID = "";
	public String filename = "";

	public int mode = 0;
	public int texture_index = 0;
	public boolean resource_file = false;
	public boolean replace_texture = false;
	public boolean reload = false;
	public boolean forced_texture = false;
	public boolean touch_filtered = false;

	public boolean visible = false;
	/** Updated by SceneSprite.Draw even while invisible. */
	public boolean calc_when_invisible = false;
	/** Draw band: -5 and below first, then -4 to 6, then everything above 6. */
	public int z_order = 0;

	/** RGBA 0..1; color2, when set, is the colour of the right-hand edge. */
	public float[] color = {1.0f, 1.0f, 1.0f, 1.0f};
	public float[] color2 = null;

	public float s_x = 0.0f;
	public float s_y = 0.0f;
	public float s_w = 0.0f;
	public float s_h = 0.0f;
	/** Pixel size of the whole texture. */
	public float s_width = 0.0f;
	public float s_height = 0.0f;
	/** Pixel size of the source rectangle. */
	public float s_ww = 0.0f;
	public float s_hh = 0.0f;

	public float x = 0.0f;
	public float y = 0.0f;
	public float w = 0.0f;
	public float h = 0.0f;
	public float xx = 0.0f;
	public float yy = 0.0f;
	public float ww = 0.0f;
	public float hh = 0.0f;

	/** Rotation pivot in screen fractions; angle in radians, positive counter-clockwise. */
	public float o_x = 0.0f;
	public float o_y = 0.0f;
	public float angle = 0.0f;
	public float animated_angle = 0.0f;
	public boolean enabled_animate_angle = true;
	public boolean disable_animate = false;
	public float alpha_color_value = 0.0f;
	/** Seconds. */
	public float move_lapse = 0.0f;
	public float max_move_lapse = 0.0f;

	public boolean prompted_texture = false;
	public boolean init = true;
	public boolean horz_mirror = false;
	public boolean vert_mirror = false;
	public int actual_len = 0;
	public int display_mode = 0;
	public int max_mode = 0;

	/** Texture unit the quad samples. */
	public int texturenr;
	public float mScreenWidth;
	public float mScreenHeight;

	public float[] vecs = new float[4 * 3];
	public float[] colors = new float[4 * 4];
	public float[] uvs = new float[4 * 2];
	public short[] indices = new short[6];

	public boolean logged = false;
	/** The TransitionObject currently cutting this texture into tiles. */
	public Object transitionObj = null;

	public TextureObject(int texturenr, float sw, float sh) {
		this.texturenr = texturenr;
		mScreenWidth = sw;
		mScreenHeight = sh;
	}

	/**
	 * Sets the target rectangle in pixels (x, y is the lower left corner), the texture coordinates
	 * left u0, top v0, right u1, bottom v1, and the colour, and rebuilds the quad there.
	 */
	public void convertTextToTriangleInfo(float x, float y, float w, float h, float u0, float v0, float u1, float v1, float[] color) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
		s_x = u0;
		s_y = v0;
		s_w = u1;
		s_h = v1;
		this.color = color;
		// Builds right at the target with the current angle and alpha, skipping any move.
		build(x, y, w, h, angle, color[3], (color2 != null) ? color2[3] : color[3]);
	}

	/**
	 * Advances the move by step_s seconds and rebuilds the quad at the blended place. A finished
	 * (or disabled) move takes the targets as the start of the next one.
	 */
	public void update(long lapse, float step_s) {
		float blend = 1.0f;
		// A disabled move, or one already finished, skips the timer and snaps to the targets.
		if (move_lapse < max_move_lapse && !disable_animate) {
			move_lapse += step_s;
			// Example: with max_move_lapse 0.5, move_lapse 0.2 and step_s 0.1, move_lapse becomes
			// 0.3 and blend 0.6. Reaching max leaves blend at 1, and a zero max_move_lapse is
			// never divided by.
			if (move_lapse < max_move_lapse)
				blend = move_lapse / max_move_lapse;
		}
		if (blend >= 1.0f) {
			move_lapse = max_move_lapse;
			xx = x;
			yy = y;
			ww = w;
			hh = h;
			animated_angle = angle;
			// The current alpha becomes the start of the next fade.
			alpha_color_value = color[3];
			build(x, y, w, h, angle, color[3], (color2 != null) ? color2[3] : color[3]);
			return;
		}
		float rest = 1.0f - blend;
		float cur_angle = angle;
		if (enabled_animate_angle)
			cur_angle = rest * animated_angle + blend * angle;
		float alpha2 = (color2 != null) ? color2[3] : color[3];
		// Both edges fade from the same start, alpha_color_value.
		build(rest * xx + blend * x, rest * yy + blend * y, rest * ww + blend * w, rest * hh + blend * h, cur_angle,
				rest * alpha_color_value + blend * color[3], rest * alpha_color_value + blend * alpha2);
	}

	public void setVisible() {
		visible = true;
	}

	/**
	 * Vertices run top left, bottom left, bottom right, top right (the order TextManager uses),
	 * drawn as triangles 0-1-2 and 0-2-3. The left pair takes color, the right pair color2.
	 */
	private void build(float px, float py, float pw, float ph, float rot, float alpha, float alpha2) {
		// Positions are pixels with y up, so py is the bottom edge and py + ph the top.
		float[] corner = {px, py + ph, px, py, px + pw, py, px + pw, py + ph};
		if (rot != 0.0f) {
			// The pivot is in screen fractions, scaled by the screen size given at construction.
			float cx = o_x * mScreenWidth;
			float cy = o_y * mScreenHeight;
			float cos = (float) Math.cos(rot);
			float sin = (float) Math.sin(rot);
			for (int i = 0; i < 8; i += 2) {
				float dx = corner[i] - cx;
				float dy = corner[i + 1] - cy;
				// Standard rotation: with y up, a positive rot turns counter-clockwise.
				corner[i] = cx + dx * cos - dy * sin;
				corner[i + 1] = cy + dx * sin + dy * cos;
			}
		}
		for (int i = 0; i < 4; i++) {
			vecs[i * 3] = corner[i * 2];
			vecs[i * 3 + 1] = corner[i * 2 + 1];
			vecs[i * 3 + 2] = 0.0f;
		}

		float u0 = s_x, v0 = s_y, u1 = s_w, v1 = s_h;
		// As in TextManager: horz_mirror swaps top and bottom, vert_mirror left and right.
		if (horz_mirror) {
			v0 = s_h;
			v1 = s_y;
		} else if (vert_mirror) {
			u0 = s_w;
			u1 = s_x;
		}
		uvs[0] = u0; uvs[1] = v0;
		uvs[2] = u0; uvs[3] = v1;
		uvs[4] = u1; uvs[5] = v1;
		uvs[6] = u1; uvs[7] = v0;

		float[] right = (color2 != null) ? color2 : color;
		for (int i = 0; i < 4; i++) {
			// Vertices 0 and 1 are the left edge.
			float[] c = (i < 2) ? color : right;
			colors[i * 4] = c[0];
			colors[i * 4 + 1] = c[1];
			colors[i * 4 + 2] = c[2];
			colors[i * 4 + 3] = (i < 2) ? alpha : alpha2;
		}

		// Constant, but rewritten on every build.
		indices[0] = 0; indices[1] = 1; indices[2] = 2;
		indices[3] = 0; indices[4] = 2; indices[5] = 3;
	}
}
