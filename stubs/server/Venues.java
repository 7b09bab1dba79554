// Stand-in back end (see StandIn): the venue calls - create and edit, make public and remove, bookmarks, venue
// follows, membership and admin requests, the venue profile, the bookmark screen's lists, venue search, members,
// followers and committee, reports. The tables are Accounts' (venues, bookmarks, members, notifications) and two here.
package server;

import org.json.JSONArray;
import org.json.JSONObject;

class Venues {

	static void register(StandIn s) throws Exception {
		// CheckinFragment's HALAL tick of a restaurant, apart from venue_status ACTIVE/INACTIVE
		s.sql("ALTER TABLE venues ADD COLUMN IF NOT EXISTS halal BOOLEAN DEFAULT FALSE");
		s.sql("ALTER TABLE venues ADD COLUMN IF NOT EXISTS require_contact INT DEFAULT 0");
		s.sql("CREATE TABLE IF NOT EXISTS venue_follows (venueid BIGINT, userid BIGINT, PRIMARY KEY (venueid, userid))");
		s.sql("CREATE TABLE IF NOT EXISTS venue_reports (id IDENTITY, venueid BIGINT, userid BIGINT, reportid INT, comment VARCHAR,"
				+ " created TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");

		// a new venue, or (CheckinFragment with venueid) a change to one. ChkServer (VenueDetailActivity) sends
		// venue_name/venue_id and Base64 texts with encode64=1; CheckinFragment venuename/venueid, URL-encoded texts but
		// a Base64 city, and deactivate/delete/public/latlng=1. The creator is the venue's admin and has it bookmarked.
		s.on("sc 67", r -> {
			long me = r.num("userid");
			boolean chk = r.get("encode64").equals("1");
			String name = chk ? r.b64("venue_name") : r.get("venuename"), desc = chk ? r.b64("venue_desc") : r.get("venue_desc");
			String city = r.get("city").isEmpty() ? "" : r.b64("city"), locality = chk && !r.get("locality").isEmpty() ? r.b64("locality") : r.get("locality");
			long id = r.num(chk ? "venue_id" : "venueid");
			if (me == 0)
				return new JSONArray();
			if (id == 0) {
				id = s.insert("INSERT INTO venues (user_id, name, venue_desc, venue_type, venue_type_id, public_status, city, locality, lat, lng, halal)"
						+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", me, name, desc, r.get("venue_type"), typeId(r.get("venue_type")),
						r.get("public_status").equals("PUBLIC") ? "PUBLIC" : "PRIVATE", city, locality, r.dbl("lat"), r.dbl("lng"), r.get("venue_status").equals("HALAL"));
				s.update("MERGE INTO members (venueid, userid, member_status) KEY (venueid, userid) VALUES (?, ?, 2)", id, me);
				s.update("MERGE INTO bookmarks (userid, venueid) KEY (userid, venueid) VALUES (?, ?)", me, id);
			} else if (!admin(s, me, id)) {
				return new JSONArray();
			} else if (r.get("delete").equals("1")) {
				remove(s, id);
				return StandIn.one("venueid", "");
			} else {
				s.update("UPDATE venues SET name = ?, venue_desc = ?, venue_type = ?, venue_type_id = ?, city = ?, locality = ?, halal = ? WHERE venueid = ?",
						name, desc, r.get("venue_type"), typeId(r.get("venue_type")), city, locality, r.get("venue_status").equals("HALAL"), id);
				if (r.get("latlng").equals("1"))
					s.update("UPDATE venues SET lat = ?, lng = ? WHERE venueid = ?", r.dbl("lat"), r.dbl("lng"), id);
				if (r.get("deactivate").equals("1"))
					s.update("UPDATE venues SET venue_status = 'INACTIVE' WHERE venueid = ?", id);
				if (r.get("public").equals("1"))
					s.update("UPDATE venues SET public_status = 'PUBLIC' WHERE venueid = ?", id);
			}
			return profile(s, me, id, r.dbl("lat"), r.dbl("lng"));
		});
		// the venue's texts and place: URL-encoded (VenueOption, MyCafeFront) or Base64 with encode64=1 (ChkServer);
		// the answer is the venue profile, as actif 6 gives it
		s.on("sc 43", r -> {
			long me = r.num("userid"), id = r.num("venue_id");
			boolean chk = r.get("encode64").equals("1");
			if (admin(s, me, id)) {
				s.update("UPDATE venues SET name = ?, venue_desc = ?, venue_type = ?, venue_type_id = ?, city = ?, locality = ?, lat = ?, lng = ? WHERE venueid = ?",
						chk ? r.b64("venue_name") : r.get("venue_name"), chk ? r.b64("venue_desc") : r.get("venue_desc"), r.get("venue_type"), typeId(r.get("venue_type")),
						chk ? r.b64("city") : r.get("city"), chk ? r.b64("locality") : r.get("locality"), r.dbl("lat1"), r.dbl("lng1"), id);
				if (!chk)
					s.update("UPDATE venues SET halal = ? WHERE venueid = ?", r.get("venue_status").equals("HALAL"), id);
				else if (r.get("venue_status").matches("ACTIVE|INACTIVE"))
					s.update("UPDATE venues SET venue_status = ? WHERE venueid = ?", r.get("venue_status"), id);
			}
			return profile(s, me, id, r.dbl("lat"), r.dbl("lng"));
		});
		// the creator (or an admin) makes the venue PUBLIC (69) or removes it (70)
		s.on("sc 69", r -> admin(s, r.num("userid"), r.num("venueid"))
				? StandIn.one("STATUS", s.update("UPDATE venues SET public_status = 'PUBLIC' WHERE venueid = ?", r.num("venueid"))) : StandIn.one("STATUS", "Not Allowed!"));
		s.on("sc 70", r -> {
			JSONObject v = s.row("SELECT user_id FROM venues WHERE venueid = ?", r.num("venueid"));
			if (v == null || v.getLong("user_id") != r.num("userid"))
				return StandIn.one("STATUS", "Not Allowed!");
			remove(s, r.num("venueid"));
			return StandIn.one("STATUS", 1);
		});

		// bookmark (1) or unbookmark (0) a venue
		s.on("sc 22", r -> {
			long me = r.num("userid"), id = r.num("venueid");
			if (r.num("bookmark") == 1)
				s.update("MERGE INTO bookmarks (userid, venueid) KEY (userid, venueid) VALUES (?, ?)", me, id);
			else
				s.update("DELETE FROM bookmarks WHERE userid = ? AND venueid = ?", me, id);
			return new JSONArray().put(s.row("SELECT EXISTS (SELECT 1 FROM bookmarks WHERE userid = ? AND venueid = ?) AS isbookmark,"
					+ " EXISTS (SELECT 1 FROM venue_follows WHERE userid = ? AND venueid = ?) AS isfollowing,"
					+ " (SELECT COUNT(*) FROM bookmarks WHERE venueid = ?) AS bookmarks", me, id, me, id, id));
		});
		// follow (1) or unfollow (0) a venue
		s.on("actif 150", r -> {
			long me = r.num("userid"), id = r.num("venueid");
			if (r.num("follow") == 1)
				s.update("MERGE INTO venue_follows (venueid, userid) KEY (venueid, userid) VALUES (?, ?)", id, me);
			else
				s.update("DELETE FROM venue_follows WHERE venueid = ? AND userid = ?", id, me);
			return StandIn.one("isfollowing", s.row("SELECT 1 FROM venue_follows WHERE venueid = ? AND userid = ?", id, me) != null);
		});

		// ask to be the venue's admin (none yet: the creator is told, notification 100) or a member (its admins are
		// told, 104); 37 takes the request back
		StandIn.Call ask = r -> {
			long me = r.num("userid"), id = r.num("venueid");
			if (s.row("SELECT 1 FROM members WHERE venueid = ? AND userid = ?", id, me) == null && s.row("SELECT 1 FROM venues WHERE venueid = ?", id) != null) {
				s.insert("INSERT INTO members (venueid, userid, member_status, info) VALUES (?, ?, 1, ?)", id, me, r.get("info"));
				boolean admins = s.row("SELECT 1 FROM members WHERE venueid = ? AND member_status = 2", id) != null;
				s.update("INSERT INTO notifications (userid, identity, notify_type, venueid, notes)"
						+ (admins ? " SELECT userid, ?, 104, ?, ? FROM members WHERE venueid = ? AND member_status = 2" : " SELECT user_id, ?, 100, ?, ? FROM venues WHERE venueid = ?"),
						me, id, r.get("info"), id);
			}
			return status(s, me, id);
		};
		StandIn.Call cancel = r -> {
			long me = r.num("userid"), id = r.num("venueid");
			if (s.update("DELETE FROM members WHERE venueid = ? AND userid = ? AND member_status = 1", id, me) > 0)
				s.update("DELETE FROM notifications WHERE identity = ? AND venueid = ? AND notify_type IN (100, 104) AND action_id = 0", me, id);
			return status(s, me, id);
		};
		s.on("actif 36", ask);
		s.on("sc 36", ask);
		s.on("actif 37", cancel);
		s.on("sc 37", cancel);
		// an admin sets a user's status in the venue (0 takes it away)
		s.on("sc 59", r -> {
			long id = r.num("venueid"), who = r.num("profile_id");
			if (admin(s, r.num("userid"), id)) {
				if (r.num("member_status") == 0)
					s.update("DELETE FROM members WHERE venueid = ? AND userid = ?", id, who);
				else
					s.update("MERGE INTO members (venueid, userid, member_status) KEY (venueid, userid) VALUES (?, ?, ?)", id, who, r.num("member_status"));
			}
			JSONObject m = s.row("SELECT member_status FROM members WHERE venueid = ? AND userid = ?", id, who);
			return StandIn.one("member_status", m == null ? 0 : m.getInt("member_status"));
		});

		// the venue profile as VenueOption/CafeProfile read it
		s.on("actif 6", r -> profile(s, r.num("userid"), r.num("venue_id"), r.dbl("lat"), r.dbl("lng")));
		// the bookmark screen: the user's bookmarks (56, paged on idd), the other venues one may see (57, on id),
		// and venues whose name, description or place holds txt (63; FinderProfile sends it to actif with idd)
		s.on("actif 56", r -> venues(s, r, " AND EXISTS (SELECT 1 FROM bookmarks b WHERE b.venueid = v.venueid AND b.userid = " + r.num("profile_id") + ")", "idd"));
		s.on("sc 57", r -> venues(s, r, " AND NOT EXISTS (SELECT 1 FROM bookmarks b WHERE b.venueid = v.venueid AND b.userid = " + r.num("profile_id") + ")"
				+ seen(r.num("userid")), "id"));
		s.on("sc 63", r -> venues(s, r, search(r.get("txt")) + seen(r.num("userid")), "id"));
		s.on("actif 63", r -> venues(s, r, search(r.get("txt")) + seen(r.num("userid")), "idd"));

		// who bookmarked the venue (40), its members with their status (41), its followers (302), paged on the user id
		s.on("sc 40", r -> Accounts.urls(s, s.rows("SELECT u.id, " + Accounts.USER + " FROM bookmarks b JOIN users u ON u.id = b.userid WHERE b.venueid = ?"
				+ Accounts.page(r, "u.id", "id"), r.num("userid"), r.num("userid"), r.num("venueid")), "profile_url"));
		s.on("sc 41", r -> Accounts.urls(s, s.rows("SELECT u.id, " + Accounts.USER + ", m.member_status FROM members m JOIN users u ON u.id = m.userid WHERE m.venueid = ?"
				+ Accounts.page(r, "u.id", "id"), r.num("userid"), r.num("userid"), r.num("venueid")), "profile_url"));
		s.on("actif 302", r -> Accounts.urls(s, s.rows("SELECT u.id, " + Accounts.USER + " FROM venue_follows f JOIN users u ON u.id = f.userid WHERE f.venueid = ?"
				+ Accounts.page(r, "u.id", "idd"), r.num("userid"), r.num("userid"), r.num("venueid")), "profile_url"));
		// the committee: members whose status is imam (10), committee (11) or bilal (12)
		s.on("actif 301", r -> Accounts.urls(s, s.rows("SELECT u.id, u.profile_url AS link, u.nickname AS title, m.member_status FROM members m JOIN users u ON u.id = m.userid"
				+ " WHERE m.venueid = ? AND m.member_status IN (10, 11, 12) ORDER BY m.member_status, u.nickname", r.num("venueid")), "link"));
		// a report on the venue (reason index and comment); nobody reads the answer
		s.on("sc 60", r -> StandIn.one("id", s.insert("INSERT INTO venue_reports (venueid, userid, reportid, comment) VALUES (?, ?, ?, ?)",
				r.num("venueid"), r.num("userid"), r.num("reportid"), r.get("comment"))));
	}

