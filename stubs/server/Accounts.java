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
			return urls(s, a, "url_link");
		});
		// the device's push token; answer: the user's profile
		s.on("sc 1000", r -> {
			s.update("MERGE INTO devices (deviceid, userid, regid, appid, dev_model, version_name) KEY (deviceid) VALUES (?, ?, ?, ?, ?, ?)",
					r.get("deviceid"), r.get("userid"), r.get("regId"), r.get("appid"), r.get("dev_model"), r.get("version_name"));
			JSONObject u = s.row("SELECT user_login AS user_url, user_email, nickname, profile_url, user_motto, user_mode, user_level FROM users WHERE id = ?", r.num("userid"));
			return new JSONArray().put((u == null ? new JSONObject() : u.put("profile_url", s.url(u.getString("profile_url"))).put("activate", 0)).put("STATUS", "OK"));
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

		s.sql("ALTER TABLE users ADD COLUMN IF NOT EXISTS verify_code VARCHAR DEFAULT ''");
		s.sql("ALTER TABLE users ADD COLUMN IF NOT EXISTS phone_verified INT DEFAULT 0");
		// userid follows follow_id; accepted = FALSE while it is a request to a private account
		s.sql("CREATE TABLE IF NOT EXISTS follows (id IDENTITY, userid BIGINT, follow_id BIGINT, accepted BOOLEAN, UNIQUE (userid, follow_id))");

		// sign-up and sign-in (LoginProcedure posts them to apps/ and cafe/; "cafe N" falls back to these)
		// is the e-mail (or user name, or Facebook id) known? else a user name to offer
		s.on("sc 45", r -> {
			JSONObject u = r.get("fb_id").length() > 0 ? s.row("SELECT id, user_login FROM users WHERE fb_id = ?", r.get("fb_id"))
					: s.row("SELECT id, user_login FROM users WHERE ? <> '' AND (LOWER(user_email) = LOWER(?) OR LOWER(user_login) = LOWER(?))", r.get("email"), r.get("email"), r.get("email"));
			if (u != null)
				return StandIn.one("user_id", String.valueOf(u.getLong("id")), "user_name", u.getString("user_login"));
			return StandIn.one("user_id", "", "user_name", freeLogin(s, r.get("email").replaceFirst("@.*", "")));
		});
		// a forgotten password: the login details go to the user's e-mail again
		s.on("sc 145", r -> {
			JSONObject u = s.row("SELECT user_login, user_pass, user_email FROM users WHERE LOWER(user_email) = LOWER(?) OR LOWER(user_login) = LOWER(?)", r.get("email"), r.get("email"));
			if (u != null)
				s.mail(u.getString("user_email"), "Your Actif login details", details(u.getString("user_login"), u.getString("user_pass")));
			return StandIn.one("STATUS", u == null ? "NOT FOUND" : "OK");
		});
		// a new user: name, login and e-mail (or Facebook id); the password is made here and mailed
		s.on("sc 46", r -> {
			String login = r.get("user_name").trim();
			if (login.isEmpty() || s.row("SELECT id FROM users WHERE LOWER(user_login) = LOWER(?)", login) != null)
				return StandIn.one("user_id", "", "user_name", freeLogin(s, login.isEmpty() ? r.get("name") : login), "title", "loginid has already exist. Click Next to use recommended loginid.");
			if (r.get("email").length() > 0 && s.row("SELECT id FROM users WHERE LOWER(user_email) = LOWER(?)", r.get("email")) != null)
				return StandIn.one("user_id", "", "user_name", login, "title", "The e-mail address is registered already.");
			String pass = Long.toString(Math.abs(new java.security.SecureRandom().nextLong()), 36).substring(0, 8);
			long id = s.insert("INSERT INTO users (user_login, user_pass, user_email, fb_id, nickname) VALUES (?, ?, ?, ?, ?)",
					login, pass, r.get("email"), r.get("fb_id"), r.get("name").isEmpty() ? login : r.get("name"));
			if (r.get("email").length() > 0)
				s.mail(r.get("email"), "Welcome to Actif: your login details", details(login, pass));
			return StandIn.one("user_id", String.valueOf(id), "user_name", login, "title", "Welcome " + r.get("name"));
		});
		// sign-in with user name (or e-mail) and password
		s.on("sc 44", r -> {
			JSONObject u = s.row("SELECT id FROM users WHERE (LOWER(user_login) = LOWER(?) OR LOWER(user_email) = LOWER(?)) AND user_pass = ?",
					r.get("user_name").trim(), r.get("user_name").trim(), r.get("pass_word"));
			return u == null ? StandIn.one("access", "Wrong user name or password!") : StandIn.one("access", "OK", "ID", String.valueOf(u.getLong("id")));
		});

		// profiles
		// profile_id as userid sees it, with the counts of what the stand-in stores about people and venues
		StandIn.Call profile = r -> {
			long me = r.num("userid"), id = r.num("profile_id");
			JSONObject u = s.row("SELECT user_login, nickname, user_motto, profile_url, profile_backgnd_url, user_level, user_mode, user_email, phoneno, icnum,"
					+ " (SELECT COUNT(*) FROM follows WHERE follow_id = u.id AND accepted) AS follower, (SELECT COUNT(*) FROM follows WHERE userid = u.id AND accepted) AS following,"
					+ " (SELECT COUNT(*) FROM bookmarks WHERE userid = u.id) AS bookmarks, (SELECT COUNT(*) FROM venues WHERE user_id = u.id) AS venues,"
					+ " (SELECT COUNT(*) FROM events WHERE userid = u.id AND event_status <> 'DELETED') AS events, (SELECT COUNT(*) FROM menus WHERE userid = u.id AND menu_status <> 'DELETED') AS menus,"
					+ " (SELECT COUNT(*) FROM ratings WHERE userid = u.id) AS ratings,"
					+ " EXISTS (SELECT 1 FROM follows WHERE userid = ? AND follow_id = u.id AND accepted) AS isfollowing,"
					+ " EXISTS (SELECT 1 FROM follows WHERE userid = ? AND follow_id = u.id AND NOT accepted) AS requested,"
					+ " COALESCE((SELECT user_level FROM users WHERE id = ?), 0) AS my_user_level,"
					+ " COALESCE((SELECT member_status FROM members WHERE venueid = ? AND userid = u.id), 0) AS member_status"
					+ " FROM users u WHERE id = ?", me, me, me, r.num("venueid"), id);
			if (u == null)
				return new JSONArray();
			u.put("profile_url", s.url(u.getString("profile_url"))).put("profile_backgnd_url", s.url(u.getString("profile_backgnd_url"))).put("user_id", String.valueOf(id));
			// posts are Posts' records: it adds their count (s.call("actif 18")); nothing stores rewards
			for (String k : new String[] {"posts", "reward", "reward_balance"})
				u.put(k, 0);
			return new JSONArray().put(u);
		};
		s.on("actif 18", profile);
		s.on("sc 18", profile);
		// one's own nickname and motto (UserProfileView also ic number, phone and e-mail)
		StandIn.Call edit = r -> {
			long id = r.num("profile_id");
			if (id == r.num("userid")) {
				s.update("UPDATE users SET nickname = ?, user_motto = ? WHERE id = ?", r.get("nickname"), r.get("user_motto"), id);
				for (String k : new String[] {"icnum", "phoneno", "user_email"})
					if (r.p.containsKey(k))
						s.update("UPDATE users SET " + k + " = ? WHERE id = ?", r.get(k), id);
			}
			return new JSONArray().put(s.row("SELECT nickname, user_motto, user_email FROM users WHERE id = ?", id));
		};
		s.on("actif 35", edit);
		s.on("sc 35", edit);
		// a super admin (level 9 and up) sets the level of another user
		s.on("sc 58", r -> {
			JSONObject me = s.row("SELECT user_level FROM users WHERE id = ?", r.num("userid"));
			if (me != null && me.getInt("user_level") >= 9)
				s.update("UPDATE users SET user_level = ? WHERE id = ?", r.num("user_level"), r.num("profile_id"));
			return new JSONArray().put(s.row("SELECT user_level FROM users WHERE id = ?", r.num("profile_id")));
		});
		// one's account private (1) or public (0)
		s.on("sc 84", r -> {
			if (r.num("profile_id") == r.num("userid"))
				s.update("UPDATE users SET user_mode = ? WHERE id = ?", r.num("user_mode"), r.num("userid"));
			return new JSONArray().put(s.row("SELECT user_mode FROM users WHERE id = ?", r.num("userid")));
		});
		// phone verification: verify=0 texts a code to the phone (kept in the outbox), verify=1 checks it
		s.on("actif 168", r -> {
			long id = r.num("userid");
			if (r.num("verify") == 0) {
				String code = String.format("%05d", new java.security.SecureRandom().nextInt(100000));
				s.update("UPDATE users SET phoneno = ?, verify_code = ?, phone_verified = 0 WHERE id = ?", r.get("phoneno"), code, id);
				s.mail("sms:" + r.get("phoneno"), "Actif verification code", "Your Actif verification code is " + code);
				return StandIn.one("verify", 0);
			}
			int ok = s.update("UPDATE users SET phone_verified = 1 WHERE id = ? AND verify_code <> '' AND verify_code = ?", id, r.get("verify_code").trim());
			return StandIn.one("verify", 1, "verified", ok);
		});

		// follows
		// follow (1) or unfollow (0) a user; answer with the counts the profile's title shows
		s.on("sc 19", r -> {
			long me = r.num("userid"), id = r.num("profile_id");
			if (r.num("follow") == 1)
				s.update("MERGE INTO follows (userid, follow_id, accepted) KEY (userid, follow_id) VALUES (?, ?, TRUE)", me, id);
			else
				s.update("DELETE FROM follows WHERE userid = ? AND follow_id = ?", me, id);
			return new JSONArray().put(s.row("SELECT EXISTS (SELECT 1 FROM follows WHERE userid = ? AND follow_id = u.id AND accepted) AS isfollowing,"
					+ " (SELECT COUNT(*) FROM follows WHERE follow_id = u.id AND accepted) AS follower, (SELECT COUNT(*) FROM follows WHERE userid = u.id AND accepted) AS following,"
					+ " CAST(id AS VARCHAR) AS user_id, user_login FROM users u WHERE id = ?", me, id));
		});
		// ask (1) or stop asking (0) to follow a private user; the user is told (notification 50)
		s.on("sc 85", r -> {
			long me = r.num("userid"), id = r.num("profile_id");
			if (r.num("follow") == 1 && s.row("SELECT 1 FROM follows WHERE userid = ? AND follow_id = ?", me, id) == null) {
				s.insert("INSERT INTO follows (userid, follow_id, accepted) VALUES (?, ?, FALSE)", me, id);
				s.insert("INSERT INTO notifications (userid, identity, notify_type) VALUES (?, ?, 50)", id, me);
			} else if (r.num("follow") == 0) {
				s.update("DELETE FROM follows WHERE userid = ? AND follow_id = ? AND NOT accepted", me, id);
				s.update("DELETE FROM notifications WHERE userid = ? AND identity = ? AND notify_type = 50 AND action_id = 0", id, me);
			}
			return StandIn.one("requested", s.row("SELECT 1 FROM follows WHERE userid = ? AND follow_id = ? AND NOT accepted", me, id) != null);
		});
		// followers (4) and followings (5) of profile_id, newest first, paged on the follow's id
		s.on("sc 4", r -> s.rows("SELECT f.id, " + USER + ", u.user_level FROM follows f JOIN users u ON u.id = f.userid WHERE f.follow_id = ? AND f.accepted"
				+ page(r, "f.id", "id"), r.num("userid"), r.num("userid"), r.num("profile_id")));
		s.on("sc 5", r -> s.rows("SELECT f.id, " + USER + ", CAST(u.id AS VARCHAR) AS follow_id FROM follows f JOIN users u ON u.id = f.follow_id WHERE f.userid = ? AND f.accepted"
				+ page(r, "f.id", "id"), r.num("userid"), r.num("userid"), r.num("profile_id")));

		// people whose name or user name holds txt (FinderProfile: actif, idd; the others: sc, id)
		s.on("sc 62", r -> people(s, r, "id"));
		s.on("actif 62", r -> people(s, r, "idd"));

		Venues.register(s);
	}

	// a user row as the lists read it (u = the user; the two ? are the viewer)
	static final String USER = "CAST(u.id AS VARCHAR) AS user_id, u.id AS userid, u.nickname, u.user_login, u.user_motto, u.profile_url, u.user_mode,"
			+ " EXISTS (SELECT 1 FROM follows x WHERE x.userid = ? AND x.follow_id = u.id AND x.accepted) AS isfollowing,"
			+ " EXISTS (SELECT 1 FROM follows x WHERE x.userid = ? AND x.follow_id = u.id AND NOT x.accepted) AS requested";

	static JSONArray people(StandIn s, StandIn.Req r, String cursor) throws Exception {
		String like = "%" + r.get("txt").trim().toLowerCase() + "%";
		return urls(s, s.rows("SELECT u.id, " + USER + ", u.user_level FROM users u WHERE (LOWER(u.nickname) LIKE ? OR LOWER(u.user_login) LIKE ?)"
				+ page(r, "u.id", cursor), r.num("userid"), r.num("userid"), like, like), "profile_url");
	}

	// the stored file paths of the rows' fields as URLs
	static JSONArray urls(StandIn s, JSONArray a, String... fields) throws Exception {
		for (int i = 0; i < a.length(); i++)
			for (String f : fields)
				a.getJSONObject(i).put(f, s.url(a.getJSONObject(i).optString(f)));
		return a;
	}

	// a page of a list, newest first: mode 0 the first page, 1 the rows newer than the cursor, 2 those older
	static String page(StandIn.Req r, String col, String cursor) {
		return Menus.page(r.num("mode"), r.num(cursor), col) + " ORDER BY " + col + " DESC LIMIT 20";
	}

	// a user name like the given one that nobody has
	static String freeLogin(StandIn s, String name) throws Exception {
		String base = name.toLowerCase().replaceAll("[^a-z0-9_.]", "");
		if (base.isEmpty())
			base = "user";
		String login = base;
		for (int n = 1; s.row("SELECT id FROM users WHERE LOWER(user_login) = ?", login) != null; n++)
			login = base + n;
		return login;
	}

	static String details(String login, String pass) {
		return "Your login details for Actif:\nUser name: " + login + "\nPassword: " + pass + "\nSign in with them in the app.";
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
