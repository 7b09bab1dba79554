package com.bravivex.actif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixremex.lib.CompassActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSystemClock;

// the qibla screen opened as the settings hub opens it; the device's location arrives as the
// fused location callback delivers it, and the screen's redraw (every 100 ms) shows the bearing to
// the Kaaba, checked against the great-circle initial bearing worked out here.
@RunWith(RobolectricTestRunner.class)
public class QiblaTest {

	static final double KAABA_LAT = 21.4225, KAABA_LNG = 39.8262;

	// initial great-circle bearing from (lat, lng) to the Kaaba, degrees clockwise from north
	static double bearing(double lat, double lng) {
		double f1 = Math.toRadians(lat), f2 = Math.toRadians(KAABA_LAT), dl = Math.toRadians(KAABA_LNG - lng);
		double b = Math.toDegrees(Math.atan2(Math.sin(dl) * Math.cos(f2),
				Math.cos(f1) * Math.sin(f2) - Math.sin(f1) * Math.cos(f2) * Math.cos(dl)));
		return (b + 360) % 360;
	}

	@Test
	public void kualaLumpurShowsItsQiblaBearing() {
		// degrees and whole minutes: 292.538 degrees is 292 deg 32'
		double expected = bearing(3.139, 101.6869);
		assertEquals(292.54, expected, 0.01);
		assertEquals(expected, shown(3.139, 101.6869), 2 / 60.0);
	}

	// west of the Kaaba and north of it: the bearing lies in the second quarter (118 deg 59')
	@Test
	public void londonShowsItsQiblaBearing() {
		double expected = bearing(51.507, -0.128);
		assertEquals(118 + 59 / 60.0, expected, 1 / 60.0);
		assertEquals(expected, shown(51.507, -0.128), 2 / 60.0);
	}

	// the compass screen (the drawer's Compass) writes the place under its dial: London lies just west of Greenwich
	@Test
	public void londonCompassShowsItsCoordinates() {
		CompassActivity activity = Robolectric.buildActivity(CompassActivity.class).setup().get();
		Location location = new Location("fused");
		location.setLatitude(51.507);
		location.setLongitude(-0.128);
		activity.onLocationChanged(location);
		List<String> shown = new ArrayList<>();
		((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				shown.add(text);
			}
		});
		assertEquals("[Latitude: 51\u00b0 30', Longitude: -0\u00b0 7']", shown.subList(0, 2).toString());
	}

	// the bearing the screen shows, in degrees, once the location (lat, lng) has arrived
	static double shown(double lat, double lng) {
		Application app = RuntimeEnvironment.getApplication();
		// the screen restarts its compass animation on every redraw; frames run only as the clock is moved
		ShadowChoreographer.setPaused(true);
		QiblaDirection activity = Robolectric.buildActivity(QiblaDirection.class, new Intent(app, QiblaDirection.class)).setup().get();

		Location location = new Location("fused");
		location.setLatitude(lat);
		location.setLongitude(lng);
		activity.onLocationChanged(location);
		ShadowSystemClock.advanceBy(Duration.ofMillis(100));
		shadowOf(Looper.getMainLooper()).idle();

		String shown = ((TextView) activity.findViewById(R.id.tvHeading)).getText().toString();
		Matcher m = Pattern.compile("^Qibla: (\\d+)\u00b0 (\\d+)', Heading: ").matcher(shown);
		assertTrue(shown, m.find());
		return Integer.parseInt(m.group(1)) + Integer.parseInt(m.group(2)) / 60.0;
	}
}
