package com.ixremex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravivex.lib.BravivexApplication;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// the sura list opened with a user id: with no list stored, QuranicSuraListView asks the server
// (here on 127.0.0.1) for the suras (function 154), stores the list in the Quran database and lays out
// one row per sura in the server's order; a row opens QuranicActivity on its sura. A list stored by
// an earlier run is shown without asking the server for it.
@RunWith(RobolectricTestRunner.class)
public class QuranTest {

	private HttpServer server;
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private String suras;
	private ActivityController<QuranicSuraListActivity> controller;

	@Before
	public void startServer() throws Exception {
		suras = new JSONArray()
				.put(sura(1, "\u0627\u0644\u0641\u0627\u062a\u062d\u0629", "The Opening", "Al-Fatihah"))
				.put(sura(2, "\u0627\u0644\u0628\u0642\u0631\u0629", "The Cow", "Al-Baqarah"))
				.put(sura(112, "\u0627\u0644\u0625\u062e\u0644\u0627\u0635", "Sincerity", "Al-Ikhlas")).toString();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;)
				body.write(buf, 0, n);
			String q = exchange.getRequestURI().getRawQuery() != null ? exchange.getRequestURI().getRawQuery() : body.toString("UTF-8");
			requests.add(exchange.getRequestURI().getPath() + "?" + q);
			byte[] b = (q.startsWith("function_id=154&") ? suras : "[]").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, b.length);
			OutputStream os = exchange.getResponseBody();
			os.write(b);
			os.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		if (controller != null)
			controller.pause().stop().destroy();
		server.stop(0);
	}

	private static JSONObject sura(int id, String arabic, String translation, String transliteration) throws Exception {
		return new JSONObject().put("suraID", id).put("arabic_text", arabic).put("translation", translation)
				.put("transliteration", transliteration);
	}

	// the activity with its "userid" extra, both of its servers pointed at the local one before onCreate
	private QuranicSuraListActivity start(String userid) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuranicSuraListActivity.class);
		intent.putExtra("userid", userid);
		controller = Robolectric.buildActivity(QuranicSuraListActivity.class, intent);
		for (String name : new String[] {"nearby_svr", "nearby_svr2"}) {
			Field svr = QuranicSuraListActivity.class.getDeclaredField(name);
			svr.setAccessible(true);
			svr.set(controller.get(), "http://127.0.0.1:" + server.getAddress().getPort() + "/");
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

	// the sura rows of the list, as their translation lines
	private static List<String> rows(LinearLayout rl) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < rl.getChildCount(); i++) {
			TextView tv = (TextView) rl.getChildAt(i).findViewById(R.id.translation_text);
			if (tv != null)
				rows.add(tv.getText().toString());
		}
		return rows;
	}

	@Test
	public void listsTheSurasTheServerGivesAndOpensOne() throws Exception {
		BravivexApplication.getQuranDB(RuntimeEnvironment.getApplication()).save_meta_data("quranic", "sura_list", "");
		QuranicSuraListActivity activity = start("42");
		final LinearLayout rl = (LinearLayout) activity.findViewById(R.id.big_frame);
		waitFor(() -> rows(rl).size() == 3);

		assertEquals("/apps/sc_functions.php?function_id=154&userid=42&DatabaseID=1&suraID=2&TranslationID=200", requests.get(0));
		assertEquals("[1. The Opening (Al-Fatihah), 2. The Cow (Al-Baqarah), 112. Sincerity (Al-Ikhlas)]", rows(rl).toString());
		View ikhlas = rl.getChildAt(rl.getChildCount() - 1);
		assertEquals("\u0627\u0644\u0625\u062e\u0644\u0627\u0635", ((TextView) ikhlas.findViewById(R.id.arabic_text)).getText().toString());
		// the sura number in Arabic-Indic digits
		assertEquals("\u0661\u0661\u0662", ((TextView) ikhlas.findViewById(R.id.arabic_text_numeric)).getText().toString());
		// the list is kept for the next start
		assertEquals(suras, BravivexApplication.getQuranDB(activity).get_meta_data("quranic", "sura_list"));

		ikhlas.findViewById(R.id.sura_layer).performClick();
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(QuranicActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(112, open.getIntExtra("suraID", 0));
		assertEquals("42", open.getStringExtra("userid"));
		assertEquals("\u0627\u0644\u0625\u062e\u0644\u0627\u0635", open.getStringExtra("translation"));
	}

	@Test
	public void aStoredListIsShownWithoutAskingTheServer() throws Exception {
		String stored = new JSONArray().put(sura(36, "\u064a\u0633", "Ya Sin", "Ya-Sin")).toString();
		BravivexApplication.getQuranDB(RuntimeEnvironment.getApplication()).save_meta_data("quranic", "sura_list", stored);
		// no voice sizes kept for the reciter: the screen then asks the server for those only
		BravivexApplication.getQuranDB(RuntimeEnvironment.getApplication()).save_meta_data("quranic_size", "alafasy", "");
		QuranicSuraListActivity activity = start("42");
		LinearLayout rl = (LinearLayout) activity.findViewById(R.id.big_frame);
		assertEquals("[36. Ya Sin (Ya-Sin)]", rows(rl).toString());

		waitFor(() -> requests.size() > 0);
		for (String r : requests)
			assertFalse(r, r.contains("function_id=154&"));
	}
}
