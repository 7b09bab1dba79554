/*
 * Shows one sura of the Quran as a paged, scrolling list of verse rows. Each row has Arabic text,
 * a translation, an Arabic-Indic verse number, bookmark badges and audio buttons. The starting
 * command 155 asks the server for the sura with a translation, stores every returned row in the
 * local quran table and inserts the first rows. Later rows come from that table twenty at a time
 * through load_db as the list reaches its bottom, with VerseID as the shared paging cursor. A
 * missing translation is fetched with command 157 behind a progress dialog, and both server paths
 * then chain command 156; verse searches and bookmark jumps page in rows until a tagged row
 * matches, posting message 800 to go on.
 */
package com.ixremex.lib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

/**
 * Row views in rl carry a JSONObject tag with at least SuraID and VerseID, and a split-off
 * bismillah header row has VerseID 0; searches, marker jumps and translation refresh all find rows
 * by that tag.
 */
public class QuranicView extends baseScroller{
	/**
	 * Path segment placed between the server base and sc_functions.php in every request URL.
	 */
	protected String site = "apps";
	/**
	 * Sura being shown; every quran-table query and the audio zip names are built from it.
	 */
	public int SuraID = 0;
	/**
	 * DatabaseID of the chosen translation in the quran table, while the Arabic text is read from
	 * DatabaseID 1; replaced by the stored quranic/lang_use value when one exists.
	 */
	public int lang_use = 200;
	/**
	 * Paging cursor holding the last verse put into the list: load_db reads only verses above it,
	 * and InsertItems stops adding server rows once it reaches 20.
	 */
	protected int VerseID = 0;
	/**
	 * Verse to find when bsearch is set; load_db and onPostAction start the search with message
	 * 800 while started is false.
	 */
	public int searchAyah = 0;
	public boolean bsearch = false;
	/**
	 * Last bookmarked verse goto_marker moved to; each call looks only at larger marked verses,
	 * and go_top and failed searches reset it to 0.
	 */
	protected int MarkVerseID = 0;
	public boolean origin_stored = false;
	public String reciter = "alafasy";
	/**
	 * Keeps the pending search from being posted twice; it is set true right before message 800 is
	 * sent.
	 */
	public boolean started = true;
	/**
	 * Quran text store and general metadata helper, both taken from the application object in the
	 * constructor.
	 */
	public QuranDBHandler mQuranDB;
	public DatabaseHandler mOpenHelper;
	protected String nearby_svr;
	/**
	 * Progress dialog for the translation download; non-null while command 157 runs, which stops
	 * load_db from requesting it again.
	 */
	private ProgressDialog pDialog = null;

	/**
	 * automatic voice location 
	 */

