/*
 * Computes a day's prayer times for a zone and turns them into countdown and elapsed-time state
 * for display. reloadOffset first loads zone codes, calculation settings and minute offsets from
 * shared preferences and the database. CalcSolatTime then asks GetSolatTime for each time of the
 * day; GetSolatTime either parses per-day times stored in the database or, through
 * GetSolatTimeWorldMethod, calculates them with a PrayTime instance. Both paths leave hour, minute
 * and formatted strings in public fields that later steps read, so the order of the GetSolatTime
 * calls matters. CalcSolatTime checks the times from Isyak back to the earliest enabled one so the
 * nearest time still ahead wins, then fills the countdown, elapsed-time, colour and greeting
 * fields and, when needed, a Hijri date and the next important dates via get_imp_dates.
 * do_simulate drives a scripted countdown instead, and the remaining methods are solar-position,
 * Julian-date and formatting helpers.
 */
package com.bravivex.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inputs and results live in fields rather than return values, so a caller reads the display
 * strings from the object after CalcSolatTime, and each later call overwrites them.
 */
public class DSolatCalc {
    /**
     * Time patterns for android.text.format.DateFormat; the constructor stores one of the two in
     * mTimeFormat according to the device's 24-hour setting.
     */
    private static final String FORMAT_12_HOURS = "h:mm";
    private static final String FORMAT_24_HOURS = "kk:mm";

    /**
     * Date being computed, with Month counting from 1. CalcSolatTime sets it from the shifted
     * clock or from its arguments, and GetSolatTime copies its own arguments here before a
     * stored-time lookup because getSolatTimesFromDb builds its query date from these fields.
     */
    double Year;
    double Month;
    double ADay;
    /**
     * Clock time used by the last CalcSolatTime call: the device time shifted by offset_second, or
     * the hour, minute and second passed in when any of them is non-zero.
     */
    public double Hour;
    public double Minute;
    public double Second;
    /**
     * Qibla results written by KiraSudutKeMekah: RV is the raw arctangent in degrees, ARV its
     * tangent, AZ the bearing folded into 0 to 360 degrees, and IAZ, MAZ and ISAZ the whole
     * degrees, arcminutes and arcseconds of AZ.
     */
    public double ARV;
    public double RV;
    public double AZ;
    public double IAZ;
    public double MAZ;
    public double ISAZ;

    /**
     * Times of the day in seconds since midnight, filled by CalcSolatTime. Isyak, Sahur and
     * Tahajud can be moved back by 86400 seconds during the elapsed-time step so that after
     * midnight the elapsed time is measured from the previous evening.
     */
    public double Tahajud;
    public double Dhuha;
    public double Syuruk;
    public double Imsak;
    public double Isyak;
    public double Maghrib;
    public double Asar;
    public double Zohor;
    public double Subuh;
    /**
     * Sahur in seconds plus its hour and minute parts; the hour and minute parts are what Tahajjud
     * is counted back from.
     */
    public double Sahur;
    public double SahurHour;
    public double SahurMinute;
    public double TahajudHour;
    public double TahajudMinute;
    public double DhuhaHour;
    public double DhuhaMinute;
    /**
     * Countdown text; CalcSolatTime first builds it with seconds, copies that form into ToTimeSec
     * and then cuts ToTime back to hours and minutes.
     */
    public String ToTime;
    /**
     * Hijri day, month (1 to 12, indexing hijri_months at month minus one) and year, written by
     * gregorian_to_hijri and then rolled forward by CalcSolatTime using the stored month lengths.
     */
    public int h_d;
    public int h_m;
    public int h_y;
    /**
     * Period code and colours for the display; inner_type takes the same *_TIME values as
     * next_waktu.
     */
    public int inner_type;
    public int next_color;
    /**
     * Minutes Tahajjud comes before Sahur and Sahur before Subuh, read from the preferences
     * TAHAJUDTIME3 and TAHAJUDTIME2 with defaults 45 and 60.
     */
    public double time_before_sahur;
    public double time_before_subuh;
    /**
     * Seconds until Imsak plus 600, and seconds until Tahajjud. CalcSolatTime zeroes toimsak on
     * every call and totahajud when ignored_timed is false, so each is non-zero only while its
     * time is the one counted down to.
     */
    public double toimsak;
    public double totahajud;

    // Period identifiers; next_waktu holds the period that is running now
    public final int SAHUR_TIME = 1;
    public final int IMSAK_TIME = 2;
    public final int SUBUH_TIME = 3;
    public final int DHUHA_TIME = 4;
    public final int ZOHOR_TIME = 5;
    public final int ASAR_TIME = 6;
    public final int MAGHRIB_TIME = 7;
    public final int SYURUK_TIME = 8;
    public final int ISYAK_TIME = 9;
    public final int TAHAJJUD_TIME = 10;

    /**
     * Zone code that, when non-empty, replaces the preference code in getSolatTimesFromDb;
     * reloadOffset's zone row and row-count check still go by solatzone.
     */
    public String AssignCode = "";
    public String TAG = "dSolatCalc";
    /**
     * When true CalcSolatTime skips Sahur and Tahajjud and, once no time is left today, counts
     * down to tomorrow's Imsak or Subuh instead of tomorrow's Tahajjud.
     */
    public boolean ignored_timed = false;
    /**
     * Forces the Hijri date to be rebuilt on every CalcSolatTime call while hijri_date_start is
     * non-empty, even when ignore_impdate is passed.
     */
    public boolean do_hijri_calc = false;
    /**
     * Scratch values shared by the solar helpers: sunPosition writes eqt in hours and decl in
     * degrees, and elv feeds riseSetAngle; no method here changes elv from 0.
     */
    double eqt = 0.0;
    double decl = 0.0;
    double elv = 0.0;
    /**
     * One-shot override for toFormatStr(hour, minute, ...): when non-empty it is returned once and
     * cleared. GetSolatTimeWorldMethod clears it at the start of each call.
     */
    public String retStr = "";
    /**
     * Display strings of each time in 12- or 24-hour form per format24hr. getSolatTimesFromDb
     * loads them as stored text, and GetSolatTime or GetSolatTimeWorldMethod replaces them with
     * the formatted result; GetSolatTime treats an empty JakimIsyak as not yet loaded.
     */
    public String JakimImsak = "";
    public String JakimSubuh = "";
    public String JakimSyuruk = "";
    public String JakimZohor = "";
    public String JakimAsar = "";
    public String JakimMaghrib = "";
    public String JakimIsyak = "";
    /**
     * Country code from preferences; it picks the default calculation method in GetSolatTime,
     * switches method 1 to custom angles for ID, and selects the _id string resources for prayer
     * names.
     */
    public String countrycode = "MY";

    /**
     * Hour and minute of each time from the last GetSolatTime call for it. CalcSolatTime reads
     * HourSyuruk and MinuteSyuruk for Dhuha and HourSubuh and MinuteSubuh for Sahur, so those two
     * times must be fetched before those steps run.
     */
    public double HourIsyak = 0.0;
    public double MinuteIsyak = 0.0;
    public double HourMaghrib = 0.0;
    public double MinuteMaghrib = 0.0;
    public double HourAsar = 0.0;
    public double MinuteAsar = 0.0;
    public double HourZohor = 0.0;
    public double MinuteZohor = 0.0;
    public double HourSyuruk = 0.0;
    public double MinuteSyuruk = 0.0;
    public double HourSubuh = 0.0;
    public double MinuteSubuh = 0.0;
    public double HourImsak = 0.0;
    public double MinuteImsak = 0.0;

    /**
     * Minute adjustments chosen by the user in preferences; both time sources add each to its
     * prayer together with the Calc offset of the same prayer. Imsak uses the Subuh offsets, and
     * Friday Zohor uses JummahOffsetMinute in place of ZohorOffsetMinute.
     */
    public int SubuhOffsetMinute = 0;
    public int SyurukOffsetMinute = 0;
    public int DhuhaOffsetMinute = 0;
    public int ZohorOffsetMinute = 0;
    public int JummahOffsetMinute = 0;
    public int AsarOffsetMinute = 0;
    public int MaghribOffsetMinute = 0;
    public int IsyakOffsetMinute = 0;

    /**
     * Minute adjustments from the zone row or the settings table, added on top of the user
     * offsets; reloadOffset zeroes the Subuh, Syuruk, Zohor, Asar, Maghrib and Isyak ones before
     * reading.
     */
    public int CalcSubuhOffsetMinute = 0;
    public int CalcSyurukOffsetMinute = 0;
    public int CalcDhuhaOffsetMinute = 0;
    public int CalcZohorOffsetMinute = 0;
    public int CalcAsarOffsetMinute = 0;
    public int CalcMaghribOffsetMinute = 0;
    public int CalcIsyakOffsetMinute = 0;
    /**
     * Method used by the last GetSolatTime call: 0 for stored times, otherwise the world_method
     * passed to GetSolatTimeWorldMethod.
     */
    public int curr_calc_method = 0;

    /**
     * 1.0 selects the Shafii Asr rule in GetSolatTimeWorldMethod; any other value selects Hanafi.
     */
    public double Juristic = 1.0;
    /**
     * Daylight adjustment in minutes from preferences. The calculated path adds daylight/60 with
     * int division, so 90 adds one hour and 30 adds nothing, while the stored Isyak, Maghrib and
     * Zohor paths divide by 60.0f and add a fraction of an hour.
     */
    public int daylight = 0;
    /**
     * Hijri day offset from the HIJRI_OFFSET preference; reloadOffset uses -1 when it is missing
     * or cannot be parsed.
     */
    public int hijri_offset = -1;
    /**
     * When true and calc_method is 0, GetSolatTime uses the per-day times stored for the zone; it
     * is switched off when the stored row lacks an Isyak time or when svr_calc_latlng is set.
     */
    public boolean use_jakim_time = false;
    /**
     * Setting this false forces the next stored-time lookup in GetSolatTime, which sets it back to
     * true; if that path is not taken, CalcSolatTime still sees false and drops seconds from
     * ToTime and LapseTime.
     */
    public boolean day_cache = true;
    /**
     * Method from the CALCMETHOD preference; any value other than 0 makes GetSolatTime skip stored
     * times, coordinate mode and the country default.
     */
    public int calc_method = 0;
    /**
     * Method read from the zone row or settings table, used by GetSolatTime only in coordinate
     * mode.
     */
    public int auto_calc_method = 0;
    Context mContext = null;
    /**
     * Seconds from the current time to the next time, also returned by CalcSolatTime; target_time
     * is that next time in seconds since midnight and exceeds 86400 when it is tomorrow's.
     */
    public double time2solat = 0.0;
    public double target_time = 0.0;
    /**
     * 0 until Maghrib has passed, then 1. It is added to the Hijri day, and the switch to 1 clears
     * hijri_date so the Hijri date is rebuilt once with the extra day.
     */
    public int hijri_maghrib_off = 0;
    /**
     * Code of the period now running, one of the *_TIME constants, or 0 while CalcSolatTime is
     * still searching.
     */
    public int next_waktu = 0;
    private double calc_time = 0.0;
    /**
     * When false GetSolatTime parses whatever Jakim strings are already set instead of querying
     * the database.
     */
    public boolean bgetfromdb = true;
    /**
     * Latitude and longitude in degrees and UTC offset in hours that CalcSolatTime passes to every
     * GetSolatTime call.
     */
    public double calc_GLT = 3.0;
    public double calc_GBT = 101.0;
    public double GMT = 8.0;
    public double HGT = 0.0;
    /**
     * Zone UTC offset; 24.0 means not set, and GetSolatTime then falls back to the GMT it was
     * given.
     */
    private double zone_gmt = 24.0;
    public double alert_prior = 5.0;
    /**
     * When true GetSolatTime calculates with the zone row's coordinates, offset and method, and
     * reloadOffset turns stored times off.
     */
    public boolean svr_calc_latlng = false;
    public boolean format24hr = true;

    /**
     * Name of the time counted down to; CalcSolatTime also uses it as the resource name for the
     * translated label.
     */
    public String WaktuStr = "";
    public String NextTime = "";
    public String PrevTime = "";
    public String ToTimeSec = "";
    public String LapseTimeSec = "";
    public String DhuhaTime = "";
    public String TahajudTime = "";
    public String SahurTime = "";
    public double timekesolat = 0.0;
    public String hijri_date = "";
    public String to_waktu_solat = "";
    public String pre_to_waktu = "";
    public double lapse_time = 0.0;
    public double lapse_target = 0.0;
    public String LapseStr = "";
    public String DisplayLapseTime = "";
    public String LapseTime = "";
    public String date_str = "";
    public String ALapseTime = "";
    /**
     * Fajr and Isyak depression angles in degrees for method 0. reloadOffset may replace them; a
     * literal null becomes 0 when read from the zone row but 17 and 18 when read from the settings
     * table.
     */
    private double isyak_deg = 17.0;
    private double fajr_deg = 18.0;
    public String solatzone = "";
    /**
     * Zone coordinates from AREAZONES; 0.0 means unknown, and GetSolatTime then uses the
     * coordinates passed to it.
     */
    private double zone_lat = 0.0;
    private double zone_lng = 0.0;
    /**
     * Whole days by which julian() shifts the date before forming the Julian date.
     */
    private int DayOffset = 0;
    /**
     * High-latitude adjustment mode handed to PrayTime.setAdjustHighLats, from the highaltitude
     * preference with default 3.
     */
    private int highaltitude = 0;
    /**
     * When true the calculation settings come from the zone's AREAZONES row and the settings table
     * is skipped; when false only the settings table is read.
     */
    private boolean bzone_offset = false;
    public boolean ImsakEnabled = true;
    public boolean dhuha_enabled = true;

    /**
     * Results of get_imp_dates: day1 and day2 are the days from today to the next two important
     * Hijri dates, imp_day1 and imp_day2 their descriptions, and h_day1, h_month1, h_day2 and
     * h_month2 their Hijri day and month.
     */
    public int day1 = 0;
    public int day2 = 0;
    public String imp_day1 = "";
    public String imp_day2 = "";
    public int h_day1 = 0;
    public int h_day2 = 0;
    public int h_month1 = 0;
    public int h_month2 = 0;
    /**
     * Important dates for display, rebuilt by get_imp_dates with the entries id "1" and "2" placed
     * first.
     */
    public JSONArray imp_dates_array = null;
    /**
     * The hijri_date preference; CalcSolatTime builds a Hijri date only while it is non-empty, and
     * reloadOffset reads it with a non-empty default.
     */
    private String hijri_date_start = "";
    public String[] hijri_months = {"Muharram", "Safar", "Rabiul Awwal", "Rabiul Akhir", "Jamadil Awwal",
            "Jamadil Akhir", "Rejab", "Syaaban", "Ramadan", "Syawal", "Zulkaedah", "ZulHijja"};

    /**
     * Scripted countdown driven by do_simulate: it runs until simulate_lapse_time reaches
     * simulate_duration seconds, starting from the period in simulate_time_type.
     */
    public boolean simulate_enabled = false;
    public float simulate_duration = 400.0f;
    public float simulate_lapse_time = 0.0f;
    public int simulate_time_type = 7;
    public boolean simulate_started = false;

    public float sim_prior_to_azan = 60.0f;
    public float sim_time_to_iqomah = 60.0f;
    public float sim_solat_time = 60.0f;
    public float sim_azan_duration = 30.0f;

    /**
     * Countdown and elapsed seconds of the simulated period; do_simulate copies them into
     * time2solat and lapse_time every tick.
     */
    public double start_time2solat = 0.0;
    public double start_lapse_time = 0.0;
    public boolean azan_done = false;
    /**
     * Makes the Zohor calculation use the Friday offset on any day.
     */
    public boolean simulate_jummaat = false;
    public int day_index = 0;
    /**
     * Seconds added to the device clock wherever the current time or date is read, so the whole
     * class can run ahead of or behind the real clock.
     */
    public int offset_second = 0;

    /**
     * Per-prayer durations in seconds, with defaults of five, ten and fifteen minutes.
     */
    public float prior_to_azan_fajr = 300.0f;
    public float time_to_iqomah_fajr = 600.0f;
    public float solat_time_fajr = 900.0f;
    public float prior_to_azan_isyak = 300.0f;
    public float time_to_iqomah_isyak = 600.0f;
    public float solat_time_isyak = 900.0f;
    public float prior_to_azan_maghrib = 300.0f;
    public float time_to_iqomah_maghrib = 600.0f;
    public float solat_time_maghrib = 900.0f;
    public float prior_to_azan_asar = 300.0f;
    public float time_to_iqomah_asar = 600.0f;
    public float solat_time_asar = 900.0f;
    public float prior_to_azan_zohor = 300.0f;
    public float time_to_iqomah_zohor = 600.0f;
    public float solat_time_zohor = 900.0f;
    public float prior_to_azan_jumaat = 300.0f;
    public float time_to_iqomah_jumaat = 600.0f;
    public float solat_time_jumaat = 900.0f;

    private DatabaseHandler mOpenHelper;
    private Resources r;
    public int inner_color;
    /**
     * cal supplies the weekday for the Friday checks in CalcSolatTime and is replaced only in the
     * constructor and reloadOffset's row-count check; mCalendar supplies date_str and is the
     * instance made in the constructor.
     */
    public Calendar cal;
    public Calendar mCalendar;
    public String mDateFormat;
    public String mTimeFormat;
    /**
     * PrayTime engine shared by every GetSolatTimeWorldMethod call; each call reconfigures its
     * method, juristic rule and high-latitude mode before asking for times.
     */
    private PrayTime prayers;

