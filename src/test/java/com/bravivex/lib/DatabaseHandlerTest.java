package com.bravivex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The app's database as BravivexApplication hands it out: its tables, and the meta_data settings store
@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {

	@Test
	public void createsTablesAndKeepsMetaData() {
		DatabaseHandler db = BravivexApplication.getHelper(RuntimeEnvironment.getApplication());
		List<String> tables = new ArrayList<String>();
		Cursor c = db.getReadableDB().rawQuery("select name from sqlite_master where type='table'", null);
		while (c.moveToNext())
			tables.add(c.getString(0));
		c.close();
		assertTrue(tables.toString(), tables.containsAll(Arrays.asList("solatTimes", "SETTINGS", "LOCATIONS",
				"AREAZONES", "TIME_LINES", "followings", "nearby_venue", "meta_data", "meta_link", "quran",
				"events", "specialist", "QServices")));

		assertEquals("", db.get_meta_data("test", "round_trip"));
		assertEquals("https://fallback.example/", db.get_meta_data("test", "round_trip", "https://fallback.example/"));
		db.save_meta_data("test", "round_trip", "http://127.0.0.1:1/");
		db.save_meta_data("test", "round_trip", "http://127.0.0.1:2/");
		assertEquals("http://127.0.0.1:2/", db.get_meta_data("test", "round_trip", "https://fallback.example/"));
		assertEquals("", db.get_meta_data("test", "other_key"));
	}

	// after an app update the database of the previous version opens and keeps its settings
	@Test
	public void anUpdatedAppOpensItsOldDatabaseWithItsSettings() {
		DatabaseHandler old = new DatabaseHandler(RuntimeEnvironment.getApplication());
		old.save_meta_data("client", "ipaddress", "127.0.0.1");
		old.getWritableDB().setVersion(DatabaseHandler.DATABASE_VERSION - 1);
		old.close();

		DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
		assertEquals("127.0.0.1", db.get_meta_data("client", "ipaddress"));
		assertEquals(DatabaseHandler.DATABASE_VERSION - 1, DatabaseHandler.previousVersion);
		db.close();
	}
}
