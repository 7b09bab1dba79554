package com.ixremex.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.TextObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import server.QueueServer;
import server.StandIn;

// Runs program 2, the signage display, on a fresh display (its own app data is fresh) against the back end's
// stand-in (stubs/server, its store kept from earlier runs) and the LAN queue server's stand-in: SignageActivity from
// the launcher intent signs in with the login details of the newest mail in the stand-in's outbox (or -Dsignage.user
// and -Dsignage.password), shows the venue picker, first picks nothing (a tap on the row) and then starts the venue
// named -Dsignage.venue (or the first one the user administers); the display starts OnceService, which runs as Android
// would run it until its first sync; then prints the texts the display shows and saves <build.dir>/signage.png.
// Not a test: run it with `mvn -B test -Dtest=SignageLauncher`.
@RunWith(RobolectricTestRunner.class)
@Config(application = SignageApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignageLauncher {

	Application app;

	@Test
	public void launch() throws Exception {
		StandIn server = StandIn.start(new File(System.getProperty("build.dir", "target"), "standin"));
		server.route();
		QueueServer queue = QueueServer.start();
		app = RuntimeEnvironment.getApplication();
		// a display in Kuala Lumpur (its clock on Malaysian time) with OpenGL ES 2.0
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kuala_Lumpur"));
		ConfigurationInfo gles = new ConfigurationInfo();
		gles.reqGlEsVersion = 0x20000;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles);
		ServiceController<OnceService> service = null;
		try {
			SignageActivity activity = Robolectric.buildActivity(SignageActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
			idle(500);
			System.out.println("== signage display: " + app.getClass().getName() + " / " + activity.getClass().getName());
			System.out.println("-- 1. fresh display, no user: the sign-in form");
			printTexts(activity.getWindow().getDecorView());

			String user = System.getProperty("signage.user", ""), pass = System.getProperty("signage.password", "");
			if (user.isEmpty()) {
				JSONObject mail = server.row("SELECT mail_to, body FROM outbox WHERE body LIKE '%Password: %' ORDER BY id DESC LIMIT 1");
				if (mail == null) {
					System.out.println("no login details in the stand-in's outbox: sign up in the Actif app first (ActifLauncher)");
					return;
				}
				user = mail.getString("body").replaceFirst("(?s).*User name: ([^\n]*).*", "$1");
				pass = mail.getString("body").replaceFirst("(?s).*Password: ([^\n]*).*", "$1");
				System.out.println("signing in with the login details mailed to " + mail.getString("mail_to") + ": " + user);
			}
			((EditText) activity.findViewById(R.id.email)).setText(user);
			((EditText) activity.findViewById(R.id.password)).setText(pass);
			activity.findViewById(R.id.sign_in_button).performClick();
			SignageActivity signin = activity;
			waitFor(10000, () -> signin.isFinishing() || signin.findViewById(R.id.login_form).isShown());
			if (!activity.isFinishing()) {
				System.out.println("sign-in refused; the form again:");
				printTexts(activity.getWindow().getDecorView());
				return;
			}

			activity = next(activity);
			System.out.println("-- 2. signed in as user " + BravivexApplication.getHelper(app).get_meta_data("profile", "user_id") + ": the venue picker");
			// the display's location fix (Kuala Lumpur), as the device's location service gives it
			Location here = new Location("fused");
			here.setLatitude(3.139);
			here.setLongitude(101.6869);
			activity.onLocationChanged(here);
			SignageActivity picking = activity;
			waitFor(10000, () -> rows(picking).size() > 0 || !picking.picker.bloading && picking.picker.data_loaded);
			idle(500);
			List<View> rows = rows(activity);
			printTexts(activity.getWindow().getDecorView());
			if (rows.isEmpty()) {
				System.out.println("no venues for this user: create one in the Actif app first");
				return;
			}

			// picking nothing: a tap on the venue's row (not its start button) leaves the display on the picker
			rows.get(0).performClick();
			idle(500);
			System.out.println("tapped the row of '" + ((JSONObject) rows.get(0).getTag()).optString("name") + "' without its start button: "
					+ (activity.isFinishing() ? "the picker closed" : "still on the picker") + ", venue set: '"
					+ BravivexApplication.getHelper(app).get_meta_data("signage", "venueid") + "'");

			String wanted = System.getProperty("signage.venue", "");
			View pick = null;
			for (View row : rows) {
				JSONObject v = (JSONObject) row.getTag();
				if (wanted.isEmpty() ? v.optInt("member_status") == 2 : v.optString("name").equals(wanted)) {
					pick = row;
					break;
				}
			}
			if (pick == null) {
				System.out.println("no venue '" + wanted + "' the user administers in the picker");
				return;
			}
			System.out.println("start signage on '" + ((JSONObject) pick.getTag()).optString("name") + "'");
			pick.findViewById(R.id.start_signage_button).performClick();
			SignageActivity picked = activity;
			waitFor(5000, () -> picked.isFinishing());

			activity = next(activity);
			DatabaseHandler db = BravivexApplication.getHelper(app);
			System.out.println("-- 3. the display for venue " + db.get_meta_data("signage", "venueid") + "; its service runs to its first sync");
			Intent started = shadowOf(app).getNextStartedService();
			System.out.println("service started: " + (started == null ? "none" : started.getComponent().getClassName()));
			service = Robolectric.buildService(OnceService.class, started);
			service.create().startCommand(0, 1);
			Intent shown = shadowOf(app).getNextStartedActivity();
			System.out.println("the service brings up " + (shown == null ? "nothing" : shown.getComponent().getClassName()) + " (the display on top)");
			long t0 = System.currentTimeMillis();
			waitFor(120000, () -> broadcast(133));
			System.out.println("first sync " + (broadcast(133) ? "done" : "not done") + " after " + (System.currentTimeMillis() - t0) / 1000 + " s");
			if (new JSONObject(db.get_meta_data("venue", "profile")).optInt("queue_display_mode") == 1) {
				waitFor(60000, () -> queue.lines.size() >= 3);
				System.out.println("the display in queue display mode at the queue server: logins " + queue.logins.keySet() + ", lines " + queue.lines);
			}

			// GL draws nothing under Robolectric: the surface never comes up, so drive the renderer as its GL thread would
			GLSignageCore renderer = activity.mRenderer;
			renderer.onSurfaceCreated(null, null);
			renderer.onSurfaceChanged(null, Math.max(activity.mGLView.getWidth(), 1), Math.max(activity.mGLView.getHeight(), 1));
			long end = System.currentTimeMillis() + 3200;
			while (System.currentTimeMillis() < end) {
				renderer.onDrawFrame(null);
				idle(100);
			}
			System.out.println("-- 4. what the display shows: venue '" + renderer.venue_name + "' (" + renderer.venueid + "), scroll text '"
					+ activity.json.optString("scroll_text") + "' (" + renderer.line2_count + " lines), 24-hour clock " + renderer.pref24hrFormat);
			System.out.println("prayer times of zone '" + renderer.solatcalc.solatzone + "' (" + (renderer.solatcalc.use_jakim_time ? "the zone's table" : "calculated") + "): Imsak "
					+ renderer.solatcalc.JakimImsak + ", Subuh " + renderer.solatcalc.JakimSubuh + ", Syuruk " + renderer.solatcalc.JakimSyuruk + ", Zohor "
					+ renderer.solatcalc.JakimZohor + ", Asar " + renderer.solatcalc.JakimAsar + ", Maghrib " + renderer.solatcalc.JakimMaghrib + ", Isyak "
					+ renderer.solatcalc.JakimIsyak + "; next prayer " + renderer.solatcalc.WaktuStr + " at " + renderer.solatcalc.NextTime + ", phase " + renderer.solat_phase);
			System.out.println("banners: " + (renderer.jarray == null ? "none" : renderer.jarray.toString()) + ", showing " + renderer.banner_index);
			System.out.println("texts GLSignageCore keeps to draw:");
			Map<String, String> texts = new TreeMap<>();
			for (Object key : renderer.tm.txtcollection.keySet()) {
				TextObject t = (TextObject) renderer.tm.txtcollection.get(key);
				texts.put((String) key, (t.visible ? "" : "(hidden) ") + "\"" + t.text + "\"");
			}
			for (Map.Entry<String, String> e : texts.entrySet())
				System.out.println("   " + e.getKey() + ": " + e.getValue());
			System.out.println("TextViews on screen:");
			printTexts(activity.getWindow().getDecorView());

			View decor = activity.getWindow().getDecorView();
			Bitmap shot = Bitmap.createBitmap(Math.max(decor.getWidth(), 320), Math.max(decor.getHeight(), 480), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(shot));
			File png = new File(System.getProperty("build.dir", "target"), "signage.png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screenshot " + decor.getWidth() + "x" + decor.getHeight() + ": " + png.getAbsolutePath()
					+ " (GL draws nothing under Robolectric: the GLSurf's area stays empty)");
		} finally {
			TimeZone.setDefault(zone);
			if (service != null)
				service.destroy();
			queue.stop();
			server.stop();
		}
	}

	// the activity the last one started, built as Android would
	SignageActivity next(SignageActivity from) throws Exception {
		Intent i = shadowOf(from).getNextStartedActivity();
		SignageActivity a = Robolectric.buildActivity(SignageActivity.class, i).setup().get();
		idle(500);
		return a;
	}

	boolean broadcast(int type) {
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if ("SERVICE_UPDATE".equals(i.getAction()) && i.getIntExtra("update_type", 0) == type)
				return true;
		return false;
	}

	static List<View> rows(SignageActivity a) {
		List<View> rows = new ArrayList<>();
		ViewGroup frame = (ViewGroup) a.findViewById(R.id.big_frame);
		for (int i = 0; frame != null && i < frame.getChildCount(); i++)
			if (frame.getChildAt(i).getTag() instanceof JSONObject)
				rows.add(frame.getChildAt(i));
		return rows;
	}

	static void idle(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
	}

	static void waitFor(long ms, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end && !done.getAsBoolean())
			idle(100);
		idle(200);
	}

	private static int printTexts(View v) {
		int n = 0;
		if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
			System.out.println("   " + (v instanceof Button ? "[" + ((TextView) v).getText() + "]" : v instanceof EditText ? "edit: \"" + ((TextView) v).getText() + "\"" : "\"" + ((TextView) v).getText() + "\""));
			n++;
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				n += printTexts(((ViewGroup) v).getChildAt(i));
		return n;
	}
}
