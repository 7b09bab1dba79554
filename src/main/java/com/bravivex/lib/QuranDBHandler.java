/*
 * Opens the SQLite database actif_quran, which holds a key-value meta_data table keyed by meta_id
 * and meta_key and a quran table of verse text keyed by DatabaseID, SuraID and VerseID. Both save
 * methods follow one upsert pattern: they query for an existing row id, insert when none is found
 * and otherwise update that row. Every read and write gets its connection through the synchronized
 * getReadableDB and getWritableDB wrappers. backup copies the raw database file to quran.db in the
 * application's external directory.
 */
package com.bravivex.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

@SuppressWarnings("deprecation")
public class QuranDBHandler extends SQLiteOpenHelper {

    private static final String KEY_ID = "id";

    /**
     * Set to oldVersion whenever onUpgrade runs, and stays 0 if no upgrade has happened in this
     * process.
     */
    public static int previousVersion;
    private static final String DATABASE_NAME = "actif_quran";

    /// Create Tables

    private static final String DATABASE_CREATE9 =
            "create table if not exists meta_data( "
                    + KEY_ID + " integer primary key autoincrement, "
                    + "meta_id varchar(150), "
                    + "meta_key varchar(150), "
                    + "meta_value blob);"
                    + "CREATE INDEX meta_data_meta_id ON meta_data(meta_id);"
                    + "CREATE INDEX meta_data_meta_key ON meta_link(meta_key);";

    private static final String DATABASE_CREATE11 =
            "create table if not exists quran( " + KEY_ID + " integer primary key autoincrement, "
                    + "DatabaseID integer, "
                    + "SuraID integer, "
                    + "VerseID integer, "
                    + "AyahText blob);"
                    + "CREATE INDEX quran_DatabaseID ON quran(DatabaseID);"
                    + "CREATE INDEX quran_SuraID ON quran(SuraID);"
                    + "CREATE INDEX quran_VerseID ON quran(VerseID);";


    // Actif database version
    public static final int DATABASE_VERSION = 1;
    /**
     * Kept for backup, which needs the package name to locate the database file.
     */
    private Context mContext = null;


    public QuranDBHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        this.mContext = context;

    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d("WS", "Create db!");
        // The tables are created with if not exists, so onUpgrade can call onCreate again without
        // losing existing quran or meta_data rows.
        db.execSQL(DATABASE_CREATE9);
        db.execSQL(DATABASE_CREATE11);
        Log.d("WS", "creating db okay");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("actif", "onUpgrade:oldVersion:" + oldVersion + " newVersion:" + newVersion);
        previousVersion = oldVersion;

        // The thresholds are checked independently, so an upgrade from below 41 drops both
        // meta_link and specialist before the tables are recreated.
        if (oldVersion < 41) {
            db.execSQL("DROP TABLE IF EXISTS meta_link");
        }

        if (oldVersion < 55) {
            Log.d("actif", "Dropping specialist");
            db.execSQL("DROP TABLE IF EXISTS specialist");
        }

