/*
 * Renders the current bed list into full-screen page bitmaps and saves each page as a PNG under
 * the uploads directory. A caller swaps in a JSON array of bed entries with assignBedInfo.
 * generate_bed_info_texture then asks for the page count and draws each page through
 * generate_bed_info_page. Each bed becomes one cell holding a photo, patient and doctor names,
 * ward and room labels, a date and a visit status, and each page ends with a row of numbered page
 * markers. One fair lock guards the array, and the page renderer holds it for the whole drawing.
 */
package com.ixremex.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.bravivex.lib.GLRenderer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WardBedInfo {

	/**
	 * Grid size of one page. generate_bed_info_page rewrites it to 2x5 for landscape or 1x9 for
	 * portrait, so a page count taken afterwards uses the last orientation drawn.
	 */
	public int column = 2;
	public int row = 5;
	public int page_index;

	public String tag = "bed_info";
	private Context context;

	/**
	 * Colours are RGBA floats from 0 to 1, and only the first three channels are used, each scaled
	 * by 255 and truncated (0.5 gives 127). If null, the patient text stays white and the doctor
	 * text uses yellow.
	 */
	public float[] doctor_text_color = null;
	public float[] patient_text_color = null;
	public float[] ward_text_color = { 1.0f, 1.0f, 0.0f, 1.0f };
	public float[] date_text_color = { 1.0f, 1.0f, 1.0f, 1.0f };
	public float[] status_text_color = { 1.0f, 1.0f, 1.0f, 1.0f };
	public float[] discharged_text_color = { 1.0f, 0.0f, 0.0f, 1.0f };

	/**
	 * Fair lock guarding bedinfo_array. generate_bed_info_page holds it for the whole render, so
	 * assignBedInfo waits until the page being drawn is finished.
	 */
	public final Lock _bedinfo_mutex = new ReentrantLock(true);
	public JSONArray bedinfo_array;
	public boolean landscape;
	public GLRenderer glRenderer;

	public WardBedInfo(Context context,GLRenderer glRender) {
		bedinfo_array = null;
		landscape = true;
		page_index = -1;

		this.context = context;
		glRenderer = glRender;
	}

	/**
	 * Only the reference is swapped under the lock, so a render already in progress keeps drawing
	 * the old array.
	 */
	public void assignBedInfo(JSONArray jsArray) {
		_bedinfo_mutex.lock();
		bedinfo_array = jsArray;
		_bedinfo_mutex.unlock();
	}

	/**
	 * Ceiling division of entries by cells per page: 23 entries at 10 per page give 23/10 = 2, and
	 * since 23 > 20 the result is 3. A null array gives 0.
	 */
	public int get_bed_info_page_count() {
		int page = 0;
		_bedinfo_mutex.lock();
		if (bedinfo_array != null) {
			Log.d(tag, "count:" + bedinfo_array.length());
			page = bedinfo_array.length() / (column * row);
			if (bedinfo_array.length() > (page * (row * column))) {
				page += 1;
			}
		}
		_bedinfo_mutex.unlock();
		return page;
	}

	/**
	 * Maps a cell on a page to an array index: with 10 per page, page 2 index 3 is entry 23, which
	 * is visible only if the array holds at least 24 entries. It reads the array without taking
	 * the lock.
	 */
	public boolean isVisible(int page, int index) {
		return (page * row * column + index) < bedinfo_array.length();
	}

	public Bitmap generate_bed_info_page(int page) {
		// The page count is taken before this method locks. get_bed_info_page_count locks and
		// releases by itself, so it shows the grid size left by the previous render.
		int pcount = get_bed_info_page_count();
		int start_idx = page * (row * column);
	
		// A page starting past the end returns null, and generate_bed_info_texture stops at the
		// first null.
		if (start_idx >= bedinfo_array.length())
			return null;
		_bedinfo_mutex.lock();
		try {

		/* screen width and height */
		if (glRenderer.mScreenWidth < glRenderer.mScreenHeight) {
			landscape = false;
		} else {
			landscape = true;
		}

		int canvas_w, canvas_h;

		// Orientation comes from the renderer's screen size: portrait draws one 1080 px column of
		// 9 rows on a 1080x1920 canvas, and landscape draws two 960 px columns of 5 rows on
		// 1920x1080.
		if (!landscape) {			
			column = 1;
			row = 9;
			canvas_w = 1080;
			canvas_h = 1920;
		} else {
			canvas_w = 1920;
			canvas_h = 1080;			
			column = 2;
			row = 5;			
		}

		/* create a canvas */
		Bitmap canvasBitmap = Bitmap.createBitmap(canvas_w, canvas_h,
				Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.rgb(255, 255, 255));
		Canvas canvas = new Canvas(canvasBitmap);

		Typeface tf = Typeface.createFromAsset(context.getResources()
				.getAssets(), "Fonts/PTF75F.ttf");

		int y = 0;
		int mcolor;
		JSONObject jsonObject;
		boolean draw_seperator = false;

		// The loop runs toward the end of the array, but the height check further down breaks it
		// once a page's rows are full.
		for (int i = start_idx; i < bedinfo_array.length(); i++) {
			try {
				jsonObject = bedinfo_array.getJSONObject(i);
				Log.d("bed_info", jsonObject.toString());
				// optInt returns 0 for a missing key, so only an explicit 1 marks a bed as
				// discharged.
				int discharged = jsonObject.optInt("discharged");
			
				String fileloc = jsonObject.optString("fileloc");
				Log.d("bed_info", "fileloc:" + fileloc);			
				File file = new File(SignageApplication.get_external_path(),
							"uploads" + fileloc);
				int w;
				// Column parity comes from the absolute index. This matches the cell position
				// because a landscape page holds 10 cells, an even count.
				int drawleft = (i % 2);
				int left = 0;						
					
				if (landscape) {
						w = 960;
				} else {
						w = 1080;
				}
				 
				// The right-hand landscape column starts at x = 960 + 22 = 982.
				if (drawleft == 1) {
						if (landscape)
							left = (w + 22);
				}			
				// If the photo is missing, the path named under "not_exist" is tried instead; if
				// neither file exists, no photo is drawn.
				if (!file.exists()) {
					file = new File(SignageApplication.get_external_path(),
					"uploads" + jsonObject.optString("not_exist"));
				}
				if (file.exists()) {
							Bitmap b = BitmapFactory.decodeFile(file
									.getAbsolutePath());
							Bitmap bmp = GLClockDesign.getCirclularBitmap(b, 80);
							// The circular photo sits at x = w + left - 110 (850 for the left
							// landscape column) and y + 96. The copy is recycled once drawn.
							canvas.drawBitmap(bmp, w + left - 110, y + 3 + 93,
									paint);
							bmp.recycle();								
				}
				TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
				tp.setColor(Color.WHITE);
				tp.setTypeface(tf);
				tp.setTextSize(40);
				if (patient_text_color != null) {
					mcolor = (Color.rgb((int) (patient_text_color[0] * 255.0f),
							(int) (patient_text_color[1] * 255.0f),
							(int) (patient_text_color[2] * 255.0f)));
					tp.setColor(mcolor);
				}
				// A discharged flag overrides any patient colour.
				if (discharged == 1) {
					mcolor = (Color.rgb(
							(int) (discharged_text_color[0] * 255.0f),
							(int) (discharged_text_color[1] * 255.0f),
							(int) (discharged_text_color[2] * 255.0f)));
					tp.setColor(mcolor);
				}
				tp.setShadowLayer(5.0f, 2.0f, 2.0f,
						android.graphics.Color.rgb(15, 15, 15));
				// The patient name wraps within w - 150 px with -11 extra line spacing. A single
				// line is drawn at y + 65 and a wrapped name at y + 42, so one-line names sit
				// lower.
				StaticLayout sl = new StaticLayout(
						jsonObject.optString("patient_name"), tp, w - 150,
						Layout.Alignment.ALIGN_NORMAL, 1.0f, -11.f, false);
				int lines = sl.getLineCount();
				canvas.save();
				if (lines == 1)
					canvas.translate(left + 3, y + 4 + 40 + 25 - 4);
				else
					canvas.translate(left + 3, y + 4 + 40 - 2);
				sl.draw(canvas);
				canvas.restore();

				tp.setTextSize(30);
				if (doctor_text_color != null) {
					mcolor = (Color
							.rgb((int) (doctor_text_color[0] * 255.0f),
									(int) (doctor_text_color[1] * 255.0f),
									(int) (doctor_text_color[2] * 255.0f)));
					tp.setColor(mcolor);

				} else {
					tp.setColor(android.graphics.Color.rgb(255, 255, 0));
				}
				tp.setShadowLayer(5.0f, 2.0f, 2.0f,
						android.graphics.Color.rgb(15, 15, 15));
				sl = new StaticLayout(jsonObject.optString("doctor_name"), tp,
						w - 130, Layout.Alignment.ALIGN_OPPOSITE, 1.0f, 0.f, false);
				canvas.save();
				canvas.translate(left + 3, y + 4 + 139);
				sl.draw(canvas);
				canvas.restore();

				tp.setColor(android.graphics.Color.rgb(255, 255, 255));
				tp.setTextSize(35);
				tp.setColor(android.graphics.Color.rgb(255, 255, 0));
				mcolor = (Color.rgb((int) (ward_text_color[0] * 255.0f),
						(int) (ward_text_color[1] * 255.0f),
						(int) (ward_text_color[2] * 255.0f)));
				tp.setColor(mcolor);
				tp.setShadowLayer(5.0f, 2.0f, 2.0f,
						android.graphics.Color.rgb(15, 15, 15));
				// The room label goes on the top row at left + 314, and the ward label below it on
				// the same row at left + 3 with a 440 px width.
				sl = new StaticLayout(jsonObject.optString("room_label"), tp,
						w - 130, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.f, false);
				canvas.save();
				canvas.translate(left + 154 + 160, y + 4);
				sl.draw(canvas);
				canvas.restore();

				tp.setColor(android.graphics.Color.rgb(255, 255, 255));
				tp.setTextSize(35);
				tp.setColor(android.graphics.Color.rgb(255, 255, 0));
				mcolor = (Color.rgb((int) (ward_text_color[0] * 255.0f),
						(int) (ward_text_color[1] * 255.0f),
						(int) (ward_text_color[2] * 255.0f)));
				tp.setColor(mcolor);
				tp.setShadowLayer(5.0f, 2.0f, 2.0f,
						android.graphics.Color.rgb(15, 15, 15));
				sl = new StaticLayout(jsonObject.optString("ward_label"), tp,
						280 + 160, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.f, false);
				canvas.save();
				canvas.translate(left + 3, y + 4);
				sl.draw(canvas);
				canvas.restore();

				tp.setColor(android.graphics.Color.rgb(255, 255, 255));
				tp.setTextSize(26);
				mcolor = (Color.rgb((int) (date_text_color[0] * 255.0f),
						(int) (date_text_color[1] * 255.0f),
						(int) (date_text_color[2] * 255.0f)));
				tp.setColor(mcolor);
				tp.setShadowLayer(5.0f, 2.0f, 2.0f,
						android.graphics.Color.rgb(15, 15, 15));
				sl = new StaticLayout(jsonObject.optString("action_date"), tp,
						300, Layout.Alignment.ALIGN_OPPOSITE, 1.0f, 0.f, false);
				canvas.save();
				canvas.translate(left + 154 + (w - 160 - 342), y + 14);
				sl.draw(canvas);
				canvas.restore();

				tp.setTextSize(30);
				tp.setShadowLayer(5.0f, 2.0f, 2.0f,
						android.graphics.Color.rgb(15, 15, 15));
				mcolor = (Color.rgb((int) (status_text_color[0] * 255.0f),
						(int) (status_text_color[1] * 255.0f),
						(int) (status_text_color[2] * 255.0f)));
				tp.setColor(mcolor);
				// A discharged status is always drawn in pure red, whatever status_text_color
				// holds.
				if (discharged == 1)
					tp.setColor(android.graphics.Color.rgb(255, 0, 0));
				sl = new StaticLayout(jsonObject.optString("visit_status"), tp,
						165, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.f, false);
				canvas.save();
				canvas.translate(left + 3, y + 4 + 139);
				sl.draw(canvas);
				canvas.restore();

				// A new row starts after each right-hand cell in landscape and after every cell in
				// portrait.
				if ((drawleft == 1 && landscape) || !landscape)
					y += 210;

				// In landscape, five rows bring y to 1050, and 1260 >= 1080 stops after 10 cells.
				// In portrait, nine rows bring y to 1890, and 2100 >= 1920 stops after 9. The full
				// page gets its markers here and then breaks out of the loop.
				if ((y + 210) >= canvas_h) {
					draw_seperator = true;
					Paint bullet = new Paint();
					for (int b = 0; b < pcount; b++) {
						// Markers are circles of radius 20, spaced 44 px apart starting at x = 44,
						// with their centres 20 px above the bottom edge. The current page is
						// green with a white number, and the others are white with a red number.
						int cx = (+44 + b * 44);
						int cy = (canvas_h - 30);
						if (b == page)
							bullet.setColor(Color.rgb(0, 127, 0));
						else
							bullet.setColor(Color.rgb(255, 255, 255));
						bullet.setStyle(Paint.Style.FILL);
						canvas.drawCircle(cx, cy + 15 - 5, 20.0f, bullet);
						TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG);
						p.setTypeface(tf);
						p.setTextSize(22);
						if (b == page)
							p.setColor(Color.rgb(255, 255, 255));
						else
							p.setColor(Color.rgb(198, 0, 0));
						StaticLayout sl1 = new StaticLayout(String.valueOf(b + 1), p,
								40, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.f, false);
						canvas.save();
						canvas.translate(cx - 21, cy - 5);
						sl1.draw(canvas);
						canvas.restore();

					}
					break;
				}

			} catch (JSONException e) {
			}

		}
		// A last page that runs out of entries before filling up never reaches the break, so its
		// markers are drawn here.
		if (draw_seperator == false) {
			Paint bullet = new Paint();
			for (int b = 0; b < pcount; b++) {
				if (b == page)
					bullet.setColor(Color.rgb(0, 127, 0));
				else
					bullet.setColor(Color.rgb(255, 255, 255));
				bullet.setStyle(Paint.Style.FILL);
				int cx = (+44 + b * 44);
				int cy = (canvas_h - 30);
				canvas.drawCircle(cx, cy + 15 - 5, 20.0f, bullet);
				TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG);
				p.setTypeface(tf);
				p.setTextSize(22);
				if (b == page)
					p.setColor(Color.rgb(255, 255, 255));
				else
					p.setColor(Color.rgb(198, 0, 0));
				StaticLayout sl1 = new StaticLayout(String.valueOf(b + 1), p,
						40, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.f, false);
				canvas.save();

				canvas.translate(cx - 21, cy - 5);
				sl1.draw(canvas);
				canvas.restore();

			}

		}
		// The caller owns the returned bitmap; generate_bed_info_texture recycles it after saving.
		return canvasBitmap;
		} finally {
			_bedinfo_mutex.unlock();
		}
	}

	/**
	 * Writes each page to uploads/qos_profile/bed_info_<page>.png, replacing any earlier file with
	 * the same index.
	 */
	public void generate_bed_info_texture() {

		int pcount = get_bed_info_page_count();

		for (int page = 0; page < pcount; page++) {

			Bitmap bmp = generate_bed_info_page(page);
			if (bmp == null)
				break;
			File filename = new File(SignageApplication.get_external_path(),
					"uploads/qos_profile/bed_info_" + page + ".png");
			// An existing file is deleted before writing. Otherwise the parent directories are
			// created if they are absent.
			if (!filename.exists()) {
				if (!filename.getParentFile().exists()) {
					File p = new File(filename.getParent() + "/");
					p.mkdirs();
				}
			} else {
				filename.delete();
			}
			try {
				FileOutputStream out = new FileOutputStream(filename);
				// PNG is lossless, so the quality value 100 has no effect. An IOException is
				// ignored, and that page's file may be left missing or partial.
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
				out.close();
				bmp.recycle();
			} catch (IOException e) {
			}
		}

	}

}
