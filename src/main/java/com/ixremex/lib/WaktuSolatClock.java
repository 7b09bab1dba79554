package com.ixremex.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.bravivex.lib.DSolatCalc;

import java.util.Calendar;

import org.json.JSONObject;

// Draws the prayer clock into a bitmap (home screen widget, azan screen) from its DSolatCalc.
// display_type: 0 list of the prayer times, 1 strip with the next prayer, 2 next prayer and countdown,
// 3 clock face with the next prayer, 4 silent mode / countdown, 100 clock hands only.
public class WaktuSolatClock {

	public DSolatCalc solatcalc = null;
	public String CurrCity = "";
	public int theme_type = 6;
	public int display_type = 0;
	public int fixed_style = 0;
	public float LastMinute = -1f;

	public boolean bwidget = false;
	public boolean bwithshade = true;
	public boolean bSilentMode = false;
	public boolean bSilentStartMode = false;
	public double lapse_time = 0.0;

	public boolean draw_clock_hand = false;
	public boolean draw_second_hand = true;
	public boolean prefAntiClockWise = false;
	public boolean prefInnerClockBackGnd = true;

	public JSONObject jlang = null;

	String hadithstr = "";
	Context mContext = null;
	Resources res = null;
	Typeface typeface = null;
	Bitmap last_bitmap = null;

	static final int[] theme_colors = {
		Color.rgb(0, 64, 0), Color.rgb(0, 32, 96), Color.rgb(96, 0, 0), Color.rgb(64, 0, 96),
		Color.rgb(32, 32, 32), Color.rgb(0, 96, 96), Color.rgb(21, 71, 21), Color.rgb(96, 64, 0)};

	public WaktuSolatClock(Context context, Resources res) {
		mContext = context;
		this.res = res;
		solatcalc = new DSolatCalc(context);
		typeface = Typeface.createFromAsset(res.getAssets(), "Fonts/PTF75F.ttf");
	}

	public void reloadsettings() {
		SharedPreferences SP1 = PreferenceManager.getDefaultSharedPreferences(mContext);
		prefAntiClockWise = SP1.getBoolean("prefAntiClockWise", false);
		draw_second_hand = SP1.getBoolean("prefSecondNeedle", true);
		prefInnerClockBackGnd = SP1.getBoolean("prefInnerClockBackGnd", prefInnerClockBackGnd);
	}

	public void sethadithstr(String text) {
		hadithstr = text;
		LastMinute = -1f;
	}

	String get_language(String name) {
		if ( jlang != null && jlang.has(name) )
			return jlang.optString(name);
		return name;
	}

	int theme_color() {
		return theme_colors[Math.abs(theme_type) % theme_colors.length];
	}

