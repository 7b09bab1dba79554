package com.bravivex.lib;

import static org.junit.Assert.assertEquals;

import java.time.LocalDate;
import java.time.chrono.HijrahDate;
import java.time.temporal.ChronoField;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// the Hijri date DSolatCalc gives for a Gregorian day, set up as the signage service's
// refreshHijriCalendar sets it up (its place, GMT+8, do_hijri_calc), with the time of day fixed;
// expected from java.time's HijrahDate (Umm al-Qura), which agrees with the app's tabular calendar
// through these months of 1447. The app's Hijri day begins at Maghrib.
@RunWith(RobolectricTestRunner.class)
public class HijriTest {

	static final String[] MONTHS = {"Muharram", "Safar", "Rabiul Awwal", "Rabiul Akhir", "Jamadil Awwal",
			"Jamadil Akhir", "Rejab", "Syaaban", "Ramadan", "Syawal", "Zulkaedah", "ZulHijja"};

	private TimeZone zone;

	// the app counts days with java.util.Calendar in the phone's zone: Malaysia's, as the service's GMT+8
	@Before
	public void malaysianZone() {
		zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kuala_Lumpur"));
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	// the calculator as OnceServiceCore.refreshHijriCalendar builds it, asked at the given clock time
	private static DSolatCalc calcAt(int y, int m, int d, int hour) {
		DSolatCalc calc = new DSolatCalc(RuntimeEnvironment.getApplication());
		calc.reloadOffset();
		calc.hijri_date = "";
		calc.JakimIsyak = "";
		calc.calc_GLT = 13.75;
		calc.calc_GBT = 100.5167;
		calc.GMT = 8;
		calc.ignored_timed = true;
		calc.do_hijri_calc = true;
		calc.format24hr = true;
		calc.offset_second = 0;
		calc.CalcSolatTime(true, RuntimeEnvironment.getApplication(), y, m, d, hour, 0, 0, "hijri.calc", true);
		return calc;
	}

	private static String expected(LocalDate day) {
		HijrahDate h = HijrahDate.from(day);
		return h.get(ChronoField.DAY_OF_MONTH) + ", " + MONTHS[h.get(ChronoField.MONTH_OF_YEAR) - 1] + " " + h.get(ChronoField.YEAR);
	}

	@Test
	public void aMorningInRamadanIsItsHijriDate() {
		DSolatCalc calc = calcAt(2026, 3, 5, 10);
		assertEquals(expected(LocalDate.of(2026, 3, 5)), calc.hijri_date);
		assertEquals("16, Ramadan 1447", calc.hijri_date);
		// the year and month the service then asks the server about
		assertEquals(1447, calc.h_y);
		assertEquals(9, calc.h_m);
	}

	// after Maghrib on the last day of Ramadan it is already 1 Syawal
	@Test
	public void theHijriDayTurnsAtMaghrib() {
		DSolatCalc calc = calcAt(2026, 3, 19, 20);
		assertEquals(expected(LocalDate.of(2026, 3, 20)), calc.hijri_date);
		assertEquals("1, Syawal 1447", calc.hijri_date);
	}

	// on a phone whose zone moved its clocks forward in the past month the Hijri date is still right
	@Test
	public void aMorningAfterTheClocksGoForwardIsItsHijriDate() {
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
		DSolatCalc calc = calcAt(2026, 4, 5, 10);
		assertEquals(expected(LocalDate.of(2026, 4, 5)), calc.hijri_date);
	}
}
