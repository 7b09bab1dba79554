// Stand-in back end (see StandIn): prayer zones and their tables, Hijri month lengths, geocoding, places, directions.
// The zones and towns are those of files/places.txt. A zone's prayer times are worked out for its point with the
// app's own PrayTime (JAKIM's angles: Fajr 20, Isha 18 degrees; Asr Shafii; Imsak 10 minutes before Subuh; UTC+8)
// and kept per date. The outside lookups (reverse geocoding, place search, directions, a Facebook picture) are
// answered from the same towns and the stored venues.
package server;

import com.bravivex.lib.PrayTime;

import java.io.File;
import java.time.LocalDate;
import java.time.chrono.HijrahDate;
import java.time.temporal.ChronoField;

import org.json.JSONArray;
import org.json.JSONObject;

class Zones {

	static void register(StandIn s) throws Exception {
		s.sql("CREATE TABLE IF NOT EXISTS zones (code VARCHAR PRIMARY KEY, areas VARCHAR, lat DOUBLE, lng DOUBLE)");
		s.sql("CREATE TABLE IF NOT EXISTS places (name VARCHAR PRIMARY KEY, state VARCHAR, zip VARCHAR, country_code VARCHAR, country VARCHAR, lat DOUBLE, lng DOUBLE, zone VARCHAR)");
		s.sql("CREATE TABLE IF NOT EXISTS solat_times (areacode VARCHAR, tarikh VARCHAR, imsak VARCHAR, subuh VARCHAR, syuruk VARCHAR, zohor VARCHAR, asar VARCHAR,"
				+ " maghrib VARCHAR, isyak VARCHAR, PRIMARY KEY (areacode, tarikh))");
		s.sql("CREATE TABLE IF NOT EXISTS hijri_offsets (country_code VARCHAR, h_y INT, h_m INT, offset_symbol VARCHAR, PRIMARY KEY (country_code, h_y, h_m))");
		for (String[] f : Downloads.data("places.txt")) {
			if (f[0].equals("zone"))
				s.update("MERGE INTO zones KEY (code) VALUES (?, ?, ?, ?)", f[1], f[2], Double.valueOf(f[3]), Double.valueOf(f[4]));
			else
				s.update("MERGE INTO places KEY (name) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", f[1], f[2], f[3], f[4], f[5], Double.valueOf(f[6]), Double.valueOf(f[7]), f[8]);
		}

		// the zone of the nearest town or zone point
		s.on("sc 82", r -> s.rows("SELECT zone AS areacode FROM (SELECT zone, lat, lng FROM places WHERE zone <> '' UNION ALL SELECT code, lat, lng FROM zones)"
				+ " ORDER BY " + Accounts.km(r.dbl("lat"), r.dbl("lng")) + " LIMIT 1"));
		// a zone's times for limit days from tarikh, worked out for the days not kept yet
		s.on("sc 83", r -> {
			String code = r.get("areacode");
			JSONObject z = s.row("SELECT lat, lng FROM zones WHERE code = ?", code);
			if (z == null)
				return new JSONArray();
			LocalDate from = LocalDate.parse(r.get("tarikh"));
			for (int i = 0; i < r.num("limit"); i++) {
				String day = from.plusDays(i).toString();
				if (s.row("SELECT 1 FROM solat_times WHERE areacode = ? AND tarikh = ?", code, day) == null) {
					String[] t = times(z.getDouble("lat"), z.getDouble("lng"), from.plusDays(i));
					s.update("INSERT INTO solat_times VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", code, day, t[0], t[1], t[2], t[3], t[4], t[5], t[6]);
				}
			}
			return s.rows("SELECT imsak AS \"Imsak\", subuh AS \"Subuh\", syuruk AS \"Syuruk\", zohor AS \"Zohor\", asar AS \"Asar\", maghrib AS \"Maghrib\", isyak AS \"Isyak\","
					+ " tarikh FROM solat_times WHERE areacode = ? AND tarikh >= ? ORDER BY tarikh LIMIT ?", code, from.toString(), r.num("limit"));
		});

		// Hijri month lengths as the calendar's users set them: '<', '<<', '>' or '-' a month of a year
		s.on("actif 2002", r -> s.rows("SELECT offset_symbol, h_y AS \"year\", h_m AS \"month\" FROM hijri_offsets WHERE country_code = ? AND h_y = ? ORDER BY h_m",
				r.get("country_code"), r.num("year")));
		s.on("actif 26000", r -> {
			s.update("MERGE INTO hijri_offsets KEY (country_code, h_y, h_m) VALUES (?, ?, ?, ?)", r.get("country_code"), r.num("h_y"), r.num("h_m"), r.get("offset_symbol"));
			return new JSONArray();
		});
		// the Hijri calendar's months (HijriCalendarProfile): a first row it passes over (the country and this Hijri year),
		// then the length of each month of the year the country's users set: 30 (odd months) or 29 days, moved by the symbol
		s.on("actif_areacode.php", r -> {
			JSONArray a = StandIn.one("country_code", r.get("countrycode"), "year", HijrahDate.now().get(ChronoField.YEAR));
			JSONArray m = s.rows("SELECT h_m, CASE MOD(h_m, 2) WHEN 1 THEN 30 ELSE 29 END + CASE offset_symbol WHEN '>' THEN 1 WHEN '<' THEN -1 WHEN '<<' THEN -2 ELSE 0 END"
					+ " AS max_day FROM hijri_offsets WHERE country_code = ? AND h_y = ? ORDER BY h_m", r.get("countrycode"), a.getJSONObject(0).getInt("year"));
			for (int i = 0; i < m.length(); i++)
				a.put(m.get(i));
			return a;
		});

		// reverse geocoding: the nearest town, as LocationCore's lookup and Google's geocode answer it
		s.on("areacode.php", r -> {
			String[] ll = r.get("latlng").split(",");
			JSONObject p = nearest(s, Double.parseDouble(ll[0]), Double.parseDouble(ll[1]));
			return new JSONObject().put("city", p.get("name")).put("countryCode", p.get("country_code")).put("country", p.get("country")).put("zip", p.get("zip"));
		});
		s.on("maps/api/geocode/json", r -> {
			String[] ll = r.get("latlng").split(",");
			JSONObject p = nearest(s, Double.parseDouble(ll[0]), Double.parseDouble(ll[1]));
			JSONArray parts = new JSONArray()
					.put(part(p.getString("name"), p.getString("name"), "locality", "political"))
					.put(part(p.getString("state"), p.getString("state"), "administrative_area_level_1", "political"))
					.put(part(p.getString("country"), p.getString("country_code"), "country", "political"))
					.put(part(p.getString("zip"), p.getString("zip"), "postal_code"));
			return new JSONObject().put("status", "OK").put("results", new JSONArray().put(new JSONObject().put("address_components", parts)
					.put("formatted_address", address(p)).put("geometry", new JSONObject().put("location", new JSONObject().put("lat", p.getDouble("lat")).put("lng", p.getDouble("lng"))))));
		});

		// place search: the towns and the public venues whose names hold the input; details by reference
		s.on("maps/api/place/autocomplete/json", r -> {
			String like = "%" + r.get("input").trim().toLowerCase() + "%";
			JSONArray a = s.rows("SELECT 'place:' || name AS reference, name || ', ' || state || ', ' || country AS description FROM places WHERE LOWER(name) LIKE ?"
					+ " UNION ALL SELECT 'venue:' || venueid, name || CASE WHEN city <> '' THEN ', ' || city ELSE '' END FROM venues"
					+ " WHERE LOWER(name) LIKE ? AND venue_status = 'ACTIVE' AND public_status = 'PUBLIC'", like, like);
			for (int i = 0; i < a.length(); i++)
				a.getJSONObject(i).put("id", a.getJSONObject(i).getString("reference"));
			return new JSONObject().put("status", "OK").put("predictions", a);
		});
		s.on("maps/api/place/details/json", r -> {
			String ref = r.get("reference");
			JSONObject p = ref.startsWith("venue:")
					? s.row("SELECT name, city AS state, '' AS country, lat, lng FROM venues WHERE venueid = ?", Long.parseLong(ref.substring(6)))
					: s.row("SELECT name, state, country, lat, lng FROM places WHERE name = ?", ref.replaceFirst("^place:", ""));
			if (p == null)
				return new JSONObject().put("status", "NOT_FOUND");
			return new JSONObject().put("status", "OK").put("result", new JSONObject().put("name", p.get("name")).put("formatted_address", address(p))
					.put("geometry", new JSONObject().put("location", new JSONObject().put("lat", p.getDouble("lat")).put("lng", p.getDouble("lng")))));
		});

		// directions: a straight line from origin to destination
		s.on("maps/api/directions/json", r -> {
			String[] o = r.get("origin").split(","), d = r.get("destination").split(",");
			String points = poly(Double.parseDouble(o[0]), Double.parseDouble(o[1]), 0, 0) + poly(Double.parseDouble(d[0]), Double.parseDouble(d[1]), Double.parseDouble(o[0]), Double.parseDouble(o[1]));
			return new JSONObject().put("status", "OK").put("routes", new JSONArray().put(new JSONObject().put("overview_polyline", new JSONObject().put("points", points))));
		});

		// a Facebook user's picture: the sign-in service isn't rebuilt, every user has the same placeholder
		s.on("graph.facebook.com", r -> new File(Downloads.FILES, "facebook/picture.png"));
	}

