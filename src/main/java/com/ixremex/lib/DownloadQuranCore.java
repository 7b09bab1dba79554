/*
 * Runs as an IntentService that downloads content into the app's external storage and caches
 * metadata in local databases, one request at a time. onHandleIntent reads the integer extra
 * download_type and sends each request to one of five jobs: a recitation audio file plus the text
 * of one sura, a clock theme file, a background theme file, committee member photos, or a rebuild
 * of committee card images from saved metadata. The downloading jobs stream the response body into
 * a temporary file named by the current milliseconds and only rename it onto the target after the
 * stream has been read to its end. Progress and results go out as broadcasts on the
 * DOWNLOAD_PROGRESS and SERVICE_UPDATE actions. isInside is checked before downloaded files are
 * written, so names taken from the server or the intent resolve under their base directory.
 */
package com.ixremex.lib;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.QuranDBHandler;
import com.bravivex.lib.BravivexApplication;

import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService hands each onHandleIntent call to a single worker thread in turn, so the jobs
 * below run one after another within a service instance.
 */
public class DownloadQuranCore extends IntentService {

	static String sharedPrefDbName="SOLAT",deviceId;
	/**
	 * Set while download_quran_voice is working, so a request that arrives in that window returns
	 * early. The same method clears it at its end.
	 */
	private boolean isDownloading=false;
	/**
	 * The name passed to IntentService labels its worker thread.
	 */
	public DownloadQuranCore() {
		super("DownloadQuran");
	}

    /**
     * Holds the last download_type extra. It is 0 when the extra is absent, which selects the
     * voice job.
     */
    int download_type=0;
	
	/**
	 * startFore and stopFore bracket the service's lifetime. Both have empty bodies here, and
	 * because they are public and non-final a subclass may override them.
	 */
	public void onCreate() {
		super.onCreate();
		startFore();
		Log.d("myTag", "Service onCreate()");
	}

	public void onDestroy(){
		super.onDestroy();
		stopFore();
	}
	
	/**
	 * Looks the name up as a string resource in the app's own package. When the name is unknown,
	 * getIdentifier yields 0 and getString throws; the exception is swallowed and an empty string
	 * is returned.
	 */
	public String getStringResourceByName(Context context,String aString) {
		String packageName = context.getPackageName();
		String res="";
		try {
		res= context.getString(context.getResources().getIdentifier(aString, "string", packageName));
		}catch(Exception e){
			
		}
		return res;
	}
	
	public void startFore() {
	}
	
	public void stopFore() {
	}
	
	/**
	* Sending the info
	* */
	public static final String NOTIFICATION = "DOWNLOAD_PROGRESS";
	/**
	 * Extra keys shared with receivers of the DOWNLOAD_PROGRESS broadcast.
	 */
	public static final String FILEPATH= "filepath";
	public static final String RESULT = "result";
	public static final String URL = "urlpath";
	public static final String FILENAME = "filename";
	/**
	 * Broadcasts one update on DOWNLOAD_PROGRESS with the target path, a result code, an integer
	 * percent under PROGRESS, a fraction under download_progress (1 when done) and KEY. Callers
	 * pass the file name or theme location as KEY, so each update can be matched to its request.
	 */
	private void publishResults(String CurKey,String outputPath, int result,int incr,float progress) {
		Intent intent = new Intent(NOTIFICATION);
		intent.putExtra(FILEPATH, outputPath);
		intent.putExtra(RESULT, result);
		intent.putExtra("PROGRESS", incr);
		intent.putExtra("download_progress", progress);
		intent.putExtra("KEY",CurKey);
		sendBroadcast(intent);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		// A null intent is ignored.
		if(intent!=null){
         download_type=intent.getIntExtra("download_type",0);
			Log.d("committee", "download_type:" + download_type);
		  // Any download_type outside 0 to 4 matches no case, so the request does nothing.
		  switch (download_type){
			  case 0:
			  	 download_quran_voice(intent);
				break;
			  case 1:
				 download_clock_theme(intent);
				break;
			  case 2:
			     download_backround_theme(intent);
			    break;
			  case 3:
				 download_committee(intent);
				break;
			    case 4:
					// Type 4 redraws the cards from the committee list that the last successful
					// download_committee run saved, with no network access. An empty stored value
					// skips the work, and malformed JSON is dropped silently.
					String json=BravivexApplication.getHelper(this).get_meta_data("venueid","committee_list");
					if(json.length()>0){
						try {
							generate_committe_images(new JSONArray(json));
						} catch (JSONException e) {
						}
					}
				break;
		  }
		}
		
	}

	/**
	 * Posts the venue id and device id to the server, which should answer with a JSON array of
	 * members that have filename and link fields. Each photo is downloaded as committee<filename>.
	 * The list is saved and the cards rebuilt only if no download returned false. The first
	 * failure stops the loop, leaving earlier photos on disk and the previously saved list
	 * unchanged. An element that is not a JSON object is skipped without counting as a failure.
	 */
	void download_committee(Intent intent){
		String venueid=intent.getStringExtra("venueid");
		Log.d("committee", venueid);
		String postparam;
		postparam="id=2000&venueid="+venueid+"&deviceid="+ BravivexApplication.getDeviceId(this);
		JSONArray jarray=get_post_method("https://www.vendor.example/vendor_functions.php",postparam);
		// A null array means the request failed, the status was not 200, or the body was not a
		// JSON array. Nothing is saved in that case.
		if(jarray!=null){
			Log.d("committee",jarray.toString());
			JSONObject jsobj;
			boolean failed=false;
			for(int i=0;i<jarray.length();i++){
				try {
					jsobj=jarray.getJSONObject(i);
					String outputfile="committee"+jsobj.optString("filename");
					if(!download_file(outputfile, jsobj.optString("link"))) {
						failed=true;
						break;
					};
				} catch (JSONException e) {
				}
			}
			if(!failed) {
				BravivexApplication.getHelper(this).save_meta_data("venueid","committee_list",jarray.toString());
				generate_committe_images(jarray);
			}
			
		}
	}