	Paint text_paint(float size, int color) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTypeface(typeface);
		paint.setTextSize(size);
		paint.setColor(color);
		if ( bwithshade )
			paint.setShadowLayer(5.0f, 2.0f, 2.0f, Color.rgb(15, 15, 15));
		return paint;
	}

	String to_hms(double seconds) {
		int total = (int) Math.max(0, seconds);
		int hours = total / 3600;
		int minutes = (total / 60) % 60;
		int secs = total % 60;
		if ( hours > 0 )
			return String.format("%02d:%02d:%02d", hours, minutes, secs);
		return String.format("%02d:%02d", minutes, secs);
	}

	// redrawn once a minute, or when forced or LastMinute was reset
	public Bitmap DisplayWaktuSolat(boolean bforced, boolean english) {
		Calendar now = Calendar.getInstance();
		float minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		if ( !bforced && minute == LastMinute && last_bitmap != null && !last_bitmap.isRecycled() )
			return last_bitmap;
		LastMinute = minute;

		Bitmap bmp;
		switch (display_type) {
			case 1:
				bmp = draw_strip();
				break;
			case 2:
				bmp = draw_next();
				break;
			case 3:
				bmp = draw_face(true, now);
				break;
			case 4:
				bmp = draw_silent();
				break;
			case 100:
				bmp = draw_face(false, now);
				break;
			default:
				bmp = draw_list();
				break;
		}
		last_bitmap = bmp;
		return bmp;
	}

	Bitmap draw_list() {
		String[] names = {"Imsak", "Subuh", "Syuruk", "Zohor", "Asar", "Maghrib", "Isyak"};
		String[] times = {solatcalc.JakimImsak, solatcalc.JakimSubuh, solatcalc.JakimSyuruk, solatcalc.JakimZohor,
				solatcalc.JakimAsar, solatcalc.JakimMaghrib, solatcalc.JakimIsyak};

		StaticLayout hadith = null;
		if ( !bwidget && hadithstr.length() > 0 ) {
			TextPaint tp = new TextPaint(text_paint(20, Color.WHITE));
			hadith = new StaticLayout(hadithstr, tp, 380, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
		}

		int height = 400 + (hadith != null ? hadith.getHeight() + 10 : 0);
		Bitmap bmp = Bitmap.createBitmap(400, height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);

		Paint back = new Paint(Paint.ANTI_ALIAS_FLAG);
		back.setColor(theme_color());
		back.setAlpha(prefInnerClockBackGnd ? 200 : 96);
		c.drawRoundRect(new RectF(0, 0, 400, height), 12, 12, back);

		int row = 0;
		for (int i = 0; i < names.length; i++) {
			if ( i == 0 && !solatcalc.ImsakEnabled )
				continue;
			float y = 20 + row * 54;
			boolean next = names[i].equals(solatcalc.WaktuStr);
			if ( next ) {
				Paint hl = new Paint(Paint.ANTI_ALIAS_FLAG);
				hl.setColor(Color.argb(160, 255, 160, 0));
				c.drawRoundRect(new RectF(8, y, 392, y + 50), 8, 8, hl);
			}
			Paint tp = text_paint(34, next ? Color.YELLOW : Color.WHITE);
			c.drawText(get_language(names[i]).toUpperCase(), 20, y + 38, tp);
			tp.setTextAlign(Paint.Align.RIGHT);
			c.drawText(times[i], 380, y + 38, tp);
			row++;
		}

		if ( hadith != null ) {
			c.save();
			c.translate(10, 405);
			hadith.draw(c);
			c.restore();
		}
		return bmp;
	}

	Bitmap draw_strip() {
		Bitmap bmp = Bitmap.createBitmap(400, 120, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);
		Paint back = new Paint(Paint.ANTI_ALIAS_FLAG);
		back.setColor(theme_color());
		c.drawRoundRect(new RectF(0, 0, 400, 120), 10, 10, back);

		Paint tp = text_paint(40, Color.WHITE);
		c.drawText(get_language(solatcalc.WaktuStr).toUpperCase(), 14, 52, tp);
		tp.setTextSize(34);
		tp.setColor(Color.YELLOW);
		c.drawText(solatcalc.NextTime, 14, 100, tp);
		tp.setTextAlign(Paint.Align.RIGHT);
		tp.setColor(Color.WHITE);
		c.drawText(to_hms(solatcalc.time2solat), 386, 100, tp);
		return bmp;
	}

	Bitmap draw_next() {
		Bitmap bmp = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);
		Paint back = new Paint(Paint.ANTI_ALIAS_FLAG);
		back.setColor(theme_color());
		c.drawCircle(200, 200, 196, back);

		Paint tp = text_paint(56, Color.WHITE);
		tp.setTextAlign(Paint.Align.CENTER);
		c.drawText(get_language(solatcalc.WaktuStr).toUpperCase(), 200, 150, tp);
		tp.setColor(Color.YELLOW);
		tp.setTextSize(72);
		c.drawText(solatcalc.NextTime, 200, 240, tp);
		tp.setColor(Color.WHITE);
		tp.setTextSize(40);
		c.drawText(to_hms(solatcalc.time2solat), 200, 310, tp);
		return bmp;
	}

	Bitmap draw_silent() {
		Bitmap bmp = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);
		Paint back = new Paint(Paint.ANTI_ALIAS_FLAG);
		back.setColor(theme_color());
		c.drawRoundRect(new RectF(0, 0, 400, 200), 10, 10, back);

		String label;
		double seconds;
		if ( bSilentStartMode ) {
			label = get_language("Silent in");
			seconds = lapse_time;
		} else if ( bSilentMode ) {
			label = get_language("Silent");
			seconds = lapse_time;
		} else {
			label = get_language(solatcalc.WaktuStr);
			seconds = solatcalc.time2solat;
		}

		Paint tp = text_paint(fixed_style == 3 ? 96 : 72, Color.WHITE);
		tp.setTextAlign(Paint.Align.CENTER);
		c.drawText(to_hms(seconds), 200, 150, tp);
		if ( fixed_style != 3 ) {
			tp.setTextSize(36);
			tp.setColor(Color.YELLOW);
			c.drawText(label.toUpperCase(), 200, 50, tp);
		}
		return bmp;
	}

	void draw_hand(Canvas c, float angle_deg, float length, float width, int color) {
		double rad = Math.toRadians(prefAntiClockWise ? -angle_deg : angle_deg);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		paint.setStrokeWidth(width);
		paint.setStrokeCap(Paint.Cap.ROUND);
		c.drawLine(200, 200, 200 + (float) (Math.sin(rad) * length), 200 - (float) (Math.cos(rad) * length), paint);
	}

	Bitmap draw_face(boolean with_face, Calendar now) {
		Bitmap bmp = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);

		if ( with_face ) {
			Paint back = new Paint(Paint.ANTI_ALIAS_FLAG);
			back.setColor(theme_color());
			back.setAlpha(prefInnerClockBackGnd ? 220 : 0);
			c.drawCircle(200, 200, 190, back);
			Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
			ring.setStyle(Paint.Style.STROKE);
			ring.setStrokeWidth(8);
			ring.setColor(Color.WHITE);
			c.drawCircle(200, 200, 190, ring);

			Paint tp = text_paint(34, Color.WHITE);
			tp.setTextAlign(Paint.Align.CENTER);
			c.drawText(get_language(solatcalc.WaktuStr).toUpperCase(), 200, 130, tp);
			tp.setColor(Color.YELLOW);
			c.drawText(solatcalc.NextTime, 200, 300, tp);
		}

		if ( with_face || draw_clock_hand ) {
			float hour = now.get(Calendar.HOUR) + now.get(Calendar.MINUTE) / 60.0f;
			float minute = now.get(Calendar.MINUTE) + now.get(Calendar.SECOND) / 60.0f;
			draw_hand(c, hour * 30.0f, 100, 12, Color.WHITE);
			draw_hand(c, minute * 6.0f, 150, 8, Color.WHITE);
			if ( draw_second_hand )
				draw_hand(c, now.get(Calendar.SECOND) * 6.0f, 165, 3, Color.RED);
		}
		return bmp;
	}
}