    /**
     * Order matters: mContext and mOpenHelper are set before reloadOffset, which reads preferences
     * and the database through them.
     */
    public DSolatCalc(Context context) {
        mContext = context;
        mOpenHelper = BravivexApplication.getHelper(context);
        r = mContext.getResources();
        reloadOffset();
        inner_color = Color.rgb(255, 0, 255);
        cal = Calendar.getInstance();
        mCalendar = Calendar.getInstance();
        mDateFormat = r.getString(R.string.date_format);
        mTimeFormat = is24HourMode(mContext) ? FORMAT_24_HOURS : FORMAT_12_HOURS;
        prayers = new PrayTime();
        // The engine's output format is set once here; GetSolatTimeWorldMethod reads numeric hours
        // from getDatePrayerTimes2 and formats them itself.
        prayers.setTimeFormat(prayers.Time12);
    }

    /**
     * Advances the scripted countdown by elapsedTimeSec seconds and rewrites the same display
     * fields CalcSolatTime fills, taking the times shown from the current Jakim strings.
     */
    public void do_simulate(float elapsedTimeSec){

        // Once the total reaches simulate_duration the simulation flags itself off and resets its
        // total, but this tick still runs to the end.
        if (simulate_lapse_time>=simulate_duration){

            simulate_enabled = false;
            simulate_lapse_time = 0.0f;

        }
        simulate_lapse_time+=elapsedTimeSec;

        // When the simulated countdown runs out, the next period starts with 1800 seconds, or 600
        // after Sahur, and elapsed time restarts at 0; the switch moves to the following period,
        // and types without a case keep their value.
        start_time2solat-=elapsedTimeSec;
        if (start_time2solat<=0){
            start_time2solat = 1800;
            start_lapse_time=0;

            switch (simulate_time_type){
                case SAHUR_TIME:
                    start_time2solat = 600;
                    simulate_time_type = IMSAK_TIME;
                    break;
                case IMSAK_TIME:
                    simulate_time_type = SUBUH_TIME;
                    break;
                case DHUHA_TIME:
                    simulate_time_type = ZOHOR_TIME;
                    break;
                case ZOHOR_TIME:
                    simulate_time_type = ASAR_TIME;
                    break;
                case ASAR_TIME:
                    simulate_time_type = MAGHRIB_TIME;
                    break;
                case MAGHRIB_TIME:
                    simulate_time_type = IMSAK_TIME;
                    break;
            }
        }
        start_lapse_time+=elapsedTimeSec;
        // As in CalcSolatTime, next_waktu is the running period and WaktuStr the time counted down
        // to, so IMSAK_TIME counts down to Subuh.
        switch (simulate_time_type){

            case SAHUR_TIME:
                next_waktu = simulate_time_type;
                WaktuStr = "Imsak";
                LapseStr = "Isyak";
                NextTime = JakimImsak;
                PrevTime = JakimIsyak;
                break;
            case IMSAK_TIME:
                next_waktu = simulate_time_type;
                WaktuStr = "Subuh";
                LapseStr = "Isyak";
                NextTime = JakimSubuh;
                PrevTime = JakimIsyak;
                break;
            case SUBUH_TIME:
            case DHUHA_TIME:
                next_waktu = simulate_time_type;
                WaktuStr = "Zohor";
                LapseStr = "Subuh";
                NextTime = JakimZohor;
                PrevTime = JakimSubuh;
                break;
            case ZOHOR_TIME:
                next_waktu = simulate_time_type;
                WaktuStr = "Asar";
                LapseStr = "Zohor";
                NextTime = JakimAsar;
                PrevTime = JakimZohor;
                break;
            case ASAR_TIME:
                next_waktu = simulate_time_type;
                WaktuStr = "Maghrib";
                LapseStr = "Asar";
                NextTime = JakimMaghrib;
                PrevTime = JakimAsar;
                break;
            case MAGHRIB_TIME:
                next_waktu = simulate_time_type;
                WaktuStr = "Isyak";
                LapseStr = "Maghrib";
                NextTime = JakimIsyak;
                PrevTime = JakimMaghrib;
                break;
        }
        time2solat = start_time2solat;
        lapse_time = start_lapse_time;


        // Splits time2solat into hours, minutes and seconds and drops leading zero groups: 3725
        // seconds gives 01:02:05, 125 gives 02:05 and 5 gives 05.
        double HourFine = Math.floor(time2solat / 3600.0);
        int newint = (int) HourFine;
        String HourconvStr = String.valueOf(newint);
        if (HourconvStr.length() == 1)
            HourconvStr = "0" + String.valueOf(newint);

        // Minutes are the total minutes minus the full hours, and seconds what remains after both:
        // for 3725, floor(3725/60) is 62, minus 60 gives 2, and 3725 - 3600 - 120 leaves 5.
        double MinuteFine = Math.floor(time2solat/60.0);
        double MinuteTime = (MinuteFine - Math.floor(time2solat/3600.0)*60.0);
        double SecondTime = (time2solat-(( (Math.floor(time2solat/3600.0))*60.0*60.0 )+(MinuteTime*60.0)));
        newint = (int)MinuteTime;
        String MinuteStr = String.valueOf(newint);
        newint = (int)SecondTime;
        String SecondStr = String.valueOf(newint);


        if (SecondStr.length()==1)
            SecondStr = "0" + String.valueOf(newint);

        if (MinuteStr.length()==1)
            MinuteStr = "0" + String.valueOf((int)MinuteTime);

        ToTime = HourconvStr + ":" + MinuteStr + ":" + SecondStr;

        if (HourconvStr.equals("00")){
            if (MinuteStr.equals("00"))
                ToTime = SecondStr;
            else
                ToTime = MinuteStr + ":" + SecondStr;
        }

        ToTimeSec = ToTime;
    }
    /**
     * Works out the next two important Hijri dates after today's h_d and h_m in year h_y, so it
     * needs the Hijri date from CalcSolatTime first. Ashura entries are dropped, the first two
     * later entries in array order are taken, and the days between are summed with 30 days for odd
     * and 29 for even months, adjusted by the stored per-month marks. The dates found are the
     * nearest ones only if the array is sorted by month and day.
     */
    public void get_imp_dates(){
        DatabaseHandler mOpenHelper = BravivexApplication.getHelper(mContext);
        JSONArray new_imp_dates_array = mOpenHelper.get_imp_dates();
        // Without data from the database the previous results are kept as they are.
        if (new_imp_dates_array == null) return;
        if (imp_dates_array == null)
            imp_dates_array = new JSONArray();

        // The filtered entries go into a new array so the searches below never see an Ashura
        // entry.
        JSONArray imp_dates_array_temp = new JSONArray();

        for (int i = 0; i < new_imp_dates_array.length(); i ++){
                try{
                    if (!new_imp_dates_array.getJSONObject(i).getString("day_desc").equals("Ashura"))
                        imp_dates_array_temp.put(new_imp_dates_array.getJSONObject(i));
                }
                catch (JSONException e){
                }
        }
        new_imp_dates_array = imp_dates_array_temp;

        boolean bfound_id1 = false;

        // day1 and day2 are accumulated below, so they start from zero on every call.
        day1 = 0;
        day2 = 0;
        for (int i = 0; i < new_imp_dates_array.length(); i ++){
            try{
                // entries without an id are skipped
                new_imp_dates_array.getJSONObject(i).getString("id");
                String day_desc =  new_imp_dates_array.getJSONObject(i).getString("day_desc");
                int day_month = new_imp_dates_array.getJSONObject(i).getInt("month");
                int day_day = new_imp_dates_array.getJSONObject(i).getInt("day");

                // Months before the current Hijri month belong to next year and are handled by the
                // wrap-around pass; within the current month only days after today count.
                if (day_month < h_m) continue;
                if (day_month == h_m) {
                    if (day_day <= h_d) continue;
                    if (bfound_id1 == false) {
                        imp_day1 = day_desc;
                        // Same month: the distance is the day difference, so day 20 seen on day 12
                        // is 8 days away.
                        day1 = day_day - h_d;
                        h_day1 = day_day;
                        h_month1 = day_month;
                    }
                    else {
                        // With the first date already set, a second date in the current month
                        // completes the search.
                        imp_day2 = day_desc;
                        h_day2 = day_day;
                        h_month2 = day_month;
                        day2 = day_day - h_d;
                        break;
                    }
                }
                else
                if (bfound_id1 == false) {
                    imp_day1 = day_desc;
                    h_day1 = day_day;
                    h_month1 = day_month;
                    // Later month: the remaining days of this month, plus each full month in
                    // between, plus the target day. With h_m 8, h_d 20 and a date on day 1 of
                    // month 9, month 8 is even so 29 days, giving 9, and the day adds 1 for a
                    // total of 10.
                    for (int pmonth=h_m;pmonth<day_month;pmonth++){
                        int maxday = 29;
                        if ((pmonth % 2)==1)
                            maxday = 30;
                        // Stored per-month mark for year h_y: ">" adds a day, "<" removes one and
                        // "<<" removes two; any other value, including the default "0", keeps 29
                        // or 30.
                        String str_day = mOpenHelper.get_meta_data("hijri", h_y+"_"+pmonth + "_maxday","0");
                        if (str_day.equals(">"))
                            maxday++;
                        else
                        if (str_day.equals("<"))
                            maxday--;
                        else
                        if (str_day.equals("<<"))
                            maxday-=2;
                        if (pmonth==h_m)
                            day1+=(maxday-h_d);
                        else
                            day1+=maxday;
                    }
                    // day1 already holds the rest of month h_m and the months in between, so the
                    // target day is added last.
                    day1+=day_day;
                }
                else{
                    imp_day2 = day_desc;
                    h_day2 = day_day;
                    h_month2 = day_month;
                    for (int pmonth=h_m;pmonth<day_month;pmonth++){
                        int maxday = 29;
                        if ((pmonth % 2)==1)
                            maxday = 30;
                        String str_day = mOpenHelper.get_meta_data("hijri", h_y+"_"+pmonth + "_maxday","0");
                        if (str_day.equals(">"))
                            maxday++;
                        else
                        if (str_day.equals("<"))
                            maxday--;
                        else
                        if (str_day.equals("<<"))
                            maxday-=2;
                        if (pmonth==h_m)
                            day2+=(maxday-h_d);
                        else
                            day2+=maxday;
                    }
                    day2+=day_day;
                    break;
                }
                // Reached only after the first date is filled; finding the second date breaks out
                // of the loop in both branches above.
                bfound_id1 = true;
            }
            catch (JSONException e){
            }
        }
        // day2 still 0 means no second date remains this year, so it wraps into year h_y+1 using
        // the first entry: days to the end of this year, plus full months of next year before the
        // target, plus its day. On day 25 of month 12 with a first entry on day 10 of month 1,
        // month 12 gives 29 - 25 = 4, no full months follow, so day2 is 14.
        if (day2==0) {
            for (int i = 0; i < new_imp_dates_array.length(); i ++){
                try{
                    new_imp_dates_array.getJSONObject(i).getString("id");
                    String day_desc =  new_imp_dates_array.getJSONObject(i).getString("day_desc");
                    int day_month = new_imp_dates_array.getJSONObject(i).getInt("month");
                    int day_day = new_imp_dates_array.getJSONObject(i).getInt("day");
                    imp_day2 = day_desc;
                    h_day2 = day_day;
                    h_month2 = day_month;

                    // Rest of the current year; month h_m counts only its remaining days, later
                    // months count in full.
                    for (int pmonth=h_m;pmonth<=12;pmonth++){
                        int maxday = 29;
                        if ((pmonth % 2)==1)
                            maxday = 30;
                        String str_day = mOpenHelper.get_meta_data("hijri", h_y+"_"+pmonth + "_maxday","0");
                        if (str_day.equals(">"))
                            maxday++;
                        else
                        if (str_day.equals("<"))
                            maxday--;
                        else
                        if (str_day.equals("<<"))
                            maxday-=2;
                        if (pmonth==h_m)
                        day2+=(maxday-h_d);
                        else
                            day2+=maxday;
                    }
                    // Full months of the next Hijri year before the target month, each adjusted by
                    // next year's stored mark.
                    for (int pmonth=1;pmonth<day_month;pmonth++){
                            int maxday = 29;
                            if ((pmonth % 2)==1)
                                maxday = 30;
                            String str_day = mOpenHelper.get_meta_data("hijri", (h_y+1)+"_"+pmonth + "_maxday","0");
                            if (str_day.equals(">"))
                                maxday++;
                            else
                            if (str_day.equals("<"))
                                maxday--;
                            else
                            if (str_day.equals("<<"))
                                maxday-=2;
                            day2+=(maxday);
                    }
                    day2+=day_day;
                    break;
                }
                catch (JSONException e){
                }
            }
            // No date was found in the rest of this year at all, so both come from next year: day1
            // counts to the end of this year, and the first and second entries become dates 1 and
            // 2.
            if (bfound_id1==false){
                for (int pmonth=h_m;pmonth<=12;pmonth++){
                    int maxday = 29;
                    if ((pmonth % 2)==1)
                        maxday = 30;
                    String str_day = mOpenHelper.get_meta_data("hijri", h_y+"_"+pmonth + "_maxday","0");
                    if (str_day.equals(">"))
                        maxday++;
                    else
                    if (str_day.equals("<"))
                        maxday--;
                    else
                    if (str_day.equals("<<"))
                        maxday-=2;
                    if (pmonth==h_m)
                    day1+=(maxday-h_d);
                    else
                        day1+=maxday;
                }
                // day2 starts from the same end-of-year total as day1, replacing the value the
                // wrap-around pass above computed.
                day2 = day1;
                for (int i = 0; i < new_imp_dates_array.length(); i ++){
                    try{
                        new_imp_dates_array.getJSONObject(i).getString("id");
                        String day_desc =  new_imp_dates_array.getJSONObject(i).getString("day_desc");
                        int day_month = new_imp_dates_array.getJSONObject(i).getInt("month");
                        int day_day = new_imp_dates_array.getJSONObject(i).getInt("day");
                        if (bfound_id1==false){
                            imp_day1 = day_desc;
                            for (int pmonth=1;pmonth<day_month;pmonth++){
                                int maxday = 29;
                                if ((pmonth % 2)==1)
                                    maxday = 30;
                                String str_day = mOpenHelper.get_meta_data("hijri", (h_y+1)+"_"+pmonth + "_maxday","0");
                                if (str_day.equals(">"))
                                    maxday++;
                                else
                                if (str_day.equals("<"))
                                    maxday--;
                                else
                                if (str_day.equals("<<"))
                                    maxday-=2;
                                day1+=maxday;
                            }
                            day1+=day_day;
                            h_day1 = day_day;
                            h_month1 = day_month;
                            bfound_id1 = true;
                        }
                        else{
                            imp_day2 = day_desc;
                            h_month2 = day_month;
                            for (int pmonth=1;pmonth<day_month;pmonth++){
                                int maxday = 29;
                                if ((pmonth % 2)==1)
                                    maxday = 30;
                                String str_day = mOpenHelper.get_meta_data("hijri", (h_y+1)+"_"+pmonth + "_maxday","0");
                                if (str_day.equals(">"))
                                    maxday++;
                                else
                                if (str_day.equals("<"))
                                    maxday--;
                                else
                                if (str_day.equals("<<"))
                                    maxday-=2;
                                day2+=maxday;
                            }
                            day2+=day_day;
                            h_day2 = day_day;
                            break;
                        }
                    }
                    catch (JSONException e){
                    }
                }
            }
        }

        // Replaces the entries with id "1" and "2" from the previous run by the new results and
        // puts them first, with any other entries following in their old order. A JSONException
        // stops the rebuild before new_array is assigned.
        JSONObject temp;
        JSONArray new_array = new JSONArray();
        try{
            for (int i = 0; i < imp_dates_array.length(); i ++){
                String day_id =  imp_dates_array.getJSONObject(i).optString("id");
                if (day_id.equals("1")) {
                    imp_dates_array.remove(i);
                    break;
                }
            }
            for (int i = 0; i < imp_dates_array.length(); i ++){
                String day_id =  imp_dates_array.getJSONObject(i).optString("id");
                if (day_id.equals("2")) {
                    imp_dates_array.remove(i);
                    break;
                }
            }
            temp = new JSONObject();
            temp.put("id","1");
            temp.put("to_day",day1);
            temp.put("day_desc",imp_day1);
            // to_hijri gives an empty date while the day or month is still 0.
            temp.put("date",to_hijri(h_day1,h_month1));
            new_array.put(temp);
            temp = new JSONObject();
            temp.put("id","2");
            temp.put("to_day",day2);
            temp.put("day_desc",imp_day2);
            temp.put("date",to_hijri(h_day2,h_month2));
            new_array.put(temp);
            for (int i = 0; i < imp_dates_array.length(); i ++){
                new_array.put(imp_dates_array.getJSONObject(i));
            }
            imp_dates_array = new_array;
        }
        catch (JSONException e){

        }

    }
    /**
     * Formats a Hijri day and month as the day followed by the month name; 0 for either gives an
     * empty string, and m must be 1 to 12.
     */
    public String to_hijri(int d,int m){
        if (d==0) return "";
        if (m==0) return "";
        return String.valueOf(d)+" "+hijri_months[m-1];
    }

    private static boolean is24HourMode(final Context context) {
        return DateFormat.is24HourFormat(context);
    }

