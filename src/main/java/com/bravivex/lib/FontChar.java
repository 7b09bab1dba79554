package com.bravivex.lib;

// Metrics of one glyph of a GL font page, in pixels of the font texture
public class FontChar {
	public int id;
	public float x;
	public float y;
	public float width;
	public float height;
	public float xoffset;
	public float yoffset;
}
