package com.bravivex.actif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.location.Location;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

// Program 1 started as Android starts it (SolatApplication, the launcher intent of the manifest) on a
// phone that stored Kuala Lumpur as its place on an earlier run. The first screen is MyCafeFront embedded
// in MainActivity: the location, as the fused location callback delivers it, is handed on to the screen,
// which asks the server for the venues near it and lays them out under "Nearby Venue: <stored address>",
// and sets the alarm of the location job with the fix.
// MainActivity and MyCafeFront keep no prayer clock (InsertClockView returns null), so none is checked.
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

	static final double LAT = 3.139, LNG = 101.6869;

	static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private HttpServer server;
	private ActivityController<MainActivity> controller;

	// The program's hosts are fixed (MainActivity.nearby_svr, DatabaseHandler.get_random_svr): https requests
	// to *.example go to the local server, any other https request is refused
	static HttpServer startServer() throws IOException {
		requests.clear();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;)
				body.write(buf, 0, n);
			String q = body.toString("UTF-8");
			requests.add(exchange.getRequestURI().getPath() + "?" + q);
			String answer = q.startsWith("id=20004&") ? "[{\"venueid\":\"11\",\"name\":\"Masjid Jamek\",\"locality\":\"Kuala Lumpur\","
					+ "\"city\":\"Wilayah Persekutuan\",\"venue_desc\":\"\",\"distance\":\"0.5\",\"public_status\":\"PUBLIC\","
					+ "\"isbookmark\":false,\"member_status\":0,\"user_id\":\"7\",\"url_link\":\"\"}]" : "[]";
			byte[] b = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, b.length);
			OutputStream os = exchange.getResponseBody();
			os.write(b);
			os.close();
		});
		server.start();
		System.setProperty("actif.test.server", "http://127.0.0.1:" + server.getAddress().getPort());
		try {
			URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(URL u) throws IOException {
					String local = System.getProperty("actif.test.server");
					if (local == null || !u.getHost().endsWith(".example"))
						throw new IOException("no outside calls: " + u);
					return new URL(local + u.getFile()).openConnection();
				}
			});
		} catch (Error alreadySet) {
			// set by an earlier test of this JVM; it reads the property above
		}
		return server;
	}

	// what an earlier run left: the place as LocationCore/NearbyCore store it, the address MyCafeFront
	// geocoded and the fixes MainActivity and MyCafeFront compare new ones with; the user allowed the location
	static ActivityController<MainActivity> launch(Application app) {
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("LAT", String.valueOf(LAT)).putString("LONG", String.valueOf(LNG))
				.putString("CITY", "Kuala Lumpur").putString("countrycode", "MY").putString("CUR_LOC", "Jalan Tun Perak, Kuala Lumpur")
				.putFloat("LAST_LAT2", (float) LAT).putFloat("LAST_LNG2", (float) LNG)
				.putFloat("LAST_LAT3", (float) LAT).putFloat("LAST_LNG3", (float) LNG)
				.putInt("FIRST_TIME", 1).putInt("DATABASE_VERSION", 55).commit();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// an installed app is signed; MainActivity reads its signature
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		info.signatures = new Signature[] {new Signature("00")};
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
		Location location = new Location("fused");
		location.setLatitude(LAT);
		location.setLongitude(LNG);
		controller.get().onLocationChanged(location);
		return controller;
	}

	static List<String> texts(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE)
			return out;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), out);
		return out;
	}

	@After
	public void stop() {
		if (controller != null)
			controller.pause().stop().destroy();
		System.clearProperty("actif.test.server");
		if (server != null)
			server.stop(0);
	}

	@Test
	public void startsToTheVenuesNearTheStoredPlace() throws Exception {
		server = startServer();
		controller = launch(RuntimeEnvironment.getApplication());
		MainActivity activity = controller.get();
		View root = activity.getWindow().getDecorView();
		long end = System.currentTimeMillis() + 10000;
		while (!texts(root, new ArrayList<String>()).contains("Masjid Jamek")) {
			assertTrue("no venue card", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(requests.toString(), requests.get(0).startsWith("/actif_functions.php?id=20004&userid=&lat=3.139&lng=101.6869&"));
		List<String> shown = texts(root, new ArrayList<String>());
		assertTrue(shown.toString(), shown.contains("Nearby Venue: Jalan Tun Perak, Kuala Lumpur"));
		assertTrue(shown.toString(), shown.contains("Kuala Lumpur, Wilayah Persekutuan"));
		// 0.5 miles
		assertTrue(shown.toString(), shown.contains("0.80 km"));
		assertFalse(shown.toString(), shown.contains("Loading..."));

		// the fix is handed on to the location job: the alarm for LocationReceiver carries it
		Intent alarm = null;
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms())
			if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(LocationReceiver.class.getName()))
				alarm = shadowOf(a.operation).getSavedIntent();
		assertEquals(LAT, alarm.getDoubleExtra("lat", 0), 1e-9);
		assertEquals(LNG, alarm.getDoubleExtra("lng", 0), 1e-9);
	}

	// editing an evening event from the home screen opens the dialog on the event's own date and 24-hour time
	@Test
	public void anEditedEveningEventKeepsItsMonthAndHour() throws Exception {
		server = startServer();
		controller = launch(RuntimeEnvironment.getApplication());
		MainActivity activity = controller.get();
		View card = new View(activity);
		card.setTag(new JSONObject().put("event_name", "Kuliah Maghrib").put("start_date", "2024-03-15 20:30:00")
				.put("duration", 60).put("venueid", "11").put("eventid", "5"));
		activity.mUpdateHandler.obtainMessage(400, card).sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
		Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("MyDF");
		assertTrue(dialog instanceof EventItemFragment);
		assertEquals("2024-03-15", ((TextView) dialog.getView().findViewById(R.id.id_start_date)).getText().toString());
		assertEquals("20:30:00", ((TextView) dialog.getView().findViewById(R.id.id_start_time)).getText().toString());
	}
}
