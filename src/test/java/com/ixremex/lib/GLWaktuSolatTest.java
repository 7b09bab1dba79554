package com.ixremex.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.bravivex.lib.DSolatCalc;
import com.bravivex.lib.TextObject;
import com.bravivex.lib.TextureObject;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// the GL prayer clock (GLWaktuSolat laying out SolatClock) for a 1080x1920 screen, driven frame by frame
// as its GLSurfaceView would. Its texts and tiles are checked against prayer times worked out here from the
// sun's place. The place and time zone are picked so that it is now between 13:00 and 14:00 there: Zohor has
// passed and Asar is the next prayer, whatever the hour the test runs.
@RunWith(RobolectricTestRunner.class)
public class GLWaktuSolatTest {

	private final TimeZone savedZone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(savedZone);
	}

	@Test
	public void clockShowsTheDaysTimesAndCountsDownToAsar() throws Exception {
		double utcHours = (System.currentTimeMillis() % 86400000L) / 3600000.0;
		int zone = (int) Math.ceil(13.0 - utcHours);
		double lat = 3.1597, lng = zone * 15.0;
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:00", zone < 0 ? "-" : "+", Math.abs(zone))));

		Context context = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("LAT", String.valueOf(lat)).putString("LONG", String.valueOf(lng))
				.putString("GMT2", String.valueOf(zone)).putString("HEIGHT2", "0")
				.putString("CALCMETHOD", "1").putString("Juristic", "1.0")
				.putBoolean("pref24hrFormat", true).commit();

		// set up as its host does: a calculator, a message handler, resumed, a surface, the solat labels
		GLWaktuSolat clock = new GLWaktuSolat(context, true);
		clock.solatcalc = new DSolatCalc(context);
		clock.mMsgHandler = new Handler(Looper.getMainLooper());
		clock.onResume();
		clock.onSurfaceCreated(null, null);
		clock.onSurfaceChanged(null, 1080, 1920);
		clock.setup_solat_type();

		// textures load 1.5 s after creation, prayer times are worked out once a second
		Thread.sleep(1600);
		clock.onDrawFrame(null);
		for (int i = 0; i < 3; i++) {
			Thread.sleep(1050);
			clock.onDrawFrame(null);
		}

		Calendar now = Calendar.getInstance();
		Sun sun = new Sun(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DATE), lat, lng, zone);
		double asar = sun.asr();
		assertShown(sun.angleTime(18, -1), clock, "fajr_value");
		assertShown(sun.angleTime(0.833, -1), clock, "syuruk_value");
		assertShown(sun.noon(), clock, "zohor_value");
		assertShown(asar, clock, "asar_value");
		assertShown(sun.angleTime(0.833, 1), clock, "maghrib_value");
		assertShown(sun.angleTime(17, 1), clock, "isyak_value");

		// Asar's tile is the one marked as next
		for (String prayer : new String[] {"fajr", "syuruk", "zohor", "asar", "maghrib", "isyak"})
			assertArrayEquals(prayer, prayer.equals("asar") ? new float[] {1.0f, 0.25f, 0.0f, 1.0f} : new float[] {1.0f, 1.0f, 1.0f, 1.0f},
					clock.sceneSprite.texture_list.get(prayer).color, 0f);

		// the countdown shown is the time left until Asar
		double nowHours = now.get(Calendar.HOUR_OF_DAY) + now.get(Calendar.MINUTE) / 60.0 + now.get(Calendar.SECOND) / 3600.0;
		String countdown = clock.tm.getObject("to_day").text;
		String[] parts = countdown.split(":");
		assertEquals(countdown, 3, parts.length);
		double left = Integer.parseInt(parts[0]) + Integer.parseInt(parts[1]) / 60.0 + Integer.parseInt(parts[2]) / 3600.0;
		assertEquals(countdown, (asar - nowHours) * 60.0, left * 60.0, 2.0);

		// each prayer's time sits centred in its tile, the tiles inside the 1080x1920 screen
		for (String prayer : new String[] {"fajr", "syuruk", "zohor", "asar", "maghrib", "isyak"}) {
			TextureObject tile = clock.sceneSprite.texture_list.get(prayer);
			TextObject value = clock.tm.getObject(prayer + "_value");
			assertNotNull(prayer, tile);
			assertTrue(prayer + " tile laid out", tile.w > 0 && tile.h > 0);
			assertTrue(prayer + " inside the screen", tile.x >= 0 && tile.x + tile.w <= 1080 && tile.y >= 0 && tile.y + tile.h <= 1920);
			assertEquals(prayer, tile.x + tile.w / 2, (value.x + value.w / 2) * 1080, 1.0);
			assertTrue(prayer, value.x * 1080 >= tile.x && (value.x + value.w) * 1080 <= tile.x + tile.w);
			assertTrue(prayer, value.y * 1920 >= tile.y && (value.y + value.h) * 1920 <= tile.y + tile.h);
		}
	}

	// the time drawn, "HH:MM", is the sun's time within the minute's rounding
	private static void assertShown(double expectedHours, GLWaktuSolat clock, String key) {
		String text = clock.tm.getObject(key).text;
		String[] hm = text.split(":");
		assertEquals(key + " " + text, 2, hm.length);
		double shown = Integer.parseInt(hm[0].trim()) * 60 + Integer.parseInt(hm[1].trim());
		assertEquals(key + " " + text, expectedHours * 60.0, shown, 1.5);
	}

	// the sun's declination and equation of time from the low-precision almanac series (USNO)
	static class Sun {
		final double jd0, lat, lng, tz;

		Sun(int y, int m, int d, double lat, double lng, double tz) {
			int a = (14 - m) / 12, yy = y + 4800 - a, mm = m + 12 * a - 3;
			jd0 = d + (153 * mm + 2) / 5 + 365 * yy + yy / 4 - yy / 100 + yy / 400 - 32045 - 0.5;
			this.lat = lat;
			this.lng = lng;
			this.tz = tz;
		}

		// {declination (degrees), equation of time (hours)} at local clock time h
		double[] at(double h) {
			double n = jd0 + (h - tz) / 24.0 - 2451545.0;
			double g = Math.toRadians(357.529 + 0.98560028 * n);
			double q = 280.459 + 0.98564736 * n;
			double l = Math.toRadians(q + 1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g));
			double e = Math.toRadians(23.439 - 0.00000036 * n);
			double ra = Math.toDegrees(Math.atan2(Math.cos(e) * Math.sin(l), Math.cos(l))) / 15.0;
			double eqt = q / 15.0 - ra;
			eqt -= 24.0 * Math.floor(eqt / 24.0 + 0.5);
			return new double[] {Math.toDegrees(Math.asin(Math.sin(e) * Math.sin(l))), eqt};
		}

		double noon() {
			double h = 12;
			for (int i = 0; i < 3; i++)
				h = 12 + tz - lng / 15 - at(h)[1];
			return h;
		}

		// clock time at which the sun is `below` degrees under the horizon; side -1 morning, 1 evening
		double angleTime(double below, int side) {
			double h = noon() + side * 6;
			for (int i = 0; i < 3; i++) {
				double decl = Math.toRadians(at(h)[0]), phi = Math.toRadians(lat);
				double cosH = (-Math.sin(Math.toRadians(below)) - Math.sin(phi) * Math.sin(decl)) / (Math.cos(phi) * Math.cos(decl));
				h = 12 + tz - lng / 15 - at(h)[1] + side * Math.toDegrees(Math.acos(cosH)) / 15;
			}
			return h;
		}

		// Asr (Shafii): a thing's shadow is its length plus its noon shadow
		double asr() {
			double decl = at(noon() + 3)[0];
			double altitude = Math.toDegrees(Math.atan(1 / (1 + Math.tan(Math.toRadians(Math.abs(lat - decl))))));
			return angleTime(-altitude, 1);
		}
	}
}
