package com.bravivex.lib;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * One text item drawn by TextManager from its font atlas. x, y, w, h are screen fractions (y from
 * the bottom, w the string width); the text moves from xx, yy, ww, hh over max_move_lapse
 * seconds. z_order is the text layer, -2 to 8.
 */
public class TextObject {

	public String text;
	/** The lines of text, used when multiline is set. */
	public List<String> values = new ArrayList<String>();
	public int value = 0;
	public double val = 0.0;
	public TextManager tm = null;

	/** Still holds the text given at creation, not one set through putValue, putText or putDouble. */
	public boolean input_static = true;
	/** val is a start time in days; TextManager shows the time passed since then. */
	public boolean time_lapse = false;
	public boolean multiline = false;
	public boolean visible = true;
	public boolean disable_animate = false;
	/** Hide or show once the current move has settled. */
	public boolean go_invisible = false;
	public boolean go_visible = false;
	public boolean horz_mirror = false;
	public boolean vert_mirror = false;
	public int z_order = 0;

	public float[] color;
	public float[] color2 = null;

	public float x = 0.0f;
	public float y = 0.0f;
	public float w = 0.0f;
	public float h = 0.0f;
	public float xx = 0.0f;
	public float yy = 0.0f;
	public float ww = 0.0f;
	public float hh = 0.0f;
	public float max_width = 0.0f;
	/** Seconds. */
	public float move_lapse = 0.0f;
	public float max_move_lapse = 0.0f;
	/** Blend from the old place (0) to the new one (1). */
	public float aphavalue = 0.0f;

	public TextObject(String text, float[] color) {
		this.color = color;
		SetText(text);
	}

	/**
	 * Rebuilds values on every call. Null text leaves values empty, and "" gives one empty line.
	 * split drops trailing empty lines, so "a\n" gives just ["a"].
	 */
	public void SetText(String text) {
		this.text = text;
		values.clear();
		if (text != null) {
			for (String line : text.split("\n"))
				values.add(line);
		}
	}

	/** Size of str in atlas pixels with this object's text manager. */
	public PointF MeasureString(String str) {
		// tm must be set first. The size comes from a fresh object with only the text and colour,
		// so this object's size and flags play no part.
		return tm.MeasureString(new TextObject(str, color));
	}

	/**
	 * Clearing the other flag means only the latest request takes effect.
	 */
	public void setVisible() {
		go_visible = true;
		go_invisible = false;
	}

	/**
	 * Clearing the other flag means only the latest request takes effect.
	 */
	public void setInvisible() {
		go_invisible = true;
		go_visible = false;
	}
}
