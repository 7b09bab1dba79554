package com.ixremex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.TextureObject;

import java.lang.reflect.Proxy;
import java.time.Duration;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

// Program 2, the signage display, on a display set up for venue 77 (LAN server 127.0.0.1, FCM token
// stored at an earlier run): the activity shows the venue's GL azan clock (SignageConfigActivity's) and starts the display service,
// whose first start reads the venue, marks its local videos for a full resync and opens the display.
// Its theme designer (ClockThemeDesignActivity) lets the alpha bar set the colour just picked.
@RunWith(RobolectricTestRunner.class)
@Config(application = SignageApplication.class)
public class SignageStartTest {

	@Test
	public void displayStartsToItsFirstScreen() {
		Application app = RuntimeEnvironment.getApplication();
		DatabaseHandler db = BravivexApplication.getHelper(app);
		db.save_meta_data("signage", "venueid", "77");
		db.save_meta_data("client", "ipaddress", "127.0.0.1");
		db.save_meta_data("venue", "profile", "{\"name\":\"Surau Al-Ikhlas\"}");
		db.save_meta_data("token", "venueid", "token-of-an-earlier-run");

		// a device with OpenGL ES 2.0, as every display has
		ConfigurationInfo gles = new ConfigurationInfo();
		gles.reqGlEsVersion = 0x20000;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles);

		SignageActivity activity = Robolectric.buildActivity(SignageActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertTrue(activity.mGLView.isShown());
		GLSignageCore renderer = (GLSignageCore) activity.mGLView.mRenderer;
		assertEquals("77", renderer.venueid);
		assertEquals("Surau Al-Ikhlas", renderer.venue_name);

		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(OnceService.class.getName(), started.getComponent().getClassName());

		ServiceController<OnceService> service = Robolectric.buildService(OnceService.class, started);
		try {
			service.create().startCommand(0, 1);
			assertEquals("77", SignageApplication.get_venueid());
			assertEquals("1", db.get_meta_data("local_video_file_77", "version", "0"));
			assertEquals("2020-01-01 00:00:00", db.get_meta_data("last_sync", "local_video_sync_77"));
			Intent display = shadowOf(app).getNextStartedActivity();
			assertEquals(SignageActivity.class.getName(), display.getComponent().getClassName());
		} finally {
			service.destroy();
		}
	}

	// the theme designer as SignageConfigActivity opens it: after a touch on the prayer names and the colour
	// picked for them, the alpha bar sets that colour's alpha
	@Test
	public void theAlphaBarSetsTheColourJustPicked() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ConfigurationInfo gles = new ConfigurationInfo();
		gles.reqGlEsVersion = 0x20000;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles);
		Intent intent = new Intent(app, ClockThemeDesignActivity.class).putExtra("direct_design", true).putExtra("userid", "42")
				.putExtra("venueid", "77").putExtra("venue_admin", true);
		ClockThemeDesignActivity activity = Robolectric.buildActivity(ClockThemeDesignActivity.class, intent).setup().get();
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (p, m, a) -> null);
		activity.mRenderer.onSurfaceCreated(gl, null);
		activity.mRenderer.onSurfaceChanged(gl, 720, 1280);
		activity.mRenderer.onDrawFrame(gl);

		TextureObject names = new TextureObject(0, 720, 1280);
		names.id = "zohor_label";
		activity.mRenderer.PostMessage(330, names);
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup picker = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		picker.getChildAt(picker.getChildCount() - 1).performClick();
		activity.onProgressChanged((SeekBar) activity.findViewById(R.id.seekBar), 40, true);
		assertEquals(0.4f, activity.mRenderer.fore_color[3], 0.001f);
	}
}
