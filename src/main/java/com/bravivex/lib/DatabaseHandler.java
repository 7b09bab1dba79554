/*
 * Keeps the app's local SQLite store on Android: prayer times per area and date, a settings row,
 * location and area-zone logs, timeline posts, followings, nearby venues, a key/value metadata
 * table, cached link files, Quran verses and service records. Every method opens a connection
 * through getReadableDB or getWritableDB and then runs a query, an insert or an update, often
 * choosing insert or update from a prior row count. The meta_data table is the shared key/value
 * store, read by get_meta_data and written by save_meta_data, and server addresses, language lists
 * and link_file pointers all live there. The save_link overloads tie meta_link rows to files under
 * the application's external path and record the chosen link under the link_file key.
 * AddLocationLog keeps a two-row running total in LOCATIONS, and GetNearbyAreaZone picks the
 * closest stored zone for a locality, within 60 km.
 */
package com.bravivex.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;

import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The platform calls onCreate when the database file does not exist yet, and onUpgrade when the
 * stored version is below DATABASE_VERSION. The constructor only builds the DDL strings. The
 * database is opened lazily, on the first getReadableDB or getWritableDB call, so onCreate always
 * sees the strings already assigned.
 */
public class DatabaseHandler extends SQLiteOpenHelper {
 
    // Database Version
    public static final int DATABASE_VERSION = 55;
 
    // Database Name
    private static final String DATABASE_NAME = "waktusSolat";
 
    // Solat times table name
    private static final String TABLE_SOLAT_TIMES = "solatTimes";
    /**
     * tag is the log tag for every Log call here, and set_imp_dates also uses it as the meta_id.
     * The DATABASE_CREATE fields hold the DDL text that the constructor fills and onCreate runs in
     * order.
     */
    private String tag = "dababaseHandler",DATABASE_CREATE,DATABASE_CREATE2,DATABASE_CREATE3,DATABASE_CREATE4,DATABASE_CREATE5,DATABASE_CREATE7,DATABASE_CREATE8,DATABASE_CREATE9,DATABASE_CREATE10,DATABASE_CREATE11;
    
    private String DATABASE_CREATE13,DATABASE_CREATE12;
    /**
     * AddLocationLog sets this to the milliseconds between the accumulator row's first timestamp
     * and the current call. Callers read it after that call. It stays 0 until AddLocationLog has
     * run once on this instance.
     */
    public long time_diff=0;
    private String DATABASE_CREATE14;
    /**
     * Table name shared by ClearServices and SaveQService. It must match the table created by
     * DATABASE_CREATE14.
     */
    public static final String QSERVICES="QServices";
    public static final String KEY_AREA_CODE = "area_code";
    
    // Solat times table column names
    private static final String KEY_ID = "id";
    /**
     * In solatTimes this column holds zero-padded "yyyy-MM-dd" text built by addContact or passed
     * in by callers. That padding is why text comparisons such as tarikh<? in DeletePriorDate and
     * tarikh>=? in getSolatTimeCount follow date order. In LOCATIONS and AREAZONES the same column
     * name holds epoch milliseconds as text.
     */
    public static final String KEY_DATE = "tarikh";
    
    /**
     * These columns store each prayer time as text of up to 10 characters. The values are copied
     * as they are from the matching Contact fields by addContact, addWaktuSolat and
     * updateWaktuSolat.
     */
    public static final String WS_IMSAK = "ws_imsak";
    public static final String WS_SUBUH = "ws_subuh";
    public static final String WS_SYURUK = "ws_syuruk";
    public static final String WS_ZOHOR = "ws_zohor";
    public static final String WS_ASAR = "ws_asar";
    public static final String WS_MAGHRIB = "ws_maghrib";
    public static final String WS_ISYAK = "ws_isyak";
    
    public static final String SERVICE_TYPE = "ServiceType";
    public static final String SERVICE_ID = "ServiceID";
    
    /**
     * GetNearbyAreaZone sets this to the id of the closest AREAZONES row it finds, even when it
     * then returns "" because the zone is over 60 km away. It keeps its previous value when no row
     * matches the locality. ReplaceZoneLog takes such an id to overwrite a zone row.
     */
    public int TheID=0;
    /**
     * Kept so that get_imp_dates can read string resources and isActivate can read the default
     * shared preferences.
     */
    public Context mContext = null;
    
    /**
     * Passing a null cursor factory to super means default cursors are used. Opening and upgrading
     * happen later, on the first call for a database connection.
     */
    public DatabaseHandler(Context context) {        
    	super(context, DATABASE_NAME, null, DATABASE_VERSION);
  		  mContext = context;
  		  
  		  // solatTimes holds one set of prayer times per date and area code. updateWaktuSolat and
  		  // CheckIsDataExist both match rows on tarikh and area_code. Because every table is
  		  // created with "if not exists", onCreate can run again from onUpgrade and leave
  		  // untouched any tables that were not dropped.
  		  DATABASE_CREATE = "create table if not exists " + TABLE_SOLAT_TIMES +
        "( " +
        "id integer primary key autoincrement, " +
        "tarikh varchar(25), " +
        "area_code varchar(50), " +
        "ws_imsak varchar(10), " +
        "ws_subuh varchar(10), " +
        "ws_syuruk varchar(10), " +
        "ws_zohor varchar(10), " +
        "ws_asar varchar(10), " +
        "ws_maghrib varchar(10), " +
        "ws_isyak varchar(10) " +
        ");" +
        "CREATE INDEX solatTimes_tarikh ON solatTimes(tarikh);" +
        "CREATE INDEX solatTimes_area_code ON solatTimes(area_code);";    
    // SETTINGS is used as a single logical row whose KeyID is 'SET'. updateContact and
    // updateActivateOk each insert that row when it is missing and update it otherwise. The
    // numeric offsets, degrees and flags are all stored as text through String.valueOf.
    DATABASE_CREATE2 = "create table if not exists SETTINGS" +
        "( " +
        "id integer primary key autoincrement, " +
        "KeyID varchar(50), " +
        "SubuhOffsetMinute varchar(10), " +
        "SyurukOffsetMinute varchar(10), " +
        "DhuhaOffsetMinute varchar(10), " +
        "ZohorOffsetMinute varchar(10), " +
        "AsarOffsetMinute varchar(10), " +
        "MaghribOffsetMinute varchar(10), " +
        "IsyakOffsetMinute varchar(10), " +
        "gmt varchar(5), " +
        "calc varchar(5), " +
        "juristic varchar(10), " +
        "DayOffset varchar(5), " +
        "solat_svr varchar(100), " +
        "main_svr varchar(100), " +
        "nearby_svr varchar(100), " +
        "download_svr varchar(100), " +
        "locality varchar(250), " +
        "fajr_deg varchar(25)," +
        "isyak_deg varchar(25)," +
        "Activate varchar(10), " +
        "lang_support blob," +
        "language blob," +
        "imp_dates blob" +
        ");" +
        "CREATE INDEX SETTINGS_KeyID ON SETTINGS(KeyID);";
    
    // AddLocationLog uses this table as two rows, read in ascending tarikh order. The first row
    // holds the accumulated distance and the start time. The second row holds the latest fix and
    // its raw distance value.
    DATABASE_CREATE3 = "create table if not exists LOCATIONS" +
        "( " +
        "id integer primary key autoincrement, " +
        "tarikh varchar(25), " +
        "locality varchar(150), " +
        "latitude varchar(25), " +
        "longitude varchar(25), " +  
        "distance varchar(25) " +      
        ");" +
        "CREATE INDEX LOCATIONS_tarikh ON LOCATIONS(tarikh);" +
        "CREATE INDEX LOCATIONS_locality ON LOCATIONS(locality);";
    
    // AREAZONES rows are added by AddZoneLog, overwritten by ReplaceZoneLog and given offsets by
    // updateOffset, which matches on areacode. latitude and longitude hold the float fix, and
    // GetNearbyAreaZone measures its distances from these. lat and lng hold a separate pair of
    // doubles.
    DATABASE_CREATE4 = "create table if not exists AREAZONES" +
        "( " +
        "id integer primary key autoincrement, " +
        "tarikh varchar(25), " +
        "areacode varchar(50), " +
        "locality varchar(150), " +
        "latitude varchar(25), " +
        "longitude varchar(25), " +  
        
        "SubuhOffsetMinute varchar(10), " +
        "SyurukOffsetMinute varchar(10), " +
        "DhuhaOffsetMinute varchar(10), " +
        "ZohorOffsetMinute varchar(10), " +
        "AsarOffsetMinute varchar(10), " +
        "MaghribOffsetMinute varchar(10), " +
        "IsyakOffsetMinute varchar(10), " +
        "DayOffset varchar(5), " +
        "lat varchar(25), " +
        "lng varchar(25), " +
        "fajr_deg varchar(25), " +
        "isyak_deg varchar(25), " +
        "gmt varchar(5), " +
        "calc varchar(5), " +
        
        "juristic varchar(10) " +
        ");" +
        "CREATE INDEX AREAZONES_tarikh ON AREAZONES(tarikh);" +
        "CREATE INDEX AREAZONES_areacode ON AREAZONES(areacode);" +
        "CREATE INDEX AREAZONES_locality ON AREAZONES(locality);";
    
    // TIME_LINES keeps one row per post_ID, flattened from the post's JSON by add_time_line, with
    // the full JSON text stored in the json column. DeleteTimeLinePriorDate compares post_date as
    // text against a cutoff date.
    DATABASE_CREATE5 = "create table if not exists TIME_LINES" +
	    "( " +
	    "id integer primary key autoincrement, " +
	    "pid varchar(15), " +
	    "post_ID varchar(15), " +
	    "post_title varchar(150), " +
	    "post_content blob, " +
	    "userid varchar(15), " +
	    "user_login varchar(150), " +
	    "target_id varchar(15), " +
	    "target_url varchar(200), " +
	    "target_nickname varchar(150), " +
	    "target_user_login varchar(150), " +
	    "post_date varchar(25), " +
	    "venueid varchar(30), " +
	    "eventid varchar(30), " +
	    "post_date_gmt varchar(25), " +
	    "likes varchar(15), " +
	    "count varchar(15), " +
	    "islike varchar(5), " +
	    "profile_url varchar(200), " +
	    "nickname varchar(150), " +
	    "url_link varchar(200), " +
	    "cafe varchar(5), " +
	    "event varchar(5), " +
	    "isbookmark varchar(5), " +
	    "cafe_url_link varchar(200), " +
	    "vlat varchar(25), " +
	    "vlng varchar(25), " +
	    "cafe_name varchar(150), " +
	    "cafe_locality varchar(150), " +
	    "cafe_city varchar(150), " +
	    "venue_status varchar(10), " +
	    "event_name varchar(150), " +
	    "event_desc varchar(200), " +
	    "speakers varchar(200), " +
	    "start_date varchar(15), " +
	    "duration varchar(15), " +
	    "json blob" +
	    ");" +
	    "CREATE INDEX time_line_post_date ON TIME_LINES(post_date);";
  
    // add_following keeps user_id unique. user_info holds the user's JSON text, and
    // query_user_login searches user_login by prefix.
    DATABASE_CREATE7 = "create table if not exists followings" +
	    "( " +
	    "id integer primary key autoincrement, " +
	    "user_id varchar(15), " +
	    "user_login varchar(150), " +
	    "user_info blob" +
	    ");";
    
    // add_venue keeps one row per pair of venueid and type, and venue_info holds the venue's JSON
    // text.
    DATABASE_CREATE8 = "create table if not exists nearby_venue" +
	    "( " +
	    "id integer primary key autoincrement, " +
	    "venueid varchar(25), " +
	    "type varchar(65)," +
	    "venue_info blob" +
	    ");";
    
    // meta_data is a key/value store addressed by the pair meta_id and meta_key. save_meta_data
    // updates the first matching row instead of adding another one.
    DATABASE_CREATE9 = "create table if not exists meta_data" +
	    "( " +
	    "id integer primary key autoincrement, " +
	    "meta_id varchar(150), " +
	    "meta_key varchar(150), " +
	    "meta_value blob" +
	    ");" +
	    "CREATE INDEX meta_data_meta_id ON meta_data(meta_id);" +
	    "CREATE INDEX meta_data_meta_key ON meta_link(meta_key);";
    
    // Each meta_link row holds a link string, a meta_date timestamp in "yyyy-MM-dd HH:mm:ss.S"
    // form and a PHP-serialized map in meta_data. That map carries meta_file, a path relative to
    // the external directory, and, when a PNG was written, file, its absolute path.
    DATABASE_CREATE10 = "create table if not exists meta_link" +
	    "( " +
	    "id integer primary key autoincrement, " +
	    "meta_link varchar(500), " +
	    "meta_date varchar(150), " +
	    "meta_data blob " +
	    ");" +
	    "CREATE INDEX meta_link_meta_link ON meta_link(meta_link);" +
	    "CREATE INDEX meta_link_meta_date ON meta_link(meta_date);";
    
    // Verses are addressed by DatabaseID, SuraID and VerseID. is_exist counts the verses for one
    // DatabaseID and SuraID pair.
    DATABASE_CREATE11 = "create table if not exists quran" +
	    "( " +
	    "id integer primary key autoincrement, " +
	    "DatabaseID integer, " +
	    "SuraID integer, " +
	    "VerseID integer, " +
	    "AyahText blob" +
	    ");" +
	    "CREATE INDEX quran_DatabaseID ON quran(DatabaseID);" +
	    "CREATE INDEX quran_SuraID ON quran(SuraID);" +
	    "CREATE INDEX quran_VerseID ON quran(VerseID);";
    
    // onUpgrade drops and recreates this table when the stored version is below 50, so its rows do
    // not survive such an upgrade.
    DATABASE_CREATE12 = "create table if not exists events" +
	    "( " +
	    "id integer primary key autoincrement, " +
	    "venueid varchar(100), " +
	    "user_id integer, " +
	    "event_status varchar(25), " +
	    "file_type varchar(25), " +
	    "fileloc varchar(125), " +
	    "category varchar(25), " +
	    "eventid varchar(45), " +
	    "event_name varchar(125), " +
	    "event_desc varchar(150), " +
	    "start_date varchar(25), " +
	    "end_date varchar(25), " +
	    "start_active_day integer, " +
	    "end_active_day integer, " +
	    "audiomuted integer, " +
	    "sync_date varchar(45)," +
	    "package varchar(25)," +
	    "promote varchar(25)," +
	    "details blob" +
	    ");" +
	    "CREATE INDEX events_start_date ON events(start_date);" +
	    "CREATE INDEX events_end_date ON events(end_date);" +
	    "CREATE INDEX events_sync_date ON events(sync_date);" +
	    "CREATE INDEX events_eventid ON events(eventid);" +
	    "CREATE INDEX events_venueid ON events(venueid);" +
	    "CREATE INDEX events_event_status ON events(event_status);" +
	    "CREATE INDEX events_file_type ON events(file_type);" +
	    "CREATE INDEX events_package ON events(package);" +
	    "CREATE INDEX events_promote ON events(promote);" +
	    "CREATE INDEX events_category ON events(category);";
    
    // onUpgrade drops and recreates this table when the stored version is below 55.
    DATABASE_CREATE13 = "create table if not exists specialist" +
	    "( " +
	    "id integer primary key autoincrement, " +
	    "specialistid integer, " +
	    "userid varchar(100), " +
	    "name varchar(200), " +
	    "venueid varchar(150), " +
	    "active_status varchar(20), " +
	    "availability varchar(30), " +
	    "online varchar(30), " +
	    "onlineStatus varchar(30), " +
	    "sync_date varchar(40), " +
	    "user_type varchar(40), " +
	    "details blob" +
	    ");" +
	    "CREATE INDEX specialist_specialistid ON specialist(specialistid);" +
	    "CREATE INDEX specialist_userid ON specialist(userid);" +
	    "CREATE INDEX specialist_active_status ON specialist(active_status);" +
	    "CREATE INDEX specialist_user_type ON specialist(user_type);" +
	    "CREATE INDEX specialist_venueid ON specialist(venueid);" +
	    "CREATE INDEX specialist_sync_date ON specialist(sync_date);";
    
    // SaveQService adds rows here, and ClearServices empties the table. onUpgrade never drops it,
    // so its rows survive every upgrade.
    DATABASE_CREATE14 = "create table if not exists QServices" +
	    "( " +
	    "id integer primary key autoincrement, " +
	    "ServiceID varchar(150), " +
	    "ServiceType varchar(150), " +
	    "struct blob" +
	    ");";
    }
    
