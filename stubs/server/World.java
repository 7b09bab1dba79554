// Stand-in back end (see StandIn): world prayer times worked out for a place, and the user's saved settings (sc 87, 89, 90).
package server;

import com.bravivex.lib.PrayTime;
import com.ibm.icu.util.TimeZone;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;

class World {

	// the screen's names of calc 0-5 and the offsets it sends (minutes), as its dialogs have them
	static final String[] METHODS = {"Auto", "MWL", "ISNA", "Egyption GAS", "Umm al-Qura", "University at Karachi"};
	static final String[] OFFSETS = {"SubuhOffsetMinute", "SyurukOffsetMinute", "DhuhaOffsetMinute", "ZohorOffsetMinute", "JummuahOffsetMinute",
			"AsarOffsetMinute", "MaghribOffsetMinute", "IsyakOffsetMinute"};
	// the days one answer gives, from tarikh on
	static final int DAYS = 7;
	// a personal setting as the screen reads it (set 2; calc_method is the calc to select it with)
	static final String SET = "SELECT id, 2 AS \"set\", method, countrycode, countryname, locality, lat, lng, calc AS calc_method, juristic AS \"Juristic\","
			+ " daylight, gmt, subuh AS \"SubuhOffsetMinute\", syuruk AS \"SyurukOffsetMinute\", dhuha AS \"DhuhaOffsetMinute\", zohor AS \"ZohorOffsetMinute\","
			+ " jummuah AS \"JummuahOffsetMinute\", asar AS \"AsarOffsetMinute\", maghrib AS \"MaghribOffsetMinute\", isyak AS \"IsyakOffsetMinute\" FROM world_settings";

