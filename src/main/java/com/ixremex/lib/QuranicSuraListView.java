/*
 * Shows a scrolling list of suras with one row per entry of a cached JSON sura list, and keeps
 * each row's download, play, sound and bookmark state in step with files on disk and rows in two
 * local databases. Server requests 154, 156 and 159 fetch the sura list, the language list and the
 * per-reciter voice sizes; onPreAction caches the responses as metadata, and InsertItems passes
 * each 159 entry to update_sura_voice_status. Rows are built in pages of 20 by load_sura, and
 * end_index records where the next page starts. Each row view carries its sura JSON as its tag,
 * and every update method finds its row by that tag's suraID or fileid. Download progress methods
 * share the downloading_voice flag, so only one download is started from the list at a time.
 */
package com.ixremex.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.MyScrollView;
import com.bravivex.lib.QuranDBHandler;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.baseScroller;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuranicSuraListView extends baseScroller {
    /**
     * Path segment placed between nearby_svr and "/sc_functions.php" in every URL built by getUrl.
     */
    protected String site="apps";

    /**
     * Set by the constructor when the cached language list and its stored count disagree or the
     * count is missing; load_sura clears it and requests function 156 once.
     */
    public boolean reload_lang = false;
    /**
     * Set while a download runs and cleared by update_view_stop; the download button handler
     * refuses to start another download while it is true.
     */
    public boolean downloading_voice=false;
    /**
     * Reciter folder name under "adzans/", also the key for the cached voice sizes and the voice
     * sent with function 159; the constructor replaces it with the stored default.
     */
    public String  reciter="alafasy";
    public View downloadView=null;
    /**
     * Translation DatabaseID counted by is_exist and deleted by clear_translation_data; most
     * methods reload it from the "lang_use" metadata before use.
     */
    public int lang_use=200;
    /**
     * suraID of the last row whose body was tapped, recorded just before QuranicActivity is
     * started.
     */
    public int activeSura=0;
    /**
     * Row view whose number badge was tapped last; the action dialog sends it with messages 801 to
     * 803.
     */
    public View selectedview =null;
    /**
     * Index in the sura list just past the last row inserted, so the next load_sura page continues
     * there.
     */
    public int end_index=0;

    /**
     * suraID whose sound button gets the yellow icon; defaults to 1 when no stored value exists.
     */
    public int auto_voice_sura=0;

    protected String nearby_svr;
    public QuranDBHandler mQuranDB;
    public DatabaseHandler mOpenHelper;

    /**
     * Labels of the action dialog; their positions 0, 1 and 2 map to messages 801, 802 and 803.
     */
    final private String[] items;
    final private ArrayAdapter<String> adapter;
    private AlertDialog.Builder builder;
    /**
     * Built once in the constructor and shown again each time a number badge is tapped.
     */
    public AlertDialog dialog1;

    /**
     * Reads the stored language choice and default reciter, checks or seeds the cached language
     * list, and builds the action dialog. The view passed in must contain fragment_scroll_id and
     * big_frame, which the base class receives as its scroller and row container.
     */
    public QuranicSuraListView(final Context act, View mMainView, String userid, String nearby_svr) {
        super(act, mMainView, (MyScrollView) mMainView.findViewById(R.id.fragment_scroll_id),
                (LinearLayout) mMainView.findViewById(R.id.big_frame), userid, "id", true, true, true);

        top_scroll=false;
        limit_bot_count=0;
        this.init_cmd=0;
        this.nearby_svr = nearby_svr;
        this.mQuranDB = BravivexApplication.getQuranDB(act);
        this.mOpenHelper = BravivexApplication.getHelper(act);

        // auto_voice_sura must be known before rows are updated, because update_sura_voice_status
        // compares every row against it.
        load_auto_voice_location();
        // An empty stored value keeps the default lang_use of 200.
        String temp=this.mOpenHelper.get_meta_data("quranic","lang_use");
        if (temp.length()>0) {
            lang_use=Integer.valueOf(temp);
        }
        this.reciter="alafasy";
        // The three-argument getter supplies "alafasy" when no default voice is stored, so the
        // assignment above only matters if this call fails.
        this.reciter=this.mOpenHelper.get_meta_data("quranic","def_voice","alafasy");

        // The language list lives in the Quran database, while lang_use and the reciter come from
        // the other helper.
        temp=this.mQuranDB.get_meta_data("quranic","lang");

        if (temp.length()>0) {
            JSONArray josv;
            try {
                josv = new JSONArray(temp);
                Log.d("quranic", josv.toString());
                // lang_count is written only by onPreAction for function 156, so a list seeded
                // below has no count. For example, after the first run saves the seeded
                // three-entry list, the next construction finds the list but an empty count and
                // sets reload_lang.
                temp = this.mQuranDB.get_meta_data("quranic", "lang_count");
                if (temp.length() > 0) {
                    if (Integer.valueOf(temp) != josv.length()) {
                        this.reload_lang = true;
                    }
                } else {
                    this.reload_lang = true;
                }
            } catch (JSONException ee) {
            }
        } else {
            // With no cached language list, a fixed three-entry list of meta_key and meta_value
            // pairs is saved so the list is never empty before the server replies.
            JSONArray josv = new JSONArray();
            JSONObject jsob = new JSONObject();
            try {
                jsob.put("meta_key", "Indonesia");
                jsob.put("meta_value", "68");
            } catch (JSONException e) {
            }
            josv.put(jsob);
            jsob = new JSONObject();
            try {
                jsob.put("meta_key", "Malay");
                jsob.put("meta_value", "26");
            } catch (JSONException e) {
            }
            josv.put(jsob);
            jsob = new JSONObject();
            try {
                jsob.put("meta_key", "English");
                jsob.put("meta_value", "200");
            } catch (JSONException e) {
            }
            josv.put(jsob);

            Log.d("array", josv.toString());
            // lang_count is left unwritten here, which makes a later construction request the real
            // list through function 156.
            this.mQuranDB.save_meta_data("quranic", "lang", josv.toString());
        }

        // Item order matters: the click handler below maps positions 0, 1 and 2 to messages 801,
        // 802 and 803.
        items = new String[] {"Clear - Voice data", "Clear - Translation Data", "Download - Sahih Internation Voice" };
        adapter = new ArrayAdapter<String>(act, android.R.layout.select_dialog_item, items);

        builder = new AlertDialog.Builder(act);
        builder.setTitle("Action");
        // The dialog closes before the message is sent, and the row passed along is whatever
        // selectedview held when the badge was tapped.
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
                if(item==0) {
                    send_message(801, selectedview, null);
                } else if (item==1) {
                    send_message(802, selectedview, null);
                } else if (item==2) {
                    send_message(803, selectedview, null);
                }
            }
        });
        this.dialog1 = builder.create();
    }
    /**
     * The first load may start only when no first load has finished, none is running and a user id
     * is present.
     */
    protected boolean firstload_cond() {
        return (!bfirst_loaded && !bloading && userid!=null);
    }
    /**
     * Loads the next page of up to 20 rows from the cached sura list, starting at end_index; with
     * no cached list it only shows the bottom view.
     */
    @Override
    protected void onReachBottom(int func) {
        if (BottomView!=null) {
            BottomView.setVisibility(View.VISIBLE);
        }
        String list=this.mQuranDB.get_meta_data("quranic","sura_list");
        if (list.length()>0)
            load_sura(list,this.end_index,20);
    }
    /**
     * Reads the stored sura for automatic whole-chapter reading, falling back to 1 when nothing is
     * stored.
     */
    public void load_auto_voice_location() {
        this.auto_voice_sura=1;
        String temp=this.mOpenHelper.get_meta_data("read_whole_chapter","sura");
        if (temp.length()>0)
              this.auto_voice_sura=Integer.valueOf(temp);
    }
    /**
     * Inserts up to limit rows from the JSON array text list, starting at index idx, then picks
     * one follow-up: a language reload, a fetch of voice sizes, or applying the cached sizes to
     * the rows. For example, idx 0 and limit 20 on a 114-entry list insert entries 0 to 19 and
     * leave end_index at 20; a list that fails to parse inserts nothing.
     */
    public void load_sura(String list, int idx, int limit) {
        JSONArray job=null;
        // cached voice size data of the current reciter
        JSONArray jos=null;
        int j=0;
        boolean no_voice_data=false;
        try {
            job = new JSONArray(list);
            // The cached voice sizes for the current reciter decide which branch runs; both
            // branches insert rows the same way, and only the empty-cache branch sets
            // no_voice_data.
            String temps=this.mQuranDB.get_meta_data("quranic_size",this.reciter);
            if (temps.length()>0)  {
                jos=new JSONArray(temps);
                // j counts inserted entries and i walks the list, so the loop stops after limit
                // entries or at the end of the list, whichever comes first.
                for (int i=idx;i < job.length(); i++) {
                    View moreView = InsertLayer(154, job.getJSONObject(i));
                    if (moreView!=null) {
                        // When a bottom view exists, new rows go just before the last child so
                        // that child stays at the end of the container.
                        if (this.BottomView!=null) {
                            if (this.rl.getChildCount()>0)
                                this.rl.addView(moreView, this.rl.getChildCount()-1);
                            else
                                this.rl.addView(moreView, this.rl.getChildCount());
                        } else {
                            this.rl.addView(moreView, this.rl.getChildCount());
                        }

                    }
                    j++;
                    // Updated on every pass, so end_index is correct even when the loop stops
                    // early at the limit.
                    this.end_index=i+1;
                    if (j>=limit)
                        break;
                }
            } else {
                // No cached sizes for this reciter, so after inserting the rows the sizes are
                // requested from the server with function 159.
                no_voice_data=true;
                for (int i=idx;i < job.length(); i++) {
                    View moreView = InsertLayer(154, job.getJSONObject(i));
                    if (moreView!=null) {
                        if (this.BottomView!=null) {
                            if (this.rl.getChildCount()>0)
                                this.rl.addView(moreView, this.rl.getChildCount()-1);
                            else
                                this.rl.addView(moreView, this.rl.getChildCount());
                        } else {
                            this.rl.addView(moreView, this.rl.getChildCount());
                        }
                    }
                    j++;
                    this.end_index=i+1;
                    if (j>=limit)
                        break;
                }
            }
        } catch (JSONException e) {
        }
       // The title view is hidden once any page has loaded.
       if (TitleView!=null) {
           TitleView.setVisibility(View.GONE);
       }

        // Only one follow-up request is made per call; a pending language reload takes priority
        // over fetching voice sizes.
        if (this.reload_lang) {
            this.reload_lang=false;
            do_svr_action(156, null,null, true);
        }
        else if (no_voice_data) {
            do_svr_action(159,null,null, true);
        }
        else if (jos!=null) {
            Log.d("voice","set");
            // Cached entries are read from position idx to the end of the size array, not only the
            // page just inserted.
            for (int i = idx; i < jos.length(); i++) {
                try {
                    JSONObject jso = jos.getJSONObject(i);
                    // An entry without exist_sahih means the cache lacks that field, so fresh
                    // sizes are requested and the remaining entries are skipped.
                    if (!jso.has("exist_sahih")) {
                        do_svr_action(159,null,null, true);
                        return;
                    }
                    Log.d("voice","sura:"+jso.optString("suraID"));
                    update_sura_voice_status(jso);
                } catch (JSONException e1) {
                }
            }
        }

    }

    /**
     * Deletes the current reciter's voice file and the en_sahih file for one sura, then refreshes
     * that row through update_view_stop.
     */
    public void clear_voice_data(int SuraID) {
        String temp=this.mOpenHelper.get_meta_data("quranic","lang_use");
        if (temp.length()>0)
            lang_use=Integer.valueOf(temp);

        // The file name is the sura number padded to three digits, for example 7 gives "007.zip";
        // update_view_stop finds the row only when its fileid equals this name.
        String extra_files=String.format("%03d.zip", SuraID);
        // clear the reciter's voice file
        File adFolder= BravivexApplication.get_external_path();
        File file=new File(adFolder,"adzans/"+this.reciter+"/"+extra_files);
        if(file.exists())
            file.delete();
        // clear translation from sahih
        file=new File(adFolder,"adzans/en_sahih/"+extra_files);
        if(file.exists())
            file.delete();
        // show download icon
        update_view_stop(extra_files);

    }
    /**
     * Deletes the current language's verse rows for one sura and refreshes the row so the download
     * button comes back.
     */
    public void clear_translation_data(int SuraID) {
        String temp=this.mOpenHelper.get_meta_data("quranic","lang_use");
        if (temp.length()>0)
            this.lang_use=Integer.valueOf(temp);

        String extra_files=String.format("%03d.zip", SuraID);
        // lang_use is reloaded just above, so the rows removed belong to the language selected
        // now, not the one current when the list was built.
        this.mQuranDB.getWritableDB().execSQL("Delete from quran where DatabaseID='"+ this.lang_use + "' and SuraID='"+ SuraID + "'");
        // show download icon
        update_view_stop(extra_files);
    }
    /**
     * Counts meta_data rows for this sura whose meta_value is exactly "1"; the row's green
     * bookmark shows only when the count is above 0.
     */
    protected int count_marker(int SuraID) {
        int total=0;
        Cursor cursor = this.mOpenHelper.getReadableDB().rawQuery("Select * from meta_data where meta_id='"+SuraID+ "' order by meta_key", null);
        // count the markers set to "1"
        if (cursor.moveToFirst()) { do {
            int index6 = cursor.getColumnIndex("meta_value");
            if (index6>=0) {
                String meta_value=cursor.getString(index6);
                if (meta_value.equals("1"))	total++;
            }
        } while (cursor.moveToNext());
        }
        cursor.close();
        return total;
    }
    /**
     * Returns how many verse rows exist for the given DatabaseID and sura, or 0 when there are
     * none.
     */
    public int is_exist(int lang_id,int SuraID) {
        int c=0;
        String selectQuery="Select count(VerseID) as total from quran where DatabaseID='"+lang_id+"' and SuraID='"+ SuraID + "'";
        Cursor cur = this.mQuranDB.getReadableDB().rawQuery(selectQuery,null);
        // count() always yields one row, so c stays 0 only when that row has no rows to count.
        if (cur.moveToFirst()) { int index6=cur.getColumnIndex("total");
            if (index6>=0) c=cur.getInt(index6);
        }

        cur.close();
        return c;
    }
    /**
     * Recomputes the download, play, sound, badge, background and bookmark state of the row whose
     * tagged suraID matches SuraID.
     */
    public void update_sura(int SuraID) {
        String temp=this.mOpenHelper.get_meta_data("quranic","lang_use");
        if (temp.length()>0)
            this.lang_use=Integer.valueOf(temp);

        // Sura download state
        for  (int i=0;i<this.rl.getChildCount();i++) {
            View v=this.rl.getChildAt(i);
            // Every row's tag is set to its sura JSON by InsertLayer; children with a null tag are
            // skipped.
            JSONObject jso=(JSONObject) v.getTag();
            if (jso!=null) {
                if (SuraID==jso.optInt("suraID")) {
                    // adzan location
                    File adFolder= BravivexApplication.get_external_path();
                    File file=new File(adFolder,"adzans/"+this.reciter+"/"+jso.optString("fileid"));
                    boolean exist_voice=file.exists();
                    // When the voice file is missing and targetSdkVersion is 29, move2internal is
                    // called for its path, and the file is checked again below.
                    if (!exist_voice && BravivexApplication.targetSdkVersion==29) {
                        BravivexApplication.move2internal("adzans/" + this.reciter + "/" + jso.optString("fileid"));
                    }
                    // completed_count counts three parts: the voice file, rows under DatabaseID 1
                    // and rows under lang_use. The en_sahih file only changes the badge and is not
                    // counted.
                    int completed_count=0;
                    if (file.exists())  {
                        v.findViewById(R.id.sound_button).setVisibility(View.VISIBLE);
                        completed_count++;
                    }
                    // update exit translation sahih
                    boolean exist_sahih=false;
                    file=new File(adFolder,"adzans/en_sahih/"+jso.optString("fileid"));
                    exist_sahih=file.exists();
                    if (!exist_sahih && BravivexApplication.targetSdkVersion==29) {
                        BravivexApplication.move2internal("adzans/en_sahih/"+jso.optString("fileid"));
                    }

                    // A green badge marks a present en_sahih file, a dark badge an absent one.
                    if (file.exists())
                        v.findViewById(R.id.arabic_text_numeric).setBackgroundResource(R.drawable.light_green);
                    else
                        v.findViewById(R.id.arabic_text_numeric).setBackgroundResource(R.drawable.badge_circle_dark);
                    // The background darkest-to-lightest reflects progress: grey 164 by default,
                    // grey 192 when DatabaseID 1 rows exist, white when lang_use rows exist; the
                    // last matching check wins.
                    LinearLayout ll=(LinearLayout) v.findViewById(R.id.sura_layer);
                    ll.setBackgroundColor(Color.rgb(164,164,164));
                    if (is_exist(1, jso.optInt("suraID"))>0)  { completed_count++; ll.setBackgroundColor(Color.rgb(192,192,192)); }
                    if (is_exist(this.lang_use, jso.optInt("suraID"))>0)  { completed_count++; ll.setBackgroundColor(Color.rgb(255,255,255)); }
                    // Play replaces download only when all three parts are present. For example,
                    // voice file present and DatabaseID 1 rows present but no lang_use rows gives
                    // 2, so download stays visible.
                    if (completed_count>=3)  {
                        v.findViewById(R.id.download_button).setVisibility(View.GONE);
                        v.findViewById(R.id.play_button).setVisibility(View.VISIBLE);
                    } else {
                        v.findViewById(R.id.download_button).setVisibility(View.VISIBLE);
                        v.findViewById(R.id.play_button).setVisibility(View.GONE);
                    }
                    // Bookmark visibility is set in both directions here, unlike InsertLayer which
                    // only hides it.
                    if (count_marker(SuraID)==0)
                        v.findViewById(R.id.bookmark_green).setVisibility(View.GONE);
                    else
                        v.findViewById(R.id.bookmark_green).setVisibility(View.VISIBLE);
                }
            }
        }
    }
    /**
     * Applies the same row update as update_sura to every tagged row, using each row's own suraID.
     */
    public void update_sura_all() {
        String temp=this.mOpenHelper.get_meta_data("quranic","lang_use");
        if (temp.length()>0)
            this.lang_use=Integer.valueOf(temp);

        // Sura download state
        for  (int i=0;i<this.rl.getChildCount();i++) {
            View v=this.rl.getChildAt(i);
            JSONObject jso=(JSONObject) v.getTag();
            if (jso!=null) {
                    // adzan location
                    File adFolder= BravivexApplication.get_external_path();
                    File file=new File(adFolder,"adzans/"+this.reciter+"/"+jso.optString("fileid"));
                    boolean exist_voice=file.exists();
                    if (!exist_voice && BravivexApplication.targetSdkVersion==29) {
                        BravivexApplication.move2internal("adzans/" + this.reciter + "/" + jso.optString("fileid"));
                    }
                    int completed_count=0;
                    if (file.exists())  {
                        v.findViewById(R.id.sound_button).setVisibility(View.VISIBLE);
                        completed_count++;
                    }
                    // update exit translation sahih
                    boolean exist_sahih=false;
                    file=new File(adFolder,"adzans/en_sahih/"+jso.optString("fileid"));
                    exist_sahih=file.exists();
                    // Here move2internal is called for any missing en_sahih file, whatever the
                    // targetSdkVersion.
                    if (!exist_sahih)
                        BravivexApplication.move2internal("adzans/en_sahih/"+jso.optString("fileid"));

                    if (file.exists())
                        v.findViewById(R.id.arabic_text_numeric).setBackgroundResource(R.drawable.light_green);
                    else
                        v.findViewById(R.id.arabic_text_numeric).setBackgroundResource(R.drawable.badge_circle_dark);
                    LinearLayout ll=(LinearLayout) v.findViewById(R.id.sura_layer);
                    ll.setBackgroundColor(Color.rgb(164,164,164));
                    if (is_exist(1, jso.optInt("suraID"))>0)  { completed_count++; ll.setBackgroundColor(Color.rgb(192,192,192)); }
                    if (is_exist(this.lang_use, jso.optInt("suraID"))>0)  { completed_count++; ll.setBackgroundColor(Color.rgb(255,255,255)); }
                    if (completed_count>=3)  {
                        v.findViewById(R.id.download_button).setVisibility(View.GONE);
                        v.findViewById(R.id.play_button).setVisibility(View.VISIBLE);
                    } else {
                        v.findViewById(R.id.download_button).setVisibility(View.VISIBLE);
                        v.findViewById(R.id.play_button).setVisibility(View.GONE);
                    }
                    if (count_marker(jso.optInt("suraID"))==0)
                        v.findViewById(R.id.bookmark_green).setVisibility(View.GONE);
                    else
                        v.findViewById(R.id.bookmark_green).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds one sura row from its JSON: Arabic name, numbered title line, number badge in
     * Arabic-Indic digits, and three click handlers. Buttons start hidden because their state
     * depends on voice sizes and files that are applied later; the row and its sura_layer are
     * tagged with the same JSON object, which all update methods rely on to find the row.
     */
    @Override
    protected View InsertLayer(int function, final JSONObject jso) {
        Typeface arabic;
        View vi = null;

        LayoutInflater li = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        vi = li.inflate(R.layout.sura_item, null);
        // Sound, play, download and progress bar start hidden until update_sura_voice_status or
        // another update sets them from the file state.
        vi.findViewById(R.id.sound_button).setVisibility(View.GONE);
        vi.findViewById(R.id.play_button).setVisibility(View.GONE);
        vi.findViewById(R.id.download_button).setVisibility(View.GONE);
        vi.findViewById(R.id.progress_bar).setVisibility(View.GONE);
        AQuery aq = new AQuery(vi);

        // Both typefaces are loaded from assets for every row built.
        arabic = Typeface.createFromAsset(this.context.getResources().getAssets(), "Fonts/UthmanicHafs1.otf" );
        TextView tv = (TextView) vi.findViewById(R.id.arabic_text);
        tv.setTypeface(arabic);
        arabic = Typeface.createFromAsset(this.context.getResources().getAssets(), "Fonts/PTF75F.ttf" );
        TextView tv1 = (TextView) vi.findViewById(R.id.translation_text);
        tv1.setTypeface(arabic);
        int arg1=jso.optInt("suraID");
        String arabic_text_numeric=String.valueOf(arg1);
        // The array holds the Arabic-Indic digits zero to nine in order, so a digit's index equals
        // its value.
        char[] romen_numeral = { '\u0660', '\u0661', '\u0662', '\u0663', '\u0664', '\u0665', '\u0666', '\u0667', '\u0668', '\u0669'};
        StringBuilder strBuffer = new StringBuilder();
        for (int i=0; i<arabic_text_numeric.length(); i++) {
            char character = arabic_text_numeric.charAt(i);
            if (Character.isDigit(character)){
                // Subtracting 48, the code of '0', gives the digit value; for example suraID 114
                // becomes the three digits one, one, four in Arabic-Indic form.
                strBuffer.append(romen_numeral[(int) character - 48]);
            } else{
                strBuffer.append(character);
            }
        }

        int bookmark_count=count_marker(jso.optInt("suraID"));
        // Rows under DatabaseID 1 give the verse count shown in the title and set the lighter grey
        // background below.
        int total_ayah = is_exist(1, jso.optInt("suraID"));
        try {
            // total_ayah is stored in the shared JSON, so QuranicActivity or other readers of the
            // tag can use it later.
            jso.put("total_ayah", total_ayah);
        } catch (JSONException e) {
        }
        if (bookmark_count==0) {
            vi.findViewById(R.id.bookmark_green).setVisibility(View.GONE);
        }

        String y=jso.optString("arabic_text");
        ((AQuery) aq.id(R.id.arabic_text)).text(y);
        // With verses stored the title is "number. translation (transliteration) [count]", for
        // example suraID 2 with 286 rows ends in "[286]"; with none the bracket is dropped.
        String tr="";
        if (total_ayah>0)
            tr=arg1 + ". " + jso.optString("translation")+ " (" + jso.optString("transliteration") + ") ["+total_ayah +"]";
        else
            tr=arg1 + ". " + jso.optString("translation")+ " (" + jso.optString("transliteration") + ")";

        ((AQuery) aq.id(R.id.translation_text)).text(tr);
        ((AQuery) aq.id(R.id.arabic_text_numeric)).text(strBuffer.toString());

        // The badge is tagged with the whole row, so its click handler can store the row in
        // selectedview before showing the action dialog.
        vi.findViewById(R.id.arabic_text_numeric).setTag(vi);
        vi.findViewById(R.id.arabic_text_numeric).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedview =(View) v.getTag();
                dialog1.show();
            }
        });

        // The play button is tagged with the row view, which is passed as the payload of message
        // 810.
        vi.findViewById(R.id.play_button).setTag(vi);
        vi.findViewById(R.id.play_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send_message(810, 0, v.getTag());
            }
        });

        // This tag is how every update loop identifies the row; it must stay the sura JSON object.
        vi.setTag(jso);
        LinearLayout ll=(LinearLayout) vi.findViewById(R.id.sura_layer);
        ll.setTag(jso);
        // Same background rule as update_sura: grey 164, then grey 192 with DatabaseID 1 rows,
        // then white with lang_use rows.
        ll.setBackgroundColor(Color.rgb(164,164,164));
        if (total_ayah>0)  { ll.setBackgroundColor(Color.rgb(192,192,192)); }
        if (is_exist(this.lang_use, arg1)>0)  { ll.setBackgroundColor(Color.rgb(255,255,255)); }
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject jso1 = (JSONObject) v.getTag();
                // activeSura and the suraID extra come from the captured jso, while the
                // "translation" extra carries the arabic_text of the sura_layer's tag, which is
                // the same object.
                activeSura=jso.optInt("suraID");
                Intent intent = new Intent(context, QuranicActivity.class);
                intent.putExtra("userid", userid);
                intent.putExtra("translation", jso1.optString("arabic_text"));
                intent.putExtra("suraID", jso.optInt("suraID"));
                context.startActivity(intent);
            }
        });

        return vi;
    }


    /**
     * Caches each server response before its rows are handled: the sura list for 154, the language
     * list and its count for 156, and the reciter's voice sizes for 159.
     */
    @Override
    protected void onPreAction(int function, View btnView, JSONArray job) {
        if(function== 154) {
            // save sura list first
            if (job.length()>0)  {
                // The list is saved before the first page loads, so later onReachBottom calls page
                // through the same cached list.
                this.mQuranDB.save_meta_data("quranic","sura_list",job.toString());
                load_sura(job.toString(),this.end_index,20);
            }
        } else if(function== 156) {
            // Saving the count together with the list lets the constructor detect later that the
            // list changed size and set reload_lang.
            this.mQuranDB.save_meta_data("quranic","lang",job.toString());
            this.mQuranDB.save_meta_data("quranic","lang_count",String.valueOf(job.length()));
            Log.d("Save","lang_count:"+String.valueOf(job.length()));
        } else if(function== 159) {
            // An empty size reply is not cached, which leaves the cache empty so the next load
            // requests the sizes again.
            if (job.length()>0) {
                this.mQuranDB.save_meta_data("quranic_size", this.reciter, job.toString());
            }
        }
    }
    /**
     * After the sura list or the language list arrives, requests the voice sizes if none are
     * cached for the current reciter, and hides the title.
     */
    @Override
    protected void onPostAction(int function, final View btnView, boolean err) {
        if(function== 154) {
            if (this.mQuranDB.get_meta_data("quranic_size",this.reciter).length()==0) {
                do_svr_action(159,null,null, true);
            }
            if (TitleView!=null) {
                TitleView.setVisibility(View.GONE);
            }
            // init_cmd goes back to 0, the same value the constructor sets.
            this.init_cmd=0;
        }
        else if(function== 156) {
            if (this.mQuranDB.get_meta_data("quranic_size",this.reciter).length()==0)
                do_svr_action(159,null,null, true);
            if (TitleView!=null) {
                TitleView.setVisibility(View.GONE);
            }
        }

    }
    /**
     * Builds the request for functions 154, 156 and 159, all to the same endpoint; any other
     * function gets a null URL. site is appended straight after nearby_svr, so nearby_svr must
     * already end with any separator it needs.
     */
    protected String getUrl(int function, View btnView) {
        String url=null;
        if(function == 154) {
            // Functions 154 and 156 send the same fixed DatabaseID, suraID and TranslationID
            // values; only function_id and userid differ.
            url = this.nearby_svr+this.site+("/sc_functions.php");
            this.querystr="function_id=" + function+"&userid="+userid+"&DatabaseID=1&suraID=2&TranslationID=200";
            Log.d("get",url+this.querystr);
        }else if(function == 156) {
            url = this.nearby_svr+this.site+("/sc_functions.php");
            this.querystr="function_id=" + function+"&userid="+userid+"&DatabaseID=1&suraID=2&TranslationID=200";
            Log.d("get",url+this.querystr);
        }
        else if (function == 159) {
            url = this.nearby_svr+this.site+("/sc_functions.php");
            // Voice sizes depend on the reciter, so function 159 sends it instead of the fixed
            // parameters.
            this.querystr="function_id=" + function+"&userid="+userid+"&voice="+this.reciter;
            Log.d("get",url+this.querystr);
        }
        // The query string is kept in querystr rather than returned, so it must be read after this
        // call.
        return url;
    }

    /**
     * Applies a progress value to the first row whose fileid equals filename and shows that row's
     * progress bar; downloading_voice is set but not cleared here, which is left to
     * update_view_stop.
     */
    public void update_view(final String filename, final int progress) {
            for  (int i=0;i<this.rl.getChildCount();i++) {
                View v=this.rl.getChildAt(i);
                JSONObject jso=(JSONObject) v.getTag();
                if (jso!=null && jso.optString("fileid").equals(filename)) {
                    try {
                        // Setting the flag on each progress update keeps the download button
                        // blocked even if the download was not started from this list.
                        this.downloading_voice=true;
                        v.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
                        ProgressBar pb=(ProgressBar) v.findViewById(R.id.pbHeaderProgress);
                        pb.setProgress(progress);
                        v.findViewById(R.id.download_button).setVisibility(View.VISIBLE);
                        v.findViewById(R.id.play_button).setVisibility(View.GONE);
                        // adzan location
                        // --- start move to internal storage on sdk 29
                        File adFolder= BravivexApplication.get_external_path();
                        File file=new File(adFolder,"adzans/"+this.reciter+"/"+jso.optString("fileid"));
                        boolean exist_voice=file.exists();
                        if (!exist_voice && BravivexApplication.targetSdkVersion==29) {
                            BravivexApplication.move2internal("adzans/" + this.reciter + "/" + jso.optString("fileid"));
                        }
                        // --- end move to internal storage on sdk 29
                        if (file.exists())  {
                            // Once the voice file exists the sound button appears and the row's
                            // JSON is marked as not downloading; both paths below stop at the
                            // first matching row.
                            v.findViewById(R.id.sound_button).setVisibility(View.VISIBLE);
                            jso.put("downloading",false);
                            break;
                        }
                    } catch (JSONException e) {
                    }
                    break;
                }
            }
    }
    // download stop
    public void update_view_stop(final String dfile) {
        // Runs when a download ends or a file is deleted: recomputes the matching row's sound
        // button, badge, background and buttons from the files and databases, then clears
        // downloading_voice and hides the progress bar so a new download can start.
        for  (int i=0;i<this.rl.getChildCount();i++) {
            View v=this.rl.getChildAt(i);
            JSONObject jso=(JSONObject) v.getTag();
            if (jso!=null && jso.optString("fileid").equals(dfile)) {
                try {
                    // adzan location
                    File adFolder= BravivexApplication.get_external_path();
                    boolean exist_voice=false;
                    File file=new File(adFolder,"adzans/"+this.reciter+"/"+jso.optString("fileid"));
                    if (file.exists())  {
                        exist_voice=true;
                        v.findViewById(R.id.sound_button).setVisibility(View.VISIBLE);
                        jso.put("downloading",false);
                    }
                    file=new File(adFolder,"adzans/en_sahih/"+jso.optString("fileid"));
                    if (file.exists()) {
                        v.findViewById(R.id.arabic_text_numeric).setBackgroundResource(R.drawable.light_green);
                    } else {
                        v.findViewById(R.id.arabic_text_numeric).setBackgroundResource(R.drawable.badge_circle_dark);
                    }

                    // lang_use is reloaded before the count checks so they use the language
                    // selected now.
                    String temp=this.mOpenHelper.get_meta_data("quranic","lang_use");
                    if (temp.length()>0)
                        this.lang_use=Integer.valueOf(temp);

                    v.findViewById(R.id.download_button).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.play_button).setVisibility(View.GONE);
                    int completed_count=0;
                    if (exist_voice) completed_count++;
                    LinearLayout ll=(LinearLayout) v.findViewById(R.id.sura_layer);
                    ll.setBackgroundColor(Color.rgb(164,164,164));

                    if (is_exist(1, jso.optInt("suraID"))>0)  { completed_count++; ll.setBackgroundColor(Color.rgb(192,192,192)); }
                    if (is_exist(this.lang_use, jso.optInt("suraID"))>0)  { completed_count++; ll.setBackgroundColor(Color.rgb(255,255,255)); }
                    if (completed_count>=3)  {
                        v.findViewById(R.id.download_button).setVisibility(View.GONE);
                        v.findViewById(R.id.play_button).setVisibility(View.VISIBLE);
                    } else {
                        v.findViewById(R.id.download_button).setVisibility(View.VISIBLE);
                        v.findViewById(R.id.play_button).setVisibility(View.GONE);
                    }


                    // Cleared only for a row that matched dfile; with no matching row the flag
                    // stays as it was.
                    this.downloading_voice=false;
                    v.findViewById(R.id.progress_bar).setVisibility(View.GONE);

                } catch (JSONException e) {
                }
                break;
            }
        }
    }

    // start download
    public void start_update_view(final String dfile) {
        // Marks a download as running for the row whose fileid equals dfile and resets its
        // progress bar to 0.
        for  (int i=0;i<this.rl.getChildCount();i++) {
            View v=this.rl.getChildAt(i);
            JSONObject jso=(JSONObject) v.getTag();
            if (jso!=null && jso.optString("fileid").equals(dfile)) {
                this.downloading_voice=true;
                v.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
                ProgressBar pb=(ProgressBar) v.findViewById(R.id.pbHeaderProgress);
                pb.setProgress(0);
                break;
            }
        }
    }

    /**
     * Merges one server voice-size entry into the row with the same suraID, creates the reciter
     * and en_sahih folders when missing, recomputes the row's state, and attaches the download
     * handler. The entry's fileid is copied into the row's JSON, and the download, progress and
     * clear methods later find the row by that fileid.
     */
    protected void update_sura_voice_status(final JSONObject jso) {
                for  (int i=0;i<this.rl.getChildCount();i++) {
                    View v=this.rl.getChildAt(i);
                    JSONObject jso1=(JSONObject) v.getTag();
                    if (jso1!=null && jso1.optInt("suraID")==jso.optInt("suraID")) {
                        try {
                            v.findViewById(R.id.download_button).setVisibility(View.VISIBLE);
                            v.findViewById(R.id.play_button).setVisibility(View.GONE);
                            // tsize is the download size later passed to the download service as
                            // total_size.
                            jso1.put("tsize", jso.optLong("size"));
                            //-------- check if sahih internatoinal folder exist-----
                            File sdcard= BravivexApplication.get_external_path();
                            // exist_sahih and size_sahih are copied only when the entry has them;
                            // load_sura treats a cached entry without exist_sahih as stale.
                            if (jso.has("exist_sahih")) {
                                jso1.put("exist_sahih",true);
                                jso1.put("size_sahih",jso.optLong("size_sahih"));
                                // mkdir creates only the last folder, so "adzans" itself must
                                // already exist for this to succeed.
                                File dir = new File(sdcard,"adzans/en_sahih");
                                if(!dir.exists())
                                    dir.mkdir();
                                // check sahih exist in external storage folder for sdk 29 ---- move to internal if it's not exist
                                File file=new File(sdcard,"adzans/en_sahih/"+jso.optString("fileid"));
                                boolean exist_sahih=file.exists();
                                if (!exist_sahih && BravivexApplication.targetSdkVersion==29) {
                                    BravivexApplication.move2internal("adzans/en_sahih/" + jso.optString("fileid"));
                                }
                                if (file.exists())
                                    v.findViewById(R.id.arabic_text_numeric).setBackgroundResource(R.drawable.light_green);
                                else
                                    v.findViewById(R.id.arabic_text_numeric).setBackgroundResource(R.drawable.badge_circle_dark);
                            }
                            //--------end check sahih international--------------
                            jso1.put("fileid", jso.optString("fileid"));
                            // adzan location
                            File dir = new File(sdcard,"adzans/"+this.reciter);
                            // The reciter folder is created even when no voice file exists yet, so
                            // the download has a place to write.
                            if(!dir.exists())
                                dir.mkdir();
                            // --- start move to internal storage on sdk 29
                            File file=new File(sdcard,"adzans/"+this.reciter+"/"+jso.optString("fileid"));
                            boolean exist_voice=file.exists();
                            if (!exist_voice && BravivexApplication.targetSdkVersion==29) {
                                BravivexApplication.move2internal("adzans/" + this.reciter + "/" + jso.optString("fileid"));
                            }
                            Log.d("file",file.getAbsolutePath());
                            // --- end move to internal storage on sdk 29
                            int completed_count=0;
                            if (file.exists())  {
                                v.findViewById(R.id.sound_button).setVisibility(View.VISIBLE);
                                // The sura stored for whole-chapter reading gets the yellow sound
                                // icon; every other downloaded sura gets the normal icon.
                                if (auto_voice_sura==jso1.optInt("suraID"))
                                    v.findViewById(R.id.sound_button).setBackgroundResource(R.mipmap.ic_sound_yellow);
                                else
                                    v.findViewById(R.id.sound_button).setBackgroundResource(R.mipmap.ic_soun_on);
                                completed_count++;
                            }

                            LinearLayout ll=(LinearLayout) v.findViewById(R.id.sura_layer);
                            ll.setBackgroundColor(Color.rgb(164,164,164));
                            if (is_exist(1, jso1.optInt("suraID"))>0)  { completed_count++; ll.setBackgroundColor(Color.rgb(192,192,192)); }
                            if (is_exist(this.lang_use, jso1.optInt("suraID"))>0)  { completed_count++; ll.setBackgroundColor(Color.rgb(255,255,255)); }

                            if (completed_count>=3)  {
                                v.findViewById(R.id.download_button).setVisibility(View.GONE);
                                v.findViewById(R.id.play_button).setVisibility(View.VISIBLE);
                            } else {
                                v.findViewById(R.id.download_button).setVisibility(View.VISIBLE);
                                v.findViewById(R.id.play_button).setVisibility(View.GONE);
                            }
                            // The listener is attached again on each status update; the button is
                            // tagged with the row so the handler can reach the row's JSON.
                            ImageView nbtn=(ImageView) v.findViewById(R.id.download_button);
                            nbtn.setTag(v);
                            nbtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Only one download may run at a time; a second tap while one
                                    // runs shows a message instead.
                                    if (downloading_voice==false) {
                                        downloading_voice=true;
                                        View v1=(View) v.getTag();
                                        JSONObject jso = (JSONObject) v1.getTag();
                                        try {
                                            jso.put("downloading",true);
                                        } catch (JSONException e) {
                                        }

                                        final Intent intent;
                                        // From Android O on, DownloadQuran is used and must be
                                        // started as a foreground service, since plain
                                        // startService is restricted there; older versions use
                                        // DownloadQuranLollipop with startService.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            intent = new Intent(context, DownloadQuran.class);
                                        } else {
                                            intent = new Intent(context, DownloadQuranLollipop.class);
                                        }
                                        intent.putExtra("total_size",jso.optLong("tsize"));
                                        intent.putExtra("voice", reciter);
                                        intent.putExtra("filename", jso.optString("fileid"));
                                        intent.putExtra("suraID", jso.optInt("suraID"));
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            context.startForegroundService(intent);
                                        }  //start download task service
                                        else {
                                            context.startService(intent);
                                        }  //start download task service
                                        // The progress bar is shown at 0 right away; later values
                                        // arrive through update_view.
                                        v1.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
                                        ProgressBar pb=(ProgressBar) v1.findViewById(R.id.pbHeaderProgress);
                                        pb.setProgress(0);
                                    } else {
                                        showMsg("Downloading in progress...");
                                    }
                                }
                            });
                        } catch (JSONException e) {
                        }
                        break;
                    }
                }

    }

    //-- load voice data that attach to item.
    @Override
    protected void InsertItems(int act_cmd, final View btnView, final JSONArray job, final int i) {
        // Handles one item i of a server response: for 156 each language entry is only logged,
        // since onPreAction already cached the list.
        if (act_cmd == 156) {
            try {
                JSONObject jso=job.getJSONObject(i);
                Log.d("lang","meta_key:"+jso.optString("meta_key")+" meta_value:"+ jso.optString("meta_value"));

            } catch (JSONException e) {
            }
        }
        else if (act_cmd== 159) {
            try {
                JSONObject jso=job.getJSONObject(i);
                // Each 159 entry updates only the row with the same suraID; entries for rows not
                // yet inserted match nothing.
                update_sura_voice_status(jso);
            } catch (JSONException e) {
            }
        }
    }
}
