package com.ixremex.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.bravivex.lib.BitmapTexture;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.DSolatCalc;
import com.bravivex.lib.TextureObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

// The clock theme designer: the prayer clock of GLWaktuSolat with the parts a theme is made of
// (border ring, inner label, black circle, inner picture, needles) and the buttons that pick them.
public class GLClockDesign extends GLWaktuSolat {

	public boolean solat_time = true;
	public boolean venue_admin = false;

	// 0 border, 1 inner label, 2 black circle, 3 hour, 4 minute, 5 second, 6 inner picture,
	// 7 clock background, 8 solat time, 9 solat label, 10 solat type
	public int color_type = 0;
	public boolean color_select = false;
	public boolean second_color_select = false;
	public boolean inner_label_select = false;
	public boolean black_circle_visible = false;

	public float[] border_color = new float[]{1.0f,1.0f,1.0f,1.0f};
	public float[] border_color2 = new float[]{0.95f,0.95f,0.0f,0.45f};
	public float[] inner_label_color_color = new float[]{1.0f,1.0f,1.0f,1.0f};
	public float[] black_circle_color = new float[]{0.0f,0.0f,0.0f,0.6f};
	public float[] inner_pic_color = new float[]{1.0f,1.0f,1.0f,1.0f};
	public float[] backgnd_color = new float[]{0.13f,0.43f,0.13f,0.72f};
	public float[] backgnd_color2 = new float[]{0.0f,0.95f,0.15f,0.86f};

	public float roundPx = 200.0f;
	public int needle_type = 0;
	public int inner_label_type = 4;
	public String inner_pic_file = "inner_pic.png";

	// distance in pixels from the bottom of each needle picture to its pivot
	public float hour_pixels = 84;
	public float minute_pixels = 150;
	public float second_pixels = 55;

	static final String design_file = "clock_design.png";

	// buttons of the bottom bar, two rows of 14: ids and labels
	static final String[] button_ids = {"border_circle","inner_label_color","inner_label_1","inner_label_2","inner_label_3",
		"inner_label_4","inner_label_5","inner_pic_select","black_circle","round_rect","round_circle","needle_handle",
		"dhour","dminute","dsecond","backgnd_color","solat_time_label","gallery","camera","post"};
	static final String[] button_labels = {"RING","LABEL","L1","L2","L3","L4","L5","PIC","DISC","RECT","ROUND","NEEDLE",
		"HOUR","MIN","SEC","BACK","TIME","GALLERY","CAMERA","SAVE"};

	// palette of the colour buttons backgnd_0 .. backgnd_7: colour and gradient colour
	static final float[][] palette = {
		{1.0f,1.0f,1.0f,1.0f},{0.0f,0.0f,0.0f,1.0f},
		{0.9f,0.1f,0.1f,1.0f},{0.5f,0.0f,0.0f,1.0f},
		{0.1f,0.8f,0.2f,1.0f},{0.0f,0.4f,0.1f,1.0f},
		{0.1f,0.4f,0.95f,1.0f},{0.0f,0.1f,0.5f,1.0f},
		{1.0f,0.85f,0.0f,1.0f},{0.6f,0.4f,0.0f,1.0f},
		{1.0f,0.5f,0.0f,1.0f},{0.5f,0.2f,0.0f,1.0f},
		{0.6f,0.2f,0.8f,1.0f},{0.3f,0.0f,0.4f,1.0f},
		{0.5f,0.5f,0.5f,1.0f},{0.2f,0.2f,0.2f,1.0f}};

	public GLClockDesign(Context c,boolean solat_time,boolean venue_admin) {
		super(c,false);
		this.solat_time = solat_time;
		this.venue_admin = venue_admin;
		solatcalc = new DSolatCalc(c);
		fore_color = new float[]{219/255.0f,255/255.0f,219/255.0f,1.0f};
	}

	public static Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
		int width = bm.getWidth();
		int height = bm.getHeight();

		Matrix matrix = new Matrix();
		matrix.postScale(((float) newWidth) / width, ((float) newHeight) / height);