    /**
     * Only delegates to the platform helper, which caches the opened connection. Internal callers
     * go through the synchronized getReadableDB instead.
     */
    @Override
    public SQLiteDatabase getReadableDatabase() {
    	return super.getReadableDatabase();
    }
    
    /**
     * Reads the lang_use value under the "quranic" meta_id. A non-empty value that is not a whole
     * number makes Integer.valueOf throw NumberFormatException to the caller. An empty value skips
     * the parse.
     */
    public int get_def_trans_lang(){
    	int lang_id=200;
    	
    	String lang_use=get_meta_data("quranic","lang_use");
    	if(lang_use.length()>0){
    		// the stored value is only parsed, the default is always returned
    		Integer.valueOf(lang_use);
    	}
    	
    	return lang_id;
    }
    
    /**
     * Ignores the server addresses stored in meta_data and returns the built-in default address.
     */
    public String get_random_svr(){
    	String results="https://www.solat-server.example/";
    	
    	int index=(0 + new Random().nextInt(2));
    	
    	return results;
    }
    
    /**
     * count(VerseID) always yields exactly one row, so moveToFirst succeeds and the result is 0
     * when the sura has no stored verses. The result is a count, not a flag: a sura with 7 stored
     * verses returns 7.
     */
    public int is_exist(int type, int suraid){
    	int count=0;

		//open connection to read only
		String selectQuery = "Select count(VerseID) as total from quran where DatabaseID='"+type+"' and SuraID='"+suraid+"'";
		SQLiteDatabase db = this.getReadableDB();

		Cursor cursor = db.rawQuery(selectQuery, null);

		// Move to the first row in your results
		if(cursor.moveToFirst()) {
			int idx=cursor.getColumnIndex("total");
			if(idx>=0){
				count= cursor.getInt(idx);
			}
		}

		cursor.close();

		return count;
    }
    
    /**
     * Copies the database file under the app's data directory byte for byte to backup.db in the
     * external path. It returns at once when the source file is missing. Any exception, including
     * I/O failures, is caught and dropped, so the caller cannot tell whether a copy was made.
     */
    public void backup(Context context){

		try {
			String path = "/data/data/"+context.getPackageName()+"/databases/"+DATABASE_NAME;
			File f = new File(path);
			if (!f.exists())
				return;

			final File dst = BravivexApplication.get_external_path();
			final File dstdb = new File(dst, "backup.db");

			FileInputStream fis = null;
			FileOutputStream fos = null;

			try{
				fis = new FileInputStream(f);
				try{
					fos = new FileOutputStream(dstdb);
					final byte[] buf = new byte[1024];
					int i;
					// read returns -1 at end of file. The loop condition > 0 therefore ends the
					// copy there, and it would also end on a zero-length read.
					while ( (i = fis.read(buf)) > 0){
						fos.write(buf, 0, i);
					}
				}finally{
					fos.close();
				}    
			}finally{
				fis.close();
			} 
		} catch (Exception e) {
		}
    	
    }
    
    /**
     * Runs the DDL strings in a fixed order. onUpgrade calls this method again after its drops,
     * and the "if not exists" clauses then recreate only the dropped tables.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    	Log.d(tag,"Create db!");
        String CREATE_CONTACTS_TABLE = DATABASE_CREATE;
        db.execSQL(CREATE_CONTACTS_TABLE);
                
        String CREATE_SETTINGS_TABLE = DATABASE_CREATE2;
        db.execSQL(CREATE_SETTINGS_TABLE);
        
        String CREATE_LOCATIONS_TABLE = DATABASE_CREATE3;
        db.execSQL(CREATE_LOCATIONS_TABLE);
         
        String CREATE_AREAZONES_TABLE = DATABASE_CREATE4;
        db.execSQL(CREATE_AREAZONES_TABLE);   
        
        String CREATE_TIME_LINES_TABLE = DATABASE_CREATE5;
        db.execSQL(CREATE_TIME_LINES_TABLE);
        
        String CREATE_FOLLOWINGS_TABLE = DATABASE_CREATE7;
        db.execSQL(CREATE_FOLLOWINGS_TABLE);
        
        String CREATE_NEARBY_VENUE_TABLE = DATABASE_CREATE8;
        db.execSQL(CREATE_NEARBY_VENUE_TABLE);
        
        String CREATE_META_DATA_TABLE = DATABASE_CREATE9;
        db.execSQL(CREATE_META_DATA_TABLE);
        
        String CREATE_META_LINK_TABLE = DATABASE_CREATE10;
        db.execSQL(CREATE_META_LINK_TABLE);
        
        String CREATE_QURAN_TABLE = DATABASE_CREATE11;
        db.execSQL(CREATE_QURAN_TABLE);
        
        String CREATE_EVENTS_TABLE = DATABASE_CREATE12;
        db.execSQL(CREATE_EVENTS_TABLE);
        
        String CREATE_SPECIALIST_TABLE = DATABASE_CREATE13;
        db.execSQL(CREATE_SPECIALIST_TABLE);
        
        String CREATE_QSERVICES_TABLE = DATABASE_CREATE14;
        db.execSQL(CREATE_QSERVICES_TABLE);
        
        Log.d(tag,"creating db okay");
    }

    // Upgrading database
    public static int previousVersion=0;
    /**
     * The checks add up rather than exclude each other. For example, oldVersion 45 passes only the
     * <50 and <55 checks, so only events and specialist are dropped. oldVersion 30 passes all four
     * checks. quran, meta_data and QServices are never dropped, so their rows survive every
     * upgrade.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
    	Log.d(tag,"onUpgrade:oldVersion:"+oldVersion+" newVersion:"+newVersion);
    	previousVersion=oldVersion;
    	if(oldVersion<37){
    		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SOLAT_TIMES); 
            db.execSQL("DROP TABLE IF EXISTS SETTINGS");         
            db.execSQL("DROP TABLE IF EXISTS LOCATIONS");           
            db.execSQL("DROP TABLE IF EXISTS AREAZONES");   
            db.execSQL("DROP TABLE IF EXISTS TIME_LINES"); 
            db.execSQL("DROP TABLE IF EXISTS followings"); 
            db.execSQL("DROP TABLE IF EXISTS nearby_venue"); 
    	}
    	if(oldVersion<41){
    		db.execSQL("DROP TABLE IF EXISTS meta_link");
    	}
    	if(oldVersion<50){
    		Log.d(tag,"Dropping events");
    		db.execSQL("DROP TABLE IF EXISTS events"); 
    	}
    	if(oldVersion<55){
    		Log.d(tag,"Dropping specialist");
    		db.execSQL("DROP TABLE IF EXISTS specialist"); 
    	}
        
        // Create tables again
        onCreate(db);
    }
    
    /**
     * Removes every QServices row. Callers that reload the service list clear it first, because
     * SaveQService never replaces rows.
     */
    public void ClearServices(){
    	SQLiteDatabase db = this.getWritableDB();
		db.execSQL("Delete from "+QSERVICES);	
    }
    
