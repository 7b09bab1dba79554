package com.bravivex.actif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

// The settings hub opened as MainActivity opens it (userid, waktu_solat, for result 9000): with the
// device's location SettingProfile asks the server (here on 127.0.0.1) for the user's figures and
// lays out the setting lines; a line opens its settings screen; logging out ends it with RESULT_OK.
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	private HttpServer server;
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private ActivityController<SettingActivity> controller;

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0)
				body.write(buf, 0, n);
			requests.add(exchange.getRequestURI().getPath() + "?" + body.toString("UTF-8"));
			byte[] b = "[{\"total_saved\":\"3\"}]".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, b.length);
			OutputStream os = exchange.getResponseBody();
			os.write(b);
			os.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		if (controller != null)
			controller.pause().stop().destroy();
		server.stop(0);
	}

	private static void waitFor(Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!cond.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	@Test
	public void hubLoadsItsLinesOpensTheirScreensAndLogsOut() throws Exception {
		Intent intent = new Intent();
		intent.putExtra("userid", "42");
		intent.putExtra("waktu_solat", true);
		controller = Robolectric.buildActivity(SettingActivity.class, intent);
		Field svr = SettingActivity.class.getDeclaredField("nearby_svr");
		svr.setAccessible(true);
		svr.set(controller.get(), "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		final SettingActivity activity = controller.setup().get();

		Location location = new Location("gps");
		location.setLatitude(3.25);
		location.setLongitude(101.5);
		activity.onLocationChanged(location);
		final LinearLayout rl = (LinearLayout) activity.findViewById(R.id.big_frame);
		waitFor(() -> activity.findViewById(R.id.qibla_direction) != null);
		assertEquals("/actif_functions.php?id=68&userid=42&profile_id=42&mode=0&idd=0&lat=3.25&lng=101.5", requests.get(0));
		assertNotNull(rl.findViewById(R.id.saved_posts));

		activity.findViewById(R.id.qibla_direction).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(QiblaDirection.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.location_setting).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Themes.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		activity.findViewById(R.id.logout_layer).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	// opening the Eid takbir settings keeps the repeat count the user chose before
	@Test
	public void takbeerSettingsKeepTheChosenRepeatCount() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("EidTakbeerRepeat", "5").commit();
		ActivityController<TakbeerSetting> takbeer = Robolectric.buildActivity(TakbeerSetting.class).setup();
		assertEquals("5 times", takbeer.get().findPreference("EidTakbeerRepeat").getSummary());
		assertEquals("5", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("EidTakbeerRepeat", null));
		takbeer.pause().stop().destroy();
	}
}
