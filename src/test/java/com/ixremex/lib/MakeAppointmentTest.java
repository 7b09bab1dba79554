package com.ixremex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.bravivex.lib.BravivexApplication;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDatePickerDialog;
import org.robolectric.shadows.ShadowTimePickerDialog;
import org.robolectric.shadows.ShadowToast;

// MakeAppointmentActivity opened as FindDoctorActivity opens it for the doctor chosen; the user picks a
// date and a time in the pickers and books: ChkServer posts the booking with those values to the server
// (here on 127.0.0.1), and the screen closes with RESULT_OK once the server answered.
@RunWith(RobolectricTestRunner.class)
public class MakeAppointmentTest {

	private HttpServer server;
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private ActivityController<MakeAppointmentActivity> controller;

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;)
				body.write(buf, 0, n);
			requests.add(exchange.getRequestURI().getPath() + "?" + body.toString("UTF-8"));
			exchange.sendResponseHeaders(200, 2);
			OutputStream os = exchange.getResponseBody();
			os.write("[]".getBytes());
			os.close();
		});
		server.start();
	}

	@After
	public void stop() {
		if (controller != null)
			controller.pause().stop().destroy();
		server.stop(0);
	}

	private MakeAppointmentActivity start(String userid) throws Exception {
		JSONObject doctor = new JSONObject().put("idno", "D-204").put("userid", "15").put("title", "Dr.")
				.put("name", "Aminah").put("qualification", "MBBS").put("subclinic", "Klinik Pakar")
				.put("expert", "Paediatrics").put("profile_url", "");
		Intent intent = new Intent();
		intent.putExtra("userid", userid);
		intent.putExtra("venueid", "77");
		intent.putExtra("jso", doctor.toString());
		controller = Robolectric.buildActivity(MakeAppointmentActivity.class, intent);
		for (String name : new String[] {"nearby_svr", "nearby_svr2"}) {
			Field f = MakeAppointmentActivity.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(controller.get(), "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		}
		return controller.setup().get();
	}

	private static void waitFor(Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!cond.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private static void pickDate(Activity activity, int year, int month, int day) {
		activity.findViewById(R.id.select_date).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDatePickerDialog.getLatestDialog();
		dialog.updateDate(year, month, day);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void theBookingIsSentWithTheChosenDateAndTime() throws Exception {
		// the user's identification number, as UserProfileView saves it
		BravivexApplication.getHelper(RuntimeEnvironment.getApplication()).save_meta_data("profile_ic", "t3-u61", "850101-14-5555");
		MakeAppointmentActivity activity = start("t3-u61");
		assertEquals("Dr. Aminah", text(activity, R.id.doctor_name));
		assertEquals("Klinik Pakar", text(activity, R.id.doctor_clinic));

		pickDate(activity, 2024, 2, 20);
		activity.findViewById(R.id.select_time).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowTimePickerDialog.getLatestDialog();
		time.updateTime(14, 30);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("20/03/2024 2:30 PM", text(activity, R.id.appointment_date));

		activity.findViewById(R.id.make_appointment).performClick();
		assertFalse(activity.findViewById(R.id.make_appointment).isEnabled());
		waitFor(() -> activity.isFinishing());
		assertEquals(1, requests.size());
		assertEquals("/apps/sc_functions.php?function_id=165&venueid=77&userid=t3-u61&id=D-204&docid="
				+ "&appdate=20/03/2024 2:30 PM&notify_id=0&fcm=1&appid=actif&apptext=", requests.get(0));
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	@Test
	public void withoutAnIdentificationNumberNothingIsBooked() throws Exception {
		MakeAppointmentActivity activity = start("t3-u62");
		pickDate(activity, 2024, 2, 21);
		activity.findViewById(R.id.make_appointment).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Please update your identification number!", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.findViewById(R.id.make_appointment).isEnabled());
		assertFalse(activity.isFinishing());
		assertEquals(0, requests.size());
	}
}
