package com.bravivex.lib;

/**
 * Metrics of one glyph in the font atlas, in atlas pixels: its rectangle (x, y, width, height)
 * and offsets. TextManager keeps one per character code.
 */
public class FontChar {
	public int id;
	public float x;
	public float y;
	public float width;
	public float height;
	public float xoffset;
	public float yoffset;
}
