/*
 * Builds textured-quad geometry for bitmap-font text and draws it with OpenGL ES 2.0. Glyph
 * rectangles are parsed from a font descriptor into CharFonts, and named TextObject entries live
 * in txtcollection and are updated through the put methods. Each frame, PrepareDraw refreshes
 * time-lapse text, has PrepareDrawInfo size the shared vertex, color, UV and index arrays, then
 * appends one quad per glyph that has a CharFonts entry via convertTextToTriangleInfo, Drawline
 * and AddCharRenderInformation. Draw uploads those arrays and issues one indexed draw call, so it
 * must follow PrepareDraw, and _mutex must be assigned before PrepareDraw runs.
 */
package com.bravivex.lib;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.Lock;

import org.json.JSONArray;

public class TextManager {
    public float mScreenWidth = 0;
    public float mScreenHeight = 0;
    /**
     * Atlas size in pixels; glyph pixel rectangles are divided by these to get UVs, so they must
     * match the loaded texture.
     */
    public float texture_w =800;
    public float texture_h =600;
    public int texturenr = -1;
    /**
     * Glyphs keyed by the decimal string of their id, which Drawline and MeasureString look up
     * with String.valueOf of the character code.
     */
    public Map CharFonts = Collections.synchronizedMap(new HashMap());
    /**
     * Only ever lowered, by MeasureString, to the smallest glyph yoffset it has seen.
     */
    public float min_offset = 100;
    public float xoffset=0;
    /**
     * The width of glyph 65 divided by this is the extra advance given to glyph 32 and to
     * characters with no CharFonts entry.
     */
    public float spacediv=12;
    /**
     * Counter behind the numeric keys addText generates for an empty key.
     */
    int text_key = 0;
    public boolean spacing_enabled = true;
    public Map txtcollection = Collections.synchronizedMap(new HashMap());
    /**
     * Never assigned here; PrepareDraw and PrepareDrawInfo lock it, so it must be set from outside
     * first.
     */
    public Lock _mutex = null;
    private float vecs[];
    private float colors[];
    private float uvs[];
    private short indices[];
    private ShortBuffer drawListBuffer;
    private FloatBuffer vertexBuffer;
    private FloatBuffer colorBuffer;
    private FloatBuffer textureBuffer;
    private float uniformscale;