	static void register(StandIn s) throws Exception {
		// method 1: for the whole country of countrycode, else local: within 50 km of lat, lng
		s.sql("CREATE TABLE IF NOT EXISTS world_settings (id IDENTITY, userid BIGINT, method INT, countrycode VARCHAR, countryname VARCHAR, locality VARCHAR,"
				+ " lat DOUBLE, lng DOUBLE, calc INT, juristic DOUBLE, daylight INT, gmt DOUBLE, subuh INT, syuruk INT, dhuha INT, zohor INT, jummuah INT,"
				+ " asar INT, maghrib INT, isyak INT)");

		// prayer times of the place for DAYS days: set 1 by the settings sent, else (auto) by the user's personal setting that
		// covers the place or the country's usual method, with the place's time zone; save=1 keeps the settings sent as the
		// user's personal setting. Answer: the user's personal settings (set 2), the summary (set 1), one row per day
		s.on("sc 87", r -> {
			long user = r.num("userid");
			double lat = r.dbl("lat"), lng = r.dbl("lng");
			String cc = r.get("countrycode");
			JSONObject saved = null;
			if (r.num("save") == 1 && user > 0)
				saved = save(s, r, user);
			// the settings: those sent, else the personal setting for the place
			JSONObject set = new JSONObject();
			for (String k : OFFSETS)
				set.put(k, r.num(k));
			set.put("calc", r.num("calc")).put("Juristic", r.dbl("Juristic") == 2.0 ? 2.0 : 1.0);
			boolean manual = r.num("set") == 1;
			JSONObject mine = manual ? null : covering(s, user, cc, lat, lng);
			if (mine != null) {
				for (String k : OFFSETS)
					set.put(k, mine.getLong(k));
				set.put("calc", mine.getLong("calc_method")).put("Juristic", mine.getDouble("Juristic"));
			}

			int calc = set.getInt("calc");
			PrayTime p = new PrayTime();
			String method;
			if (calc >= 1 && calc <= 5) {
				p.setCalcMethod(calc - 1);
				method = METHODS[calc];
			} else if (cc.matches("MY|SG|BN|ID")) {
				p.setCustomParams(new double[] {20, 1, 0, 0, 18});
				p.setCalcMethod(p.Custom);
				method = "Auto (Fajr 20\u00B0, Isyak 18\u00B0)";
			} else {
				p.setCalcMethod(p.MWL);
				method = "Auto (MWL)";
			}
			p.setAsrJuristic(set.getDouble("Juristic") == 2.0 ? p.Hanafi : p.Shafii);

			// the time zone: of the country's zones, the one nearest the sun's time at lng
			TimeZone zone = null;
			for (String id : cc.isEmpty() ? new String[0] : TimeZone.getAvailableIDs(cc)) {
				TimeZone z = TimeZone.getTimeZone(id);
				if (zone == null || Math.abs(z.getRawOffset() / 3600000.0 - lng / 15) < Math.abs(zone.getRawOffset() / 3600000.0 - lng / 15))
					zone = z;
			}
			double gmt = manual ? r.dbl("gmt") : zone != null ? zone.getRawOffset() / 3600000.0 : Math.round(lng / 15);

			Calendar day = new GregorianCalendar();
			if (r.get("tarikh").matches("\\d{4}-\\d{2}-\\d{2}")) {
				String[] t = r.get("tarikh").split("-");
				day.set(Integer.parseInt(t[0]), Integer.parseInt(t[1]) - 1, Integer.parseInt(t[2]));
			}
			JSONArray days = new JSONArray();
			long daylight0 = 0;
			for (int i = 0; i < DAYS; i++, day.add(Calendar.DATE, 1)) {
				int y = day.get(Calendar.YEAR), m = day.get(Calendar.MONTH) + 1, d = day.get(Calendar.DATE);
				long daylight = r.num("daylight");
				if (!manual) {
					Calendar noon = new GregorianCalendar(java.util.TimeZone.getTimeZone("GMT"));
					noon.clear();
					noon.set(y, m - 1, d, 12, 0);
					daylight = zone == null ? 0 : (zone.getOffset(noon.getTimeInMillis() - (long) (gmt * 3600000)) - zone.getRawOffset()) / 60000;
				}
				if (i == 0)
					daylight0 = daylight;
				// Fajr, Sunrise, Dhuhr, Asr, Sunset, Maghrib, Isha in hours of the zone's standard time
				double[] t = p.getDatePrayerTimes2(y, m, d, lat, lng, gmt);
				double h = daylight / 60.0;
				boolean friday = day.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY;
				days.put(new JSONObject().put("tarikh", String.format("%04d-%02d-%02d", y, m, d))
						// Imsak is ten minutes before Subuh
						.put("Imsak", hm(t[0] + h - 10 / 60.0, set.getLong("SubuhOffsetMinute")))
						.put("Subuh", hm(t[0] + h, set.getLong("SubuhOffsetMinute")))
						.put("Syuruk", hm(t[1] + h, set.getLong("SyurukOffsetMinute")))
						.put("Zohor", hm(t[2] + h, set.getLong(friday ? "JummuahOffsetMinute" : "ZohorOffsetMinute")))
						.put("Asar", hm(t[3] + h, set.getLong("AsarOffsetMinute")))
						.put("Maghrib", hm(t[5] + h, set.getLong("MaghribOffsetMinute")))
						.put("Isyak", hm(t[6] + h, set.getLong("IsyakOffsetMinute"))));
			}

			JSONObject sum = new JSONObject(set.toString()).put("set", 1).put("juris", String.valueOf(set.getDouble("Juristic")))
					.put("daylight", daylight0).put("gmt", gmt).put("countryname", r.get("countryname")).put("countrycode", cc)
					.put("locality", r.get("locality")).put("calc_method", method)
					.put("juristic", set.getDouble("Juristic") == 2.0 ? "Hanafi" : "Shafie/Hambali")
					.put("zone", (zone == null ? "" : zone.getID() + " ") + String.format("GMT%+.2f", gmt + daylight0 / 60.0))
					.put("info", (mine != null ? (mine.getLong("method") == 1 ? "Country based" : "Local based") + " personal setting. " : manual ? "Manual setting. " : "")
							+ DAYS + " days from " + days.getJSONObject(0).getString("tarikh"))
					.put("lat_lng", "Latitude: " + dms(lat, "N", "S") + ", Longitude: " + dms(lng, "E", "W"));
			sum.remove("Juristic");
			if (saved != null)
				sum.put("meta_value", saved);
			JSONArray out = user > 0 ? s.rows(SET + " WHERE userid = ? ORDER BY id", user) : new JSONArray();
			out.put(sum);
			for (int i = 0; i < days.length(); i++)
				out.put(days.get(i));
			return out;
		});
		// the user's personal settings
		s.on("sc 89", r -> s.rows(SET + " WHERE userid = ? ORDER BY id", r.num("userid")));
		// removes a personal setting (the answer's item lets the screen drop its row)
		s.on("sc 90", r -> StandIn.one("id", r.num("id"), "removed", s.update("DELETE FROM world_settings WHERE id = ?", r.num("id"))));
	}

