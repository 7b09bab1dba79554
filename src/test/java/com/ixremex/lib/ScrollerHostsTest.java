package com.ixremex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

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
import org.robolectric.android.controller.ActivityController;

// The ixremex activities that host a scroller screen, opened with the intent their caller builds:
// each creates its screen on its content view and the screen asks the server (here one on
// 127.0.0.1) for its first page.
@RunWith(RobolectricTestRunner.class)
public class ScrollerHostsTest {

	private HttpServer server;
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private ActivityController<?> controller;

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// the screens post their query as a form
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0)
				body.write(buf, 0, n);
			requests.add(exchange.getRequestURI().getPath() + "?" + body.toString("UTF-8"));
			byte[] b = "[]".getBytes(StandardCharsets.UTF_8);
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

	// the activity built with the caller's intent, its server pointed at the local one before onCreate
	private <T extends android.app.Activity> T start(Class<T> cls, Intent intent) throws Exception {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent);
		controller = c;
		Field svr = cls.getDeclaredField("nearby_svr");
		svr.setAccessible(true);
		svr.set(c.get(), "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		return c.setup().get();
	}

	private void waitForRequest() throws Exception {
		waitFor(() -> requests.size() > 0);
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
	public void eventListOfAVenueAsksForItsFutureEvents() throws Exception {
		// as MyCafeFront and CafeProfile open it from a venue's "future events"
		Intent intent = new Intent();
		intent.putExtra("camera", false);
		intent.putExtra("readonly", true);
		intent.putExtra("lat", 3.25);
		intent.putExtra("lng", 101.5);
		intent.putExtra("userid", "42");
		intent.putExtra("venueid", "77");
		intent.putExtra("venue_name", "Masjid Jamek");
		EventListActivity activity = start(EventListActivity.class, intent);

		assertEquals("Masjid Jamek", activity.getSupportActionBar().getSubtitle());
		waitForRequest();
		String request = requests.get(0);
		assertTrue(request, request.startsWith("/apps/sc_functions.php?function_id=114&date="));
		assertTrue(request, request.endsWith("&userid=42&venueid=77&mode=0&id=0&lat=3.25&lng=101.5"));
	}
}
