// Stand-in for the Actif back end, the PHP server (apps/ and cafe/sc_functions.php, actif_functions.php and
// the scripts beside them) that can't be had: a plain HTTP server on 127.0.0.1 that stores what the app sends
// in an embedded H2 database under the build directory and answers every list and lookup from what it stored.
// Not part of the app: the launchers start it (StandIn.start), and route() sends the app's hosts to it.
// The calls themselves are answered by the classes beside this one (Accounts, ...), one per kind of record.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.ailis.pherialize.Pherialize;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.h2.jdbcx.JdbcDataSource;
import org.json.JSONArray;
import org.json.JSONObject;

public class StandIn {

	// one call of the back end: the answer is a JSONArray or JSONObject (sent as JSON), byte[] or File (sent as
	// they are), a String (sent as text) or null (404)
	public interface Call {
		Object answer(Req r) throws Exception;
	}

	// a request as PHP sees it: $_GET and $_POST in one map, the uploaded file apart
	public static class Req {
		public final Map<String, String> p = new HashMap<>();
		public String path, host;
		public byte[] file;
		public String filename;

		public String get(String k) {
			String v = p.get(k);
			return v == null ? "" : v;
		}

		public long num(String k) {
			try {
				return Long.parseLong(get(k).trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		public double dbl(String k) {
			try {
				return Double.parseDouble(get(k).trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		// Base64 posted without URL-encoding: PHP turned each '+' into a space
		public String b64(String k) {
			return new String(Base64.getMimeDecoder().decode(get(k).replace(' ', '+')), StandardCharsets.UTF_8);
		}
	}

	public final File dir;
	public final String base;
	private final HttpServer http;
	private final Connection db;
	private final Map<String, Call> calls = new HashMap<>();

	private StandIn(File dir) throws Exception {
		this.dir = dir;
		new File(dir, "files").mkdirs();
		JdbcDataSource ds = new JdbcDataSource();
		ds.setURL("jdbc:h2:" + new File(dir, "actif").getAbsolutePath() + ";DATABASE_TO_LOWER=TRUE");
		db = ds.getConnection();
		sql("CREATE TABLE IF NOT EXISTS outbox (id IDENTITY, mail_to VARCHAR, subject VARCHAR, body VARCHAR, sent TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
		http.createContext("/", this::serve);
		http.setExecutor(Executors.newFixedThreadPool(4));
		// the files the back end keeps, at the URLs its answers give
		on("files/", r -> new File(dir, r.path));
	}

	// the stand-in with what earlier runs stored in <dir> (delete the folder to start afresh)
	public static StandIn start(File dir) throws Exception {
		StandIn s = new StandIn(dir);
		Accounts.register(s);
		Posts.register(s);
		Menus.register(s);
		Events.register(s);
		Clinic.register(s);
		Downloads.register(s);
		Zones.register(s);
		World.register(s);
		Signage.register(s);
		s.http.start();
		System.out.println("stand-in back end: " + s.base + " (store " + dir.getAbsolutePath() + ")");
		return s;
	}

	public void stop() throws Exception {
		http.stop(0);
		db.close();
	}

	// key: "sc N" (apps/sc_functions.php function_id=N), "cafe N" (cafe/sc_functions.php; falls back to "sc N"),
	// "actif N" (actif_functions.php id=N), or a script path such as "bravivex/listazanfiles.php"; a path ending
	// in '/' serves everything under it; a host's name (such as "graph.facebook.com") answers what no path answers there
	public void on(String key, Call c) {
		calls.put(key, c);
	}

	// the call registered under key (a module may answer a call of another's with more)
	public Call call(String key) {
		return calls.get(key);
	}

	private Call find(Req r) {
		String path = r.path;
		if (path.endsWith("sc_functions.php")) {
			Call c = path.startsWith("cafe/") ? calls.get("cafe " + r.get("function_id")) : null;
			return c != null ? c : calls.get("sc " + r.get("function_id"));
		}
		if (path.endsWith("actif_functions.php"))
			return calls.get("actif " + r.get("id"));
		for (String p = path; ; ) {
			Call c = calls.get(p);
			int slash = p.lastIndexOf('/', p.length() - 2);
			if (c != null || slash < 0)
				return c != null || r.host == null ? c : calls.get(r.host);
			p = p.substring(0, slash + 1);
		}
	}

	private void serve(HttpExchange ex) throws IOException {
		Req r = new Req();
		Object answer = null;
		try {
			r.path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
			r.host = ex.getRequestHeaders().getFirst("X-Forwarded-Host");
			parse(r, ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data"))
				multipart(r, body, type.substring(type.indexOf("boundary=") + 9));
			else
				parse(r, new String(body, StandardCharsets.UTF_8));
			Call c = find(r);
			System.out.println("stand-in: " + ex.getRequestMethod() + " " + (r.host == null ? "" : r.host + "/") + r.path
					+ (r.p.containsKey("function_id") ? " function_id=" + r.get("function_id") : r.p.containsKey("id") ? " id=" + r.get("id") : ""));
			if (c == null)
				System.out.println("stand-in: no such call " + ex.getRequestMethod() + " " + r.path + " " + r.p);
			else
				answer = c.answer(r);
		} catch (Exception e) {
			System.out.println("stand-in: " + r.path + " " + r.p + " failed: " + e);
			e.printStackTrace(System.out);
		}
		byte[] b = answer instanceof byte[] ? (byte[]) answer
				: answer instanceof File ? (((File) answer).isFile() ? Files.readAllBytes(((File) answer).toPath()) : null)
				: answer == null ? null : answer.toString().getBytes(StandardCharsets.UTF_8);
		if (b == null) {
			ex.sendResponseHeaders(404, -1);
		} else {
			if (answer instanceof JSONArray || answer instanceof JSONObject)
				ex.getResponseHeaders().set("Content-Type", "application/json");
			ex.sendResponseHeaders(200, b.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(b);
			}
		}
		ex.close();
	}

	private static void parse(Req r, String q) {
		if (q == null || q.isEmpty())
			return;
		for (String kv : q.split("&")) {
			int eq = kv.indexOf('=');
			if (kv.isEmpty())
				continue;
			try {
				r.p.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
			} catch (Exception e) {
				// a stray '%' PHP keeps as it is
				r.p.put(eq < 0 ? kv : kv.substring(0, eq), eq < 0 ? "" : kv.substring(eq + 1));
			}
		}
	}

	// the uploads' multipart body: a part with a filename is the file, the others are fields
	private static void multipart(Req r, byte[] body, String boundary) {
		String s = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : s.split("--" + java.util.regex.Pattern.quote(boundary))) {
			int h = part.indexOf("\r\n\r\n");
			if (h < 0)
				continue;
			String head = part.substring(0, h), data = part.substring(h + 4);
			if (data.endsWith("\r\n"))
				data = data.substring(0, data.length() - 2);
			java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"?([^\";\r\n]+)").matcher(head);
			java.util.regex.Matcher file = java.util.regex.Pattern.compile("filename=\"?([^\";\r\n]+)").matcher(head);
			if (file.find()) {
				r.filename = file.group(1);
				r.file = data.getBytes(StandardCharsets.ISO_8859_1);
			} else if (name.find()) {
				r.p.put(name.group(1), new String(data.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
	}

	// ---- the store ----

	public synchronized void sql(String ddl) throws Exception {
		try (Statement st = db.createStatement()) {
			st.execute(ddl);
		}
	}

	private PreparedStatement prepare(String sql, Object[] args, boolean keys) throws Exception {
		PreparedStatement st = keys ? db.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS) : db.prepareStatement(sql);
		for (int i = 0; i < args.length; i++)
			st.setObject(i + 1, args[i]);
		return st;
	}

	// rows as JSON objects, labels as the query names them (unquoted names are lower case), NULL as ""
	public synchronized JSONArray rows(String sql, Object... args) throws Exception {
		JSONArray out = new JSONArray();
		try (PreparedStatement st = prepare(sql, args, false); ResultSet rs = st.executeQuery()) {
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				JSONObject o = new JSONObject();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					Object v = rs.getObject(i);
					if (v instanceof java.math.BigDecimal)
						v = ((java.math.BigDecimal) v).doubleValue();
					else if (v instanceof java.sql.Timestamp)	// as stored: H2 keeps the zone it started in, a launcher may set another
						v = java.sql.Timestamp.valueOf(rs.getObject(i, java.time.LocalDateTime.class)).toString().replaceFirst("\\.0$", "");
					else if (v instanceof Number && !(v instanceof Double))
						v = ((Number) v).longValue();
					else if (v != null && !(v instanceof Boolean) && !(v instanceof Double))
						v = v.toString();
					o.put(md.getColumnLabel(i), v == null ? "" : v);
				}
				out.put(o);
			}
		}
		return out;
	}

	// the first row, or null
	public JSONObject row(String sql, Object... args) throws Exception {
		JSONArray a = rows(sql, args);
		return a.length() == 0 ? null : a.getJSONObject(0);
	}

	public synchronized int update(String sql, Object... args) throws Exception {
		try (PreparedStatement st = prepare(sql, args, false)) {
			return st.executeUpdate();
		}
	}

	// an INSERT: the new row's generated id
	public synchronized long insert(String sql, Object... args) throws Exception {
		try (PreparedStatement st = prepare(sql, args, true)) {
			st.executeUpdate();
			try (ResultSet rs = st.getGeneratedKeys()) {
				return rs.next() ? rs.getLong(1) : 0;
			}
		}
	}

	// ---- answers ----

	// [ {k: v, ...} ]
	public static JSONArray one(Object... kv) throws Exception {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2)
			o.put((String) kv[i], kv[i + 1]);
		return new JSONArray().put(o);
	}

	// a PHP-serialized value (arrays as Maps/Lists), as the app unserializes it with pherialize
	public static String ser(Object o) {
		return Pherialize.serialize(o);
	}

	// keeps the request's uploaded file under files/<folder>/ and gives its path there, or "" without a file
	public String keep(Req r, String folder) throws IOException {
		if (r.file == null)
			return "";
		File f = new File(dir, "files/" + folder + "/" + System.nanoTime() + "_" + new File(r.filename).getName());
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), r.file);
		return folder + "/" + f.getName();
	}

	// the URL of a kept file ("" and URLs stay as they are)
	public String url(String kept) {
		return kept == null ? "" : kept.isEmpty() || kept.startsWith("http") ? kept : base + "files/" + kept;
	}

	// an e-mail the back end sends: kept in the outbox, which the launcher prints
	public void mail(String to, String subject, String text) throws Exception {
		insert("INSERT INTO outbox (mail_to, subject, body) VALUES (?, ?, ?)", to, subject, text);
		System.out.println("stand-in mail to " + to + ": " + subject + "\n" + text);
	}

	// ---- the network as the app sees it ----

	// The app's back-end hosts (*.example, www.actif.my) and the outside services it calls (OUTSIDE) go to the
	// stand-in, with the asked host in X-Forwarded-Host; 127.0.0.1 (the LAN server of the display, which the
	// stand-in also is) goes where it says; any other host is refused. Set once for the JVM.
	public static final java.util.Set<String> OUTSIDE = java.util.Set.of("maps.googleapis.com", "graph.facebook.com");

	public void route() throws IOException {
		URL local = new URL(base); // made before the factory is set: it keeps the JDK's own http handler
		try {
			URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("http") && !protocol.equals("https") ? null : new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(URL u) throws IOException {
					String host = u.getHost();
					if (host.equals("127.0.0.1") || host.equals("localhost")) // without a port: the display's LAN server, the stand-in
						return new URL(local, u.getPort() < 0 ? u.getFile() : "//" + u.getAuthority() + u.getFile()).openConnection();
					if (!host.endsWith(".example") && !host.equals("www.actif.my") && !OUTSIDE.contains(host))
						throw new IOException("no outside calls: " + u);
					// a space left in a GET's query goes as %20, as Android's HTTP client sends it
					URLConnection c = new URL(local, u.getFile().replace(" ", "%20")).openConnection();
					c.setRequestProperty("X-Forwarded-Host", host);
					return c;
				}
			});
		} catch (Error alreadySet) {
			System.out.println("stand-in: the URL handler was set before; requests go where it sends them");
		}
	}
}