    /**
     * Looks up a string resource by name; an unknown name makes getIdentifier return 0 and
     * getString throw, which is caught, logged and returned as an empty string.
     */
    public String getStringResourceByName(Context context, String aString)
    {
        String val;
        try {
            String packageName = context.getPackageName();
            val = context.getString(context.getResources().getIdentifier(aString, "string", packageName));
        }
        catch (Exception e){
            Log.d(TAG,"error:"+aString);
            val = "";
        }
        return val;
    }
    /**
     * Converts a Gregorian date to an arithmetic Hijri date through a Julian day number and writes
     * h_y, h_m and h_d. The first formula applies from the Gregorian reform cut-off tested in the
     * condition, the second to earlier Julian-calendar dates.
     */
    private void gregorian_to_hijri( int g_y, int g_m, int g_d )
    {
        int m_jd, m_il, m_im, m_ld, m_ly, m_shalaat;

        // All arithmetic is int and Java division truncates toward zero, so (g_m - 14) / 12 is -1
        // for January and February and 0 for other months; the formula relies on that.
        if( (g_y>=1583) || (g_y == 1582 && g_m > 10) || (g_y == 1582 && g_m == 10 && g_d > 14))
            m_jd = ((g_y+4800) + (int)((g_m - 14) / 12)) * 1461 / 4
                    +	(int)(((g_m - 2 - 12 * ((g_m - 14) / 12)) * 367) / 12)
                    - (int)( (3 * (int)((g_y + 4900 + (int)((g_m - 14) / 12)) / 100)) / 4 )
                    + g_d - 32075;
        else
            m_jd = 367 * g_y
                    -(int)((7*(g_y+5001+(int)((g_m-9)/7)))/4)
                    +(int)((275*g_m)/9)
                    +g_d+1729777;

        m_il = ((int)(float)m_jd - 1948440 + 10632);
        m_shalaat = (int)((m_il-1)/10631);
        m_il = m_il - 10631 * m_shalaat + 354;
        m_ly = (10985 - m_il) / 5316 * ((int)((50*m_il)/17719)) + (m_il / 5670) * ((int)((43*m_il)/15238));
        m_il = m_il - (30 - m_ly) / 15 * ((int)((17719*m_ly)/50)) - (m_ly / 16) * ((int)((15238*m_ly)/43)) + 29;
        m_im = (int)((24 * m_il) / 709);
        m_ld = m_il - (int)((709 * m_im)/24);

        h_y = 30*m_shalaat+m_ly - 30;
        h_m = m_im;
        h_d = m_ld;
    }
    /**
     * Same arithmetic and outputs as gregorian_to_hijri.
     */
    private void gregorian_to_hijri2( int g_y, int g_m, int g_d, int max_day)
    {
        int m_jd, m_il, m_im, m_ld, m_ly, m_shalaat;

        if( (g_y>=1583) || (g_y == 1582 && g_m > 10) || (g_y == 1582 && g_m == 10 && g_d > 14))
            m_jd = ((g_y+4800) + (int)((g_m - 14) / 12)) * 1461 / 4
                    +	(int)(((g_m - 2 - 12 * ((g_m - 14) / 12)) * 367) / 12)
                    - (int)( (3 * (int)((g_y + 4900 + (int)((g_m - 14) / 12)) / 100)) / 4 )
                    + g_d - 32075;
        else
            m_jd = 367 * g_y
                    -(int)((7*(g_y+5001+(int)((g_m-9)/7)))/4)
                    +(int)((275*g_m)/9)
                    +g_d+1729777;

        m_il = ((int)(float)m_jd - 1948440 + 10632);
        m_shalaat = (int)((m_il-1)/10631);
        m_il = m_il - 10631 * m_shalaat + 354;
        m_ly = (10985 - m_il) / 5316 * ((int)((50*m_il)/17719)) + (m_il / 5670) * ((int)((43*m_il)/15238));
        m_il = m_il - (30 - m_ly) / 15 * ((int)((17719*m_ly)/50)) - (m_ly / 16) * ((int)((15238*m_ly)/43)) + 29;
        m_im = (int)((24 * m_il) / 709);
        m_ld = m_il - (int)((709 * m_im)/24);

        h_y = 30*m_shalaat+m_ly - 30;
        h_m = m_im;
        h_d = m_ld;
    }

    /**
     * Passes 00:00:00, which the main overload treats as no time given and replaces with the
     * current clock.
     */
    public double CalcSolatTime(boolean eng,Context mContext,int ayear,int amonth,int aday,String tag,boolean ignore_impdate){
        return CalcSolatTime(eng, mContext, ayear, amonth, aday, 0, 0, 0, tag, ignore_impdate);
    }