	// keeps the settings sent as the user's personal setting for the country (country=1) or the place; one that covers
	// the same is replaced. Gives it as the screen reads it
	static JSONObject save(StandIn s, StandIn.Req r, long user) throws Exception {
		int method = r.num("country") == 1 ? 1 : 0;
		JSONObject old = null;
		JSONArray mine = s.rows(SET + " WHERE userid = ? AND method = ?", user, method);
		for (int i = 0; i < mine.length(); i++) {
			JSONObject e = mine.getJSONObject(i);
			if (method == 1 ? e.getString("countrycode").equals(r.get("countrycode")) : km(e.getDouble("lat"), e.getDouble("lng"), r.dbl("lat"), r.dbl("lng")) < 50)
				old = e;
		}
		Object[] v = {user, method, r.get("countrycode"), r.get("countryname"), r.get("locality"), r.dbl("lat"), r.dbl("lng"), r.num("calc"),
				r.dbl("Juristic") == 2.0 ? 2.0 : 1.0, r.num("daylight"), r.dbl("gmt"), r.num("SubuhOffsetMinute"), r.num("SyurukOffsetMinute"),
				r.num("DhuhaOffsetMinute"), r.num("ZohorOffsetMinute"), r.num("JummuahOffsetMinute"), r.num("AsarOffsetMinute"), r.num("MaghribOffsetMinute"),
				r.num("IsyakOffsetMinute")};
		String cols = "userid, method, countrycode, countryname, locality, lat, lng, calc, juristic, daylight, gmt, subuh, syuruk, dhuha, zohor, jummuah, asar, maghrib, isyak";
		long id;
		if (old != null) {
			id = old.getLong("id");
			s.update("UPDATE world_settings SET (" + cols + ") = (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) WHERE id = " + id, v);
		} else {
			id = s.insert("INSERT INTO world_settings (" + cols + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", v);
		}
		return s.row(SET + " WHERE id = ?", id);
	}

	// the user's personal setting for the place: a local one within 50 km, else one for the country
	static JSONObject covering(StandIn s, long user, String cc, double lat, double lng) throws Exception {
		JSONObject country = null;
		JSONArray mine = s.rows(SET + " WHERE userid = ? ORDER BY id", user);
		for (int i = 0; i < mine.length(); i++) {
			JSONObject e = mine.getJSONObject(i);
			if (e.getLong("method") != 1 && km(e.getDouble("lat"), e.getDouble("lng"), lat, lng) < 50)
				return e;
			if (e.getLong("method") == 1 && e.getString("countrycode").equals(cc))
				country = e;
		}
		return country;
	}

	// hours of the day, plus offset minutes, to the nearest minute as HH:MM
	static String hm(double hours, long offset) {
		if (Double.isNaN(hours))
			return "--:--";
		long min = (long) Math.floor(hours * 60 + 0.5) + offset;
		min = ((min % 1440) + 1440) % 1440;
		return String.format("%02d:%02d", min / 60, min % 60);
	}

	static String dms(double deg, String pos, String neg) {
		double a = Math.abs(deg);
		return (int) a + "\u00B0 " + (int) ((a - (int) a) * 60) + "' " + (deg < 0 ? neg : pos);
	}

	static double km(double lat1, double lng1, double lat2, double lng2) {
		double dlat = Math.toRadians(lat2 - lat1), dlng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dlat / 2) * Math.sin(dlat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dlng / 2) * Math.sin(dlng / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
