package com.ixremex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.TextObject;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.khronos.opengles.GL10;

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
import org.robolectric.shadows.ShadowToast;

// Orders. The order cart opened as a venue card's order button in MyCafeFront opens OrderActivity (userid,
// profile_id, venueid): with the device's location OrderProfile asks the server (here on 127.0.0.1) for the draft
// order (apps/sc_functions function_id=72); the answer's items are the venue (cmd 1), the bill (cmd 2) and the
// ordered menus (cmd 3), each line with its amount worked out by the code as quantity x unit price.
// Removing a line (function_id=76) takes it off the cart and shows the bill the server answers.
@RunWith(RobolectricTestRunner.class)
public class MenusAndOrdersTest extends LocalServerTest {

	// the pictures of the venue and the menus: none
	@Before
	public void noPictures() {
		server.createContext("/img/", exchange -> {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
	}


	private String img(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/img/" + name + ".png";
	}

	private static JSONObject bill(double sub_total, double service_charge, double govt_tax, double rounding, double total)
			throws Exception {
		return new JSONObject().put("cmd", 2).put("tableid", "T5").put("lock_change", "0").put("order_flow_ready", "1")
				.put("total_menu", 2).put("admin", "0").put("edit_disabled", "0").put("order_status", "ORDERED")
				.put("lock_charge_update", "0").put("currency", "RM").put("no_decimal_pre", "0").put("sub_total", sub_total)
				.put("service_charge", service_charge).put("govt_tax", govt_tax).put("rounding_value", rounding)
				.put("total_amount", total).put("service_charge_rate", 10).put("govt_tax_rate", 6);
	}

	private JSONObject line(int id, String name, int quantity, String price, String notes, String take_away) throws Exception {
		return new JSONObject().put("cmd", 3).put("id", id).put("menuid", "m" + id).put("name", name)
				.put("def_quantity", String.valueOf(quantity)).put("price_unit", price).put("notes", notes)
				.put("take_away", take_away).put("rating", 4.5).put("total_rating", 10).put("url_link", img("m" + id));
	}

	@Test
	public void showsTheOrderLinesAndTheBill() throws Exception {
		// Nasi Lemak 2 x 6.50 = 13.00, Teh Tarik 3 x 4.17 = 12.51: sub total 25.51, 10% service 2.55, 6% tax 1.53,
		// 29.59 rounded to 29.60
		answers.add(new JSONArray()
				.put(new JSONObject().put("cmd", 1).put("name", "Restoran Zam Zam").put("locality", "Kampung Baru")
						.put("city", "Kuala Lumpur").put("venue_desc", "").put("distance", "0.5").put("url_link", img("venue")))
				.put(bill(25.51, 2.55, 1.53, 0.01, 29.60))
				.put(line(901, "Nasi Lemak", 2, "6.50", "", "0"))
				.put(line(902, "Teh Tarik", 3, "4.17", "kurang manis", "1")).toString());
		answers.add(new JSONArray().put(bill(13.00, 1.30, 0.78, 0.02, 15.10)).toString());

		Intent intent = new Intent();
		intent.putExtra("userid", "42");
		intent.putExtra("profile_id", "42");
		intent.putExtra("venueid", "11");
		OrderActivity activity = start(OrderActivity.class, intent);
		// the device's place, as the fused location client delivers it
		Location location = new Location("fused");
		location.setLatitude(3.139);
		location.setLongitude(101.6869);
		activity.onLocationChanged(location);
		final LinearLayout rl = (LinearLayout) activity.findViewById(R.id.big_frame);
		View root = activity.findViewById(android.R.id.content);
		waitFor(() -> requests.size() == 1 && rl.getChildCount() == 4);

		assertEquals("/apps/sc_functions.php?function_id=72&userid=42&profile_id=42&venueid=11&orderid=DRAFT&mode=0&id=0"
				+ "&lat=3.139&lng=101.6869", requests.get(0));
		assertEquals("Restoran Zam Zam", text(activity.findViewById(R.id.row_0), R.id.tv_file_desc));
		assertEquals("Kampung Baru, Kuala Lumpur", text(root, R.id.tv_location));
		assertEquals("0.80 km", text(root, R.id.tv_distance));	// 0.5 miles
		assertEquals("T5", text(root, R.id.table_id));
		// the order lines between the title and the bottom view, each with its amount
		View nasi = rl.getChildAt(1);
		assertEquals("Nasi Lemak", text(nasi, R.id.tv_file_desc));
		assertEquals("Price: RM 6.50", text(nasi, R.id.tv_price_unit));
		assertEquals("RM 13.00", text(nasi, R.id.tv_unit_price));
		assertEquals("Dine In", text(nasi, R.id.tv_take_away));
		assertEquals(View.GONE, nasi.findViewById(R.id.tv_notes).getVisibility());
		View teh = rl.getChildAt(2);
		assertEquals("RM 12.51", text(teh, R.id.tv_unit_price));
		assertEquals("Take Away", text(teh, R.id.tv_take_away));
		assertEquals("kurang manis", text(teh, R.id.tv_notes));
		double sum = 0;
		for (int i = 1; i <= 2; i++)
			sum += Double.parseDouble(text(rl.getChildAt(i), R.id.tv_unit_price).substring(3));
		assertEquals(2 * 6.50 + 3 * 4.17, sum, 1e-9);
		// the bill as the server answered it
		assertEquals("RM 25.51", text(root, R.id.sub_total));
		assertEquals("10.00 % SERVICE CHARGE:", text(root, R.id.service_charge_desc));
		assertEquals("RM 2.55", text(root, R.id.service_charge));
		assertEquals("RM 29.60", text(root, R.id.total_price));

		// removing the Teh Tarik line: the server answers the new bill, the line leaves the cart
		assertTrue(teh.findViewById(R.id.id_remove).isEnabled());
		teh.findViewById(R.id.id_remove).performClick();
		waitFor(() -> requests.size() == 2 && rl.getChildCount() == 3);
		assertEquals("/apps/sc_functions.php?function_id=76&userid=42&profile_id=42&venueid=11&orderid=DRAFT&oid=902",
				requests.get(1));
		assertEquals(nasi, rl.getChildAt(1));
		assertEquals("RM 13.00", text(root, R.id.sub_total));
		assertEquals("RM 15.10", text(root, R.id.total_price));
	}

	// GetMenu as a venue card's "new menu" opens it (MainActivity 302), the action bar's New clicked: the menu item dialog
	private View newMenuItemDialog() throws Exception {
		BravivexApplication.getHelper(RuntimeEnvironment.getApplication()).save_meta_data("server", "nearby_svr", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		answers.add("[]");
		Intent intent = new Intent().putExtra("name", "").putExtra("lat", 0.0).putExtra("lng", 0.0).putExtra("checkin", true).putExtra("moduleid", "")
				.putExtra("venueid", "11").putExtra("subcategory", "VENUEITEM").putExtra("userid", "42").putExtra("click_done", true).putExtra("new_menu", true);
		ActivityController<GetMenu> c = Robolectric.buildActivity(GetMenu.class, intent);
		controller = c;
		GetMenu activity = c.setup().get();
		waitFor(() -> requests.size() == 1);
		shadowOf(activity).clickMenuItem(R.id.id_new_item);
		shadowOf(Looper.getMainLooper()).idle();
		return activity.getSupportFragmentManager().findFragmentByTag("MyDF").getView();
	}

	// the menu item dialog refuses an empty name, then saves the item on the server (cafe/sc_functions 66)
	@Test
	public void getMenusNewMakesAMenuItem() throws Exception {
		View dialog = newMenuItemDialog();
		answers.add("[{\"menuid\":\"901\"}]");
		dialog.findViewById(R.id.btn_save).performClick();
		assertEquals("Please enter menu name!", ShadowToast.getTextOfLatestToast());
		((EditText) dialog.findViewById(R.id.menu_name)).setText("Teh Tarik");
		((EditText) dialog.findViewById(R.id.price_unit)).setText("2.2");
		dialog.findViewById(R.id.btn_save).performClick();
		waitFor(() -> requests.size() == 2);
		assertEquals("/cafe/sc_functions.php?function_id=66&userid=42&menuname=Teh+Tarik&price_unit=2.2&def_quantity=1.0&menu_type=FOOD&venueid=11"
				+ "&sub_category=&menu_desc=&share=0", requests.get(1));
	}

	// a new menu item saved with its price field cleared asks for the price and sends nothing
	@Test
	public void aNewMenuItemWithNoPriceAsksForThePrice() throws Exception {
		View dialog = newMenuItemDialog();
		((EditText) dialog.findViewById(R.id.menu_name)).setText("Teh Tarik");
		((EditText) dialog.findViewById(R.id.price_unit)).setText("");
		dialog.findViewById(R.id.btn_save).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Please enter price!", ShadowToast.getTextOfLatestToast());
		Thread.sleep(200);
		assertEquals(requests.toString(), 1, requests.size());
	}

	// CafeActivity's new menu (CreateMenuActivity): name and price typed on the GLCreateMenu picture, then "post": the renderer's
	// snapshot (message 920) goes up with the item (UploadService to bravivex/upload_menuitem.php)
	@Test
	public void aPostedMenuPictureIsUploadedWithTheItem() throws Exception {
		Intent intent = new Intent().putExtra("camera", false).putExtra("userid", "42").putExtra("venueid", "11").putExtra("currency", "RM");
		ActivityController<CreateMenuActivity> c = Robolectric.buildActivity(CreateMenuActivity.class, intent);
		controller = c;
		CreateMenuActivity activity = c.setup().get();
		Field f = CreateMenuActivity.class.getDeclaredField("mRenderer");
		f.setAccessible(true);
		GLCreateMenu renderer = (GLCreateMenu) f.get(activity);
		GL10 gl = drive(renderer);
		// the touches the renderer reports: the name, the price, each typed in its dialog
		TextObject name = (TextObject) renderer.tm.txtcollection.get("menu_name");
		name.key = "menu_name";
		renderer.PostMessage(331, name);
		type("Mee Goreng");
		renderer.PostMessage(330, renderer.sceneSprite.texture_list.get("set_price"));
		type("7.5");
		post(renderer, gl);

		Intent upload = shadowOf(activity).getNextStartedService();
		assertEquals("bravivex/upload_menuitem.php?", upload.getStringExtra("svr_url"));
		assertEquals("venueid=11&userid=42&menuname=Mee+Goreng&price_unit=7.5&def_quantity=1&menu_type=FOOD&sub_category=&menu_desc=&share=1",
				upload.getStringExtra("querystr"));
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(upload.getStringExtra("filename"), bounds);
		assertEquals(720, bounds.outWidth);
		assertTrue(activity.isFinishing());
	}

	// MenuActivity as a post of a menu item opens it: the like button of a post in the item's timeline sends the like of that post
	@Test
	public void aPostLikedInAMenuItemsTimelineIsSentAsItsLike() throws Exception {
		answers.add(new JSONArray().put(new JSONObject().put("menuid", "5").put("userid", "7").put("name", "Nasi Lemak")
				.put("menu_desc", "").put("menu_category", "FOOD").put("sub_category", "Rice").put("total_rating", "3").put("rating", 4.0)
				.put("currency", "RM").put("currency_format", "%.2f").put("price_unit", 6.5).put("distance", 0.5)
				.put("cafe_name", "Kafe Jamek").put("url_link", "")).toString());
		answers.add(new JSONArray().put(new JSONObject().put("id", 31).put("post_ID", 31).put("userid", "7").put("profile_url", "")
				.put("post_title", "Sedap").put("lapse", "30").put("url_link", "").put("nickname", "Ali").put("user_login", "ali")
				.put("post_content", "").put("likes", "0").put("islike", false).put("count", "0").put("target_id", "").put("cafe", 0))
				.toString());
		MenuActivity activity = start(MenuActivity.class, new Intent().putExtra("userid", "42").putExtra("venueid", "77").putExtra("menuid", "5"));
		Location location = new Location("fused");
		location.setLatitude(3.25);
		location.setLongitude(101.5);
		activity.onLocationChanged(location);
		final LinearLayout rl = (LinearLayout) activity.findViewById(R.id.big_frame);
		waitFor(() -> rl.getChildCount() > 1 && rl.getChildAt(1).findViewById(R.id.id_like) != null);
		rl.getChildAt(1).findViewById(R.id.id_like).performClick();
		waitFor(() -> requests.size() == 3);
		assertEquals("/apps/sc_functions.php?function_id=1&userid=42&post_id=31&like=1", requests.get(2));
	}
}
