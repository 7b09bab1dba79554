package com.ixremex.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

// UploadService started with the intent MyProfileActivity.saveImage builds for a new profile image;
// it posts the file as multipart (field uploadedfile) to the upload server (its nearby_svr, here a server on
// 127.0.0.1) with the caller's query string, tells the profile screen (IMG_PROFILE) and shows it is done.
@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest {

	private HttpServer server;
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final List<byte[]> bodies = Collections.synchronizedList(new ArrayList<byte[]>());
	private final List<String> types = Collections.synchronizedList(new ArrayList<String>());
	private ServiceController<UploadService> controller;
	// when set, the first answer waits for it
	private volatile CountDownLatch held;

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;)
				body.write(buf, 0, n);
			bodies.add(body.toByteArray());
			types.add(exchange.getRequestHeaders().getFirst("Content-Type"));
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
			try {
				if (held != null && requests.size() == 1)
					held.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			// user 43's connection drops
			if (exchange.getRequestURI().getQuery().contains("userid=43")) {
				exchange.close();
				return;
			}
			byte[] b = "[]".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, b.length);
			OutputStream os = exchange.getResponseBody();
			os.write(b);
			os.close();
		});
		server.start();
	}

	@After
	public void stop() {
		if (controller != null)
			controller.destroy();
		server.stop(0);
	}

	// the service as startService(intent) runs it, its upload server pointed at the local one; the uploads of the
	// queued query strings are started while the first one waits for its answer
	private UploadService upload(File file, String... queued) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UploadService.class);
		intent.putExtra("querystr", "function_id=7&userid=42");
		intent.putExtra("svr_url", "apps/sc_functions.php?");
		intent.putExtra("id", 100);
		intent.putExtra("delete", false);
		intent.putExtra("title", "Profile Image...");
		intent.putExtra("filename", file.getAbsolutePath());
		controller = Robolectric.buildService(UploadService.class, intent);
		Field f = UploadServiceCore.class.getDeclaredField("nearby_svr");
		f.setAccessible(true);
		f.set(controller.get(), "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		if (queued.length > 0)
			held = new CountDownLatch(1);
		UploadService service = controller.create().startCommand(0, 1).get();
		// the upload runs in the background and stops the service when done
		long end = System.currentTimeMillis() + 10000;
		while (queued.length > 0 && requests.isEmpty() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		for (int i = 0; i < queued.length; i++)
			controller.withIntent(new Intent(intent).putExtra("querystr", queued[i])).startCommand(0, i + 2);
		if (held != null)
			held.countDown();
		while (!shadowOf(service).isStoppedBySelf()) {
			assertTrue("upload not finished", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return service;
	}

	private static List<String> notificationTexts(Application app) {
		List<String> texts = new ArrayList<String>();
		for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
			texts.add(n.extras.getString(Notification.EXTRA_TITLE) + "|" + n.extras.getString(Notification.EXTRA_TEXT));
		return texts;
	}

	@Test
	public void theFileIsPostedAsMultipartWithTheQueryString() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		byte[] data = new byte[3000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 7);
		File file = new File(app.getFilesDir(), "profile_img.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
		upload(file);

		assertEquals(Collections.singletonList("POST /apps/sc_functions.php?function_id=7&userid=42&file=1"), requests);
		assertEquals("multipart/form-data;boundary=*****", types.get(0));
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		expected.write(("--*****\r\nContent-Disposition: form-data; name=uploadedfile;filename=profile_img.png\r\n\r\n")
				.getBytes(StandardCharsets.US_ASCII));
		expected.write(data);
		expected.write("\r\n--*****--\r\n".getBytes(StandardCharsets.US_ASCII));
		assertArrayEquals(expected.toByteArray(), bodies.get(0));

		// id 100 is a profile image: the profile screen is told; the file stays (delete false)
		boolean told = false;
		for (Intent i : shadowOf(app).getBroadcastIntents())
			told |= "IMG_PROFILE".equals(i.getAction());
		assertTrue(told);
		assertTrue(file.exists());
		assertTrue(notificationTexts(app).toString(),
				notificationTexts(app).contains(" Uploading data...Profile Image...|Completed and a successful one!"));
	}

	@Test
	public void aMissingFileIsReportedToTheServerWithoutUpload() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		upload(new File(app.getFilesDir(), "gone.png"));
		assertEquals(Collections.singletonList("GET /apps/sc_functions.php?function_id=7&userid=42&file=0"), requests);
		for (Intent i : shadowOf(app).getBroadcastIntents())
			assertTrue(!"IMG_PROFILE".equals(i.getAction()));
	}

	// an upload whose connection drops, queued while one before it went through, is shown as failed
	@Test
	public void aDroppedUploadAfterOneThatWentThroughIsShownAsFailed() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File file = new File(app.getFilesDir(), "profile_img.png");
		Files.write(file.toPath(), new byte[] { 1, 2, 3 });
		upload(file, "function_id=7&userid=43");
		String shown = notificationTexts(app).toString();
		assertTrue(shown, shown.contains(" Uploading data...Profile Image...|Completed with:"));
	}
}