	// a venue row for the viewer me at (lat, lng): distance in km, the viewer's bookmark, follow, membership and level
	static String row(long me, double lat, double lng) {
		return "v.venueid AS id, v.venueid, v.user_id, v.name, v.venue_desc, v.venue_type, v.venue_type_id, CASE WHEN v.halal THEN 'HALAL' ELSE v.venue_status END AS venue_status,"
				+ " v.public_status, v.city, v.locality, v.lat, v.lng, " + Accounts.km(lat, lng) + " AS distance, v.url_link, v.backgnd_url, v.require_contact,"
				+ " EXISTS (SELECT 1 FROM bookmarks b WHERE b.venueid = v.venueid AND b.userid = " + me + ") AS isbookmark,"
				+ " EXISTS (SELECT 1 FROM venue_follows f WHERE f.venueid = v.venueid AND f.userid = " + me + ") AS isfollowing,"
				+ " COALESCE((SELECT member_status FROM members m WHERE m.venueid = v.venueid AND m.userid = " + me + "), CASE WHEN v.user_id = " + me + " THEN 2 ELSE 0 END) AS member_status,"
				+ " (SELECT COUNT(*) FROM members m WHERE m.venueid = v.venueid AND m.member_status = 2) AS administered,"
				+ " COALESCE((SELECT user_level FROM users WHERE id = " + me + "), 0) AS user_level, COALESCE((SELECT user_level FROM users WHERE id = " + me + "), 0) AS my_user_level,"
				+ " (SELECT COUNT(*) FROM bookmarks b WHERE b.venueid = v.venueid) AS bookmarks, (SELECT COUNT(*) FROM venue_follows f WHERE f.venueid = v.venueid) AS followers,"
				+ " (SELECT COUNT(*) FROM members m WHERE m.venueid = v.venueid AND m.member_status NOT IN (1, 3)) AS members";
	}