    /**
     * Inserts a new row on every call without checking for an existing ServiceID. Saving the same
     * key twice leaves two rows.
     */
    public void SaveQService(String Type,String key,byte[] buffer){
    	
    	SQLiteDatabase db = this.getWritableDB();
		
        ContentValues values = new ContentValues();
        
        values.put(SERVICE_ID, key); 
        
        values.put(SERVICE_TYPE, Type); 
        
        values.put("struct", buffer); 
            
        db.insert(QSERVICES, null, values); 
    	
    }
     
    
    /**
     * All CRUD(Create, Read, Update, Delete) Operations
     */
     
    // Adding new contact
    void addContact(Contact contact) {
        // Builds the zero-padded date key. For example, month 3 and day 7 become "03" and "07",
        // giving "<year>-03-07", the same form that CheckIsDataAlreadyInDBorNot builds for its
        // lookups. No duplicate check is done before the insert.
        SQLiteDatabase db = this.getWritableDB();
        
        String _month,_day;
        _month = String.valueOf(contact._month);
        if(_month.length()<2) _month = "0" + _month;
        _day = String.valueOf(contact._day);
        if(_day.length()<2) _day = "0" + _day;
        String calday = String.valueOf(contact._year) + "-" + _month + "-" + _day;
         
        ContentValues values = new ContentValues();
        values.put(KEY_DATE, calday);
        values.put(KEY_AREA_CODE, contact._area_code); 
        
        values.put(WS_IMSAK, contact._imsak); 
        values.put(WS_SUBUH, contact._subuh); 
        values.put(WS_SYURUK, contact._syuruk); 
        values.put(WS_ZOHOR, contact._zohor); 
        values.put(WS_ASAR, contact._asar); 
        values.put(WS_MAGHRIB, contact._maghrib); 
        values.put(WS_ISYAK, contact._isyak); 
        
        // Inserting Row
        db.insert(TABLE_SOLAT_TIMES, null, values);
    }
    
    /**
     * Turns both a null stored value and an empty stored value into default_value. For example, a
     * key saved as "" returns the default, not "".
     */
    public String get_meta_data(final String meta_id,final String meta_key,final String default_value){
    	String results = get_meta_data(meta_id,meta_key);
    	if(results==null) results="";
    	if(results.length()==0){
    		results=default_value;
    	}
    	
    	return results;
    }
    
    /**
     * Removes every row for this meta_id and meta_key pair, so a later get_meta_data returns "".
     */
    public void delete_meta_data_entry(final String meta_id,final String meta_key){
    	SQLiteDatabase db = getWritableDB();
    	
    	db.execSQL("Delete from meta_data where meta_id=? and meta_key=?", new Object[]{meta_id, meta_key});
    }
    
    /**
     * The id is bound as a string parameter, and SQLite's integer affinity on the id column lets
     * text digits match the row.
     */
    public void delete_meta_data_by_id(final String id){
    	SQLiteDatabase db = getWritableDB();
    	
    	db.execSQL("Delete from meta_data where id=?", new Object[]{id});
    }
    
    /**
     * Returns the meta_value of the first matching row, or "" when there is none. A SQL NULL value
     * comes back as null from getString, which the three-argument overload turns into its default.
     */
    public String get_meta_data(final String meta_id,final String meta_key){
    	String results="";
    	
    	SQLiteDatabase db = this.getReadableDB();
    	
    	// get cursor for query
        Cursor cursor = db.rawQuery(
                "Select meta_value" +
                " from meta_data where meta_id=? and meta_key=?", new String[]{meta_id, meta_key});
        
        if(cursor!=null) {
        	if(cursor.getCount()>0) {
                cursor.moveToFirst();
                int idx=cursor.getColumnIndex("meta_value");
                if(idx>=0){
                	results=cursor.getString(idx);
                }            
        	}
            cursor.close();
        }
    	
    	return results;
    }
    
    /**
     * Works as an upsert. With no matching row it inserts one. Otherwise it updates the first row
     * by id and leaves any further rows with the same pair unchanged. It closes the cursor before
     * inserting, and after updating.
     */
    public void save_meta_data(final String meta_id,final String meta_key,final String meta_value){
    	SQLiteDatabase db = getWritableDB();
    	
    	Cursor cursor = db.rawQuery(
                "Select id" +
                " from meta_data where meta_id=? and meta_key=?", new String[]{meta_id, meta_key});
    
    	if(cursor!=null) {
    		if(cursor.getCount()==0){
    			cursor.close();
    			ContentValues values = new ContentValues();
    	        values.put("meta_id", meta_id); 
    	        values.put("meta_key", meta_key); 
    	        values.put("meta_value", meta_value);
    	        db.insert("meta_data", null, values); 
    		}else{
                cursor.moveToFirst();
                int idx=cursor.getColumnIndex("id");
                if(idx>=0){
                	String where ="id='"+cursor.getInt(idx)+"'"; 
                	
                	ContentValues values = new ContentValues();
                    values.put("meta_id", meta_id); 
                    values.put("meta_key", meta_key); 
                    values.put("meta_value", meta_value);
                    // updating row
                    db.update("meta_data",values, where,null);
                }
    			
    			cursor.close();
    		}
    	}
    }
    
    /**
     * Finds the first meta_link row for this link string, unserializes its PHP-serialized map and
     * returns the map's meta_file entry. It returns "" when no row matches.
     */
    public String get_link_file(final String meta_link){
    	String results="";
    	
    	SQLiteDatabase db = this.getReadableDB();
    	
    	// get cursor for query
        Cursor cursor = db.rawQuery(
                "Select meta_data" +
                " from meta_link where meta_link=?", new String[]{String.valueOf(meta_link)});
        
        if(cursor!=null) {
        	if(cursor.getCount()>0) {
        		Log.d(tag,"total:"+cursor.getCount());
                if(cursor.moveToFirst()){
                	int idx=cursor.getColumnIndex("meta_data");
                    if(idx>=0){
                        String meta_data = cursor.getString(idx);
                        
                        de.ailis.pherialize.Mixed value = Pherialize.unserialize(meta_data);
                        MixedArray extra = value.toArray();
                    	
                        if(extra!=null){
                        	Log.d(tag,"meta_data:"+meta_data);
                        	results=extra.getString("meta_file");
                        }
                    } 
                }
        	}
            cursor.close();
        }
    	
    	Log.d(tag,"meta_file:"+results+" meta_link:"+meta_link);
    	return results;
    }
    
    /**
     * Resolves in two steps. The link_file value stored under meta_id names a meta_link row id,
     * which both the two-argument and the Bitmap save_link store. The three-argument save_link
     * stores the link string itself, which matches no id, so the else branch returns that stored
     * text unchanged.
     */
    public String get_link_file_by_id(final String meta_id){
    	String results="";
    	String link_id = get_meta_data("link_file",meta_id);
    	if(link_id.length()>0){
    		SQLiteDatabase db = this.getReadableDB();
    		
    		// get cursor for query
            Cursor cursor = db.rawQuery(
                    "Select meta_data" +
                    " from meta_link where id=?", new String[]{link_id});
            
            if(cursor!=null) {
            	if(cursor.getCount()>0) {
                    if(cursor.moveToFirst()){
                    	int idx=cursor.getColumnIndex("meta_data");
                        if(idx>=0){
                            String meta_data = cursor.getString(idx);
                            
                            de.ailis.pherialize.Mixed value = Pherialize.unserialize(meta_data);
                            MixedArray extra = value.toArray();
                        	
                            if(extra!=null){
                            	results=extra.getString("meta_file");
                            }
                            
                        } 
                    }
            	}else{
            		// no linked row, the stored value is used as is
            		results = link_id;
            	}
                cursor.close();
            }
    	}
    	
    	Log.d(tag,"link_id:"+link_id+" meta_file:"+results+" meta_link:"+meta_id);
    	
    	return results;
    }
    
    /**
     * Returns the stored timestamp text of the first row for this link, or "" when the link is
     * unknown. The "yyyy-MM-dd HH:mm:ss.S" form can be compared as text with the cutoff used in
     * save_link.
     */
    public String get_link_date(final String meta_link){
    	String results="";
    	
    	SQLiteDatabase db = this.getReadableDB();
    	
    	// get cursor for query
        Cursor cursor = db.rawQuery(
                "Select meta_date" +
                " from meta_link where meta_link=?", new String[]{String.valueOf(meta_link)});
        
        if(cursor!=null) {
        	if(cursor.getCount()>0) {
                cursor.moveToFirst();
                int idx=cursor.getColumnIndex("meta_date");
                if(idx>=0){
                	results=cursor.getString(idx);
                }            
        	}
            cursor.close();
        }
    	
    	return results;
    }
    
    /**
     * Deletes any file under the external path named by the previous link_file value, then stores
     * meta_link itself, not a row id, as the new link_file value for meta_id.
     */
    public void save_link(final String meta_id,final String meta_link,final String full_path){
    	String link_id = get_meta_data("link_file",meta_id);
    	if(link_id.length()>0){
    		//delete the file
    		final File dst = BravivexApplication.get_external_path();
    		File file = new File(dst,link_id);
    		if(file.exists())
    			file.delete();
    	}
    	save_meta_data("link_file",meta_id,meta_link);
    }
    
