// Stand-in back end (see StandIn): posts, comments, likes, saved posts, notifications of posts and follows, pushes.
// A notification for a user is also a push to each of the user's devices (table pushes, as Firebase would get
// it); the launcher hands the pushes of its device to MyFirebaseMessagingService (pushes(...)).
package server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Posts {

	static void register(StandIn s) throws Exception {
		s.sql("CREATE TABLE IF NOT EXISTS posts (id IDENTITY, userid BIGINT, venueid BIGINT DEFAULT 0, target_id VARCHAR DEFAULT '', post_title VARCHAR DEFAULT '',"
				+ " post_content VARCHAR DEFAULT '', url_link VARCHAR DEFAULT '', post_locality VARCHAR DEFAULT '', menuid BIGINT DEFAULT 0, eventid BIGINT DEFAULT 0,"
				+ " rate INT DEFAULT 0, post_lat DOUBLE, post_lng DOUBLE, post_date TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
		s.sql("CREATE TABLE IF NOT EXISTS comments (comment_id IDENTITY, post_id BIGINT, user_id BIGINT, comment_content VARCHAR, url_link VARCHAR DEFAULT '',"
				+ " created TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
		s.sql("CREATE TABLE IF NOT EXISTS likes (id IDENTITY, post_id BIGINT, userid BIGINT, created TIMESTAMP DEFAULT CURRENT_TIMESTAMP, UNIQUE (post_id, userid))");
		s.sql("CREATE TABLE IF NOT EXISTS saved (id IDENTITY, userid BIGINT, post_id BIGINT, created TIMESTAMP DEFAULT CURRENT_TIMESTAMP, UNIQUE (userid, post_id))");
		s.sql("CREATE TABLE IF NOT EXISTS pushes (id IDENTITY, userid BIGINT, deviceid VARCHAR, regid VARCHAR, payload VARCHAR, delivered BOOLEAN DEFAULT FALSE,"
				+ " created TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
		s.sql("ALTER TABLE notifications ADD COLUMN IF NOT EXISTS action VARCHAR DEFAULT ''");
		s.sql("ALTER TABLE notifications ADD COLUMN IF NOT EXISTS info VARCHAR DEFAULT ''");
		s.sql("ALTER TABLE notifications ADD COLUMN IF NOT EXISTS action_text VARCHAR DEFAULT ''");

		// a new post, or a comment on post_ID (the upload service: multipart with the photo, or GET with file=0)
		s.on("actif 20003", r -> {
			String kept = s.keep(r, "posts");
			long post = r.num("post_ID");
			if (post > 0) {
				s.insert("INSERT INTO comments (post_id, user_id, comment_content, url_link) VALUES (?, ?, ?, ?)", post, r.num("userid"),
						r.get("comment").isEmpty() ? r.get("post_content") : r.get("comment"), kept);
				JSONObject p = s.row("SELECT userid, post_title, venueid FROM posts WHERE id = ?", post);
				if (p != null)
					notify(s, p.getLong("userid"), r.num("userid"), 51, "commented on your post", p.getLong("venueid"), String.valueOf(post),
							r.get("comment").isEmpty() ? r.get("post_content") : r.get("comment"));
			} else {
				post = s.insert("INSERT INTO posts (userid, venueid, target_id, post_title, post_content, url_link, post_locality, menuid, eventid, rate, post_lat, post_lng)"
						+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", r.num("userid"), r.num("venueid"), r.get("target_id"), r.get("comment"), r.get("post_content"),
						kept, r.get("post_locality"), r.num("menuid"), r.num("eventid"), r.num("rate"), r.dbl("lat"), r.dbl("lng"));
			}
			return items(s, r, "p.id = ?", post);
		});
		// posts of a venue, newest first (no cursor: a further page is empty)
		s.on("sc 11", r -> r.num("mode") == 2 ? new JSONArray() : items(s, r, "p.venueid = ? ORDER BY p.id DESC LIMIT 20", r.num("venue_id")));
		// posts of a user, paged by idd
		s.on("actif 2", r -> items(s, r, "p.userid = ?" + Menus.page(r.num("mode"), r.num("idd"), "p.id") + " ORDER BY p.id DESC LIMIT 20", r.num("profile_id")));
		// one post, then its comments (newest first, paged by comment_ID)
		s.on("actif 12", r -> items(s, r, "p.id = ?", r.num("post_ID")));
		// posts linked to a menu (MenuProfile) and to an event (EventProfile), paged by id
		s.on("sc 50", r -> items(s, r, "p.menuid = ?" + Menus.page(r.num("mode"), r.num("id"), "p.id") + " ORDER BY p.id DESC LIMIT 20", r.num("menuid")));
		s.on("sc 28", r -> items(s, r, "p.eventid = ?" + Menus.page(r.num("mode"), r.num("id"), "p.id") + " ORDER BY p.id DESC LIMIT 20", r.num("eventid")));
		s.on("actif 13", r -> comments(s, "c.post_id = ?" + Menus.page(r.num("mode"), r.num("comment_ID"), "c.comment_id") + " ORDER BY c.comment_id DESC LIMIT 20", r.num("post_ID")));
		// delete comments: count, then 0..count-1 = comment_ID
		s.on("sc 21", r -> {
			for (int i = 0; i < r.num("count"); i++)
				s.update("DELETE FROM comments WHERE comment_id = ?", r.num(String.valueOf(i)));
			return new JSONArray();
		});
		// edit, delete a post of userid
		s.on("sc 9", r -> {
			s.update("UPDATE posts SET post_title = ?, post_content = ?, target_id = ? WHERE id = ? AND userid = ?", r.get("post_title"), r.get("post_content"),
					r.get("target_id"), r.num("post_id"), r.num("userid"));
			return items(s, r, "p.id = ?", r.num("post_id"));
		});
		// (the lists take the row away on the item answered)
		s.on("sc 8", r -> {
			int n = s.update("DELETE FROM posts WHERE id = ? AND userid = ?", r.num("post_id"), r.num("userid"));
			if (n > 0)
				for (String t : new String[] {"comments", "likes", "saved"})
					s.update("DELETE FROM " + t + " WHERE post_id = ?", r.num("post_id"));
			return n > 0 ? StandIn.one("post_ID", r.num("post_id")) : new JSONArray();
		});
		// like / unlike; the owner is told of a like
		s.on("sc 1", r -> {
			long post = r.num("post_id"), user = r.num("userid");
			if (r.num("like") == 1) {
				if (s.row("SELECT 1 FROM likes WHERE post_id = ? AND userid = ?", post, user) == null) {
					s.insert("INSERT INTO likes (post_id, userid) VALUES (?, ?)", post, user);
					JSONObject p = s.row("SELECT userid, post_title, post_content, venueid FROM posts WHERE id = ?", post);
					if (p != null)
						notify(s, p.getLong("userid"), user, 50, "liked your post", p.getLong("venueid"), String.valueOf(post),
								p.getString("post_title").isEmpty() ? p.getString("post_content") : p.getString("post_title"));
				}
			} else {
				s.update("DELETE FROM likes WHERE post_id = ? AND userid = ?", post, user);
			}
			return new JSONArray().put(s.row("SELECT EXISTS (SELECT 1 FROM likes WHERE post_id = ? AND userid = ?) AS islike,"
					+ " (SELECT COUNT(*) FROM likes WHERE post_id = ?) AS likes", post, user, post));
		});
		// who liked a post, newest first, paged by id
		s.on("sc 3", r -> s.rows("SELECT l.id, u.id AS user_id, u.nickname, u.user_login, u.user_motto, u.profile_url, u.user_mode,"
				+ " EXISTS (SELECT 1 FROM follows f WHERE f.userid = ? AND f.follow_id = u.id AND f.accepted) AS isfollowing"
				+ " FROM likes l JOIN users u ON u.id = l.userid WHERE l.post_id = ?" + Menus.page(r.num("mode"), r.num("id"), "l.id") + " ORDER BY l.id DESC LIMIT 20", r.num("userid"), r.num("post_id")));
		// save / unsave a post, the saved list (id = the saved row), its count
		s.on("sc 101", r -> {
			s.update("MERGE INTO saved (userid, post_id) KEY (userid, post_id) VALUES (?, ?)", r.num("userid"), r.num("post_id"));
			return new JSONArray();
		});
		s.on("sc 103", r -> s.update("DELETE FROM saved WHERE userid = ? AND post_id = ?", r.num("userid"), r.num("post_id")) > 0
				? StandIn.one("post_ID", r.num("post_id")) : new JSONArray());
		s.on("sc 102", r -> {
			JSONArray a = items(s, r, "p.id IN (SELECT post_id FROM saved WHERE userid = ?)", r.num("profile_id"));
			JSONArray out = new JSONArray();
			for (JSONObject sv : list(s.rows("SELECT id, post_id FROM saved WHERE userid = ?" + Menus.page(r.num("mode"), r.num("id"), "id") + " ORDER BY id DESC LIMIT 20", r.num("profile_id"))))
				for (JSONObject p : list(a))
					if (p.getLong("post_ID") == sv.getLong("post_id"))
						out.put(new JSONObject(p.toString()).put("id", sv.getLong("id")));
			return out;
		});
		s.on("actif 68", r -> s.rows("SELECT COUNT(*) AS total_saved FROM saved WHERE userid = ?", r.num("profile_id") > 0 ? r.num("profile_id") : r.num("userid")));
		// link a post of userid to an event, a venue, a menu
		s.on("sc 33", r -> link(s, r, "eventid", r.num("eventid")));
		s.on("sc 34", r -> link(s, r, "venueid", r.num("venueid")));
		s.on("sc 54", r -> link(s, r, "menuid", r.num("menuid")));
		// the user, then the venues within distance km, nearest first
		s.on("sc 55", r -> {
			JSONObject u = s.row("SELECT user_level, nickname, user_login FROM users WHERE id = ?", r.num("userid"));
			JSONArray a = new JSONArray().put(u == null ? new JSONObject() : u);
			for (JSONObject v : list(s.rows("SELECT venueid, name, " + Accounts.km(r.dbl("lat"), r.dbl("lng")) + " AS distance FROM venues"
					+ " WHERE venue_status = 'ACTIVE' AND (public_status = 'PUBLIC' OR user_id = ?) ORDER BY distance", r.num("userid"))))
				if (v.getDouble("distance") <= r.dbl("distance"))
					a.put(v);
			return a;
		});
		// notifications of userid, newest first, paged by idd; listed = seen
		s.on("actif 38", r -> {
			JSONArray a = notifications(s, "n.userid = ?" + Menus.page(r.num("mode"), r.num("idd"), "n.id") + " ORDER BY n.id DESC LIMIT 20", r.num("userid"));
			s.update("UPDATE notifications SET viewed = TRUE WHERE userid = ?", r.num("userid"));
			return a;
		});
		s.on("actif 166", r -> notifications(s, "n.id = ? AND n.userid = ?", r.num("idd"), r.num("userid")));
		// the answer to a follow request (86) or another request (39: membership, appointment): 1 cancel/accept, 2 accept/reject, 3 reject/block
		s.on("sc 86", r -> {
			if (r.num("action_id") == 2)
				s.update("UPDATE follows SET accepted = TRUE WHERE userid = ? AND follow_id = ?", r.num("profile_id"), r.num("userid"));
			else if (r.num("action_id") == 3)
				s.update("DELETE FROM follows WHERE userid = ? AND follow_id = ? AND NOT accepted", r.num("profile_id"), r.num("userid"));
			return answer(s, r, "follow request");
		});
		s.on("sc 39", r -> {
			JSONObject n = s.row("SELECT notify_type, venueid FROM notifications WHERE id = ?", r.num("notify_id"));
			long venue = n == null ? r.num("venueid") : n.getLong("venueid");
			int type = n == null ? (int) r.num("notify_type") : n.getInt("notify_type"), act = (int) r.num("action_id");
			if (type == 100 || type == 104) {
				if (act == 1)
					s.update("MERGE INTO members (venueid, userid, member_status) KEY (venueid, userid) VALUES (?, ?, ?)", venue, r.num("profile_id"), type == 100 ? 2 : 4);
				else if (act == 2)
					s.update("DELETE FROM members WHERE venueid = ? AND userid = ?", venue, r.num("profile_id"));
				else if (act == 3)
					s.update("MERGE INTO members (venueid, userid, member_status) KEY (venueid, userid) VALUES (?, ?, 3)", venue, r.num("profile_id"));
			}
			return answer(s, r, type == 100 ? "request to be administrator" : "request");
		});

		// a profile's count of posts (the profile answers)
		for (String k : new String[] {"actif 18", "sc 18"}) {
			StandIn.Call c = s.call(k);
			if (c != null)
				s.on(k, r -> {
					JSONArray a = (JSONArray) c.answer(r);
					if (a.length() > 0)
						a.getJSONObject(0).put("posts", s.row("SELECT COUNT(*) AS n FROM posts WHERE userid = ?", r.num("profile_id")).getLong("n"));
					return a;
				});
		}
		// follows and membership requests: what they tell the other user is pushed too; a follow is told here
		wrap(s, "sc 19", r -> r.num("follow") == 1 ? notify(s, r.num("profile_id"), r.num("userid"), 50, "started following you", 0, "", "") : 0);
		for (String k : new String[] {"sc 85", "actif 36", "sc 36"})
			wrap(s, k, r -> 0);
	}

	interface After {
		long done(StandIn.Req r) throws Exception;
	}

	// another module's call, answered as it answers it, the notifications it made pushed, then `then`
	static void wrap(StandIn s, String key, After then) {
		StandIn.Call c = s.call(key);
		if (c != null)
			s.on(key, r -> {
				long last = s.row("SELECT COALESCE(MAX(id), 0) AS n FROM notifications").getLong("n");
				Object a = c.answer(r);
				for (JSONObject n : list(s.rows("SELECT id, userid, identity, notify_type, action FROM notifications WHERE id > ?", last)))
					push(s, n.getLong("userid"), n.getLong("identity"), n.getInt("notify_type"), n.getString("action"));
				then.done(r);
				return a;
			});
	}

	// a notification for user `to` from user `from` (nothing for oneself), and its push; other modules may call it
	// for what they make (appointments, ...)
	static long notify(StandIn s, long to, long from, int type, String action, long venueid, String linkid, String info) throws Exception {
		if (to == from || to == 0)
			return 0;
		long id = s.insert("INSERT INTO notifications (userid, identity, notify_type, venueid, linkid, action, info) VALUES (?, ?, ?, ?, ?, ?, ?)",
				to, from, type, venueid, linkid, action, info);
		push(s, to, from, type, action);
		return id;
	}

	// a push to each device of user `to` (its data payload as MyFirebaseMessagingService reads it: id = the type,
	// notifyid = the badge's unread count, link + name = the text)
	static void push(StandIn s, long to, long from, int type, String action) throws Exception {
		JSONObject u = s.row("SELECT nickname, user_login FROM users WHERE id = ?", from);
		long unread = s.row("SELECT COUNT(*) AS n FROM notifications WHERE userid = ? AND NOT viewed", to).getLong("n");
		JSONObject payload = new JSONObject().put("id", String.valueOf(type)).put("notifyid", String.valueOf(unread))
				.put("link", u == null ? "" : u.getString("nickname").isEmpty() ? u.getString("user_login") : u.getString("nickname")).put("name", action);
		for (JSONObject d : list(s.rows("SELECT deviceid, regid FROM devices WHERE userid = ?", String.valueOf(to))))
			s.insert("INSERT INTO pushes (userid, deviceid, regid, payload) VALUES (?, ?, ?, ?)", to, d.getString("deviceid"), d.getString("regid"), payload.toString());
	}

	// the pushes for a device not yet handed on, as Firebase's data payload (key -> value); marked handed on
	public static List<Map<String, String>> pushes(StandIn s, String deviceid) throws Exception {
		List<Map<String, String>> out = new ArrayList<>();
		for (JSONObject p : list(s.rows("SELECT id, payload FROM pushes WHERE deviceid = ? AND NOT delivered ORDER BY id", deviceid))) {
			JSONObject o = new JSONObject(p.getString("payload"));
			Map<String, String> m = new HashMap<>();
			for (java.util.Iterator<String> k = o.keys(); k.hasNext(); ) {
				String key = k.next();
				m.put(key, o.getString(key));
			}
			out.add(m);
			s.update("UPDATE pushes SET delivered = TRUE WHERE id = ?", p.getLong("id"));
		}
		return out;
	}

	// the request's answer: stored on the notification, the asker told
	static JSONArray answer(StandIn s, StandIn.Req r, String what) throws Exception {
		int act = (int) r.num("action_id");
		JSONObject n = s.row("SELECT notify_type, venueid FROM notifications WHERE id = ?", r.num("notify_id"));
		s.update("UPDATE notifications SET action_id = ? WHERE id = ? AND userid = ?", act, r.num("notify_id"), r.num("userid"));
		String verb = n == null ? null : n.getInt("notify_type") == 400 ? (act == 2 ? "accepted" : act == 3 ? "declined" : null)
				: act == 1 ? "accepted" : act == 2 ? "declined" : act == 3 ? "blocked" : null;
		if (verb != null)
			notify(s, r.num("profile_id"), r.num("userid"), 50, verb + " your " + what, n.getLong("venueid"), "", "");
		return StandIn.one("action_id", act, "notify_type", n == null ? (int) r.num("notify_type") : n.getInt("notify_type"));
	}

	static JSONArray link(StandIn s, StandIn.Req r, String column, long value) throws Exception {
		s.update("UPDATE posts SET " + column + " = ? WHERE id = ? AND userid = ?", value, r.num("post_ID"), r.num("userid"));
		return items(s, r, "p.id = ?", r.num("post_ID"));
	}


	// posts as the lists read them (BravivexCore.update_header): keyid id = post_ID, lapse in seconds, the
	// viewer's like, counts, the last comments, and the venue when linked (cafe 1)
	static JSONArray items(StandIn s, StandIn.Req r, String where, Object... args) throws Exception {
		JSONArray a = s.rows("SELECT p.id, p.id AS \"post_ID\", p.userid, p.venueid, p.menuid, p.eventid, p.post_title, p.post_content, p.url_link, p.post_locality,"
				+ " p.target_id, t.profile_url AS target_url, t.nickname AS target_nickname, t.user_login AS target_user_login,"
				+ " CAST(DATEDIFF('SECOND', p.post_date, CURRENT_TIMESTAMP) AS VARCHAR) AS lapse, p.post_date, u.nickname, u.user_login, u.profile_url,"
				+ " (SELECT COUNT(*) FROM likes l WHERE l.post_id = p.id) AS likes, EXISTS (SELECT 1 FROM likes l WHERE l.post_id = p.id AND l.userid = " + r.num("userid") + ") AS islike,"
				+ " (SELECT COUNT(*) FROM comments c WHERE c.post_id = p.id) AS count, CASE WHEN v.venueid IS NULL THEN 0 ELSE 1 END AS cafe,"
				+ " v.name AS cafe_name, v.venue_type_id, v.url_link AS cafe_url_link, " + Accounts.km(r.dbl("lat"), r.dbl("lng")) + " AS distance"
				+ " FROM posts p LEFT JOIN users u ON u.id = p.userid LEFT JOIN users t ON CAST(t.id AS VARCHAR) = p.target_id AND p.target_id NOT IN ('1', '2')"
				+ " LEFT JOIN venues v ON v.venueid = p.venueid WHERE " + where, args);
		for (JSONObject p : list(a)) {
			p.put("url_link", s.url(p.getString("url_link"))).put("profile_url", s.url(p.getString("profile_url"))).put("target_url", s.url(p.getString("target_url")));
			p.put("cafe_url_link", s.url(p.getString("cafe_url_link")));
			if (p.getString("target_id").equals("0"))
				p.put("target_id", "");
			if (p.getInt("cafe") == 0)
				p.remove("distance");
			JSONArray c = comments(s, "c.post_id = ? ORDER BY c.comment_id DESC LIMIT 3", p.getLong("id"));
			p.put("comments", c.length() == 0 ? "null" : c);
		}
		return a;
	}

	static JSONArray comments(StandIn s, String where, Object... args) throws Exception {
		JSONArray a = s.rows("SELECT c.comment_id AS \"comment_ID\", c.comment_content, c.url_link, CAST(DATEDIFF('SECOND', c.created, CURRENT_TIMESTAMP) AS VARCHAR) AS lapse,"
				+ " u.nickname, u.user_login, u.profile_url, c.user_id FROM comments c LEFT JOIN users u ON u.id = c.user_id WHERE " + where, args);
		for (JSONObject c : list(a))
			c.put("profile_url", s.url(c.getString("profile_url"))).put("url_link", s.url(c.getString("url_link")));
		return a;
	}

	// notifications as NotificationProfile reads them (idd: the id its detail screen asks 166 for): who (identity, nickname, profile_url), what, lapse, the venue when there is one
	static JSONArray notifications(StandIn s, String where, Object... args) throws Exception {
		JSONArray a = s.rows("SELECT n.id, n.id AS notify_id, n.id AS idd, n.notify_type, n.action_id, n.identity, n.action, n.info, n.linkid, n.venueid, n.notes, n.action_text, u.icnum,"
				+ " CAST(DATEDIFF('SECOND', n.created, CURRENT_TIMESTAMP) AS VARCHAR) AS lapse, u.nickname, u.user_login, u.profile_url, v.name AS cafe_name, v.url_link AS cafe_url_link"
				+ " FROM notifications n LEFT JOIN users u ON u.id = n.identity LEFT JOIN venues v ON v.venueid = n.venueid WHERE " + where, args);
		for (JSONObject n : list(a)) {
			n.put("profile_url", s.url(n.getString("profile_url")));
			if (n.getString("cafe_name").isEmpty()) {
				n.remove("cafe_name");
				n.remove("cafe_url_link");
			} else {
				n.put("cafe_url_link", s.url(n.getString("cafe_url_link")));
			}
		}
		return a;
	}

	static List<JSONObject> list(JSONArray a) throws Exception {
		List<JSONObject> l = new ArrayList<>();
		for (int i = 0; i < a.length(); i++)
			l.add(a.getJSONObject(i));
		return l;
	}
}
