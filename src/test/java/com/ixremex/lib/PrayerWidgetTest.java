package com.ixremex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.bravivex.actif.R;
import com.bravivex.actif.UpdateService;
import com.bravivex.actif.WaktuSolatWidget;
import com.bravivex.lib.DSolatCalc;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

// J1: the app's prayer widget (actif.WaktuSolatWidget) placed on the home screen in Kuala Lumpur: the host's
// update starts the app's UpdateService, which puts WaktuSolatWidgetDraw's list of today's prayer times of the
// stored place on the widget; the times are checked against the sun's place (GLWaktuSolatTest.Sun, MWL).
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrayerWidgetTest {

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
		Robolectric.buildService(UpdateService.class, started).create().startCommand(0, 1);

		// the widget shows the list the widget drawing makes now
		Bitmap shown = ((BitmapDrawable) ((ImageView) widgets.getViewFor(id).findViewById(R.id.widget_image)).getDrawable()).getBitmap();
		WaktuSolatWidgetDraw draw = new WaktuSolatWidgetDraw(app, false);
		assertTrue(shown.sameAs(UpdateServiceCore.scaleDownBitmap(draw.drawwidget(0, 0), 250, app)));

		// and that list holds today's times
		Calendar now = Calendar.getInstance();
		GLWaktuSolatTest.Sun sun = new GLWaktuSolatTest.Sun(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DATE), 3.139, 101.6869, 8);
		DSolatCalc calc = draw.mWaktuSolatClock.solatcalc;
		assertTime(sun.angleTime(18, -1), calc.JakimSubuh);
		assertTime(sun.angleTime(0.833, -1), calc.JakimSyuruk);
		assertTime(sun.noon(), calc.JakimZohor);
		assertTime(sun.asr(), calc.JakimAsar);
		assertTime(sun.angleTime(0.833, 1), calc.JakimMaghrib);
		assertTime(sun.angleTime(17, 1), calc.JakimIsyak);
	}

	private static void assertTime(double expectedHours, String shown) {
		String[] hm = shown.split(":");
		assertEquals(shown, expectedHours * 60.0, Integer.parseInt(hm[0].trim()) * 60 + Integer.parseInt(hm[1].trim()), 1.5);
	}
}