    /**
     * Finds the running period and the time until the next one, fills the display fields and
     * returns the seconds to the next time. ayear 0 means today from the clock shifted by
     * offset_second; exactly 00:00:00 cannot be requested, because all zeros also mean use the
     * clock.
     */
    public double CalcSolatTime(boolean eng,Context mContext,int ayear,int amonth,int aday,int ahour,int amin,int asec,String tag,boolean ignore_impdate){
        Calendar now = Calendar.getInstance();
        now.add(Calendar.SECOND,offset_second);

        Year = now.get(Calendar.YEAR);
        Month = now.get(Calendar.MONTH)+1;
        ADay = now.get(Calendar.DATE);

        if (ayear!=0){
            Year = ayear;
            Month = amonth;
            ADay = aday;
        }

        Hour = now.get(Calendar.HOUR_OF_DAY);
        Minute = now.get(Calendar.MINUTE);
        Second = now.get(Calendar.SECOND);

        if (ahour!=0||amin!=0||asec!=0){
            Hour = ahour;
            Minute = amin;
            Second = asec;
        }

        time2solat = 0.0;
        // Seconds since midnight; every time from GetSolatTime uses the same unit so they compare
        // directly, for example 14:30:00 is 52200.
        double current_time = (Hour*60.0*60.0)+(Minute*60.0)+Second;
        // Each check below whose time is still ahead overwrites the results, and the checks run
        // from the latest time to the earliest, so the last match is the nearest upcoming time. At
        // 14:00 with Asar at 16:30, the Isyak, Maghrib and Asar checks all match and Asar, checked
        // last of them, wins.
        next_waktu = 0;

        // GetSolatTime's M: 1 Subuh, 2 Syuruk, 3 Zohor, 4 Asar, 5 Maghrib, 6 Isyak, 7 Imsak
        calc_time = GetSolatTime(Year,Month,ADay,calc_GLT,calc_GBT,GMT,HGT,6,format24hr);
        Isyak = calc_time;
        if (Isyak>current_time){
            WaktuStr = "Isyak";
            // next_waktu names the period before the target: while counting down to Isyak the
            // running period is Maghrib.
            next_waktu = MAGHRIB_TIME;
            time2solat = Isyak-current_time;
            target_time = Isyak;
            NextTime = JakimIsyak;
        }
        calc_time = GetSolatTime(Year,Month,ADay,calc_GLT,calc_GBT,GMT,HGT,5,format24hr);
        Maghrib = calc_time;
        if (Maghrib>current_time){
            WaktuStr = "Maghrib";
            next_waktu = ASAR_TIME;
            time2solat = Maghrib-current_time;
            target_time = Maghrib;
            NextTime = JakimMaghrib;
        }
        calc_time = GetSolatTime(Year,Month,ADay,calc_GLT,calc_GBT,GMT,HGT,4,format24hr);
        Asar = calc_time;
        if (Asar>current_time){
            WaktuStr = "Asar";
            next_waktu = ZOHOR_TIME;
            time2solat = Asar-current_time;
            target_time = Asar;
            NextTime = JakimAsar;
        }
        calc_time = GetSolatTime(Year,Month,ADay,calc_GLT,calc_GBT,GMT,HGT,3,format24hr);
        Zohor = calc_time;
        if (Zohor>current_time){
            WaktuStr = "Zohor";
            next_waktu = DHUHA_TIME;
            time2solat = Zohor-current_time;
            target_time = Zohor;
            NextTime = JakimZohor;
        }

        // Syuruk and Subuh are fetched before Dhuha because the Dhuha step needs both, and the
        // Syuruk call refreshes HourSyuruk and MinuteSyuruk, which that step reads.
        calc_time = GetSolatTime(Year,Month,ADay,calc_GLT,calc_GBT,GMT,HGT,2,format24hr);
        Syuruk = calc_time;
        calc_time = GetSolatTime(Year,Month,ADay,calc_GLT,calc_GBT,GMT,HGT,1,format24hr);
        double subuh_time = calc_time;
        if (dhuha_enabled) {
            // Dhuha starts a third of the Subuh-Syuruk span after Syuruk
            int menit = (int)((Syuruk - subuh_time) / 3.0/60.0) + DhuhaOffsetMinute + CalcDhuhaOffsetMinute;
            // The span is truncated to whole minutes and counted from HourSyuruk and MinuteSyuruk.
            // With Subuh 05:50 and Syuruk 07:10, 4800 seconds / 3 / 60 = 26.67 becomes 26, so
            // Dhuha is 07:36 before the two Dhuha offsets.
            double sub_dhuha = (HourSyuruk * 60.0 * 60.0) + (MinuteSyuruk * 60.0) + ((menit) * 60);

            calc_time = sub_dhuha;
            Dhuha = sub_dhuha;

            DhuhaHour = Math.floor(Dhuha / 3600.0);
            DhuhaMinute = Math.floor(calc_time / 60.0) - ((DhuhaHour) * 60.0);

            String DhuhaHourStr = String.valueOf((int) DhuhaHour);
            if (DhuhaHourStr.length() == 1)
                DhuhaHourStr = "0" + String.valueOf((int) DhuhaHour);

            String DhuhaMinuteStr = String.valueOf((int) DhuhaMinute);
            if (DhuhaMinuteStr.length() == 1)
                DhuhaMinuteStr = "0" + String.valueOf((int) DhuhaMinute);

            DhuhaTime = DhuhaHourStr + ":" + DhuhaMinuteStr;

            if (calc_time > current_time) {
                WaktuStr = "Dhuha";
                next_waktu = SYURUK_TIME;
                time2solat = calc_time - current_time;
                target_time = calc_time;
                NextTime = DhuhaTime;
            }
        }
        // Syuruk is checked after Dhuha so that before sunrise the countdown targets Syuruk rather
        // than Dhuha.
        calc_time = GetSolatTime(Year,Month,ADay,calc_GLT,calc_GBT,GMT,HGT,2,format24hr);
        Syuruk = calc_time;
        if (Syuruk>current_time){
            WaktuStr = "Syuruk";
            next_waktu = SUBUH_TIME;
            time2solat = Syuruk-current_time;
            NextTime = JakimSyuruk;
        }
        // This call also sets HourSubuh and MinuteSubuh, which the Sahur step reads.
        calc_time = GetSolatTime(Year,Month,ADay,calc_GLT,calc_GBT,GMT,HGT,1,format24hr);
        Subuh = calc_time;
        if (Subuh>current_time){
            WaktuStr = "Subuh";
            next_waktu = IMSAK_TIME;
            time2solat = Subuh-current_time;
            target_time = Subuh;
            NextTime = JakimSubuh;
        }

        toimsak = 0.0;
        if (ImsakEnabled) {
            calc_time = GetSolatTime(Year,Month,ADay, (float) calc_GLT, (float) calc_GBT, GMT, HGT, 7, format24hr);
            Imsak = calc_time;
            if (Imsak > current_time) {
                next_waktu = SAHUR_TIME;
                WaktuStr = "Imsak";
                time2solat = Imsak - current_time;
                // toimsak runs to 600 seconds past Imsak, so at Imsak it still shows ten minutes.
                toimsak = time2solat + 600.0;
                target_time = Imsak;
                NextTime = JakimImsak;
            }
        }
        if (!ignored_timed) {
            // Sahur counts back from the displayed Subuh: Subuh 05:50 with time_before_subuh 60
            // gives 21000 - 3600 = 17400 seconds, 04:50.
            double sub_sahur = (HourSubuh * 60.0 * 60.0) + (MinuteSubuh * 60.0) - (time_before_subuh * 60.0);
            calc_time = sub_sahur;
            Sahur = sub_sahur;
            SahurHour = Math.floor(Sahur / 3600.0);
            SahurMinute = Math.floor(calc_time / 60.0) - ((SahurHour) * 60.0);

            String SahurHourStr = String.valueOf((int) SahurHour);
            if (SahurHourStr.length() == 1)
                SahurHourStr = "0" + String.valueOf((int) SahurHour);

            String SahurMinuteStr = String.valueOf((int) SahurMinute);
            if (SahurMinuteStr.length() == 1)
                SahurMinuteStr = "0" + String.valueOf((int) SahurMinute);

            SahurTime = SahurHourStr + ":" + SahurMinuteStr;

            if (calc_time > current_time) {
                next_waktu = TAHAJJUD_TIME;
                WaktuStr = "Sahur";
                time2solat = calc_time - current_time;
                target_time = calc_time;
                NextTime = SahurTime;
            }
            // Tahajjud counts back from Sahur's whole hour and minute: 04:50 with
            // time_before_sahur 45 gives 04:05.
            double sub_tahajud = (SahurHour * 60.0 * 60.0) + (SahurMinute * 60.0) - (time_before_sahur * 60.0);
            calc_time = sub_tahajud;
            Tahajud = sub_tahajud;

            totahajud = 0.0;
            TahajudHour = Math.floor(Tahajud / 3600.0);
            TahajudMinute = Math.floor(calc_time / 60.0) - ((TahajudHour) * 60.0);

            String TahajudHourStr = String.valueOf((int) TahajudHour);
            if (TahajudHourStr.length() == 1)
                TahajudHourStr = "0" + String.valueOf((int) TahajudHour);

            String TahajudMinuteStr = String.valueOf((int) TahajudMinute);
            if (TahajudMinuteStr.length() == 1)
                TahajudMinuteStr = "0" + String.valueOf((int) TahajudMinute);

            TahajudTime = TahajudHourStr + ":" + TahajudMinuteStr;

            if (calc_time > current_time) {
                next_waktu = ISYAK_TIME;
                WaktuStr = "Tahajjud";
                time2solat = calc_time - current_time;
                target_time = calc_time;
                totahajud = time2solat;
                NextTime = TahajudTime;
            }
            // Past Maghrib and before Isyak: the first time this is seen, hijri_maghrib_off
            // becomes 1 and hijri_date is cleared so the Hijri date below is rebuilt one day
            // later.
            if (next_waktu==MAGHRIB_TIME){
                if (hijri_maghrib_off==0) {
                    hijri_maghrib_off = 1;
                    hijri_date = "";
                }
                inner_color = 0x00FF00FF;
                next_color = 0xFFFF9900;
                inner_type = MAGHRIB_TIME;
            }
            if (next_waktu==0){
                // past today's Isyak: count down to tomorrow's Tahajjud
                inner_color = Color.rgb(75,0,130);
                inner_type = ISYAK_TIME;
                next_waktu = ISYAK_TIME;
                // Tahajud keeps today's value for the elapsed-time step while calc_time moves to
                // tomorrow's. At 22:00 with Tahajjud at 04:05, 14700 + 86400 - 79200 = 21900
                // seconds, 6 hours 5 minutes.
                Tahajud = calc_time;
                calc_time += 24*60.0*60.0;
                if ( calc_time > current_time ) {
                    if (hijri_maghrib_off==0) {
                        hijri_maghrib_off = 1;
                        hijri_date = "";
                    }
                    WaktuStr = "Tahajjud";
                    time2solat = calc_time - current_time;
                    target_time = calc_time;

                    totahajud = time2solat;
                }
                NextTime = TahajudTime;
            }

        }
        else{
            if (next_waktu==MAGHRIB_TIME){
                if (hijri_maghrib_off==0) {
                    hijri_maghrib_off = 1;
                    hijri_date = "";
                }
                inner_color = 0x00FF00FF;
                next_color = 0xFFFF9900;
                inner_type = MAGHRIB_TIME;
            }
            // Past Isyak with Sahur and Tahajjud skipped: calc_time still holds the last time
            // fetched, today's Imsak when Imsak is enabled or today's Subuh otherwise, and adding
            // a day counts down to tomorrow using today's time.
            if (next_waktu==0){
                if (ImsakEnabled){
                    Imsak = calc_time;
                    next_waktu = SAHUR_TIME;
                    calc_time += 24*60*60.0;
                    if ( calc_time > current_time ) {
                        if (hijri_maghrib_off==0) {
                            hijri_maghrib_off = 1;
                            hijri_date = "";
                        }
                        WaktuStr = "Imsak";
                        time2solat = calc_time - current_time;
                        target_time = calc_time;
                        toimsak = time2solat+600;
                        NextTime = JakimImsak;
                    }
                }
                else {
                    Subuh = calc_time;
                    next_waktu = IMSAK_TIME;
                    calc_time += 24*60*60.0;
                    if ( calc_time > current_time ) {
                        if (hijri_maghrib_off==0) {
                            hijri_maghrib_off = 1;
                            hijri_date = "";
                        }
                        WaktuStr = "Subuh";
                        next_waktu = IMSAK_TIME;
                        time2solat = calc_time - current_time;
                        target_time = calc_time;
                        NextTime = JakimSubuh;
                    }
                }
            }
        }

        // Countdown formatting as in do_simulate: HH:MM:SS with leading zero groups dropped, so
        // 125 seconds shows as 02:05.
        double HourFine = Math.floor(time2solat/3600.0);
        int newint = (int) HourFine;

        String HourconvStr = String.valueOf(newint);
        if (HourconvStr.length()==1)
            HourconvStr = "0"+String.valueOf(newint);

        double MinuteFine = Math.floor(time2solat/60.0);
        double MinuteTime = (MinuteFine - Math.floor(time2solat/3600.0)*60.0);
        double SecondTime = (time2solat-(( (Math.floor(time2solat/3600.0))*60.0*60.0 )+(MinuteTime*60.0)));
        newint = (int)MinuteTime;

        String MinuteStr = String.valueOf(newint);
        newint = (int)SecondTime;
        String SecondStr = String.valueOf(newint);

        if (SecondStr.length()==1)
            SecondStr = "0" + String.valueOf(newint);

        if (MinuteStr.length()==1)
            MinuteStr = "0" + String.valueOf((int)MinuteTime);

        ToTime = HourconvStr + ":" + MinuteStr + ":" + SecondStr;

        if (HourconvStr.equals("00")){
            if (MinuteStr.equals("00"))
                ToTime = SecondStr;
            else
                ToTime = MinuteStr + ":" + SecondStr;
        }

        // With day_cache false the countdown keeps hours and minutes only.
        if (day_cache==false) ToTime = HourconvStr + ":" + MinuteStr;
        timekesolat = time2solat;
        // The countdown label is the string resource named after WaktuStr; Friday Zohor is
        // relabelled, judged by the weekday of cal rather than the date being computed.
        String lang_saya = getStringResourceByName(mContext,WaktuStr);
        int weeekday = cal.get(Calendar.DAY_OF_WEEK);
        if (weeekday==Calendar.FRIDAY&&WaktuStr.equals("Zohor")){
            if (eng){
                lang_saya = "Jumuah";
            }
            else
                lang_saya = "Jumaat";
        }

        // Rebuild the Hijri date when hijri_date has been cleared (first run, reloadOffset or
        // Maghrib) unless ignore_impdate is set, or on every call with do_hijri_calc; both need a
        // non-empty hijri_date_start.
        if ((hijri_date.length()==0&&hijri_date_start.length()>0&&!ignore_impdate)||(do_hijri_calc&&hijri_date_start.length()>0)) {
            String offset_str = PreferenceManager.getDefaultSharedPreferences(mContext).getString("HIJRI_OFFSET", "0");
            try{
                hijri_offset = 0;
                if (offset_str != "")
                    hijri_offset = Integer.valueOf(offset_str);
            } catch (Exception e) {
                hijri_offset = 0;
            }
            hijri_offset = 0;

            Calendar real_cal = Calendar.getInstance();
            real_cal.set((int)Year,(int)Month-1,(int)ADay);
            real_cal.add(Calendar.SECOND,offset_second);
            // hijri_offset is set to 0 just above, so day_offset equals hijri_maghrib_off: 1 after
            // Maghrib, otherwise 0.
            int day_offset =  hijri_offset + hijri_maghrib_off;
            int in_months = real_cal.get(Calendar.MONTH);
            int in_years = real_cal.get(Calendar.YEAR);
            int in_days = real_cal.get(Calendar.DATE);

            // a date about one month earlier; out_months counts from 1
            Calendar real_cal2 = Calendar.getInstance();
            real_cal2.set((int)Year,(int)Month-1,(int)ADay);
            real_cal2.add(Calendar.SECOND,offset_second);
            int out_months;
            int out_years;
            // in_months counts from 0, so using it as a 1-based month names the previous month: on
            // the 15th of March out_months is 2 and real_cal2 becomes the 15th of February.
            if (in_months-1 < 0) {
                out_years = in_years-1;
                out_months = 11;
            }
            else {
                out_months = in_months;
                out_years = in_years;
            }
            real_cal2.set(out_years,out_months-1,in_days);

            Calendar real_cal3 = Calendar.getInstance();
            real_cal3.set((int)Year,(int)Month-1,(int)ADay);
            real_cal3.add(Calendar.SECOND,offset_second);
            // real_cal3 holds the target date with the same time of day as real_cal2, so their
            // difference is a whole number of days.
            real_cal3.set(in_years,in_months,in_days);

            // Rounding absorbs a daylight-saving hour between the two dates. From the 15th of
            // February to the 15th of March in a common year this is 28.
            long elapsed = Math.round((real_cal3.getTimeInMillis()-real_cal2.getTimeInMillis())/(1000.0*60*60*24));

            // The earlier date is converted and the elapsed days are added to its Hijri day, which
            // may now exceed the month length; the loop below rolls it forward with the stored
            // month lengths rather than the arithmetic ones.
            gregorian_to_hijri(out_years,out_months,in_days);
            h_d+=day_offset;
            h_d+=(int)elapsed;

            // Month length: 30 for odd Hijri months and 29 for even ones, then adjusted by the
            // stored mark for this year and month.
            int max_day = 29;
            if ((h_m % 2)==1)
                max_day = 30;

            String str_day = mOpenHelper.get_meta_data("hijri", h_y+"_"+h_m + "_maxday","0");
            if (str_day.equals(">"))
                max_day++;
            else
            if (str_day.equals("<"))
                max_day--;
            else
            if (str_day.equals("<<"))
                max_day-=2;

            // Rolls excess days into the following months, wrapping month 12 into month 1 of the
            // next year. Day 35 of month 8, a 29-day month, becomes day 6 of month 9.
            while( h_d > max_day ){
                h_m++;
                h_d = h_d - max_day;

                if (h_m>12){
                    h_y = h_y + 1;
                    h_m = 1;
                }
                max_day = 29;
                if ((h_m % 2)==1)
                    max_day = 30;

                str_day = mOpenHelper.get_meta_data("hijri", h_y+"_"+h_m + "_maxday","0");
                if (str_day.equals(">"))
                    max_day++;
                else
                if (str_day.equals("<"))
                    max_day--;
                else
                if (str_day.equals("<<"))
                    max_day-=2;
            }

            // Displayed as day, month name and year, so day 6 of month 9 gives "6, Ramadan "
            // followed by the year.
            hijri_date = String.valueOf(h_d) + ", " + hijri_months[h_m-1] + " " + String.valueOf(h_y);
            // get_imp_dates reads the h_d, h_m and h_y just computed.
            if (!ignore_impdate)
                get_imp_dates();
        }

        if (eng)
            pre_to_waktu = "Time to " + lang_saya;
        else
            pre_to_waktu = "Masa ke " + lang_saya;
        // Month 9 is Ramadan in hijri_months, so counting down to Maghrib that month is labelled
        // as breaking the fast.
        if (h_m==9&&WaktuStr.equals("Maghrib")){
            if (eng)
                pre_to_waktu =  "Time to Break-Fasting";
            else
                pre_to_waktu = "Masa ke Berbuka Puasa";
        }


        // ToTimeSec keeps the full countdown and to_waktu_solat the labelled one, and ToTime is
        // then cut back to hours and minutes.
        ToTimeSec = ToTime;
        to_waktu_solat = pre_to_waktu + ": " + ToTime;
        ToTime = HourconvStr + ":" + MinuteStr;
        // lapse_time starts at 0 so a period without a matching branch below shows no elapsed
        // time.
        lapse_time = 0.0;
        // IMSAK_TIME runs from Imsak, or from Sahur when Imsak is off, until Subuh. With Imsak off
        // the elapsed time is measured from Sahur, or from Isyak when ignored_timed skips Sahur.
        if (next_waktu==IMSAK_TIME){

            if (ImsakEnabled) {
                LapseStr = "Imsak";
                inner_color = Color.MAGENTA;
                next_color = Color.CYAN;
                DisplayLapseTime = "Imsak";
                PrevTime = JakimImsak;

                lapse_time = current_time - Imsak;
                lapse_target = Imsak;
                inner_type = IMSAK_TIME;
            }
            else
            if (!ignored_timed) {
                LapseStr = "Sahur";
                inner_color = Color.MAGENTA;
                next_color = Color.CYAN;
                inner_type = SAHUR_TIME;
                inner_type = SAHUR_TIME;
                if (eng)
                    DisplayLapseTime = "Sahur";
                else
                    DisplayLapseTime = "Selamat Ber" + LapseStr;
                // Per hijri_months, day 1 of month 10 is 1 Syawal and days 10 to 13 of month 12
                // fall in ZulHijja; those days get festival greetings.
                if (h_d==1&&h_m==10)
                    DisplayLapseTime +=" dan selamat menyambut hari raya Idul Fitri";
                if (   ((h_d==10)||(h_d==11)||(h_d==12)||(h_d==13))  &&(h_m==12) )
                {
                    DisplayLapseTime ="Selamat menyambut hari raya Idul Adha";
                }
                PrevTime = SahurTime;
                // A Sahur later than the current time belongs to yesterday, so it is moved back a
                // day to keep the elapsed time positive.
                if (current_time < Sahur)
                    Sahur -= 24 * 60.0 * 60.0;
                lapse_time = current_time - Sahur;
                lapse_target = Sahur;
            }
            else{
                String prayer_name = "Isyak";
                LapseStr = "Isyak";
                PrevTime = JakimIsyak;
                inner_type = ISYAK_TIME;

                inner_type = ISYAK_TIME;
                if (eng)
                    prayer_name = getStringResourceByName(mContext,LapseStr + "_en");
                else
                if (countrycode.equals("ID"))
                    prayer_name = getStringResourceByName(mContext,LapseStr + "_id");

                inner_color = 0xFF4B0082;
                next_color = Color.MAGENTA;
                if (eng)
                    DisplayLapseTime = prayer_name;
                else
                    DisplayLapseTime = "Selamat menunaikan solat "+prayer_name;
                if (h_d==1&&h_m==10) {
                    if (eng)
                        DisplayLapseTime += " and Eid Mubarak";
                    else
                        DisplayLapseTime += " dan selamat menyambut hari raya Idul Fitri";
                }
                if (   ((h_d==10)||(h_d==11)||(h_d==12)||(h_d==13))  &&(h_m==12) )
                {
                    if (eng)
                        DisplayLapseTime += " and Eid Mubarak";
                    else
                        DisplayLapseTime += " dan selamat menyambut hari raya Idul Adha";
                }
                PrevTime = JakimIsyak;

                // Same day shift as for Sahur: after midnight today's Isyak is still ahead, so
                // yesterday's is used.
                if  (current_time<Isyak) {

                    Isyak -=24 * 60.0 * 60.0;
                }
                lapse_time = current_time - Isyak;
                lapse_target = Isyak;
            }
        }

        // TAHAJJUD_TIME runs from Tahajjud until Sahur, so elapsed time is measured from Tahajud.
        if (next_waktu==TAHAJJUD_TIME){

            LapseStr = "Tahajjud";
            inner_color = Color.MAGENTA;
            next_color = Color.CYAN;
            inner_type = TAHAJJUD_TIME;
            inner_type = TAHAJJUD_TIME;

            if (eng)
                DisplayLapseTime = "Tahajjud";
            else
                DisplayLapseTime = "Selamat Ber" + LapseStr;
            if (h_d==1&&h_m==10)
                DisplayLapseTime +="Selamat menyambut hari raya Idul Fitri";
            if (   ((h_d==10)||(h_d==11)||(h_d==12)||(h_d==13))  &&(h_m==12) )
            {
                DisplayLapseTime ="Selamat menyambut hari raya Idul Adha";
            }
            PrevTime = TahajudTime;
            if (current_time<Tahajud)
                Tahajud -=24 * 60.0 * 60.0;
            lapse_time = current_time - Tahajud;
            lapse_target = Tahajud;
        }
        // SAHUR_TIME runs from Sahur until Imsak; with ignored_timed it covers the night from
        // Isyak to Imsak and measures from Isyak.
        if (next_waktu==SAHUR_TIME){
            if (!ignored_timed) {
                LapseStr = "Sahur";
                inner_color = Color.MAGENTA;
                next_color = Color.CYAN;
                inner_type = SAHUR_TIME;
                inner_type = SAHUR_TIME;
                if (eng)
                    DisplayLapseTime = "Sahur";
                else
                    DisplayLapseTime = "Selamat Ber" + LapseStr;
                if (h_d==1&&h_m==10)
                    DisplayLapseTime +=" dan selamat menyambut hari raya Idul Fitri";
                if (   ((h_d==10)||(h_d==11)||(h_d==12)||(h_d==13))  &&(h_m==12) )
                {
                    DisplayLapseTime ="Selamat menyambut hari raya Idul Adha";
                }
                PrevTime = SahurTime;
                if (current_time < Sahur)
                    Sahur -= 24 * 60.0 * 60.0;
                lapse_time = current_time - Sahur;
                lapse_target = Sahur;
            }
            else{
                String prayer_name = "Isyak";
                LapseStr = "Isyak";
                PrevTime = JakimIsyak;
                inner_type = ISYAK_TIME;

                inner_type = ISYAK_TIME;
                if (eng)
                    prayer_name = getStringResourceByName(mContext,LapseStr + "_en");
                else
                if (countrycode.equals("ID"))
                    prayer_name = getStringResourceByName(mContext,LapseStr + "_id");

                inner_color = 0xFF4B0082;
                next_color = Color.MAGENTA;
                if (eng)
                    DisplayLapseTime = prayer_name;
                else
                    DisplayLapseTime = "Selamat menunaikan solat "+prayer_name;
                if (h_d==1&&h_m==10) {
                    if (eng)
                        DisplayLapseTime += " and Eid Mubarak";
                    else
                        DisplayLapseTime += " dan selamat menyambut hari raya Idul Fitri";
                }
                if (   ((h_d==10)||(h_d==11)||(h_d==12)||(h_d==13))  &&(h_m==12) )
                {
                    if (eng)
                        DisplayLapseTime += " and Eid Mubarak";
                    else
                        DisplayLapseTime += " dan selamat menyambut hari raya Idul Adha";
                }
                PrevTime = JakimIsyak;
                if  (current_time<Isyak) {
                    Isyak -=24 * 60.0 * 60.0;
                }
                lapse_time = current_time - Isyak;
                lapse_target = Isyak;
            }
        }

        if (next_waktu==0){

            LapseStr = "Tahajjud";
            inner_color = Color.MAGENTA;
            inner_type = SAHUR_TIME;
            inner_type = TAHAJJUD_TIME;
            next_color = Color.CYAN;
            if (eng)
                DisplayLapseTime = "Tahajjud";
            else
            DisplayLapseTime = "Selamat Ber" + LapseStr;
            if (h_d==1&&h_m==10)
                DisplayLapseTime +=" dan selamat menyambut hari raya Idul Fitri";
            if (   ((h_d==10)||(h_d==11)||(h_d==12)||(h_d==13))  &&(h_m==12) )
            {
                DisplayLapseTime ="Selamat menyambut hari raya Idul Adha";
            }
            PrevTime = TahajudTime;
            if (current_time<Tahajud)
                Tahajud -=24 * 60.0 * 60.0;
            lapse_time = current_time - Tahajud;
            lapse_target = Tahajud;
        }
        // SUBUH_TIME runs from Subuh until Syuruk.
        if (next_waktu==SUBUH_TIME){
            String prayer_name = "Subuh";
            LapseStr = "Subuh";
            inner_type = SUBUH_TIME;

            inner_type = SUBUH_TIME;
            if (eng)
                prayer_name = getStringResourceByName(mContext,LapseStr + "_en");
            else
                if (countrycode.equals("ID"))
                    prayer_name = getStringResourceByName(mContext,LapseStr + "_id");

            inner_color = Color.CYAN;
            next_color = Color.GREEN;
            if (eng)
                DisplayLapseTime = "Fajr";
            else
                DisplayLapseTime = "Selamat menunaikan solat "+prayer_name;
            if (h_d==1&&h_m==10) {
                if (eng)
                    DisplayLapseTime += " and Eid Mubarak";
                else
                DisplayLapseTime += " dan selamat menyambut hari raya Idul Fitri";
            }
            if (   ((h_d==10)||(h_d==11)||(h_d==12)||(h_d==13))  &&(h_m==12) )
            {
                DisplayLapseTime += " dan selamat menyambut hari raya Idul Adha";
            }

            PrevTime = JakimSubuh;

            lapse_time = current_time - Subuh;
            lapse_target = Subuh;
        }

        // DHUHA_TIME is set while Zohor is the next time; when Dhuha is disabled that also covers
        // the span straight after Syuruk.
        if (next_waktu==DHUHA_TIME){

            LapseStr = "Dhuha";
            inner_type = DHUHA_TIME;

            inner_type = DHUHA_TIME;

            inner_color = Color.GREEN;
            next_color = Color.YELLOW;
            if (eng)
                DisplayLapseTime = "Dhuha";
            else
                DisplayLapseTime = "Selamat menunaikan solat "+LapseStr;

            PrevTime = DhuhaTime;
            lapse_time = current_time - Dhuha;
        }
        // SYURUK_TIME is set only when Dhuha is enabled and still ahead.
        if (next_waktu==SYURUK_TIME){
            String prayer_name = "Syuruk";
            LapseStr = "Syuruk";
            PrevTime = JakimSyuruk;

            inner_type = SYURUK_TIME;

            inner_type = SYURUK_TIME;
            if (eng)
                prayer_name = getStringResourceByName(mContext,LapseStr + "_en");
            else
                if (countrycode.equals("ID"))
                    prayer_name = getStringResourceByName(mContext,LapseStr + "_id");

            inner_color = Color.GREEN;
            next_color = Color.YELLOW;
            DisplayLapseTime = prayer_name;
            PrevTime = JakimSyuruk;

            lapse_time = current_time - Syuruk;
            lapse_target = Syuruk;

        }
        // ISYAK_TIME runs from Isyak through the night until Tahajjud, or until Imsak or Subuh
        // when ignored_timed is set.
        if (next_waktu==ISYAK_TIME){
            String prayer_name = "Isyak";
            LapseStr = "Isyak";
            PrevTime = JakimIsyak;

            inner_type = ISYAK_TIME;

            inner_type = ISYAK_TIME;
            if (eng)
                prayer_name = getStringResourceByName(mContext,LapseStr + "_en");
            else
            if (countrycode.equals("ID"))
                prayer_name = getStringResourceByName(mContext,LapseStr + "_id");

            inner_color = 0xFF4B0082;
            next_color = Color.MAGENTA;
            if (eng)
                DisplayLapseTime = prayer_name;
            else
                DisplayLapseTime = "Selamat menunaikan solat "+prayer_name;
            if (h_d==1&&h_m==10) {
                if (eng)
                    DisplayLapseTime += " and Eid Mubarak";
                else
                    DisplayLapseTime += " dan selamat menyambut hari raya Idul Fitri";
            }
            if (   ((h_d==10)||(h_d==11)||(h_d==12)||(h_d==13))  &&(h_m==12) )
            {
                if (eng)
                    DisplayLapseTime += " and Eid Mubarak";
                else
                    DisplayLapseTime += " dan selamat menyambut hari raya Idul Adha";
            }

            // At 01:00 with Isyak at 20:30, Isyak becomes 73800 - 86400 = -12600, so the elapsed
            // time is 3600 + 12600 = 16200 seconds, 4 hours 30 minutes.
            if (current_time<Isyak)
                Isyak -= 24 * 60.0 * 60.0;

            lapse_time = current_time - Isyak;
            lapse_target = Isyak;

        }
        // ZOHOR_TIME runs from Zohor until Asar; on a Friday by cal the greeting names the Friday
        // prayer.
        if (next_waktu==ZOHOR_TIME){
            String prayer_name = "Zohor";
            LapseStr = "Zohor";
            PrevTime = JakimZohor;

            inner_type = ZOHOR_TIME;

            inner_type = ZOHOR_TIME;
            if (eng)
                prayer_name = getStringResourceByName(mContext,LapseStr + "_en");
            else
                if (countrycode.equals("ID"))
                    prayer_name = getStringResourceByName(mContext,LapseStr + "_id");

            inner_color = Color.YELLOW;
            next_color = 0xFFFF9900;
            if (eng)
                DisplayLapseTime = prayer_name;
            else
            DisplayLapseTime = "Selamat menunaikan solat "+prayer_name;

            if (weeekday==Calendar.FRIDAY){
                if (eng)
                DisplayLapseTime = "Jumuah";
                else
                DisplayLapseTime = "Selamat menunaikan solat Jumaat";
            }

            lapse_time = current_time - Zohor;
            lapse_target = Zohor;
        }
        // ASAR_TIME runs from Asar until Maghrib; the English label is set to Asr after the
        // resource name has been assigned.
        if (next_waktu==ASAR_TIME){
            String prayer_name = "Asar";
            LapseStr = "Asar";
            PrevTime = JakimAsar;

            inner_type = ASAR_TIME;

            inner_type = ASAR_TIME;
            if (eng)
                prayer_name = getStringResourceByName(mContext,LapseStr + "_en");
            else
                if (countrycode.equals("ID"))
                    prayer_name = getStringResourceByName(mContext,LapseStr + "_id");

            inner_color = 0xFFFF9900;
            next_color = Color.RED;
            DisplayLapseTime = prayer_name;
            if (eng)
                DisplayLapseTime = "Asr";
            else
                DisplayLapseTime = "Selamat menunaikan solat "+prayer_name;

            lapse_time = current_time - Asar;
            lapse_target = Asar;
        }
        // MAGHRIB_TIME runs from Maghrib until Isyak; in Malay the greeting depends on the Hijri
        // date, with month 9 taking precedence over the festival days.
        if (next_waktu==MAGHRIB_TIME){
            PrevTime = JakimMaghrib;
            LapseStr = "Maghrib";

            inner_type = MAGHRIB_TIME;

            inner_type = MAGHRIB_TIME;

            inner_color = Color.RED;
            next_color = 0xFF4B0082;
            if (eng)
                DisplayLapseTime = "Maghrib";
            else
            if (h_m==9)
                DisplayLapseTime = "Selamat Berbuka Puasa";
            else
            if (h_d==1&&h_m==10)
                DisplayLapseTime = "Selamat menyambut hari raya Idul Fitri";
            else
            if (   ((h_d==10)||(h_d==11)||(h_d==12)||(h_d==13))  &&(h_m==12) )
            {
                DisplayLapseTime = "Selamat menyambut hari raya Idul Adha";
            }
            else
                DisplayLapseTime = "Selamat menunaikan solat "+LapseStr;
            lapse_time = current_time - Maghrib;
            lapse_target = Maghrib;
        }
        // Elapsed time is split like the countdown; in the trimming below the minutes-and-seconds
        // form is set first and reduced to seconds alone when the minutes are also 00.
        double HourFine2 = Math.floor(lapse_time/3600.0);
        newint = (int) HourFine2;

        String HourconvStr2 = String.valueOf(newint);
        if (HourconvStr2.length()==1)
            HourconvStr2 = "0"+String.valueOf(newint);

        double MinuteFine2 = Math.floor(lapse_time/60.0);
        double MinuteTime2 = (MinuteFine2 - Math.floor(lapse_time/3600.0)*60.0);
        double SecondTime2 = (lapse_time-(( (Math.floor(lapse_time/3600.0))*60.0*60.0 )+(MinuteTime2*60.0)));
        newint = (int)MinuteTime2;

        String MinuteStr2 = String.valueOf(newint);
        newint = (int)SecondTime2;
        String SecondStr2 = String.valueOf(newint);


        if (SecondStr2.length()==1)
            SecondStr2 = "0" + String.valueOf(newint);

        if (MinuteStr2.length()==1)
            MinuteStr2 = "0" + String.valueOf((int)MinuteTime2);
        // English and Malay build the elapsed string the same way; both end with ALapseTime as the
        // greeting followed by the elapsed time.
        if (eng){
            LapseTime = HourconvStr2 + ":" + MinuteStr2 + ":" + SecondStr2;
            if (HourconvStr2.equals("00")){

                    LapseTime = MinuteStr2 + ":" + SecondStr2;
                if (MinuteStr2.equals("00"))
                    LapseTime = SecondStr2;
            }

            LapseTimeSec = LapseTime;
            if (day_cache==false) LapseTime = HourconvStr2 + ":" + MinuteStr2;
            ALapseTime = DisplayLapseTime + ": " + LapseTime;
        }
        else{
            LapseTime = HourconvStr2 + ":" + MinuteStr2 + ":" + SecondStr2;
            if (HourconvStr2.equals("00")){

                      LapseTime = MinuteStr2 + ":" + SecondStr2;
                if (MinuteStr2.equals("00"))
                      LapseTime = SecondStr2;
            }

            LapseTimeSec = LapseTime;
            if (day_cache==false) LapseTime = HourconvStr2 + ":" + MinuteStr2;
            ALapseTime = DisplayLapseTime + ": " + LapseTime;
        }
        // LapseTime ends as hours and minutes, while the form with seconds stays in LapseTimeSec
        // and ALapseTime.
        LapseTime = HourconvStr2 + ":" + MinuteStr2;

        // date_str is formatted from mCalendar with the date_format string resource.
        date_str = DateFormat.format(mDateFormat, mCalendar).toString();


        return time2solat;
    }

