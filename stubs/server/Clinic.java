// Stand-in back end (see StandIn): doctors, queues, appointments, SMS and promotions.
package server;

import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

class Clinic {

	static void register(StandIn s) throws Exception {
		// a venue's doctors (no call of the app creates one: the clinic's back office does); docid = the doctor's own account (users.id),
		// as the venue screens open a doctor's appointments with the row's userid and the SMS list with its docid
		s.sql("CREATE TABLE IF NOT EXISTS doctors (docid BIGINT, venueid BIGINT, title VARCHAR DEFAULT 'Dr.', name VARCHAR, subclinic VARCHAR DEFAULT '',"
				+ " expertise VARCHAR DEFAULT '', qualification VARCHAR DEFAULT '', room_label VARCHAR DEFAULT '', alias VARCHAR DEFAULT '', availability VARCHAR DEFAULT 'Available',"
				+ " profile_url VARCHAR DEFAULT '', am_time_string VARCHAR DEFAULT '', pm_time_string VARCHAR DEFAULT '', time_format VARCHAR DEFAULT '0', PRIMARY KEY (docid, venueid))");
		// appointments asked for (sc 165); queueno once the patient takes a number on the day
		s.sql("CREATE TABLE IF NOT EXISTS appointments (id IDENTITY, venueid BIGINT, docid BIGINT, userid BIGINT, appt_date TIMESTAMP, apptext VARCHAR DEFAULT '',"
				+ " appt_status VARCHAR DEFAULT 'ACCEPTED', queueno INT, queue_date TIMESTAMP, queue_status VARCHAR DEFAULT '', created TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
		// the day's queue numbers of a venue (per doctor, or per service for tickets)
		s.sql("CREATE TABLE IF NOT EXISTS queue (id IDENTITY, venueid BIGINT, docid BIGINT DEFAULT 0, servicename VARCHAR DEFAULT '', userid BIGINT, queueno INT, syncid BIGINT DEFAULT 0,"
				+ " printerid VARCHAR DEFAULT '', queue_status VARCHAR DEFAULT 'WAITING', taken TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
		s.sql("CREATE TABLE IF NOT EXISTS doctor_days (docid BIGINT, appt_day DATE, verify_status INT DEFAULT 0, set_marker INT DEFAULT 0, PRIMARY KEY (docid, appt_day))");
		s.sql("CREATE TABLE IF NOT EXISTS doc_assign (profile_id BIGINT, venueid BIGINT, docid BIGINT, PRIMARY KEY (profile_id, docid))");
		s.sql("CREATE TABLE IF NOT EXISTS sms (id IDENTITY, venueid BIGINT, docid BIGINT DEFAULT 0, appointment BIGINT DEFAULT 0, sender BIGINT, message VARCHAR,"
				+ " sent TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
		s.sql("CREATE TABLE IF NOT EXISTS sms_templates (id IDENTITY, venueid BIGINT, template_name VARCHAR, template_detail VARCHAR)");
		s.sql("ALTER TABLE venues ADD COLUMN IF NOT EXISTS appt_sms_reminder INT DEFAULT 0");

		// the venue profile (Venues) and the nearby venues (Accounts): doctors listed = the doctors' panel and the queue shown
		for (String key : new String[] {"actif 6", "actif 20004"}) {
			StandIn.Call venues = s.call(key);
			s.on(key, r -> {
				JSONArray a = (JSONArray) venues.answer(r);
				for (int i = 0; i < a.length(); i++) {
					JSONObject o = a.getJSONObject(i);
					int doctors = s.row("SELECT COUNT(*) AS n FROM doctors WHERE venueid = ?", o.getLong("venueid")).getInt("n");
					o.put(key.equals("actif 6") ? "doc_stat_enabled" : "doc_listing", doctors > 0 ? 1 : 0);
					if (key.equals("actif 6"))
						o.put("queue_sys_enabled", doctors > 0 ? 1 : 0);
				}
				return a;
			});
		}

		// the venue's doctors with today's appointments and queue
		s.on("sc 100", r -> doctors(s, "d.venueid = ?" + Menus.page(r.num("mode"), r.num("id"), "d.docid"), r.num("userid"), r.num("venueid")));
		// the words a doctor search offers: the venue's doctors' names, clinics and expertise
		s.on("sc 172", r -> {
			JSONObject o = new JSONObject();
			JSONArray w = s.rows("SELECT name AS w FROM doctors WHERE venueid = ? UNION SELECT subclinic FROM doctors WHERE venueid = ? UNION SELECT expertise FROM doctors"
					+ " WHERE venueid = ?", r.num("venueid"), r.num("venueid"), r.num("venueid"));
			for (int i = 0; i < w.length(); i++)
				o.put("k" + i, w.getJSONObject(i).getString("w"));
			return new JSONArray().put(o);
		});
		// doctors matching the words, at the venue (or anywhere)
		s.on("sc 148", r -> doctors(s, "(? = 0 OR d.venueid = ?) AND LOWER(d.title || ' ' || d.name || ' ' || d.subclinic || ' ' || d.expertise) LIKE LOWER(?)",
				r.num("userid"), r.num("venueid"), r.num("venueid"), "%" + r.get("txt").trim() + "%"));
		// an appointment asked for: id = the doctor (docid is always sent empty); appdate "DD/MM/YYYY h:mm AM"
		s.on("sc 165", r -> {
			java.time.LocalDateTime at = java.time.LocalDateTime.parse(r.get("appdate").trim().toUpperCase(Locale.US),
					java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy h:mm a", Locale.US));
			long doc = r.num("docid") > 0 ? r.num("docid") : r.num("id");
			s.insert("INSERT INTO appointments (venueid, docid, userid, appt_date, apptext) VALUES (?, ?, ?, ?, ?)", r.num("venueid"), doc, r.num("userid"),
					java.sql.Timestamp.valueOf(at), r.get("apptext"));
			// the doctor is told (NotificationProfile 5001: "IC: .. requested an appointment with:", On: dd-mm-yyyy hh:mm AM)
			s.update("UPDATE notifications SET action_text = ? WHERE id = ?", at.format(java.time.format.DateTimeFormatter.ofPattern("dd-MM-yyyy hh:mm a", Locale.US)),
					Posts.notify(s, doc, r.num("userid"), 5001, r.get("apptext"), r.num("venueid"), "", ""));
			return new JSONArray();
		});
		// a doctor's appointment days from date on, with their count and numbers taken
		s.on("sc 169", r -> s.rows("SELECT FORMATDATETIME(appt_date, 'yyyy-MM-dd') AS appt_date, COUNT(*) AS total, COUNT(queueno) AS queue_count FROM appointments"
				+ " WHERE docid = ? AND appt_date >= CAST(? AS DATE) GROUP BY FORMATDATETIME(appt_date, 'yyyy-MM-dd') ORDER BY appt_date LIMIT 31", doctor(s, r), r.get("date")));
		// a doctor's appointments of a day (of appt_status), with the patients and the messages sent them
		s.on("sc 170", r -> {
			JSONArray a = Accounts.urls(s, s.rows("SELECT a.id, a.id AS syncid, FORMATDATETIME(a.appt_date, 'yyyy-MM-dd hh:mm a') AS appt_date,"
					+ " COALESCE(FORMATDATETIME(a.queue_date, 'yyyy-MM-dd HH:mm'), '') AS queue_date, COALESCE(CAST(a.queueno AS VARCHAR), '') AS queueno, d.alias,"
					+ " CASE WHEN d.alias = '' THEN '' ELSE '0' END AS alias_num, a.queue_status, COALESCE(NULLIF(u.nickname, ''), u.user_login, '') AS patient_name,"
					+ " COALESCE(u.phoneno, '') AS patient_pri_phone, '' AS patient_sec_phone, COALESCE(u.profile_url, '') AS profile_url"
					+ " FROM appointments a JOIN doctors d ON d.docid = a.docid AND d.venueid = a.venueid LEFT JOIN users u ON u.id = a.userid WHERE a.docid = ? AND CAST(a.appt_date AS DATE) = CAST(? AS DATE)"
					+ " AND (? = '' OR a.appt_status = ?)" + Menus.page(r.num("mode"), r.num("id"), "a.id") + " ORDER BY a.id LIMIT 50",
					doctor(s, r), r.get("date"), r.get("appt_status"), r.get("appt_status")), "profile_url");
			for (int i = 0; i < a.length(); i++)
				a.getJSONObject(i).put("cons", s.rows("SELECT 1 AS action_id, FORMATDATETIME(sent, 'yyyy-MM-dd HH:mm') AS time, message AS msg_txt FROM sms WHERE appointment = ?"
						+ " ORDER BY id", a.getJSONObject(i).getLong("id")));
			return a;
		});
		// the doctors assigned to a profile (a clinic's staff)
		s.on("sc 171", r -> s.rows("SELECT d.docid AS id, d.docid, d.profile_url AS doclink, d.title, d.name, d.subclinic FROM doc_assign x JOIN doctors d ON d.docid = x.docid"
				+ " WHERE x.profile_id = ? AND (? = 0 OR x.venueid = ?)" + Menus.page(r.num("mode"), r.num("id"), "d.docid") + " ORDER BY d.docid",
				r.num("userid"), r.num("venueid"), r.num("venueid")));
		// one assigned (type 1; answer: its row) or removed (0)
		s.on("sc 174", r -> {
			if (r.get("type").equals("1")) {
				s.update("MERGE INTO doc_assign (profile_id, venueid, docid) KEY (profile_id, docid) VALUES (?, ?, ?)", r.num("profile_id"), r.num("venueid"), r.num("docid"));
				return s.rows("SELECT docid AS id, docid, profile_url AS doclink, title, name, subclinic FROM doctors WHERE docid = ?", r.num("docid"));
			}
			s.update("DELETE FROM doc_assign WHERE profile_id = ? AND docid = ?", r.num("profile_id"), r.num("docid"));
			return new JSONArray();
		});
		// the queue and SMS actions, by the cmd of the PHP-serialized meta_data
		s.on("sc 7000", r -> action(s, Pherialize.unserialize(r.get("meta_data")).toArray()));
		s.on("actif 7000", r -> action(s, Pherialize.unserialize(r.get("meta_data")).toArray()));
		// the venue's SMS templates
		s.on("sc 7001", r -> s.rows("SELECT id, template_name, template_detail FROM sms_templates WHERE venueid = ? ORDER BY id", r.num("venueid")));
		// promotions: the venue's events added since sync_date; an event with a poster counts for the module asked (<module>=1)
		s.on("sc 161", r -> {
			String module = "package";
			for (String k : r.p.keySet())
				if (r.get(k).equals("1") && !java.util.Set.of("function_id", "userid", "deviceid", "venueid", "sync_date").contains(k))
					module = k;
			JSONArray a = s.rows("SELECT eventid AS id, event_name, event_desc, event_status, url_link, FORMATDATETIME(created, 'yyyy-MM-dd HH:mm:ss') AS last_sync FROM events"
					+ " WHERE venueid = ? AND event_status <> 'DELETED' AND created > PARSEDATETIME(?, 'yyyy-MM-dd') ORDER BY created",
					r.num("venueid"), r.get("sync_date").length() >= 10 ? r.get("sync_date").substring(0, 10) : "2000-01-01");
			for (int i = 0; i < a.length(); i++) {
				JSONObject o = a.getJSONObject(i);
				o.put("file", s.url(o.getString("url_link"))).put(module, o.getString("url_link").isEmpty() ? "0" : "1");
			}
			return a;
		});
	}

	// the doctor meant: docid, else the doctor whose account asks
	static long doctor(StandIn s, StandIn.Req r) throws Exception {
		return r.num("docid") > 0 ? r.num("docid") : r.num("userid");
	}

	// doctors as sc 100/148 answer them: today's appointments, numbers taken and the one being served; idno = docid (MakeAppointmentActivity)
	static JSONArray doctors(StandIn s, String where, long user, Object... args) throws Exception {
		JSONArray a = Accounts.urls(s, s.rows("SELECT d.docid AS id, d.docid AS idno, d.docid, d.venueid, d.docid AS userid, d.title, d.name, d.subclinic, d.expertise, d.expertise AS expert,"
				+ " d.qualification, d.room_label, d.availability, d.profile_url, v.name AS venue_name, v.url_link,"
				+ " CASE WHEN d.availability = 'Available' THEN 'Online' ELSE 'Offline' END AS online,"
				+ " (SELECT COUNT(*) FROM appointments WHERE docid = d.docid AND CAST(appt_date AS DATE) = CURRENT_DATE) AS appt_count,"
				+ " (SELECT COUNT(*) FROM queue WHERE docid = d.docid AND CAST(taken AS DATE) = CURRENT_DATE) AS queue_count,"
				+ " (SELECT COUNT(*) FROM queue WHERE docid = d.docid AND CAST(taken AS DATE) = CURRENT_DATE AND queue_status = 'WAITING') AS waiting,"
				+ " COALESCE((SELECT MAX(queueno) FROM queue WHERE docid = d.docid AND CAST(taken AS DATE) = CURRENT_DATE AND queue_status = 'DONE'), 0) AS serving,"
				+ " EXISTS (SELECT 1 FROM doc_assign x WHERE x.docid = d.docid AND x.profile_id = " + user + ") AS assigned"
				+ " FROM doctors d JOIN venues v ON v.venueid = d.venueid WHERE " + where + " ORDER BY d.docid", args), "profile_url", "url_link");
		for (int i = 0; i < a.length(); i++) {
			JSONObject d = a.getJSONObject(i);
			d.put("onlineStatus", d.getLong("waiting") + " waiting").put("queue_info1_q", String.valueOf(d.getLong("serving")))
					.put("queue_info1_c", String.valueOf(d.getLong("waiting")));
			if (!d.getBoolean("assigned"))
				d.remove("assigned");
		}
		return a;
	}

	// sc/actif 7000: cmd 100 a service ticket, 200 a number for an appointment (folder ready), 2004/2005 messages to patients,
	// 2006 the doctors to verify on a day, 2007/2011 a doctor's day verified/marked, 2009 a doctor's status, 2010 the venue's SMS reminder, 2020 a doctor's hours
	static JSONArray action(StandIn s, MixedArray m) throws Exception {
		long venue = num(m, "venueid"), user = num(m, "userid"), doc = num(m, "docid");
		switch ((int) num(m, "cmd")) {
		case 100: {
			int no = next(s, venue, 0, m.getString("servicename"));
			s.insert("INSERT INTO queue (venueid, servicename, userid, queueno, printerid) VALUES (?, ?, ?, ?, ?)", venue, m.getString("servicename"), user, no,
					m.containsKey("printerid") ? m.getString("printerid") : "");
			return StandIn.one("queueno", String.valueOf(no));
		}
		case 200: {
			long appt = num(m, "syncid");
			JSONObject a = s.row("SELECT queueno FROM appointments WHERE id = ?", appt);
			int no = a != null && a.optInt("queueno", 0) > 0 ? a.getInt("queueno") : next(s, venue, doc, "");
			if (a == null || a.optInt("queueno", 0) == 0) {
				s.insert("INSERT INTO queue (venueid, docid, userid, queueno, syncid, printerid) VALUES (?, ?, ?, ?, ?, ?)", venue, doc, user, no, appt,
						m.containsKey("printerid") ? m.getString("printerid") : "");
				s.update("UPDATE appointments SET queueno = ?, queue_date = CURRENT_TIMESTAMP, queue_status = 'WAITING' WHERE id = ?", no, appt);
			}
			JSONObject d = s.row("SELECT alias FROM doctors WHERE docid = ?", doc);
			String alias = d == null ? "" : d.getString("alias");
			return StandIn.one("folder_ready", 1, "queueno", String.valueOf(no), "alias", alias, "alias_num", alias.isEmpty() ? "" : "0");
		}
		case 2004: {
			MixedArray users = m.containsKey("users") ? m.getArray("users") : new MixedArray();
			if (!"1".equals(m.containsKey("cancel") ? m.getString("cancel") : ""))
				for (Object k : users.keySet())
					s.insert("INSERT INTO sms (venueid, appointment, sender, message) VALUES (?, ?, ?, ?)", venue, Long.parseLong(users.getString(k).trim()), user,
							m.getString("message"));
			return new JSONArray();
		}
		case 2005:
			s.update("INSERT INTO sms (venueid, docid, appointment, sender, message) SELECT ?, docid, id, ?, ? FROM appointments WHERE docid = ?"
					+ " AND CAST(appt_date AS DATE) = CAST(? AS DATE)", venue, user, m.getString("message"), doc, m.getString("appt_date"));
			return new JSONArray();
		case 2007:
		case 2011:
			s.update("MERGE INTO doctor_days (docid, appt_day) KEY (docid, appt_day) VALUES (?, CAST(? AS DATE))", doc, m.getString("verify_date"));
			s.update("UPDATE doctor_days SET " + (m.containsKey("verify_status") ? "verify_status" : "set_marker") + " = ? WHERE docid = ? AND appt_day = CAST(? AS DATE)",
					num(m, m.containsKey("verify_status") ? "verify_status" : "set_marker"), doc, m.getString("verify_date"));
			return status(s, venue, doc, m.getString("verify_date"));
		case 2009:
			return status(s, venue, doc, java.time.LocalDate.now().plusDays(1).toString());
		case 2010:
			s.update("UPDATE venues SET appt_sms_reminder = ? WHERE venueid = ?", num(m, "appt_sms_reminder"), venue);
			return s.rows("SELECT 1001 AS cmd, appt_sms_reminder FROM venues WHERE venueid = ?", venue);
		case 2020:
			s.update("UPDATE doctors SET am_time_string = ?, pm_time_string = ?, time_format = ? WHERE docid = ?", m.getString("am_time_string"), m.getString("pm_time_string"),
					m.getString("time_format"), doc);
			return new JSONArray();
		case 2006: {
			JSONArray a = s.rows("SELECT 1001 AS cmd, appt_sms_reminder FROM venues WHERE venueid = ?", venue);
			JSONArray d = Accounts.urls(s, s.rows("SELECT 2006 AS cmd, d.docid, d.profile_url AS doclink, d.title, d.name, d.subclinic, d.time_format, d.am_time_string, d.pm_time_string,"
					+ " (SELECT COUNT(*) FROM appointments WHERE docid = d.docid AND CAST(appt_date AS DATE) = CAST(? AS DATE)) AS appoint_count,"
					+ " COALESCE(x.set_marker, 0) AS set_marker, COALESCE(x.verify_status, 0) AS verify_status FROM doctors d"
					+ " LEFT JOIN doctor_days x ON x.docid = d.docid AND x.appt_day = CAST(? AS DATE) WHERE d.venueid = ? ORDER BY d.docid",
					m.getString("verify_date"), m.getString("verify_date"), venue), "doclink");
			for (int i = 0; i < d.length(); i++)
				a.put(d.getJSONObject(i));
			return a;
		}
		}
		return new JSONArray();
	}

	static JSONArray status(StandIn s, long venue, long doc, String day) throws Exception {
		return s.rows("SELECT 2009 AS cmd, d.docid, COALESCE(x.verify_status, 0) AS verify_status, v.appt_sms_reminder AS release_status FROM doctors d JOIN venues v"
				+ " ON v.venueid = d.venueid LEFT JOIN doctor_days x ON x.docid = d.docid AND x.appt_day = CAST(? AS DATE) WHERE d.docid = ?", day, doc);
	}

	// the next number of the day at the venue, per doctor or per service
	static int next(StandIn s, long venue, long doc, String service) throws Exception {
		return s.row("SELECT COALESCE(MAX(queueno), 0) + 1 AS n FROM queue WHERE venueid = ? AND docid = ? AND servicename = ? AND CAST(taken AS DATE) = CURRENT_DATE",
				venue, doc, service).getInt("n");
	}

	static long num(MixedArray m, String k) {
		try {
			return m.containsKey(k) ? Long.parseLong(m.getString(k).trim()) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