    // Reads the "char id=... x=... y=... width=... height=... xoffset=... yoffset=... xadvance=..." lines of a font descriptor
    public void getCharPosition(InputStream ff) {
        JSONArray messages = new JSONArray();
        String str;
        BufferedReader reader = new BufferedReader(new InputStreamReader(ff));

        try {

            // Lines must contain the fields in the order id, x, y, width, height, xoffset,
            // yoffset, xadvance, because each value is the substring between one field marker and
            // the next. For example "char id=65 x=10 y=20 width=8 height=12 xoffset=1 yoffset=2
            // xadvance=9" yields id 65, x 10, y 20, width 8, height 12, xoffset 1, yoffset 2;
            // xadvance is not stored.
            for (str = reader.readLine(); str != null; str = reader
                    .readLine()) {
                // The match must start after index 0, so a line beginning with "har id=" is
                // skipped as well as any line without it.
                if (!(str.indexOf("har id=") > 0))
                    continue;
                // The first '=' in the line belongs to the id field.
                int pos = str.indexOf("=");
                int pos2 = str.indexOf("x=");
                int id = Integer
                        .parseInt(str.substring(pos + 1, pos2).trim());
                pos = str.indexOf("y=");
                float x = Float.parseFloat(str.substring(pos2 + 2, pos).trim());
                pos2 = str.indexOf("width=");
                float y = Float.parseFloat(str.substring(pos + 2, pos2).trim());
				pos = str.indexOf("height=");
				float width = Float.parseFloat(str.substring(pos2 + 6, pos)
						.trim());
				pos2 = str.indexOf("xoffset=");
				float height = Float.parseFloat(str.substring(pos + 7, pos2)
						.trim());
				pos = str.indexOf("yoffset=");
				float xoffset = Float.parseFloat(str.substring(pos2 + 8, pos)
						.trim());
				pos2 = str.indexOf("xadvance=");
				float yoffset = Float.parseFloat(str.substring(pos + 8, pos2)
						.trim());

				// When an id appears twice, the first definition wins.
				if (!this.CharFonts.containsKey(String.valueOf(id))) {
					FontChar P = new FontChar();
					P.id = id;
					P.x = x;
					P.y = y;
					P.width = width;
					P.height = height;
					P.xoffset = xoffset;
					P.yoffset = yoffset;
					CharFonts.put(String.valueOf(P.id), P);
				}

			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public TextManager(boolean _bload, InputStream ff) {
		if (_bload) {
			getCharPosition(ff);
		}

		// Initial placeholder arrays; PrepareDrawInfo replaces them with correctly sized ones each
		// frame.
		vecs = new float[30];
		colors = new float[40];
		uvs = new float[20];
		indices = new short[10];
		texturenr = 0;
	}

	/**
	 * Returns 0 both for a missing key and for a stored value of 0.
	 */
	public int getValue(String key) {
		TextObject tobj = (TextObject) txtcollection.get(key);
		if (tobj != null) {
			tobj.tm = this;
			return tobj.value;
		}

		return 0;
	}

	/**
	 * Returns null when the key is absent. The text becomes the decimal form of the value.
	 */
	public TextObject putValue(String key, int Value) {
		TextObject tobj = (TextObject) txtcollection.get(key);
		if (tobj != null) {
			tobj.input_static = false;
			tobj.value = Value;
			tobj.tm = this;
			tobj.text = String.valueOf(Value);
		}

		return tobj;
	}

	public TextObject getObject(String key) {
		TextObject tobj = (TextObject) txtcollection.get(key);
		if (tobj != null) {
			tobj.tm = this;
		}

		return tobj;
	}

	/**
	 * Sets time_lapse, so PrepareDraw replaces the text with the time elapsed since Value, which
	 * it treats as days since the epoch.
	 */
	public void putDouble(String key, double Value) {
		TextObject tobj = (TextObject) txtcollection.get(key);
		if (tobj != null) {
			tobj.input_static = false;
			tobj.val = Value;
			tobj.tm = this;
			tobj.time_lapse = true;
		}
	}

	public void putText(String key, String Text) {
		TextObject tobj = (TextObject) txtcollection.get(key);
		if (tobj != null) {
			tobj.input_static = false;
			tobj.tm = this;
			tobj.SetText(Text);
		}
	}

	/**
	 * For an existing key the passed object is dropped, and its text is copied only when the
	 * stored entry is still marked input_static.
	 */
	public void addText(String key, TextObject textobj) {
		if (key.length() == 0) {
			text_key++;
			key = String.valueOf(text_key);
		}

		TextObject tobj = (TextObject) txtcollection.get(key);
		if (tobj == null) {
			textobj.tm = this;
			textobj.SetText(textobj.text);
			txtcollection.put(key, textobj);
		} else {
			tobj.tm = this;
			if (tobj.input_static)
				tobj.SetText(textobj.text);
		}
	}

	public void setTextureID(int val) {
		texturenr = val;
	}

	public void AddCharRenderInformation(float[] vecs2, float[] colors2,
			float[] uvs2, short[] indices2) {
		// Vertices already written (three floats each), so the glyph's local indices 0 to 3 are
		// shifted past them. After two glyphs index_vecs is 24, giving offset 8 and indices
		// 8,9,10,8,10,11. The arrays must have room, which PrepareDrawInfo guarantees.
		short offset = (short) (index_vecs / 3);
		int k;
		for (k = 0; k < vecs2.length; k++) {
			this.vecs[index_vecs] = vecs2[k];
			index_vecs++;
		}

		for (k = 0; k < colors2.length; k++) {
			this.colors[index_colors] = colors2[k];
			index_colors++;
		}
		for (k = 0; k < uvs2.length; k++) {
			this.uvs[index_uvs] = uvs2[k];
			index_uvs++;
		}
		for (k = 0; k < indices2.length; k++) {
			this.indices[index_indices] = (short) (offset + indices2[k]);
			index_indices++;
		}
	}

	private int index_vecs = 0;
	private int index_colors = 0;
	private int index_indices = 0;
	private int index_uvs = 0;

	/**
	 * Resets all write cursors and reallocates the arrays for every visible object regardless of z
	 * order. Each character gets 4 vertices: 12 position floats, 16 color floats, 8 UV floats and
	 * 6 indices.
	 */
	public void PrepareDrawInfo() {

		index_vecs = 0;
		index_indices = 0;
		index_uvs = 0;
		index_colors = 0;
		int i = 0;
		int vec_size = 0;
		_mutex.lock();
		try {
			synchronized (txtcollection) {
			Iterator iter = txtcollection.keySet().iterator();
			for (; iter.hasNext();) {
				Object key = iter.next();
				TextObject tobj = (TextObject) txtcollection.get(key);

				// Characters without a glyph are counted too, so trailing entries may stay zero;
				// zero indices form zero-area triangles at vertex 0.
				if (tobj.text != null && tobj.visible) {
					if (tobj.multiline) {
						i = 0;
						for (int j = 0; j < tobj.values.size(); j++) {
							i += tobj.values.get(j).length();
						}
						vec_size += i;
					} else {
						vec_size += tobj.text.length();
					}
				}
			}
			}
		} catch (ConcurrentModificationException exx) {
			// keep the count gathered so far
		}
		// Adds one spare character so the arrays are never empty. For example, "AB" and "Hello"
		// give 7+1=8, so 96, 128, 64 and 48 entries.
		vec_size++;
		vecs = null;
		colors = null;
		uvs = null;
		indices = null;
		vecs = new float[vec_size * 12];
		colors = new float[vec_size * 16];
		uvs = new float[vec_size * 8];
		indices = new short[vec_size * 6];
		_mutex.unlock();

	}

	/**
	 * Runs in three steps: update time-lapse text for objects in layer zo, rebuild the arrays,
	 * then emit quads for that layer. The lock is released around PrepareDrawInfo because that
	 * method takes _mutex itself.
	 */
	public void PrepareDraw(float dt, int zo) {
		_mutex.lock();
		try {
			Iterator iter = txtcollection.keySet().iterator();
			for (; iter.hasNext();) {
				Object key = iter.next();
				TextObject tobj = (TextObject) txtcollection.get(key);

				if (tobj.text != null && tobj.visible) {
					if (tobj.z_order == zo) {
						// A time-lapse object whose val is not positive shows "0".
						if (tobj.time_lapse)
							tobj.text = "0";
						if (tobj.time_lapse && tobj.val > 0) {
							// val is a time in days; show the elapsed time since then
							long delta_time = (int) (long) ((System.currentTimeMillis()
									/ (24.0 * 60 * 60 * 1000) - tobj.val) * (24 * 60 * 60));

							// Splits the seconds into whole days, hours, minutes and seconds. For
							// 3725 seconds: days 0, hours 1, minutes 62-60=2, seconds
							// 3725-120-3600=5, shown as "01:02". For 125 seconds it shows "02:05",
							// and for 90 seconds (minutes is 1) it shows "90".
							long days = (long) (delta_time / (60 * 60 * 24));
							long hours = (long) (delta_time / (60 * 60));
							hours -= days * 24;
							long minutes = (long) (delta_time / (60));
							minutes -= hours * 60 + days * 24 * 60;
							long seconds = (long) (delta_time);
							seconds -= minutes * 60 + hours * (60 * 60)
									+ days * (60 * 60 * 24);

							String tvalue;
							if (days > 0)
								tvalue = String.format("%dd%dh", days, hours);
							else {
								if (hours > 0)
									tvalue = String.format("%02d:%02d", hours,
											minutes);
								else {
									if (minutes > 1)
										tvalue = String.format("%02d:%02d",
												minutes, seconds);
									else {
										tvalue = String.format("%d", minutes * 60
												+ seconds);
									}
								}
							}

							tobj.text = tvalue;

						}
					}
				}
			}
		} catch (ConcurrentModificationException pp) {
			Log.d("opengl","ConcurrentModificationException error!");
		}

		_mutex.unlock();
		PrepareDrawInfo();
		_mutex.lock();
		try {
			Iterator iter = txtcollection.keySet().iterator();
			for (; iter.hasNext();) {
				Object key = iter.next();
				TextObject tobj = (TextObject) txtcollection.get(key);
				if (tobj.text != null && zo == tobj.z_order
						&& tobj.visible) {
					convertTextToTriangleInfo(dt, tobj);
				}
			}
		} catch (ConcurrentModificationException xxx) {
			// skip the rest of this frame's text
		}

		_mutex.unlock();
	}

	/**
	 * Copies the arrays into new native-order direct buffers on every call and draws every index,
	 * including unused zero entries, as triangles.
	 */
	public void Draw(float[] mvpMatrix) {
		GLES20.glUseProgram(riGraphicTools.sp_Text);

		ByteBuffer tbb = ByteBuffer.allocateDirect(vecs.length * 4);
		tbb.order(ByteOrder.nativeOrder());
		vertexBuffer = tbb.asFloatBuffer();
		vertexBuffer.put(vecs);
		vertexBuffer.position(0);

		tbb = ByteBuffer.allocateDirect(colors.length * 4);
		tbb.order(ByteOrder.nativeOrder());
		colorBuffer = tbb.asFloatBuffer();
		colorBuffer.put(colors);
		colorBuffer.position(0);

		ByteBuffer cbb = ByteBuffer.allocateDirect(uvs.length * 4);
		cbb.order(ByteOrder.nativeOrder());
		textureBuffer = cbb.asFloatBuffer();
		textureBuffer.put(uvs);
		textureBuffer.position(0);

		tbb = ByteBuffer.allocateDirect(indices.length * 2);
		tbb.order(ByteOrder.nativeOrder());
		drawListBuffer = tbb.asShortBuffer();
		drawListBuffer.put(indices);
		drawListBuffer.position(0);
		int mPositionHandle = GLES20.glGetAttribLocation(
				riGraphicTools.sp_Text, "vPosition");
		GLES20.glEnableVertexAttribArray(mPositionHandle);

		GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT,
				false, 0, vertexBuffer);
		int a_texCoord = GLES20.glGetAttribLocation(riGraphicTools.sp_Text,
				"a_texCoord");

		GLES20.glVertexAttribPointer(a_texCoord, 2, GLES20.GL_FLOAT, false, 0,
				textureBuffer);

		GLES20.glEnableVertexAttribArray(mPositionHandle);
		GLES20.glEnableVertexAttribArray(a_texCoord);

		int mColorHandle = GLES20.glGetAttribLocation(riGraphicTools.sp_Text,
				"a_Color");
		GLES20.glEnableVertexAttribArray(mColorHandle);

		GLES20.glVertexAttribPointer(mColorHandle, 4, GLES20.GL_FLOAT, false,
				0, colorBuffer);

		int mtrxhandle = GLES20.glGetUniformLocation(riGraphicTools.sp_Text,
				"uMVPMatrix");
		GLES20.glUniformMatrix4fv(mtrxhandle, 1, false, mvpMatrix, 0);
		int s_texture = GLES20.glGetUniformLocation(riGraphicTools.sp_Text,
				"s_texture");

		// Selects the texture unit numbered texturenr for the s_texture sampler.
		GLES20.glUniform1i(s_texture, texturenr);
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, indices.length,
				GLES20.GL_UNSIGNED_SHORT, drawListBuffer);
		GLES20.glDisableVertexAttribArray(mPositionHandle);
		GLES20.glDisableVertexAttribArray(a_texCoord);
		GLES20.glDisableVertexAttribArray(mColorHandle);

	}

	/**
	 * Width is the sum of glyph width plus xoffset, plus the glyph 65 width divided by spacediv
	 * for glyph 32; height is the tallest glyph but never below 78. Characters without a glyph add
	 * nothing. Glyph 65 must be loaded when glyph 32 occurs.
	 */
	public PointF MeasureString(TextObject val) {
		PointF rp = new PointF();

		FontChar cc = (FontChar) (CharFonts.get(String.valueOf(65)));

		String value = val.text;
		float sx = 0;
		float sy = 78;
		for (int i = 0; i < value.length(); i++) {
			char cc2 = value.charAt(i);
			FontChar cc_ = (FontChar) (CharFonts.get(String
					.valueOf((int) cc2)));
			if (cc_ != null) {
				if (cc_.yoffset < min_offset) {
					min_offset = cc_.yoffset;
				}
				if (cc_.height > sy)
					sy = cc_.height;
				sx += cc_.width + xoffset;
				if (cc_.id == 32)
					sx += cc.width / spacediv;
			}

		}

		rp.x = sx;
		rp.y = sy;
		return rp;
	}

	private void convertTextToTriangleInfo(float dt, TextObject val) {
		String line = "";
		float _y_ = 0;
		float ww = 1;

		// A finished animation restarts whenever the target x, y, w or h differs from the resting
		// values xx, yy, ww, hh.
		if (val.move_lapse >= val.max_move_lapse) {
			if (val.y != val.yy || val.x != val.xx || val.w != val.ww
					|| val.h != val.hh) {
				val.move_lapse = 0;
			}
		}

		if (val.move_lapse < val.max_move_lapse) {
			val.move_lapse += dt;
			// Blend factor from 0 to 1; with yy 0.2, y 0.6 and factor 0.25, the drawn y is 0.3.
			val.aphavalue = (val.move_lapse / val.max_move_lapse);
		}

		// At the end, or with animation disabled, pending visibility changes apply and the target
		// becomes the new resting state, so the blend factor 0 then draws the target.
		if (val.move_lapse >= val.max_move_lapse || val.disable_animate == true) {
			val.move_lapse = val.max_move_lapse;

			if (val.go_invisible) {
				val.visible = false;
				val.go_invisible = false;
			}
			if (val.go_visible) {
				val.visible = true;
				val.go_visible = false;
			}

			val.yy = val.y;
			val.xx = val.x;
			val.ww = val.w;
			val.hh = val.h;
			val.aphavalue = 0;
		}

		if (val.multiline) {

			// Picks the smallest per-unit scale across all lines so every line is drawn at the
			// same glyph scale; lines stack downward by h from y and are not animated.
			float scalew = 100;
			for (int pp = 0; pp < val.values.size(); pp++) {
				PointF rp = val.MeasureString(val.values.get(pp));
				float val_w = (float) (val.w * (rp.x / (val.max_width * mScreenWidth)));
				if (val_w > val.max_width)
					val_w = val.max_width;
				val_w /= rp.x;
				if (val_w < scalew)
					scalew = val_w;
			}

			for (int pp = 0; pp < val.values.size(); pp++) {
				float _y_pos = val.y - (int) pp * val.h;

				_y_ = (float) _y_pos;
				line = val.values.get(pp);
				PointF rpp = val.MeasureString(line);
				ww = rpp.x * scalew;
				Drawline(val, line, _y_, ww);
			}

		} else {
			_y_ = val.aphavalue * val.y + (1 - val.aphavalue) * val.yy;
			ww = val.aphavalue * val.w + (1 - val.aphavalue) * val.ww;

			Drawline(val, val.text, _y_, ww);
		}

	}

	/**
	 * Lays out one line starting at the blended x. Each glyph quad spans ww*width/rp.x of the
	 * screen width, so the widths of a full line add up to ww.
	 */
	void Drawline(TextObject val, String line, float _y_, float ww) {
		float sx = 0;

		float xxxx = val.aphavalue * val.x + (1 - val.aphavalue) * val.xx;
		float hh = val.aphavalue * val.h + (1 - val.aphavalue) * val.hh;

		sx = xxxx;
		val.tm = this;
		PointF rp = val.MeasureString(line);

		FontChar cc = (FontChar) (CharFonts.get(String.valueOf(65)));

		for (int i = 0; i < line.length(); i++) {
			char cc2 = line.charAt(i);
			FontChar cc_ = (FontChar) (CharFonts.get(String
					.valueOf((int) cc2)));

			if (cc_ != null) {
				// Pixel rectangle to UVs; x 100 and width 20 in an 800-wide atlas give 0.125 to
				// 0.15.
				float uvx1 = cc_.x / texture_w;
				float uvy1 = cc_.y / texture_h;

				float uvx2 = (cc_.x + cc_.width) / texture_w;
				float uvy2 = (cc_.y + cc_.height) / texture_h;

				float[] vecs2 = new float[12];
				float[] colors2;
				float[] uvs2 = new float[8];
				short[] indices2 = new short[6];
				// Moves the quad down by the share of the line height that lies below the glyph's
				// yoffset plus height.
				float d1 = -(mScreenHeight * hh) * (rp.y - (cc_.yoffset + cc_.height)) / rp.y;

				// The a points form the left edge and the c points the right edge; a1 and c1 are
				// raised by the scaled glyph height above a2 and c2.
				PointF a1 = new PointF(mScreenWidth * sx, mScreenHeight * _y_	+ mScreenHeight * hh * (cc_.height) / rp.y - d1);
				PointF a2 = new PointF(mScreenWidth * sx,mScreenHeight * _y_ - d1);

				PointF c2;
				PointF c1;
				// With spacing disabled each quad is stretched by 8 extra pixel units of width,
				// but the advance below is unchanged.
				if (!spacing_enabled) {
					c2 = new PointF(sx * mScreenWidth + mScreenWidth * ww
							* (8 + cc_.width) / rp.x, mScreenHeight * _y_ - d1);
					c1 = new PointF(sx * mScreenWidth + mScreenWidth * ww
							* (8 + cc_.width) / rp.x, mScreenHeight * _y_
							+ mScreenHeight * hh * cc_.height / rp.y - d1);
				} else {
					c2 = new PointF(sx * mScreenWidth + mScreenWidth * ww
							* cc_.width / rp.x, mScreenHeight * _y_ - d1);
					c1 = new PointF(sx * mScreenWidth + mScreenWidth * ww
							* cc_.width / rp.x, mScreenHeight * _y_
							+ mScreenHeight * hh * cc_.height / rp.y - d1);
				}
				// horz_mirror swaps the upper and lower vertices of each edge, and vert_mirror
				// swaps the left and right edges, changing which corner each UV corner maps to.
				if (val.horz_mirror) {
					vecs2[0] = a2.x;
					vecs2[1] = a2.y;
					vecs2[2] = 0.99f;

					vecs2[3] = a1.x;
					vecs2[4] = a1.y;
					vecs2[5] = 0.99f;

					vecs2[6] = c1.x;
					vecs2[7] = c1.y;
					vecs2[8] = 0.99f;

					vecs2[9] = c2.x;
					vecs2[10] = c2.y;
					vecs2[11] = 0.99f;

				} else {
					if (val.vert_mirror) {
						vecs2[0] = c1.x;
						vecs2[1] = c1.y;
						vecs2[2] = 0.99f;

						vecs2[3] = c2.x;
						vecs2[4] = c2.y;
						vecs2[5] = 0.99f;

						vecs2[6] = a2.x;
						vecs2[7] = a2.y;
						vecs2[8] = 0.99f;

						vecs2[9] = a1.x;
						vecs2[10] = a1.y;
						vecs2[11] = 0.99f;
					} else {
						vecs2[0] = a1.x;
						vecs2[1] = a1.y;
						vecs2[2] = 0.99f;

						vecs2[3] = a2.x;
						vecs2[4] = a2.y;
						vecs2[5] = 0.99f;

						vecs2[6] = c2.x;
						vecs2[7] = c2.y;
						vecs2[8] = 0.99f;

						vecs2[9] = c1.x;
						vecs2[10] = c1.y;
						vecs2[11] = 0.99f;
					}
				}

				float[] m1;
				if (val.color2 != null)
					m1 = val.color2;
				else
					m1 = val.color;

				// The first two vertices take color and the last two take color2 when set, giving
				// a gradient across the quad.
				colors2 = new float[] { val.color[0], val.color[1],
						val.color[2], val.color[3], val.color[0], val.color[1],
						val.color[2], val.color[3], m1[0], m1[1], m1[2], m1[3],
						m1[0], m1[1], m1[2], m1[3] };

				uvs2[0] = uvx1;
				uvs2[1] = uvy1;

				uvs2[2] = uvx1;
				uvs2[3] = uvy2;

				uvs2[4] = uvx2;
				uvs2[5] = uvy2;

				uvs2[6] = uvx2;
				uvs2[7] = uvy1;

				indices2[0] = 0;
				indices2[1] = 1;
				indices2[2] = 2;
				indices2[3] = 0;
				indices2[4] = 2;
				indices2[5] = 3;

				AddCharRenderInformation(vecs2, colors2, uvs2, indices2);

				// Same advance rule as MeasureString, scaled to screen units; widths 10 and 30
				// with rp.x 40 and ww 0.2 advance by 0.05 and then 0.15.
				sx += (cc_.width + xoffset) * ww / rp.x;
				if (cc_.id == 32)
					sx += (cc.width / spacediv) * ww / rp.x;
			} else {
				// unknown characters advance like a space
				sx += (cc.width / spacediv) * ww / rp.x;
			}

		}
	}

	public float getUniformscale() {
		return uniformscale;
	}

	public void setUniformscale(float uniformscale) {
		this.uniformscale = uniformscale;
	}

	/**
	 * True only for the six listed uppercase pairs, each in either order.
	 */
	private boolean isMinus(char text1, char textend) {
		if (text1 == 'Y' && textend == 'A')
			return true;
		if (text1 == 'A' && textend == 'Y')
			return true;
		if (text1 == 'T' && textend == 'A')
			return true;
		if (text1 == 'A' && textend == 'T')
			return true;
		if (text1 == 'V' && textend == 'A')
			return true;
		if (text1 == 'A' && textend == 'V')
			return true;
		return false;
	}
}