	/**
	 * Draws one member card into the band that starts at offsety: the photo cropped to a circle at
	 * x 0, then the name and position at x 210, then the category below them. Each text shrinks in
	 * 0.5-pixel steps until it fits a layout 491 pixels wide (511 - 20).
	 */
	void drawPic(Canvas newcanvas,Bitmap pbm3,JSONObject jsobj,float offsety,String length_column){
		Bitmap circularBitmap2=GLClockDesign.getCirclularBitmap(pbm3);
		// If no circular bitmap comes back, nothing at all is drawn for this member.
		if(circularBitmap2!=null){
			Paint paint2=new Paint();
			paint2.setAntiAlias(true);
			newcanvas.drawBitmap(circularBitmap2, 0,offsety, paint2);
			circularBitmap2.recycle();

			TextPaint textPaint2 = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			StaticLayout textLayout =null;
			AssetManager am = getResources().getAssets();
			// The name and category use PTF75F and the position uses PTF76F. Each typeface is
			// loaded from assets on every call.
			Typeface tpf = Typeface.createFromAsset(am, "Fonts/PTF75F.ttf");
			textPaint2.setColor(Color.WHITE);

			textPaint2.setTypeface(tpf);
			textPaint2.setShadowLayer(5, 2,2, Color.rgb(15, 15, 15));
			String multiline_text;

			float MAX_TEXTSIZE;
			// length_column is the member's title value. "1" means the member has the image to
			// itself: the name starts at 48 pixels and may wrap, as long as it stays within 200
			// pixels of height. Any other value starts at 34 pixels and must fit on one line.
			if (length_column.equals("1")) {
				MAX_TEXTSIZE = 48;
			} else {
				MAX_TEXTSIZE = 34;
			}
			float firstsize=MAX_TEXTSIZE;
				multiline_text =jsobj.optString("committee_name");
				Log.d("doctor_list", multiline_text);
				// Example: a name too long for one line at 34 is tried at 34, 33.5, 33 and so on
				// until getLineCount is 1. If nothing fits, the loop ends at 10 and keeps that
				// layout even though it still wraps.
				for (float j = MAX_TEXTSIZE; j >= 10; j = j - .5f) {
					textPaint2.setTextSize(j);
					firstsize = j;
					textLayout = new StaticLayout(multiline_text, textPaint2,
							(int) 511 - 20, Layout.Alignment.ALIGN_NORMAL,
							1.0F, 0.0F, true);
					if (length_column.equals("1")) {
						if (textLayout.getHeight() <= 200) {
							break;
						}
					} else {
						if (textLayout.getLineCount() == 1) {
							break;
						}
					}
				}
				// fh is the height of the name block. The position and category rows are placed
				// below it.
				float fh = textLayout.getHeight();
			multiline_text=jsobj.optString("committee_position");
			newcanvas.save();
			// For a lone member the name is centred on offsety+100. Its top sits at 15 + 85 -
			// fh/2, so a name 60 pixels high starts at offsety+70.
			if (length_column.equals("1")) {
				newcanvas.translate(210,offsety+15 + (85- fh /2));
			}
			else{
				newcanvas.translate(210,offsety+15);
			}

			textLayout.draw(newcanvas);
			newcanvas.restore();
			tpf = Typeface.createFromAsset(am, "Fonts/PTF76F.ttf");
			textPaint2.setTypeface(tpf);
			Log.d("doctor_list", multiline_text);
			textPaint2.setColor(Color.WHITE);

			// The position starts 4 pixels below the size the name ended at, and only a one-line
			// fit is tested.
			for (float j = firstsize-4; j >= 10; j = j - .5f) {
				textPaint2.setTextSize(j);
				textLayout = new StaticLayout(multiline_text, textPaint2,
						(int) 511 - 20, Layout.Alignment.ALIGN_NORMAL,
						1.0F, 0.0F, true);

					if (textLayout.getLineCount() == 1) {
						break;
					}

			}
			// fw1 is the height of the position block plus a 4-pixel gap. It places the category
			// row.
			int fw1= textLayout.getHeight() +4;

			newcanvas.save();

			newcanvas.translate(210,offsety+15+fh+4);


			textLayout.draw(newcanvas);
			newcanvas.restore();
			String category="";
			// details holds a PHP-serialized array that is decoded with Pherialize. Only its
			// category key is read; if the key is missing, the category stays empty.
			if(jsobj.has("details")){

				MixedArray details = Pherialize.unserialize(jsobj.optString("details")).toArray();
				if (details.containsKey("category")) {
					category=details.getString("category");
				}

			}

			tpf = Typeface.createFromAsset(am, "Fonts/PTF75F.ttf");
			Log.d("doctor_list", category);
			textPaint2.setColor(Color.YELLOW);

			textPaint2.setTypeface(tpf);

			for (float j = 34; j >= 10; j = j - .5f) {
				textPaint2.setTextSize(j);
				// ALIGN_OPPOSITE right-aligns the category inside the 491-pixel box. The box's
				// left edge is at x 200, so the text ends at x 691 in the 712-pixel-wide image.
				textLayout = new StaticLayout(category, textPaint2,
						(int) 511 - 20, Layout.Alignment.ALIGN_OPPOSITE,
						1.0F, 0.0F, true);
				if (textLayout.getLineCount() == 1) {
					break;
				}
			}

			newcanvas.save();

			// The category row sits below the name (fh), the position block (fw1) and a further 44
			// pixels.
			newcanvas.translate(200,offsety+15+fh + fw1+44);


			textLayout.draw(newcanvas);
			newcanvas.restore();
		}
	}
	/**
	 * Packs the member list into 712x408 PNG cards holding one or two members each and writes them
	 * as uploads/doclist0.png, doclist1.png and so on. It then broadcasts SERVICE_UPDATE with
	 * update_type 26, whose jarray extra lists each card's file, member ids and JSON. A member
	 * titled "1" always gets a card of its own. If the next member is titled "1", it is not drawn
	 * on the current card and starts the next one. A JSONException ends the loop, and the cards
	 * built up to that point are still broadcast.
	 */
	void generate_committe_images(JSONArray jarray){
		JSONObject jsobj,jsobj2;
		File externaldir=BravivexApplication.get_external_path();
		if(jarray.length()>0){
			JSONArray carray=new JSONArray();
			int j=0;
			// each image holds up to two entries; i is advanced inside the loop
			for(int i=0;i<jarray.length();){
				Canvas newcanvas;
				JSONObject doclist;
				// cateory_title defaults to "0", so a member without a title can share a card.
				String venueid,venueid2="",cateory_title="0";
				try {
					jsobj=jarray.getJSONObject(i);
					venueid=jsobj.optString("id");
					if(jsobj.has("title"))
						cateory_title=jsobj.optString("title");
					i++;
					int total_doctor=0;
					// The first member's band starts at y 0 and the second member's at y 200,
					// inside the 408-pixel height.
					Bitmap newbmp=Bitmap.createBitmap(712, 408, Bitmap.Config.ARGB_8888);
					Paint paint = new Paint();
					paint.setAntiAlias(true);
					paint.setColor(Color.rgb(255, 255, 255));
					newcanvas=new Canvas(newbmp);
					String outputfile="committee"+jsobj.optString("filename");
					File outfile=new File(externaldir,outputfile);
					// isInside stops a server-supplied filename from resolving outside the
					// external directory. A photo that cannot be decoded is deleted, so
					// download_file fetches it again on the next committee download.
					if(outfile.exists() && isInside(externaldir,outfile)){
						// total_doctor counts the members on this card whose photo file exists: 0,
						// 1 or 2.
						total_doctor=1;
						Bitmap pbm=BitmapFactory.decodeFile(outfile.getAbsolutePath());
						if(pbm!=null){
							drawPic(newcanvas,pbm,jsobj,0,cateory_title);
						}else
							outfile.delete();
					}
					// There is no second member when the first is titled "1" or when the first was
					// the last element.
					if(cateory_title.equals("1")||i>=jarray.length()){
						jsobj2=null;
					} else{
						jsobj2=jarray.getJSONObject(i);
						venueid2=jsobj2.optString("id");
						// Reset so that the second member's own title, not the first member's,
						// decides the branch below.
						cateory_title="";
						if(jsobj2.has("title"))
							cateory_title=jsobj2.optString("title");
						if(!cateory_title.equals("1")){
							i++;

							outputfile="committee"+jsobj2.optString("filename");
							outfile=new File(externaldir,outputfile);
							if(outfile.exists() && isInside(externaldir,outfile)){
								total_doctor++;
								Bitmap pbm2=BitmapFactory.decodeFile(outfile.getAbsolutePath());
								if(pbm2!=null){
									drawPic(newcanvas,pbm2,jsobj2,200,cateory_title);
								}
								else
									outfile.delete();
							}
						}
					}
					doclist=new JSONObject();
					// j counts the cards written, so files run doclist0.png, doclist1.png and so
					// on. FileOutputStream truncates any file of the same name left by an earlier
					// run.
					outputfile="uploads/doclist"+j+".png";
					outfile=new File(externaldir,outputfile);
					doclist.put("file", outfile.getAbsolutePath());
					doclist.put("total_doctor", total_doctor);
					doclist.put("docid1", venueid);
					doclist.put("duration", 5000.0);
					doclist.put("always_inner_view", false);
					if(jsobj!=null)
					doclist.put("js1", jsobj.toString());
					doclist.put("docid2", venueid2);
					if(jsobj2!=null)
					doclist.put("js2", jsobj2.toString());
					// A failed write is swallowed and the card is still added to carray. newbmp is
					// recycled only when the write completes.
					try {
						FileOutputStream out = new FileOutputStream(outfile);
						newbmp.compress(Bitmap.CompressFormat.PNG, 100, out);
						out.flush();
						out.close();
						newbmp.recycle();
					} catch (IOException e) {
					}

					carray.put(doclist);
					j++;
				} catch (JSONException e) {
					break;
				}
			}
			// Sent once, after all cards are built. Nothing is sent when the input array is empty.
			Intent returnIntent = new Intent("SERVICE_UPDATE");
			returnIntent.putExtra("update_type",26);
			returnIntent.putExtra("plugginid","committee");
			returnIntent.putExtra("jarray",carray.toString());
			returnIntent.putExtra("enlarge_scale",1.0f);
			returnIntent.putExtra("always_inner_view",false);
			sendBroadcast(returnIntent);
		}
	}
	
	

	
	/**
	 * Decodes the PHP-serialized meta_value extra. For id_cmd 103, 121 or 104 it fetches the theme
	 * file if enabled, then stores meta_value under the clock, solat_time or count_down key of
	 * backgnd_theme and broadcasts result 1000. If enable is not "1", no file is fetched but the
	 * setting is still saved. If the download fails, the case breaks before both the save and the
	 * broadcast. Any other id_cmd only logs.
	 */
	public void download_backround_theme(Intent intent){
		String meta_value=intent.getStringExtra("meta_value");
		if(meta_value.length()>0){
			MixedArray spg_data = Pherialize.unserialize(meta_value).toArray();
			int id_cmd = spg_data.getInt("id_cmd");
			String enable_value =spg_data.getString("enable");
			boolean enable =enable_value.equals("1");
			DatabaseHandler db =BravivexApplication.getHelper(this);
			String file_loc="",link="";
			switch(id_cmd){
				case 103:
					file_loc = spg_data.getString("fileloc");
					link=spg_data.getString("link");
					// download_file keeps an existing file, so a fileloc that was downloaded
					// before is not fetched again.
					if(enable){
						if(!download_file("backgnd_theme"+file_loc,link)) break;
					}
					db.save_meta_data("backgnd_theme","clock",meta_value);
					Intent intent2=new Intent(NOTIFICATION);
					intent2.putExtra(RESULT, 1000);
					sendBroadcast(intent2);
					break;
				case 121:
					file_loc = spg_data.getString("fileloc");
					link=spg_data.getString("link");
					if(enable){
						if(!download_file("backgnd_theme"+file_loc,link)) break;
					}
					db.save_meta_data("backgnd_theme","solat_time",meta_value);
					 intent2=new Intent(NOTIFICATION);
					intent2.putExtra(RESULT, 1000);
					sendBroadcast(intent2);
					break;
				case 104:
					file_loc = spg_data.getString("fileloc");
					link=spg_data.getString("link");
					if(enable){
						if(!download_file("backgnd_theme"+file_loc,link)) break;
					}
					db.save_meta_data("backgnd_theme","count_down",meta_value);
					 intent2=new Intent(NOTIFICATION);
					intent2.putExtra(RESULT, 1000);
					sendBroadcast(intent2);
					break;
			}
			Log.d("service", "enable:"+enable_value+" id_cmd:"+id_cmd+" fileloc:"+file_loc+" link:"+link);
		}
	}
	/**
	 * Downloads urllink to target, relative to the external directory. It returns true on success
	 * or when a regular file already exists at target. It returns false when target escapes that
	 * directory or the transfer throws. A directory at the target is first emptied of its plain
	 * files and removed, so that a file can take its name.
	 */
	boolean download_file(String target, String urllink){
		File outfile=BravivexApplication.get_external_path();
		File finaloutfile=new File(outfile,target);
		if(!isInside(outfile,finaloutfile)) return false;
		if(finaloutfile.exists() && finaloutfile.isDirectory())
		{
			String[] children = finaloutfile.list();
			for (int i = 0; i < children.length; i++) {
				File tmp=new File(finaloutfile, children[i]);
				if(!tmp.isDirectory()){
					Log.d("service", "Delete File"+tmp.getPath());
					if(!tmp.delete()){
						Log.d("service", "DELETE FAIL");
					}
				}
			}
			finaloutfile.delete();
		}
		if(!finaloutfile.exists()){
			// Missing parent folders are created so the rename below has a place to land.
			File parent=finaloutfile.getParentFile();
			if(!parent.exists()){
				String xnpath=finaloutfile.getParent();
				File npath=new File(xnpath+"/");
				npath.mkdirs();
				
			}
			InputStream input = null;
			OutputStream output = null;
			File tmpfile=null;
			try {
				Log.d("download", urllink);
				// The temp file sits in the root of the external directory, on the same volume as
				// the target, which File.renameTo needs to move it.
				tmpfile=new File(outfile,System.currentTimeMillis()+".prefix");
				if (tmpfile.exists()){
					tmpfile.delete();
				}
				Log.d("service", "Start downloading..."+urllink);
				HttpURLConnection connection = (HttpURLConnection) new URL(
						urllink).openConnection();
				connection.setRequestMethod("GET");
				connection.setDoOutput(true);
				Log.d("service", "Start downloading...1.."+urllink);
				connection.connect();
				Log.d("service", "Start downloading...2.."+urllink);
				input = connection.getInputStream();
				output = new FileOutputStream(tmpfile.getPath());
				byte data[] = new byte[1024];
				long total = 0,cstot=0;
				int count;
				// cstot only throttles logging to about every 20 KB. This method sends no progress
				// broadcasts.
				while ((count = input.read(data)) > 0) {
					output.write(data, 0, count);
					total += count;
					cstot+=count;
					if(cstot>20480){
						Log.d("service", "size:"+(total));
						cstot=0;
						
					}
					
				}
				Log.d("service", String.valueOf(total));
				output.close();
				Log.d("service", String.valueOf(total));
				// An existing target is removed before the rename. The rename's outcome is only
				// logged.
				if(finaloutfile.exists()) finaloutfile.delete();
				Log.d("service", String.valueOf(total));
				tmpfile.renameTo(finaloutfile);
				if(finaloutfile.exists()){
					Log.d("servcie", "done:"+String.valueOf(total));
				}else Log.d("service", "failed:"+String.valueOf(total));
				
			} catch (IOException e) {
				// A failure deletes the partial temp file and reports false to the caller.
				if(tmpfile!=null && tmpfile.exists()) tmpfile.delete();
				return false;
			} catch (Exception e) {
				e.printStackTrace();
				if(tmpfile!=null && tmpfile.exists()) tmpfile.delete();
				return false;
			} finally {
				// After a successful rename the temp file no longer exists, so these deletes only
				// remove a leftover from an error path.
				try {
					if (input != null){
						input.close();
						if(tmpfile!=null && tmpfile.exists()) tmpfile.delete();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					if (output != null){
						output.close();
						if(tmpfile!=null && tmpfile.exists()) tmpfile.delete();
					}
					
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}
	/**
	 * Downloads the theme with the given id from the server into clock_theme/<filename>.
	 * meta_value is then stored either as the global clock theme (theme_data) or, when
	 * venueid_design is given, under that venue design. Progress goes through publishResults keyed
	 * by location: 2000 at the start, 1500 during the transfer and 1000 at the end. Failures also
	 * send 1000 but with progress 0, so a listener tells them apart by PROGRESS.
	 */
	protected void download_clock_theme(Intent intent) {
		if(intent!=null){
			
			String location=intent.getStringExtra("filename");
			int theme_id=intent.getIntExtra("id", 0);
			String venueid=intent.getStringExtra("venueid");
			// Missing string extras become empty strings, so they can be concatenated and
			// length-checked.
			if(venueid==null) venueid="";
			String venueid_design=intent.getStringExtra("venueid_design");
			if(venueid_design==null) venueid_design="";
			String userid=intent.getStringExtra("userid");
			if(userid==null) userid="";
			File imgdata=BravivexApplication.get_external_path();
			File outfile=new File(imgdata,"clock_theme");
			if(!outfile.exists()){
				outfile.mkdir();
			}
			outfile=new File(imgdata,"clock_theme/"+location);
			// Returns quietly, with no broadcast, if filename resolves outside clock_theme.
			if(!isInside(new File(imgdata,"clock_theme"),outfile)) return;
			DatabaseHandler db =BravivexApplication.getHelper(this);

			Log.i("meta_value_save", intent.getStringExtra("meta_value"));
			Log.i("venueid", venueid);
			File oldtheme=null;
			// For the global theme, the file of the currently saved theme is remembered so it can
			// be deleted once the new file replaces it.
			if(venueid_design.length()==0){
				String jsval=db.get_meta_data("clock_theme","theme_data");
				if(jsval.length()>0) {
					MixedArray param = Pherialize.unserialize(jsval).toArray();
					if (param.containsKey("url")) {
						File curpoute = new File(imgdata, "clock_theme/" + param.getString("filename"));
						if (curpoute.exists() && isInside(new File(imgdata, "clock_theme"), curpoute)) {
							oldtheme=curpoute;
						}
					}
				}
			}else{
				String jsval=db.get_meta_data("clock_venue_design",venueid_design);
				if(jsval.length()>0) {
					MixedArray param = Pherialize.unserialize(jsval).toArray();
					param.containsKey("url");
				}
			}
			InputStream input = null;
			OutputStream output = null;
			HttpURLConnection connection = null;
			getApplicationContext().getCacheDir();
			File tmpfile=null;
			try {
				
				String urllink="https://www.vendor.example/apps/download_theme.php?id="+theme_id+"&deviceid="+BravivexApplication.getDeviceId(this)+"&userid="+userid;
				// venueid was set to "" above if missing, so this parameter is always appended,
				// possibly with an empty value.
				if(venueid!=null) urllink+="&venueid="+venueid;
				Log.d("download", urllink);
				tmpfile=new File(imgdata,System.currentTimeMillis()+".prefix");
				if (tmpfile.exists()){
					tmpfile.delete();
				}
				Log.d("WS", "Start downloading..."+urllink);
				connection = (HttpURLConnection) new URL(
						urllink).openConnection();
				connection.setRequestMethod("GET");
				connection.setDoOutput(true);
				Log.d("WS", "Start downloading...1.."+urllink);
				connection.connect();
				Log.d("WS", "Start downloading...2.."+urllink);
				input = connection.getInputStream();
				output = new FileOutputStream(tmpfile.getPath());
				byte data[] = new byte[1024];
				long total = 0, tmp_total=0;;
				int count;
				publishResults(location,outfile.getAbsolutePath(),2000,0,0);
				while ((count = input.read(data)) > 0) {
					total += count;
					tmp_total += count;
					// tmp_total counts the bytes since the last 1500 update. Once it passes
					// 100000, an event is sent with PROGRESS 150 and the counter restarts.
					if(tmp_total>100000){
						Log.d("dwn", "size:"+(total));
						tmp_total=0;
						output.write(data, 0, count);
						publishResults(location,outfile.getAbsolutePath(),1500,150,0);
					}else output.write(data, 0, count);
				}
				Log.d("dwn", String.valueOf(total));
				output.close(); // close the file here
				if(outfile.exists()) outfile.delete();
				tmpfile.renameTo(outfile);
				 Log.i("meta_value_save", intent.getStringExtra("meta_value"));
				if(venueid_design.length()==0){
					db.save_meta_data("clock_theme","theme_data",intent.getStringExtra("meta_value"));
					// The old file is deleted only when it differs from the new target, so
					// reinstalling the same filename keeps the fresh download.
					if(oldtheme!=null && !oldtheme.equals(outfile)) oldtheme.delete();
					publishResults(location,outfile.getAbsolutePath(),1000,100,1);
				}else{
					db.save_meta_data("clock_venue_design",venueid_design,intent.getStringExtra("meta_value"));
					// Venue designs get a fuller broadcast. Besides the publishResults fields, it
					// carries the path under file and the saved meta_value.
					Intent intent3 = new Intent(NOTIFICATION);
					intent3.putExtra(FILEPATH, outfile.getAbsolutePath());
					intent3.putExtra(RESULT, 1000);
					intent3.putExtra("PROGRESS", 100);
					intent3.putExtra("KEY", location);
					intent3.putExtra("file", outfile.getAbsolutePath());
					intent3.putExtra("meta_value",intent.getStringExtra("meta_value"));

					sendBroadcast(intent3);
				}


			} catch (IOException e) {
				if(tmpfile!=null && tmpfile.exists()) tmpfile.delete();
				publishResults(location,outfile.getAbsolutePath(),1000,0,0);
			} catch (Exception e) {
				e.printStackTrace();
				if(tmpfile!=null && tmpfile.exists()) tmpfile.delete();
				publishResults(location,outfile.getAbsolutePath(),1000,0,0);
			} finally {
				try {
					if (input != null){
						input.close();
						if(tmpfile!=null && tmpfile.exists()) tmpfile.delete();
					}
						
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					if (output != null){
						output.close();
						if(tmpfile!=null && tmpfile.exists()) tmpfile.delete();
					}
					
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			

		}
	}
	/**
	 * Handles one recitation audio file and the text of one sura. It first makes sure the sura
	 * list, with a verse count per sura, is cached. It then downloads adzans/<voice>/<filename> if
	 * that file is missing. Finally it compares the verse counts stored locally with the list. If
	 * the base text (DatabaseID 1) is incomplete, it fetches the base text plus the translation;
	 * otherwise it fetches the translation alone when fewer translation rows are stored. The
	 * language comes from the quranic lang_use setting and defaults to 200.
	 */
	protected void download_quran_voice(Intent intent) {
		if(intent!=null){
			String voice=intent.getStringExtra("voice");
			
			String filename=intent.getStringExtra("filename");
			// A total_size of 0 or less aborts the job. A value of 1 means the size is unknown and
			// is asked from the server. Any larger value is the expected byte count used for
			// percentages.
			long total_size=intent.getLongExtra("total_size",0);
			int suraID=intent.getIntExtra("suraID",1);
			if(voice==null)
				voice="alafasy";
			if(isDownloading){
				Log.d("WS","downloading in progress....");

				return;
			}
			if(total_size<=0) return;
			Random random = new Random();
			int idx=0;
			int threads=random.nextInt(2);
			idx=0+threads;
			String sura_list;
			String postparam;
			QuranDBHandler	db=BravivexApplication.getQuranDB(this);
			sura_list=db.get_meta_data("quranic","sura_list");
			// The sura list is fetched once and then cached. If the request fails, sura_list stays
			// empty, new JSONArray("") throws below, and the job ends with a result 100 broadcast.
			if(sura_list.length()==0){
				String function_link="https://www.vendor.example/"+"apps/sc_functions.php";
				postparam="function_id="+String.valueOf(154)+"&userid=1&DatabaseID="+1+"&suraID=2&TranslationID="+200;
				JSONArray jary=get_post_method(function_link,postparam);
				if(jary!=null){
					sura_list=jary.toString();
					db.save_meta_data("quranic","sura_list",sura_list);
				}
				Log.d("get", function_link+postparam);
			}

					Log.d("sura_list", sura_list);
					JSONArray suralist;
					try {
						suralist = new JSONArray(sura_list);
						File adzandir=new File(BravivexApplication.get_external_path(),"adzans");
						// Both the reciter folder and the file must resolve under adzans.
						// Otherwise the method returns before isDownloading is set.
						if(!isInside(adzandir,new File(adzandir,voice)) || !isInside(adzandir,new File(adzandir,voice+"/"+filename))) return;
						this.isDownloading=true;
						File outfile=BravivexApplication.get_external_path();
						File finaloutfile=new File(outfile,"adzans/"+voice);

						if(!finaloutfile.exists()){
							finaloutfile.mkdirs();
						}


						String urllink;
						finaloutfile=new File(outfile,"adzans/"+voice+"/"+filename);
						// An existing audio file is kept and not downloaded again, but the text
						// sync below still runs.
						if(!finaloutfile.exists()){
							if(total_size==1) {
								// size unknown: ask the server for it
								String postparam2="reciter="+voice+"&fileid="+filename+"&deviceid="+BravivexApplication.getDeviceId(this);
								String function_link2="https://www.vendor.example/"+"apps/get_file_size.php";
								JSONArray jary2=get_post_method(function_link2,postparam2);
								if(jary2!=null){
									Log.d("debug_mesg",jary2.toString());
									// An empty or unparsable reply sets total_size to 0. That
									// skips the audio download but not the text sync.
									if(jary2.length()>0){
										try {
											total_size=jary2.getJSONObject(0).optLong("tsize");
										} catch (JSONException e) {
											total_size=0;
										}
									}else total_size=0;
								}else total_size=0;
							}
							if(total_size>0){
								InputStream input = null;
								OutputStream output = null;
								HttpURLConnection connection = null;
								getApplicationContext().getCacheDir();
								File tmpfile=null;
								try {

									urllink="https://www.vendor.example/apps/download_voice.php?reciter="+voice+"&fileid="+filename+"&deviceid="+BravivexApplication.getDeviceId(this);
									Log.d("download", urllink);
									tmpfile=new File(outfile,System.currentTimeMillis()+".prefix");
									if (tmpfile.exists()){
										tmpfile.delete();
									}
									Log.d("WS", "Start downloading..."+urllink);
									connection = (HttpURLConnection) new URL(
											urllink).openConnection();
									connection.setRequestMethod("GET");
									connection.setDoOutput(true);
									Log.d("WS", "Start downloading...1.."+urllink);
									connection.connect();
									Log.d("WS", "Start downloading...2.."+urllink);

									input = connection.getInputStream();
									output = new FileOutputStream(tmpfile.getPath());

									byte data[] = new byte[1024];
									long total = 0, tmp_total=0,tmp_size2;
									int count;
									Log.d("dwn", "tsize:"+total_size);
									publishResults(filename,finaloutfile.getAbsolutePath(),200,0,0);
									while ((count = input.read(data)) > 0) {
										output.write(data, 0, count);
										total += count;
										tmp_total += count;
										// An update goes out once more than 100000 bytes have
										// arrived since the last one. Example: at 500,000 bytes of
										// a total_size of 2,000,000, percent is 0.25, sent as
										// PROGRESS 25 and download_progress 0.25.
										if(tmp_total>100000){
											tmp_size2=total;
											Log.d("dwn", (tmp_size2)+"/"+total_size);
											double percent=tmp_size2;
											percent/=total_size;
											publishResults(filename,finaloutfile.getAbsolutePath(),150,(int)(100*percent),(float)percent);
											tmp_total=0;

										}
									}
									Log.d("dwn", (total)+"/"+total_size);
									output.close(); // close the file here
									if(finaloutfile.exists())
										finaloutfile.delete();
									tmpfile.renameTo(finaloutfile);
									publishResults(filename,finaloutfile.getAbsolutePath(),150,100,1);

								} catch (IOException e) {
									if(tmpfile!=null && tmpfile.exists()) tmpfile.delete();
								} catch (Exception e) {
									e.printStackTrace();
									if(tmpfile!=null && tmpfile.exists()) tmpfile.delete();
								} finally {
									try {
										if (input != null){
											input.close();
											if(tmpfile!=null && tmpfile.exists()) tmpfile.delete();
										}

									} catch (IOException e) {
										e.printStackTrace();
									}
									try {
										if (output != null){
											output.close();
											if(tmpfile!=null && tmpfile.exists()) tmpfile.delete();
										}

									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
						}

						// j is fixed at 1, so count[0] holds the number of base-text verses
						// (DatabaseID 1) already stored for suraID.
						int j=1;
						int quranlang=200;

						String activation_id;

						DatabaseHandler helper=BravivexApplication.getHelper(this);
						int count[] =new int[2];

						int cnt2=0,cnt3=0;
						count[j-1]=is_exist(j,suraID);

						JSONArray jarray;
						cnt2=count[j-1];
						// suraID is 1-based, so its list entry is at suraID-1. A suraID beyond the
						// list makes getJSONObject throw JSONException, which ends the job with
						// result 100 and progress 0.
						if(cnt2<suralist.getJSONObject(suraID-1).getInt("count")){


							publishResults(filename,"",200,0,0);
							activation_id=helper.get_meta_data("profile","user_id");
							String sc_lang=helper.get_meta_data("quranic","lang_use");
							if(sc_lang.length()>0)
								quranlang=Integer.valueOf(sc_lang);

							String function_link="https://www.vendor.example/"+"apps/sc_functions.php";
							// Function 155 returns each verse with its base text and its
							// translation, plus a Bismillah field that is read on verse 1.
							postparam="function_id="+String.valueOf(155)+"&userid="+activation_id+"&DatabaseID="+1+"&suraID="+String.valueOf(suraID)+"&TranslationID="+String.valueOf(quranlang);
							jarray=get_post_method(function_link,postparam);
							if(jarray!=null) {
								for (int x = 0; x < jarray.length(); x++) {
									JSONObject jsobj;

									try {
										jsobj = jarray.getJSONObject(x);

										int dbid = jsobj.optInt("DatabaseID");
										int sid = jsobj.optInt("SuraID");
										int vid = jsobj.optInt("VerseID");
										String ayahtxt = jsobj.optString("AyahText");

										db.save_quranic_verse(dbid, sid, vid, ayahtxt);
										if (jsobj.optInt("VerseID") == 1) {

											db.save_quranic_verse(quranlang, 1, 1, jsobj.optString("Bismillah"));
										}

										db.save_quranic_verse(quranlang, jsobj.optInt("SuraID"), jsobj.optInt("VerseID"), jsobj.optString("Translation"));
										// An event with result 150 and zero progress goes out on
										// every tenth verse (x = 0, 10, 20 and so on).
										if (x % 10 == 0) {
											publishResults(filename, "", 150, 0, 0);
										}
									} catch (JSONException e) {
									}

								}
								// Done markers are written whenever the request returned an array,
								// even if some elements failed to parse.
								db.save_meta_data("quranic","1_"+suraID,"done");
								db.save_meta_data("quranic",quranlang+"_"+suraID,"done");
							}



						}
						else {
							publishResults(filename,"",200,0,0);
							String sc_lang=helper.get_meta_data("quranic","lang_use");
							if(sc_lang.length()>0)
								quranlang=Integer.valueOf(sc_lang);
							cnt3=is_exist(quranlang,suraID);
							// Function 157 takes the language as DatabaseID, and each row it
							// returns is stored under its own DatabaseID.
							if(cnt3<cnt2){

									activation_id=helper.get_meta_data("profile","user_id");
									String function_link="https://www.vendor.example/"+"apps/sc_functions.php";
									postparam="function_id="+String.valueOf(157)+"&userid="+activation_id+"&DatabaseID="+quranlang+"&suraID="+String.valueOf(suraID);
									jarray=get_post_method(function_link,postparam);
									if(jarray!=null) {
										for (int x = 0; x < jarray.length(); x++) {
											JSONObject jsobj;
											try {
												jsobj = jarray.getJSONObject(x);
												int vid = jsobj.optInt("VerseID");
												if (vid == 1) {
													db.save_quranic_verse(jsobj.optInt("DatabaseID"), 1, 1, jsobj.optString("Bismillah"));
												}
												db.save_quranic_verse(jsobj.optInt("DatabaseID"), jsobj.optInt("SuraID"), jsobj.optInt("VerseID"), jsobj.optString("AyahText"));
												if (x % 10 == 0) {

													publishResults(filename, "", 150, 0, 0);

												}
											} catch (JSONException e) {
											}

										}
										db.save_meta_data("quranic",quranlang+"_"+suraID,"done");
									}


							}

						}

						// The final event, result 100 with progress 100 and 1, is sent whether or
						// not any text was fetched.
						publishResults(filename,"",100,100,1);

					} catch (JSONException e1) {
						publishResults(filename,"",100,0,0);
					}
					// Cleared after both the normal path and the JSONException path.
					this.isDownloading=false;

		}

	}

	/**
	 * Counts the verses stored in the quran table for one language id and one sura. It returns 0
	 * when the query yields no row or no total column.
	 */
	public int is_exist(int lang_id,int SuraID){
		int total=0;

		QuranDBHandler mDbHelper=BravivexApplication.getQuranDB(this);
		SQLiteDatabase mdb=mDbHelper.getReadableDB();
		String query="Select count(VerseID) as total from quran where DatabaseID" +
				"='"+ lang_id +"' and SuraID" +
				"='" + SuraID +"'";

		Cursor cur =  mdb.rawQuery(query,null);
		int index;
		if(cur.moveToFirst()){
			index = cur.getColumnIndex("total");
			if(index >=0){
				total=  cur.getInt(index);
			}
		}
		cur.close();

		return total;
	}

	/**
	 * Sends postparam as a form-encoded POST body to function_link and parses the reply as a JSON
	 * array. It returns null on a non-200 status, a malformed URL or an I/O error. A 200 reply
	 * that is not a JSON array also yields null, because tmp_array is never set. Redirects are not
	 * followed, so a 3xx reply counts as a failure.
	 */
	protected JSONArray get_post_method(String function_link, String postparam){

		byte[] postdata=null;
		int postdatalength=0;
		HttpURLConnection connection = null;
		StringBuilder total = new StringBuilder();
		JSONArray tmp_array=null;
		try {
			Log.d("trace","start...1");
			// getBytes uses the platform default charset, which is UTF-8 on Android, so
			// Content-Length matches the bytes written.
			postdata=postparam.getBytes();
			postdatalength= postdata.length;

			URL url = new URL(function_link);
			connection = (HttpURLConnection) url.openConnection();
			connection.setDoOutput( true );
			connection.setInstanceFollowRedirects( false );
			connection.setRequestMethod( "POST" );
			connection.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded");
			Log.d("trace","start...3");
			connection.setRequestProperty( "charset", "utf-8");
			connection.setRequestProperty( "Content-Length", Integer.toString( postdatalength));
			connection.setUseCaches( false );
			Log.d("trace",function_link+postparam);
			DataOutputStream wr = new DataOutputStream( connection.getOutputStream());
			// Send request
			wr.write( postdata );
			Log.d("trace", "start...6");
			// getResponseCode completes the request, so the body has to be written before this
			// call.
			int HttpResult =connection.getResponseCode();
			Log.d("trace", "start...7");
			Log.i("POST", "HTTP Response is : "
					+ connection.getResponseMessage() + ": " + HttpResult);
			wr.flush();
			wr.close();


			if(HttpResult ==HttpURLConnection.HTTP_OK){
				BufferedReader br = new BufferedReader(
						new InputStreamReader(connection.getInputStream(),"utf-8"));
				String line = null;
				while ((line = br.readLine()) != null) {
					// Each line is rejoined with a newline. The JSON parser ignores the added
					// whitespace.
					total.append(line + "\n");
					Log.d("WS", line);
				}
				br.close();
			}else {
				System.out.println(connection.getResponseMessage());
				connection.disconnect();
				return null;
			}
			try {
				Log.d("WS", "f="+total.toString());

				tmp_array = new JSONArray(total.toString());

			} catch (JSONException e) {
				Log.e("log_tag", "Error parsing data "+e.toString());
			}
			System.out.println(""+total.toString());
			if(connection!=null)
				connection.disconnect();
			return tmp_array;
		} catch (MalformedURLException e) {

			e.printStackTrace();
			if(connection!=null)
				connection.disconnect();
			return null;
		} catch (IOException e) {

			e.printStackTrace();
			if(connection!=null)
				connection.disconnect();
			return null;
		}

	}
	
	/**
	 * Compares canonical paths, which resolve ".." segments and symbolic links, so new File(base,
	 * "../x") is rejected. Requiring the separator after basePath keeps a sibling such as
	 * /data/app2 from matching the base /data/app. An I/O error counts as outside.
	 */
	private static boolean isInside(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Copies src to dst in 1 KB chunks, creating dst or truncating it if it exists.
	 */
	public void copy(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dst);

		// Transfer bytes from in to out
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
	}
	
}
