package com.ixremex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravivex.lib.MyScrollView;
import com.sun.net.httpserver.HttpServer;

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
import org.robolectric.android.controller.ActivityController;

// The screen framework (baseScroller, MyScrollView, coreAsync) as EWalletActivity runs it: the activity
// creates EWalletView on its content view and calls firstLoad(); the screen asks the server
// (here one on 127.0.0.1) for its first page of transactions and lays out one row per item under its
// title; scrolling to the end of the list asks for the next page; an answer that is not a JSON array
// leaves the list empty and the screen ready for the next request.
@RunWith(RobolectricTestRunner.class)
public class EWalletViewTest {

	private HttpServer server;
	private final List<String> queries = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> answers = Collections.synchronizedList(new ArrayList<String>());
	private ActivityController<EWalletActivity> controller;

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/apps/sc_functions.php", exchange -> {
			queries.add(exchange.getRequestURI().getRawQuery());
			String body = answers.isEmpty() ? "[]" : answers.remove(0);
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json");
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

	// the activity as started with its "userid" extra, its server pointed at the local one before onCreate
	private EWalletActivity startActivity(String userid) throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.putExtra("userid", userid);
		controller = Robolectric.buildActivity(EWalletActivity.class, intent);
		Field svr = EWalletActivity.class.getDeclaredField("nearby_svr");
		svr.setAccessible(true);
		svr.set(controller.get(), "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		return controller.setup().get();
	}

	private static EWalletView screen(EWalletActivity activity) throws Exception {
		Field f = EWalletActivity.class.getDeclaredField("ewalletview");
		f.setAccessible(true);
		return (EWalletView) f.get(activity);
	}

	private static void waitFor(Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	private static JSONObject transaction(int id, String date, String desc, double value, double balance) throws Exception {
		return new JSONObject().put("id", id).put("trans_date", date).put("trans_desc", desc)
				.put("trans_value", value).put("balance", balance);
	}

	// the rows of the list between the title (first child) and the bottom view (last child)
	private static List<View> rows(LinearLayout rl, EWalletView view) {
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < rl.getChildCount(); i++) {
			View v = rl.getChildAt(i);
			if (v != view.TitleView && v != view.BottomView)
				rows.add(v);
		}
		return rows;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void firstPageIsShownThenTheNextPageAtTheBottom() throws Exception {
		JSONArray page1 = new JSONArray();
		for (int i = 0; i < 30; i++)
			page1.put(transaction(100 - i, "2024-03-" + (10 + i % 20), "Item " + i, i % 2 == 0 ? 50 : -12.3, 1000 - i));
		// an item carrying gmt_datetime is the server's clock, not a transaction
		page1.put(new JSONObject().put("gmt_datetime", "2024-03-30 10:00:00"));
		answers.add(page1.toString());

		EWalletActivity activity = startActivity("42");
		final EWalletView view = screen(activity);
		assertNotNull(view);
		final LinearLayout rl = (LinearLayout) activity.findViewById(R.id.big_frame);
		waitFor(() -> view.data_loaded && !view.bloading);

		assertEquals(1, queries.size());
		assertEquals("function_id=158&userid=42&accountno=00000042&id=0", queries.get(0));

		// title on top, 30 rows in the server's order, the hidden bottom view last
		assertEquals(view.TitleView, rl.getChildAt(0));
		List<View> rows = rows(rl, view);
		assertEquals(30, rows.size());
		assertEquals(rl.getChildAt(rl.getChildCount() - 1), view.BottomView);
		assertEquals(View.GONE, view.BottomView.getVisibility());
		assertEquals("2024-03-10", text(rows.get(0), R.id.trans_date));
		assertEquals("Item 0", text(rows.get(0), R.id.trans_desc));
		assertEquals("RM  50.00", text(rows.get(0), R.id.trans_value));
		assertEquals("Item 29", text(rows.get(29), R.id.trans_desc));
		assertEquals("RM -12.30", text(rows.get(29), R.id.trans_value));
		// the title stays (hide_title is off) with the balance of the newest item, its progress stopped
		assertEquals(View.VISIBLE, view.TitleView.getVisibility());
		assertEquals("Balance: RM 1000.00", text(view.TitleView, R.id.trans_balance));
		assertEquals(View.GONE, view.TitleView.findViewById(R.id.pbHeaderProgress).getVisibility());

		// scrolling to the end asks for the items after the highest id seen and appends them
		answers.add(new JSONArray().put(transaction(101, "2024-04-01", "Refund", 5, 1005))
				.put(transaction(102, "2024-04-02", "Zakat", -20, 985)).toString());
		final MyScrollView scroll = (MyScrollView) activity.findViewById(R.id.fragment_scroll_id);
		waitFor(() -> scroll.getHeight() > 0 && scroll.getChildAt(0).getHeight() > scroll.getHeight());
		scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
		assertEquals(2, view.mode);
		waitFor(() -> queries.size() == 2 && !view.bloading);
		assertEquals("function_id=158&userid=42&accountno=00000042&id=100", queries.get(1));
		rows = rows(rl, view);
		assertEquals(32, rows.size());
		assertEquals("Refund", text(rows.get(30), R.id.trans_desc));
		assertEquals("Zakat", text(rows.get(31), R.id.trans_desc));
		assertEquals("RM -20.00", text(rows.get(31), R.id.trans_value));
		assertEquals(rl.getChildAt(rl.getChildCount() - 1), view.BottomView);
		assertEquals(View.GONE, view.BottomView.getVisibility());
	}

	@Test
	public void anAnswerThatIsNotAJsonArrayLeavesTheListEmpty() throws Exception {
		answers.add("{\"error\":\"no account\"}");
		EWalletActivity activity = startActivity("7");
		final EWalletView view = screen(activity);
		final LinearLayout rl = (LinearLayout) activity.findViewById(R.id.big_frame);
		waitFor(() -> queries.size() == 1 && !view.bloading && view.BottomView != null);

		assertEquals("function_id=158&userid=7&accountno=00000007&id=0", queries.get(0));
		assertFalse(view.data_loaded);
		assertEquals(0, rows(rl, view).size());
		assertEquals("", text(view.TitleView, R.id.trans_balance));
		assertEquals(View.GONE, view.TitleView.findViewById(R.id.pbHeaderProgress).getVisibility());

		// the screen is not left loading: the next request goes out and its rows are shown
		answers.add(new JSONArray().put(transaction(3, "2024-05-01", "Top up", 30, 30)).toString());
		assertTrue(view.do_server_action(158, null, null));
		waitFor(() -> queries.size() == 2 && !view.bloading);
		List<View> rows = rows(rl, view);
		assertEquals(1, rows.size());
		assertEquals("Top up", text(rows.get(0), R.id.trans_desc));
		assertEquals("Balance: RM  30.00", text(view.TitleView, R.id.trans_balance));
	}
}
