// Stand-in back end (see StandIn): users, devices, venues and the user's relations to them (bookmarks,
// memberships, follows), notifications, and the calls of the Actif home screen.
package server;

import org.json.JSONArray;
import org.json.JSONObject;

class Accounts {

	static void register(StandIn s) throws Exception {
		s.sql("CREATE TABLE IF NOT EXISTS users (id IDENTITY, user_login VARCHAR, user_pass VARCHAR, user_email VARCHAR, fb_id VARCHAR,"
				+ " nickname VARCHAR DEFAULT '', user_motto VARCHAR DEFAULT '', profile_url VARCHAR DEFAULT '', profile_backgnd_url VARCHAR DEFAULT '',"
				+ " user_level INT DEFAULT 0, user_mode INT DEFAULT 0, phoneno VARCHAR DEFAULT '', icnum VARCHAR DEFAULT '', registered TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
		s.sql("CREATE TABLE IF NOT EXISTS devices (deviceid VARCHAR PRIMARY KEY, userid VARCHAR, regid VARCHAR, appid VARCHAR, dev_model VARCHAR,"
				+ " version_name VARCHAR, updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
		s.sql("CREATE TABLE IF NOT EXISTS venues (venueid IDENTITY, user_id BIGINT, name VARCHAR, venue_desc VARCHAR DEFAULT '', venue_type VARCHAR DEFAULT '',"
				+ " venue_type_id INT DEFAULT 0, venue_status VARCHAR DEFAULT 'ACTIVE', public_status VARCHAR DEFAULT 'PRIVATE', city VARCHAR DEFAULT '',"
				+ " locality VARCHAR DEFAULT '', lat DOUBLE, lng DOUBLE, url_link VARCHAR DEFAULT '', backgnd_url VARCHAR DEFAULT '', created TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
		s.sql("CREATE TABLE IF NOT EXISTS bookmarks (userid BIGINT, venueid BIGINT, PRIMARY KEY (userid, venueid))");
		// member_status: 1 asked, 2 admin, 4 member, 3 blocked
		s.sql("CREATE TABLE IF NOT EXISTS members (venueid BIGINT, userid BIGINT, member_status INT, info VARCHAR DEFAULT '', PRIMARY KEY (venueid, userid))");
		s.sql("CREATE TABLE IF NOT EXISTS notifications (id IDENTITY, userid BIGINT, identity BIGINT, notify_type INT, action_id INT DEFAULT 0,"
				+ " venueid BIGINT DEFAULT 0, linkid VARCHAR DEFAULT '', notes VARCHAR DEFAULT '', viewed BOOLEAN DEFAULT FALSE, created TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");

		// venues near the place, nearest first, distance in miles, with the user's bookmark and membership;
		// the user's own private venues with the public ones
		s.on("actif 20004", r -> {
			long user = r.num("userid");
			JSONArray a = s.rows("SELECT venueid, name, locality, city, venue_desc, url_link, " + miles(r.dbl("lat"), r.dbl("lng")) + " AS distance,"
					+ " public_status, user_id, venue_type_id, EXISTS (SELECT 1 FROM bookmarks b WHERE b.venueid = v.venueid AND b.userid = ?) AS isbookmark,"
					+ " COALESCE((SELECT member_status FROM members m WHERE m.venueid = v.venueid AND m.userid = ?), CASE WHEN v.user_id = ? THEN 2 ELSE 0 END) AS member_status"
					+ " FROM venues v WHERE venue_status = 'ACTIVE' AND (public_status = 'PUBLIC' OR user_id = ?) ORDER BY distance LIMIT 20", user, user, user, user);
			for (int i = 0; i < a.length(); i++)
				a.getJSONObject(i).put("distance", String.format("%.3f", a.getJSONObject(i).getDouble("distance")));
			return a;
		});
		// the device's push token; answer: the user's profile
		s.on("sc 1000", r -> {
			s.update("MERGE INTO devices (deviceid, userid, regid, appid, dev_model, version_name) KEY (deviceid) VALUES (?, ?, ?, ?, ?, ?)",
					r.get("deviceid"), r.get("userid"), r.get("regId"), r.get("appid"), r.get("dev_model"), r.get("version_name"));
			JSONObject u = s.row("SELECT user_login AS user_url, user_email, nickname, profile_url, user_motto, user_mode, user_level FROM users WHERE id = ?", r.num("userid"));
			return new JSONArray().put((u == null ? new JSONObject() : u.put("profile_url", s.url(u.getString("profile_url"))).put("activate", 1)).put("STATUS", "OK"));
		});
		// unread notifications, and the signed-in user's name
		s.on("actif 61", r -> {
			JSONObject o = s.row("SELECT COUNT(*) AS unview_notification FROM notifications WHERE userid = ? AND NOT viewed", r.num("userid"));
			JSONObject u = s.row("SELECT profile_url, nickname, user_login, user_email FROM users WHERE id = ?", r.num("userid"));
			if (u != null)
				for (String k : new String[] {"nickname", "user_login", "user_email"})
					o.put(k, u.get(k)).put("profile_url", s.url(u.getString("profile_url")));
			return new JSONArray().put(o);
		});
		// sent with an empty body; nobody reads the answer
		s.on("actif ", r -> new JSONArray());
	}

	// SQL: miles from (lat, lng) to the row's lat/lng
	static String miles(double lat, double lng) {
		return km(lat, lng) + " / 1.609344";
	}

	static String km(double lat, double lng) {
		return "(6371 * ACOS(LEAST(1, COS(RADIANS(" + lat + ")) * COS(RADIANS(lat)) * COS(RADIANS(lng) - RADIANS(" + lng + "))"
				+ " + SIN(RADIANS(" + lat + ")) * SIN(RADIANS(lat)))))";
	}
}