        onCreate(db);
    }

    public void backup() {

        try {
            // The path is built from the package name, and a missing file means there is nothing
            // to copy.
            final String databasePath = "/data/data/" + this.mContext.getPackageName() + "/databases/" + DATABASE_NAME;
            final File databaseCopy = new File(databasePath);

            if (!databaseCopy.exists()) {
                return;
            }

            File dir_external = BravivexApplication.get_external_path();
            File file = new File(dir_external, "quran.db");

            if (file.exists()) {
                file.delete();
            }

            InputStream in = new FileInputStream(databaseCopy);
            // The nested finally blocks close the output and then the input even when a read or
            // write throws. Any exception ends the backup without being reported.
            try {
                FileOutputStream out = new FileOutputStream(file);
                try {
                    // Transfer bytes from in to out
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } catch (Exception exception) {
        }

    }

    /**
     * Returns how many verses are stored for the language database and sura rather than a flag, so
     * 0 means none are stored.
     */
    public int is_exist(int lang_id, int SuraID) {

        SQLiteDatabase db = this.getReadableDB();

        String selectQuery = "Select count(VerseID) as total from quran where DatabaseID='" + lang_id + "' and SuraID='" + SuraID + "'";

        Cursor cursor = db.rawQuery(selectQuery, null);

        int total_ = 0;

        if (cursor.moveToFirst()) {
            int column = cursor.getColumnIndex("total");
            if (column >= 0) {
                total_ = cursor.getInt(column);
            }
        }
        cursor.close();

        return total_;
    }

    /**
     * Updates change only AyahText, so the three identifying columns keep their values. When
     * several rows share the key, only the first one returned is updated.
     */
    public void save_quranic_verse(final int DatabaseID, final int SuraID, final int VerseID, final String AyahText) {

        SQLiteDatabase db = this.getWritableDB();

        String selectQuery = "Select id from quran where DatabaseID='" + DatabaseID + "' and SuraID='" + SuraID + "' and VerseID='" + VerseID + "'";

        Cursor cursor = db.rawQuery(selectQuery, null);

        ContentValues values;
        String where;

        if (cursor != null) {
            if (cursor.getCount() == 0) {
                cursor.close();

                values = new ContentValues();
                values.put("DatabaseID", DatabaseID);
                values.put("SuraID", SuraID);
                values.put("VerseID", VerseID);
                values.put("AyahText", AyahText);
                db.insert("quran", null, values);
            } else {
                cursor.moveToFirst();
                int column = cursor.getColumnIndex(KEY_ID);
                if (column >= 0) {
                    where = KEY_ID + "='" + cursor.getInt(column) + "'";
                    values = new ContentValues();
                    values.put("AyahText", AyahText);
                    db.update("quran", values, where, null);
                }
                cursor.close();
            }
        }
    }

    /**
     * A stored null or empty value is treated like a missing row and replaced by default_value, so
     * an empty string comes back only when default_value is empty.
     */
    public String get_meta_data(final String meta_id, final String meta_key, final String default_value) {

        String value = get_meta_data(meta_id, meta_key);

        if (value == null) {
            value = "";
        }

        if (value.length() == 0) {
            return default_value;
        }

        return value;
    }

    /**
     * Returns an empty string when no row matches and null when the stored meta_value is null, and
     * reads only the first matching row. String.valueOf turns a null argument into the text
     * "null", which is then matched literally.
     */
    public String get_meta_data(final String meta_id, final String meta_key) {

        String value = "";

        SQLiteDatabase db = this.getReadableDB();

        String selectQuery = "Select meta_value from meta_data where meta_id=? and meta_key=?";

        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(meta_id), String.valueOf(meta_key)});

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                int column = cursor.getColumnIndex("meta_value");
                if (column >= 0) {
                    value = cursor.getString(column);
                }
            }
            cursor.close();
        }

        return value;
    }

    /**
     * Both wrappers lock on this helper, so two threads cannot open or upgrade the database at the
     * same time.
     */
    public synchronized SQLiteDatabase getWritableDB() {
        return this.getWritableDatabase();
    }

    public synchronized SQLiteDatabase getReadableDB() {
        return this.getReadableDatabase();
    }

    /**
     * Works as an upsert on meta_id and meta_key. The update rewrites all three columns of the
     * first matching row, and meta_id and meta_key keep the same values.
     */
    public void save_meta_data(final String meta_id, final String meta_key, final String meta_value) {

        SQLiteDatabase db = this.getWritableDB();
        String selectQuery = "Select id from meta_data where meta_id=? and meta_key=?";

        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(meta_id), String.valueOf(meta_key)});

        ContentValues values;
        String where;

        if (cursor != null) {
            if (cursor.getCount() == 0) {
                cursor.close();
                values = new ContentValues();
                values.put("meta_id", meta_id);
                values.put("meta_key", meta_key);
                values.put("meta_value", meta_value);
                db.insert("meta_data", null, values);
            } else {
                cursor.moveToFirst();
                int column = cursor.getColumnIndex(KEY_ID);
                if (column >= 0) {
                    where = KEY_ID + "='" + cursor.getInt(column) + "'";
                    values = new ContentValues();
                    values.put("meta_id", meta_id);
                    values.put("meta_key", meta_key);
                    values.put("meta_value", meta_value);
                    db.update("meta_data", values, where, null);
                }
                cursor.close();
            }
        }
    }
}
