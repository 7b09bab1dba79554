package com.ixremex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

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

import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

// the event screens as their callers open them, their server on 127.0.0.1. EventListActivity (from a
// venue's "future events") lays out one card per event the server answers; EventActivity (from a post of an
// event) shows the event the server answers in its header, then asks for the event's posts.
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

	private HttpServer server;
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> answers = Collections.synchronizedList(new ArrayList<String>());
	private ActivityController<?> controller;

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;)
				body.write(buf, 0, n);
			requests.add(exchange.getRequestURI().getPath() + "?" + body.toString("UTF-8"));
			byte[] b = (answers.isEmpty() ? "[]" : answers.remove(0)).getBytes(StandardCharsets.UTF_8);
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
			controller.pause().stop().destroy();
		server.stop(0);
	}

	// the activity built with its caller's intent, its server fields pointed at the local server before onCreate
	private <T extends Activity> T start(Class<T> cls, Intent intent, String... fields) throws Exception {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent);
		for (String name : fields) {
			Field f = cls.getDeclaredField(name);
			f.setAccessible(true);
			f.set(c.get(), "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		}
		controller = c;
		return c.setup().get();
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

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void theEventsOfAVenueAreListed() throws Exception {
		answers.add("[{\"id\":502,\"align\":1,\"event_name\":\"Kuliah Maghrib\",\"speakers\":\"Ustaz Ahmad\","
				+ "\"event_desc\":\"Tafsir Al-Kahfi\",\"location_name\":\"Dewan Solat\",\"event_status\":\"ACTIVE\","
				+ "\"start_date\":\"2024-03-15 20:30:00\",\"end_date\":\"2024-03-15 22:00:00\"},"
				+ "{\"id\":501,\"align\":1,\"event_name\":\"Kem Remaja\",\"speakers\":\"\",\"event_desc\":\"Two days\","
				+ "\"location_name\":\"Dewan Serbaguna\",\"event_status\":\"ACTIVE\","
				+ "\"start_date\":\"2024-03-16 09:00:00\",\"end_date\":\"2024-03-17 17:00:00\"}]");
		// as CafeProfile and MyCafeFront open it from a venue
		Intent intent = new Intent().putExtra("camera", false).putExtra("readonly", true).putExtra("lat", 3.25)
				.putExtra("lng", 101.5).putExtra("userid", "42").putExtra("venueid", "77").putExtra("venue_name", "Masjid Jamek");
		EventListActivity activity = start(EventListActivity.class, intent, "nearby_svr");
		final LinearLayout rl = (LinearLayout) activity.findViewById(R.id.big_frame);
		// the title (event kinds), two cards, the hidden bottom view
		waitFor(() -> requests.size() == 1 && rl.getChildCount() == 4);
		assertTrue(requests.get(0), requests.get(0).startsWith("/apps/sc_functions.php?function_id=114&"));

		View first = rl.getChildAt(1), second = rl.getChildAt(2);
		assertEquals("Kuliah Maghrib|Ustaz Ahmad|Tafsir Al-Kahfi|Dewan Solat", text(first, R.id.event_name) + "|"
				+ text(first, R.id.speakers) + "|" + text(first, R.id.event_desc) + "|" + text(first, R.id.event_location));
		// 15 March 2024 is a Friday; the same day shows only the end time
		assertEquals("Jumaat, Mac 15 20:30 - 22:00", text(first, R.id.start_date_desc));

		assertEquals("Kem Remaja", text(second, R.id.event_name));
		assertEquals(View.GONE, second.findViewById(R.id.speakers).getVisibility());
		assertEquals("Dewan Serbaguna", text(second, R.id.event_location));
		// Saturday to Sunday
		assertEquals("Sabtu, Mac 16 09:00 - Ahad, Mac 17 17:00", text(second, R.id.start_date_desc));
		assertEquals(View.GONE, rl.getChildAt(3).getVisibility());
	}

	// EventActivity as BravivexClass and SavedProfile open it from a post of the event (user 42), the server answering
	// the event of the given owner and times, then the given posts; its header once the event's posts are asked
	private View eventProfile(String owner, String start, String end, String... posts) throws Exception {
		answers.add("[{\"eventid\":\"9\",\"userid\":\"" + owner + "\",\"event_name\":\"Kuliah Maghrib\",\"event_desc\":\"Tafsir Al-Kahfi\","
				+ "\"start_date\":\"" + start + "\",\"end_date\":\"" + end + "\",\"url_link\":\"\","
				+ "\"distance\":1.234,\"cafe_name\":\"Masjid Jamek\",\"venueid\":\"77\"}]");
		Collections.addAll(answers, posts);
		Intent intent = new Intent().putExtra("eventid", "9").putExtra("userid", "42").putExtra("venueid", "77");
		EventActivity activity = start(EventActivity.class, intent, "nearby_svr", "nearby_svr2");
		// the screen waits for a location, as the fused location callback delivers it
		Location location = new Location("fused");
		location.setLatitude(3.25);
		location.setLongitude(101.5);
		activity.onLocationChanged(location);
		waitFor(() -> requests.size() == 2);
		return ((LinearLayout) activity.findViewById(R.id.big_frame)).getChildAt(0);
	}

	// the edit dialog the owner of the event opens from the header's menu
	private View editDialog(View title) {
		title.findViewById(R.id.menu_3dots_img).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment dialog = (DialogFragment) ((EventActivity) controller.get()).getSupportFragmentManager().findFragmentByTag("MyDF");
		return dialog.getView();
	}

	@Test
	public void anEventIsShownInItsProfileThenItsPostsAreAsked() throws Exception {
		View title = eventProfile("5", "2024-03-15 20:30:00", "2024-03-15 22:00:00");
		assertEquals("/apps/sc_functions.php?function_id=27&userid=42&eventid=9&lat=3.25&lng=101.5&country_code=MY", requests.get(0));
		assertEquals("/apps/sc_functions.php?function_id=28&userid=42&eventid=9&mode=0&id=0&lat=3.25&lng=101.5", requests.get(1));
		assertEquals("Kuliah Maghrib", text(title, R.id.id_event_name));
		assertEquals("Tafsir Al-Kahfi", text(title, R.id.id_event_desc));
		assertEquals("Friday, 15 March 08:30pm - 10:00pm 2024", text(title, R.id.id_start_date));
		assertEquals("Masjid Jamek", text(title, R.id.cafe_name));
		assertEquals("1.23km", text(title, R.id.cafe_away_id));
	}

	// the like button of a post in the event's profile sends the like of that post
	@Test
	public void aPostLikedInTheEventProfileIsSentAsItsLike() throws Exception {
		View title = eventProfile("5", "2024-03-15 20:30:00", "2024-03-15 22:00:00", "[{\"id\":31,\"post_ID\":31,\"userid\":\"7\","
				+ "\"profile_url\":\"\",\"post_title\":\"Jemputan\",\"lapse\":\"30\",\"url_link\":\"\",\"nickname\":\"Ali\",\"user_login\":\"ali\","
				+ "\"post_content\":\"\",\"likes\":\"0\",\"islike\":false,\"count\":\"0\",\"target_id\":\"\",\"cafe\":0}]");
		final LinearLayout rl = (LinearLayout) title.getParent();
		waitFor(() -> rl.getChildCount() > 1 && rl.getChildAt(1).findViewById(R.id.id_like) != null);
		rl.getChildAt(1).findViewById(R.id.id_like).performClick();
		waitFor(() -> requests.size() == 3);
		assertEquals("/apps/sc_functions.php?function_id=1&userid=42&post_id=31&like=1", requests.get(2));
	}

	// a same-day event ending twelve hours after it starts shows its end time
	@Test
	public void aMorningToEveningEventShowsItsEndTime() throws Exception {
		View title = eventProfile("5", "2024-03-15 08:30:00", "2024-03-15 20:30:00");
		assertEquals("Friday, 15 March 08:30am - 08:30pm 2024", text(title, R.id.id_start_date));
	}

	// the owner editing an evening event sees its start time in 24-hour form
	@Test
	public void anEditedEveningEventShowsItsEveningStartTime() throws Exception {
		View dialog = editDialog(eventProfile("42", "2024-03-15 20:30:00", "2024-03-15 22:00:00"));
		assertEquals("2024-03-15", text(dialog, R.id.id_start_date));
		assertEquals("20:30:00", text(dialog, R.id.id_start_time));
	}

	// saving an edited event with its duration cleared asks for a duration
	@Test
	public void anEventSavedWithoutADurationAsksForOne() throws Exception {
		View dialog = editDialog(eventProfile("42", "2024-03-15 20:30:00", "2024-03-15 22:00:00"));
		((TextView) dialog.findViewById(R.id.id_duration)).setText("");
		dialog.findViewById(R.id.btn_save).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Enter a valid duration!", ShadowToast.getTextOfLatestToast());
	}

	// CafeActivity's new event (CreateEventActivity): the title typed on the GLCreateEvent poster, then "post": the renderer's
	// snapshot (message 920) goes up with the event (UploadService to apps/upload_menuitem.php), a 16:9 poster
	@Test
	public void aPostedEventPosterIsUploadedWithTheEvent() throws Exception {
		Intent intent = new Intent().putExtra("camera", false).putExtra("lat", 3.25).putExtra("lng", 101.5).putExtra("userid", "42").putExtra("venueid", "77");
		CreateEventActivity activity = start(CreateEventActivity.class, intent);
		Field f = CreateEventActivity.class.getDeclaredField("mRenderer");
		f.setAccessible(true);
		GLCreateEvent renderer = (GLCreateEvent) f.get(activity);
		GL10 gl = LocalServerTest.drive(renderer);
		// the touches the renderer reports: the title, typed in its dialog, then post
		renderer.PostMessage(330, renderer.sceneSprite.texture_list.get("event_title"));
		LocalServerTest.type("Kuliah Maghrib");
		LocalServerTest.post(renderer, gl);

		Intent upload = shadowOf(activity).getNextStartedService();
		assertEquals("apps/upload_menuitem.php?", upload.getStringExtra("svr_url"));
		assertTrue(upload.getStringExtra("querystr"), upload.getStringExtra("querystr").startsWith("venueid=77&userid=42&event_name=Kuliah+Maghrib&event_desc=&start_date="));
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(upload.getStringExtra("filename"), bounds);
		assertEquals(720 + "x" + 404, bounds.outWidth + "x" + bounds.outHeight);
		assertTrue(activity.isFinishing());
	}
}