	public int auto_voice_sura = 0;
	public int auto_voice_ayah = 0;
	/**
	 * Reads the last whole-chapter playback position from metadata; an empty stored value keeps
	 * the defaults of sura 1, verse 0. InsertLayer paints the play button of the matching row
	 * yellow.
	 */
	public void load_auto_voice_location(){
		auto_voice_sura = 1;
		String sval = mOpenHelper.get_meta_data("read_whole_chapter", "sura");
		if (sval.length() > 0){
			auto_voice_sura = Integer.valueOf(sval);
		}
		auto_voice_ayah = 0;
		sval = mOpenHelper.get_meta_data("read_whole_chapter", "verse");
		if (sval.length() > 0){
			auto_voice_ayah = Integer.valueOf(sval);
		}
	}
	/**
	 * Wires the scroller to the fragment's scroll view and frame, sets 155 as the starting command
	 * with both edge loaders off, and loads playback position, reciter and translation from
	 * metadata before any row is built, since InsertLayer reads them. The marker dialog's items
	 * map by position to messages 801, 802 and 803, each carrying the row last put in
	 * selectedview.
	 */
	public QuranicView(final Context context, View selview,String auserid, String anearby_ser) {
		super(context, selview, (MyScrollView) selview.findViewById( R.id.fragment_scroll_id),
				(LinearLayout) selview.findViewById(R.id.big_frame), auserid,"id",true,true,true);
		top_scroll = false;
		bot_scroll = false;
		init_cmd = 155;
		nearby_svr = anearby_ser;
		mQuranDB = BravivexApplication.getQuranDB(context);
		mOpenHelper = BravivexApplication.getHelper(context);
		load_auto_voice_location();
		limit_bot_count = 0;
		// An empty stored reciter falls back to alafasy, which names the folder searched for audio
		// zips.
		reciter =  mOpenHelper.get_meta_data("quranic", "def_voice");
		if (reciter.length() == 0)
			reciter = "alafasy";
		String lval = mOpenHelper.get_meta_data("quranic", "lang_use");
		if (lval.length() > 0){
			lang_use = Integer.valueOf(lval);
		}
		items = new String[] {"Add","Remove", "Share"};
		adapter = new ArrayAdapter<String>(context, 
        android.R.layout.select_dialog_item, items);
		builder = new AlertDialog.Builder(context);
		builder.setTitle("Marker");
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				dialog.dismiss();	
				if (item == 0)
					send_message(801, selectedview, null);
				else if (item == 1)
					send_message(802, selectedview, null);
				else if (item == 2)
					send_message(803, selectedview, null);
			}
		});
		dialog1 = builder.create();			
		 
	}
	  private String[] items ;

		private ArrayAdapter<String> adapter;

		private AlertDialog.Builder builder;
	public AlertDialog dialog1;
	public View selectedview;
	/**
	 * Shows the bottom indicator while the next page is read, and load_db hides it again; the
	 * translation count is passed so load_db can start a download when it is zero.
	 */
	@Override
	protected void onReachBottom(int idx){
		//load bottom of page
		if (BottomView != null)
			BottomView.setVisibility(View.VISIBLE);
		int total = is_exist(lang_use);
		load_db(total);
	}
	/**
	 * Lays out the view within the given size and returns it rendered as a bitmap
	 */
	 public Bitmap makeTextLayer(int mywidth, int myheight , View myv)
	 {
	  Bitmap viewBmp = null;

	  // Pre-layout from the view's own layout params gives the children sizes; getViewBitmap then
	  // forces the exact size and draws.
	  initView(myv, mywidth , myheight);
	  viewBmp = getViewBitmap(myv, mywidth, myheight);
	  return viewBmp;
	 }

	 /*** to get a bitmap pass in the view to convert into a bitmap
	     * Returns converted bitmap
	     */
	    public Bitmap getViewBitmap(View v , int mywidth , int myheight) {
	        // A view that was never laid out reports 0, so the given size is used: an unattached
	        // view passed 720 by 300 yields a 720 by 300 bitmap.
	        int width = v.getWidth() > 0 ? v.getWidth() : mywidth;
	        int height = v.getHeight() > 0 ? v.getHeight() : myheight;

	        // Measure and layout must run before draw, or the view paints with no size.
	        v.measure(View.MeasureSpec.makeMeasureSpec(width,
	            View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height,
	            View.MeasureSpec.EXACTLY));
	        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
	      
	        
	        Bitmap bitmap = Bitmap.createBitmap(width,
	            height, Bitmap.Config.ARGB_8888);

	        Canvas canvas = new Canvas(bitmap);
	        v.draw(canvas);
	        return bitmap;
	    }
	    /**
	     * Does nothing for a view without layout params, and skips the layout when measuring gives
	     * a zero side.
	     */
	    private void initView(View v, int winW, int winH){
	    	final ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
	    	// Initial measure to ensure that everything is all right,
	    	    // we want to know initial sizes of children.

	    	    if (layoutParams == null) {
	    	        return;
	    	    }

	    	    v.measure(measureSpecFromDimension(layoutParams.width, winW),
	    	            measureSpecFromDimension(layoutParams.height, winH));

	    	    final int w = v.getMeasuredWidth();
	    	    final int h = v.getMeasuredHeight();

	    	    if (w == 0 || h == 0) {
	    	        return;
	    	    }

	    	    v.layout(0, 0, w, h);
	    }
	    /**
	     * Turns a layout-params dimension into a measure spec: fill-parent takes the given size
	     * exactly, wrap-content may use up to it, and a pixel value is used as is; a width of 200
	     * in a 720 window gives EXACTLY 200.
	     */
	    private int measureSpecFromDimension(final int dimension,
	    	        final int actualMeasure) {
	    	    	    switch (dimension) {
	    	    	        case ViewGroup.LayoutParams.FILL_PARENT:
	    	    	            return View.MeasureSpec.makeMeasureSpec(
	    	    	                    (int) actualMeasure, View.MeasureSpec.EXACTLY);
	    	    	        case ViewGroup.LayoutParams.WRAP_CONTENT:
	    	    	            return View.MeasureSpec.makeMeasureSpec(
	    	    	            		(int)actualMeasure, View.MeasureSpec.AT_MOST);
	    	    	        default:
	    	    	            return View.MeasureSpec.makeMeasureSpec(dimension, View.MeasureSpec.EXACTLY);
	    	    	    }
	    	    }
	/**
	 * to get a bitmap pass in the view to convert into a bitmap
	 * Returns converted bitmap
	 */
	public Bitmap getViewBitmap(View view) {
		// Focus and pressed highlights are cleared so they do not appear in the capture.
		view.clearFocus();
		view.setPressed(false);

		// Caching is forced on; the saved setting and background color are put back after the
		// copy.
		boolean willNotCache = view.willNotCacheDrawing();
		view.setWillNotCacheDrawing(false);

		// Reset the drawing cache background color to fully transparent
		// for the duration of this operation
		int color = view.getDrawingCacheBackgroundColor();
		// The cache is built on a transparent background, and a cache built with another color is
		// discarded so it gets rebuilt.
		view.setDrawingCacheBackgroundColor(0);

		if (color != 0) {
			view.destroyDrawingCache();
		}
		view.buildDrawingCache();
		Bitmap cacheBitmap = view.getDrawingCache();
		// getDrawingCache gives null when no cache could be built; the exception only supplies a
		// stack trace to the log.
		if (cacheBitmap == null) {
			Log.e("quran", "failed getViewBitmap(" + view + ")", new RuntimeException());
			return null;
		}

		// Copied because destroyDrawingCache below frees the cache bitmap.
		Bitmap bitmap = Bitmap.createBitmap(cacheBitmap);

		// Restore the view
		view.destroyDrawingCache();
		view.setWillNotCacheDrawing(willNotCache);
		view.setDrawingCacheBackgroundColor(color);

		return bitmap;
	}		
	
	/**
	 * Scrolls only when no part of the view is visible: getLocalVisibleRect overwrites
	 * scrollBounds with the view's visible area and returns false when that is empty. The scroll
	 * is posted to run after the current message, and getTop is relative to the view's parent.
	 */
	public static void scrollToView(final MyScrollView scrollView, final View view) {

		// View needs a focus
		view.requestFocus();
		// Determine if scroll needs to happen
		final Rect scrollBounds = new Rect();
		scrollView.getHitRect(scrollBounds);
		if (!view.getLocalVisibleRect(scrollBounds)) {
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					scrollView.smoothScrollTo(0, view.getTop());
				}
			});
		}
	}
	/**
	 * Jumps to the first row and clears MarkVerseID so the next goto_marker starts from the lowest
	 * bookmark again.
	 */
	public void go_top(){
		if (rl.getChildCount() > 0){
			View v = rl.getChildAt(0);
			scrollToView(myScrollView , v);
		}
		MarkVerseID = 0;
	}
	/**
	 * Loads one more page, then scans rows from index oval on for the verse. If there is no match
	 * but rows past oval were scanned, it loads another page and posts message 800 with the old
	 * child count as the next start, so earlier rows are not scanned again. If each page adds 20
	 * rows, a list of 20 searched for verse 55 grows to 40, misses, grows to 60, and 800 carries
	 * start 40.
	 */
	public void find_verse(int oval, int verse){
		int total = is_exist(lang_use);
		load_db(total);
		boolean bfound = false;
		for (int i=oval;i < rl.getChildCount();i++){
			View v = rl.getChildAt(i);
			JSONObject tag = (JSONObject)v.getTag();
			if (tag != null && tag.optInt("VerseID") == verse){
				
				if (bsearch){
					bsearch = false;
				}
				
				scrollToView(myScrollView , v);
				showMsg("Found!");
				Log.d("bookmak", "found");
				bfound = true;
				break;
			}
		}
		// No rows past oval means the end of the sura was reached, so the search ends there.
		if (!bfound){
			
			int child_count = rl.getChildCount();
			if (child_count > oval){
				total = is_exist(lang_use);
				started = true;
				load_db(total);
				send_message(800, child_count, verse, null);
			}
			else{
				// Resetting MarkVerseID lets goto_marker restart from the lowest bookmark after a
				// failed jump.
				MarkVerseID = 0;
				if (bsearch){
					bsearch = false;
					showMsg("Not found!");
				}
				else
					showMsg("Not found!");
			}
			
		}
	}
	/**
	 * Steps through bookmarks of the current sura, stored as meta_data rows whose meta_id is
	 * SuraID, meta_value is "1" and meta_key is the verse. Rows are walked in meta_key order; a
	 * marked verse above MarkVerseID raises MarkVerseID to it and, if its row is loaded, is
	 * scrolled to and ends the walk. If none is loaded, MarkVerseID ends at the largest such
	 * marker: from 0 with unloaded markers 5 and 12, message 800 carries 12.
	 */
	public void goto_marker(){
		//check if marker
		SQLiteDatabase db = mOpenHelper.getReadableDB();
		Cursor cursor ;
		cursor = db.rawQuery("Select * from meta_data where meta_id='" + SuraID + "' order by meta_key", null);
		
		boolean bchecker_exist = false;
		if (cursor.moveToFirst()){
			do{

				int col = cursor.getColumnIndex("meta_value");
				if (col >= 0 ){
					if (cursor.getString(col).equals("1")) {

						col = cursor.getColumnIndex("meta_key");
						if (col>= 0){
							int val = cursor.getInt(col);
							if (val > MarkVerseID){
								MarkVerseID = val;

								for (int i=0;i < rl.getChildCount();i++){
									View v = rl.getChildAt(i);
									JSONObject tag = (JSONObject)v.getTag();
									if (tag != null && tag.optInt("VerseID") == MarkVerseID){
										scrollToView(myScrollView , v);
										bchecker_exist =true;
										Log.d("bookmak", "Verse found:" + MarkVerseID) ;
										showMsg("Found!");
										break;
									}
								}
								if (bchecker_exist)
									break;
							}
						}
					}
				}
			}while(cursor.moveToNext());
		}
		cursor.close();
		// No loaded row matched, so one more page is read and message 800 is posted with the
		// current child count as start and MarkVerseID as target; an empty list ends the jump at
		// once.
		if (!bchecker_exist){
			int child_count = rl.getChildCount();
			if (child_count > 0){
				int total = is_exist(lang_use);
				started = true;
				load_db(total);
				send_message(800, child_count, MarkVerseID, null);
			}
			else{
				MarkVerseID = 0;
				showMsg("Not found!");
			}
		}
			
		
	}
	/**
	 * Counts stored verses of the current sura for one DatabaseID; 0 means that text is not stored
	 * yet, which callers use to decide on command 157.
	 */
	public int is_exist(int lang_id){
		Cursor cursor = mQuranDB.getReadableDB().rawQuery("Select count(VerseID) as total from quran where DatabaseID='" + lang_id + "' and SuraID='" + SuraID + "'", null);
		
		int total = 0;
		int col = -1;
		if (cursor.moveToFirst()){
			
			col = cursor.getColumnIndex("total");
			if (col >= 0)
				total = cursor.getInt(col);
		}
		cursor.close();
		return total;
		
	}
	/**
	 * Deletes the current sura's rows for one DatabaseID, so is_exist returns 0 afterwards; the
	 * result is true whatever was deleted.
	 */
	public boolean remove_all(int lang_id){
		mQuranDB.getWritableDB().execSQL("Delete from quran where DatabaseID='" + lang_id + "' and SuraID='" + SuraID + "'");
		return true;
	}
	/**
	 * When the chosen translation is stored, rewrites the translation line of every loaded row
	 * from the local table. Otherwise it opens the progress dialog and requests command 157, whose
	 * rows InsertItems writes into the list.
	 */
	public void load_translation(){
		SQLiteDatabase db;
		Cursor cursor;
		//if translation exist, done
		int total = is_exist(lang_use);
		if (total > 0){
			db =mQuranDB.getReadableDB();
			for (int i=0;i < rl.getChildCount();i++){
				View v = rl.getChildAt(i);
				JSONObject tag = (JSONObject)v.getTag();
				if (tag != null){
					// The header row has VerseID 0, and its translation is the bismillah, read
					// from sura 1 verse 1 of the translation because do_background_process stores
					// it there.
					if (tag.optInt("VerseID") == 0){
						//insert bismillah
						AQuery aq = new AQuery(v);
						cursor = db.rawQuery("Select AyahText from quran where DatabaseID='" + lang_use + "' and SuraID='1' and VerseID='1'", null);
						int col = -1;
						if (cursor.moveToFirst()){
							col = cursor.getColumnIndex("AyahText");
							if (col >= 0){
								String sInsert = cursor.getString(col);

								((AQuery) aq.id(R.id.translation_text)).text(sInsert);
							}
						}
						cursor.close();
					}
					else{
						//fetch translation
						AQuery aq = new AQuery(v);
						// A row with no stored translation keeps its old text, since nothing is
						// set when the cursor is empty.
						cursor = db.rawQuery("Select AyahText from quran where DatabaseID='" + lang_use + "' and SuraID='" + SuraID + "' and VerseID='" + tag.optInt("VerseID") + "'", null);
						int col = -1;
						if (cursor.moveToFirst()){
							col = cursor.getColumnIndex("AyahText");
							if (col >= 0){
								String sInsert = cursor.getString(col);

								((AQuery) aq.id(R.id.translation_text)).text(tag.optString("VerseID") + ". " + sInsert);
							}
						}
						cursor.close();
					}
				}
			}
		}
		else{
			//download translation
			pDialog = ProgressDialog.show(context, "Downloading Data..", "Please wait", true, false);
			do_svr_action(157, null, null,true);
		}
	}
	@Override
	protected boolean firstload_cond(){
		// The first server load runs only once, only when no load is in progress and only with a
		// user id.
		return (!bfirst_loaded &&   !bloading && userid != null);
	}
	@Override
	protected String getUrl(int idx, View obj) {
		String url = null;
		switch (idx){
		case 155:
			
			url = nearby_svr + site + "/sc_functions.php";
			
			querystr = "function_id=" + String.valueOf(155) + "&userid=" + userid + "&DatabaseID=1&suraID=" + String.valueOf(SuraID) + "&TranslationID=" + String.valueOf(lang_use);
			Log.d("get", url + querystr);
			break;
		case 156:
			
			url = nearby_svr + site + "/sc_functions.php";
			
			querystr = "function_id=" + String.valueOf(156) + "&userid=" + userid + "&DatabaseID=1&suraID=2&TranslationID=200";
			Log.d("get", url + querystr);
			break;
		case 157:
			
			url = nearby_svr + site + "/sc_functions.php";
			
			querystr = "function_id=" + String.valueOf(157) + "&userid=" + userid + "&DatabaseID=" + String.valueOf(lang_use) + "&suraID=" + String.valueOf(SuraID);
			Log.d("get", url + querystr);
			break;

		}
		return url;
	}
	@Override
	public View InsertLayer(int idx, final JSONObject jobj){
		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		//the first verse of a sura, except sura 9, uses verse_item_1
		View v;
		if (jobj.optInt("VerseID") == 1 && jobj.optInt("SuraID") != 9 )
			v = vi.inflate(R.layout.verse_item_1, null);
		else
			v = vi.inflate(R.layout.verse_item, null);
		v.findViewById(R.id.ayah_sura).setVisibility(View.GONE);
		AQuery aq = new AQuery(v);
		
		
		 // Fonts are loaded from assets on every call: the Uthmanic face for the Arabic line, the
		 // other for the translation.
		 Typeface type = Typeface.createFromAsset(context.getResources().getAssets(),"Fonts/UthmanicHafs1.otf");
		
		 TextView content_txt = (TextView) v.findViewById( R.id.arabic_text);
		 content_txt.setTypeface(type);
		 content_txt = (TextView) v.findViewById( R.id.translation_text);
		 Typeface type_ = Typeface.createFromAsset(context.getResources().getAssets(),"Fonts/PTF75F.ttf");
		 content_txt.setTypeface(type_);
		 
		
		 
		 
			File file;
			
			file = BravivexApplication.get_external_path();
			
			// Audio zips are named by the zero-padded sura number, so sura 2 becomes 002.zip under
			// adzans/<reciter>.
			File black_file = new File(file, "adzans/" + reciter + "/" + String.format("%03d", SuraID) + ".zip");
			boolean bexist = black_file.exists();
			if (!bexist){
				
				v.findViewById(R.id.play_button).setVisibility(View.GONE);
				
				v.findViewById(R.id.play_all).setVisibility(View.GONE);

			}
			else{
				// Marks the row where whole-chapter playback last stopped.
				if ((auto_voice_sura == jobj.optInt("SuraID")) && auto_voice_ayah == jobj.optInt("VerseID")){
					v.findViewById(R.id.play_button).setBackgroundResource(R.mipmap.ic_sound_yellow);
				}
				
				// The row is stored as the button's tag so the listener can find it; the
				// previously selected row goes back to white, the new one turns yellow, and
				// message 804 is sent with it.
				final ImageView bt = (ImageView) v.findViewById(R.id.play_button);
				bt.setTag(v);
				bt.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View ptr) {
						
						if (selectedview != null){
							((LinearLayout) selectedview.findViewById(R.id.sura_layer)).setBackgroundColor(Color.rgb(255, 255, 255));
						}
						selectedview = (View) ptr.getTag();
						((LinearLayout) selectedview.findViewById(R.id.sura_layer)).setBackgroundColor(Color.rgb(255, 255, 0));
						send_message(804, selectedview, null);
						
					}
				});

			}
			String source_str = "adzans/en_sahih/" + String.format("%03d", SuraID) +".zip";
			File source = new File(file, source_str);
			// When the zip is missing and the target SDK is 29, move2internal is called before the
			// file is checked again.
			if (!source.exists() && BravivexApplication.targetSdkVersion == 29) {
				BravivexApplication.move2internal(source_str);
			}
			boolean exists = source.exists();
			
			if (exists)
				v.findViewById(R.id.arabic_text_numeric).setBackgroundResource(R.drawable.light_green);
			else
				v.findViewById(R.id.arabic_text_numeric).setBackgroundResource(R.drawable.badge_circle_dark);
			v.findViewById(R.id.play_all).setTag(v);
			// The row's tag is read at click time, after this method has set it, so the verse is
			// the row's own; playback starts only if the chosen translation is stored, passing
			// sura, verse, translation id and reciter to the PlayQuran service.
			v.findViewById(R.id.play_all).setOnClickListener(new View.OnClickListener() {
				@Override
					public void onClick(View ptr) {
					View v = (View) ptr.getTag();
					JSONObject jobj = (JSONObject)  v.getTag();
						int total = 0;
						total = is_exist(lang_use);
					
					if (total > 0){

						Intent intent = new Intent(context, PlayQuran.class);
	
						intent.putExtra("suraID", SuraID);
						intent.putExtra("VerseID", jobj.optInt("VerseID"));
						intent.putExtra("TranslationID", lang_use);
						intent.putExtra("reciter", reciter);
						context.startService(intent);	
					}
					
					else{
						showMsg("Please complete the download!");
					}
				}
			});

		String sverse = String.valueOf(jobj.optInt("VerseID"));
		// Indexed by the Western digit value; U+0660 to U+0669 are the Arabic-Indic digits zero to
		// nine.
		final char[] arabicChars = {
				     '\u0660', // 0
				     '\u0661', // 1
				     '\u0662', // 2
				     '\u0663', // 3
				     '\u0664', // 4
				     '\u0665', // 5
				     '\u0666', // 6
				     '\u0667', // 7
				     '\u0668', // 8
				     '\u0669'  // 9
				  };
		String sarabic = jobj.optString("AyahText");
		// Verse 1 of a sura above 1 may begin with the bismillah. If the text starts with it, the
		// bismillah gets its own row; if the text is longer but does not start with it, the shown
		// number drops by one, so verse 1 is labelled 0.
		if (jobj.optInt("VerseID") == 1 && jobj.optInt("SuraID") > 1){
			//process bismillah
			String bismillah = context.getResources().getString(R.string.bismillah);
			if (sarabic.length() > bismillah.length()){
					String sfind = sarabic.substring(0, bismillah.length());
					if (bismillah.equals(sfind)){
						// Drops the bismillah and the one character after it; the length check
						// above keeps this index inside the text.
						sarabic = sarabic.substring(bismillah.length() + 1);
						
						((AQuery) aq.id(R.id.arabic_text)).text(bismillah);
						((AQuery) aq.id(R.id.translation_text)).text(jobj.optString("Bismillah"));
						v.findViewById(R.id.bookmark_green).setVisibility(View.GONE);
						v.findViewById(R.id.bookmark_yellow).setVisibility(View.GONE);
						// The header row gets its own tag with VerseID 0, so searches and
						// translation refresh tell it apart from verse 1.
						JSONObject tag_clone = null;
						try {
							tag_clone = new JSONObject();
							tag_clone.put("SuraID", jobj.optInt("SuraID"));
							tag_clone.put("VerseID",0);
							v.setTag(tag_clone);
							v.findViewById(R.id.arabic_text_numeric).setTag(v);
							v.findViewById(R.id.arabic_text_numeric).setOnClickListener(new View.OnClickListener() {
								@Override
									public void onClick(View ptr) {
									selectedview = (View) ptr.getTag();
									dialog1.show();
								}
							});
						} catch (JSONException e) {
						}
						((AQuery) aq.id(R.id.arabic_text_numeric)).text("");
						// Placed before the current last child, the same slot load_db uses when a
						// bottom view exists.
						rl.addView(v, rl.getChildCount() - 1);
						// the verse text itself goes into a separate row
						v = vi.inflate(R.layout.verse_item, null);
				    	aq = new AQuery(v);
				    	// The verse row repeats the setup of the header row: fonts, play buttons
				    	// and badge color.
				    	type = Typeface.createFromAsset(context.getResources().getAssets(),"Fonts/UthmanicHafs1.otf");
						
				    	content_txt = (TextView) v.findViewById( R.id.arabic_text);
						 content_txt.setTypeface(type);
						 content_txt = (TextView) v.findViewById( R.id.translation_text);
						 type_ = Typeface.createFromAsset(context.getResources().getAssets(),"Fonts/PTF75F.ttf");
						 content_txt.setTypeface(type_);
							
							bexist = black_file.exists();
							if (!bexist){
								
								v.findViewById(R.id.play_button).setVisibility(View.GONE);
								
								v.findViewById(R.id.play_all).setVisibility(View.GONE);

							}
							else{
								if ((auto_voice_sura == jobj.optInt("SuraID")) && auto_voice_ayah == jobj.optInt("VerseID")){
									v.findViewById(R.id.play_button).setBackgroundResource(R.mipmap.ic_sound_yellow);
								}
								
								final ImageView bt = (ImageView) v.findViewById(R.id.play_button);
								bt.setTag(v);
								bt.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View ptr) {
										
										if (selectedview != null){
											((LinearLayout) selectedview.findViewById(R.id.sura_layer)).setBackgroundColor(Color.rgb(255, 255, 255));
										}
										selectedview = (View) ptr.getTag();
										((LinearLayout) selectedview.findViewById(R.id.sura_layer)).setBackgroundColor(Color.rgb(255, 255, 0));
										send_message(804, selectedview, null);
										
									}
								});

							}
							source = new File(file, source_str);
							
							if (source.exists())
								v.findViewById(R.id.arabic_text_numeric).setBackgroundResource(R.drawable.light_green);
							else
								v.findViewById(R.id.arabic_text_numeric).setBackgroundResource(R.drawable.badge_circle_dark);
							v.findViewById(R.id.play_all).setTag(v);
							v.findViewById(R.id.play_all).setOnClickListener(new View.OnClickListener() {
								@Override
									public void onClick(View ptr) {
									View v = (View) ptr.getTag();
									JSONObject jobj = (JSONObject)  v.getTag();
										int total = 0;
										total = is_exist(lang_use);
									
									if (total > 0){

										Intent intent = new Intent(context, PlayQuran.class);
					
										intent.putExtra("suraID", SuraID);
										intent.putExtra("VerseID", jobj.optInt("VerseID"));
										intent.putExtra("TranslationID", lang_use);
										intent.putExtra("reciter", reciter);
										context.startService(intent);	
									}
									
									else{
										showMsg("Please complete the download!");
									}
								}
							});
					}
					else
						sverse = String.valueOf(jobj.optInt("VerseID") - 1);
			}
		}
		else{
			sverse = String.valueOf(jobj.optInt("VerseID"));
		}
		// verse number in Arabic-Indic digits
		String sarabic_verse ="";
		// Each digit maps to its Arabic-Indic form, so 12 becomes U+0661 U+0662; any other
		// character is copied as is.
		char[] sverse_chars = sverse.toCharArray();
		for (int i=0;i < sverse_chars.length;i++){
		if (Character.isDigit(sverse_chars[i]))
			sarabic_verse = sarabic_verse + arabicChars[sverse_chars[i] - '0'];
		else
			sarabic_verse = sarabic_verse + sverse_chars[i];
		}
		// The row's tag is the verse object, which find_verse, goto_marker and the play-all button
		// read.
		v.setTag(jobj);
		v.findViewById(R.id.bookmark_green).setVisibility(View.GONE);
		ImageView check_view = (ImageView) v.findViewById(R.id.bookmark_yellow);
		if (check_view != null)
			check_view.setVisibility(View.GONE);
		
		// The green bookmark shows when the marker value stored for this sura and verse is "1".
		String checker = mOpenHelper.get_meta_data(jobj.optString("SuraID"), jobj.optString("VerseID"));
		if (checker.equals("1")){
			v.findViewById(R.id.bookmark_green).setVisibility(View.VISIBLE);
		}
		// The yellow bookmark marks the verse stored under voice_profile_1 for this sura.
		String localVal = mOpenHelper.get_meta_data("voice_profile_1", jobj.optString("SuraID"));
		if (localVal.length() > 0 ){
			int iverse = Integer.valueOf(localVal);
			if (iverse == jobj.optInt("VerseID")){
				v.findViewById(R.id.bookmark_yellow).setVisibility(View.VISIBLE);
			}
		}
		((AQuery) aq.id(R.id.arabic_text_numeric)).text(sarabic_verse);
		
		v.findViewById(R.id.arabic_text_numeric).setTag(v);
		v.findViewById(R.id.arabic_text_numeric).setOnClickListener(new View.OnClickListener() {
			@Override
				public void onClick(View ptr) {
				selectedview = (View) ptr.getTag();
				dialog1.show();
			}
		});
	    ((AQuery) aq.id(R.id.arabic_text)).text(sarabic);

	     
		if (jobj.optInt("SuraID") == 1 && jobj.optInt("VerseID") == 1){
			//no verse number before this translation
			((AQuery) aq.id(R.id.translation_text)).text(jobj.optString("Translation"));
	    }
		else
			((AQuery) aq.id(R.id.translation_text)).text(sverse + ". " + jobj.optString("Translation"));
		
		return v;
	
  }

	@Override
	protected void do_background_process(int idx, final JSONObject jobj, int idx_1){
		switch (idx){
			case 155:
				mQuranDB.save_quranic_verse(jobj.optInt("DatabaseID"), jobj.optInt("SuraID"), jobj.optInt("VerseID"), jobj.optString("AyahText"));
				if (jobj.optInt("VerseID") == 1)
					mQuranDB.save_quranic_verse(lang_use, 1, 1, jobj.optString("Bismillah"));
				mQuranDB.save_quranic_verse(lang_use, jobj.optInt("SuraID"), jobj.optInt("VerseID"), jobj.optString("Translation"));
				break;
			case 157:
				if (jobj.optInt("VerseID") == 1)
					mQuranDB.save_quranic_verse(jobj.optInt("DatabaseID"), 1, 1, jobj.optString("Bismillah"));
				mQuranDB.save_quranic_verse(jobj.optInt("DatabaseID"), jobj.optInt("SuraID"), jobj.optInt("VerseID"), jobj.optString("AyahText"));
				break;
				
		}	
	}
	/**
	 * Appends up to 20 verses after VerseID from the local Arabic rows, joining each with its
	 * translation and, for verse 1, the bismillah translation; VerseID moves with each row so the
	 * next call goes on from there. With translate_count 0 it requests the translation download;
	 * otherwise it starts any pending search.
	 */
	public void load_db(int translate_count){
		SQLiteDatabase db = mQuranDB.getReadableDB();
		// Ordered by VerseID so the cursor ends at the page's largest verse.
		Cursor cursor = db.rawQuery("Select VerseID,AyahText from quran where DatabaseID='1' and SuraID='" + SuraID + "' and VerseID > '" + String.valueOf(VerseID) + "'order by VerseID limit 20", null);
		int col = -1;
		if (cursor.moveToFirst ()){
			do {
				JSONObject jobj = new JSONObject();
				try {
					jobj.put("DatabaseID", "1");
					jobj.put("SuraID", SuraID);
					if (VerseID == 1)
						jobj.put("Bismillah", "");
					jobj.put("Translation", "");
					col = cursor.getColumnIndex("VerseID");
					if (col >= 0){
						// The assignment moves the paging cursor even if the row fails later.
						jobj.put("VerseID", VerseID = cursor.getInt(col));
						Cursor cursor_ = db.rawQuery("Select AyahText from quran where DatabaseID='" + lang_use + "' and SuraID='" + SuraID + "' and VerseID='" + VerseID + "'", null);
						if (cursor_.moveToFirst()){
							jobj.put("Translation", cursor_.getString(cursor_.getColumnIndex("AyahText")));
						}
						cursor_.close();
						if (VerseID == 1){
							//process bismillah
							cursor_ = db.rawQuery("Select AyahText from quran where DatabaseID='" + lang_use + "' and SuraID='1' and VerseID='1'", null);
							if (cursor_.moveToFirst()){
								jobj.put("Bismillah", cursor_.getString(cursor_.getColumnIndex("AyahText")));
							}
							cursor_.close();
						}
						
					}
				col = cursor.getColumnIndex("AyahText");
				if (col >= 0){
					jobj.put("AyahText", cursor.getString(col));
					
				}
				// InsertLayer may itself add a header row for a split bismillah before this row is
				// added.
				View v = InsertLayer(155, jobj);
				if (v != null){
					// When a bottom view exists, new rows go before the last child so that child
					// stays last.
					if (BottomView != null){
						if (rl.getChildCount() > 0)
							rl.addView(v, rl.getChildCount() - 1);
						else
							rl.addView(v, rl.getChildCount());
					}
					else
						rl.addView(v, rl.getChildCount());
				}
				} catch (JSONException e) {
				}
			}while (cursor.moveToNext());
		
		}
		cursor.close();
		if (TitleView != null)
			TitleView.setVisibility(View.GONE);
		if (BottomView != null)
			BottomView.setVisibility(View.GONE);
		// pDialog stays set until onPostAction clears it, so later page loads do not start a
		// second download.
		if (translate_count == 0){
			//download translation
			if (pDialog == null){
				pDialog = ProgressDialog.show(context, "Downloading Data..", "Please wait", true, false);
				do_svr_action(157, null, null,true);
			}
		}
		else if (bsearch && !started){
			// A search starts from row index 0, and only once the translation is known to be
			// stored.
			started = true;
			send_message(800, 0, searchAyah, null);
		}
		}
	@Override
	protected void InsertItems(int idx, final View ptr, final JSONArray jFeed, final int idx_1){
		switch (idx){
		case 155:
			try {
			JSONObject jobj = jFeed.getJSONObject(idx_1);
			// After verse 19 is added, verse 20 still passes and sets VerseID to 20, and later
			// feed rows are skipped.
			if (VerseID < 20){
				
					VerseID = jobj.optInt("VerseID");
					
					View v = InsertLayer(155, jobj);
					if (v != null){
						if (BottomView != null){
							if (rl.getChildCount() > 0)
								rl.addView(v, rl.getChildCount() - 1);
							else
								rl.addView(v, rl.getChildCount());
						}
						else
							rl.addView(v, rl.getChildCount());
					}
			}
			} catch (JSONException e) {
			}
			
			break;
		case 157:
			try {
				for (int i=0;i < rl.getChildCount();i++){
					View v = rl.getChildAt(i);
					JSONObject tag = (JSONObject)v.getTag();
					if (tag != null){
						// Verse 1 of the feed fills the header row's bismillah line; the loop goes
						// on so the verse 1 row is also updated, and it stops at the first
						// matching verse.
						if (tag.optInt("VerseID") == 0 && jFeed.getJSONObject(idx_1).optInt("VerseID") == 1){
							((AQuery) new AQuery(v).id(R.id.translation_text)).text(jFeed.getJSONObject(idx_1).optString("Bismillah"));	
						}
						else if (jFeed.getJSONObject(idx_1).optInt("VerseID") == tag.optInt("VerseID")){
							((AQuery) new AQuery(v).id(R.id.translation_text)).text(tag.optString("VerseID") + ". " + jFeed.getJSONObject(idx_1).optString("AyahText"));
							break;
						}
					}
				}
			} 
			catch (JSONException e) {
				}

			break;
		
		}
	}
	@Override
	protected void onPreAction(int idx, View ptr, JSONArray jResults ){
		switch(idx){

		case 155:
			if (jResults.length() > 0 ){
				mQuranDB.save_meta_data("quranic", "1_" + SuraID, "done");
				mQuranDB.save_meta_data("quranic", lang_use + "_" + SuraID, "done");
			}
			break;
		case 156:
			if (jResults.length() > 0){
				mQuranDB.save_meta_data("quranic", "lang", jResults.toString());
			}
			break;
		case 157:
			if (jResults.length() > 0 ){
				mQuranDB.save_meta_data("quranic", lang_use + "_" + SuraID, "done");
			}
			break;
		}
	}
	@Override
	protected void onPostAction(int idx, final View ptr, boolean err){
		switch(idx){
		case 155:

			if (TitleView != null)
				TitleView.setVisibility(View.GONE);
			bot_scroll = true;
			do_svr_action(156, null, null,true);
			break;
		case 156:
			if (TitleView != null)
				TitleView.setVisibility(View.GONE);
			init_cmd = 0;
			bot_scroll = true;
			if (bsearch && !started){
				started = true;
				send_message(800, 0, searchAyah, null);
			}
			break;
		case 157:
			// dismiss can throw IllegalArgumentException once the dialog's window is detached;
			// pDialog is cleared either way so load_db can start another download.
			try {
				if (pDialog != null)
					pDialog.dismiss();
			} catch (IllegalArgumentException e) {
				// Do nothing.
			}
			pDialog = null;
			do_svr_action(156, null, null,true);
			break;
		}
	}
}
