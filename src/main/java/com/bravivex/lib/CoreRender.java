package com.bravivex.lib;

import java.util.Map;

/**
 * Base of a widget that lays out its sprites and texts every frame (the qibla compass). Sizes
 * are screen fractions inside a square wpix pixels wide, scaled by overall_scale; move_time runs
 * up to move_max_time for the entry movement.
 */
public class CoreRender {
	public float mScreenWidth = 0.0f;
	public float mScreenHeight = 0.0f;
	/**
	 * The side of the square layout area, in pixels; sizes given as fractions are taken of this.
	 */
	public float wpix = 0.0f;
	public float x_pos = 0.0f;
	public float y_pos = 0.0f;
	public float offset_xscale = 0.0f;
	public float move_time = 0.0f;
	public float move_max_time = 0.0f;
	public float x_offset = 0.0f;
	public float y_offset = 0.0f;
	public float clock_scale = 0.0f;
	/**
	 * Multiplies every size, so while it is left at 0.0 everything scales to nothing.
	 */
	public float overall_scale = 0.0f;
	public float xxoffset = 0.0f;
	public float yyoffset = 0.0f;
	public float top_margin = 0.0f;
	/** The renderer's sprite table (SceneSprite.texture_list). */
	public Map<String, TextureObject> texture_list = null;

	/** Called once per frame with the frame time in milliseconds. */
	public void Update(TextManager text_manager, long frame_lapse) {
	}
}
