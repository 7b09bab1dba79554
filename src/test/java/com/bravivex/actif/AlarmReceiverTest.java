package com.bravivex.actif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPendingIntent;

// the prayer alarm. The stored place is put where Zohor (solar noon, worked out here with
// NOAA's series) falls near the real "now"; AlarmReceiver, as its own alarm calls it, starts
// AzanPlayService at prayer time (or the pre-alert before it) and sets its next alarm.
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

	private TimeZone savedZone;
	private Application app;

	@Before
	public void setUp() {
		savedZone = TimeZone.getDefault();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(savedZone);
	}

	@Test
	public void azanStartsAtPrayerTime() {
		placeZohor(-75);
		receive();

		Intent azan = shadowOf(app).getNextStartedService();
		assertNotNull(azan);
		assertEquals(AzanPlayService.class.getName(), azan.getComponent().getClassName());
		assertEquals("Zohor", azan.getStringExtra("WaktuStr"));
		assertEquals("Zohor", azan.getStringExtra("AzanStr"));
		assertEquals(0, azan.getIntExtra("BEFORE_SOLAT", -1));
		assertEquals(0, azan.getIntExtra("TYPE", -1));
		// auto silent mode (on by default) starts a minute after prayer time: the alarm comes back then
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("ringer_silent_start", false));
		assertEquals(60000L, nextAlarmDelay());
	}

	@Test
	public void preAlertBeforePrayerTime() {
		placeZohor(300);
		receive();

		Intent azan = shadowOf(app).getNextStartedService();
		assertNotNull(azan);
		assertEquals(AzanPlayService.class.getName(), azan.getComponent().getClassName());
		assertEquals(1, azan.getIntExtra("BEFORE_SOLAT", -1));
		assertEquals("PreZohor", azan.getStringExtra("AzanStr"));
		assertEquals("Zohor", azan.getStringExtra("WaktuStr"));
		// the next alarm comes just before Zohor itself (the app rounds times to the minute)
		long delay = nextAlarmDelay();
		assertTrue(String.valueOf(delay), delay > 200000L && delay < 320000L);
	}

	@Test
	public void farFromPrayerTimeOnlyTheNextAlarm() {
		placeZohor(2 * 3600);
		receive();

		assertNull(shadowOf(app).getNextStartedService());
		// it looks again in at most a quarter of an hour
		assertEquals(900000L, nextAlarmDelay());
	}

	private void receive() {
		// the intent AlarmReceiver schedules for itself
		Intent intent = new Intent(app, AlarmReceiver.class);
		intent.putExtra("ringer_normal", false);
		intent.putExtra("silent_mode_end", false);
		intent.putExtra("notification_only", false);
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	// delay of the only alarm set, checked to be AlarmReceiver's own (request code 2000)
	private long nextAlarmDelay() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm next = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, next.type);
		ShadowPendingIntent pending = shadowOf(next.operation);
		assertEquals(2000, pending.getRequestCode());
		assertEquals(AlarmReceiver.class.getName(), pending.getSavedIntent().getComponent().getClassName());
		return next.triggerAtTime - SystemClock.elapsedRealtime();
	}

	// Stores a place (latitude 3) whose solar noon is `seconds` from now, with the device's time
	// zone and GMT2 both set to its longitude's zone (rounded to a quarter hour), so that local
	// time is near noon there. Muslim World League times, first run done.
	private void placeZohor(int seconds) {
		long target = System.currentTimeMillis() + seconds * 1000L;
		double utcHours = (target % 86400000L) / 3600000.0;
		double jd = target / 86400000.0 + 2440587.5;
		double lng = 15 * (12 - equationOfTime(jd) / 60 - utcHours);
		lng = lng - 360 * Math.floor((lng + 180) / 360);
		int quarters = (int) Math.round(lng / 15 * 4);
		double gmt = quarters / 4.0;
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", quarters < 0 ? "-" : "+",
				Math.abs(quarters) / 4, Math.abs(quarters) % 4 * 15)));
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("LAT", "3.0").putString("LONG", String.valueOf(lng)).putString("GMT2", String.valueOf(gmt))
				.putString("CALCMETHOD", "1").putString("Juristic", "1.0").putInt("FIRST_TIME", 1).commit();
	}

	// equation of time in minutes at Julian day jd (NOAA)
	private static double equationOfTime(double jd) {
		double t = (jd - 2451545.0) / 36525.0;
		double l0 = Math.toRadians((280.46646 + t * (36000.76983 + t * 0.0003032)) % 360);
		double m = Math.toRadians(357.52911 + t * (35999.05029 - 0.0001537 * t));
		double e = 0.016708634 - t * (0.000042037 + 0.0000001267 * t);
		double eps = Math.toRadians(23 + (26 + (21.448 - t * (46.815 + t * (0.00059 - t * 0.001813))) / 60) / 60);
		double y = Math.pow(Math.tan(eps / 2), 2);
		return 4 * Math.toDegrees(y * Math.sin(2 * l0) - 2 * e * Math.sin(m) + 4 * e * y * Math.sin(m) * Math.cos(2 * l0)
				- 0.5 * y * y * Math.sin(4 * l0) - 1.25 * e * e * Math.sin(2 * m));
	}
}
