package com.bravivex.lib;

import java.util.Map;

// Lays out the textures a GLRenderer shares with it, once per frame
public abstract class CoreRender {

	public float mScreenWidth = 0f;
	public float mScreenHeight = 0f;
	public float wpix = 0f;

	public Map<String, TextureObject> texture_list = null;

	public float overall_scale = 1.0f;
	public float clock_scale = 1.0f;
	public float offset_xscale = 0f;
	public float offset_yscale = 0f;
	public float top_margin = 0f;

	public float x_pos = 0f;
	public float y_pos = 0f;
	public float x_offset = 0f;
	public float y_offset = 0f;
	public float xxoffset = 0f;
	public float yyoffset = 0f;

	public float move_time = 0f;
	public float move_max_time = 1000f;

	public abstract void Update(TextManager tm, long time_lapsed);
}