		return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
	}

	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(Color.WHITE);
		canvas.drawRoundRect(rectF, pixels, pixels, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

	public static Bitmap getCirclularBitmap(Bitmap bitmap) {
		return getCirclularBitmap(bitmap, Math.min(bitmap.getWidth(), bitmap.getHeight()));
	}

	// the centre square of the picture, scaled to size x size, cut to a circle
	public static Bitmap getCirclularBitmap(Bitmap bitmap, int size) {
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		int left = (bitmap.getWidth() - side) / 2;
		int top = (bitmap.getHeight() - side) / 2;

		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(Color.WHITE);
		canvas.drawCircle(size / 2.0f, size / 2.0f, size / 2.0f, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, new Rect(left, top, left + side, top + side), new Rect(0, 0, size, size), paint);

		return output;
	}

	// The design sheet: border ring at (0,0), round inner label at (0,400), black circle at (400,0),
	// a white cell for the colour buttons at (400,400) and the labelled buttons from (0,800), 120x60 each.
	public Bitmap gen_texture() {
		Bitmap sheet = Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(sheet);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(14);
		canvas.drawCircle(200, 200, 190, paint);

		paint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(600, 200, 180, paint);
		canvas.drawRect(400, 400, 460, 460, paint);

		Typeface type = Typeface.createFromAsset(mContext.getResources().getAssets(), "Fonts/PTF75F.ttf");
		paint.setTypeface(type);

		String hijri = "";
		if ( solatcalc != null ){
			solatcalc.CalcSolatTime(prefEnglish, mContext, 0, 0, 0, "design", false);
			hijri = solatcalc.hijri_date;
		}
		Path thePath = new Path();
		thePath.addCircle(200, 600, 172, Path.Direction.CW);
		paint.setTextSize(28);
		canvas.drawTextOnPath(locality + "          " + hijri, thePath, 0, 0, paint);

		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(22);
		for (int i = 0; i < button_labels.length; i++){
			float bx = (i % 8) * 120;
			float by = 800 + (i / 8) * 60;
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(3);
			canvas.drawRoundRect(new RectF(bx + 4, by + 4, bx + 116, by + 56), 10, 10, paint);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawText(button_labels[i], bx + 60, by + 38, paint);
		}

		return sheet;
	}

	void add_part(String id,String filename,boolean resource_file,float s_x,float s_y,float s_w,float s_h,int z_order,boolean touch_filtered,boolean visible,float[] color,float[] color2){
		BitmapTexture new_texture = new BitmapTexture(null,"");
		new_texture.s_x = s_x;
		new_texture.s_y = s_y;
		new_texture.s_w = s_w;
		new_texture.s_h = s_h;
		new_texture.color = color;
		new_texture.color2 = color2;
		new_texture.mode = 5;
		new_texture.texture_index = 0;
		new_texture.resource_file = resource_file;
		new_texture.filename = filename;
		new_texture.ServiceID = id;
		new_texture.z_order = z_order;
		new_texture.touch_filtered = touch_filtered;
		new_texture.visible = visible;
		bitmap_list.add(new_texture);
	}

	// writes the design sheet and (re)loads the textures cut from it
	public void reload_textture() {
		Bitmap sheet = gen_texture();
		File dest = new File(BravivexApplication.get_external_path(), design_file);
		try {
			FileOutputStream outStream = new FileOutputStream(dest);
			sheet.compress(Bitmap.CompressFormat.PNG, 100, outStream);
			outStream.flush();
			outStream.close();
		} catch (IOException e) {
		}
		sheet.recycle();

		BitmapTexture seed = new BitmapTexture(null,"");
		seed.mode = 5;
		seed.texture_index = 0;
		seed.resource_file = false;
		seed.replace_texture = true;
		seed.reload = true;
		seed.visible = false;
		seed.filename = design_file;
		seed.ServiceID = "design_seed";
		bitmap_list.add(seed);

		add_part("circle", design_file, false, 0, 0, 400, 400, 1, false, true, border_color, border_color2);
		add_part("black_disc", design_file, false, 400, 0, 400, 400, 0, false, black_circle_visible, black_circle_color, null);
		set_inner_label(inner_label_type);
	}

	// the chosen picture, rounded by roundPx, inside the ring
	public void inner_pic() {
		File file = new File(BravivexApplication.get_external_path(), inner_pic_file);
		Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
		if ( bmp == null )
			return;

		Bitmap scaled = Bitmap.createScaledBitmap(bmp, 400, 400, true);
		if ( scaled != bmp )
			bmp.recycle();
		Bitmap rounded = getRoundedCornerBitmap(scaled, (int)roundPx);
		scaled.recycle();

		BitmapTexture new_texture = new BitmapTexture(null,"");
		new_texture.bmp = rounded;
		new_texture.s_x = 0;
		new_texture.s_y = 0;
		new_texture.s_w = 400;
		new_texture.s_h = 400;
		new_texture.color = inner_pic_color;
		new_texture.mode = 5;
		new_texture.texture_index = 0;
		new_texture.resource_file = false;
		new_texture.replace_texture = true;
		new_texture.filename = inner_pic_file;
		new_texture.ServiceID = "inner_pic";
		new_texture.z_order = 0;
		new_texture.visible = true;
		bitmap_list.add(new_texture);
	}

	// 0..3: the quarters of drawable frame_label, 4: the round label of the design sheet
	public void set_inner_label(int type) {
		inner_label_type = type;
		if ( type >= 0 && type <= 3 ){
			add_part("inner_label", "frame_label", true, (type % 2) * 400, (type / 2) * 400, 400, 400, 1, false, true, inner_label_color_color, null);
		}else{
			inner_label_type = 4;
			add_part("inner_label", design_file, false, 0, 400, 400, 400, 1, false, true, inner_label_color_color, null);
		}
	}

	void add_needle(String id,int z_order,int mode,String filename,float s_x,float s_y,float s_w,float s_h,float[] color){
		BitmapTexture new_texture = new BitmapTexture(null,"");
		new_texture.s_x = s_x;
		new_texture.s_y = s_y;
		new_texture.s_w = s_w;
		new_texture.s_h = s_h;
		new_texture.color = color;
		new_texture.mode = mode;
		new_texture.texture_index = 0;
		new_texture.resource_file = true;
		new_texture.filename = filename;
		new_texture.ServiceID = id;
		new_texture.z_order = z_order;
		new_texture.visible = true;
		bitmap_list.add(new_texture);
	}

	// 0: the needles of drawable images; 1 and 2: the two needle sets in the lower right quarter of drawable watch_style_1
	public void set_needle(int type) {
		if ( type == 1 || type == 2 ){
			needle_type = type;
			float nx = (type == 1) ? 410 : 610;
			add_needle("hour", 3, 5, "watch_style_1", nx, 410, 40, 180, new float[]{1.0f,1.0f,1.0f,1.0f});
			add_needle("minute", 4, 5, "watch_style_1", nx + 50, 410, 30, 260, new float[]{1.0f,1.0f,1.0f,1.0f});
			add_needle("second", 5, 5, "watch_style_1", nx + 90, 410, 12, 280, new float[]{1.0f,1.0f,1.0f,1.0f});
			hour_pixels = 40;
			minute_pixels = 40;
			second_pixels = 60;
		}else{
			needle_type = 0;
			add_needle("hour", 3, 3, "", 329, 3, 154, 362, new float[]{1.0f,0.75f,0.0f,0.75f});
			add_needle("minute", 4, 3, "", 728, 83, 68, 515, new float[]{1.0f,0.85f,0.0f,0.75f});
			add_needle("second", 5, 3, "", 618, 399, 23, 193, new float[]{1.0f,0.5f,0.0f,0.5f});
			hour_pixels = 84;
			minute_pixels = 565 - 415;
			second_pixels = 193 - 138;
		}
		hour_pixel = hour_pixels;
		minute_pixel = minute_pixels;
		second_pixel = second_pixels;
	}

	@Override
	protected void init_texture() {
		super.init_texture();

		clock_theme_enabled = true;
		if ( solat_time )
			setup_solat_type();

		reload_textture();

		for (int i = 0; i < button_ids.length; i++){
			BitmapTexture new_texture = new BitmapTexture(null,"");
			new_texture.s_x = (i % 8) * 120;
			new_texture.s_y = 800 + (i / 8) * 60;
			new_texture.s_w = 120;
			new_texture.s_h = 60;
			new_texture.x = (i % 14) / 14.0f;
			new_texture.y = (1 - i / 14) * 0.065f;
			new_texture.w = 1 / 14.0f;
			new_texture.h = 0.06f;
			new_texture.color = new float[]{1.0f,1.0f,1.0f,0.9f};
			new_texture.mode = 5;
			new_texture.texture_index = 0;
			new_texture.resource_file = false;
			new_texture.filename = design_file;
			new_texture.ServiceID = button_ids[i];
			new_texture.z_order = 6;
			new_texture.touch_filtered = true;
			new_texture.visible = true;
			bitmap_list.add(new_texture);
		}

		for (int i = 0; i < 8; i++){
			int cell = button_ids.length + i;
			BitmapTexture new_texture = new BitmapTexture(null,"");
			new_texture.s_x = 400;
			new_texture.s_y = 400;
			new_texture.s_w = 60;
			new_texture.s_h = 60;
			new_texture.x = (cell % 14) / 14.0f + 0.005f;
			new_texture.y = (1 - cell / 14) * 0.065f + 0.005f;
			new_texture.w = 1 / 14.0f - 0.01f;
			new_texture.h = 0.05f;
			new_texture.color = palette[i * 2];
			new_texture.color2 = palette[i * 2 + 1];
			new_texture.mode = 5;
			new_texture.texture_index = 0;
			new_texture.resource_file = false;
			new_texture.filename = design_file;
			new_texture.ServiceID = "backgnd_" + i;
			new_texture.z_order = 6;
			new_texture.touch_filtered = true;
			new_texture.visible = true;
			bitmap_list.add(new_texture);
		}
	}

	void place(String id,TextureObject bg,float k,float[] color,float[] color2,boolean visible){
		TextureObject t = sceneSprite.texture_list.get(id);
		if ( t == null )
			return;
		t.visible = visible;
		t.color2 = color2;
		t.convertTextToTriangleInfo(bg.x + bg.w * (1 - k) / 2, bg.y + bg.h * (1 - k) / 2, bg.w * k, bg.h * k,
				t.s_x, t.s_y, t.s_w, t.s_h, color);
	}

	@Override
	protected void child_update(long gameTime, long duration) {
		clock_theme_enabled = true;
		theme_color = backgnd_color;
		theme_color2 = backgnd_color2;

		super.child_update(gameTime, duration);

		// the theme parts sit on the clock background the clock laid out
		TextureObject bg = sceneSprite.texture_list.get("clock_backgnd");
		if ( bg == null )
			return;

		place("inner_pic", bg, 0.9f, inner_pic_color, null, true);
		place("black_disc", bg, 0.8f, black_circle_color, null, black_circle_visible);
		place("inner_label", bg, 0.95f, inner_label_color_color, null, true);
		place("circle", bg, 1.0f, border_color, border_color2, true);
	}
}
