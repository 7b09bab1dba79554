package com.ixremex.lib;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravivex.lib.GLSurf;
import com.bravivex.lib.TextObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

// Runs program 2, the signage display, as Android would start it (SignageApplication, then SignageActivity
// from the launcher intent) on a fresh install, prints the texts of its first screen and saves a screenshot
// to target/signage.png (or <build.dir>/signage.png). Not a test: run it with `mvn -B test -Dtest=SignageLauncher`.
@RunWith(RobolectricTestRunner.class)
@Config(application = SignageApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignageLauncher {

	@Test
	public void launch() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		SignageActivity activity = Robolectric.buildActivity(SignageActivity.class, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("== signage display: " + RuntimeEnvironment.getApplication().getClass().getName() + " / " + activity.getClass().getName());
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		System.out.println("service started: " + (service == null ? "none" : service.getComponent().getClassName())
				+ " (Robolectric records it; it does not run it by itself)");

		View decor = activity.getWindow().getDecorView();
		System.out.println("-- TextViews on screen:");
		if (printTexts(decor) == 0)
			System.out.println("   (none: the screen is one GLSurf)");

		// GL draws nothing under Robolectric: the surface never comes up, so drive the renderer as its GL thread would
		GLSurf surf = (GLSurf) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		GLSignageCore renderer = (GLSignageCore) surf.mRenderer;
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, Math.max(surf.getWidth(), 1), Math.max(surf.getHeight(), 1));
		long end = System.currentTimeMillis() + 3200;
		while (System.currentTimeMillis() < end) {
			renderer.onDrawFrame(null);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		System.out.println("-- texts GLSignageCore keeps to draw (" + surf.getWidth() + "x" + surf.getHeight()
				+ ", venue '" + renderer.venueid + "', next prayer " + renderer.solatcalc.WaktuStr + ", phase " + renderer.solat_phase + "):");
		Map<String, String> texts = new TreeMap<>();
		for (Object key : renderer.tm.txtcollection.keySet()) {
			TextObject t = (TextObject) renderer.tm.txtcollection.get(key);
			texts.put((String) key, (t.visible ? "" : "(hidden) ") + "\"" + t.text + "\"");
		}
		for (Map.Entry<String, String> e : texts.entrySet())
			System.out.println("   " + e.getKey() + ": " + e.getValue());

		Bitmap shot = Bitmap.createBitmap(Math.max(decor.getWidth(), 320), Math.max(decor.getHeight(), 480), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(shot));
		File png = new File(System.getProperty("build.dir", "target"), "signage.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot " + decor.getWidth() + "x" + decor.getHeight() + ": " + png.getAbsolutePath()
				+ " (GL draws nothing under Robolectric: the GLSurf's area stays empty)");
	}

	private static int printTexts(View v) {
		int n = 0;
		if (v instanceof TextView && v.isShown()) {
			System.out.println("   " + v.getClass().getSimpleName() + ": \"" + ((TextView) v).getText() + "\"");
			n++;
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				n += printTexts(((ViewGroup) v).getChildAt(i));
		return n;
	}
}