    /**
     * First removes meta_link rows older than 60 days, along with their files. It then links
     * meta_id to the row for meta_link, if one exists. When no row exists for meta_link, the
     * link_file pointer is left unchanged.
     */
    public void save_link(final String meta_id,final String meta_link){
    	SQLiteDatabase db = this.getWritableDB();
    	
    	// delete entries older than 60 days together with their files
    	Calendar cal;
    	
    	cal = Calendar.getInstance();
    	// The cutoff is this moment minus 60 days, formatted so it can be compared as text against
    	// meta_date. For example, a time of 9h 5m 3s 45ms gives "09:05:03.45" after the date part,
    	// because the milliseconds field is not padded.
    	cal.add(Calendar.DAY_OF_MONTH, -60);
    	
    	int year,month,day,hour,min,sec,mills;
    	year=cal.get(Calendar.YEAR);
    	month=cal.get(Calendar.MONTH)+1;
    	day=cal.get(Calendar.DAY_OF_MONTH);
    	hour=cal.get(Calendar.HOUR_OF_DAY);
    	min=cal.get(Calendar.MINUTE);
    	sec=cal.get(Calendar.SECOND);
    	mills=cal.get(Calendar.MILLISECOND);
    	
		// get cursor for query
		Cursor cursor = db.rawQuery("select id,meta_data from meta_link where meta_date <'"
				+ String.format("%04d-%02d-%02d %02d:%02d:%02d.%d",year,month,day,hour,min,sec,mills)+"'", null);
		
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					int idx = cursor.getColumnIndex("meta_data");
					// meta_data is the second selected column, so its index is 1 and passes the >
					// 0 check. Each expired row's file is removed before the row itself, so the
					// file name is still readable.
					if (idx > 0) {
						String data = cursor.getString(idx);

						if (data.length() > 0) {
							// meta_file is a path relative to the external directory. The file is
							// deleted only if it exists, and then the row is removed by its id.
							String blockProp = Pherialize.unserialize(data).toArray()
									.getString("meta_file");
							
							File file = new File(
									BravivexApplication.get_external_path(), blockProp);
							if (file.exists()) {
								file.delete();
							}
						}
						
						idx=cursor.getColumnIndex("id");
						if(idx>=0){
							String  sql="Delete from meta_link where id ='"+cursor.getString(idx)+"'";
							db.execSQL(sql);
						}
					}
				} while (cursor.moveToNext());
			}
			
			cursor.close();
		}

    	// Only the first row for this link is used. Its id becomes the new link_file value, after
    	// the file named by the old value has been deleted.
    	cursor = db.rawQuery(
                "Select id" +
                " from meta_link where meta_link=?", new String[]{String.valueOf(meta_link)});
    	
    	if(cursor!=null) {
    		if(cursor.moveToFirst()){
                int idx=cursor.getColumnIndex("id");
                if(idx>=0){
                	String link_id = cursor.getString(idx);
    		    	//check if the old meta_link exist, if yes delete it
                	String old_link_id = get_meta_data("link_file",meta_id);
    		    	if(old_link_id.length()>0){
                		//delete the file
                		final File dst = BravivexApplication.get_external_path();
                		File file = new File(dst,old_link_id);
                		if(file.exists())
                			file.delete();
                	}
                	
                	save_meta_data("link_file",meta_id,link_id);
                }   
            }

    		cursor.close();
    	}
    }
    
    /**
     * Prunes expired links like the two-argument overload, then saves bmp as a PNG at
     * cache/<millis>.png under the external path and returns that relative path. An existing row
     * for meta_link is reused and given a fresh timestamp. Otherwise a new row is inserted. Either
     * way, link_file for meta_id is then set to the row id.
     */
    public String save_link(final String meta_id,final String meta_link,Bitmap bmp){
    	SQLiteDatabase db = this.getWritableDB();
    	
    	// delete entries older than 60 days together with their files
    	Calendar cal;
    	
    	cal = Calendar.getInstance();
    	cal.add(Calendar.DAY_OF_MONTH, -60);
    	
    	int year,month,day,hour,min,sec,mills;
    	year=cal.get(Calendar.YEAR);
    	month=cal.get(Calendar.MONTH)+1;
    	day=cal.get(Calendar.DAY_OF_MONTH);
    	hour=cal.get(Calendar.HOUR_OF_DAY);
    	min=cal.get(Calendar.MINUTE);
    	sec=cal.get(Calendar.SECOND);
    	mills=cal.get(Calendar.MILLISECOND);
    	
		// get cursor for query
		Cursor cursor = db.rawQuery("select id,meta_data from meta_link where meta_date <'"
				+ String.format("%04d-%02d-%02d %02d:%02d:%02d.%d",year,month,day,hour,min,sec,mills)+"'", null);
		
		
		int count = 0;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					int idx = cursor.getColumnIndex("meta_data");
					if (idx > 0) {
						String data = cursor.getString(idx);

						if (data.length() > 0) {
							String blockProp = Pherialize.unserialize(data).toArray()
									.getString("meta_file");
							
							File file = new File(
									BravivexApplication.get_external_path(), blockProp);
							if (file.exists()) {
								file.delete();
							}
						}
						
						idx=cursor.getColumnIndex("id");
						if(idx>=0){
							String  sql="Delete from meta_link where id ='"+cursor.getString(idx)+"'";
							db.execSQL(sql);
						}
					}
				} while (cursor.moveToNext());
			}
			
			cursor.close();
		}

		
		// Stays "" when the cursor is null. It is also reset to "" in the reused-row branch when
		// reading the old absolute path throws NullPointerException.
		String last_meta_file_path = "";
    	cursor = db.rawQuery(
                "Select id,meta_date,meta_data" +
                " from meta_link where meta_link=?", new String[]{String.valueOf(meta_link)});
    	
    	if(cursor!=null) {
    		count = cursor.getCount();
    		
    		//row exist
    		if(count>0){
    			cursor.moveToFirst();
                int idx=cursor.getColumnIndex("id");
                if(idx>=0){
                	cal = Calendar.getInstance();
        	    	
        	    	year=cal.get(Calendar.YEAR);
        	    	month=cal.get(Calendar.MONTH)+1;
        	    	day=cal.get(Calendar.DAY_OF_MONTH);
        	    	hour=cal.get(Calendar.HOUR_OF_DAY);
        	    	min=cal.get(Calendar.MINUTE);
        	    	sec=cal.get(Calendar.SECOND);
        	    	mills=cal.get(Calendar.MILLISECOND);
        	    	
        	    	String datetime = String.format("%04d-%02d-%02d %02d:%02d:%02d.%d",year,month,day,hour,min,sec,mills);
                	String link_id = cursor.getString(idx);
                	String meta_data = cursor.getString(cursor.getColumnIndex("meta_data"));
                	
                	try {
                		// reuse the stored entry and drop its previous image
                		MixedArray extra = Pherialize.unserialize(meta_data).toArray();
    		    		// The old PNG is found through the absolute path under "file". If that
    		    		// entry is absent and new File receives null, the outer catch sets the
    		    		// returned path back to "".
    		    		File file = new File(extra.getString("file"));
    		    		if(file.exists())
    		    			file.delete();
    		    		
    		    		// The new name comes from the current milliseconds. For example, a value
    		    		// of 12345 gives "cache/12345.png", so every save gets a new file instead
    		    		// of overwriting the old one.
    		    		last_meta_file_path = "cache/"+System.currentTimeMillis()+".png";
    		    		try {
	    		    		Log.d(tag,datetime+":"+meta_link+":"+last_meta_file_path);
	    		    		
	    		    		final File dst = BravivexApplication.get_external_path();
	        		    	if(dst.exists())
	        		    	{
	        					if (!dst.exists()&&!dst.exists()) {
	        						dst.mkdir();
	        					}
	        					
	        					if (!dst.exists()&&!dst.exists()) {
	        						dst.mkdir();
	        					}
	        		            
	        		            Log.d(tag,"path:"+dst.getAbsolutePath());
	        		            
	        		            final File externalPictureDir=BravivexApplication.get_external_path();
	        		            
	        		            final File file1 = new File(externalPictureDir, last_meta_file_path);
	        		            
	        		            Log.d(tag,"path:"+file1.getAbsolutePath());
	        		    		
	        		    		try{
	        		    			if(bmp==null){
	            		    			Log.d(tag,"bmp==null");
	            		    		}
	    		    				FileOutputStream fos = new FileOutputStream(file1);
	    		    				bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
	    		    				fos.flush();
	    		    				fos.close();
	    		            		
	    		            		// The absolute path is recorded only after the PNG has been
	    		            		// written. meta_file is set in both cases, so a row can name a
	    		            		// relative path whose file was never created.
	    		            		extra.put("file", file1.getAbsolutePath());
	        		    		}catch(IOException e){}
	        		    	}
	        		    	
	        		    	extra.put("meta_file",last_meta_file_path);
	        		        
	        		        // Updates the reused row by its id, giving it the new link, timestamp
	        		        // and re-serialized map. The fresh meta_date keeps the row out of the
	        		        // next 60-day prune.
	        		        String WHERE = "id='"+link_id+"'";
	        		        	
	        		        ContentValues values = new ContentValues();
	        		        values.put("meta_link", meta_link); 
	        		        values.put("meta_date", datetime); 
	        		        
	        		        values.put("meta_data", Pherialize.serialize(extra).toString());
	        		        // updating row
	        		        db.update("meta_link",values, WHERE,null);
	        		    	
	    		    		//check if the old meta_link exist, if yes delete it
	                    	String old_link_id = get_meta_data("link_file",meta_id);
	        		    	if(old_link_id.length()>0){
	                    		//delete the file
	                    		File old_file = new File(BravivexApplication.get_external_path(),old_link_id);
	                    		if(old_file.exists())
	                    			old_file.delete();
	                    	}
	                    	
	                    	save_meta_data("link_file",meta_id,link_id);
    		    		} catch (final NullPointerException e) {
    		    		}
                	} catch (final NullPointerException e) {
                		last_meta_file_path="";
                	}
                }
                
                cursor.close();
    		}else{
    			cursor.close();
    			// The same milliseconds value names the new PNG, so each inserted row points to
    			// its own file.
    			long loggedtime = System.currentTimeMillis();
    	    	cal = Calendar.getInstance();
    	    	
    	    	year=cal.get(Calendar.YEAR);
    	    	month=cal.get(Calendar.MONTH)+1;
    	    	day=cal.get(Calendar.DAY_OF_MONTH);
    	    	hour=cal.get(Calendar.HOUR_OF_DAY);
    	    	min=cal.get(Calendar.MINUTE);
    	    	sec=cal.get(Calendar.SECOND);
    	    	mills=cal.get(Calendar.MILLISECOND);
    	    	
    	    	String datetime = String.format("%04d-%02d-%02d %02d:%02d:%02d.%d",year,month,day,hour,min,sec,mills);
    	    	last_meta_file_path = "cache/"+loggedtime+".png";
    	    	Log.d(tag,datetime+":"+meta_link+":"+last_meta_file_path);
    	        
    	        
    	        MixedArray extra = new MixedArray();
        	    {
        	    	final File dst = BravivexApplication.get_external_path();
        	    	if(dst.exists())
        	    	{
        	    		// Creates the cache subdirectory when it is missing, so FileOutputStream
        	    		// can open cache/<millis>.png inside it.
        	    		final File cache = new File(BravivexApplication.get_external_path().getAbsolutePath()+"/cache");
    					if (!dst.exists()&&!dst.exists()) {
    						dst.mkdir();
    					}
    					
    					if (!cache.exists()&&!cache.exists()) {
    						cache.mkdir();
    					}
        	            
        	            final File externalPictureDir=BravivexApplication.get_external_path();
        	            
        	            Log.d(tag,"path:"+externalPictureDir.getAbsolutePath());
        	            
        	            final File file1 = new File(externalPictureDir, last_meta_file_path);
        	            
        	            Log.d(tag,"path:"+file1.getAbsolutePath());
        	    		
        	    		try{
        	    			if(bmp==null){
        	    				Log.d(tag,"bmp==null");
        	    			}
    	    				// A null bmp makes compress throw NullPointerException. This branch
    	    				// catches only IOException, so that exception reaches the caller.
    	    				FileOutputStream fos = new FileOutputStream(file1);
    	    				bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
    	    				fos.flush();
    	    				fos.close();
    	            		
    	            		extra.put("file", file1.getAbsolutePath());
        	    		}catch(IOException e){}
        	    		
        	    	}
        	    	
        	    	
        	    	extra.put("meta_file",last_meta_file_path);
            	}
    	        
    	        
    	        ContentValues values = new ContentValues();
    	        values.put("meta_link", meta_link);
    	        values.put("meta_date", datetime); 
    	        
    	        values.put("meta_data", Pherialize.serialize(extra).toString());
    	        
    	        // Inserting Row
    	        long id = db.insert("meta_link", null, values);
    	        // insert returns -1 on failure, and then the link_file pointer is left unchanged.
    	        // On success, ORDER BY id DESC LIMIT 1 reads back the highest id, which belongs to
    	        // the row just added because the ids autoincrement.
    	        if(id>0){
    	        	// the newly inserted row has the highest id
    	            Cursor cursor1 = db.rawQuery(
    	                    "SELECT id FROM meta_link" +
    	                    " ORDER BY id DESC LIMIT 1", null);
    	            
    	            if(cursor1!=null){
	    	            // move to first row
	    	            cursor1.moveToFirst();
	    	            int idx=cursor1.getColumnIndex("id");
	    	            if(idx>=0){
	    	            	String link_id = cursor1.getString(idx);
	    	            	
	    	            	// replace the previously linked file
	    	            	String old_link_id = get_meta_data("link_file",meta_id);
	    	            	if(old_link_id.length()>0){
	    	            		//delete the file
	    	            		final File dst = BravivexApplication.get_external_path();
	    	            		File file = new File(dst,old_link_id);
	    	            		if(file.exists())
	    	            			file.delete();
	    	            	}
	    	            	
	    	            	save_meta_data("link_file",meta_id,link_id);
	    	            }   
    	            }
    	        }
    		}
    	}
    	
    	return last_meta_file_path;
    }
     
    
    /**
     * Same as addContact, except that the caller supplies the date text. It should use the
     * zero-padded "yyyy-MM-dd" form so the date comparisons elsewhere keep working.
     */
    public void addWaktuSolat(Contact contact,String strdate) {
        SQLiteDatabase db = this.getWritableDB();
        
        ContentValues values = new ContentValues();
        values.put(KEY_DATE, strdate);
        values.put(KEY_AREA_CODE, contact._area_code); 
        
        values.put(WS_IMSAK, contact._imsak); 
        values.put(WS_SUBUH, contact._subuh); 
        values.put(WS_SYURUK, contact._syuruk); 
        values.put(WS_ZOHOR, contact._zohor); 
        values.put(WS_ASAR, contact._asar); 
        values.put(WS_MAGHRIB, contact._maghrib); 
        values.put(WS_ISYAK, contact._isyak); 
        
        // Inserting Row
        db.insert(TABLE_SOLAT_TIMES, null, values);
    }
     
    /**
     * Counts rows through the size of the cursor instead of a COUNT query. An empty table gives 0.
     */
    public int get_total_followings(){
    	int results=0;
    	String selectQuery = "SELECT  * FROM followings";
        
        SQLiteDatabase db = this.getReadableDB();
        Cursor cursor = db.rawQuery(selectQuery, null);
        results=cursor.getCount();
        cursor.close();
        
        return results;
    }
    
    /**
     * Counts only the venues stored under the given type.
     */
    public int get_total_nearby_venue(String type){
    	int results=0;
    	String selectQuery = "SELECT  * FROM nearby_venue where type=?";
        
        SQLiteDatabase db = this.getReadableDB();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(type)});
        results=cursor.getCount();
        cursor.close();
        
        return results;
    }
    
    /**
     * Removes the venues of one type, leaving the other types untouched.
     */
    public void clear_venue(String venue_type){
    	SQLiteDatabase db = this.getWritableDB();
		db.execSQL("Delete from nearby_venue where type=?", new Object[]{String.valueOf(venue_type)});
    }
    
    /**
     * Inserts only when no row has the same venueid and type. An existing row is not updated, so
     * newer venue JSON for a known venue is not stored.
     */
    public void add_venue(JSONObject jso,String venue_type){
    	SQLiteDatabase db = this.getWritableDB();
		
		// get cursor for query
        Cursor cursor = db.rawQuery(
                "Select *" +
                " from nearby_venue" +
                " where venueid=? and type=?",
                new String[]{jso.optString("venueid"), String.valueOf(venue_type)});

		int count = 0;
		if (cursor != null) {
			count = cursor.getCount();

			if (count == 0) {
		        ContentValues values = new ContentValues();
				values.put("venueid", jso.optString("venueid"));
				values.put("venue_info", jso.toString());
				values.put("type", venue_type);
				// Inserting Row
				db.insert("nearby_venue", null, values);	
			}
			
			cursor.close();
		}
    }
    
    /**
     * optString returns "" for a missing user_id, and no row is then expected to match.
     */
    public void delete_following(JSONObject jso){
    	SQLiteDatabase db = this.getWritableDB();
		db.execSQL("Delete from followings where user_id=?", new Object[]{jso.optString("user_id")});
    }
    
    public void clear_followings(){
    	SQLiteDatabase db = this.getWritableDB();
		db.execSQL("Delete from followings");
    }
    
    /**
     * Works like add_venue, keyed on user_id alone. A later call for a known user does not refresh
     * user_login or user_info.
     */
    public void add_following(JSONObject jso){
    	SQLiteDatabase db = this.getWritableDB();
		
		// get cursor for query
        Cursor cursor = db.rawQuery(
                "Select *" +
                " from followings" +
                " where user_id=?", new String[]{jso.optString("user_id")});

		int count = 0;
		if (cursor != null) {
			count = cursor.getCount();

			if (count == 0) {
		        ContentValues values = new ContentValues();
				values.put("user_id", jso.optString("user_id"));
				values.put("user_login", jso.optString("user_login"));
				values.put("user_info", jso.toString());
				// Inserting Row
				db.insert("followings", null, values);	
			}
			
			cursor.close();
		}
    }
    
    /**
     * Appends % to the input so it matches as a prefix. For example, "ab" matches "abu" and
     * "abdul". SQLite's LIKE ignores ASCII case. Results are sorted by user_login and capped at
     * 20, and rows whose user_info is not valid JSON are left out of the array.
     */
    public JSONArray query_user_login(String user_login){
    	
    	SQLiteDatabase db = this.getReadableDB();
    	
    	JSONArray results = new JSONArray();
    	
    	// get cursor for query
        Cursor cursor = db.rawQuery(
                "Select *" +
                " from followings"+
                " where user_login like ? order by user_login LIMIT 20", new String[]{user_login+"%"});
        
        if(cursor!=null&&cursor.moveToFirst()) {
        	String user_id="";
        	String user_log="";
        	JSONObject jso = null;
        	do{
        		
        		int idx = cursor.getColumnIndex("user_id");
        		if(idx>=0){
        			user_id = cursor.getString(idx);
        		}
        		idx = cursor.getColumnIndex("user_login");
        		if(idx>=0){
        			user_log = cursor.getString(idx);
        		}
        		idx = cursor.getColumnIndex("user_info");
        		if(idx>=0){
        			String user_info = cursor.getString(idx);
        			
        			try {
    					jso=new JSONObject(user_info);
    					
    					results.put(jso);
    				} catch (JSONException e) {
    				}
        		}
        		
        		Log.d(tag,"user_id="+user_id+" user_log="+user_log+" user_info="+jso.optString("nickname"));
                	
        	}while(cursor.moveToNext());
        }
        
        return results;
    }
    
    /**
     * synchronized on the handler instance, so concurrent first calls open or upgrade the database
     * once. The helper then returns its cached connection.
     */
    public synchronized  SQLiteDatabase getWritableDB(){
    	return getWritableDatabase();
    }
     
    /**
     * Uses the same lock as getWritableDB, so readers and writers never open the database at the
     * same time.
     */
    public synchronized SQLiteDatabase getReadableDB(){
    	return getReadableDatabase();
    	
    }
    
    // Updating single contact
    public void updateWaktuSolat(Contact contact,String strdate) {
        // Updates only the rows that match both the date and the area code, and inserts nothing
        // when none match. Callers check with CheckIsDataExist and call addWaktuSolat for missing
        // dates.
        SQLiteDatabase db = this.getWritableDB();
          
        ContentValues values = new ContentValues();
        
        values.put(KEY_DATE, strdate);
        
        String WHERE = KEY_DATE + "=? and " + 
        		KEY_AREA_CODE + "=?";    
        
        values.put(WS_IMSAK, contact._imsak); 
        values.put(WS_SUBUH, contact._subuh); 
        values.put(WS_SYURUK, contact._syuruk); 
        values.put(WS_ZOHOR, contact._zohor); 
        values.put(WS_ASAR, contact._asar); 
        values.put(WS_MAGHRIB, contact._maghrib); 
        values.put(WS_ISYAK, contact._isyak); 
        
        // updating row
        db.update(TABLE_SOLAT_TIMES,values, WHERE,new String[]{String.valueOf(strdate), String.valueOf(contact._area_code)});
    }
    
    /**
     * Removes every timeline post, whatever its date.
     */
    public void clear_time_line(){
    	SQLiteDatabase db = this.getWritableDB();
		db.execSQL("Delete from TIME_LINES");
    }
     
    /**
     * Computes a cutoff date three days back in zero-padded "yyyy-MM-dd" form and deletes posts
     * whose post_date sorts before it as text. A post_date that starts with the cutoff day sorts
     * after the bare day string, so it is kept.
     */
    public void DeleteTimeLinePriorDate(){
    	int year,month,day;
    	Calendar cal;
    	cal = Calendar.getInstance();
    	cal.add(Calendar.DATE, -3);
    	year=cal.get(Calendar.YEAR);
    	month=cal.get(Calendar.MONTH)+1;
    	day=cal.get(Calendar.DAY_OF_MONTH);
    	
    	String _month,_day;
        _month = String.valueOf(month);
        if(_month.length()<2) _month = "0" + _month;
        _day = String.valueOf(day);
        if(_day.length()<2) _day = "0" + _day;
        
        String calday = String.valueOf(year) + "-" + _month + "-" + _day;
        
        Log.i(tag,"delete timeline prior to:"+calday);
        
        SQLiteDatabase db = this.getWritableDB();
		db.execSQL("Delete from TIME_LINES where post_date <'"+calday+"'");
    }
     
    /**
     * Deletes the post whose post_ID matches the JSON's post_ID field.
     */
    public void delete_post(JSONObject jso){
    	SQLiteDatabase db = this.getWritableDB();
		db.execSQL("Delete from TIME_LINES where post_ID=?", new Object[]{jso.optString("post_ID")});
    }
    
    /**
     * Refreshes only the title, the content and the json column of the matching post. The other
     * flattened columns keep the values from the last add_time_line call.
     */
    public void update_content(JSONObject jso){
    	SQLiteDatabase db = this.getWritableDB();
    	
    	String WHERE = "post_ID=?"; 
    	
        ContentValues values = new ContentValues();
        values.put("post_title", jso.optString("post_title"));
        values.put("post_content", jso.optString("post_content"));
        
        values.put("json", jso.toString());
        
        // updating row
        db.update("TIME_LINES",values, WHERE,new String[]{jso.optString("post_ID")});
    }
     
    /**
     * Upserts by post_ID. optString gives "" for any missing key, so absent fields are stored as
     * empty text. post_ID is set only on insert, because updates match on it. It always returns 1.
     */
    public int add_time_line(JSONObject jso){
    	SQLiteDatabase db = this.getWritableDB();
		
		// get cursor for query
        Cursor cursor = db.rawQuery(
                "Select *" +
                " from TIME_LINES" +
                " where post_ID=?", new String[]{jso.optString("post_ID")});

		if (cursor != null) {

	        ContentValues values = new ContentValues();
			values.put("pid", jso.optString("id"));
			values.put("post_title", jso.optString("post_title"));
			values.put("post_content", jso.optString("post_content"));
			
			values.put("userid", jso.optString("userid"));
			values.put("user_login", jso.optString("user_login"));
			values.put("nickname", jso.optString("nickname"));
			values.put("profile_url", jso.optString("profile_url"));
			
			values.put("target_id", jso.optString("target_id"));
			values.put("target_url", jso.optString("target_url"));
			values.put("url_link", jso.optString("url_link"));
			values.put("target_nickname", jso.optString("target_nickname"));
			values.put("target_user_login", jso.optString("target_user_login"));
			
			values.put("post_date", jso.optString("post_date"));
			values.put("post_date_gmt", jso.optString("post_date_gmt"));
			
			values.put("vlat", jso.optString("vlat"));
			values.put("vlng", jso.optString("vlng"));
			
			values.put("cafe", jso.optString("cafe"));
			values.put("venueid", jso.optString("venueid"));
			values.put("eventid", jso.optString("eventid"));
			values.put("event", jso.optString("event"));
			
			values.put("likes", jso.optString("likes"));
			values.put("count", jso.optString("count"));
			values.put("islike", jso.optString("islike"));
			values.put("cafe_name", jso.optString("cafe_name"));
			
			values.put("isbookmark", jso.optString("isbookmark"));
			values.put("cafe_url_link", jso.optString("cafe_url_link"));
			values.put("cafe_locality", jso.optString("cafe_locality"));
			values.put("cafe_city", jso.optString("cafe_city"));
			
			values.put("venue_status", jso.optString("venue_status"));
			
			values.put("event_name", jso.optString("event_name"));
			values.put("event_desc", jso.optString("event_desc"));
			values.put("speakers", jso.optString("speakers"));
			values.put("start_date", jso.optString("start_date"));
			
			values.put("duration", jso.optString("duration"));
			
			values.put("json", jso.toString());
			
			if (cursor.getCount() == 0) {
				values.put("post_ID", jso.optString("post_ID"));
				db.insert("TIME_LINES", null, values);
			}else{
				String WHERE = "post_ID=?"; 
				
				db.update("TIME_LINES",values, WHERE,new String[]{jso.optString("post_ID")});
				
			}
			
			cursor.close();
		}
    	
    	return 1;
    }
    
    /**
     * Returns an open cursor over the 'SET' row, and the caller must close it. isActivate uses an
     * empty cursor to detect that no settings row exists yet.
     */
    public Cursor GetSettings(SQLiteDatabase db){
		
		String selectQuery = "Select * from SETTINGS where KeyID ='SET'";
		
        Cursor cursor = db.rawQuery(selectQuery, null);
		
		return cursor;
    }
    
    /**
     * Writes every offset as text into the single 'SET' row, inserting that row on first use and
     * updating it afterwards. The calc column is not written here. It always returns 1.
     */
    public int updateContact(int subuh_offset,int syuruk_offset,int dhuha_offset,int zohor_offset,int asar_offset, int maghrib_offset,
    		  int isyak_offset,int DayOffset,double fajr_deg,double isyak_deg,int gmt,double juristic) {
    	
    	SQLiteDatabase db = this.getWritableDB();
		
		// get cursor for query
        Cursor cursor = db.rawQuery(
                "Select *" +
                " from SETTINGS" +
                " where KeyID='SET'", null);

		int count = 0;
		if (cursor != null) {
			count = cursor.getCount();

			if (count == 0) {
		        ContentValues values = new ContentValues();
		        values.put("KeyID", "SET"); 
		        
		        values.put("SubuhOffsetMinute", String.valueOf(subuh_offset)); 
		        values.put("SyurukOffsetMinute", String.valueOf(syuruk_offset)); 
		        values.put("DhuhaOffsetMinute", String.valueOf(dhuha_offset)); 
		        values.put("ZohorOffsetMinute", String.valueOf(zohor_offset)); 
		        values.put("AsarOffsetMinute", String.valueOf(asar_offset)); 
		        values.put("MaghribOffsetMinute", String.valueOf(maghrib_offset)); 
		        values.put("IsyakOffsetMinute", String.valueOf(isyak_offset));
		        
		        values.put("DayOffset", String.valueOf(DayOffset));
		        
		        values.put("fajr_deg", String.valueOf(fajr_deg));
		        values.put("isyak_deg", String.valueOf(isyak_deg));
		        
		        values.put("gmt", String.valueOf(gmt));
		        
		        values.put("juristic", String.valueOf(juristic));
		        
		        // Inserting Row
		        db.insert("SETTINGS", null, values);

			}else{
				String WHERE = "KeyID='"+"SET"+"'"; 
				
				ContentValues values = new ContentValues();
		        values.put("SubuhOffsetMinute", String.valueOf(subuh_offset)); 
		        values.put("SyurukOffsetMinute", String.valueOf(syuruk_offset)); 
		        values.put("DhuhaOffsetMinute", String.valueOf(dhuha_offset)); 
		        values.put("ZohorOffsetMinute", String.valueOf(zohor_offset)); 
		        values.put("AsarOffsetMinute", String.valueOf(asar_offset)); 
		        values.put("MaghribOffsetMinute", String.valueOf(maghrib_offset)); 
		        values.put("IsyakOffsetMinute", String.valueOf(isyak_offset));
		        
		        values.put("DayOffset", String.valueOf(DayOffset));
		        
		        values.put("fajr_deg", String.valueOf(fajr_deg));
		        values.put("isyak_deg", String.valueOf(isyak_deg));
		        
		        values.put("gmt", String.valueOf(gmt));
		        
		        values.put("juristic", String.valueOf(juristic));
		        
		        // updating row
		        db.update("SETTINGS",values, WHERE,null);
			}
			
			cursor.close();
		}
		
    	return 1;
    }
    
    /**
     * Returns 0 without writing when no zone has this area code. Otherwise it updates every row
     * with that area code and returns 1. It calls getWritableDatabase directly rather than the
     * synchronized wrapper.
     */
    public int updateOffset(String areazone,int subuh_offset,int syuruk_offset,int dhuha_offset,int zohor_offset,int asar_offset, int maghrib_offset,
			  int isyak_offset,int DayOffset,int gmt,int calc,double juristic,double fajr_deg,double isyak_deg) {
    	
    	SQLiteDatabase db = this.getWritableDatabase();
		
    	// get cursor for query
        Cursor cursor = db.rawQuery(
                "Select *" +
                " from AREAZONES" +
                " where areacode=?", new String[]{String.valueOf(areazone)});
		
		int count = 0;
		if (cursor != null) {
			count = cursor.getCount();

			if (count == 0) {
				cursor.close();
		        return 0;
			}
			else{
				String WHERE = "areacode=?"; 

				ContentValues values = new ContentValues();
		        values.put("SubuhOffsetMinute", String.valueOf(subuh_offset)); 
		        values.put("SyurukOffsetMinute", String.valueOf(syuruk_offset)); 
		        values.put("DhuhaOffsetMinute", String.valueOf(dhuha_offset)); 
		        values.put("ZohorOffsetMinute", String.valueOf(zohor_offset)); 
		        values.put("AsarOffsetMinute", String.valueOf(asar_offset)); 
		        values.put("MaghribOffsetMinute", String.valueOf(maghrib_offset)); 
		        values.put("IsyakOffsetMinute", String.valueOf(isyak_offset));
		        
		        values.put("DayOffset", String.valueOf(DayOffset));
		        
		        values.put("gmt", String.valueOf(gmt));
		        
		        values.put("juristic", String.valueOf(juristic));
		                
		        values.put("fajr_deg", String.valueOf(fajr_deg));
		        values.put("isyak_deg", String.valueOf(isyak_deg));
		        
		        values.put("calc", String.valueOf(calc));
		        
		        db.update("AREAZONES",values, WHERE,new String[]{String.valueOf(areazone)});
			}
			
			cursor.close();
		}
		
    	return 1;
    }
    
    /**
     * Reads the LOCATIONS rows in ascending time: the first holds the accumulated total and start
     * time, the second the previous distance value and time. With a non-zero fix it adds the
     * trapezoid between the previous and current values over the elapsed milliseconds, divided by
     * 1,440,000. For example, values 2 and 4 over 60000 ms add (2·60000+2·60000/2)/1,440,000 =
     * 0.125. It then writes both rows back and returns the new total.
     */
    public double AddLocationLog(String locality,float glat,float glng,double dist,boolean reseted) {
    	SQLiteDatabase db;
    	
    	// Apostrophes become underscores, so "a'b" is stored as "a_b". GetNearbyAreaZone applies
    	// the same replacement, so lookups match the stored text.
    	locality = locality.replaceAll("'", "_");
    	long loggedtime = System.currentTimeMillis();
    	
    	double distance = 0;
    	// the first row keeps the accumulated distance, the second row the latest fix
    	double accuracy = 0;
    	double dist2 = 0.0;
    	
    	long firsttime=0;
    	long lasttime=0;
    	float lastlat=0;
    	float lastlng=0;
    	String lastid="";
    	
    	String newid="";
    	
    	try{
	    	Cursor cursor1 = GetLocations(getReadableDB());
	    	
	    	if(cursor1!=null){
	    		
	    		if(cursor1.moveToFirst()){
		    		int idx=cursor1.getColumnIndex("id");
		    		if(idx>=0){
		    			newid = cursor1.getString(idx);
		    		}
		    		
		    		idx=cursor1.getColumnIndex("distance");
		    		if(idx>=0){
		    			try{
		    				accuracy =Double.valueOf(cursor1.getString(idx));
		    			}catch(final NullPointerException e){
		    				
		    			}catch(final java.lang.NumberFormatException e){
		    				
		    			}
		    		}
		    		idx=cursor1.getColumnIndex("latitude");
		    		if(idx>=0){
		    			lastlat=0;
		    			try{
		    				lastlat =Float.valueOf(cursor1.getString(idx));
		    			}catch(NullPointerException e){
		    				
		    			}catch(java.lang.NumberFormatException e){
		    				
		    			}
		    		}
		    		idx=cursor1.getColumnIndex("longitude");
		    		if(idx>=0){
		    			lastlng=0;
		    			try{
		    				lastlng =Float.valueOf(cursor1.getString(idx));
		    			}catch(final NullPointerException e){
		    				
		    			}catch(final java.lang.NumberFormatException e){
		    				
		    			}
		    		}
		    		idx=cursor1.getColumnIndex("tarikh");
		    		if(idx>=0){
		    			firsttime=0;
		    			try{
		    				firsttime =Long.valueOf(cursor1.getString(idx));
		    			}catch(final NullPointerException e){
		    				
		    			}catch(final java.lang.NumberFormatException e){
		    				
		    			}
		    		}
		    	} 
		    	
		    	if(cursor1.moveToNext()){
		    		int idx=cursor1.getColumnIndex("id");
		    		if(idx>=0){
		    			lastid = cursor1.getString(idx);
		    		}
		    		
		    		idx=cursor1.getColumnIndex("distance");
		    		if(idx>=0){
		    			dist2=0.0;
		    			try{
		    				dist2 =Double.valueOf(cursor1.getString(idx));
		    			}catch(final NullPointerException e){
		    				
		    			}catch(final java.lang.NumberFormatException e){
		    				
		    			}
		    		}
		    		idx=cursor1.getColumnIndex("latitude");
		    		if(idx>=0){
		    			lastlat=0;
		    			try{
		    				lastlat =Float.valueOf(cursor1.getString(idx));
		    			}catch(final NullPointerException e){
		    				
		    			}catch(final java.lang.NumberFormatException e){
		    				
		    			}
		    		}
		    		idx=cursor1.getColumnIndex("longitude");
		    		if(idx>=0){
		    			lastlng=0;
		    			try{
		    				lastlng =Float.valueOf(cursor1.getString(idx));
		    			}catch(final NullPointerException e){
		    				
		    			}catch(final java.lang.NumberFormatException e){
		    				
		    			}
		    		}
		    		idx=cursor1.getColumnIndex("tarikh");
		    		if(idx>=0){
		    			lasttime=0;
		    			try{
		    				lasttime =Long.valueOf(cursor1.getString(idx));
		    			}catch(final NullPointerException e){
		    				
		    			}catch(final java.lang.NumberFormatException e){
		    				
		    			}
		    		}
		    	}
		    	
		    	cursor1.close();
	    	}
    	}catch(final SQLiteException e){
    		// A read failure returns whatever total was parsed before the failure, and nothing is
    		// written.
    		return accuracy;
    	}
    	
    	if(glat!=0&&glng!=0){
	    	Log.d(tag,"prev acc="+String.valueOf(accuracy));
	    	Log.d(tag,"prev dist="+String.valueOf(dist2)+" lat="+String.valueOf(lastlat)+" lng="+String.valueOf(lastlng)+" time="+String.valueOf(lasttime));
			Log.d(tag,"curr dist="+String.valueOf(dist)+" lat="+String.valueOf(glat)+" lng="+String.valueOf(glng)+" time="+String.valueOf(loggedtime));
	    	Log.d(tag,"dist_diff="+String.valueOf(dist-accuracy)+" time_diff="+String.valueOf(loggedtime-lasttime));
	    	
	    	// add the trapezoid between the previous and the current value over the elapsed time
	    	if(lasttime==0) lasttime=loggedtime;
	    	
	    	double speed1 = 0;
	    	double speed2 = 0;
	    	
	    	if(dist2>dist){
	    		speed1 = dist2;
	    		speed2 = dist;
	    	}else{
	    		speed1 = dist;
	    		speed2 = dist2;
	    	}
	    	long time1 = loggedtime-lasttime;
	    	
	    	double diff1 = Math.abs(speed2-speed1);
	    	
	    	long diff2 = Math.abs(time1);
	    	
	    	double calc1 = (speed2*diff2+diff1*diff2/2)/(1000.0*1440);
	    	
	        Log.d(tag,"new acc="+String.valueOf(calc1));
	    	
	    	accuracy += calc1;
    	}

    	ContentValues values = new ContentValues();
        
		
		try{
			db = this.getWritableDB();
			
			values = new ContentValues();
			if(reseted)
				glat=0;
			
	        values.put("locality", locality);
			values.put("latitude", String.valueOf(glat));
			values.put("longitude", String.valueOf(glng));
			values.put("distance", String.valueOf(accuracy));
			
			// With no accumulator row yet, it inserts one stamped with the current time and takes
			// that time as the start. Later calls update that row by id and keep its original
			// timestamp.
			if(newid.length()==0){
				values.put("tarikh", String.valueOf(loggedtime)); // Current Time in milliseconds
	            
	            // Inserting Row
	            db.insert("LOCATIONS", null, values);
	            firsttime=loggedtime;
			}else{
				String where ="id='"+newid+"'";
				
				db.update("LOCATIONS",values, where,null);
			}
			
			
			
	        values = new ContentValues();
            if(reseted)
        		glat=0;
            
            // Measured from the accumulator's first timestamp, so it grows until ClearLocationLogs
            // removes the rows.
            this.time_diff = loggedtime-firsttime;
            
            values.put("tarikh", String.valueOf(loggedtime)); // Current Time in milliseconds
            values.put("locality", locality);
            values.put("latitude", String.valueOf(glat));
            values.put("longitude", String.valueOf(glng));
            values.put("distance", String.valueOf(dist));
            
            // The second row always takes the current time and the raw dist value, which become
            // the previous sample on the next call. When reseted is true, latitude is stored as 0.
            if(lastid.length()==0){
                // Inserting Row
                db.insert("LOCATIONS", null, values);
            }else{
            	String where ="id='"+lastid+"'";
            	
            	db.update("LOCATIONS",values, where,null);
            }
		}catch(final SQLiteException e){
		}
        
    
        distance=accuracy;
    	
    	return distance;
    }
    
    /**
     * Inserts a new zone stamped with the current time. Its offset columns stay NULL until
     * updateOffset writes them for this area code. It always returns 1.
     */
    public int AddZoneLog(String areacode,String locality,float glat,float glng,double lat,double lng) {
    	SQLiteDatabase db = this.getWritableDB();
    	
    	locality = locality.replaceAll("'", "_");
    		
        long loggedtime = System.currentTimeMillis();

        ContentValues values = new ContentValues();
        values.put("tarikh", String.valueOf(loggedtime)); // Current Time in milliseconds
        values.put("areacode", areacode);
        values.put("locality", locality);
        values.put("latitude", String.valueOf(glat));
        values.put("longitude", String.valueOf(glng));
        
        values.put("lat", String.valueOf(lat));
        values.put("lng", String.valueOf(lng));
        
        // Inserting Row
        db.insert("AREAZONES", null, values);

        return 1;
    }
    
    /**
     * Overwrites the zone row with the given id, usually the TheID found by GetNearbyAreaZone, and
     * refreshes its timestamp. It always returns 1.
     */
    public int ReplaceZoneLog(int ID, String areacode,String locality,float glat,float glng,double lat,double lng) {
    	SQLiteDatabase db = this.getWritableDB();
    	
    	locality = locality.replaceAll("'", "_");

    	long loggedtime = System.currentTimeMillis();	

        String WHERE = KEY_ID + "='" + String.valueOf(ID) + "'";				

        ContentValues values = new ContentValues();
        values.put("tarikh", String.valueOf(loggedtime)); // Current Time in milliseconds
        values.put("areacode", areacode);
        
        values.put("locality", locality);
        values.put("latitude", String.valueOf(glat));
        values.put("longitude", String.valueOf(glng));
        
        values.put("lat", String.valueOf(lat));
        values.put("lng", String.valueOf(lng));

        // updating row
        db.update("AREAZONES",values, WHERE,null);    
        return 1;
    }    
    
    /**
     * Scans the zones stored under exactly this locality, oldest first, and measures each one from
     * the given point with Location.distanceTo, converted to km. The minimum is kept strictly, so
     * on a tie the older row wins. For example, zones at 12.5 km and 70 km return the first. If
     * the nearest is 75 km away, the result is "" but TheID still names that row.
     */
    public synchronized String GetNearbyAreaZone(String locality,double lat,double lng,boolean newrow){

	   	String results="";
	   	
	    Location pt1 = new Location("A");
        pt1.setLongitude(lng);
        pt1.setLatitude(lat);
    	
    	// Starting at 1000 km means a row further away than that is never chosen.
    	double bestdist=1000; 
    	Cursor cursor = getReadableDB().rawQuery(
                "Select *" +
                " from AREAZONES" +
                " where locality=?"+
                " order by tarikh ASC", new String[]{locality.replaceAll("'", "_")});

    	if (cursor != null) {
    		if (cursor.moveToFirst()) {
    			String bestZone="";
                
            	do {

                	String locality_str="";
    				String areacode="";
                	double glat=0.0;
                	double glng=0.0;
                	long  tarikh=0;
                	int id=0;
                	double dist=0.0;
                	
                	int idx=cursor.getColumnIndex("locality");
    				if(idx>=0){
    					locality_str = cursor.getString(idx);
    				}

    				idx=cursor.getColumnIndex("id");
    				if(idx>=0){
    					// The id is parsed from text, and the parsed value becomes TheID when this
    					// row is the best one.
    					id = Integer.valueOf(cursor.getString(idx));
    				}
    				
    				idx=cursor.getColumnIndex("areacode");
    				if(idx>=0){
    					areacode = cursor.getString(idx);
    				}   			
    				
    				idx=cursor.getColumnIndex("tarikh");
    				if(idx>=0){
    					try {
    						tarikh = Long.valueOf(cursor.getString(idx));
    	        		} catch(final NullPointerException e){
    	        		}
    				}
    				
    				idx=cursor.getColumnIndex("latitude");
    				if(idx>=0){
    					glat = 0;
    					try {
    						glat = Float.valueOf(cursor.getString(idx));
    	        		} catch(final NullPointerException e){
    	        		}
    				}
    				
    				idx=cursor.getColumnIndex("longitude");
    				if(idx>=0){
    					glng = 0;
    					try {
    						glng = Float.valueOf(cursor.getString(idx));
    	        		} catch(final NullPointerException e){
    	        		}
    				}
    				
    				idx=cursor.getColumnIndex("distance");
    				if(idx>=0){
    					try {
    						dist=Double.valueOf(cursor.getString(idx));
    					} catch(final NullPointerException e){
    						
    					}
    				}
    				
    				if(newrow)
    				{
	    				Log.d(tag,locality_str+",zone="+areacode+", lat="+String.valueOf(glat)+", lng="+String.valueOf(glng));
    				}
    				
    				Location pt2 = new Location("B");
    		        pt2.setLatitude(glat);
    		        pt2.setLongitude(glng);

    				float meterDistance = pt1.distanceTo(pt2);
    				
    				dist = (double)meterDistance/1000;
    				Log.d(tag,"dist="+String.valueOf(dist));
    				if(dist<bestdist){
	    				bestZone=areacode;
	    				bestdist=dist;
	    				TheID = id;
	                }
                    	
                } while(cursor.moveToNext());

            	results=bestZone;   			
            
        	}
	    	cursor.close();
    	}
    	
    	if(bestdist>(60)) results="";
    	
    	return results;
    }
    
    /**
     * Walks every zone oldest first and logs its locality, coordinates and the number of
     * prayer-time rows stored for it from strdate onward. It returns nothing and writes nothing.
     */
    public void ListAllAreaZone(String strdate){
        
        int count = 0;
    	double total_dist=0;
        
    	Cursor cursor = getReadableDB().rawQuery("Select *"+" from AREAZONES"+" order by tarikh ASC", null);

    	if (cursor != null) {
    		if (cursor.moveToFirst()) {	
                
            	do {

            		String locality="";
    				String areacode="";
                	double glat=0.0;
                	double glng=0.0;
                	long  tarikh=0;
                	
                	int idx=cursor.getColumnIndex("locality");
    				if(idx>=0){
    					locality = cursor.getString(idx);
    				}
    				
    				idx=cursor.getColumnIndex("areacode");
    				if(idx>=0){
    					areacode = cursor.getString(idx);
    				}
    				
    				
    				idx=cursor.getColumnIndex("tarikh");
    				if(idx>=0){
    					try {
    						tarikh = Long.valueOf(cursor.getString(idx));
    	        		} catch(final NullPointerException e){
    	        		}
    				}
    				
    				idx=cursor.getColumnIndex("latitude");
    				if(idx>=0){
    					glat = 0;
    					try {
    						glat = Float.valueOf(cursor.getString(idx));
    	        		} catch(final NullPointerException e){
    	        		}
    				}
    				
    				idx=cursor.getColumnIndex("longitude");
    				if(idx>=0){
    					glng = 0;
    					try {
    						glng = Float.valueOf(cursor.getString(idx));
    	        		} catch(final NullPointerException e){
    	        		}
    				}
    				
    				total_dist=0;
    				idx=cursor.getColumnIndex("distance");
    				if(idx>=0){
    					try {
    						total_dist=Double.valueOf(cursor.getString(idx));
    					} catch(final NullPointerException e){
    						
    					}
    				}
    				
    				count = getSolatTimeCount(areacode,strdate);
    				Log.d(tag,"count="+String.valueOf(count)+" "+locality+",zone="+areacode+", lat="+String.valueOf(glat)+", lng="+String.valueOf(glng));
    				
    				Location pt2 = new Location("A");
    		        pt2.setLongitude(glng);
    		        pt2.setLatitude(glat);
    		        
    		   } while(cursor.moveToNext());	            
    		}
    		
    		cursor.close();
    	
    	}
    }
    
    /**
     * Removes both LOCATIONS rows. The next AddLocationLog then starts a new total from 0 and
     * inserts fresh rows.
     */
    public void ClearLocationLogs(){
    	SQLiteDatabase db = this.getWritableDB();
		db.execSQL("Delete from LOCATIONS");
    }
    
    /**
     * The ascending tarikh order is what lets AddLocationLog read the accumulator row first. The
     * caller must close the cursor.
     */
    public Cursor GetLocations(SQLiteDatabase db){
    	Cursor cursor = db.rawQuery(
                "Select *" +
                " from LOCATIONS"+
                " order by tarikh ASC", null);
		
    	return cursor;
    }
    
    /**
     * Reads the stored address under the "server" meta_id and falls back to the built-in default
     * when the value is empty or was never saved.
     */
    public synchronized String get_solat_svr(){
    	String value = get_meta_data("server","solat_svr");
    	if(value.length()==0){ 
    		value="https://www.solat-server.example/";
    	}
    	return value;
    }
    
    /**
     * Uses the same fallback rule as get_solat_svr, for the nearby_svr key.
     */
    public synchronized String get_nearby_svr(){
    	String value = get_meta_data("server","nearby_svr");
    	if(value.length()==0){
    		value="https://www.solat-server.example/";
    	}
    	return value;
    }
    
    /**
     * Searches the stored language list in order for the first entry whose "lang" field equals
     * lang_code. It returns null when no list is stored, no entry matches, or the JSON cannot be
     * read.
     */
    public synchronized JSONObject get_language(String lang_code){
    	JSONArray lang_support = get_language_support();
    	if(lang_support!=null){
    		try {
				for(int i=0;i<lang_support.length();i++){
					if(lang_support.getJSONObject(i).optString("lang").equals(lang_code))
						return lang_support.getJSONObject(i);
				}
			} catch (JSONException e) {
			}
    	}
    	
    	return null;
    }
    
    /**
     * The value read from meta_data is replaced by the imp_dates string resource, so the array
     * returned always comes from the app's resources. Every branch parses that value, and a
     * JSONException leaves the result null.
     */
    public synchronized JSONArray get_imp_dates(){
    	String value = get_meta_data("hijri","imp_dates");
    	
    	value = mContext.getResources().getString(R.string.imp_dates);
    	
    	JSONArray imp_dates = null;
		try {
			if(value!=null){
				if(value.length()>10){
					imp_dates = new JSONArray(value);
					Log.d(tag,"hijri_len:"+imp_dates.length());
				}else imp_dates = new JSONArray(value);
			}else imp_dates = new JSONArray(value);
		} catch (final org.json.JSONException e) {
			Log.d(tag,e.getMessage());
		}
		
		return imp_dates;
    }
    
    /**
     * Stores the array's JSON text under the meta_id held in tag, with key imp_dates.
     */
    public void set_imp_dates(JSONArray imp_dates){
    	save_meta_data(tag,"imp_dates",imp_dates.toString());
    } 
    
    /**
     * Parses only values longer than 10 characters, so an empty value or a short one such as "[]"
     * gives null instead of an empty array. Malformed JSON also gives null.
     */
    public synchronized JSONArray get_language_support(){
    	String value = get_meta_data("language","support");
    	
    	JSONArray lang_support = null;
		try {
			if(value.length()>10){
				lang_support = new JSONArray(value);
			}
		} catch (final org.json.JSONException e) {
			Log.d(tag,e.getMessage());
		}
		
		return lang_support;
    }
    
    /**
     * Saves only the support list, and only when it is not null, under the "language" and
     * "support" keys that get_language_support reads.
     */
    public void set_language(JSONObject language_setup,JSONArray lang_support){
    	if(lang_support!=null)
    		save_meta_data("language","support",lang_support.toString());
    }
    
    public synchronized String get_main_svr(){
    	String value = get_meta_data("server","main_svr");
    	if(value.length()==0){
    		value="https://www.solat-server.example/";
    	}
    	return value;
    }
    
    public synchronized String get_download_svr(){
    	String value = get_meta_data("server","download_svr");
    	if(value.length()==0){
    		value="https://www.solat-server.example/";
    	}
    	return value;
    }
    
    /**
     * Returns true for "not activated", as the final log shows. It returns false when the settings
     * row's Activate column is exactly "YES", or when the ACTIVE preference counter is above 10;
     * for example, a count of 11 gives false. With no settings row yet, it writes Activate "NO"
     * before checking the counter.
     */
    public synchronized boolean isActivate(){
    	boolean results = true;
    	
    	
    	boolean error=false;
    	Cursor cursor = GetSettings(getReadableDB());
    	if(cursor!=null){
			Log.d(tag,"3");
			
			if(cursor.moveToFirst()){
				Log.d(tag,"4");
				
				String check = "";			
				int idx = cursor.getColumnIndex("Activate");
				if(idx>=0){
					Log.d(tag,"5");
					
					check = cursor.getString(idx);
					Log.d(tag,"Check activation "+check);
					
					if(check!=null){
						if(check.equals("YES")){
							results = false;
						}
					}
					
				}
								
				cursor.close();
			}else{
				error=true;//no settings row yet, so write a default one
				cursor.close();
			}
			
			Log.d(tag,"6");
    	}
    	
		if(error){
			updateActivateOk("NO");
		}
    	
    	int count = PreferenceManager.getDefaultSharedPreferences(mContext).getInt("ACTIVE", 0);
		Log.d(tag,"Total active="+String.valueOf(count));
		
		if(count>10) results = false;
    	
		Log.d(tag,"isNotActivate:"+results);
    	return results;
    }
    
    /**
     * Upserts only the Activate column of the 'SET' row. On first use it inserts a row that has
     * just KeyID and Activate. It always returns 1.
     */
    public int updateActivateOk(String ok){
    	SQLiteDatabase db = this.getWritableDB();
		
		String WHERE = "KeyID='"+"SET"+"'";      
		Log.d(tag,"Set activation to "+ok);
		
		// get cursor for query
        Cursor cursor = db.rawQuery(
                "Select *" +
                " from SETTINGS" +
                " where KeyID='SET'", null);

		int count = 0;
		if (cursor != null) {
			count = cursor.getCount();

			if (count == 0) {
		        ContentValues values = new ContentValues();
		        values.put("KeyID", "SET"); 
		        
		        values.put("Activate", ok); 
		        // Inserting Row
		        db.insert("SETTINGS", null, values);

			}else{
				ContentValues values = new ContentValues();
		        values.put("Activate", ok); 
		        // updating row
		        db.update("SETTINGS",values, WHERE,null);
			}
			
			cursor.close();
		}
		
    	return 1;
    }
    
    /**
     * Saves the four addresses as separate meta_data entries under "server", each replacing its
     * previous value. The main address is then read back and logged as a check. It always returns
     * 1.
     */
    public int update_solat_svr(String main_svr,String solat_svr,String nearby_svr,String download_svr){

    	save_meta_data("server","main_svr",main_svr);
    	Log.d(tag,"Set main_svr to "+main_svr);
    	
    	save_meta_data("server","solat_svr",solat_svr);
    	Log.d(tag,"Set solat_svr to "+solat_svr);
    	
    	save_meta_data("server","nearby_svr",nearby_svr);
    	Log.d(tag,"Set nearby_svr to "+nearby_svr);
    	
    	save_meta_data("server","download_svr",download_svr);
    	Log.d(tag,"Set download_svr to "+download_svr);
    	
    	//verify
    	Log.d(tag,"verify: main_svr:"+get_main_svr());
		
    	return 1;
    }
     
    /**
     * Deletes every solatTimes row whose date sorts before strdate, for all area codes. The
     * zero-padded date form keeps this text comparison in date order.
     */
    public void DeletePriorDate(String AreaCode,String strdate){
    	
		SQLiteDatabase db = this.getWritableDB();
	    db.execSQL("Delete from solatTimes where tarikh<?", new Object[]{String.valueOf(strdate)});
    
    }
    
    /**
     * Removes every prayer-time row for one area code, whatever its date.
     */
    public void removeAllData(String AreaCode){
    	
		SQLiteDatabase db = this.getWritableDB();
	    db.execSQL("Delete from solatTimes where "+KEY_AREA_CODE+"=?", new Object[]{String.valueOf(AreaCode)});

    }
     
    /**
     * Counts the rows for the area from strdate onward. A SQLiteCantOpenDatabaseException raised
     * while counting is turned into 0.
     */
    public int getSolatTimeCount(String AreaCode,String strdate) {
        String countQuery = "SELECT  * FROM " + TABLE_SOLAT_TIMES + " where tarikh>=? AND "+KEY_AREA_CODE+"=?";    
        SQLiteDatabase db = this.getReadableDB();
        int count=0;
        Cursor cursor = db.rawQuery(countQuery, new String[]{String.valueOf(strdate), String.valueOf(AreaCode)});
        try {
			count = cursor.getCount();
		} catch (final  SQLiteCantOpenDatabaseException e) {
			count=0;
		}
        cursor.close();

        return count;
    }
     
    // Deleting single contact
    public void deleteContact(Contact contact) {
        // Deletes by the Contact's row id, not by date or area.
        SQLiteDatabase db = this.getWritableDB();
        db.delete(TABLE_SOLAT_TIMES, KEY_ID + " = ?",
                new String[] { String.valueOf(contact.getID()) });
    }
    
    /**
     * Builds the same zero-padded date key as addContact so the lookup matches stored rows. It
     * returns an open cursor, which the caller must close, and an empty cursor means no row for
     * that day.
     */
    public Cursor CheckIsDataAlreadyInDBorNot(SQLiteDatabase db,String AreaCode,int _day,int _month,int _year) {
    	String _month_str,_day_str;
        _month_str = String.valueOf(_month);
        if(_month_str.length()<2) _month_str = "0" + _month_str;
        _day_str = String.valueOf(_day);
        if(_day_str.length()<2) _day_str = "0" + _day_str;
        String calday = String.valueOf(_year) + "-" + _month_str + "-" + _day_str;
    		
    	String selectQuery = "Select * from "+TABLE_SOLAT_TIMES+" where area_code=? AND tarikh=?";
    	Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(AreaCode), calday});
         return cursor;
	}
    
    /**
     * Same lookup as CheckIsDataAlreadyInDBorNot, with the date given as text. The caller must
     * close the returned cursor.
     */
    public Cursor CheckIsDataExist(SQLiteDatabase db,String AreaCode,String strdate) {
          		
    	String selectQuery = "Select * from "+TABLE_SOLAT_TIMES+" where area_code=? AND tarikh=?";
    	Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(AreaCode), String.valueOf(strdate)});
         return cursor;
	}
    
    // Getting contacts Count
    public int getContactsCount(String AreaCode) {
    	// Counts every stored date for the area, past and future.
    	String countQuery = "SELECT  * FROM " + TABLE_SOLAT_TIMES + " where area_code=?";
        SQLiteDatabase db = this.getReadableDB();
        Cursor cursor = db.rawQuery(countQuery, new String[]{String.valueOf(AreaCode)});
        int count = cursor.getCount();
        cursor.close();

        // return count
        return count;
    }
    
    /**
     * Returns an open cursor over every prayer-time row, in no set order. The caller must close
     * it.
     */
    public Cursor QueryAll(SQLiteDatabase db) {
    	String selectQuery = "SELECT  * FROM " + TABLE_SOLAT_TIMES;
         
        Cursor cursor = db.rawQuery(selectQuery, null);
         return cursor;
	}
     
}