	static JSONArray profile(StandIn s, long me, long id, double lat, double lng) throws Exception {
		JSONArray a = Accounts.urls(s, s.rows("SELECT " + row(me, lat, lng) + " FROM venues v WHERE v.venueid = ?", id), "url_link", "backgnd_url");
		for (int i = 0; i < a.length(); i++)
			a.getJSONObject(i).put("backgnd", a.getJSONObject(i).getString("backgnd_url"));
		return a;
	}

	// active venues matching cond, newest first, paged on the venue id
	static JSONArray venues(StandIn s, StandIn.Req r, String cond, String cursor) throws Exception {
		return Accounts.urls(s, s.rows("SELECT " + row(r.num("userid"), r.dbl("lat"), r.dbl("lng")) + " FROM venues v WHERE v.venue_status = 'ACTIVE'" + cond
				+ Accounts.page(r, "v.venueid", cursor)), "url_link", "backgnd_url");
	}

	// the venues the viewer may see: the public ones, their own and those they belong to
	static String seen(long me) {
		return " AND (v.public_status = 'PUBLIC' OR v.user_id = " + me + " OR EXISTS (SELECT 1 FROM members m WHERE m.venueid = v.venueid AND m.userid = " + me + "))";
	}

	static String search(String txt) {
		String like = "'%" + txt.trim().toLowerCase().replace("'", "''").replace("%", "\\%").replace("_", "\\_") + "%'";
		return " AND (LOWER(v.name) LIKE " + like + " OR LOWER(v.venue_desc) LIKE " + like + " OR LOWER(v.locality) LIKE " + like + " OR LOWER(v.city) LIKE " + like + ")";
	}

