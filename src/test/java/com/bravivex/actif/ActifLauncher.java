package com.bravivex.actif;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import com.google.firebase.messaging.RemoteMessage;
import com.ixremex.lib.VenueDetailActivity;

import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.Posts;
import server.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

// Start of program 1 in its host (README: mvn -B test -Dtest=ActifLauncher): the back end's stand-in
// (stubs/server) first, then SolatApplication and MainActivity as Android launches them on it; hands on the
// pushes the stand-in recorded for this device; prints the texts of the first screen, the stand-in's outbox,
// and saves <build.dir>/actif.png. Before the start, as a user would on its screens: -Dactif.signup=<e-mail>,<name>
// signs up, reads the login details in the outbox and signs in; -Dactif.venue=<name> adds a venue 300 m from the place
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActifLauncher {
	@Test
	public void launch() throws Exception {
		StandIn server = StandIn.start(new File(System.getProperty("build.dir", "target"), "standin"));
		server.route();
		String signup = System.getProperty("actif.signup", ""), venue = System.getProperty("actif.venue", "");
		if (signup.contains(","))
			signUp(server, signup.substring(0, signup.indexOf(',')), signup.substring(signup.indexOf(',') + 1));
		if (!venue.isEmpty())
			addVenue(venue);
		// Kuala Lumpur stored as on an earlier run (MainActivityStartTest)
		MainActivity activity = MainActivityStartTest.launch(RuntimeEnvironment.getApplication()).get();
		for (int i = 0; i < 150; i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// the pushes the back end recorded for this device, handed on as Firebase delivers them
		String device = activity.getString(R.string.appid) + "-" + SolatApplication.getHelper(activity).get_meta_data("device", "id");
		for (java.util.Map<String, String> push : Posts.pushes(server, device))
			Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage.Builder(device).setData(push).build());
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		print(root);
		Bitmap b = Bitmap.createBitmap(Math.max(root.getWidth(), 320), Math.max(root.getHeight(), 480), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		File png = new File(System.getProperty("build.dir", "target"), "actif.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png + " (" + root.getWidth() + "x" + root.getHeight() + ")");
		System.out.println("outbox: " + server.rows("SELECT mail_to, subject, body, sent FROM outbox ORDER BY id DESC LIMIT 5"));
		server.stop();
	}

	static void waitFor(Callable<Boolean> done) throws Exception {
		for (long end = System.currentTimeMillis() + 15000; !done.call() && System.currentTimeMillis() < end; Thread.sleep(20))
			Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	// the sign-up screen: e-mail, name, the offered login id; then the mail's login details on the sign-in screen
	static void signUp(StandIn server, String email, String name) throws Exception {
		com.facebook.FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication()); // as the Facebook AAR's init provider does
		SignUpActivity up = Robolectric.buildActivity(SignUpActivity.class, new Intent().putExtra("signup", true).putExtra("venueid", "")).setup().get();
		EditText user = up.findViewById(R.id.user_id);
		user.setText(email);
		up.findViewById(R.id.verify_email).performClick();
		waitFor(() -> ((TextView) up.findViewById(R.id.email_label_id)).getText().toString().startsWith("Sign-up"));
		user.setText(name);
		up.findViewById(R.id.verify_email).performClick();
		waitFor(() -> !user.getText().toString().equals(name));
		up.findViewById(R.id.verify_email).performClick();
		waitFor(() -> ((TextView) up.findViewById(R.id.info_id)).getText().toString().startsWith("An email"));
		System.out.println("sign-up: " + ((TextView) up.findViewById(R.id.info_id)).getText());
		Matcher mail = Pattern.compile("User name: (\\S+)\\nPassword: (\\S+)").matcher(
				server.rows("SELECT body FROM outbox WHERE mail_to = ? ORDER BY id DESC", email).getJSONObject(0).getString("body"));
		mail.find();
		SignUpActivity in = Robolectric.buildActivity(SignUpActivity.class, new Intent().putExtra("signup", false).putExtra("venueid", "")).setup().get();
		((EditText) in.findViewById(R.id.user_id)).setText(mail.group(1));
		((EditText) in.findViewById(R.id.password_id)).setText(mail.group(2));
		in.findViewById(R.id.sign_in_button).performClick();
		waitFor(in::isFinishing);
		System.out.println("signed in as " + mail.group(1) + ": " + in.isFinishing());
	}

	// the venue screen's Add: name, description, place, 300 m north-east of the stored place
	static void addVenue(String name) throws Exception {
		VenueDetailActivity a = Robolectric.buildActivity(VenueDetailActivity.class, new Intent().putExtra("venueid", "").putExtra("userid", "").putExtra("finish_on_done", true)).setup().get();
		Location here = new Location("fused");
		here.setLatitude(MainActivityStartTest.LAT);
		here.setLongitude(MainActivityStartTest.LNG);
		a.onLocationChanged(here);
		a.findViewById(R.id.id_venue_edit).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.id_venue_name)).setText(name);
		((EditText) d.findViewById(R.id.id_venue_locality)).setText("Jalan Raja");
		((EditText) d.findViewById(R.id.id_venue_city)).setText("Kuala Lumpur");
		((EditText) d.findViewById(R.id.id_venue_lat)).setText(String.valueOf(MainActivityStartTest.LAT + 0.002));
		((EditText) d.findViewById(R.id.id_venue_lng)).setText(String.valueOf(MainActivityStartTest.LNG + 0.002));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(a::isFinishing);
		System.out.println("venue added: " + Shadows.shadowOf(a).getResultIntent().getStringExtra("json"));
	}

	static void print(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("text: " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
