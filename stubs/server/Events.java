// Stand-in back end (see StandIn): events, banners and speakers.
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class Events {

	static void register(StandIn s) throws Exception {
		// event_status ACTIVE, INACTIVE, DRAFT or DELETED; speakers: the speakers' names as the event dialog takes them (comma separated)
		s.sql("CREATE TABLE IF NOT EXISTS events (eventid IDENTITY, venueid BIGINT, userid BIGINT, event_name VARCHAR, event_desc VARCHAR DEFAULT '', speakers VARCHAR DEFAULT '',"
				+ " duration INT DEFAULT 60, start_date TIMESTAMP, end_date TIMESTAMP, event_status VARCHAR DEFAULT 'ACTIVE', url_link VARCHAR DEFAULT '',"
				+ " created TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
		s.sql("CREATE TABLE IF NOT EXISTS speakers (id IDENTITY, venueid BIGINT, userid BIGINT, speaker_name VARCHAR, details VARCHAR DEFAULT '', category VARCHAR DEFAULT '',"
				+ " speaker_status VARCHAR DEFAULT 'PRIVATE', url_link VARCHAR DEFAULT '', created TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");

		// events and speakers by name (FinderProfile: actif, paged by idd; ManageUserView: sc, by id): events at the venues
		// the user may see, the public speakers and the user's own
		for (String key : new String[] {"actif 65", "sc 65"})
			s.on(key, r -> Accounts.urls(s, s.rows("SELECT e.eventid AS id, e.eventid, e.venueid, e.event_name, e.event_desc, e.url_link, v.name AS cafe_name,"
					+ " v.url_link AS cafe_url_link, " + Accounts.km(r.dbl("lat"), r.dbl("lng")) + " AS distance FROM events e JOIN venues v ON v.venueid = e.venueid"
					+ " WHERE e.event_status = 'ACTIVE' AND LOWER(e.event_name) LIKE ?" + Venues.seen(r.num("userid"))
					+ Menus.page(r.num("mode"), r.num(key.startsWith("actif") ? "idd" : "id"), "e.eventid") + " ORDER BY e.eventid DESC LIMIT 20",
					"%" + r.get("txt").trim().toLowerCase() + "%"), "url_link", "cafe_url_link"));
		for (String key : new String[] {"actif 117", "sc 117"})
			s.on(key, r -> Accounts.urls(s, s.rows("SELECT id, speaker_name, details, category AS speaker_expertise, url_link, CAST(userid AS VARCHAR) AS entered_by FROM speakers"
					+ " WHERE LOWER(speaker_name) LIKE ? AND (speaker_status = 'PUBLIC' OR userid = ?)" + Menus.page(r.num("mode"), r.num(key.startsWith("actif") ? "idd" : "id"), "id")
					+ " ORDER BY id DESC LIMIT 20", "%" + r.get("txt").trim().toLowerCase() + "%", r.num("userid")), "url_link"));

		// the venue profile (Venues) and the nearby venues (Accounts) with their events' counts: ongoing, to come, all
		for (String key : new String[] {"actif 6", "actif 20004"}) {
			StandIn.Call venues = s.call(key);
			s.on(key, r -> {
				JSONArray a = (JSONArray) venues.answer(r);
				for (int i = 0; i < a.length(); i++) {
					JSONObject o = a.getJSONObject(i), e = s.row("SELECT COUNT(*) AS events, COUNT(CASE WHEN start_date <= CURRENT_TIMESTAMP AND end_date >= CURRENT_TIMESTAMP"
							+ " THEN 1 END) AS ongoing_event, COUNT(CASE WHEN start_date > CURRENT_TIMESTAMP THEN 1 END) AS future_event FROM events"
							+ " WHERE venueid = ? AND event_status = 'ACTIVE'", o.getLong("venueid"));
					for (java.util.Iterator<String> it = e.keys(); it.hasNext(); ) {
						String k = it.next();
						o.put(k, e.get(k));
					}
				}
				return a;
			});
		}

		// create / edit an event (EventItemFragment: duration in minutes); answer: its eventid
		StandIn.Call save = r -> {
			long event = r.num("eventid");
			String start = date(r.get("start_date"));
			if (event > 0 && r.get("delete").equals("1"))
				s.update("UPDATE events SET event_status = 'DELETED' WHERE eventid = ?", event);
			else if (event > 0)
				s.update("UPDATE events SET event_name = ?, event_desc = ?, speakers = ?, duration = ?, start_date = ?, end_date = DATEADD('MINUTE', ?, CAST(? AS TIMESTAMP))"
						+ " WHERE eventid = ?", r.get("event_name"), r.get("event_desc"), r.get("speakers"), r.num("duration"), start, r.num("duration"), start, event);
			else
				event = s.insert("INSERT INTO events (venueid, userid, event_name, event_desc, speakers, duration, start_date, end_date)"
						+ " VALUES (?, ?, ?, ?, ?, ?, ?, DATEADD('MINUTE', ?, CAST(? AS TIMESTAMP)))", r.num("venueid"), r.num("userid"), r.get("event_name"),
						r.get("event_desc"), r.get("speakers"), r.num("duration"), start, r.num("duration"), start);
			return new JSONArray().put(new JSONObject().put("eventid", String.valueOf(event)));
		};
		s.on("sc 32", save);
		// an event with its poster (CreateEventActivity), multipart; the answer is not read
		s.on("apps/upload_menuitem.php", r -> {
			String poster = s.keep(r, "events");
			long event = r.num("eventid");
			if (event > 0)
				s.update("UPDATE events SET event_name = ?, event_desc = ?, start_date = ?, end_date = ?, url_link = CASE WHEN ? = '' THEN url_link ELSE ? END,"
						+ " event_status = CASE WHEN ? = '1' THEN 'DELETED' ELSE event_status END WHERE eventid = ?", r.get("event_name"), r.get("event_desc"),
						date(r.get("start_date")), date(r.get("end_date")), poster, poster, r.get("delete"), event);
			else
				event = s.insert("INSERT INTO events (venueid, userid, event_name, event_desc, start_date, end_date, duration, url_link) VALUES (?, ?, ?, ?, ?, ?,"
						+ " DATEDIFF('MINUTE', CAST(? AS TIMESTAMP), CAST(? AS TIMESTAMP)), ?)", r.num("venueid"), r.num("userid"), r.get("event_name"), r.get("event_desc"),
						date(r.get("start_date")), date(r.get("end_date")), date(r.get("start_date")), date(r.get("end_date")), poster);
			return new JSONArray().put(new JSONObject().put("eventid", String.valueOf(event)));
		});

		// a venue's events of a month (year, month), drawn from event_location
		s.on("actif 300", r -> drawn(s, s.rows(select(r.dbl("lat"), r.dbl("lng")) + " WHERE e.venueid = ? AND e.event_status = 'ACTIVE' AND YEAR(e.start_date) = ?"
				+ " AND MONTH(e.start_date) = ? ORDER BY e.start_date", r.num("venueid"), r.num("year"), r.num("month"))));
		// the venue's banners: its events with a poster that have not ended
		s.on("actif 304", r -> drawn(s, s.rows(select(r.dbl("lat"), r.dbl("lng")) + " WHERE e.venueid = ? AND e.event_status = 'ACTIVE' AND e.url_link <> ''"
				+ " AND e.end_date >= CURRENT_TIMESTAMP ORDER BY e.start_date", r.num("venueid"))));
		// an event with its venue
		s.on("sc 27", r -> Accounts.urls(s, s.rows("SELECT e.eventid, e.venueid, e.userid, e.event_name, e.event_desc, e.url_link, e.speakers,"
				+ " FORMATDATETIME(e.start_date, 'yyyy-MM-dd HH:mm:ss') AS start_date, FORMATDATETIME(e.end_date, 'yyyy-MM-dd HH:mm:ss') AS end_date, v.name AS cafe_name,"
				+ " v.city AS cafe_city, v.locality AS cafe_locality, v.url_link AS cafe_url_link, v.venue_status, v.lat AS vlat, v.lng AS vlng, "
				+ Accounts.km(r.dbl("lat"), r.dbl("lng")).replace("(lat)", "(v.lat)").replace("(lng)", "(v.lng)") + " AS distance"
				+ " FROM events e JOIN venues v ON v.venueid = e.venueid WHERE e.eventid = ?", r.num("eventid")), "url_link", "cafe_url_link"));

		// EventList's tabs, paged on id: 114 not ended yet, 105/106 ended, 115/107 inactive, 116 drafts; date = the device's now
		String[][] tabs = {{"114", "e.event_status = 'ACTIVE' AND e.end_date >= CAST(? AS TIMESTAMP)"}, {"105", "e.event_status = 'ACTIVE' AND e.end_date < CAST(? AS TIMESTAMP)"},
				{"106", "e.event_status = 'ACTIVE' AND e.end_date < CAST(? AS TIMESTAMP)"}, {"115", "e.event_status = 'INACTIVE' AND CAST(? AS TIMESTAMP) IS NOT NULL"},
				{"107", "e.event_status = 'INACTIVE' AND CAST(? AS TIMESTAMP) IS NOT NULL"}, {"116", "e.event_status = 'DRAFT' AND CAST(? AS TIMESTAMP) IS NOT NULL"}};
		for (String[] tab : tabs)
			s.on("sc " + tab[0], r -> {
				JSONArray a = Accounts.urls(s, s.rows("SELECT e.eventid AS id, e.eventid, e.venueid, e.event_name, e.event_desc, 'null' AS align, e.speakers, e.event_status,"
						+ " FORMATDATETIME(e.start_date, 'yyyy-MM-dd HH:mm:ss') AS start_date, FORMATDATETIME(e.end_date, 'yyyy-MM-dd HH:mm:ss') AS end_date,"
						+ " v.name AS location_name, CASE WHEN e.url_link = '' THEN '' ELSE 'image' END AS file_type, e.url_link, v.backgnd_url"
						+ " FROM events e JOIN venues v ON v.venueid = e.venueid WHERE e.venueid = ? AND " + tab[1] + Menus.page(r.num("mode"), r.num("id"), "e.eventid")
						+ " ORDER BY e.eventid DESC LIMIT 20", r.num("venueid"), date(r.get("date").isEmpty() ? "1970-01-01 00:00:00" : r.get("date"))), "url_link", "backgnd_url");
				for (int i = 0; i < a.length(); i++) {
					JSONArray list = new JSONArray();
					for (JSONObject sp : speakers(s, a.getJSONObject(i).getLong("venueid"), a.getJSONObject(i).getString("speakers")))
						list.put(new JSONObject().put("url_link", s.url(sp.getString("url_link"))).put("speaker_name", sp.getString("speaker_name")));
					a.getJSONObject(i).put("speaker_list", list);
				}
				return a;
			});

		// create / edit a speaker, with a photo (multipart) or without
		s.on("sc 120", r -> {
			String photo = s.keep(r, "speakers");
			long id = r.num("id");
			if (id > 0)
				s.update("UPDATE speakers SET speaker_name = ?, details = ?, category = ?, speaker_status = ?, url_link = CASE WHEN ? = '' THEN url_link ELSE ? END WHERE id = ?",
						r.get("speaker_name"), r.get("speaker_detail"), r.get("category"), r.get("speaker_status"), photo, photo, id);
			else
				id = s.insert("INSERT INTO speakers (venueid, userid, speaker_name, details, category, speaker_status, url_link) VALUES (?, ?, ?, ?, ?, ?, ?)",
						r.num("venueid"), r.num("userid"), r.get("speaker_name"), r.get("speaker_detail"), r.get("category"), r.get("speaker_status"), photo);
			return new JSONArray().put(new JSONObject().put("id", id));
		});
		// a speaker
		s.on("sc 153", r -> Accounts.urls(s, s.rows("SELECT id, speaker_name, details, url_link, category, speaker_status FROM speakers WHERE id = ?", r.num("id")), "url_link"));
	}

	// SQL: the events of actif 300/304 with their venue and its distance from (lat, lng)
	static String select(double lat, double lng) {
		return "SELECT e.eventid AS id, e.eventid, e.venueid, e.event_name, e.event_desc, e.speakers, e.url_link, 'ONCE' AS frequence_type,"
			+ " FORMATDATETIME(e.start_date, 'yyyy-MM-dd HH:mm:ss') AS start_date, FORMATDATETIME(e.end_date, 'yyyy-MM-dd HH:mm:ss') AS end_date,"
			+ " v.name AS venue_name, v.venue_type_id, v.public_status, v.backgnd_url,"
			+ " " + Accounts.km(lat, lng).replace("(lat)", "(v.lat)").replace("(lng)", "(v.lng)") + " AS distance FROM events e JOIN venues v ON v.venueid = e.venueid";
	}

	// each event's event_location, PHP-serialized as DrawEvent reads it: back_gnd_link (the poster, else the venue's background),
	// the date and time, the speakers with their photos
	static JSONArray drawn(StandIn s, JSONArray a) throws Exception {
		for (int i = 0; i < a.length(); i++) {
			JSONObject e = a.getJSONObject(i);
			java.time.LocalDateTime start = java.time.LocalDateTime.parse(e.getString("start_date").replace(' ', 'T'));
			Map<String, Object> loc = new LinkedHashMap<>();
			String back = e.getString("url_link").isEmpty() ? e.getString("backgnd_url") : e.getString("url_link");
			loc.put("back_gnd_link", back.isEmpty() || back.startsWith("http") ? back : s.url(back));
			loc.put("event_date", e.getString("start_date"));
			loc.put("tarikh", start.format(java.time.format.DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.US)));
			loc.put("hari", start.format(java.time.format.DateTimeFormatter.ofPattern("EEEE", Locale.US)));
			loc.put("masa", start.format(java.time.format.DateTimeFormatter.ofPattern("h:mm a", Locale.US)));
			loc.put("week_of_month", String.valueOf((start.getDayOfMonth() - 1) / 7 + 1));
			loc.put("cancel", "0");
			loc.put("cancel_text", "");
			List<Object> list = new ArrayList<>();
			for (JSONObject sp : speakers(s, e.getLong("venueid"), e.getString("speakers"))) {
				Map<String, Object> m = new LinkedHashMap<>();
				m.put("speaker_name", sp.getString("speaker_name"));
				if (!sp.getString("url_link").isEmpty()) {
					m.put("link", s.url(sp.getString("url_link")));
					m.put("fileloc", sp.getString("url_link"));
				}
				list.add(m);
			}
			loc.put("speakers", list);
			e.put("event_location", StandIn.ser(loc)).put("distance", String.format(Locale.US, "%.3f", e.getDouble("distance")));
		}
		return a;
	}

	// the event's speakers: its names matched with the speakers stored at the venue (a name not stored stays a name)
	static List<JSONObject> speakers(StandIn s, long venue, String names) throws Exception {
		List<JSONObject> out = new ArrayList<>();
		for (String n : names.split(",")) {
			if (n.trim().isEmpty())
				continue;
			JSONObject sp = s.row("SELECT speaker_name, url_link FROM speakers WHERE LOWER(speaker_name) = LOWER(?) ORDER BY venueid = ? DESC, id DESC LIMIT 1", n.trim(), venue);
			out.add(sp != null ? sp : new JSONObject().put("speaker_name", n.trim()).put("url_link", ""));
		}
		return out;
	}

	// "Y-M-D H:M:S" as the app writes it (fields may lack their leading zero)
	static String date(String d) {
		String[] p = d.trim().split("[- :]");
		if (p.length < 3)
			return null;
		return String.format("%04d-%02d-%02d %02d:%02d:%02d", Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]), p.length > 3 ? Integer.parseInt(p[3]) : 0,
				p.length > 4 ? Integer.parseInt(p[4]) : 0, p.length > 5 ? Integer.parseInt(p[5]) : 0);
	}
}
