package com.bravivex.actif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.google.android.material.navigation.NavigationView;
import com.ixremex.lib.HijriCalendarActivity;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// The drawer of MainActivity started as the program starts (MainActivityStartTest.launch): its Hijri calendar
// item opens HijriCalendarActivity for the user, which asks for the Hijri setting of the place of the first fix
// and shows the month around today.
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

	@Test
	public void hijriItemOpensTheCalendar() throws Exception {
		HttpServer server = MainActivityStartTest.startServer();
		ActivityController<MainActivity> main = MainActivityStartTest.launch(RuntimeEnvironment.getApplication());
		ActivityController<HijriCalendarActivity> hijri = null;
		try {
			while (shadowOf(main.get()).getNextStartedActivity() != null)
				;
			NavigationView nav = main.get().findViewById(R.id.nav_view);
			assertTrue(nav.getMenu().performIdentifierAction(R.id.nav_hijri, 0));
			// the last one popped was started first (the rating prompt may follow it)
			Intent opened = null;
			for (Intent i; (i = shadowOf(main.get()).getNextStartedActivity()) != null; )
				opened = i;
			assertEquals(HijriCalendarActivity.class.getName(), opened.getComponent().getClassName());
			assertEquals("", opened.getStringExtra("userid"));

			MainActivityStartTest.requests.clear();
			hijri = Robolectric.buildActivity(HijriCalendarActivity.class, opened).setup();
			Location fix = new Location("fused");
			fix.setLatitude(MainActivityStartTest.LAT);
			fix.setLongitude(MainActivityStartTest.LNG);
			hijri.get().onLocationChanged(fix);
			Calendar today = Calendar.getInstance();
			String day = today.get(Calendar.DATE) + "/" + (today.get(Calendar.MONTH) + 1);
			long end = System.currentTimeMillis() + 10000;
			while (!MainActivityStartTest.texts(hijri.get().getWindow().getDecorView(), new ArrayList<String>()).contains(day)) {
				assertTrue("no " + day + " in the calendar", System.currentTimeMillis() < end);
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			assertTrue(MainActivityStartTest.requests.toString(),
					MainActivityStartTest.requests.contains("/actif_areacode.php?id=88&userid=&lat=3.139&lng=101.6869&countrycode=MY"));
		} finally {
			if (hijri != null)
				hijri.pause().stop().destroy();
			main.pause().stop().destroy();
			System.clearProperty("actif.test.server");
			server.stop(0);
		}
	}
}
