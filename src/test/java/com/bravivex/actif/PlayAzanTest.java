package com.bravivex.actif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The azan screen started as AzanPlayService starts it: it names the azan and the prayer, and Stop
// stops the azan service and closes the screen.
@RunWith(RobolectricTestRunner.class)
public class PlayAzanTest {

	@Test
	public void showsTheAzanAndStopStopsIt() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayAzan.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("WaktuStr", "Zohor");
		intent.putExtra("WaktuSolat", "Zohor");
		intent.putExtra("AzanStr", "PreJumaat");
		intent.putExtra("EMULATED", false);
		PlayAzan activity = Robolectric.buildActivity(PlayAzan.class, intent).setup().get();

		assertEquals("PreJumaat", ((TextView) activity.findViewById(R.id.azan_name)).getText().toString());
		assertEquals("Zohor", ((TextView) activity.findViewById(R.id.azan_waktu)).getText().toString());
		assertEquals("Zohor", activity.WaktuStr);

		activity.findViewById(R.id.azan_stop).performClick();
		assertEquals(AzanPlayService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