    /**
     * Booleans live in the database meta store under group ringer as "1" or "0"; the default is
     * turned into the same form, and any stored value other than "1" reads as false.
     */
    boolean getBoolean(String key,boolean def){
        return BravivexApplication.getHelper(mContext).get_meta_data("ringer",key,def==false ? "0":"1").equals("1");
    }
    void putBoolean(String key,boolean val){
        DatabaseHandler helper = BravivexApplication.getHelper(mContext);
        if (val)
            helper.save_meta_data("ringer",key,"1");
        else
            helper.save_meta_data("ringer",key,"0");
    }
    void putString(String key,String val){
        BravivexApplication.getHelper(mContext).save_meta_data("ringer",key,val);
    }
    String getString(String key,String def){
        return BravivexApplication.getHelper(mContext).get_meta_data("ringer",key,def);
    }

    /**
     * Loads the settings the calculations read, in this order: zone code and preference flags, the
     * AREAZONES row for the zone, the settings table when bzone_offset is false, and finally the
     * preferences for Juristic, calc_method and the user minute offsets, which overwrite anything
     * read earlier into those fields.
     */
    public void reloadOffset(){
        int index;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());

        ImsakEnabled = getBoolean("ImsakEnabled",true);

        // Clearing JakimIsyak makes the next GetSolatTime reload stored times, and clearing
        // hijri_date makes the next CalcSolatTime rebuild the Hijri date.
        JakimIsyak = "";
        hijri_date = "";

