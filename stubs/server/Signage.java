// Stand-in back end (see StandIn): the signage display's venue, sync and LAN calls, the venue's signage settings.
// The display's LAN server (http://<queue_svr_ip>/actif/...) is this stand-in too; its TCP queue server is QueueServer.
package server;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

class Signage {

	static void register(StandIn s) throws Exception {
		// a venue's signage settings (SignageOptionActivity sc 112/113, SignageConfigActivity sc 164)
		s.sql("CREATE TABLE IF NOT EXISTS signage (venueid BIGINT PRIMARY KEY, solat_time INT DEFAULT 1, hour_format INT DEFAULT 0, am_pm INT DEFAULT 0,"
				+ " monitor_on_off INT DEFAULT 0, scroll_text VARCHAR DEFAULT '', solat_param_1 VARCHAR DEFAULT '10-10-10', solat_param_2 VARCHAR DEFAULT '10-10-10',"
				+ " solat_param_3 VARCHAR DEFAULT '10-10-10', solat_param_4 VARCHAR DEFAULT '10-10-10', solat_param_5 VARCHAR DEFAULT '10-10-10',"
				+ " solat_param_6 VARCHAR DEFAULT '10-10-10', imsak_enable INT DEFAULT 1, dhuha_enable INT DEFAULT 1, format_12 INT DEFAULT 0, language VARCHAR DEFAULT '',"
				+ " clock_theme VARCHAR DEFAULT '', clock_image VARCHAR DEFAULT '', queue_display_mode INT DEFAULT 0)");
		// the displays that asked for a venue (login_id is the display's id on the queue server)
		s.sql("CREATE TABLE IF NOT EXISTS displays (id IDENTITY, deviceid VARCHAR UNIQUE, venueid BIGINT, userid VARCHAR, app_version VARCHAR, model VARCHAR DEFAULT '',"
				+ " last_sync TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
		s.sql("CREATE TABLE IF NOT EXISTS queue_tickets (id IDENTITY, deviceid VARCHAR, terminal_id VARCHAR, service VARCHAR, phoneno VARCHAR, created TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");

		// actif 6: the display's variant (app_version, deviceid) is its venue configuration; the app's goes on to Accounts
		StandIn.Call venue = s.call("actif 6");
		s.on("actif 6", r -> r.p.containsKey("app_version") ? display(s, r) : venue == null ? null : venue.answer(r));

		// the display's venue picker (xlib SignageProfile): the venues the user administers or bookmarked
		s.on("sc 56", r -> {
			long user = r.num("userid");
			String cmp = r.num("mode") == 1 ? ">" : "<";
			long cursor = r.num("id") == 0 ? Long.MAX_VALUE : r.num("id");
			if (r.num("mode") == 1 && r.num("id") == 0)
				return new JSONArray();
			JSONArray a = s.rows("SELECT venueid AS id, venueid, name, venue_desc, venue_type, venue_type_id, venue_status, public_status, city, locality, lat, lng,"
					+ Accounts.km(r.dbl("lat"), r.dbl("lng")) + " AS distance, url_link, backgnd_url,"
					+ " COALESCE((SELECT member_status FROM members m WHERE m.venueid = v.venueid AND m.userid = ?), CASE WHEN v.user_id = ? THEN 2 ELSE 0 END) AS member_status,"
					+ " (SELECT COUNT(*) FROM members m WHERE m.venueid = v.venueid AND m.member_status = 2) AS administered, (SELECT user_level FROM users WHERE id = ?) AS user_level, require_contact,"
					+ " EXISTS (SELECT 1 FROM bookmarks b WHERE b.venueid = v.venueid AND b.userid = ?) AS isbookmark"
					+ " FROM venues v WHERE venue_status = 'ACTIVE' AND venueid " + cmp + " ? AND (user_id = ? OR venueid IN (SELECT venueid FROM bookmarks WHERE userid = ?)"
					+ " OR venueid IN (SELECT venueid FROM members WHERE userid = ? AND member_status IN (2, 4))) ORDER BY venueid DESC LIMIT 20",
					user, user, user, user, cursor, user, user, user);
			for (int i = 0; i < a.length(); i++) {
				JSONObject o = a.getJSONObject(i);
				o.put("url_link", s.url(o.getString("url_link"))).put("backgnd_url", s.url(o.getString("backgnd_url")));
			}
			return a;
		});

		// SignageOptionActivity: the settings (112) and one setting changed (113)
		s.on("sc 112", r -> new JSONArray().put(settings(s, r.num("venueid"))));
		s.on("sc 113", r -> {
			long v = r.num("venueid");
			settings(s, v);
			int func = (int) r.num("func_id");
			String[] col = {"", "solat_time", "hour_format", "am_pm", "monitor_on_off"};
			if (func >= 1 && func <= 4)
				s.update("UPDATE signage SET " + col[func] + " = ? WHERE venueid = ?", (int) r.num("enabled"), v);
			else if (func == 5)
				s.update("UPDATE signage SET scroll_text = ? WHERE venueid = ?", r.get("scroll_text"), v);
			else if (func == 6 && r.num("param_id") >= 1 && r.num("param_id") <= 6)
				s.update("UPDATE signage SET solat_param_" + r.num("param_id") + " = ? WHERE venueid = ?", r.get("solat_param"), v);
			return new JSONArray().put(settings(s, v).put("func_id", func));
		});

		// SignageConfigActivity's switches (cmd_id 3000-3004), the clock theme (100) and its image (101, multipart)
		s.on("sc 164", r -> {
			long v = r.num("venueid");
			settings(s, v);
			String value = r.get("meta_value").isEmpty() ? "" : r.b64("meta_value");
			switch ((int) r.num("cmd_id")) {
				case 3000: s.update("UPDATE signage SET imsak_enable = ? WHERE venueid = ?", value, v); break;
				case 3001: s.update("UPDATE signage SET dhuha_enable = ? WHERE venueid = ?", value, v); break;
				case 3002: s.update("UPDATE signage SET monitor_on_off = ? WHERE venueid = ?", value, v); break;
				case 3003: s.update("UPDATE signage SET language = ? WHERE venueid = ?", value, v); break;
				case 3004: s.update("UPDATE signage SET format_12 = ?, hour_format = ? WHERE venueid = ?", value, "1".equals(value) ? 0 : 1, v); break;
				case 100: s.update("UPDATE signage SET clock_theme = ? WHERE venueid = ?", value, v); break;
				case 101: s.update("UPDATE signage SET clock_image = ? WHERE venueid = ?", s.keep(r, "clock"), v); break;
				default: break;
			}
			return new JSONArray();
		});

		// the venue's prayer-screen images: sc 6 (SignageView), sc/actif 133 per prayer (solat_type); the app uploads none, so
		// the venue alone (no X / X_fileloc)
		s.on("sc 6", r -> s.rows("SELECT venueid, name FROM venues WHERE venueid = ?", r.num("venue_id")));
		StandIn.Call param = r -> s.rows("SELECT venueid, name, ? AS solat_type FROM venues WHERE venueid = ?", r.get("solat_type"), r.num("venue_id"));
		s.on("sc 133", param);
		s.on("actif 133", param);

		// the display's content since sync_date (actif 161, its device recorded): the venue's promotions, as Clinic answers
		// PromotionActivity's sc 161 (the venue's events with a poster)
		StandIn.Call promotions = s.call("sc 161");
		s.on("actif 161", r -> {
			s.update("UPDATE displays SET last_sync = CURRENT_TIMESTAMP, model = ? WHERE deviceid = ?", r.get("model"), r.get("deviceid"));
			return content(s, r, promotions);
		});

		// LAN: plugin data (4000: 500 the venue's events; no other plugin's data is stored), files (4001 subid 40 and /actif/<file>), ward beds (2601) and the
		// queue display's profile (2600), queue tickets
		s.on("actif 4000", r -> {
			if (r.num("subid") != 500)
				return new JSONArray();
			StandIn.Req q = new StandIn.Req();
			q.p.putAll(r.p);
			q.p.put("sync_date", r.get("last_sync"));
			JSONArray a = content(s, q, promotions);
			for (int i = 0; i < a.length(); i++) {
				File kept = new File(s.dir, "files/" + a.getJSONObject(i).getString("url_link"));
				a.getJSONObject(i).put("size", kept.isFile() ? kept.length() : 0);
			}
			return a;
		});
		s.on("actif 4001", r -> new File(s.dir, "files/" + r.get("file").replaceFirst("^/+", "")));
		s.on("actif/", r -> new File(s.dir, "files/" + r.path.substring("actif/".length())));
		s.on("actif 2601", r -> new JSONArray());
		s.on("actif 2600", r -> new JSONArray());
		s.on("actif/actif_queue.php", r -> {
			s.insert("INSERT INTO queue_tickets (deviceid, terminal_id, service, phoneno) VALUES (?, ?, ?, ?)", r.get("deviceid"), r.get("terminal_id"), r.get("service"), r.get("phoneno"));
			return new JSONArray();
		});
	}

	// the venue's settings row, made with the defaults on first use
	static JSONObject settings(StandIn s, long venueid) throws Exception {
		s.update("MERGE INTO signage (venueid) KEY (venueid) VALUES (?)", venueid);
		return s.row("SELECT * FROM signage WHERE venueid = ?", venueid);
	}

	// the display's venue configuration: the venue, its settings, its zone (Zones' sc 82 for the venue's place) and this stand-in as
	// its LAN server; the display is recorded
	static JSONArray display(StandIn s, StandIn.Req r) throws Exception {
		long v = r.num("venue_id");
		JSONObject o = s.row("SELECT venueid, name, venue_desc, city, locality, lat, lng, url_link FROM venues WHERE venueid = ?", v);
		if (o == null)
			return new JSONArray();
		JSONObject set = settings(s, v);
		s.update("MERGE INTO displays (deviceid, venueid, userid, app_version) KEY (deviceid) VALUES (?, ?, ?, ?)", r.get("deviceid"), v, r.get("userid"), r.get("app_version"));
		JSONObject d = s.row("SELECT id FROM displays WHERE deviceid = ?", r.get("deviceid"));
		o.put("url_link", s.url(o.getString("url_link")));
		for (String k : new String[] {"solat_time", "hour_format", "am_pm", "monitor_on_off", "scroll_text", "queue_display_mode", "language"})
			o.put(k, set.get(k));
		return new JSONArray().put(o.put("solat_zone", zone(s, o.optDouble("lat", 0), o.optDouble("lng", 0)))
				.put("queue_svr_ip", "127.0.0.1").put("login_id", "display" + d.getLong("id")).put("enable_auto_start", 1)
				.put("imp_dates", new JSONArray()).put("disable_content", 0).put("mute_voice", 0).put("printer_display_mode", 0)
				.put("doctor_listing", s.row("SELECT COUNT(*) AS n FROM doctors WHERE venueid = ?", v).getInt("n") > 0 ? 1 : 0));
	}

	// the prayer zone of a place, as Zones answers sc 82 ("" without it)
	static String zone(StandIn s, double lat, double lng) throws Exception {
		StandIn.Call z = s.call("sc 82");
		if (z == null)
			return "";
		StandIn.Req q = new StandIn.Req();
		q.path = "apps/sc_functions.php";
		q.p.put("function_id", "82");
		q.p.put("lat", String.valueOf(lat));
		q.p.put("lng", String.valueOf(lng));
		q.p.put("countrycode", "MY");
		Object a = z.answer(q);
		return a instanceof JSONArray && ((JSONArray) a).length() > 0 ? ((JSONArray) a).getJSONObject(0).optString("areacode") : "";
	}

	// the venue's promotions changed since sync_date as the display reads them, from Clinic's sc 161 (none without it), with
	// their events' dates (Events)
	static JSONArray content(StandIn s, StandIn.Req r, StandIn.Call promotions) throws Exception {
		StandIn.Req q = new StandIn.Req();
		q.path = "apps/sc_functions.php";
		q.p.put("function_id", "161");
		q.p.put("venueid", r.get("venueid"));
		q.p.put("sync_date", r.get("sync_date"));
		q.p.put("promote", "1");
		Object got = promotions == null ? null : promotions.answer(q);
		// sc 161 goes by the day: the display's sync_date is the last item's time, so only the later ones are new to it
		String since = r.get("sync_date").length() == 10 ? r.get("sync_date") + " 00:00:00" : r.get("sync_date");
		JSONArray a = new JSONArray();
		for (int i = 0; got instanceof JSONArray && i < ((JSONArray) got).length(); i++)
			if (((JSONArray) got).getJSONObject(i).optString("last_sync").compareTo(since) > 0)
				a.put(((JSONArray) got).getJSONObject(i));
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i), when = s.row("SELECT start_date, end_date FROM events WHERE eventid = ?", o.optLong("id"));
			if (when != null)
				o.put("start_date", when.get("start_date")).put("end_date", when.get("end_date"));
			o.put("eventid", o.opt("id")).put("venueid", r.get("venueid")).put("event_category", "promotion").put("fileloc", "/" + o.optString("url_link"))
					.put("file_type", "image").put("count", a.length()).put("start_active_day", 1).put("end_active_day", 7).put("package", "0");
		}
		return a;
	}
}
