package com.bravivex.actif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.bravivex.lib.BravivexApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPendingIntent;

// the location alarm as MyCafeFront.continue_getLocation sets it (a fix with location_ok):
// LocationReceiver starts the location service with the fix and sets its next alarm in the
// update interval; the service logs the fix in the LOCATIONS table.
@RunWith(RobolectricTestRunner.class)
public class LocationReceiverTest {

	@Test
	public void fixIsLoggedAndNextUpdateScheduled() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// the place stored last time; the new fix is about 350 m away
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("LAT", "3.139").putString("LONG", "101.6869").putString("CITY", "Kuala Lumpur")
				.putString("UPDATEINTERVAL2", "30").commit();

		Intent alarm = new Intent(app, LocationReceiver.class);
		alarm.putExtra("location_ok", true);
		alarm.putExtra("lat", 3.1415);
		alarm.putExtra("lng", 101.6890);
		alarm.putExtra("force_update", false);
		long before = System.currentTimeMillis();
		app.sendBroadcast(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		long after = System.currentTimeMillis();

		// the location service gets the fix
		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull(started);
		assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra("location_ok", false));
		assertEquals(3.1415, started.getDoubleExtra("lat", 0), 1e-9);
		assertEquals(101.6890, started.getDoubleExtra("lng", 0), 1e-9);

		// the next update: this receiver again, request code 2001, in 30 minutes
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm next = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, next.type);
		assertTrue(next.triggerAtTime >= before + 30 * 60000L && next.triggerAtTime <= after + 30 * 60000L);
		ShadowPendingIntent pending = shadowOf(next.operation);
		assertTrue(pending.isBroadcastIntent());
		assertEquals(2001, pending.getRequestCode());
		assertEquals(LocationReceiver.class.getName(), pending.getSavedIntent().getComponent().getClassName());

		// the service logs the fix (the last row of LOCATIONS) and, being near the stored place, ends
		ServiceController<LocationService> service = Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		Cursor c = BravivexApplication.getHelper(app).getReadableDB().rawQuery("select latitude, longitude from LOCATIONS order by id", null);
		assertTrue(c.moveToLast());
		assertEquals(3.1415, Double.parseDouble(c.getString(0)), 1e-4);
		assertEquals(101.6890, Double.parseDouble(c.getString(1)), 1e-4);
		c.close();
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}
}
