package com.bravivex.actif;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bravivex.lib.BravivexApplication;
import com.ixremex.lib.DownloadQuran;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// DownloadService (on NearbyCore) with the intents its callers send, against a server on 127.0.0.1:
// an azan file chosen in the notification settings is downloaded and becomes that prayer's azan;
// a location from LocationCore ("check_jakim") is stored with its JAKIM prayer zone. DownloadQuran's
// downloads end for the lists that wait on them when the back end can't be reached.
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

	private HttpServer server;
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final byte[] azan = new byte[50000];
	private Application app;

	@Before
	public void startServer() throws Exception {
		for (int i = 0; i < azan.length; i++)
			azan[i] = (byte) (i * 31);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String uri = exchange.getRequestURI().toString();
			requests.add(uri);
			byte[] b = uri.contains("downloadclick.php") ? azan
					: uri.contains("function_id=82") ? "[{\"areacode\":\"WLY01\"}]".getBytes("UTF-8") : "[]".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, b.length);
			OutputStream os = exchange.getResponseBody();
			os.write(b);
			os.close();
		});
		server.start();
		app = RuntimeEnvironment.getApplication();
		String local = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		BravivexApplication.getHelper(app).save_meta_data("server", "download_svr", local);
		BravivexApplication.getHelper(app).save_meta_data("server", "solat_svr", local);
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void azanFileIsDownloadedAndChosen() throws Exception {
		// as AdvanceNotificationSetting asks for a file of the list
		Intent msgIntent = new Intent(app, DownloadService.class);
		msgIntent.putExtra("action_type", "get_azan_file");
		msgIntent.putExtra("filename", "makkah.mp3");
		msgIntent.putExtra("SIZE", String.valueOf(azan.length));
		msgIntent.putExtra("KEY", "Zohor");
		msgIntent.putExtra("urlpath", SolatApplication.getHelper(app).get_download_svr() + "bravivex/downloadclick.php?file=makkah.mp3");
		Robolectric.buildIntentService(DownloadService.class, msgIntent).create().handleIntent();

		File file = new File(BravivexApplication.get_external_path(), "adzans/makkah.mp3");
		assertArrayEquals(azan, Files.readAllBytes(file.toPath()));
		assertEquals(file.getAbsolutePath(), PreferenceManager.getDefaultSharedPreferences(app).getString("ZohorAZANFILE", ""));
		assertEquals(Collections.singletonList("/bravivex/downloadclick.php?file=makkah.mp3"), requests);

		// the settings screens follow "service receiver": progress (200) up to 100 %, then done (300)
		List<Intent> reports = new ArrayList<Intent>();
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if ("service receiver".equals(i.getAction()))
				reports.add(i);
		Intent last = reports.get(reports.size() - 1);
		assertEquals(300, last.getIntExtra("result", 0));
		assertEquals("Zohor", last.getStringExtra("KEY"));
		Intent progress = reports.get(reports.size() - 2);
		assertEquals(200, progress.getIntExtra("result", 0));
		assertEquals(100, progress.getIntExtra("PROGRESS", 0));
	}

	@Test
	public void newLocationIsStoredWithItsZone() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

		checkJakim(3.1415, 101.689, "Kuala Lumpur", "MY");
		assertEquals("3.1415", prefs.getString("LAT", ""));
		assertEquals("101.689", prefs.getString("LONG", ""));
		assertEquals("Kuala Lumpur", prefs.getString("CITY", ""));
		assertEquals("WLY01", prefs.getString("LOC_CODE", ""));
		assertTrue(prefs.getBoolean("jakimtime", false));
		assertFalse(prefs.getBoolean("force_update_failed", true));
		assertEquals(1, requests.size());
		assertTrue(requests.get(0), requests.get(0).startsWith("/apps/sc_functions.php?function_id=82&lat=3.1415&lng=101.689&"));
		Intent update = lastBroadcast("LOCATION_UPDATE");
		assertEquals(3.1415, update.getDoubleExtra("Latitude", 0), 1e-9);
		assertEquals(101.689, update.getDoubleExtra("Longitude", 0), 1e-9);
		assertEquals("Kuala Lumpur", update.getStringExtra("Locality"));
		assertTrue(update.getBooleanExtra("checked", false));

		// 2 km further in the same locality: the zone comes from the zones already found
		checkJakim(3.1595, 101.689, "Kuala Lumpur", "MY");
		assertEquals(1, requests.size());
		assertEquals("3.1595", prefs.getString("LAT", ""));
		assertEquals("WLY01", prefs.getString("LOC_CODE", ""));

		// outside Malaysia there is no JAKIM zone
		checkJakim(1.3521, 103.8198, "Singapore", "SG");
		assertEquals(1, requests.size());
		assertEquals("1.3521", prefs.getString("LAT", ""));
		assertEquals("", prefs.getString("LOC_CODE", "x"));
		assertFalse(prefs.getBoolean("jakimtime", true));

		// the zone server cannot be reached: the place is kept, the zone left as it was and the
		// next update forced (LocationCore reads force_update_failed)
		server.stop(0);
		prefs.edit().putString("LOC_CODE", "WLY01").putBoolean("jakimtime", true).commit();
		checkJakim(3.0733, 101.5185, "Shah Alam", "MY");
		assertEquals("3.0733", prefs.getString("LAT", ""));
		assertEquals("WLY01", prefs.getString("LOC_CODE", ""));
		assertTrue(prefs.getBoolean("force_update_failed", false));
		assertFalse(lastBroadcast("LOCATION_UPDATE").getBooleanExtra("checked", true));
	}

	// what LocationCore sends after its city lookup
	private void checkJakim(double lat, double lng, String locality, String countrycode) {
		Intent ii = new Intent(app, DownloadService.class);
		ii.putExtra("action_type", "check_jakim");
		ii.putExtra("LAT", lat);
		ii.putExtra("LONG", lng);
		ii.putExtra("locality", locality);
		ii.putExtra("country", "");
		ii.putExtra("poscode", "");
		ii.putExtra("AREACODE", "");
		ii.putExtra("countrycode", countrycode);
		ii.putExtra("force_update", true);
		ii.putExtra("force_config", false);
		ii.putExtra("time_lapse", 0.0);
		ii.putExtra("accumulative_dist", 0.0);
		Robolectric.buildIntentService(DownloadService.class, ii).create().handleIntent();
	}

	// the back end out of reach: its hosts' requests fail as with the network down
	private static void unreachable() throws Exception {
		MainActivityStartTest.startServer().stop(0);
		System.clearProperty("actif.test.server");
	}

	// DownloadQuran, as ClockThemeView starts it for a theme of its list, tells the list that a download the
	// network failed has ended (1000), which gives the list its download button back
	@Test
	public void aThemeDownloadTheNetworkFailsStillEnds() throws Exception {
		unreachable();
		Intent intent = new Intent(app, DownloadQuran.class).putExtra("download_type", 1).putExtra("userid", "42").putExtra("id", 7)
				.putExtra("filename", "theme7.zip").putExtra("url_link", "https://www.vendor.example/themes/theme7.zip")
				.putExtra("meta_value", "a:2:{s:3:\"url\";s:9:\"theme7.zip\";s:8:\"filename\";s:10:\"theme7.zip\";}")
				.putExtra("venueid_design", "");
		Robolectric.buildIntentService(DownloadQuran.class, intent).create().handleIntent();
		Intent end = lastBroadcast("DOWNLOAD_PROGRESS");
		assertTrue("no end told", end != null);
		assertEquals("theme7.zip 1000", end.getStringExtra("KEY") + " " + end.getIntExtra("result", 0));
	}

	// the same for a sura's recitation, as PlayQuran starts it, when the sura list can't be had (100 ends it)
	@Test
	public void aSuraDownloadWithoutTheSuraListStillEnds() throws Exception {
		unreachable();
		BravivexApplication.getQuranDB(app).save_meta_data("quranic", "sura_list", "");
		Intent intent = new Intent(app, DownloadQuran.class).putExtra("total_size", 1L).putExtra("voice", "alafasy")
				.putExtra("filename", "112.mp3").putExtra("suraID", 112);
		Robolectric.buildIntentService(DownloadQuran.class, intent).create().handleIntent();
		Intent end = lastBroadcast("DOWNLOAD_PROGRESS");
		assertTrue("no end told", end != null);
		assertEquals("112.mp3 100", end.getStringExtra("KEY") + " " + end.getIntExtra("result", 0));
	}

	private Intent lastBroadcast(String action) {
		Intent found = null;
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (action.equals(i.getAction()))
				found = i;
		return found;
	}
}
