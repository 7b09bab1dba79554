// Stand-in back end (see StandIn): menu items, ratings, the directory, orders and their reports, the e-wallet.
package server;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

class Menus {

	static void register(StandIn s) throws Exception {
		s.sql("CREATE TABLE IF NOT EXISTS menus (menuid IDENTITY, venueid BIGINT, userid BIGINT, name VARCHAR, menu_desc VARCHAR DEFAULT '',"
				+ " menu_category VARCHAR DEFAULT 'FOOD', sub_category VARCHAR DEFAULT '', price_unit DOUBLE DEFAULT 0, def_quantity DOUBLE DEFAULT 1,"
				+ " share INT DEFAULT 0, menu_status VARCHAR DEFAULT 'ACTIVE', url_link VARCHAR DEFAULT '', created TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
		s.sql("CREATE TABLE IF NOT EXISTS ratings (id IDENTITY, menuid BIGINT, userid BIGINT, rating DOUBLE, created TIMESTAMP DEFAULT CURRENT_TIMESTAMP,"
				+ " UNIQUE (menuid, userid))");
		// an order: DRAFT while lines are added, ORDERED once placed, CANCELLED; its charges are the venue's when placed
		s.sql("CREATE TABLE IF NOT EXISTS orders (orderid IDENTITY, venueid BIGINT, userid BIGINT, tableid VARCHAR DEFAULT '', order_status VARCHAR DEFAULT 'DRAFT',"
				+ " service_charge_rate DOUBLE DEFAULT 0, govt_tax_rate DOUBLE DEFAULT 0, created TIMESTAMP DEFAULT CURRENT_TIMESTAMP, placed TIMESTAMP)");
		s.sql("CREATE TABLE IF NOT EXISTS order_lines (id IDENTITY, orderid BIGINT, menuid BIGINT, quantity DOUBLE, price_unit DOUBLE, take_away VARCHAR DEFAULT '0',"
				+ " notes VARCHAR DEFAULT '')");
		// the venue's charges (OrderProfile's settings dialog, sc 77)
		s.sql("ALTER TABLE venues ADD COLUMN IF NOT EXISTS currency VARCHAR DEFAULT 'RM'");
		s.sql("ALTER TABLE venues ADD COLUMN IF NOT EXISTS service_charge_rate DOUBLE DEFAULT 0");
		s.sql("ALTER TABLE venues ADD COLUMN IF NOT EXISTS govt_tax_rate DOUBLE DEFAULT 0");
		s.sql("ALTER TABLE venues ADD COLUMN IF NOT EXISTS no_decimal_pre INT DEFAULT 0");

		// the venue profile (Venues) with its menu's and ratings' counts and its charges
		StandIn.Call profile = s.call("actif 6");
		s.on("actif 6", r -> {
			JSONArray a = (JSONArray) profile.answer(r);
			for (int i = 0; i < a.length(); i++) {
				JSONObject o = a.getJSONObject(i), v = s.row("SELECT currency, service_charge_rate, govt_tax_rate, no_decimal_pre,"
						+ " (SELECT COUNT(*) FROM menus m WHERE m.venueid = v.venueid AND menu_status = 'ACTIVE') AS menus,"
						+ " (SELECT COUNT(*) FROM ratings t JOIN menus m ON m.menuid = t.menuid WHERE m.venueid = v.venueid) AS ratings FROM venues v WHERE venueid = ?",
						o.getLong("venueid"));
				for (java.util.Iterator<String> it = v.keys(); it.hasNext(); ) {
					String k = it.next();
					o.put(k, v.get(k));
				}
			}
			return a;
		});

		// create / edit / delete a menu item (MenuItemFragment); answer: its menuid
		s.on("cafe 66", r -> new JSONArray().put(new JSONObject().put("menuid", save(s, r, ""))));
		// the same with a picture, multipart (MenuActivity, CreateMenuActivity, MenuItemFragment); the answer is not read
		s.on("bravivex/upload_menuitem.php", r -> new JSONArray().put(new JSONObject().put("menuid", save(s, r, s.keep(r, "menus")))));
		// edit a menu item (MainActivity, CafeProfile, MenuProfile dialogs)
		s.on("sc 47", r -> {
			s.update("UPDATE menus SET name = ?, menu_desc = ?, sub_category = ?, menu_category = ?, price_unit = ? WHERE menuid = ?",
					r.get("menu_name"), r.get("menu_desc"), r.get("sub_category"), r.get("menu_type"), r.dbl("price_unit"), r.num("menuid"));
			return s.rows("SELECT name, menu_desc, menu_category, sub_category, price_unit, " + CURRENCY + " FROM menus m JOIN venues v ON v.venueid = m.venueid"
					+ " WHERE menuid = ?", r.num("menuid"));
		});
		// the venue's menu, newest first, paged on idd
		s.on("actif 53", r -> Accounts.urls(s, s.rows("SELECT m.menuid AS id, m.menuid, m.venueid, m.userid, m.name, m.url_link, " + RATING + ", " + CURRENCY + ", m.price_unit,"
				+ " COALESCE(u.nickname, '') AS nickname, COALESCE(u.user_login, '') AS user_login, COALESCE(u.user_motto, '') AS user_motto, COALESCE(u.profile_url, '') AS profile_url"
				+ " FROM menus m JOIN venues v ON v.venueid = m.venueid LEFT JOIN users u ON u.id = m.userid WHERE m.venueid = ? AND m.menu_status = 'ACTIVE'"
				+ page(r.num("mode"), r.num("idd"), "m.menuid") + " ORDER BY m.menuid DESC LIMIT 20", r.num("venueid")), "url_link", "profile_url"));
		// menus by name (FinderProfile: actif, paged by idd; ManageUserView: sc, by id) at the venues the user may see
		for (String key : new String[] {"actif 64", "sc 64"})
			s.on(key, r -> Accounts.urls(s, s.rows("SELECT m.menuid AS id, m.menuid, m.venueid, m.name, m.url_link, " + RATING + ", " + CURRENCY + ", m.price_unit, v.name AS cafe_name,"
					+ " v.url_link AS cafe_url_link FROM menus m JOIN venues v ON v.venueid = m.venueid WHERE m.menu_status = 'ACTIVE' AND LOWER(m.name) LIKE ?" + Venues.seen(r.num("userid"))
					+ page(r.num("mode"), r.num(key.startsWith("actif") ? "idd" : "id"), "m.menuid") + " ORDER BY m.menuid DESC LIMIT 20",
					"%" + r.get("txt").trim().toLowerCase() + "%"), "url_link", "cafe_url_link"));
		// a menu item with its venue and the user's rating
		s.on("sc 48", r -> {
			JSONArray a = s.rows("SELECT m.menuid, m.venueid, m.userid, m.name, m.menu_desc, m.menu_category, m.sub_category, m.url_link, m.price_unit, " + RATING + ", "
					+ CURRENCY + ", COALESCE((SELECT rating FROM ratings WHERE menuid = m.menuid AND userid = ?), 0) AS myrating,"
					+ " v.name AS cafe_name, v.lat AS vlat, v.lng AS vlng, v.url_link AS cafe_url_link, v.locality AS cafe_locality, v.city AS cafe_city, v.venue_status,"
					+ " " + Accounts.km(r.dbl("lat"), r.dbl("lng")).replace("(lat)", "(v.lat)").replace("(lng)", "(v.lng)") + " AS distance"
					+ " FROM menus m JOIN venues v ON v.venueid = m.venueid WHERE m.menuid = ?", r.num("userid"), r.num("menuid"));
			return Accounts.urls(s, a, "url_link", "cafe_url_link");
		});
		// the ratings of a menu item, newest first
		s.on("sc 49", r -> {
			JSONArray a = Accounts.urls(s, s.rows("SELECT t.id, t.userid AS user_id, t.rating, DATEDIFF('SECOND', t.created, CURRENT_TIMESTAMP) AS lapse, m.name AS post_title, m.url_link,"
					+ " COALESCE(u.nickname, '') AS nickname, COALESCE(u.profile_url, '') AS profile_url FROM ratings t JOIN menus m ON m.menuid = t.menuid"
					+ " LEFT JOIN users u ON u.id = t.userid WHERE t.menuid = ?" + page(r.num("mode"), r.num("id"), "t.id") + " ORDER BY t.id DESC LIMIT 20", r.num("menuid")),
					"url_link", "profile_url");
			for (int i = 0; i < a.length(); i++)
				a.getJSONObject(i).put("lapse", String.valueOf(a.getJSONObject(i).get("lapse")));
			return a;
		});
		// the menu ratings given at a venue
		s.on("sc 51", r -> Accounts.urls(s, s.rows("SELECT t.id, t.userid, t.rating, m.menuid, m.venueid, m.name, m.url_link, COALESCE(u.nickname, '') AS nickname,"
				+ " COALESCE(u.user_login, '') AS user_login, COALESCE(u.profile_url, '') AS profile_url FROM ratings t JOIN menus m ON m.menuid = t.menuid"
				+ " LEFT JOIN users u ON u.id = t.userid WHERE m.venueid = ?" + page(r.num("mode"), r.num("id"), "t.id") + " ORDER BY t.id DESC LIMIT 20", r.num("venueid")),
				"url_link", "profile_url"));
		// the user's rating of a menu item; answer: it, the new average and count
		s.on("sc 10", r -> {
			s.update("MERGE INTO ratings (menuid, userid, rating) KEY (menuid, userid) VALUES (?, ?, ?)", r.num("menuid"), r.num("userid"), r.dbl("set_rating"));
			return s.rows("SELECT ? AS myrating, " + RATING + " FROM menus m WHERE menuid = ?", r.dbl("set_rating"), r.num("menuid"));
		});

		// the directory (GetMenu): venues, a venue, its menu categories and items, its events; params in the URL
		s.on("cafe/get_directory_items.php", r -> directory(s, r));

		// the order screen: the venue, the order's summary and its lines, each typed by cmd
		s.on("sc 72", r -> {
			JSONArray a = new JSONArray();
			JSONObject v = s.row("SELECT name, locality, city, venue_desc, url_link, " + Accounts.miles(r.dbl("lat"), r.dbl("lng")) + " AS distance FROM venues WHERE venueid = ?",
					r.num("venueid"));
			if (v != null)
				a.put(v.put("cmd", 1).put("distance", String.format(Locale.US, "%.3f", v.getDouble("distance"))).put("url_link", s.url(v.getString("url_link"))));
			long order = order(s, r.get("orderid"), r.num("profile_id"), r.num("venueid"));
			a.put(summary(s, order, r.num("venueid"), r.num("userid")));
			JSONArray lines = lines(s, order, r.num("userid"));
			for (int i = 0; i < lines.length(); i++)
				a.put(lines.getJSONObject(i));
			return a;
		});
		// a line added (the draft made on the first one) or changed (id = the line)
		s.on("sc 73", r -> {
			long line = r.num("id");
			long order;
			if (line > 0) {
				s.update("UPDATE order_lines SET quantity = ?, take_away = ?, notes = ? WHERE id = ?", r.dbl("quantity"), r.get("take_away"), r.get("notes"), line);
				order = s.row("SELECT orderid FROM order_lines WHERE id = ?", line).getLong("orderid");
			} else {
				order = order(s, r.get("orderid"), r.num("profile_id"), r.num("venueid"));
				if (order == 0)
					order = s.insert("INSERT INTO orders (venueid, userid, tableid) VALUES (?, ?, ?)", r.num("venueid"), r.num("profile_id"), r.get("tableid"));
				line = s.insert("INSERT INTO order_lines (orderid, menuid, quantity, price_unit, take_away, notes) SELECT ?, menuid, ?, price_unit, ?, ? FROM menus WHERE menuid = ?",
						order, r.dbl("quantity"), r.get("take_away"), r.get("notes"), r.num("menuid"));
			}
			if (r.get("tableid").length() > 0)
				s.update("UPDATE orders SET tableid = ? WHERE orderid = ?", r.get("tableid"), order);
			JSONArray a = new JSONArray();
			a.put(new JSONObject().put("cmd", 1).put("tableid", s.row("SELECT tableid FROM orders WHERE orderid = ?", order).getString("tableid")));
			a.put(summary(s, order, r.num("venueid"), r.num("userid")));
			JSONArray lines = lines(s, order, r.num("userid"));
			for (int i = 0; i < lines.length(); i++)
				if (lines.getJSONObject(i).getLong("id") == line)
					a.put(lines.getJSONObject(i));
			return a;
		});
		// the venue's menu for ordering
		s.on("sc 74", r -> Accounts.urls(s, s.rows("SELECT m.menuid AS id, m.menuid, m.venueid, m.userid, m.name, COALESCE(u.nickname, 'null') AS displayname, m.menu_category, m.menu_desc,"
				+ " m.sub_category, 'MENUITEM' AS subcategory, m.price_unit, m.def_quantity, m.share, m.menu_status, m.url_link AS url_link2,"
				+ " COALESCE((SELECT AVG(rating) FROM ratings WHERE menuid = m.menuid), 0) AS rating_value, (SELECT COUNT(*) FROM ratings WHERE menuid = m.menuid) AS total_rating"
				+ " FROM menus m LEFT JOIN users u ON u.id = m.userid WHERE m.venueid = ? AND m.menu_status = 'ACTIVE'" + page(r.num("mode"), r.num("id"), "m.menuid")
				+ " ORDER BY m.menu_category, m.name", r.num("venueid")), "url_link2"));
		// a line removed
		s.on("sc 76", r -> {
			JSONObject l = s.row("SELECT orderid FROM order_lines WHERE id = ?", r.num("oid"));
			long order = l == null ? order(s, r.get("orderid"), r.num("profile_id"), r.num("venueid")) : l.getLong("orderid");
			s.update("DELETE FROM order_lines WHERE id = ?", r.num("oid"));
			return new JSONArray().put(summary(s, order, r.num("venueid"), r.num("userid")));
		});
		// the venue's charges, set by its admin
		s.on("sc 77", r -> {
			if (Venues.admin(s, r.num("userid"), r.num("venueid")))
				s.update("UPDATE venues SET service_charge_rate = ?, govt_tax_rate = ?, currency = ?, no_decimal_pre = ? WHERE venueid = ?", r.dbl("service_charge"),
						r.dbl("govt_tax"), r.get("currency"), r.num("no_decimal_pre"), r.num("venueid"));
			long order = order(s, r.get("orderid"), r.num("profile_id"), r.num("venueid"));
			if (order > 0)
				s.update("UPDATE orders SET service_charge_rate = ?, govt_tax_rate = ? WHERE orderid = ? AND order_status = 'DRAFT'", r.dbl("service_charge"), r.dbl("govt_tax"), order);
			return new JSONArray().put(summary(s, order, r.num("venueid"), r.num("userid")));
		});
		// the draft cancelled
		s.on("sc 78", r -> {
			s.update("UPDATE orders SET order_status = 'CANCELLED' WHERE orderid = ?", order(s, r.get("orderid"), r.num("profile_id"), r.num("venueid")));
			return new JSONArray();
		});
		// the draft placed, with the venue's charges of now
		s.on("sc 79", r -> {
			long order = order(s, "DRAFT", r.num("userid"), r.num("venueid"));
			s.update("UPDATE orders o SET order_status = 'ORDERED', placed = CURRENT_TIMESTAMP, tableid = ?, service_charge_rate = (SELECT service_charge_rate FROM venues v"
					+ " WHERE v.venueid = o.venueid), govt_tax_rate = (SELECT govt_tax_rate FROM venues v WHERE v.venueid = o.venueid) WHERE orderid = ?", r.get("tableid"), order);
			return new JSONArray();
		});

		// the daily report: totals of the orders placed by the user or at the user's venues, per day (per month with month=1, the month page;
		// monthly=1: the days of the month tarikh, a row picked there), newest first
		s.on("sc 81", r -> {
			boolean month = r.get("month").equals("1");
			String day = "FORMATDATETIME(DATEADD('MINUTE', " + (int) (r.dbl("gmt_offset") * 60) + ", o.placed), '" + (month ? "yyyy-MM" : "yyyy-MM-dd") + "')";
			JSONArray days = s.rows("SELECT * FROM (SELECT " + day + " AS tarikh, SUM(ROUND(" + TOTAL + " * 20) / 20) AS total FROM orders o JOIN venues v ON v.venueid = o.venueid"
					+ " WHERE o.order_status = 'ORDERED' AND (o.userid = ? OR v.user_id = ?) GROUP BY " + day + ") d WHERE (? = '' OR ? = 0 OR (? = 2 AND tarikh < ?) OR (? = 1 AND tarikh > ?))"
					+ " AND (? <> '1' OR LEFT(tarikh, 7) = LEFT(?, 7)) ORDER BY tarikh DESC LIMIT 31", r.num("userid"), r.num("userid"), r.get("tarikh"), r.num("mode"), r.num("mode"),
					r.get("tarikh"), r.num("mode"), r.get("tarikh"), r.get("monthly"), r.get("tarikh"));
			for (int i = 0; i < days.length(); i++) {
				JSONObject d = days.getJSONObject(i);
				java.time.LocalDate date = java.time.LocalDate.parse(month ? d.getString("tarikh") + "-01" : d.getString("tarikh"));
				d.put("disp_tarikh", date.format(java.time.format.DateTimeFormatter.ofPattern(month ? "MMMM yyyy" : "EEE, d MMM yyyy", Locale.US)))
						.put("new_total_amount", round(d.getDouble("total"), false));
			}
			return days;
		});
		// the visit report: each order of the user (at venueid, if given), newest first, paged on tarikh
		s.on("sc 80", r -> {
			JSONArray a = s.rows("SELECT o.orderid, o.venueid, v.name, o.order_status, v.currency, CAST(v.no_decimal_pre AS VARCHAR) AS no_decimal_pre,"
					+ " FORMATDATETIME(COALESCE(o.placed, o.created), 'yyyy-MM-dd HH:mm:ss') AS tarikh, " + TOTAL + " AS total FROM orders o JOIN venues v ON v.venueid = o.venueid"
					+ " WHERE o.order_status <> 'CANCELLED' AND (o.userid = ? OR v.user_id = ?) AND (? = 0 OR o.venueid = ?)"
					+ " AND (? <> 2 OR ? = '' OR COALESCE(o.placed, o.created) < PARSEDATETIME(?, 'yyyy-MM-dd HH:mm:ss'))"
					+ " ORDER BY COALESCE(o.placed, o.created) DESC LIMIT 20", r.num("userid"), r.num("userid"), r.num("venueid"), r.num("venueid"),
					r.num("mode"), r.get("tarikh"), r.get("tarikh"));
			for (int i = 0; i < a.length(); i++) {
				JSONObject o = a.getJSONObject(i);
				o.put("disp_tarikh", o.getString("tarikh")).put("new_total_amount", round(o.getDouble("total"), o.getString("no_decimal_pre").equals("1")));
				if (o.getString("order_status").equals("DRAFT"))
					o.put("orderid", "DRAFT");
			}
			return a;
		});
		// the e-wallet: the user's placed orders paid from it, oldest first, after the id seen; balance on the first page
		s.on("sc 158", r -> {
			JSONArray a = s.rows("SELECT o.orderid AS id, FORMATDATETIME(o.placed, 'yyyy-MM-dd HH:mm') AS trans_date, 'Order ' || o.orderid || ' at ' || v.name AS trans_desc,"
					+ " " + TOTAL + " AS total FROM orders o JOIN venues v ON v.venueid = o.venueid WHERE o.order_status = 'ORDERED' AND o.userid = ? AND o.orderid > ?"
					+ " ORDER BY o.orderid LIMIT 20", r.num("userid"), r.num("id"));
			JSONObject all = s.row("SELECT COALESCE(SUM(" + TOTAL + "), 0) AS spent FROM orders o WHERE o.order_status = 'ORDERED' AND o.userid = ?", r.num("userid"));
			for (int i = 0; i < a.length(); i++) {
				JSONObject o = a.getJSONObject(i);
				o.put("trans_value", String.format(Locale.US, "%.2f", -round(o.getDouble("total"), false)));
				if (i == 0 && r.num("id") == 0)
					o.put("balance", String.format(Locale.US, "%.2f", -round(all.getDouble("spent"), false)));
			}
			return a;
		});
	}

	// SQL: a menu's average rating and count (m = the menu)
	static final String RATING = "COALESCE((SELECT AVG(rating) FROM ratings WHERE menuid = m.menuid), 0) AS rating, (SELECT COUNT(*) FROM ratings WHERE menuid = m.menuid) AS total_rating";
	// SQL: the venue's currency and its printf format (v = the venue)
	static final String CURRENCY = "v.currency, CASE WHEN v.no_decimal_pre = 1 THEN '%.0f' ELSE '%.2f' END AS currency_format";
	// SQL: an order's total before rounding (o = the order)
	static final String TOTAL = "(SELECT COALESCE(SUM(quantity * price_unit), 0) FROM order_lines WHERE orderid = o.orderid) * (1 + (o.service_charge_rate + o.govt_tax_rate) / 100)";

	// SQL: the page after/before the cursor: mode 1 newer than it, 2 older
	static String page(long mode, long cursor, String col) {
		return mode == 1 && cursor > 0 ? " AND " + col + " > " + cursor : mode == 2 && cursor > 0 ? " AND " + col + " < " + cursor : "";
	}


	// to 5 sen as Malaysian cash is, or to whole units
	static double round(double v, boolean whole) {
		return whole ? Math.round(v) : Math.round(v * 20) / 20.0;
	}

	// a menu item created, changed or deleted (cafe 66, upload_menuitem.php); the picture kept, if any
	static long save(StandIn s, StandIn.Req r, String picture) throws Exception {
		long menu = r.num("menuid");
		if (menu > 0 && r.get("delete").equals("1"))
			s.update("UPDATE menus SET menu_status = 'DELETED' WHERE menuid = ?", menu);
		else if (menu > 0)
			s.update("UPDATE menus SET name = ?, price_unit = ?, def_quantity = ?, menu_category = ?, sub_category = ?, menu_desc = ?, share = ?,"
					+ " url_link = CASE WHEN ? = '' THEN url_link ELSE ? END WHERE menuid = ?", r.get("menuname"), r.dbl("price_unit"), r.dbl("def_quantity"),
					r.get("menu_type"), r.get("sub_category"), r.get("menu_desc"), r.num("share"), picture, picture, menu);
		else
			menu = s.insert("INSERT INTO menus (venueid, userid, name, price_unit, def_quantity, menu_category, sub_category, menu_desc, share, url_link)"
					+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", r.num("venueid"), r.num("userid"), r.get("menuname"), r.dbl("price_unit"), r.dbl("def_quantity"),
					r.get("menu_type"), r.get("sub_category"), r.get("menu_desc"), r.num("share"), picture);
		return menu;
	}

	// the order meant: a number, or DRAFT = the user's draft at the venue; 0 = none yet
	static long order(StandIn s, String orderid, long user, long venue) throws Exception {
		JSONObject o = orderid.equals("DRAFT") || orderid.isEmpty()
				? s.row("SELECT orderid FROM orders WHERE userid = ? AND venueid = ? AND order_status = 'DRAFT' ORDER BY orderid DESC LIMIT 1", user, venue)
				: s.row("SELECT orderid FROM orders WHERE orderid = ?", Long.parseLong(orderid.trim()));
		return o == null ? 0 : o.getLong("orderid");
	}

	// cmd 2: the order's summary with every field the order screen reads ("1"/"0" strings); an empty draft before the first line
	static JSONObject summary(StandIn s, long order, long venue, long user) throws Exception {
		JSONObject v = s.row("SELECT currency, service_charge_rate, govt_tax_rate, no_decimal_pre FROM venues WHERE venueid = ?", venue);
		JSONObject o = order == 0 ? null : s.row("SELECT o.tableid, o.order_status, o.service_charge_rate, o.govt_tax_rate,"
				+ " (SELECT COALESCE(SUM(quantity * price_unit), 0) FROM order_lines WHERE orderid = o.orderid) AS sub_total,"
				+ " (SELECT COUNT(*) FROM order_lines WHERE orderid = o.orderid) AS total_menu FROM orders o WHERE orderid = ?", order);
		String status = o == null ? "DRAFT" : o.getString("order_status");
		// a draft's charges are the venue's of now
		double sc = status.equals("DRAFT") ? v.getDouble("service_charge_rate") : o.getDouble("service_charge_rate");
		double gt = status.equals("DRAFT") ? v.getDouble("govt_tax_rate") : o.getDouble("govt_tax_rate");
		double sub = o == null ? 0 : o.getDouble("sub_total");
		boolean whole = v.getLong("no_decimal_pre") == 1;
		double raw = sub + sub * sc / 100 + sub * gt / 100, total = round(raw, whole);
		return new JSONObject().put("cmd", 2).put("tableid", o == null ? "" : o.getString("tableid")).put("lock_change", status.equals("DRAFT") ? "0" : "1")
				.put("order_flow_ready", s.row("SELECT 1 FROM menus WHERE venueid = ?", venue) == null ? "0" : "1")
				.put("total_menu", o == null ? 0 : o.getLong("total_menu")).put("admin", Venues.admin(s, user, venue) ? "1" : "0")
				.put("edit_disabled", status.equals("DRAFT") || status.equals("ORDERED") ? "0" : "1").put("order_status", status).put("lock_charge_update", "1")
				.put("currency", v.getString("currency")).put("no_decimal_pre", whole ? "1" : "0").put("sub_total", sub).put("service_charge", sub * sc / 100)
				.put("govt_tax", sub * gt / 100).put("rounding_value", total - raw).put("total_amount", total).put("service_charge_rate", sc).put("govt_tax_rate", gt);
	}

	// cmd 3: the order's lines (def_quantity = the quantity ordered)
	static JSONArray lines(StandIn s, long order, long user) throws Exception {
		return Accounts.urls(s, s.rows("SELECT 3 AS cmd, l.id, l.menuid, m.venueid, m.name, m.menu_desc, m.menu_category, m.sub_category, m.share, m.menu_status, l.price_unit,"
				+ " l.quantity AS def_quantity, m.url_link, " + RATING + ", COALESCE((SELECT rating FROM ratings WHERE menuid = m.menuid AND userid = ?), 0) AS myrating,"
				+ " '' AS comment, l.notes, l.take_away FROM order_lines l JOIN menus m ON m.menuid = l.menuid WHERE l.orderid = ? ORDER BY l.id", user, order), "url_link");
	}

	// GetMenu's levels: VENUE/VENUELIST venues near, VENUEITEM the venue, MENU its menu categories, MENUITEM its items (of menucat), EVENT/EVENTITEM its events;
	// search=1 filters names by param; paged on id (mode 1 newer, 2 older)
	static JSONArray directory(StandIn s, StandIn.Req r) throws Exception {
		String sub = r.get("subcategory"), like = "%" + (r.get("search").equals("1") ? r.get("param") : "") + "%";
		long venue = r.num("venueid"), user = r.num("userid");
		if (sub.startsWith("VENUE")) {
			String item = sub.equals("VENUEITEM") && venue > 0 ? "VENUEITEM" : "VENUELIST";
			JSONArray a = s.rows("SELECT '" + item + "' AS subcategory, venueid AS id, venueid, user_id AS userid, name, venue_desc, venue_type, venue_type_id, venue_status,"
					+ " public_status, city, locality, lat, lng, url_link, " + Accounts.miles(r.dbl("lat"), r.dbl("lng")) + " AS distance,"
					+ " CASE WHEN user_id = ? THEN 1 ELSE 0 END AS \"ADMIN\", EXISTS (SELECT 1 FROM bookmarks b WHERE b.venueid = v.venueid AND b.userid = ?) AS follow,"
					+ " COALESCE((SELECT member_status FROM members m WHERE m.venueid = v.venueid AND m.userid = ?), 0) AS ahli_type, 'bravivex' AS data_source,"
					+ " CASE WHEN EXISTS (SELECT 1 FROM menus WHERE venueid = v.venueid) THEN '1' ELSE '0' END AS order_flow_ready"
					+ " FROM venues v WHERE venue_status = 'ACTIVE' AND (public_status = 'PUBLIC' OR user_id = ?) AND LOWER(name) LIKE LOWER(?)"
					+ (item.equals("VENUEITEM") ? " AND venueid = " + venue : "") + page(r.num("mode"), r.num("id"), "venueid") + " ORDER BY distance LIMIT 20",
					user, user, user, user, like);
			for (int i = 0; i < a.length(); i++)
				a.getJSONObject(i).put("follow", a.getJSONObject(i).getBoolean("follow") ? 1 : 0);
			return Accounts.urls(s, a, "url_link");
		}
		if (sub.equals("MENU") || sub.equals("MENUSUB"))
			return s.rows("SELECT 'MENU' AS subcategory, MIN(menuid) AS id, menu_category AS name, menu_category AS displayname, COUNT(*) AS total_rating, ? AS venueid, '' AS url_link2"
					+ " FROM menus WHERE venueid = ? AND menu_status = 'ACTIVE' GROUP BY menu_category ORDER BY menu_category", venue, venue);
		if (sub.equals("MENUITEM"))
			return Accounts.urls(s, s.rows("SELECT 'MENUITEM' AS subcategory, m.menuid AS id, m.menuid, m.venueid, m.userid, m.name, COALESCE(u.nickname, 'null') AS displayname,"
					+ " m.menu_category, m.menu_desc, m.price_unit, m.def_quantity, m.sub_category, m.share, m.url_link AS url_link2,"
					+ " COALESCE((SELECT AVG(rating) FROM ratings WHERE menuid = m.menuid), 0) AS rating_value, (SELECT COUNT(*) FROM ratings WHERE menuid = m.menuid) AS total_rating"
					+ " FROM menus m LEFT JOIN users u ON u.id = m.userid WHERE m.venueid = ? AND m.menu_status = 'ACTIVE' AND (? = '' OR m.menu_category = ?)"
					+ " AND LOWER(m.name) LIKE LOWER(?)" + page(r.num("mode"), r.num("id"), "m.menuid") + " ORDER BY m.menuid DESC LIMIT 20",
					venue, r.get("menucat"), r.get("menucat"), like), "url_link2");
		if (sub.startsWith("EVENT"))
			return Accounts.urls(s, s.rows("SELECT 'EVENTITEM' AS subcategory, eventid AS id, eventid, venueid, userid, event_name, event_desc, duration, speakers,"
					+ " FORMATDATETIME(start_date, 'yyyy-MM-dd HH:mm:ss') AS start_date, 0 AS share, url_link AS url_link2, 0 AS rating_value, 0 AS total_rating"
					+ " FROM events WHERE venueid = ? AND event_status <> 'DELETED' AND LOWER(event_name) LIKE LOWER(?)" + page(r.num("mode"), r.num("id"), "eventid")
					+ " ORDER BY eventid DESC LIMIT 20", venue, like), "url_link2");
		return new JSONArray();
	}
}
