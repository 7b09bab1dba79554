package com.ixremex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.bravivex.actif.R;
import com.bravivex.actif.UpdateService;
import com.bravivex.actif.WaktuSolatWidget;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNativeCanvas;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

// the app's prayer widget (actif.WaktuSolatWidget) placed on the home screen in Kuala Lumpur: the host's
// update starts the app's UpdateService, which puts WaktuSolatWidgetDraw's list of today's prayer times of the
// stored place on the widget; the times it wrote are checked against the sun's place (GLWaktuSolatTest.Sun, MWL).
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PrayerWidgetTest.WrittenText.class)
public class PrayerWidgetTest {

	// the texts written on canvases (then drawn as Android draws them)
	@Implements(value = Canvas.class, callNativeMethodsByDefault = true)
	public static class WrittenText extends ShadowNativeCanvas {
		static final List<String> written = new ArrayList<>();
		@RealObject
		Canvas canvas;

		@Implementation
		protected void drawText(String text, float x, float y, Paint paint) {
			written.add(text);
			reflector(Written.class, canvas).drawText(text, x, y, paint);
		}
	}

	@ForType(Canvas.class)
	interface Written {
		@Direct
		void drawText(String text, float x, float y, Paint paint);
	}

	private final TimeZone savedZone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(savedZone);
	}

	@Test
	public void placedWidgetShowsTodaysTimes() {
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
		Application app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("LAT", "3.139").putString("LONG", "101.6869").putString("GMT2", "8").putString("CITY", "Kuala Lumpur")
				.putString("CALCMETHOD", "1").putString("Juristic", "1.0").putBoolean("pref24hrFormat", true).commit();

		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int id = widgets.createWidget(WaktuSolatWidget.class, R.layout.waktu_solat_widget);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(UpdateService.class.getName(), started.getComponent().getClassName());
		Calendar now = Calendar.getInstance();
		WrittenText.written.clear();
		Robolectric.buildService(UpdateService.class, started).create().startCommand(0, 1);

		// the widget shows the picture the service drew, whose list has each prayer's name, then its time: today's
		assertNotNull(((ImageView) widgets.getViewFor(id).findViewById(R.id.widget_image)).getDrawable());
		GLWaktuSolatTest.Sun sun = new GLWaktuSolatTest.Sun(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DATE), 3.139, 101.6869, 8);
		assertTime(sun.angleTime(18, -1), "SUBUH");
		assertTime(sun.angleTime(0.833, -1), "SYURUK");
		assertTime(sun.noon(), "ZOHOR");
		assertTime(sun.asr(), "ASAR");
		assertTime(sun.angleTime(0.833, 1), "MAGHRIB");
		assertTime(sun.angleTime(17, 1), "ISYAK");
	}

	private static void assertTime(double expectedHours, String prayer) {
		List<String> written = WrittenText.written;
		String shown = written.get(written.indexOf(prayer) + 1);
		String[] hm = shown.split(":");
		assertEquals(shown, expectedHours * 60.0, Integer.parseInt(hm[0].trim()) * 60 + Integer.parseInt(hm[1].trim()), 1.5);
	}
}
