/*
 * Mutable record for one drawable texture: bitmap source, placement, rotation, tint, ordering and
 * display flags, all public fields that other code reads and writes directly.
 */
package com.bravivex.lib;

import android.graphics.Bitmap;

public class BitmapTexture {

    public Bitmap bm;
    public Bitmap bmp = null;
    public String filename;
    //either bm or bmp
    public String ServiceID;
    public boolean reinit = true;

    public float s_width = 1.0f, s_height = 1.0f;

    public boolean real_file = true;
    public float x = 0.0f, y = 0.0f; //center of rectangle
    public float w = 0.0f, h = 0.0f;
    public float o_x = 0.5f, o_y = 0.5f;
    public float angle = 0.0f;
    public int display_mode = 0;
    public float s_x = 0.0f, s_y = 0.0f, s_w = 0.0f, s_h = 0.0f;
    public int z_order = 0;
    /**
     * Four components, all 1.0 by default; color2 stays null unless another caller sets it.
     */
    public float[] color = {1.0f, 1.0f, 1.0f, 1.0f},
                   color2 = null;

    public int mode = 0; //aspect ratio : 0 - original, 1 -> custom
    public int texture_index = 0; //reserved for fontlist,...
    public int texturenr = 0;//bitmap index in database

    public boolean with_filter = true;
    public boolean touch_filtered = false;
    public boolean prompted_texture = false;
    public int max_mode = 4;
    public boolean visible = true;
    public boolean horz_mirror = false, vert_mirror = false;
    public boolean resource_file = true;
    public boolean reload = false;
    public boolean replace_texture = true;
    public boolean forced_texture = false;

    public int priority = 1;

    public float actual_len = 0.0f;
    public float alpha_color_value = 0.0f;
    public float alpha_color_value2 = 0.0f;
    public CorePlugin corePlugin = null;

    /**
     * Sets only the bitmap and file name; every other field keeps its declared default, so reinit
     * starts true and bmp null.
     */
    public BitmapTexture(Bitmap bm, String filename) {
        super();

        this.bm = bm;
        this.filename = filename;
    }
}
