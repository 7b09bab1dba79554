package com.bravivex.lib;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// a day's prayer times from DSolatCalc, set up through the preferences the app writes,
// against times worked out here from the sun's place (NOAA's series, not the app's formulas)
@RunWith(RobolectricTestRunner.class)
public class DSolatCalcTest {

	// Kuala Lumpur, Muslim World League (Fajr 18, Isha 17), Shafii Asr
	@Test
	public void kualaLumpurByMuslimWorldLeague() {
		DSolatCalc calc = calc("1", "1.0", 3.1390, 101.6869, 8);
		calc.CalcSolatTime(false, RuntimeEnvironment.getApplication(), 2026, 3, 20, "test", true);
		Sun sun = new Sun(2026, 3, 20, 3.1390, 101.6869, 8);
		assertMinute(sun.angleTime(18, -1), (calc.Subuh + 86400) % 86400);
		assertMinute(sun.angleTime(0.833, -1), calc.Syuruk);
		assertMinute(sun.noon(), calc.Zohor);
		assertMinute(sun.asr(1), calc.Asar);
		assertMinute(sun.angleTime(0.833, 1), calc.Maghrib);
		assertMinute(sun.angleTime(17, 1), (calc.Isyak + 86400) % 86400);
	}

	// Makkah, Umm al-Qura (Fajr 18.5, Isha 90 minutes after Maghrib), Hanafi Asr
	@Test
	public void makkahByUmmAlQura() {
		DSolatCalc calc = calc("4", "2.0", 21.4225, 39.8262, 3);
		calc.CalcSolatTime(false, RuntimeEnvironment.getApplication(), 2026, 6, 21, "test", true);
		Sun sun = new Sun(2026, 6, 21, 21.4225, 39.8262, 3);
		assertMinute(sun.angleTime(18.5, -1), (calc.Subuh + 86400) % 86400);
		assertMinute(sun.noon(), calc.Zohor);
		assertMinute(sun.asr(2), calc.Asar);
		double maghrib = sun.angleTime(0.833, 1);
		assertMinute(maghrib, calc.Maghrib);
		assertMinute(maghrib + 1.5, (calc.Isyak + 86400) % 86400);
	}

	private DSolatCalc calc(String method, String juristic, double lat, double lng, double gmt) {
		Context context = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("CALCMETHOD", method).putString("Juristic", juristic).commit();
		DSolatCalc calc = new DSolatCalc(context);
		calc.calc_GLT = lat;
		calc.calc_GBT = lng;
		calc.GMT = gmt;
		return calc;
	}

	// the app gives whole minutes (rounded); the two sun models differ by well under a minute. Subuh and Isyak are
	// taken as times of day: before Subuh of the clock's day the app keeps Isyak as yesterday's (less a day), after Isyak Subuh as tomorrow's
	private static void assertMinute(double expectedHours, double actualSeconds) {
		assertEquals(expectedHours * 60.0, actualSeconds / 60.0, 1.0);
	}

	static class Sun {
		final double jd0, lat, lng, tz;

		Sun(int y, int m, int d, double lat, double lng, double tz) {
			int a = (14 - m) / 12, yy = y + 4800 - a, mm = m + 12 * a - 3;
			jd0 = d + (153 * mm + 2) / 5 + 365 * yy + yy / 4 - yy / 100 + yy / 400 - 32045 - 0.5;
			this.lat = lat;
			this.lng = lng;
			this.tz = tz;
		}

		// {declination (degrees), equation of time (minutes)} at local clock time h
		double[] at(double h) {
			double t = (jd0 + (h - tz) / 24.0 - 2451545.0) / 36525.0;
			double l0 = Math.toRadians((280.46646 + t * (36000.76983 + t * 0.0003032)) % 360);
			double m = Math.toRadians(357.52911 + t * (35999.05029 - 0.0001537 * t));
			double e = 0.016708634 - t * (0.000042037 + 0.0000001267 * t);
			double c = Math.toRadians(Math.sin(m) * (1.914602 - t * (0.004817 + 0.000014 * t))
					+ Math.sin(2 * m) * (0.019993 - 0.000101 * t) + Math.sin(3 * m) * 0.000289);
			double omega = Math.toRadians(125.04 - 1934.136 * t);
			double lambda = l0 + c - Math.toRadians(0.00569 + 0.00478 * Math.sin(omega));
			double eps = Math.toRadians(23 + (26 + (21.448 - t * (46.815 + t * (0.00059 - t * 0.001813))) / 60) / 60
					+ 0.00256 * Math.cos(omega));
			double decl = Math.asin(Math.sin(eps) * Math.sin(lambda));
			double y = Math.pow(Math.tan(eps / 2), 2);
			double eqt = 4 * Math.toDegrees(y * Math.sin(2 * l0) - 2 * e * Math.sin(m)
					+ 4 * e * y * Math.sin(m) * Math.cos(2 * l0) - 0.5 * y * y * Math.sin(4 * l0)
					- 1.25 * e * e * Math.sin(2 * m));
			return new double[] {Math.toDegrees(decl), eqt};
		}

		double noon() {
			double h = 12;
			for (int i = 0; i < 3; i++)
				h = 12 + tz - lng / 15 - at(h)[1] / 60;
			return h;
		}

		// clock time at which the sun is `below` degrees under the horizon; side -1 morning, 1 evening
		double angleTime(double below, int side) {
			double h = noon() + side * 6;
			for (int i = 0; i < 3; i++) {
				double decl = Math.toRadians(at(h)[0]), phi = Math.toRadians(lat);
				double cosH = (-Math.sin(Math.toRadians(below)) - Math.sin(phi) * Math.sin(decl)) / (Math.cos(phi) * Math.cos(decl));
				h = 12 + tz - lng / 15 - at(h)[1] / 60 + side * Math.toDegrees(Math.acos(cosH)) / 15;
			}
			return h;
		}

		// Asr: an object's shadow is `factor` times its length plus its noon shadow
		double asr(int factor) {
			double decl = at(noon() + 3)[0];
			double altitude = Math.toDegrees(Math.atan(1 / (factor + Math.tan(Math.toRadians(Math.abs(lat - decl))))));
			return angleTime(-altitude, 1);
		}
	}
}
