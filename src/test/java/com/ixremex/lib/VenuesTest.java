package com.ixremex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// Venues. The bookmarks opened as MainActivity's home button opens BookmarkActivity (userid, mode 1: the
// choice list with the Bookmarks/Nearby tabs): with the device's location BookmarkProfile asks the server
// (here on 127.0.0.1) for the user's bookmarked venues (actif_functions id=56) and lists them; with no bookmark
// it turns to the Nearby tab and asks for the venues near the user (apps/sc_functions function_id=57).
@RunWith(RobolectricTestRunner.class)
public class VenuesTest extends LocalServerTest {


	private static JSONObject venue(String id, String name, String locality, String city, String desc, double miles,
			int member_status, int administered) throws Exception {
		return new JSONObject().put("venueid", id).put("name", name).put("locality", locality).put("city", city)
				.put("venue_desc", desc).put("distance", miles).put("member_status", member_status)
				.put("administered", administered).put("user_level", 0).put("url_link", "").put("backgnd_url", "");
	}

	private BookmarkActivity openFromHomeButton() throws Exception {
		Intent intent = new Intent();
		intent.putExtra("userid", "42");
		intent.putExtra("mode", 1);
		intent.putExtra("actif", true);
		BookmarkActivity activity = start(BookmarkActivity.class, intent);
		// the device's place, as the fused location client delivers it
		Location location = new Location("fused");
		location.setLatitude(3.139);
		location.setLongitude(101.6869);
		activity.onLocationChanged(location);
		return activity;
	}

	private static BookmarkProfile screen(BookmarkActivity activity) throws Exception {
		Field f = BookmarkActivity.class.getDeclaredField("myBookmarkProfile");
		f.setAccessible(true);
		return (BookmarkProfile) f.get(activity);
	}

	@Test
	public void listsTheBookmarkedVenues() throws Exception {
		answers.add(new JSONArray().put(venue("11", "Masjid Jamek", "Kuala Lumpur", "Wilayah Persekutuan", "", 0.5, 4, 1))
				.put(venue("12", "Surau An-Nur", "", "Shah Alam", "Surau taman", 1.25, 0, 1)).toString());
		BookmarkActivity activity = openFromHomeButton();
		final BookmarkProfile view = screen(activity);
		final LinearLayout rl = (LinearLayout) activity.findViewById(R.id.big_frame);
		waitFor(() -> view.data_loaded && !view.bloading);

		// one request only: a list with bookmarks does not turn to the Nearby tab
		assertEquals(1, requests.size());
		assertEquals("/actif_functions.php?id=56&userid=42&profile_id=42&mode=0&idd=0&lat=3.139&lng=101.6869", requests.get(0));
		// the tabs on top, the two venues, the hidden bottom view
		assertEquals(4, rl.getChildCount());
		View jamek = rl.getChildAt(1);
		assertEquals("Masjid Jamek", text(jamek, R.id.venue_name));
		assertEquals("Kuala Lumpur, Wilayah Persekutuan", text(jamek, R.id.venue_locality));
		assertEquals("  0.50 km", text(jamek, R.id.venue_desc));
		assertEquals(View.GONE, jamek.findViewById(R.id.distance).getVisibility());
		assertEquals("MEMBER", text(jamek, R.id.admin_request));
		View nur = rl.getChildAt(2);
		assertEquals("Surau An-Nur", text(nur, R.id.venue_name));
		assertEquals("Shah Alam", text(nur, R.id.venue_locality));
		assertEquals("Surau taman", text(nur, R.id.venue_desc));
		assertEquals("  1.25 km", text(nur, R.id.distance));
		assertEquals("MEMBER REQUEST", text(nur, R.id.admin_request));
		// the choice list has no START button (the way to CafeActivity in the plain list)
		assertEquals(View.GONE, nur.findViewById(R.id.start_signage_button).getVisibility());
		assertEquals(View.GONE, rl.getChildAt(3).getVisibility());
	}

	@Test
	public void noBookmarkTurnsToTheNearbyVenues() throws Exception {
		answers.add("[]");
		answers.add(new JSONArray().put(venue("21", "Masjid Negara", "Tasik Perdana", "Kuala Lumpur", "", 2, 0, 1)).toString());
		BookmarkActivity activity = openFromHomeButton();
		final BookmarkProfile view = screen(activity);
		final LinearLayout rl = (LinearLayout) activity.findViewById(R.id.big_frame);
		waitFor(() -> requests.size() == 2 && view.data_loaded && !view.bloading);

		assertEquals("/apps/sc_functions.php?function_id=57&userid=42&profile_id=42&mode=0&id=0&lat=3.139&lng=101.6869",
				requests.get(1));
		assertEquals(activity.getColor(R.color.darkmidgreen),
				((ColorDrawable) view.TitleView.findViewById(R.id.id_timeline).getBackground()).getColor());
		assertEquals(3, rl.getChildCount());
		assertEquals("Masjid Negara", text(rl.getChildAt(1), R.id.venue_name));
		assertEquals("Tasik Perdana, Kuala Lumpur", text(rl.getChildAt(1), R.id.venue_locality));
		assertEquals("  2.00 km", text(rl.getChildAt(1), R.id.venue_desc));
	}

	// The find screen (bottom bar "nearby"): its search screen waits for the search (firstload_cond false) but shows
	// its title; with the fix it lists the venues near the user, then those whose names match the typed text (id=63)
	@Test
	public void findsAVenueByName() throws Exception {
		answers.add("[]");
		answers.add(new JSONArray().put(venue("11", "Masjid Jamek", "Kuala Lumpur", "Wilayah Persekutuan", "Masjid lama", 0.5, 0, 0)
				.put("isbookmark", false)).toString());
		FindActivity activity = start(FindActivity.class, new Intent().putExtra("userid", "42").putExtra("APP_ID", "actif"));
		Location location = new Location("fused");
		location.setLatitude(3.139);
		location.setLongitude(101.6869);
		activity.onLocationChanged(location);
		Field f = FindActivity.class.getDeclaredField("finderprofile");
		f.setAccessible(true);
		FinderProfile screen = (FinderProfile) f.get(activity);
		waitFor(() -> requests.size() == 1 && !screen.bloading);
		((android.widget.AutoCompleteTextView) activity.findViewById(R.id.edit_search)).setText("masjid");
		activity.findViewById(R.id.id_search).performClick();
		waitFor(() -> requests.size() == 2);
		assertTrue(requests.get(1), requests.get(1).startsWith("/actif_functions.php?id=63&userid=42&txt=masjid&mode=0"));
		View content = activity.findViewById(android.R.id.content);
		waitFor(() -> shows(content, "Masjid Jamek"));
		assertTrue(shows(content, "Masjid lama"));
	}

	private static boolean shows(View v, String text) {
		if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().equals(text))
			return true;
		for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++)
			if (shows(((android.view.ViewGroup) v).getChildAt(i), text))
				return true;
		return false;
	}
}
