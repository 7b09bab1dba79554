/*
 * Keeps a registry of display plugins and, one plugin per call, turns each plugin's stored data
 * into images or JSON that are sent out as SERVICE_UPDATE broadcasts. loadPluggin reads
 * PHP-serialized settings from the meta_data table and registers plugins through addPluggin and
 * assignPluggin, adding parents before children. Each registered plugin goes into
 * pluggin_sync_list, which drives data fetching, and top-level ones also go into pluggin_list,
 * which drives rendering. query_pluggin walks pluggin_list with the static cursor pluggin_index
 * and dispatches on draw_style. firstSyncData and processWhenDone walk pluggin_sync_list with
 * pluggin_sync_index and start one ChkServer fetch per call until the pass ends. _mutex guards the
 * two maps and both cursors.
 */
package com.ixremex.lib;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.bravivex.lib.BaseService;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.FileAsync;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.UserStatus;

import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;
import de.ailis.pherialize.exceptions.PherializeException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlugginManager
{
	/**
	 * Round-robin cursor for query_pluggin, shared by every instance because it is static; -1
	 * means the next call starts at the first entry, and a call handles the entry at position
	 * pluggin_index + 1.
	 */
	static int pluggin_index = -1;
	/**
	 * Round-robin cursor over pluggin_sync_list for the sync pass; -1 means the next step starts
	 * at the first entry.
	 */
	static int pluggin_sync_index = -1;
	public String venueid;
	Context context;
	/**
	 * When true, query_doctor_list keeps only doctors whose details subclinic equals Department;
	 * the others are sent to FileAsync for a fetch instead of being shown.
	 */
	public boolean same_department = false;
	public String Department = "";
	/**
	 * Takes the database helper and a FileAsync that reports through mHandler; the FileAsync also
	 * gets the application's UserID before any download is requested.
	 */
	public PlugginManager( Context _context, BaseService.UpdateHandler mHandler)
	{
		context = _context;
		mOpenHelper = SignageApplication.getHelper(context);
	    fileAsync = new FileAsync(context, mHandler);	
	    fileAsync.UserID = SignageApplication.UserID;
	}
	/**
	 * Top-level plugins that query_pluggin renders, keyed by keyid. The cursors count positions in
	 * this HashMap's iteration order, so adding or removing entries can change which plugin a
	 * stored index refers to.
	 */
	public Map pluggin_list = Collections.synchronizedMap(new HashMap());
	/**
	 * Every registered plugin, including child and sync-only ones, keyed by keyid; addPluggin
	 * looks entries up here first so that a reload updates the existing object.
	 */
	public Map pluggin_sync_list = Collections.synchronizedMap(new HashMap());
	/**
	 * Fair lock, so waiting threads get it in arrival order; each method that iterates or changes
	 * the two maps or the cursors holds it.
	 */
	public final Lock _mutex = new ReentrantLock(true);
	/**
	 * Marks the sync pass as finished; processWhenDone does work only while this is false, and the
	 * sync methods set it back to true once no matching plugin is left.
	 */
	public boolean query_done = true;
	public boolean enable_committee_display = false;
	private DatabaseHandler mOpenHelper;
	public FileAsync fileAsync = null;
	/**
	 * Wall-clock milliseconds recorded when a sync pass ends.
	 */
	public long last_sync = 0;
	public int offset_second = 0;
	public boolean offset_enabled = false;
	public boolean qos_mode = false;
	public boolean ward_info = false;
	public String qosid = "";
	/**
	 * Copies the w-by-h region that starts at (x, y) in src_bmp into a new ARGB bitmap at (0, 0).
	 * For example (403, 460, 131, 131) copies source pixels 403–534 by 460–591. A null or recycled
	 * source, or a drawing exception, leaves the result fully transparent, but a bitmap of the
	 * requested size is still returned.
	 */
	public Bitmap getBitmapAt(Bitmap src_bmp,int x,int y,int w,int h)
	{
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		try {
			if(src_bmp!=null && src_bmp.isRecycled() == false)
				canvas.drawBitmap(src_bmp, new Rect(x,y,x + w,y + h), new Rect(0,0,w,h), null);
		} catch (Exception e) {
		}
		return bmp;
	}
	public String DisplayGroup = "";
	public String QOSServiceID = "";
	public JSONArray bedinfo_array = null;
	public final Lock _bedinfo_mutex = new ReentrantLock(true);
	/**
	 * Builds a 675-wide card and saves it as uploads/qos_profile/qos.png. The top part holds the
	 * circular photo from committe_file with its name, and the row below holds five circular icons
	 * cut from the watch_style_1 drawable. The method then broadcasts update_type 320 with the
	 * file path and the ward_info flag. When the photo cannot be decoded, the file is deleted and
	 * nothing is drawn or sent.
	 */
	public void get_qos_image(File committe_file,JSONObject js)
	{
		// Card height is 200 for the photo row plus 180 for the icon row, so the icons drawn at
		// y=201 fit.
		int screen_width = 675;
		Bitmap bmp2 = Bitmap.createBitmap(screen_width,200 + 180, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.rgb(255, 255, 255));
		Canvas newcanvas = new Canvas(bmp2);						
		File out = committe_file;
		Bitmap bmp = BitmapFactory.decodeFile(out.getAbsolutePath());
		if(bmp != null)
		{
			try {								
				// drawPic reads committee_name, so the profile name is copied under that key;
				// language "1" selects its 48-point, height-limited layout.
				js.put("committee_name",js.optString("name"));
				js.put("committee_position","");
				drawPic(context,newcanvas,bmp,js,0,"1",200);
				// getIdentifier returns 0 when the drawable does not exist; then the icon row is
				// left blank but the card is still saved and broadcast.
				int imgid = context.getResources().getIdentifier("drawable/watch_style_1", null, context.getPackageName());
				if(imgid > 0)
				{
					bmp = BitmapFactory.decodeResource(context.getResources(), imgid).copy(Bitmap.Config.ARGB_8888, true);
					// Each icon is a 131-pixel square cut from the sheet and made circular at size
					// 130. The x positions step by 132 (132, 264, 396, 528, then 0 for the fifth),
					// so the last icon ends at 658, inside the 675 width.
					Bitmap img1 = GLClockDesign.getCirclularBitmap(getBitmapAt(bmp,403,460,131,131),130);
					newcanvas.drawBitmap(img1, 132, 201, paint);
					img1.recycle();
					img1 = GLClockDesign.getCirclularBitmap(getBitmapAt(bmp,403,599,131,131),130);
					newcanvas.drawBitmap(img1, 132 + 132, 201, paint);
					img1.recycle();
					img1 = GLClockDesign.getCirclularBitmap(getBitmapAt(bmp,532,462,131,131),130);
					newcanvas.drawBitmap(img1, 132 + 132 + 132, 201, paint);
					img1.recycle();
					img1 = GLClockDesign.getCirclularBitmap(getBitmapAt(bmp,535,601,131,131),130);
					newcanvas.drawBitmap(img1, 132 + 132 + 132 + 132, 201, paint);
					img1.recycle();
					img1 = GLClockDesign.getCirclularBitmap(getBitmapAt(bmp,666,462,131,131),130);
					newcanvas.drawBitmap(img1, 0, 201, paint);
					img1.recycle();
					bmp.recycle();
				}
			} catch (JSONException e1) {
			}
			File external_folder = SignageApplication.get_external_path();
			out = new File(external_folder,"uploads/qos_profile/qos.png");								
			// An existing file is deleted so that a fresh PNG is written; otherwise the parent
			// folders are created first so FileOutputStream can open the path.
			if(out.exists() == false)
			{
				File folder = out .getParentFile();
				if(!folder.exists())
				{
					String txt_folder = out.getParent();
					File	newfolder = new File(txt_folder + "/");
					newfolder.mkdirs();
				}				
			}
			else
			{
				out.delete();
			}
			try
			{
				// A write failure is swallowed, and the broadcast below is still sent with the
				// same path.
				FileOutputStream fostream = new FileOutputStream(out);
				bmp2.compress(Bitmap.CompressFormat.PNG, 100, fostream);
				fostream.flush();
				fostream.close();
				bmp2.recycle();
			}
			catch( IOException e)
			{
			}
			Intent intent = new Intent("SERVICE_UPDATE");
			intent.putExtra("update_type", 320);
			intent.putExtra("ward_info", ward_info);
			intent.putExtra("file",out.getAbsolutePath());									
			context.sendBroadcast(intent);	
		}
		else
			committe_file.delete();
	}
	/**
	 * Returns the existing "doctor_list" entry unchanged, or creates one with draw_style 167 so
	 * that query_pluggin routes it to query_doctor_list. The venueid argument is stored only when
	 * the entry is new.
	 */
	public ActifPluggin addDoctorListPluggin(String venueid)
	{
		ActifPluggin actifPluggin = (ActifPluggin) pluggin_list.get("doctor_list");
		boolean insert = false;
		if(actifPluggin == null)
		{			
			actifPluggin = new ActifPluggin(context);
			actifPluggin.cmdid = 167;
			actifPluggin.keyid = "doctor_list";
			actifPluggin.attach_id = "ID";
			actifPluggin.venueid = venueid;
			actifPluggin.sync_field = "update_sync";
			actifPluggin.file_field = "file";
			actifPluggin.draw_style = 167;//doctor list generated at local site
			insert = true;
		}		
		if(insert == true)
		{
			_mutex.lock();
			pluggin_list.put(actifPluggin.keyid,actifPluggin);
			pluggin_sync_list.put(actifPluggin.keyid,actifPluggin);
			_mutex.unlock();
		}
		return actifPluggin;
	}
	/**
	 * Drops the key from both maps. A plugin held only in a parent's child_pluggin_list is not
	 * reached here; the MixedArray overload handles that case.
	 */
	public void removePluggin(String keyid)
	{
		_mutex.lock();
		pluggin_list.remove(keyid);
		pluggin_sync_list.remove(keyid);
		_mutex.unlock();
	}
	public boolean local_sync_only = false;
	/**
	 * Reads the venue's active doctors in name order and collects into jarray those whose profile
	 * picture already exists locally and who pass the department filter. For each of the rest,
	 * FileAsync is asked to fetch the picture. The kept doctors are rendered two per 712x408 PNG
	 * slide, and a single update_type 25 broadcast carries the slide list and the doctor list.
	 * Nothing is broadcast when no doctor qualifies.
	 */
	void query_doctor_list(ActifPluggin actifPluggin)
	{
		SQLiteDatabase db = mOpenHelper.getReadableDB();
		// Both 'ACTIVE' and 'AKTIF' count as active; the venue id is bound as a parameter rather
		// than concatenated.
		String query_str = "select * from specialist where venueid=? and user_type='doctor' and ((active_status='ACTIVE') or (active_status ='AKTIF')) order by name";
		Log.d("timer","refresh: " + query_str);
		File external_folder = BravivexApplication.get_external_path();
		Cursor c = db.rawQuery(query_str, new String[] { String.valueOf(actifPluggin.venueid) });                    			
		if(c != null)
		{
			if (c.moveToFirst()) 
			{  
				JSONArray jarray = new JSONArray();
				do
				{
					// getColumnIndex returns -1 for a column the row lacks, so each field keeps
					// its default of 0 or "" in that case.
					int columnIndex = c.getColumnIndex("id");
					int id = 0;
					String specialistid = "";
					if (columnIndex >= 0)
					{
						id = c.getInt(columnIndex);
					}
					columnIndex = c.getColumnIndex("specialistid");
					if (columnIndex >= 0)
					{
						specialistid = c.getString(columnIndex);
					}
					String name = "";
					String fileloc = "";										
					columnIndex = c.getColumnIndex("sync_date");
					String sync_data ="";
					if (columnIndex >= 0)
					{
						sync_data = c.getString(columnIndex);
					}
					columnIndex = c.getColumnIndex("name");
					if (columnIndex >= 0)
					{
						name = c.getString(columnIndex);						
					}
					columnIndex = c.getColumnIndex("availability");
					String availability="";
					if (columnIndex >= 0)
					{
						availability = c.getString(columnIndex);						
					}
					columnIndex = c.getColumnIndex("userid");
					String userid= "";
					if (columnIndex >= 0)
					{
						userid = c.getString(columnIndex);					
					}
					String expertise = "";String subclinic = ""; String room_label = "";
					String profile_url = "";
					//json decode here
					columnIndex = c.getColumnIndex("details");
					// Local flag that hides the field of the same name. It starts true, so a
					// doctor is filtered out only when the field is enabled and the subclinic
					// differs from Department.
					boolean same_department = true;
					if (columnIndex >= 0)
					{
						String details = c.getString(columnIndex);	
						if(details != null)
						{
							Log.d("timer","refresh: details:" + details);
							if(details.length() > 0)
							{
								try {
									JSONObject json_decode = new JSONObject(details);
									// Local picture path under uploads/docprofile/, built from the
									// docprofile value in the details JSON; a JSON parse error
									// keeps whatever values were read before it failed.
									fileloc = "/docprofile/" + json_decode.optString("docprofile");
									subclinic = json_decode.optString("subclinic");
									if(json_decode.has("expertise"))
										expertise = json_decode.optString("expertise");
									if(this.same_department)
									{
										if(subclinic.equals(Department) == false)
											same_department = false;
									}
									room_label = json_decode.optString("room_label");
									String title = json_decode.optString("title");
									// A non-empty title is prefixed with a space, e.g. title "Dr."
									// and name "X" give "Dr. X".
									if(title.length() > 0)
									{
										name = title + " " + name;
									}
									Log.d("timer","refresh: expertise: " + expertise + " name:" + name + " subclinic:" + subclinic + " Dept:" + Department + " same:" + this.same_department + " proceed:" + same_department);
									profile_url = json_decode.optString("profile_url");
								} catch (JSONException e) {
									Log.d("timer","json:" + e.getMessage() + " details:" + details);
								}
							}
						}
					}					
					try
					{
						boolean proceed = same_department;
						File docprofile = new File(external_folder, "uploads" + fileloc);
						// A missing picture or another department sends the row to FileAsync with
						// its profile_url, target path, a "<venueid>_specialist" key and the sync
						// date. That doctor is left out of this round's slides.
						if(docprofile.exists() == false || proceed == false)
						{
							fileAsync.do_svr_action("specialist",specialistid,profile_url,fileloc,actifPluggin.venueid + "_" + "specialist",sync_data,false);
						}
						else
						{
							JSONObject jobj = new JSONObject();
							jobj.put("file", "uploads" + fileloc);
							jobj.put("name", name);
							jobj.put("userid", userid);
							jobj.put("availability", availability);
							jobj.put("subclinic", subclinic);
							jobj.put("room_label", room_label);
							jobj.put("expertise", expertise);							
							jobj.put("last_sync", actifPluggin.last_sync);
							jarray.put(jobj);
							// A status object is created only the first time a user id is seen;
							// later availability values are written into it while the slides are
							// drawn.
							if(SignageApplication.get_user_status(userid) == null)
							{
								UserStatus us = new UserStatus();
								us.user_id = userid;
								us.availability  = availability;
								SignageApplication.set_user_status(us);
							}
							Log.d("timer","refresh: speacia1ist: id:" + id + " expertise:" + expertise + " specialistid:" + specialistid + " name:" + name + " fileloc:" + fileloc + " room_label:" + room_label + " subclinic:" + subclinic + " availability:" + availability);
						}
					}
					catch(JSONException e)
					{
						
					}
				}while(c.moveToNext());
				Log.d("timer","refresh: speacia1ist: total specialist:" + jarray.length());
				if(jarray.length() > 0)
				{
					//create image slide with per 2 ppl
					JSONArray j_doc = new JSONArray();
					
					// i moves one or two doctors per slide and j numbers the slides. For example,
					// five doctors give doclist0 (0, 1), doclist1 (2, 3) and doclist2 (4, with
					// docid2 left "").
					for(int i=0,j=0;i<jarray.length();)
					{
						//create image file
						Log.d("timer","refresh: speacia1ist: index:" + i);
						JSONObject jobj = null;
						String doctorid1 = "";String doctorid2 = "";
						try {
							jobj = jarray.getJSONObject(i);
							doctorid1 = jobj.optString("userid");
							i++;
							JSONObject doc_jobj = new JSONObject();
							// The first doctor is drawn in the top block at y=0 and the second at
							// y=200; the text column starts at x=210, right of the circular photo.
							Bitmap bmp = Bitmap.createBitmap(712,408, Bitmap.Config.ARGB_8888);															
							Paint paint = new Paint();
							paint.setAntiAlias(true);
							paint.setColor(Color.rgb(255, 255, 255));
							Canvas newcanvas = new Canvas(bmp);						
							File out = new File(external_folder,jobj.optString("file"));
							// Counts only doctors whose picture file exists, so a slide reports 0,
							// 1 or 2.
							int total_doctor = 0;
							if(out.exists())
							{
								total_doctor++;
								Bitmap bmp2 = BitmapFactory.decodeFile(out.getAbsolutePath());
								if(bmp2!=null)
								{							
									Bitmap img2 = GLClockDesign.getCirclularBitmap(bmp2);
									if(img2 != null)
									{
										newcanvas.drawBitmap(img2, 0, 0, paint);
										img2.recycle();
										TextPaint textPaint = new TextPaint (Paint.ANTI_ALIAS_FLAG);
										textPaint.setColor(Color.WHITE);
										Typeface tf = Typeface.createFromAsset(context.getResources().getAssets(), "Fonts/PTF75F.ttf");
										textPaint.setTypeface(tf);
											
										textPaint.setShadowLayer(5, 2, 2, Color.rgb(15, 15, 15));
										UserStatus us = SignageApplication.get_user_status(jobj.optString("userid"));
										// Availability from meta data overrides the value in the
										// shared status object, so the status reflects the latest
										// sync rather than the query row.
										String new_availability= mOpenHelper.get_meta_data(jobj.optString("userid"),"availability");
										if(us!= null)
										{
											us.availability = new_availability;								
										}
										// Label order of precedence is meta data terminal_label,
										// then room_label, then a single space. Only labels longer
										// than one character get the "- " prefix, e.g. "Room 3"
										// becomes "- Room 3", while the space placeholder stays as
										// it is.
										String terminal_label = mOpenHelper.get_meta_data(jobj.optString("userid"),"terminal_label");
										if(terminal_label.length() == 0)
											terminal_label = jobj.optString("room_label");										 
										if(terminal_label.length() == 0)
											terminal_label = " ";
										if(us!= null)
											us.terminal_label = terminal_label;										
										if(terminal_label.length() > 1)
											terminal_label = "- " + terminal_label;
										
										String strtext = jobj.optString("name");
										Log.d("timer","refresh: speacia1ist: " + strtext);
										float size = 30;
										StaticLayout textLayout=null;
										// fontSizeFinal keeps the name's font size, which offsets the lines below
										float textHeightFinal = 0; float fontSizeFinal = 30;
										// Shrink-to-fit loop that lowers the size from 30 in 0.5
										// steps until the name lays out on one line. If even size
										// 10 wraps, the loop ends with the layout built at 10 and
										// fontSizeFinal is 10.
										while(size >= 10)
										{
											textPaint.setTextSize(size);
											// Wrap width is 531 - 40 = 491 pixels, the text column
											// right of the photo.
											textLayout = new StaticLayout(strtext, textPaint, (int)531.0f - 40, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
											fontSizeFinal = size;
											if(textLayout.getLineCount() > 1)
											{
												size -= 0.5;
												continue;
											}
											else
											{												
												break;
											}
										}
										//draw text name
										newcanvas.save();
										newcanvas.translate(210 ,3);
										textLayout.draw(newcanvas);	
										newcanvas.restore();										
										float total_text_font = 0;
										
										strtext = jobj.optString("expertise");
										Log.d("timer","refresh: speacia1ist: " + strtext);
										size = 28;
										textHeightFinal = 0;
										// Expertise may take up to two lines, starting at 28
										// points and keeping the last size tried in
										// textHeightFinal.
										while(size >= 10)
										{
											textPaint.setTextSize(size);
											textLayout = new StaticLayout(strtext, textPaint, (int)531.0f - 40, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
											textHeightFinal = size;
											if(textLayout.getLineCount() > 2)
											{
												size -= 0.5;
												continue;
											}
											else
											{												
												break;
											}
										}
										// Approximates the expertise block height as font size
										// times line count, e.g. 28 × 2 = 56.
										total_text_font = textHeightFinal * textLayout.getLineCount();
										newcanvas.save();
										// Expertise starts 5 pixels plus the name's font size
										// below the name, e.g. y = 3 + 5 + 30 = 38 when the name
										// fits at 30.
										newcanvas.translate(210 ,3 + 5 + fontSizeFinal);
										textLayout.draw(newcanvas);	
										newcanvas.restore();
										float text_width = 531;
										
										strtext = jobj.optString("subclinic") + " " + terminal_label;
										Log.d("timer","refresh: speacia1ist: " + strtext);
										size = 30;
										while(size >= 10)
										{
											textPaint.setTextSize(size);
											textLayout = new StaticLayout(strtext, textPaint, (int)text_width - 40, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
											if(textLayout.getLineCount() > 1)
											{
												size -= 0.5;
												continue;
											}
											else
											{												
												break;
											}
										}
										
										newcanvas.save();
										// The subclinic line sits below both blocks, e.g. y = 3 +
										// 16 + 30 + 56 = 105 for a 30-point name and two 28-point
										// expertise lines.
										newcanvas.translate(210 ,3 + 16 + fontSizeFinal + total_text_font);
										textLayout.draw(newcanvas);	
										newcanvas.restore();
									}
								}
								else
								{
									// A picture file that fails to decode is deleted; its half of
									// the slide stays blank but still counts in total_doctor.
									out.delete();
								}
							}
							// The second doctor is optional; with an odd count, the last slide has
							// only the top block.
							if(i < jarray.length())
							{
								//2nd doctor
								jobj = jarray.getJSONObject(i);
								doctorid2 = jobj.optString("userid");
								i++;
								out = new File(external_folder,jobj.optString("file"));
								if(out.exists())
								{
									total_doctor++;
									Bitmap bmp2 = BitmapFactory.decodeFile(out.getAbsolutePath());
									if(bmp2!=null)
									{							
										Bitmap img2 = GLClockDesign.getCirclularBitmap(bmp2);
										if(img2 != null)
										{
											newcanvas.drawBitmap(img2, 0, 200, paint);
											img2.recycle();
											TextPaint textPaint = new TextPaint (Paint.ANTI_ALIAS_FLAG);
											textPaint.setColor(Color.WHITE);
											Typeface tf = Typeface.createFromAsset(context.getResources().getAssets(), "Fonts/PTF75F.ttf");
											textPaint.setTypeface(tf);
												
											textPaint.setShadowLayer(5, 2, 2, Color.rgb(15, 15, 15));
											UserStatus us = SignageApplication.get_user_status(jobj.optString("userid"));
											String new_availability= mOpenHelper.get_meta_data(jobj.optString("userid"),"availability");
											if(us!= null)
											{
												us.availability = new_availability;								
											}
											String terminal_label = mOpenHelper.get_meta_data(jobj.optString("userid"),"terminal_label");
											if(terminal_label.length() == 0)
												terminal_label = jobj.optString("room_label");										 
											if(terminal_label.length() == 0)
												terminal_label = " ";
											if(us!= null)
												us.terminal_label = terminal_label;										
											if(terminal_label.length() > 1)
												terminal_label = "- " + terminal_label;
											
											Log.d("timer","refresh: speacia1ist: 2.1: ");
											String strtext = jobj.optString("name");
											Log.d("timer","refresh: speacia1ist: 2: " + strtext);
											float size = 30;
											StaticLayout textLayout=null;
											// fontSizeFinal keeps the name's font size, which offsets the lines below
											float textHeightFinal = 0; float fontSizeFinal = 30;
											while(size >= 10)
											{
												textPaint.setTextSize(size);
												textLayout = new StaticLayout(strtext, textPaint, (int)531.0f - 40, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
												fontSizeFinal = size;
												if(textLayout.getLineCount() > 1)
												{
													size -= 0.5;
													continue;
												}
												else
												{												
													break;
												}
											}
											Log.d("timer","refresh: speacia1ist: 2.2: ");
											//draw text name
											newcanvas.save();
											// The second block uses the same layout shifted down
											// by 200: the name at y=204, expertise at 209 plus the
											// name size, and subclinic at 220 plus the name size
											// plus the expertise height.
											newcanvas.translate(210 ,200 + 3 + 1);
											textLayout.draw(newcanvas);	
											newcanvas.restore();
											
											strtext = jobj.optString("expertise");
											Log.d("timer","refresh: speacia1ist: 2: " + strtext);
											size = 28;
											textHeightFinal = 0;
											while(size >= 10)
											{
												textPaint.setTextSize(size);
												textLayout = new StaticLayout(strtext, textPaint, (int)531.0f - 40, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
												textHeightFinal = size;
												if(textLayout.getLineCount() > 2)
												{
													size -= 0.5;
													continue;
												}
												else
												{												
													break;
												}
											}
											Log.d("timer","refresh: speacia1ist: 2.2: ");
											newcanvas.save();
											newcanvas.translate(210 ,200 + 9 + fontSizeFinal);
											textLayout.draw(newcanvas);	
											newcanvas.restore();
											float total_text_font = textHeightFinal * textLayout.getLineCount();
											float text_width = 531;
											
											strtext = jobj.optString("subclinic") + " " + terminal_label;
											Log.d("timer","refresh: speacia1ist: 2: " + strtext);
											size = 30;
											while(size >= 10)
											{
												textPaint.setTextSize(size);
												textLayout = new StaticLayout(strtext, textPaint, (int)text_width - 40, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
												if(textLayout.getLineCount() > 1)
												{
													size -= 0.5;
													continue;
												}
												else
												{												
													break;
												}
											}
											Log.d("timer","refresh: speacia1ist: 2.2: ");
											
											newcanvas.save();
											newcanvas.translate(210 ,200 + 20 + fontSizeFinal + total_text_font);
											textLayout.draw(newcanvas);	
											newcanvas.restore();
											Log.d("timer","refresh: speacia1ist: 2.3: ");
										}
									}
									else
									{
										out.delete();
									}
								}
							}
							Log.d("timer","refresh: speacia1ist: 3.1: ");
							// save to local file							
							File doclist_png = new File(external_folder,"uploads/doclist" + j +".png");
							j++;
							
							doc_jobj.put("file", doclist_png.getAbsolutePath());
							doc_jobj.put("total_doctor", total_doctor);							
							doc_jobj.put("docid1", doctorid1);
							doc_jobj.put("docid2", doctorid2);
							doc_jobj.put("duration",5000.0);
							doc_jobj.put("last_sync", actifPluggin.last_sync);
							doc_jobj.put("always_inner_view", false);
							try
							{
								FileOutputStream fostream = new FileOutputStream(doclist_png);
								bmp.compress(Bitmap.CompressFormat.PNG, 100, fostream);
								fostream.flush();
								fostream.close();
								bmp.recycle();
							}
							catch( IOException e)
							{
								Log.d("timer","refresh: speacia1ist: 9.2: " + e.getMessage());
							}
							j_doc.put(doc_jobj);
							Log.d("timer","refresh: speacia1ist: 10.2: ");
						} catch (JSONException e) {
							Log.d("timer","refresh: speacia1ist: 10.2: " + e.getMessage());
							break;
						}
						
					}
					//json array
					Log.d("timer","refresh: speacia1ist: " + j_doc.length());
					// The broadcast uses the plugin id "doctor_status", not the entry's keyid
					// "doctor_list".
					Intent intent = new Intent("SERVICE_UPDATE");
					intent.putExtra("update_type", 25);
					intent.putExtra("plugginid", "doctor_status");	
					intent.putExtra("jarray",j_doc.toString());
					intent.putExtra("docarray",jarray.toString());
					intent.putExtra("enlarge_scale",1.0f);
					intent.putExtra("always_inner_view", false);
					context.sendBroadcast(intent);
				}
			}
			c.close();
		}
	}
	
	/**
	 * Starts a sync only for the plugin whose keyid equals pluggin_id and whose local_sync_only
	 * flag matches the manager's; pluggin_sync_index is left unchanged. If there is no match, the
	 * pass is marked finished at once.
	 */
	public void firstSyncData(String pluggin_id,BaseService.UpdateHandler mHandler)
	{
		_mutex.lock();
		Iterator iter = pluggin_sync_list.keySet().iterator();
		boolean found = false;
		while (iter.hasNext())
		{
			String key = (String) iter.next();
			ActifPluggin actifPluggin = (ActifPluggin) pluggin_sync_list.get(key);
			Log.d("pluginPlugin","refresh: plugin_sync: firstSyncData, pluggin sync index:" + pluggin_sync_index + " id:" + actifPluggin.keyid + " local_sync_only:" + local_sync_only + " actifPluggin.local_sync_only:" + actifPluggin.local_sync_only);
			if(pluggin_id.equals(actifPluggin.keyid) && local_sync_only == actifPluggin.local_sync_only)							
			{																	
				{
					// Each fetch gets its own ChkServer, which is bound to the plugin and reports
					// through mHandler; get_local_data starts the work under the given tag.
					ChkServer chkserver = new ChkServer(context,"https://www.signage-vendor.example/","apps");							
					chkserver.actifPluggin = actifPluggin;
					chkserver.thread_safe = true;
					chkserver.TAG = "sync_data";							
					chkserver.mHandler = mHandler;
					chkserver.get_local_data("pluginPlugin");	
					Log.d("pluginPlugin","refresh: plugin_sync: found: firstSyncData, pluggin sync index:" + pluggin_sync_index + " id:" + actifPluggin.keyid);
					found = true;
					break;
				}
			}
		}
		if(found == false)
		{
			Log.d("pluginPlugin","refresh: plugin_sync: firstSyncData, not found!");
			query_done = true;
			last_sync = System.currentTimeMillis();
		}
		_mutex.unlock();
	}
	/**
	 * Starts or continues the round-robin sync pass with the first plugin after pluggin_sync_index
	 * whose local_sync_only matches, and records its position. With three matching plugins and the
	 * index at -1, successive calls start positions 0, 1 and 2. The next call finds none, resets
	 * the index to -1, sets query_done and stamps last_sync.
	 */
	public void firstSyncData(BaseService.UpdateHandler mHandler)
	{
		_mutex.lock();
		Iterator iter = pluggin_sync_list.keySet().iterator();
		boolean found = false;
		int index = 0;
		// The cursor is reset when removals have made the list shorter than the stored position.
		if(pluggin_sync_index >= pluggin_sync_list.size())
			pluggin_sync_index = -1;
		while (iter.hasNext())
		{
			String key = (String) iter.next();
			ActifPluggin actifPluggin = (ActifPluggin) pluggin_sync_list.get(key);
			Log.d("pluginPlugin","refresh: plugin_sync: firstSyncData, index:" + index + " pluggin sync index:" + pluggin_sync_index + " id:" + actifPluggin.keyid + " local_sync_only:" + local_sync_only + " actifPluggin.local_sync_only:" + actifPluggin.local_sync_only);
			if(index > pluggin_sync_index && local_sync_only == actifPluggin.local_sync_only)							
			{																	
				{
					ChkServer chkserver = new ChkServer(context,"https://www.signage-vendor.example/","apps");							
					chkserver.actifPluggin = actifPluggin;
					chkserver.thread_safe = true;
					chkserver.TAG = "sync_data";							
					chkserver.mHandler = mHandler;
					chkserver.get_local_data("pluginPlugin");	
					pluggin_sync_index = index;
					Log.d("pluginPlugin","refresh: plugin_sync: found: firstSyncData, pluggin sync index:" + pluggin_sync_index + " id:" + actifPluggin.keyid);
					found = true;
					break;
				}
			}
			++index;
		}
		if(found == false)
		{
			Log.d("pluginPlugin","refresh: plugin_sync: firstSyncData, not found!");
			pluggin_sync_index = -1;
			query_done = true;
			last_sync = System.currentTimeMillis();
		}
		_mutex.unlock();
	}
	/**
	 * Logs both maps for debugging; the sync list is listed first because it also holds children
	 * and sync-only plugins.
	 */
	public void listAllpluggin()
	{
		_mutex.lock();
		//list all sync pluggin first (all pluggin share the sync_list, sync list may contain sub-pluggins)
		Iterator iter = pluggin_sync_list.keySet().iterator();
		while (iter.hasNext())
		{
			String key = (String) iter.next();
			ActifPluggin actifPluggin = (ActifPluggin) pluggin_sync_list.get(key);
			if(actifPluggin!=null)
			{
				Log.d("debug_msg","query_done:" + query_done + " sync plugginid:" + actifPluggin.keyid + " pluggin_sync_index:" + pluggin_sync_index + " cmd:" + actifPluggin.cmdid + " draw_style:" + actifPluggin.draw_style);
			}
		}
		//then list all pluggin
		iter = pluggin_list.keySet().iterator();
		while (iter.hasNext())
		{
			String key = (String) iter.next();
			ActifPluggin actifPluggin = (ActifPluggin) pluggin_list.get(key);
			if(actifPluggin!=null)
			{
				Log.d("debug_msg","list plugginid:" + actifPluggin.keyid + " pluggin_sync_index:" + pluggin_sync_index + " cmd:" + actifPluggin.cmdid + " draw_style:" + actifPluggin.draw_style);
			}
		}
		_mutex.unlock();
	}
	/**
	 * Renders one plugin per call. It skips entries up to pluggin_index, dispatches the next one
	 * on draw_style, leaves the loop, and then advances the cursor. With three plugins the cursor
	 * moves -1 → 0 → 1 → 2, and at 3 it wraps back to -1. Styles that are not listed are skipped
	 * but still use up a turn.
	 */
	public void query_pluggin(String venueid)
	{
		_mutex.lock();
        Log.d("pluginPlugin","query:  size:" + pluggin_list.size());
        int index = -1;
        Iterator iter = pluggin_list.keySet().iterator();
        
        while (iter.hasNext())
		{
        	++index;
			String key = (String) iter.next();
			ActifPluggin actifPluggin = (ActifPluggin) pluggin_list.get(key);
			Log.d("pluginPlugin","query: plugginid:" + actifPluggin.keyid + " pluggin_index:" + pluggin_index + " index:" + index + " cmd:" + actifPluggin.cmdid + " draw_style:" + actifPluggin.draw_style + " size:" + pluggin_list.size());
			if(index <= pluggin_index)
				continue;
			switch(actifPluggin.draw_style)
			{
				// Style 1 splits the JSON array stored in meta data under this keyid into pages of
				// limit_count items and renders one texture per page. For example, 20 items with a
				// limit of 8 give the ranges [0,8), [8,16) and [16,20). Each child's texture
				// follows, and all of them are sent as one update_type 26 broadcast.
				case 1:
					{
						JSONArray jarray = new JSONArray();
						
						int start = 0;
						String meta_value = mOpenHelper.get_meta_data("pluggin", actifPluggin.keyid);
						try {
							JSONArray jdata = new JSONArray(meta_value);
							int page = 0;
							
							while(true)
							{
								int end = start + actifPluggin.limit_count;
								if(end > jdata.length())
									end = jdata.length();
								// Stops when no items remain; this also ends at once for an empty
								// array or a limit_count of 0, which would otherwise loop forever.
								if(end == start)
									break;
								JSONObject js = actifPluggin.generate_pluggin_texture1(jdata,start,end,page);
								page++;
								if(js != null)
								{
									jarray.put(js);
								}
								start = end;
							}
							
							// Reassigns iter to the child map. The outer loop is left by the break
							// after the switch, so it never resumes with this iterator.
							iter = actifPluggin.child_pluggin_list.keySet().iterator();
					        while (iter.hasNext())
							{
								String key1 = (String) iter.next();
								ActifPluggin actifPluggin1 = (ActifPluggin) actifPluggin.child_pluggin_list.get(key1);
								Log.d("pluginPlugin","in query plugginid: child:" + actifPluggin1.keyid + " pluggin_index:" + pluggin_index + " index:" + index + " cmd:" + actifPluggin1.cmdid + " draw_style:" + actifPluggin1.draw_style + " size:" + pluggin_list.size());
								JSONObject js2 = actifPluggin1.generate_pluggin_texture2();
								if(js2 != null)
								{
									jarray.put(js2);
								}
							}
							Intent intent = new Intent("SERVICE_UPDATE");
							intent.putExtra("update_type", 26);
							intent.putExtra("plugginid", actifPluggin.keyid);	
							intent.putExtra("jarray",jarray.toString());	
							intent.putExtra("enlarge_scale",actifPluggin.enlarge_scale);
							intent.putExtra("always_inner_view", true);
							intent.putExtra("always_single_mode", true);
							context.sendBroadcast(intent);	
						} catch (JSONException e2) {
						}
					}
					break;
				case 0:
					actifPluggin.generate_pluggin_texture0();
					break;
				// Style 2 renders the parent's own texture, then each child in turn. A style-1
				// child is paginated like case 1, and a parse failure skips only that child.
				case 2:
					{
						JSONArray jarray = new JSONArray();
						
						JSONObject js = actifPluggin.generate_pluggin_texture2();
						if(js != null)
						{
							jarray.put(js);
						}
						iter = actifPluggin.child_pluggin_list.keySet().iterator();
				        while (iter.hasNext())
						{
							String key1 = (String) iter.next();
							ActifPluggin actifPluggin1 = (ActifPluggin) actifPluggin.child_pluggin_list.get(key1);
							Log.d("pluginPlugin","in query plugginid: child:" + actifPluggin1.keyid + " pluggin_index:" + pluggin_index + " index:" + index + " cmd:" + actifPluggin1.cmdid + " draw_style:" + actifPluggin1.draw_style + " size:" + pluggin_list.size());
							if(actifPluggin1.draw_style == 1)
							{
								String meta_value = mOpenHelper.get_meta_data("pluggin", actifPluggin1.keyid);
								Log.d("pluginPlugin","in query plugginid: child:" + actifPluggin1.keyid + " pluggin_index:" + pluggin_index + " index:" + index + " cmd:" + actifPluggin1.cmdid + " draw_style:" + actifPluggin1.draw_style + " meta_value:" + meta_value);
								try {
									JSONArray jdata = new JSONArray(meta_value);
									int start = 0;
									int page = 0;
									while(start < jdata.length())
									{
										int end = start + actifPluggin1.limit_count;
										if(end > jdata.length())
											end = jdata.length();
										if(end == start)
											break;
										JSONObject js1 = actifPluggin1.generate_pluggin_texture1(jdata,start,end,page);	
										++page;
										if(js1 != null)
										{
											jarray.put(js1);
										}
										start = end;
									}											
								} catch (JSONException e) {
							}	
							}
							else
							{
								JSONObject js2 = actifPluggin1.generate_pluggin_texture2();
								if(js2 != null)
								{
									jarray.put(js2);
								}
							}							
						}
				        Intent intent = new Intent("SERVICE_UPDATE");
						intent.putExtra("update_type", 26);
						intent.putExtra("plugginid", actifPluggin.keyid);	
						intent.putExtra("jarray",jarray.toString());	
						intent.putExtra("enlarge_scale",actifPluggin.enlarge_scale);
						intent.putExtra("always_inner_view", true);
						intent.putExtra("always_single_mode", true);
						context.sendBroadcast(intent);	
					}
					break;
				case 167://doctor list Plugin
					query_doctor_list(actifPluggin);
					break;
				case 2000:
					actifPluggin.generate_committe_images("query: ",fileAsync);
					break;
			}
			// Only one plugin is handled per call; the cursor update below picks up the next one
			// on the following call.
			break;
		}
        ++pluggin_index;			
		if(pluggin_index >= pluggin_list.size())
			pluggin_index = -1;
		Log.d("pluginPlugin","query: in query plugginid:done next pluggin_index:" + pluggin_index + " index:" + index);
		_mutex.unlock();
	}	
	/**
	 * While a sync pass is running, starts the next matching plugin in the same way as
	 * firstSyncData(mHandler). It ends the pass when none is left and does nothing while
	 * query_done is true.
	 */
	public void processWhenDone(BaseService.UpdateHandler mHandler)
	{
		if(query_done == false)
		{
			_mutex.lock();
			Iterator iter = pluggin_sync_list.keySet().iterator();
			boolean found = false;
			int index = 0;
			if(pluggin_sync_index >= pluggin_sync_list.size())
				pluggin_sync_index = -1;
			while (iter.hasNext())
			{
				String key = (String) iter.next();
				ActifPluggin actifPluggin = (ActifPluggin) pluggin_sync_list.get(key);
				
				if(index > pluggin_sync_index && local_sync_only == actifPluggin.local_sync_only)							
				{																	
					{
						ChkServer chkserver = new ChkServer(context,"https://www.signage-vendor.example/","apps");							
						chkserver.actifPluggin = actifPluggin;
						chkserver.thread_safe = true;
						chkserver.TAG = "sync_data";							
						chkserver.mHandler = mHandler;
						chkserver.get_local_data("pluginPlugin");	
						pluggin_sync_index = index;
						Log.d("pluginPlugin","firstSyncData, pluggin sync index:" + pluggin_sync_index + " id:" + actifPluggin.keyid);
						found = true;
						break;
					}
				}
				++index;
			}
			if(found == false)
			{
				pluggin_sync_index = -1;
				query_done = true;
				last_sync = System.currentTimeMillis();
			}
			_mutex.unlock();
			return;
		}
	}
	/**
	 * Always removes the key from the sync list. If parentkey names a plugin in pluggin_list, the
	 * key is removed from that parent's children; otherwise it is removed from the top-level list.
	 * A missing parentkey is looked up as "".
	 */
	public void removePluggin(MixedArray js1)
	{
		_mutex.lock();
		String keyid = js1.getString("keyid");
		String parentkey = js1.getString("parentkey");
		if(parentkey == null)
			parentkey = "";		
		this.pluggin_sync_list.remove(keyid);
		ActifPluggin parent = (ActifPluggin) this.pluggin_list.get(parentkey);
		
		if(parent != null)
		{
			//remove from parent;
			parent.child_pluggin_list.remove(keyid);
		}
		else
		{
			this.pluggin_list.remove(keyid);
		}
		_mutex.unlock();
	}
	/**
	 * Loads settings for a venue. The committee display is set up first, then the plugin rows are
	 * read in two passes and the option and QOS flags are read last. The first pass adds plugins
	 * with a null or empty parentkey and the second adds children, because addPluggin attaches a
	 * child only when its parent is already in pluggin_list.
	 */
	void loadPluggin(String venueid)
	{		
		//committe_display setting
		this.venueid = venueid;
		String meta_value = mOpenHelper.get_meta_data(venueid,"committee_display");
		if(meta_value != null && meta_value.length() > 0)
		{
			MixedArray js = Pherialize.unserialize(meta_value).toArray();
			if(js.containsKey("enable_committee_display"))
			{
				if(js.getString("enable_committee_display").equals("1"))
				{
					enable_committee_display = true;
					// Configured seconds are multiplied by 1000, e.g. 7.5 becomes 7500, with 5000
					// when the key is absent; loadPluggin has already set venueid, so the
					// committee querystr carries this venue.
					this.addCommitteePluggin(js.containsKey("committe_display_max_time") ? js.getFloat("committe_display_max_time") * 1000 : 5000);
				}
			}
		}
		SQLiteDatabase db = mOpenHelper.getReadableDB();
		Cursor cursor = db.rawQuery("Select meta_value,meta_key from meta_data where meta_id='pluggin_keyid'",null);
		// The count check guards the do-while, which would otherwise read a row from an empty
		// cursor.
		if(cursor != null && cursor.getCount() > 0 )
		{
			cursor.moveToFirst();
			do	
			{
				String keyid = "";
				int columnIndex = cursor.getColumnIndex("meta_value");
				if(columnIndex >= 0)
				{
					meta_value = cursor.getString(columnIndex);
				}
				columnIndex = cursor.getColumnIndex("meta_key");
				if(columnIndex >= 0)
				{
					keyid = cursor.getString(columnIndex);
				}
				Log.d("pluggin_setting","2. key:" + keyid + " val:" + meta_value);
				// Only rows whose enable value is "1" are registered; rows that fail to
				// unserialize are logged and skipped.
				if(meta_value.length() > 0)
				{
					try
					{
						MixedArray jsonArray = Pherialize.unserialize(meta_value).toArray();
						
						if(jsonArray != null)
						{
							Log.d("pluggin_setting",jsonArray.toString());
							if(jsonArray.containsKey("enable") && (jsonArray.getString("enable").equals("1")))
							{
								String parentid =  jsonArray.getString("parentkey");
								if(parentid == null)
								{
									addPluggin(jsonArray);
									
								}
								else if(parentid.length() == 0)
								{
									addPluggin(jsonArray);
								}								
							}
						}
					}
					catch(PherializeException e)
					{
						Log.d("pluggin_setting","2." + e.getMessage());
					}
				}
			}while(cursor.moveToNext());				
		}
		// Second pass over the same rows, this time adding only plugins with a non-empty parentkey
		// so that each can find its parent.
		cursor = db.rawQuery("Select meta_value,meta_key from meta_data where meta_id='pluggin_keyid'",null);
		if(cursor != null && cursor.getCount() > 0 )	
		{
			cursor.moveToFirst();
			do
			{
				String keyid = "";
				int columnIndex = cursor.getColumnIndex("meta_value");
				if(columnIndex >= 0)
				{
					meta_value = cursor.getString(columnIndex);
				}
				columnIndex = cursor.getColumnIndex("meta_key");
				if(columnIndex >= 0)
				{
					keyid = cursor.getString(columnIndex);
				}
				Log.d("pluggin_setting","3. key:" + keyid + " val:" + meta_value);
				if(meta_value.length() > 0)
				{
					try
					{
						MixedArray jsonArray = Pherialize.unserialize(meta_value).toArray();
						
						if(jsonArray != null)
						{
							Log.d("pluggin_setting",jsonArray.toString());
							if(jsonArray.containsKey("enable") && (jsonArray.getString("enable").equals("1")))
							{
								String parentid =  jsonArray.getString("parentkey");
								if(parentid != null)
								{
									if(parentid.length() > 0)
									{
										addPluggin(jsonArray);		
									}
								}
							}
						}
					}
					catch(PherializeException e)
					{
						Log.d("pluggin_setting","3." + e.getMessage());
					}
				}
			}while(cursor.moveToNext());				
		}
		// offset_enabled, qos_mode and ward_info change only when their keys are present, so a
		// missing key keeps the previous value.
		meta_value = mOpenHelper.get_meta_data(venueid,"option_setting");
		if(meta_value != null && meta_value.length() > 0)
		{
			MixedArray js = Pherialize.unserialize(meta_value).toArray();
			if(js.containsKey("offset_enabled"))
			{
				if(js.getString("offset_enabled").equals("1"))
				{
					offset_enabled = true;
				}
				else
				{
					offset_enabled = false;
				}
			}			
		}	
		Log.d("qos_mode.2",venueid);
		meta_value = mOpenHelper.get_meta_data(venueid,"qos_mode");
		Log.d("qos_mode.2","2");
		if(meta_value != null)
		{
			Log.d("qos_mode.2",meta_value);
			if(meta_value.length() > 0)
			{
				Log.d("qos_mode.2",meta_value);
				MixedArray js = Pherialize.unserialize(meta_value).toArray();
				if(js.containsKey("qos_mode"))
				{
					if(js.getString("qos_mode").equals("1"))
					{
						qos_mode = true;
					}
					else
					{
						qos_mode = false;
					}
				}
				if(js.containsKey("ward_info_mode"))
				{
					if(js.getString("ward_info_mode").equals("1"))
					{
						ward_info = true;
					}
					else
					{
						ward_info = false;
					}
				}
			}				
		}	
	}
	/**
	 * Draws the circular photo at (5, y_offset), scaled to max_height, and the committee name at
	 * x=229 with a wrap width of 415. For language "1" the size starts at 48 and shrinks until the
	 * wrapped text is at most 100 pixels tall, allowing several lines. For any other language it
	 * starts at 34 and shrinks until the text fits on one line. Nothing is drawn when the circular
	 * bitmap cannot be made.
	 */
	void drawPic(Context context,Canvas newcanvas,Bitmap bmp2,JSONObject committe_js,float y_offset,String languague,int max_height)
	{
		Bitmap img2 = GLClockDesign.getCirclularBitmap(bmp2,max_height);
		if(img2!=null)
		{
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			newcanvas.drawBitmap(img2, 5, y_offset, paint);
			img2.recycle();
			Typeface typeFace = null;
			StaticLayout textLayout=null;
			TextPaint textPaint = new TextPaint (Paint.ANTI_ALIAS_FLAG);
			typeFace= Typeface.createFromAsset(context.getResources().getAssets(), "Fonts/PTF75F.ttf");
			textPaint.setColor(Color.WHITE);
			textPaint.setTypeface(typeFace);
			textPaint.setShadowLayer(5, 2, 2, Color.rgb(15, 15, 15));
			
			String strtext = committe_js.optString("committee_name");
			Log.d("doctor_list",strtext);
			float size = 48;
			float height_limitingspace = 100;
			size = 34;
			if(languague.equals("1"))
				size = 48;
			while(size >= 10)
			{
				textPaint.setTextSize(size);
				textLayout = new StaticLayout(strtext, textPaint, (int)425.0f - 10, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
				if(languague.equals("1"))
				{
					if(textLayout.getHeight() > height_limitingspace)
					{
						size -= 0.5;
						continue;
					}
					else
					{												
						break;
					}
				}
				else if(textLayout.getLineCount() > 1)
				{
					size -= 0.5;
					continue;
				}
				else
				{												
					break;
				}
			}
			float total_text_height = textLayout.getHeight();
			
			//draw text name
			newcanvas.save();
			newcanvas.translate(229 ,y_offset + 0);
			textLayout.draw(newcanvas);	
			newcanvas.restore();										
		}		
	}
	/**
	 * Unlike addDoctorListPluggin, this rewrites the settings of an existing "committee_list"
	 * entry on every call, including its duration and querystr. It adds the entry to both maps
	 * only the first time.
	 */
	public ActifPluggin addCommitteePluggin(float display_time_second)
	{
		ActifPluggin actifPluggin = (ActifPluggin) pluggin_list.get("committee_list");
		boolean insert = false;
		if(actifPluggin == null)
		{			
			actifPluggin = new ActifPluggin(context);
			insert = true;
		}		
		actifPluggin.cmdid = 2000;
		actifPluggin.keyid = "committee_list";
		actifPluggin.attach_id = "id";
		actifPluggin.file_field = "filename";
		actifPluggin.link_field = "link";
		actifPluggin.subfolder = true;
		actifPluggin.draw_style = 2000;
		actifPluggin.duration = display_time_second;
		actifPluggin.querystr = "id=2000" + "&venueid=" + venueid + "&deviceid=" + SignageApplication.getDeviceId(context);
		Log.d("specialistPlugin",actifPluggin.querystr + " insert:" + insert);
		if(insert)
		{
			_mutex.lock();
			pluggin_list.put(actifPluggin.keyid,actifPluggin);
			pluggin_sync_list.put(actifPluggin.keyid,actifPluggin);
			_mutex.unlock();
		}
		return actifPluggin;
	}

	/**
	 * Finds the plugin in the sync list, which also holds children, and refreshes its settings
	 * through assignPluggin. Where it is placed is decided only on first insert. A new plugin
	 * whose parent is in pluggin_list becomes that parent's child. Otherwise it goes to
	 * pluggin_list unless sync_only is "1", in which case it lives only in the sync list.
	 */
	public ActifPluggin addPluggin(MixedArray jsonArray) {
		_mutex.lock();
		String keyid = jsonArray.getString("keyid");
		boolean insert = false;
		String parent_id = jsonArray.getString("parentkey");
		if(parent_id == null)
			parent_id = "";
		// check pluggin sync list
		ActifPluggin actifPluggin = (ActifPluggin) this.pluggin_sync_list.get(keyid);
		if (actifPluggin == null) {
			actifPluggin = new ActifPluggin(context);
			insert = true;
		}
		Log.d("pluggin_setting","in query plugginid:add pluggin keyid:" + keyid + " parentkey:" + parent_id);
		assignPluggin(actifPluggin,keyid,jsonArray);
		if (insert) {
			pluggin_sync_list.put(keyid, actifPluggin);//sync list			
			ActifPluggin parent = (ActifPluggin) pluggin_list.get(parent_id);
			if(parent != null)
			{
				Log.d("pluggin_setting","in query plugginid:2 add pluggin keyid:" + keyid + " parentkey:" + parent_id);
				parent.child_pluggin_list.put(keyid, actifPluggin);
			}
			else
			{
				if(jsonArray.containsKey("sync_only"))
				{
					insert = jsonArray.getString("sync_only").equals("1") ? false : true;
				}
				if(insert)
					pluggin_list.put(keyid, actifPluggin);//generate list				
			}			
		}
		_mutex.unlock();
		return actifPluggin;
	}
	/**
	 * Copies one serialized plugin row into the plugin. limit_count defaults to 8 and duration to
	 * 5000 when the keys are absent, and sync_link is built from cmdid, e.g. cmdid 12 gives
	 * "id=4000&subid=12".
	 */
	void assignPluggin(ActifPluggin actifPluggin,String keyid,MixedArray jsonArray)
	{
		actifPluggin.cmdid = jsonArray.getInt("cmdid");
		actifPluggin.keyid = keyid;
		actifPluggin.attach_id = jsonArray.getString("syncid");
		actifPluggin.caption = jsonArray.getString("title");
		actifPluggin.side_caption = jsonArray.getString("side_caption");
		actifPluggin.draw_style = jsonArray.getInt("draw_style");		
		actifPluggin.file_field = jsonArray.getString("file_field");
		actifPluggin.line1_field = jsonArray.getString("line1_field");
		actifPluggin.line2_field = jsonArray.getString("line2_field");
		actifPluggin.line2_label = jsonArray.getString("line2_label");
		actifPluggin.line3_field = jsonArray.getString("line3_field");
		actifPluggin.line3_label = jsonArray.getString("line3_label");
		// Square images are always turned off here, whatever the row contains.
		actifPluggin.square_img = false;
		actifPluggin.status_field = jsonArray.getString("status_field");
		actifPluggin.status_value = jsonArray.getString("status_value");
		actifPluggin.enlarge_scale = jsonArray.getFloat("enlarge_scale");
		if(jsonArray.containsKey("limit_count"))
			actifPluggin.limit_count = jsonArray.getInt("limit_count");
		else
			actifPluggin.limit_count = 8;
		if(jsonArray.containsKey("duration"))
			actifPluggin.duration = jsonArray.getFloat("duration");
		else
			actifPluggin.duration = 5000;	
		actifPluggin.sync_link = "id=4000&subid=" + actifPluggin.cmdid ;
	}
}
