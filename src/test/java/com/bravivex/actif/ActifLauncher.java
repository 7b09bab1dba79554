package com.bravivex.actif;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

// Start of program 1 in its host (README: mvn -B test -Dtest=ActifLauncher): SolatApplication and
// MainActivity as Android launches them; prints the texts of the first screen and saves target/actif.png
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActifLauncher {
	@Test
	public void launch() throws Exception {
		// Kuala Lumpur stored as on an earlier run, the servers on 127.0.0.1 (MainActivityStartTest)
		HttpServer server = MainActivityStartTest.startServer();
		MainActivity activity = MainActivityStartTest.launch(RuntimeEnvironment.getApplication()).get();
		for (int i = 0; i < 100 && MainActivityStartTest.requests.size() < 3; i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		print(root);
		Bitmap b = Bitmap.createBitmap(Math.max(root.getWidth(), 320), Math.max(root.getHeight(), 480), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		try (FileOutputStream out = new FileOutputStream("target/actif.png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/actif.png (" + root.getWidth() + "x" + root.getHeight() + ")");
		System.out.println("requests: " + MainActivityStartTest.requests);
		System.clearProperty("actif.test.server");
		server.stop(0);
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