	// the creator or an admin of the venue
	static boolean admin(StandIn s, long me, long id) throws Exception {
		return me > 0 && s.row("SELECT 1 FROM venues v WHERE venueid = ? AND (user_id = ? OR EXISTS (SELECT 1 FROM members m WHERE m.venueid = v.venueid AND m.userid = ? AND m.member_status = 2))",
				id, me, me) != null;
	}

	static JSONArray status(StandIn s, long me, long id) throws Exception {
		return new JSONArray().put(s.row("SELECT COALESCE((SELECT member_status FROM members WHERE venueid = v.venueid AND userid = ?), 0) AS member_status,"
				+ " (SELECT COUNT(*) FROM members m WHERE m.venueid = v.venueid AND m.member_status = 2) AS administered FROM venues v WHERE venueid = ?", me, id));
	}

	static void remove(StandIn s, long id) throws Exception {
		for (String t : new String[] {"bookmarks", "members", "venue_follows", "venues"})
			s.update("DELETE FROM " + t + " WHERE venueid = ?", id);
	}

	// the venue types of the app's lists as the screens number them (1 and 7 mosques, 2 restaurants)
	static int typeId(String type) {
		switch (type.toLowerCase()) {
			case "mosque":
				return 1;
			case "restaurant":
				return 2;
			case "clinic":
			case "hospital":
				return 3;
			case "supermarket":
				return 4;
			case "government":
				return 5;
			case "surau":
				return 7;
			default:
				return 10;
		}
	}
}
