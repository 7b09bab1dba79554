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

import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.DatabaseHandler;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

// Program 2, the signage display, on a display set up for venue 77 (LAN server 127.0.0.1, FCM token
// stored at an earlier run): the activity shows the venue's GL azan clock (SignageConfigActivity's) and starts the display service,
// whose first start reads the venue, marks its local videos for a full resync and opens the display.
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
}
