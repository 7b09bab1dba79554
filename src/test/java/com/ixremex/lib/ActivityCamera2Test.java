package com.ixremex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

// ActivityCamera2 opened as SavedActivity, MyProfileActivity, UserProfileActivity and
// CreateSpeakerActivity open it ("camera": true): on a device without a camera (Robolectric has none)
// it says so and gives the caller no picture.
@RunWith(RobolectricTestRunner.class)
public class ActivityCamera2Test {

	@Test
	public void withoutACameraItSaysSoAndReturnsNoPicture() {
		Intent intent = new Intent();
		intent.putExtra("camera", true);
		Activity activity = Robolectric.buildActivity(ActivityCamera2.class, intent).setup().get();

		assertEquals("No camera found!", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertNull(shadowOf(activity).getResultIntent());
	}
}
