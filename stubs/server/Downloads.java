// Stand-in back end (see StandIn): uploads, downloads (azan, Quran, clock themes), hadith.
// What the back end offers for download is in the folder files/ beside this class: azan files (files/azan, a
// folder per key where a key has its own), clock themes (files/themes), the Quran text (files/quran.txt: every
// sura's name, a few suras in full) and hadith (files/hadith.txt); sounds are short silent mp3s. A sura's
// recitation is a zip of one mp3 per verse, as PlayQuran plays it, made from files/quran/verse.mp3.
package server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

class Downloads {

	static final File FILES = new File(System.getProperty("basedir", "."), "stubs/server/files");

	static void register(StandIn s) throws Exception {
		s.sql("CREATE TABLE IF NOT EXISTS quran_suras (id INT PRIMARY KEY, arabic_text VARCHAR, translation VARCHAR, transliteration VARCHAR, verses INT)");
		s.sql("CREATE TABLE IF NOT EXISTS quran_langs (id INT PRIMARY KEY, name VARCHAR)");
		s.sql("CREATE TABLE IF NOT EXISTS quran_verses (db INT, sura INT, verse INT, text VARCHAR, PRIMARY KEY (db, sura, verse))");
		s.sql("CREATE TABLE IF NOT EXISTS hadith (id INT PRIMARY KEY, source VARCHAR, eng VARCHAR, bm VARCHAR)");
		s.sql("CREATE TABLE IF NOT EXISTS clock_themes (id IDENTITY, filename VARCHAR UNIQUE, user_id BIGINT DEFAULT 0, downloads INT DEFAULT 0)");
		for (String[] f : data("quran.txt")) {
			if (f[0].equals("sura"))
				s.update("MERGE INTO quran_suras KEY (id) VALUES (?, ?, ?, ?, ?)", Integer.valueOf(f[1]), f[2], f[3], f[4], Integer.valueOf(f[5]));
			else if (f[0].equals("lang"))
				s.update("MERGE INTO quran_langs KEY (id) VALUES (?, ?)", Integer.valueOf(f[1]), f[2]);
			else
				s.update("MERGE INTO quran_verses KEY (db, sura, verse) VALUES (?, ?, ?, ?)", Integer.valueOf(f[0]), Integer.valueOf(f[1]), Integer.valueOf(f[2]), f[3]);
		}
		for (String[] f : data("hadith.txt"))
			s.update("MERGE INTO hadith KEY (id) VALUES (?, ?, ?, ?)", Integer.valueOf(f[0]), f[1], f[2], f[3]);
		for (File f : list(new File(FILES, "themes")))
			s.update("MERGE INTO clock_themes (filename) KEY (filename) VALUES (?)", f.getName());

		// the folder's files, at <base>downloads/...
		s.on("downloads/", r -> new File(FILES, r.path.substring("downloads/".length())));

		// uploads: the file kept, its path in the user's or venue's record; the answer is not read
		s.on("sc 7", r -> {
			String kept = s.keep(r, "profile");
			if (!kept.isEmpty())
				s.update("UPDATE users SET " + (r.num("profile_backgnd") == 1 ? "profile_backgnd_url" : "profile_url") + " = ? WHERE id = ?", kept, r.num("userid"));
			return StandIn.one("STATUS", "OK", "url", s.url(kept));
		});
		s.on("sc 132", r -> {
			String kept = s.keep(r, "venue");
			if (!kept.isEmpty())
				s.update("UPDATE venues SET " + (r.get("image_type").equals("venue_backgnd") ? "backgnd_url" : "url_link") + " = ? WHERE venueid = ?", kept, r.num("venueid"));
			return StandIn.one("STATUS", "OK", "url", s.url(kept));
		});

		// the azan files of a key (the key's own folder, else the common ones), with their sizes
		s.on("bravivex/listazanfiles.php", r -> {
			File dir = new File(FILES, "azan/" + r.get("key"));
			JSONArray a = new JSONArray();
			for (File f : list(dir.isDirectory() ? dir : new File(FILES, "azan")))
				a.put(new JSONObject().put("name", f.getName()).put("size", f.length()).put("desc", "(silent)")
						.put("link_downloaded", s.base + "downloads/icons/downloaded.png").put("link_undownloaded", s.base + "downloads/icons/undownloaded.png"));
			return a;
		});
		s.on("bravivex/downloadclick.php", r -> {
			File azan = new File(FILES, "azan");
			for (File d : azan.listFiles(File::isDirectory))
				if (new File(d, r.get("file")).isFile())
					return new File(d, r.get("file"));
			return new File(azan, r.get("file"));
		});

		// the Quran: every sura (the list is indexed by sura), the translations held, a sura's verses
		s.on("sc 154", r -> s.rows("SELECT id AS \"suraID\", arabic_text, translation, transliteration, verses AS \"count\" FROM quran_suras ORDER BY id"));
		s.on("sc 156", r -> s.rows("SELECT name AS meta_key, CAST(id AS VARCHAR) AS meta_value FROM quran_langs ORDER BY id"));
		// the text (DatabaseID) with the translation TranslationID; Bismillah: the translation of 1:1
		s.on("sc 155", r -> s.rows("SELECT a.db AS \"DatabaseID\", a.sura AS \"SuraID\", a.verse AS \"VerseID\", a.text AS \"AyahText\", COALESCE(t.text, '') AS \"Translation\","
				+ " COALESCE(b.text, '') AS \"Bismillah\" FROM quran_verses a LEFT JOIN quran_verses t ON t.db = ? AND t.sura = a.sura AND t.verse = a.verse"
				+ " LEFT JOIN quran_verses b ON b.db = ? AND b.sura = 1 AND b.verse = 1 WHERE a.db = ? AND a.sura = ? ORDER BY a.verse",
				r.num("TranslationID"), r.num("TranslationID"), r.num("DatabaseID"), r.num("suraID")));
		// a translation alone
		s.on("sc 157", r -> s.rows("SELECT a.db AS \"DatabaseID\", a.sura AS \"SuraID\", a.verse AS \"VerseID\", a.text AS \"AyahText\", COALESCE(b.text, '') AS \"Bismillah\""
				+ " FROM quran_verses a LEFT JOIN quran_verses b ON b.db = a.db AND b.sura = 1 AND b.verse = 1 WHERE a.db = ? AND a.sura = ? ORDER BY a.verse",
				r.num("DatabaseID"), r.num("suraID")));
		// the recitations: one a sura, in order (the list reads them by position), with their sizes
		s.on("sc 159", r -> {
			JSONArray a = s.rows("SELECT id AS \"suraID\" FROM quran_suras ORDER BY id");
			for (int i = 0; i < a.length(); i++) {
				int sura = a.getJSONObject(i).getInt("suraID");
				long size = voice(s, sura).length;
				a.getJSONObject(i).put("fileid", String.format("%03d.zip", sura)).put("size", size).put("tsize", size).put("size_sahih", size).put("exist_sahih", true);
			}
			return a;
		});
		s.on("apps/get_file_size.php", r -> {
			byte[] zip = voice(s, sura(r.get("fileid")));
			return StandIn.one("tsize", zip == null ? 0 : zip.length);
		});
		s.on("apps/download_voice.php", r -> voice(s, sura(r.get("fileid"))));

		// clock themes, newest first, 10 a page below the id idd; meta_value as the app unserializes it
		s.on("actif 160", r -> {
			JSONArray a = s.rows("SELECT t.id, t.filename, t.downloads, COALESCE(u.nickname, 'Actif') AS nickname, COALESCE(u.profile_url, '') AS profile_url"
					+ " FROM clock_themes t LEFT JOIN users u ON u.id = t.user_id WHERE ? = 0 OR t.id < ? ORDER BY t.id DESC LIMIT 10", r.num("idd"), r.num("idd"));
			for (int i = 0; i < a.length(); i++) {
				JSONObject o = a.getJSONObject(i);
				String name = (String) o.remove("filename");
				Map<String, Object> meta = new LinkedHashMap<>();
				meta.put("icon_url", s.base + "downloads/themes/" + name);
				meta.put("filename", name);
				meta.put("url", "https://www.vendor.example/apps/download_theme.php?id=" + o.getLong("id"));
				o.put("meta_value", StandIn.ser(meta)).put("profile_url", s.url(o.getString("profile_url")));
			}
			return a;
		});
		s.on("apps/download_theme.php", r -> {
			JSONObject t = s.row("SELECT filename FROM clock_themes WHERE id = ?", r.num("id"));
			if (t == null)
				return null;
			s.update("UPDATE clock_themes SET downloads = downloads + 1 WHERE id = ?", r.num("id"));
			return new File(FILES, "themes/" + t.getString("filename"));
		});

		// a hadith (Base64 of its text and source, in English or Malay), or with quran=1 the verse of the day
		StandIn.Call hadith = r -> {
			if (r.num("quran") == 1) {
				long n = s.row("SELECT COUNT(*) AS n FROM quran_verses WHERE db = 1").getLong("n");
				return s.rows("SELECT 1 AS \"quran\", a.sura AS \"SuraID\", a.verse AS \"AyahID\", a.text AS \"AyahText\", COALESCE(t.text, '') AS \"Translation\""
						+ " FROM quran_verses a LEFT JOIN quran_verses t ON t.db = ? AND t.sura = a.sura AND t.verse = a.verse WHERE a.db = 1 ORDER BY a.sura, a.verse"
						+ " LIMIT 1 OFFSET ?", r.num("translation") == 0 ? 200 : r.num("translation"), n == 0 ? 0 : LocalDate.now().getDayOfYear() % n);
			}
			JSONObject h = s.row("SELECT id, " + (r.get("lang").equals("bm") ? "bm" : "eng") + " AS text, source FROM hadith ORDER BY RAND() LIMIT 1");
			if (h == null)
				return new JSONArray();
			String text = h.getString("text") + "\n" + h.getString("source");
			return StandIn.one("mutiara", Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)), "id", h.getLong("id"));
		};
		s.on("apps/getnew_hadith.php", hadith);
		s.on("bravivex/getnew_hadith.php", hadith);
	}

	// the sura of a recitation's fileid ("001.zip")
	static int sura(String fileid) {
		try {
			return Integer.parseInt(fileid.replaceFirst("\\..*", ""));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	// a sura's recitation: a zip of SSSVVV.mp3 for each of its verses, or null
	static byte[] voice(StandIn s, int sura) throws Exception {
		JSONObject q = s.row("SELECT verses FROM quran_suras WHERE id = ?", sura);
		if (q == null)
			return null;
		byte[] mp3 = Files.readAllBytes(new File(FILES, "quran/verse.mp3").toPath());
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(b)) {
			for (int v = 1; v <= q.getInt("verses"); v++) {
				ZipEntry e = new ZipEntry(String.format("%03d%03d.mp3", sura, v));
				e.setTime(0);
				zip.putNextEntry(e);
				zip.write(mp3);
				zip.closeEntry();
			}
		}
		return b.toByteArray();
	}

	// the lines of a data file of the folder, split at '|', without comments
	static List<String[]> data(String name) throws Exception {
		List<String[]> out = new ArrayList<>();
		for (String line : Files.readAllLines(new File(FILES, name).toPath(), StandardCharsets.UTF_8))
			if (!line.isEmpty() && !line.startsWith("#"))
				out.add(line.split("\\|", -1));
		return out;
	}

	// the files of a folder, by name
	static List<File> list(File dir) {
		List<File> out = new ArrayList<>();
		File[] fs = dir.listFiles(File::isFile);
		if (fs != null)
			out.addAll(Arrays.asList(fs));
		out.sort((a, b) -> a.getName().compareTo(b.getName()));
		return out;
	}
}