        // Any exception in this block, such as an unparsable TAHAJUDTIME value, skips the rest of
        // it and resets only the Sahur and Tahajjud gaps to 60 and 45.
        try{
            hijri_date_start = prefs.getString("hijri_date","2014-01-01");
            highaltitude = prefs.getInt("highaltitude",3);

            CalcSubuhOffsetMinute = 0;
            CalcSyurukOffsetMinute = 0;
            CalcZohorOffsetMinute = 0;
            CalcAsarOffsetMinute = 0;
            CalcMaghribOffsetMinute = 0;
            CalcIsyakOffsetMinute = 0;

            // Zone code: LOC_CODE with automatic location, otherwise CODE, falling back to
            // LOC_CODE when CODE is empty.
            boolean location = prefs.getBoolean("AUTOLOCATION", true);
            solatzone = prefs.getString("LOC_CODE", "");
            if (!location){
                solatzone = prefs.getString("CODE", "");
                if (solatzone.length()==0)
                    solatzone = prefs.getString("LOC_CODE", "");
            }

            bzone_offset = prefs.getBoolean("bzone_offset", false);
            time_before_subuh = Double.valueOf(prefs.getString("TAHAJUDTIME2","60"));
            time_before_sahur = Double.valueOf(prefs.getString("TAHAJUDTIME3","45"));

            svr_calc_latlng = prefs.getBoolean("svr_calc_latlng",false);

            // Stored times need prefGetFromSvr; with it on, jakimtime decides, and the row-count
            // check below can still switch them on.
            boolean jakim = prefs.getBoolean("prefGetFromSvr",true);
            if (jakim)
                use_jakim_time = prefs.getBoolean("jakimtime",false);
            else
                use_jakim_time = false;
            if (solatzone.length()>0) {
                DatabaseHandler helper = BravivexApplication.getHelper(mContext);
                // With the server source on but stored times and coordinate mode off, stored times
                // are used anyway when the database has rows for this zone and today's date as
                // yyyy-MM-dd. This also replaces cal, which CalcSolatTime reads for the Friday
                // checks.
                if (svr_calc_latlng==false&&use_jakim_time==false&&jakim) {
                    Log.d(TAG, "count log");
                    cal = Calendar.getInstance();
                    cal.add(Calendar.SECOND, offset_second);
                    int year_now = cal.get(Calendar.YEAR);
                    int month_now = cal.get(Calendar.MONTH) + 1;
                    int day_now = cal.get(Calendar.DATE);
                    String str_month = String.valueOf(month_now);
                    if (str_month.length() < 2) str_month = "0" + str_month;
                    String str_day = String.valueOf(day_now);
                    if (str_day.length() < 2) str_day = "0" + str_day;
                    String solat_reload = String.valueOf(year_now) + "-" + str_month + "-" + str_day;

                    Log.d(TAG, "solat_reload:" + solat_reload);
                    // Any stored row for today switches stored times on.
                    int count = helper.getSolatTimeCount(solatzone, solat_reload);
                    if (count > 0)
                        use_jakim_time = jakim;

                    Log.d(TAG, "solat_reload:" + solat_reload + " count:" + count);

                    if (use_jakim_time)
                        Log.d(TAG, "2. jakim_time=true");
                    else
                        Log.d(TAG, "2. jakim_time=false");
                }
                SQLiteDatabase db = helper.getReadableDB();
                Cursor cursor;
                // The zone row supplies coordinates in coordinate mode and calculation settings
                // when bzone_offset is set; a column holding the text null counts as missing.
                String sql = "Select * from AREAZONES where areacode=?";
                cursor = db.rawQuery(sql, new String[]{solatzone});
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        String value = "";

                        // A literal null sets the coordinate to 0.0, which GetSolatTime treats as
                        // unknown.
                        if (svr_calc_latlng) {
                            index = cursor.getColumnIndex("lat");
                            if (index >= 0) {
                                value = cursor.getString(index);
                                if (value != null) {
                                    if (!value.equals("null"))
                                        zone_lat = Double.valueOf(value);
                                    else
                                        zone_lat = 0.0;
                                } else
                                    Log.d(TAG, "lat=null");
                            }

                            index = cursor.getColumnIndex("lng");
                            if (index >= 0) {
                                value = cursor.getString(index);
                                if (value != null) {
                                    if (!value.equals("null"))
                                        zone_lng = Double.valueOf(value);
                                    else
                                        zone_lng = 0.0;
                                }
                            }
                        }


                        if (bzone_offset){
                            index = cursor.getColumnIndex("calc");
                            if (index >= 0){
                                value = cursor.getString(index);
                                if (value != null) {
                                    if (!value.equals("null"))
                                        auto_calc_method = Integer.valueOf(value);
                                }
                            }
                            index = cursor.getColumnIndex("juristic");
                            if (index >= 0){
                                value = cursor.getString(index);
                                if (value != null) {
                                    if (!value.equals("null"))
                                        Juristic = Double.valueOf(value);
                                }
                            }

                            index = cursor.getColumnIndex("fajr_deg");
                            if (index >= 0) {
                                value = cursor.getString(index);
                                if (value != null) {
                                    if (!value.equals("null"))
                                        fajr_deg = Double.valueOf(value);
                                    else
                                        fajr_deg = 0.0;
                                }
                            }

                            index = cursor.getColumnIndex("isyak_deg");
                            if (index >= 0) {
                                value = cursor.getString(index);
                                if (value != null) {
                                    if (!value.equals("null"))
                                        isyak_deg = Double.valueOf(value);
                                    else
                                        isyak_deg = 0.0;
                                }
                            }

                            index = cursor.getColumnIndex("DayOffset");
                            if (index >= 0) {
                                value = cursor.getString(index);
                                if(value != null){
                                    if (!value.equals("null"))
                                        DayOffset = Integer.valueOf(value);
                                    else
                                        DayOffset = 0;
                                }
                            }

                            // The offset is parsed as an integer; a null text restores the 24.0
                            // not-set marker.
                            index = cursor.getColumnIndex("gmt");
                            if (index >= 0) {
                                value = cursor.getString(index);
                                if(value != null){
                                    if (!value.equals("null"))
                                        zone_gmt = Integer.valueOf(value);
                                    else
                                        zone_gmt = 24.0;
                                }
                            }

                            index = cursor.getColumnIndex("SubuhOffsetMinute");
                            if (index >= 0) {
                                value = cursor.getString(index);
                                if (value != null) {
                                    if (!value.equals("null"))
                                        CalcSubuhOffsetMinute = Integer.valueOf(value);
                                    else
                                        CalcSubuhOffsetMinute = 0;
                                }
                            }
                            index = cursor.getColumnIndex("SyurukOffsetMinute");
                            if (index >= 0) {
                                value = cursor.getString(index);
                                if (value != null) {
                                    if (!value.equals("null"))
                                        CalcSyurukOffsetMinute = Integer.valueOf(value);
                                    else
                                        CalcSyurukOffsetMinute = 0;
                                }
                            }
                            index = cursor.getColumnIndex("DhuhaOffsetMinute");
                            if (index >= 0) {
                                value = cursor.getString(index);
                                if (value != null) {
                                    if (!value.equals("null"))
                                        CalcDhuhaOffsetMinute = Integer.valueOf(value);
                                    else
                                        CalcDhuhaOffsetMinute = 0;
                                }
                            }
                            index = cursor.getColumnIndex("ZohorOffsetMinute");
                            if (index >= 0) {
                                value = cursor.getString(index);
                                if (value != null) {
                                    if (!value.equals("null"))
                                        CalcZohorOffsetMinute = Integer.valueOf(value);
                                    else
                                        CalcZohorOffsetMinute = 0;
                                }
                            }
                            index = cursor.getColumnIndex("AsarOffsetMinute");
                            if (index >= 0) {
                                value = cursor.getString(index);
                                if (value != null) {
                                    if (!value.equals("null"))
                                        CalcAsarOffsetMinute = Integer.valueOf(value);
                                    else
                                        CalcAsarOffsetMinute = 0;
                                }
                            }
                            index = cursor.getColumnIndex("MaghribOffsetMinute");
                            if (index >= 0) {
                                value = cursor.getString(index);
                                if (value != null) {
                                    if (!value.equals("null"))
                                        CalcMaghribOffsetMinute = Integer.valueOf(value);
                                    else
                                        CalcMaghribOffsetMinute = 0;
                                }
                            }
                            index = cursor.getColumnIndex("IsyakOffsetMinute");
                            if (index >= 0) {
                                value = cursor.getString(index);
                                if (value != null) {
                                    if (!value.equals("null"))
                                        CalcIsyakOffsetMinute = Integer.valueOf(value);
                                    else
                                        CalcIsyakOffsetMinute = 0;
                                }
                            }
                        }
                    }
                    cursor.close();
                } else {
                    Log.d(TAG, "failed " + sql);
                }
            }
            else{
                // Without a zone code there are no coordinates and no stored times.
                zone_lat = 0.0;
                zone_lng = 0.0;
                use_jakim_time = false;
            }
        }
        catch (Exception e){
            time_before_subuh = 60.0;
            time_before_sahur = 45.0;
        }

        // A missing or unparsable HIJRI_OFFSET gives -1.
        try{
            hijri_offset = Integer.valueOf(prefs.getString("HIJRI_OFFSET","-1"));
        }
        catch (Exception e){
            hijri_offset = -1;
        }

        // Daylight adjustment in minutes.
        daylight = Integer.valueOf(prefs.getString("daylight","0"));
        // Coordinate mode takes precedence over stored times.
        if (use_jakim_time&&svr_calc_latlng){
            use_jakim_time = false;
            Log.d(TAG,"set jakimto=false because svr_calc_latlng=true");
        }

        countrycode = prefs.getString("countrycode","MY");

        // The settings table is read only when bzone_offset is false; here a null text restores
        // the defaults 17, 18, 24.0 and 0.
        DatabaseHandler db = BravivexApplication.getHelper(mContext);
        Cursor cursor = db.GetSettings(db.getReadableDB());
        if (cursor != null) {
            if (cursor.moveToFirst() && !bzone_offset) {
                String value = "";

                index = cursor.getColumnIndex("calc");
                if (index >= 0) {
                    value = cursor.getString(index);
                    if (value != null) {
                        if (!value.equals("null"))
                            auto_calc_method = Integer.valueOf(value);
                    }
                }

                index = cursor.getColumnIndex("juristic");
                if (index >= 0) {
                    value = cursor.getString(index);
                    if (value != null) {
                        if (!value.equals("null"))
                            Juristic = Double.valueOf(value);
                    }
                }

                index = cursor.getColumnIndex("isyak_deg");
                if (index >= 0) {
                    value = cursor.getString(index);
                    if (value != null) {
                        if (!value.equals("null"))
                            isyak_deg = Double.valueOf(value);
                        else
                            isyak_deg = 17.0;
                    }
                }

                index = cursor.getColumnIndex("fajr_deg");
                if (index >= 0) {
                    value = cursor.getString(index);
                    if (value != null) {
                        if (!value.equals("null"))
                            fajr_deg = Double.valueOf(value);
                        else
                            fajr_deg = 18.0;
                    }
                }
                index = cursor.getColumnIndex("gmt");
                if (index >= 0) {
                    value = cursor.getString(index);
                    if (value != null) {
                        if (!value.equals("null"))
                            zone_gmt = Integer.valueOf(value);
                        else
                            zone_gmt = 24.0;
                    }
                }

                index = cursor.getColumnIndex("DayOffset");
                if (index >= 0) {
                    value = cursor.getString(index);
                    if (value != null) {
                        if (!value.equals("null"))
                            DayOffset = Integer.valueOf(value);
                        else
                            DayOffset = 0;
                    }
                }
                index = cursor.getColumnIndex("SubuhOffsetMinute");
                if (index >= 0) {
                    value = cursor.getString(index);
                    if (value != null) {
                        if (!value.equals("null"))
                            CalcSubuhOffsetMinute = Integer.valueOf(value);
                        else
                            CalcSubuhOffsetMinute = 0;
                    }
                }
                index = cursor.getColumnIndex("SyurukOffsetMinute");
                if (index >= 0) {
                    value = cursor.getString(index);
                    if (value != null) {
                        if (!value.equals("null"))
                            CalcSyurukOffsetMinute = Integer.valueOf(value);
                        else
                            CalcSyurukOffsetMinute = 0;
                    }
                }
                index = cursor.getColumnIndex("DhuhaOffsetMinute");
                if (index >= 0) {
                    value = cursor.getString(index);
                    if (value != null) {
                        if (!value.equals("null"))
                            CalcDhuhaOffsetMinute = Integer.valueOf(value);
                        else
                            CalcDhuhaOffsetMinute = 0;
                    }
                }
                index = cursor.getColumnIndex("ZohorOffsetMinute");
                if (index >= 0) {
                    value = cursor.getString(index);
                    if (value != null) {
                        if (!value.equals("null"))
                            CalcZohorOffsetMinute = Integer.valueOf(value);
                        else
                            CalcZohorOffsetMinute = 0;
                    }
                }
                index = cursor.getColumnIndex("AsarOffsetMinute");
                if (index >= 0) {
                    value = cursor.getString(index);
                    if (value != null) {
                        if (!value.equals("null"))
                            CalcAsarOffsetMinute = Integer.valueOf(value);
                        else
                            CalcAsarOffsetMinute = 0;
                    }
                }
                index = cursor.getColumnIndex("MaghribOffsetMinute");
                if (index >= 0) {
                    value = cursor.getString(index);
                    if (value != null) {
                        if (!value.equals("null"))
                            CalcMaghribOffsetMinute = Integer.valueOf(value);
                        else
                            CalcMaghribOffsetMinute = 0;
                    }
                }
                index = cursor.getColumnIndex("IsyakOffsetMinute");
                if (index >= 0) {
                    value = cursor.getString(index);
                    if (value != null) {
                        if (!value.equals("null"))
                            CalcIsyakOffsetMinute = Integer.valueOf(value);
                        else
                            CalcIsyakOffsetMinute = 0;
                    }
                }
            }
            cursor.close();
        }

        // These preferences overwrite the Juristic value read from the zone row or settings table
        // and set calc_method, which bypasses stored times when non-zero.
        Juristic = Double.valueOf(prefs.getString("Juristic","1.0"));
        calc_method = Integer.valueOf(prefs.getString("CALCMETHOD","0"));

        // An unparsable offset is written back as "0" and committed, so the next load reads a
        // valid value.
        try{
            SubuhOffsetMinute = Integer.valueOf(prefs.getString("SubuhOffsetMinute","0"));
        }
        catch (Exception e){
            SharedPreferences.Editor editpref = prefs.edit();
            editpref.putString("SubuhOffsetMinute", "0");
            editpref.commit();

            SubuhOffsetMinute = 0;
        }

        try{
            SyurukOffsetMinute = Integer.valueOf(prefs.getString("SyurukOffsetMinute","0"));
        }
        catch (Exception e){
            SharedPreferences.Editor editpref = prefs.edit();
            editpref.putString("SyurukOffsetMinute", "0");
            editpref.commit();

            SyurukOffsetMinute = 0;
        }

        try{
            DhuhaOffsetMinute = Integer.valueOf(prefs.getString("DhuhaOffsetMinute","0"));
        }
        catch (Exception e){
            SharedPreferences.Editor editpref = prefs.edit();
            editpref.putString("DhuhaOffsetMinute", "0");
            editpref.commit();

            DhuhaOffsetMinute = 0;
        }

        try {
            ZohorOffsetMinute = Integer.valueOf(prefs.getString("ZohorOffsetMinute", "0"));
        } catch (Exception e) {
            SharedPreferences.Editor editpref = prefs.edit();
            editpref.putString("ZohorOffsetMinute", "0");
            editpref.commit();

            ZohorOffsetMinute = 0;
        }

        try{
            JummahOffsetMinute = Integer.valueOf(prefs.getString("JummahOffsetMinute","0"));
        }
        catch (Exception e){
            SharedPreferences.Editor editpref = prefs.edit();
            editpref.putString("JummahOffsetMinute", "0");
            editpref.commit();

            JummahOffsetMinute = 0;
        }

        try {
            AsarOffsetMinute = Integer.valueOf(prefs.getString("AsarOffsetMinute", "0"));
        } catch (Exception e) {
            SharedPreferences.Editor editpref = prefs.edit();
            editpref.putString("AsarOffsetMinute", "0");
            editpref.commit();

            AsarOffsetMinute = 0;
        }

        try {
            MaghribOffsetMinute = Integer.valueOf(prefs.getString("MaghribOffsetMinute", "0"));
        } catch (Exception e) {
            SharedPreferences.Editor editpref = prefs.edit();
            editpref.putString("MaghribOffsetMinute", "0");
            editpref.commit();

            MaghribOffsetMinute = 0;
        }

        try {
            IsyakOffsetMinute = Integer.valueOf(prefs.getString("IsyakOffsetMinute", "0"));
        } catch (Exception e) {
            SharedPreferences.Editor editpref = prefs.edit();
            editpref.putString("IsyakOffsetMinute", "0");
            editpref.commit();

            IsyakOffsetMinute = 0;
        }
    }
    boolean IsLeapYear(double Year){
        return (((int)Year)-( (int)Math.floor((double)Year/4.0)*4 ))>0;
    }

    // Qibla direction from the given position
    public void KiraSudutKeMekah(double GLT, double GBT){
        // GLT is latitude and GBT longitude in degrees. tan(AZ) = sin(dLon) / (cos(lat) tan(latM)
        // - sin(lat) cos(dLon)), where dLon is the longitude difference to the fixed target and
        // latM its latitude; the signs of numerator and denominator choose the quadrant.
        double _mekah_gbt = (39.82475 - GBT) * Math.PI / 180.0;
        double _mekah_gbt2 = GLT * Math.PI / 180.0;

        // 0.3738669790697054 rad is the latitude of Makkah
        double denom = Math.cos(_mekah_gbt2) * Math.tan(0.3738669790697054)
                - Math.sin(_mekah_gbt2) * Math.cos(_mekah_gbt);
        double numer = Math.sin(_mekah_gbt);

        // atan alone returns -90 to 90 degrees and cannot tell the quadrant; AZ settles that
        // below.
        RV = Math.atan(numer / denom) * 180.0 / Math.PI;
        ARV = Math.tan(Math.PI * RV / 180.0);

        // Positive numerator and denominator keep RV, a negative denominator adds 180, and a
        // negative numerator with a positive denominator adds 360. When either is exactly 0 no
        // case matches and AZ keeps its previous value.
        if (numer > 0.0 && denom > 0.0)
            AZ = RV;
        if (numer > 0.0 && denom < 0.0)
            AZ = RV + 180.0;
        if (numer < 0.0 && denom < 0.0)
            AZ = 180.0 + RV;
        if (numer < 0.0 && denom > 0.0)
            AZ = RV + 360.0;

        // Degrees, arcminutes and arcseconds: AZ 292.51 gives 292, floor(30.6) = 30 and floor(0.6
        // * 60) = 36.
        IAZ = Math.floor(AZ);
        MAZ = Math.floor((AZ-IAZ)*60.0);
        ISAZ = Math.floor((((AZ-IAZ)*60.0)-MAZ)*60.0);
    }

    private double getdegree(double GT){
        long rounded;
        if ( GT >= 0.0){
            double Right = Math.floor(GT);
            double MinuteTemp = (GT - Right) * 100.0;
            if (MinuteTemp > 59.9)
                Right++;
            rounded = Math.round((GT-Right)*60.0);
        }
        else
        {
            GT *= -1.0;
            double fraction = GT - Math.floor(GT);
            rounded = Math.round(fraction*60.0);
        }
        return rounded;
    }

    /**
     * Reads GT as degrees with minutes written in the first two decimals, so 3.07 gives 7. A
     * two-decimal part above 59.9 gives 0, and negative input uses its absolute value.
     */
    private double getminute(double GT){
        double Minute = 0.0;
        if ( GT >= 0.0)
        {
            double Right = Math.floor(GT);
            double MinuteTemp = (GT - Right) * 100.0;
            if (!(MinuteTemp > 59.9))
                Minute = Math.round(MinuteTemp);
        }
        else
        {
            GT *= -1.0;
            double MinuteTemp = (GT - Math.floor(GT)) * 100.0;
            if (!(MinuteTemp > 59.9))
                Minute = Math.round(MinuteTemp);
        }
        return Minute;
    }

    /**
     * L is a mean solar longitude in radians from M, the days since a fixed Julian date; the sum
     * of harmonics is divided by 3600 before it is returned.
     */
    private double get_equation_of_time(double J){
        double M = J - 2444604.5;
        double L = (0.985647 * M + 279.5751) * 3.14159265 / 180.0;
        return (Math.sin(L) * -104.7
                + Math.sin(2.0 * L) * 596.2
                + Math.sin(3.0 * L) * 4.3
                - Math.sin(4.0 * L) * 12.7
                - Math.cos(L) * 429.04
                - Math.cos(2.0 * L) * 2.0
                + Math.cos(3.0 * L) * 19.3) / 3600.0;
    }

    /**
     * 0.833 degrees below the horizon plus an elevation term; with elv at 0 the angle stays 0.833.
     */
    double riseSetAngle() {
        return 0.833 + 0.0347 * Math.sqrt(elv);
    }

    /**
     * Hours at which the sun reaches angle degrees below the horizon: the hour angle from acos,
     * divided by 15 to turn degrees into hours, is subtracted from noon for "ccw" and added for
     * any other direction. When the acos argument leaves -1 to 1, as at high latitudes, Math.acos
     * gives NaN.
     */
    double sunAngleTime(double lat, double angle, double jDate, double time, String direction) {
        sunPosition(jDate + time);
        double noon = midDay(jDate, time);
        double t = arccos((-sin(angle) - sin(decl) * sin(lat)) / (cos(decl) * cos(lat))) * (1.0 / 15.0);
        if (direction.equals("ccw"))
            return noon - t;
        return noon + t;
    }

    /**
     * Same computation as sunAngleTime with the intermediate values logged.
     */
    double sunAngleTime2(double lat, double angle, double jDate, double time, String direction) {
        sunPosition(jDate + time);
        double noon = midDay(jDate, time);
        Log.d(TAG, "angle=" + String.valueOf(angle) + " decl=" + String.valueOf(decl) + " lat=" + String.valueOf(lat));
        double deno = cos(decl) * cos(lat);
        double val3 = sin(decl) * sin(lat);
        double val2 = (-sin(angle) - val3) / deno;
        double t = arccos(val2) * (1.0 / 15.0);
        Log.d(TAG, "t=" + String.valueOf(t) + " deno=" + String.valueOf(deno) + " val3=" + String.valueOf(val3)
                + " val2=" + String.valueOf(val2));
        if (direction.equals("ccw"))
            return noon - t;
        return noon + t;
    }

    /**
     * Fills decl in degrees and eqt in hours for Julian date jd from the mean anomaly g, mean
     * longitude q, ecliptic longitude L and obliquity e; callers read the two fields afterwards.
     */
    void sunPosition(double jd) {
        double D  = jd - 2451545.0;
        double g  = fixAngle(357.529 + 0.98560028* D);
        double q  = fixAngle(280.459 + 0.98564736* D);
        double L  = fixAngle(q + 1.915*sin(g) + 0.020*sin(2*g));

        double e  = 23.439 - 0.00000036*D;

        double RA = arctan2(cos(e)*sin(L), cos(L))/15;
        // Right ascension in hours is wrapped into 0 to 24 before the subtraction.
        eqt  = q/15 - fixHour(RA);

        decl = arcsin(sin(e)*sin(L));

    }

    /**
     * Declination in degrees; atan(x / sqrt(1 - x*x)) equals asin(x) for x between -1 and 1.
     */
    private double get_declination(double J){
        double h = 3.14159265;
        double M = J - 2444604.5;
        double g = (0.9856 * M + 356.9670104980469) * h / 180.0;
        double J1 = Math.sin((0.985647 * M + 279.5751 + 1.916294 * Math.sin(g) + 0.020028 * Math.sin(2.0 * g)
                + 0.00029 * Math.sin(3.0 * g)) * h / 180.0) * 0.397847914;
        double J3 = Math.atan(J1 / Math.sqrt(-J1 * J1 + 1.0));
        return J3 * 180.0 / h;
    }

    // local apparent noon
    double midDay(double jDate, double time) {
        // Noon is 12 hours minus the equation of time, wrapped into 0 to 24; sunPosition also
        // updates decl for the caller.
        sunPosition(jDate+time);
        return fixHour(12.0 - eqt);
    }
    /**
     * Degree sine, like the helpers below.
     */
    double sin (double angle) {
        return Math.sin(dtr(angle));
    }

    // degree cosine
    double cos (double angle) {
        return Math.cos(dtr(angle));
    }

    // degree tangent
    double tan (double angle) {
        return Math.tan(dtr(angle));
    }

    // degree arcsin
    double arcsin (double x) {
        return rtd(Math.asin(x));
    }

    // degree arccos
    double arccos (double x) {
        return rtd(Math.acos(x));
    }

    // degree arctan
    double arctan (double x) {
        return rtd(Math.atan(x));
    }

    // degree arccot
    double arccot (double x) {
        return rtd(Math.atan(1.0/x));
    }

    // degree arctan2
    double arctan2(double y, double x) {
        return rtd(Math.atan2(y, x));
    }
    // range reduce angle in degrees.
    double fixAngle(double a) {
        return fix(a, 360.0);
    }
    // range reduce hours to 0..23
    double fixHour(double a) {
        return fix(a, 24.0);
    }

    /**
     * Wraps a into [0, b): (-30, 360) gives 330 and (25.5, 24) gives 1.5.
     */
    double fix(double a, double b) {
        a = a - Math.floor(a / b) * b;
        return (a < 0) ? a + b : a;
    }

    /**
     * Julian day number for a calendar date, floored to a whole day. There is no year 0, so
     * negative years shift by one, and January and February count as months 13 and 14 of the
     * previous year.
     */
    public double toJulian(int year, int month, int day) {
        int julian_year = year < 0 ? year + 1 : year;
        int julian_month;
        if (month > 2) {
            julian_month = month + 1;
        } else {
            julian_year--;
            julian_month = month + 13;
        }
        double julianday = Math.floor(365.25 * julian_year) + Math.floor(julian_month * 30.6001) + day + 1720995.0;

        // Gregorian calendar correction from 15 October 1582
        if (day + 31 * (month + 12 * year) >= 15 + 31 * (10 + 12 * 1582)) {
            int ja = (int) (julian_year * 0.01);
            julianday += 2 - ja + ja * 0.25;
        }
        return Math.floor(julianday);
    }

    double julian(double year, double month, double day) {
        if (DayOffset!=0) {
            Calendar CtoJulian = Calendar.getInstance();
            CtoJulian.add(Calendar.SECOND, offset_second);
            int month_of_year;
            // Maps month 1 to 12 onto Calendar constants, with any value past 11 after the minus
            // one landing on DECEMBER; the Calendar then adds DayOffset days, carrying into month
            // and year.
            switch((int)month-1){
                case 0:
                    month_of_year = Calendar.JANUARY;
                    break;
                case 1:
                    month_of_year = Calendar.FEBRUARY;
                    break;
                case 2:
                    month_of_year = Calendar.MARCH;
                    break;
                case 3:
                    month_of_year = Calendar.APRIL;
                    break;
                case 4:
                    month_of_year = Calendar.MAY;
                    break;
                case 5:
                    month_of_year = Calendar.JUNE;
                    break;
                case 6:
                    month_of_year = Calendar.JULY;
                    break;
                case 7:
                    month_of_year = Calendar.AUGUST;
                    break;
                case 8:
                    month_of_year = Calendar.SEPTEMBER;
                    break;
                case 9:
                    month_of_year = Calendar.OCTOBER;
                    break;
                case 10:
                    month_of_year = Calendar.NOVEMBER;
                    break;
                default:
                    month_of_year = Calendar.DECEMBER;
                    break;
            }
            CtoJulian.set((int)year,month_of_year,(int)day);
            CtoJulian.add(Calendar.DATE,DayOffset);
            year = CtoJulian.get(Calendar.YEAR);
            month = CtoJulian.get(Calendar.MONTH)+1;
            day = CtoJulian.get(Calendar.DATE);
        }

        // January and February become months 13 and 14 of the previous year, and B adds the
        // Gregorian leap-day correction from the century number; the result is the Julian date at
        // midnight UT and ends in .5.
        if (month <= 2) {
            year -= 1;
            month += 12;
        }

        double A = Math.floor(year / 100.0);
        double B = 2 - A + Math.floor(A / 4.0);

        return Math.floor(365.25 * (year + 4716.0))
                + Math.floor(30.6001 * (month + 1.0)) + day + B - 1524.5;
    }

    /**
     * arccot(factor + tan|lat - decl|) is the sun's altitude when a shadow equals factor times the
     * object's length plus its noon shadow; it is negated because sunAngleTime takes a depression
     * angle, and "www" puts the time after noon.
     */
    double asrTime(double jDate, double factor, double time, double lat) {
        sunPosition(jDate + time);
        return sunAngleTime(lat, -arccot(tan(Math.abs(lat - decl)) + factor), time, jDate, "www");
    }

    /**
     * Seconds since midnight to HH:mm; in 12-hour mode hours above 12 lose 12 while 0 and 12 stay
     * as they are, so 47100 seconds is 13:05, or 01:05 in 12-hour mode.
     */
    public String toFormatStr(double time_sec,boolean format24hr){
        int newint;
        double HourFine3 = Math.floor(time_sec /3600.0);
        double MinuteFine3 = Math.floor((time_sec - (HourFine3*60.0*60.0))/60.0);
        if(!format24hr){
            if (HourFine3>12)
                HourFine3-=12;
        }

        newint = (int)HourFine3;
        String HourStr3 = String.valueOf(newint);
        if (HourStr3.length()==1)
            HourStr3 = "0"+String.valueOf(newint);

        newint = (int)MinuteFine3;
        String MinString = String.valueOf(newint);
        if (MinString.length()==1)
            MinString = "0"+String.valueOf(newint);

        return HourStr3 + ":"+MinString;
    }

    /**
     * Hour and minute to HH:mm with the same 12-hour rule; the int casts drop any fractional part.
     */
    public String toFormatStr(double SolatHour, double SolatMinute,boolean format24hr){

        if (retStr.length()>0){
            String tmp = retStr;
            retStr = "";
            return tmp;
        }

        if(!format24hr){
            if (SolatHour>12)
                SolatHour-=12;
        }
        int newint;

        newint = (int)SolatHour;
        String HourStr3 = String.valueOf(newint);
        if (HourStr3.length()==1)
            HourStr3 = "0"+String.valueOf(newint);


        newint = (int)SolatMinute;
        String MinString = String.valueOf(newint);
        if (MinString.length()==1)
            MinString = "0"+String.valueOf(newint);

        return HourStr3 + ":"+MinString;
    }

    /**
     * Hours from time1 to time2 wrapped into 0 to 24: timeDiff(23, 1) is 2.
     */
    public double timeDiff(double time1,double time2) {
        return fixHour(time2 - time1);
    }

    /**
     * Calculates the one time selected by M with the PrayTime engine and the given method, rounds
     * it to a minute, applies the user and zone offsets and daylight, and stores the hour, minute
     * and formatted string in the matching fields before returning seconds since midnight.
     */
    public double GetSolatTimeWorldMethod(int world_method, double Year, double Month, double StartDay, double GLT, double GBT, double GMT, double HGT, int M,boolean format24hr){
        curr_calc_method = world_method;
        retStr = "";

        double JDate = julian(Year,Month,StartDay)-(GBT/360.0);

        double fajr_angle,isha_angle;

        if (Juristic==1.0) prayers.setAsrJuristic(prayers.Shafii);
        else
        prayers.setAsrJuristic(prayers.Hanafi);

        // Engine tuning stays at zero; the offsets are added per prayer below, so each is applied
        // once.
        int[] offsets = {0, 0, 0, 0, 0, 0, 0};
        prayers.tune(offsets);

        // Method 0 builds a custom set from fajr_deg and isyak_deg, 1 to 5 pick the engine's MWL,
        // ISNA, Egypt, Makkah and Karachi presets, and any other value leaves the engine's
        // previous method in place while fajr_angle and isha_angle get 18 and 17.
        switch(world_method){
            case 0:
                fajr_angle = fajr_deg;
                isha_angle = isyak_deg;
                double[] jarr2 = {fajr_angle, 1.0, 0, 0, isha_angle};

                prayers.setCustomParams(jarr2);
                prayers.setCalcMethod(prayers.Custom);
                break;
            case 1:
                prayers.setCalcMethod(prayers.MWL);
                // For ID, method 1 becomes a custom set with 20 and 18 degrees.
                if (countrycode.equals("ID")){
                    double[] jarr3 = {20.0, 1.0, 0, 0, 18.0};
                    prayers.setCustomParams(jarr3);
                    prayers.setCalcMethod(prayers.Custom);
                    fajr_angle = 20.0;
                    isha_angle = 18.0;
                }
                else {
                    fajr_angle = 18.0;
                    isha_angle = 17.0;
                }
                break;
            case 2:
                prayers.setCalcMethod(prayers.ISNA);
                fajr_angle = 15.0;
                isha_angle = 15.0;
                break;
            case 3:
                prayers.setCalcMethod(prayers.Egypt);
                fajr_angle = 19.5;
                isha_angle = 17.5;
                break;
            case 4:
                prayers.setCalcMethod(prayers.Makkah);
                prayers.setAdjustHighLats(prayers.None);
                fajr_angle = 18.5;
                isha_angle = 90.0;
                break;
            case 5:
                prayers.setCalcMethod(prayers.Karachi);
                fajr_angle = 18.0;
                isha_angle = 18.0;
                break;
            default:
                fajr_angle = 18.0;
                isha_angle = 17.0;
                break;
        }

        // This runs after the switch, so it also replaces the None set for method 4.
        prayers.setAdjustHighLats(highaltitude);
        prayers.TAG = TAG;
        prayers.countrycode = countrycode;
        // The engine returns the whole day's times as hours; the cases below read index 0 for
        // Subuh, 1 Syuruk, 2 Zohor, 3 Asar, 5 Maghrib and 6 Isyak.
        double[] trequest = prayers.getDatePrayerTimes2((int)Year,(int)Month,(int)StartDay,GLT,GBT,GMT);

        double JIHour;
        double JIMinute;

        // M: 1 Subuh, 2 Syuruk, 3 Zohor, 4 Asar, 5 Maghrib, 6 Isyak, anything else Imsak
        switch (M){
            case 1: {
                sunAngleTime(GLT, fajr_angle, 0.20833333333333334, JDate, "ccw");

                // Adding half a minute before flooring rounds to the nearest minute: 5.8125 hours
                // (05:48:45) becomes 5.8208, so hour 5 and floor(49.25) = 49 minutes.
                double JITime = trequest[0] + (1.0 / 60.0 / 2.0);
                double JIHourFloor = Math.floor(JITime);
                double JIMinuteFloor = Math.floor((JITime - JIHourFloor) * 60.0);

                // daylight / 60 is int division, so only whole hours are added.
                JIHour = JIHourFloor + (daylight / 60);
                JIMinute = JIMinuteFloor + SubuhOffsetMinute + CalcSubuhOffsetMinute;

                // Offsets can push minutes outside 0 to 59, so whole hours are carried: 58 + 5 =
                // 63 becomes one more hour and 3 minutes.
                while (JIMinute < 0) {
                    JIHour = JIHour - 1.0;
                    JIMinute = JIMinute + 60.0;
                }
                while (JIMinute > 59.9) {
                    JIHour = JIHour + 1.0;
                    JIMinute = JIMinute - 60.0;
                }

                // Hours outside 0 to 23 are set to 0 or 23 rather than wrapped together with their
                // minutes.
                if (JIHour >= 24.0)
                    JIHour = 0.0;
                else
                if (JIHour < 0.0)
                    JIHour = 23.0;

                HourSubuh = JIHour;
                MinuteSubuh = JIMinute;
                JakimSubuh = this.toFormatStr(JIHour, JIMinute,format24hr);
                break;
            }
            case 2: {
                sunAngleTime( GLT, this.riseSetAngle(), 0.25, JDate, "ccw");
                double JITimeSyuruk = trequest[1]+ (1.0/60.0/2.0);
                double JIHourSyuruk = Math.floor(JITimeSyuruk);
                double JIMinutesyuruk = Math.floor((JITimeSyuruk- JIHourSyuruk)*60.0);

                JIHour = JIHourSyuruk + (daylight/60);
                JIMinute = JIMinutesyuruk + SyurukOffsetMinute + CalcSyurukOffsetMinute;

                while( JIMinute< 0 ){
                    JIHour = JIHour - 1.0;
                    JIMinute= JIMinute + 60.0;
                }
                while( JIMinute> 59.9 ){
                    JIHour= JIHour + 1.0;
                    JIMinute= JIMinute - 60.0;
                }

                if ( JIHour>= 24.0 )
                    JIHour= 0.0;
                else
                if ( JIHour < 0.0 )
                    JIHour= 23.0;

                HourSyuruk = JIHour;
                MinuteSyuruk = JIMinute;

                JakimSyuruk = this.toFormatStr(JIHour, JIMinute,format24hr);
                break;
            }
            case 3: {
                midDay(JDate, 0.5);
                double JIHournoon = trequest[2]+ (1.0/60.0/2.0);
                double JIHournoon2 = Math.floor(JIHournoon);
                double JIMinutenoon = Math.floor((JIHournoon-JIHournoon2)*60.0);
                JIHour = JIHournoon2 + (daylight/60);

                Calendar CInfo = Calendar.getInstance();
                CInfo.add(Calendar.SECOND, offset_second);

                // The Friday check reads the real clock shifted by offset_second, not the date
                // being computed, unless simulate_jummaat forces it.
                int careday = CInfo.get(Calendar.DAY_OF_WEEK);
                if ( (careday == Calendar.FRIDAY)||(simulate_jummaat) ) {
                    JIMinute = JIMinutenoon + JummahOffsetMinute + CalcZohorOffsetMinute;
                }
                else{
                    JIMinute = JIMinutenoon + ZohorOffsetMinute + CalcZohorOffsetMinute;
                }
                while( JIMinute< 0 ){
                    JIHour = JIHour - 1.0;
                    JIMinute= JIMinute + 60.0;
                }
                while( JIMinute> 59.9 ){
                    JIHour= JIHour + 1.0;
                    JIMinute= JIMinute - 60.0;
                }

                if ( JIHour>= 24.0 )
                    JIHour= 0.0;
                else
                if ( JIHour < 0.0 )
                    JIHour= 23.0;

                HourZohor = JIHour;
                MinuteZohor = JIMinute;
                JakimZohor = this.toFormatStr(JIHour, JIMinute,format24hr);
                break;
            }
            case 4: {
                asrTime(JDate,this.Juristic,0.5416666666666666,GLT);
                double JITimeAsr = trequest[3]+ (1.0/60.0/2.0);
                double JIHourasr = Math.floor(JITimeAsr);
                double JIMinute_asr = Math.floor((JITimeAsr- JIHourasr)*60.0);

                JIHour = JIHourasr + (daylight/60);
                JIMinute = JIMinute_asr + AsarOffsetMinute + CalcAsarOffsetMinute;

                while( JIMinute< 0 ){
                    JIHour = JIHour - 1.0;
                    JIMinute= JIMinute + 60.0;
                }
                while( JIMinute> 59.9 ){
                    JIHour= JIHour + 1.0;
                    JIMinute= JIMinute - 60.0;
                }

                if ( JIHour>= 24.0 )
                    JIHour= 0.0;
                else
                if ( JIHour < 0.0 )
                    JIHour= 23.0;

                HourAsar = JIHour;
                MinuteAsar = JIMinute;
                JakimAsar = this.toFormatStr(JIHour, JIMinute,format24hr);
                break;
            }
            case 5: {
                sunAngleTime(GLT, riseSetAngle(), 0.75, JDate, "www");
                double JIHourmaghrib = trequest[5]+ (1.0/60.0/2.0);
                double JIHour_maghrib = Math.floor(JIHourmaghrib);
                double JIMinute_maghrib = Math.floor((JIHourmaghrib- JIHour_maghrib)*60.0);

                JIHour = JIHour_maghrib + (daylight/60);
                JIMinute = JIMinute_maghrib + MaghribOffsetMinute + CalcMaghribOffsetMinute;

                while( JIMinute< 0 ){
                    JIHour = JIHour - 1.0;
                    JIMinute= JIMinute + 60.0;
                }
                while( JIMinute> 59.9 ){
                    JIHour= JIHour + 1.0;
                    JIMinute= JIMinute - 60.0;
                }

                if ( JIHour>= 24.0 )
                    JIHour= 0.0;
                else
                if ( JIHour < 0.0 )
                    JIHour= 23.0;

                HourMaghrib = JIHour;
                MinuteMaghrib = JIMinute;
                JakimMaghrib = this.toFormatStr(JIHour, JIMinute,format24hr);
                break;
            }
            case 6: {
                if (world_method==4)
                    sunAngleTime(GLT, riseSetAngle(), 0.75, JDate, "www");
                else
                    sunAngleTime(GLT, isha_angle, 0.75, JDate, "www");
                double JITimeIsyak = trequest[6]+ (1.0/60.0/2.0);
                double JIHour_isyak = Math.floor(JITimeIsyak);
                // Isyak carries minutes into the hour before daylight is added, while the other
                // cases add daylight first; the 0 to 23 clamp comes after both.
                JIMinute = Math.floor((JITimeIsyak- JIHour_isyak)*60.0) + IsyakOffsetMinute + CalcIsyakOffsetMinute;

                while( JIMinute< 0 ){
                    JIHour_isyak = JIHour_isyak - 1.0;
                    JIMinute= JIMinute + 60.0;
                }
                while( JIMinute> 59.9 ){
                    JIHour_isyak= JIHour_isyak + 1.0;
                    JIMinute= JIMinute - 60.0;
                }

                JIHour = JIHour_isyak + (daylight/60);
                if ( JIHour>= 24.0 )
                    JIHour= 0.0;
                else
                if ( JIHour < 0.0 )
                    JIHour= 23.0;
                HourIsyak = JIHour;
                MinuteIsyak = JIMinute;
                JakimIsyak = this.toFormatStr(JIHour, JIMinute,format24hr);
                break;
            }
            default: {
                sunAngleTime(GLT,fajr_angle,0.20833333333333334,JDate,"ccw");
                // Imsak is ten minutes before Subuh
                double JITime_1 = trequest[0] - (10.0/60.0) + (1.0/60.0/2.0);
                // The ten minutes are taken off before rounding, and Imsak then takes the Subuh
                // offsets.
                double JIHourImsak = Math.floor(JITime_1);
                double JIMinuteImsak = Math.floor((JITime_1- JIHourImsak)*60.0);

                JIHour = JIHourImsak + (daylight/60);
                JIMinute = JIMinuteImsak + SubuhOffsetMinute + CalcSubuhOffsetMinute;

                while( JIMinute< 0 ){
                    JIHour = JIHour - 1.0;
                    JIMinute= JIMinute + 60.0;
                }
                while( JIMinute> 59.9 ){
                    JIHour= JIHour + 1.0;
                    JIMinute= JIMinute - 60.0;
                }

                if ( JIHour>= 24.0 )
                    JIHour= 0.0;
                else
                if ( JIHour < 0.0 )
                    JIHour= 23.0;

                HourImsak = JIHour;
                MinuteImsak = JIMinute;
                JakimImsak = this.toFormatStr(JIHour, JIMinute,format24hr);
                break;
            }
        }
        // Seconds since midnight from whichever case ran, so 05:49 gives 20940.
        return (JIHour*60.0*60.0) + (JIMinute*60.0);
    }

    /**
     * Loads the stored times for the date in Year, Month and ADay and the current zone into the
     * Jakim strings. They are cleared first, so a missing row or column leaves an empty string
     * that GetSolatTime treats as absent.
     */
    private void getSolatTimesFromDb() {
        int Year_temp = (int) Year;
        int Month_temp = (int) Month;
        int ADay_temp = (int) ADay;

        String str_month = String.valueOf(Month_temp);
        if (str_month.length() < 2)
            str_month = "0" + str_month;

        String str_day = String.valueOf(ADay_temp);
        if (str_day.length() < 2)
            str_day = "0" + str_day;

        // Query date as yyyy-MM-dd with zero-padded month and day, the same form reloadOffset's
        // row-count check uses.
        String solat_reload = String.valueOf(Year_temp) + "-" + str_month + "-" + str_day;

        DatabaseHandler db = BravivexApplication.getHelper(mContext);
        String code;
        // AssignCode, when set, wins over the preference code.
        if (AssignCode.length()==0) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
            if (prefs.getBoolean("AUTOLOCATION", true))
                code = prefs.getString("LOC_CODE", "");
            else
                code = prefs.getString("CODE", "");
        }
        else
            code = AssignCode;

        JakimImsak = "";
        JakimSubuh = "";
        JakimSyuruk = "";
        JakimZohor = "";
        JakimAsar = "";
        JakimMaghrib = "";
        JakimIsyak = "";

        if (code.length()>0) {

            Cursor cursor = db.CheckIsDataExist(db.getReadableDB(), code, solat_reload);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String jakim_time;
                    int index = cursor.getColumnIndex("ws_imsak");
                    if (index >= 0) {
                        jakim_time = cursor.getString(index);
                        if (jakim_time != null) {
                            if (!jakim_time.equals("null")) {
                                JakimImsak = jakim_time;
                                // Pads a one-digit hour, so 5:48 becomes 05:48 and GetSolatTime
                                // can read the hour from the first two characters and the minutes
                                // from index 3.
                                if (JakimImsak.length()<5)
                                    JakimImsak = "0"+JakimImsak;
                            }
                        }
                    }
                    index = cursor.getColumnIndex("ws_subuh");
                    if (index >= 0) {
                        jakim_time = cursor.getString(index);
                        if (jakim_time != null) {
                            if (!jakim_time.equals("null")) {
                                JakimSubuh = jakim_time;
                                if (JakimSubuh.length()<5)
                                   JakimSubuh = "0" + JakimSubuh;
                            }
                        }
                    }
                    index = cursor.getColumnIndex("ws_syuruk");
                    if (index >= 0) {
                        jakim_time = cursor.getString(index);
                        if (jakim_time != null) {
                            if (!jakim_time.equals("null")) {
                                JakimSyuruk = jakim_time;
                                if (JakimSyuruk.length()<5)
                                    JakimSyuruk = "0" + JakimSyuruk;
                            }
                        }
                    }
                    index = cursor.getColumnIndex("ws_zohor");
                    if (index >= 0) {
                        jakim_time = cursor.getString(index);
                        if (jakim_time != null) {
                            if (!jakim_time.equals("null")) {
                                JakimZohor = jakim_time;
                                if (JakimZohor.length()<5)
                                    JakimZohor = "0" + JakimZohor;
                            }
                        }
                    }
                    index = cursor.getColumnIndex("ws_asar");
                    if (index >= 0) {
                        jakim_time = cursor.getString(index);
                        if (jakim_time != null) {
                            if (!jakim_time.equals("null")) {
                                JakimAsar = jakim_time;
                                if (JakimAsar.length()<5)
                                    JakimAsar = "0" + JakimAsar;
                            }
                        }
                    }
                    index = cursor.getColumnIndex("ws_maghrib");
                    if (index >= 0) {
                        jakim_time = cursor.getString(index);
                        if (jakim_time != null) {
                            if (!jakim_time.equals("null")) {
                                JakimMaghrib = jakim_time;
                                if (JakimMaghrib.length()<5)
                                    JakimMaghrib = "0" + JakimMaghrib;
                            }
                        }
                    }
                    index = cursor.getColumnIndex("ws_isyak");
                    if (index >= 0) {
                        jakim_time = cursor.getString(index);
                        if (jakim_time != null) {
                            if (!jakim_time.equals("null")) {
                                JakimIsyak = jakim_time;
                                if (JakimIsyak.length()<5)
                                    JakimIsyak = "0" + JakimIsyak;
                            }
                        }
                    }
                }
                cursor.close();
            }
        }
    }

    /**
     * Returns time M (1 Subuh, 2 Syuruk, 3 Zohor, 4 Asar, 5 Maghrib, 6 Isyak, other Imsak) in
     * seconds since midnight. Sources in order: stored per-day times when use_jakim_time is set
     * and calc_method is 0, then a non-zero calc_method, then coordinate mode, then a method
     * chosen by countrycode.
     */
    public double GetSolatTime(double Year, double Month, double StartDay, double GLT,double GBT,
                               double GMT, double HGT, int M, boolean format24hr){
        if (use_jakim_time&&calc_method==0){
            curr_calc_method = 0;

            // Stored times are parsed once and cached: later calls reuse the Hour and Minute
            // fields without looking at Year, Month and StartDay until reloadOffset clears
            // JakimIsyak or day_cache is set false.
            if (JakimIsyak.length()==0||day_cache==false) {
                if (day_cache==false) Log.d(TAG, "day_cache=false Isyak="+JakimIsyak);
                else{
                    Log.d(TAG, "day_cache=true Isyak="+JakimIsyak);
                }

                // The date fields are set first because getSolatTimesFromDb builds its query date
                // from them.
                if (bgetfromdb) {
                    this.Year = Year;
                    this.Month = Month;
                    this.ADay = StartDay;
                    getSolatTimesFromDb();
                }

                day_cache = true;

                // An Isyak shorter than four characters makes the row unusable; use_jakim_time is
                // switched off and this call falls through to calculation.
                if (JakimIsyak.length()>=4){
                    try{

                        HourIsyak = Float.valueOf(JakimIsyak.substring(0,2));
                        // Stored evening times may be in 12-hour form, so Isyak, Maghrib and Asar
                        // below 12 get 12 added (07:25 becomes 19:25); Zohor uses 11 as the
                        // threshold so 12:xx stays noon and 01:xx becomes 13:xx.
                        if (HourIsyak<12) HourIsyak+=12;
                        MinuteIsyak = Float.valueOf(JakimIsyak.substring(3));

                        // Here daylight is added as a fraction of an hour, so 30 minutes adds 0.5,
                        // while Asar, Syuruk, Subuh and Imsak below use int division and add whole
                        // hours only.
                        HourIsyak+=(double)(daylight/60.0f);
                        MinuteIsyak += IsyakOffsetMinute + CalcIsyakOffsetMinute;

                        while( MinuteIsyak< 0 ){
                            HourIsyak = HourIsyak - 1.0;
                            MinuteIsyak= MinuteIsyak + 60.0;
                        }
                        while( MinuteIsyak> 59.900001525878906 ){
                            HourIsyak= HourIsyak + 1.0;
                            MinuteIsyak= MinuteIsyak - 60.0;
                        }

                        if ( HourIsyak>= 24.0 )
                            HourIsyak= 0.0;
                        else
                        if ( HourIsyak < 0.0 )
                            HourIsyak= 23.0;

                        // The Jakim string is rewritten in display format; a parse failure is
                        // swallowed and leaves the fields from the previous load.
                        JakimIsyak = this.toFormatStr(HourIsyak, MinuteIsyak, format24hr);
                    }
                    catch (Exception e){
                    }
                }
                else{
                    use_jakim_time = false;
                }
                if (JakimMaghrib.length()>=4){
                    try{
                        HourMaghrib = Float.valueOf(JakimMaghrib.substring(0,2));
                        if (HourMaghrib<12) HourMaghrib+=12;
                        MinuteMaghrib = Float.valueOf(JakimMaghrib.substring(3));

                        HourMaghrib+=(double)(daylight/60.0f);
                        MinuteMaghrib += MaghribOffsetMinute + CalcMaghribOffsetMinute;

                        while( MinuteMaghrib< 0 ){

                            HourMaghrib = HourMaghrib - 1.0;
                            MinuteMaghrib= MinuteMaghrib + 60.0;
                        }
                        while( MinuteMaghrib> 59.900001525878906 ){
                            HourMaghrib= HourMaghrib + 1.0;
                            MinuteMaghrib= MinuteMaghrib - 60.0;
                        }

                        if ( HourMaghrib>= 24.0 )
                            HourMaghrib= 0.0;
                        else
                        if ( HourMaghrib < 0.0 )
                            HourMaghrib= 23.0;

                        JakimMaghrib = this.toFormatStr(HourMaghrib, MinuteMaghrib, format24hr);
                    }
                    catch (Exception e){
                    }
                }

                if (JakimAsar.length()>=4){
                    try{
                        HourAsar = Double.valueOf(JakimAsar.substring(0,2));
                        if (HourAsar<12) HourAsar += 12.0;
                        MinuteAsar = Double.valueOf(JakimAsar.substring(3));

                        HourAsar+=(daylight/60);
                        MinuteAsar += AsarOffsetMinute + CalcAsarOffsetMinute;

                        while( MinuteAsar< 0 ){
                            HourAsar = HourAsar - 1.0;
                            MinuteAsar= MinuteAsar + 60.0;
                        }
                        while( MinuteAsar> 59.9 ){
                            HourAsar= HourAsar + 1.0;
                            MinuteAsar= MinuteAsar - 60.0;
                        }

                        if ( HourAsar>= 24.0 )
                            HourAsar= 0.0;
                        else
                        if ( HourAsar < 0.0 )
                            HourAsar= 23.0;

                        JakimAsar = this.toFormatStr(HourAsar, MinuteAsar, format24hr);
                    }
                    catch (Exception e){
                    }
                }

                if (JakimZohor.length()>=4){
                    try{
                        HourZohor = Float.valueOf(JakimZohor.substring(0,2));
                        if (HourZohor<11) HourZohor+=12;
                        MinuteZohor = Float.valueOf(JakimZohor.substring(3));

                        HourZohor+=(double)(daylight/60.0f);
                        MinuteZohor += ZohorOffsetMinute + CalcZohorOffsetMinute;

                        while( MinuteZohor< 0 ){
                            HourZohor = HourZohor - 1.0;
                            MinuteZohor= MinuteZohor + 60.0;
                        }
                        while( MinuteZohor> 59.9 ){
                            HourZohor= HourZohor + 1.0;
                            MinuteZohor= MinuteZohor - 60.0;
                        }

                        if ( HourZohor>= 24.0 )
                            HourZohor= 0.0;
                        else
                        if ( HourZohor < 0.0 )
                            HourZohor= 23.0;

                        JakimZohor = this.toFormatStr(HourZohor, MinuteZohor, format24hr);
                    }
                    catch(Exception e){
                    }
                }

                if (JakimSyuruk.length()>=4){
                    try{
                        // Syuruk, Subuh and Imsak are taken as morning hours without the 12-hour
                        // correction.
                        HourSyuruk = Float.valueOf(JakimSyuruk.substring(0,2));
                        MinuteSyuruk = Float.valueOf(JakimSyuruk.substring(3));

                        HourSyuruk+=(daylight/60);
                        MinuteSyuruk += SyurukOffsetMinute + CalcSyurukOffsetMinute;

                        while( MinuteSyuruk< 0 ){
                            HourSyuruk = HourSyuruk - 1.0;
                            MinuteSyuruk= MinuteSyuruk + 60.0;
                        }
                        while( MinuteSyuruk> 59.900001525878906 ){
                            HourSyuruk= HourSyuruk + 1.0;
                            MinuteSyuruk= MinuteSyuruk - 60.0;
                        }

                        if ( HourSyuruk>= 24.0 )
                            HourSyuruk= 0.0;
                        else
                        if ( HourSyuruk < 0.0 )
                            HourSyuruk= 23.0;

                        JakimSyuruk = this.toFormatStr(HourSyuruk, MinuteSyuruk, format24hr);
                    }
                    catch (Exception e){
                    }
                }

                if (JakimSubuh.length()>=4){
                    try{
                        HourSubuh = Float.valueOf(JakimSubuh.substring(0,2));
                        MinuteSubuh = Float.valueOf(JakimSubuh.substring(3));
                        HourSubuh+=(daylight/60);
                        MinuteSubuh += SubuhOffsetMinute + CalcSubuhOffsetMinute;

                        while( MinuteSubuh< 0 ){
                            HourSubuh = HourSubuh - 1.0;
                            MinuteSubuh= MinuteSubuh + 60.0;
                        }
                        while( MinuteSubuh> 59.9 ){
                            HourSubuh= HourSubuh + 1.0;
                            MinuteSubuh= MinuteSubuh - 60.0;
                        }

                        if ( HourSubuh>= 24.0 )
                            HourSubuh= 0.0;
                        else
                        if ( HourSubuh < 0.0 )
                            HourSubuh= 23.0;

                        JakimSubuh = this.toFormatStr(HourSubuh, MinuteSubuh, format24hr);
                    }
                    catch (Exception e){
                    }
                }

                if (JakimImsak.length()>=4){
                    try{
                        HourImsak = Float.valueOf(JakimImsak.substring(0,2));
                        MinuteImsak = Float.valueOf(JakimImsak.substring(3));
                        HourImsak+=(daylight/60);
                        // Imsak takes the Subuh offsets.
                        MinuteImsak += SubuhOffsetMinute + CalcSubuhOffsetMinute;

                        while( MinuteImsak< 0 ){
                            HourImsak = HourImsak - 1.0;
                            MinuteImsak= MinuteImsak + 60.0;
                        }
                        while( MinuteImsak> 59.900001525878906 ){
                            HourImsak= HourImsak + 1.0;
                            MinuteImsak= MinuteImsak - 60.0;
                        }

                        if ( HourImsak>= 24.0 )
                            HourImsak= 0.0;
                        else
                        if ( HourImsak < 0.0 )
                            HourImsak= 23.0;
                        JakimImsak = this.toFormatStr(HourImsak, MinuteImsak, format24hr);
                    }
                    catch (Exception e){
                    }
                }
            }

            double hInt;
            double mInt;

            // M: 1 Subuh, 2 Syuruk, 3 Zohor, 4 Asar, 5 Maghrib, 6 Isyak, anything else Imsak
            if (M==6){
                hInt = HourIsyak;
                mInt = MinuteIsyak;
            }
            else
            if (M==5){
                hInt = HourMaghrib;
                mInt = MinuteMaghrib;
            }
            else
            if (M==4){
                hInt = HourAsar;
                mInt = MinuteAsar;
            }
            else
            if (M==3){
                hInt = HourZohor;
                mInt = MinuteZohor;
            }
            else
            if (M==2){
                hInt = HourSyuruk;
                mInt = MinuteSyuruk;
            }
            else
            if (M==1){
                hInt = HourSubuh;
                mInt = MinuteSubuh;
            }
            else{
                hInt = HourImsak;
                mInt = MinuteImsak;
            }
            // If the Isyak check above turned stored times off, fall through to calculation.
            if (use_jakim_time){
                return (hInt*60.0*60.0) + (mInt*60.0);
            }
        }
        // A non-zero calc_method overrides coordinate mode and the country default.
        if (this.calc_method!=0){
            return GetSolatTimeWorldMethod(calc_method, Year, Month, StartDay, GLT, GBT, GMT, HGT, M,format24hr);
        }
        if (svr_calc_latlng){
            // Zone values replace the passed coordinates and offset unless they still hold their
            // not-set markers 0.0 and 24.0.
            double lat = zone_lat != 0.0 ? zone_lat : GLT;
            double lng = zone_lng != 0.0 ? zone_lng : GBT;
            double user_gmt = zone_gmt != 24.0 ? zone_gmt : GMT;

            return GetSolatTimeWorldMethod(auto_calc_method, Year, Month, StartDay, lat, lng, user_gmt, HGT, M,format24hr);
        }
        // Method numbers refer to the switch in GetSolatTimeWorldMethod: MY and BN use 3, ID 1,
        // US, CA and UK 2, BD, IN and PK 5, SA 4, and any other code 1.
        if (countrycode.equals("MY"))
            return GetSolatTimeWorldMethod(3, Year, Month, StartDay, GLT, GBT, GMT, HGT, M, format24hr);
        else if (countrycode.equals("BN"))
            return GetSolatTimeWorldMethod(3, Year, Month, StartDay, GLT, GBT, GMT, HGT, M, format24hr);
        else if (countrycode.equals("ID"))
            return GetSolatTimeWorldMethod(1, Year, Month, StartDay, GLT, GBT, GMT, HGT, M, format24hr);
        else if (countrycode.equals("US"))
            return GetSolatTimeWorldMethod(2, Year, Month, StartDay, GLT, GBT, GMT, HGT, M, format24hr);
        else if (countrycode.equals("CA"))
            return GetSolatTimeWorldMethod(2, Year, Month, StartDay, GLT, GBT, GMT, HGT, M, format24hr);
        else if (countrycode.equals("UK"))
            return GetSolatTimeWorldMethod(2, Year, Month, StartDay, GLT, GBT, GMT, HGT, M, format24hr);
        else if (countrycode.equals("BD"))
            return GetSolatTimeWorldMethod(5, Year, Month, StartDay, GLT, GBT, GMT, HGT, M, format24hr);
        else if (countrycode.equals("IN"))
            return GetSolatTimeWorldMethod(5, Year, Month, StartDay, GLT, GBT, GMT, HGT, M, format24hr);
        else if (countrycode.equals("PK"))
            return GetSolatTimeWorldMethod(5, Year, Month, StartDay, GLT, GBT, GMT, HGT, M, format24hr);
        else if (countrycode.equals("SA"))
            return GetSolatTimeWorldMethod(4, Year, Month, StartDay, GLT, GBT, GMT, HGT, M, format24hr);
        else
            return GetSolatTimeWorldMethod(1, Year, Month, StartDay, GLT, GBT, GMT, HGT, M, format24hr);
    }

    // degrees to radians
    double dtr(double Input){return Input * Math.PI / 180.0;}

    // radians to degrees
    double rtd(double Input){return Input * 180.0 / Math.PI;}

}
