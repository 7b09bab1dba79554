package com.bravivex.actif;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import com.google.firebase.messaging.RemoteMessage;

import server.Posts;
import server.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

// Start of program 1 in its host (README: mvn -B test -Dtest=ActifLauncher): the back end's stand-in
// (stubs/server) first, then SolatApplication and MainActivity as Android launches them on it; hands on the
// pushes the stand-in recorded for this device; prints the texts of the first screen, the stand-in's outbox,
// and saves <build.dir>/actif.png
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActifLauncher {
	@Test
	public void launch() throws Exception {
		StandIn server = StandIn.start(new File(System.getProperty("build.dir", "target"), "standin"));
		server.route();
		// Kuala Lumpur stored as on an earlier run (MainActivityStartTest)
		MainActivity activity = MainActivityStartTest.launch(RuntimeEnvironment.getApplication()).get();
		for (int i = 0; i < 150; i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// the pushes the back end recorded for this device, handed on as Firebase delivers them (J11)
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