	// a day's Imsak, Subuh, Syuruk, Zohor, Asar, Maghrib, Isyak as HH:mm
	static String[] times(double lat, double lng, LocalDate d) {
		PrayTime p = new PrayTime();
		p.setCustomParams(new double[] {20, 1, 0, 0, 18});
		p.setCalcMethod(p.Custom);
		p.setAsrJuristic(p.Shafii);
		// Fajr, Sunrise, Dhuhr, Asr, Sunset, Maghrib, Isha
		double[] t = p.getDatePrayerTimes2(d.getYear(), d.getMonthValue(), d.getDayOfMonth(), lat, lng, 8);
		double[] h = {t[0] - 10 / 60.0, t[0], t[1], t[2], t[3], t[5], t[6]};
		String[] out = new String[7];
		for (int i = 0; i < 7; i++) {
			long m = Math.round(h[i] * 60);
			out[i] = String.format("%02d:%02d", m / 60 % 24, m % 60);
		}
		return out;
	}

	static JSONObject nearest(StandIn s, double lat, double lng) throws Exception {
		return s.row("SELECT * FROM places ORDER BY " + Accounts.km(lat, lng) + " LIMIT 1");
	}

	static JSONObject part(String longName, String shortName, String... types) throws Exception {
		return new JSONObject().put("long_name", longName).put("short_name", shortName).put("types", new JSONArray(types));
	}

	static String address(JSONObject p) throws Exception {
		StringBuilder b = new StringBuilder(p.getString("name"));
		for (String k : new String[] {"state", "country"})
			if (!p.getString(k).isEmpty() && !p.getString(k).equals(p.getString("name")))
				b.append(", ").append(p.getString(k));
		return b.toString();
	}

	// a point of an encoded polyline (Google's format), as the difference from the point before
	static String poly(double lat, double lng, double lat0, double lng0) {
		StringBuilder b = new StringBuilder();
		for (long v : new long[] {Math.round(lat * 1e5) - Math.round(lat0 * 1e5), Math.round(lng * 1e5) - Math.round(lng0 * 1e5)}) {
			v = v < 0 ? ~(v << 1) : v << 1;
			while (v >= 0x20) {
				b.append((char) ((0x20 | (v & 0x1f)) + 63));
				v >>= 5;
			}
			b.append((char) (v + 63));
		}
		return b.toString();
	}
}
