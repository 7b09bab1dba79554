/*
 * Shows one sura of the Quran in a QuranicView, chosen by the launching intent's extras, and in
 * onCreate decides whether to load stored rows from the database or start a first load. The view
 * is handed mUpdateHandler, and message codes 800 to 804 arriving in activity_handleMessage
 * trigger verse lookups, bookmark writes, sharing a rendered verse as a PNG, and playing one
 * verse's MP3 from a per-reciter zip. The options menu drives navigation, the translation-language
 * popup and a verse search dialog. The static player and tempFile carry over between clips, so
 * each new clip first releases the previous player and deletes its file.
 */
package com.ixremex.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdView;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.coreActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuranicActivity extends coreActivity  {
	private  QuranicView                 quranicview;
	private String 						userid="";
	/**
	 * Stays 0 until onCreate reads the extra, which falls back to 1 when the key is absent.
	 */
	private int                         suraID=0;
	/**
	 * Server base handed to QuranicView; onCreate may swap it for nearby_svr2 before the view is
	 * built.
	 */
	private String 						nearby_svr="https://www.quranserver.example/";
	private String 						nearby_svr2="https://www.quranserver.example/";
	
	/**
	 * Static, so it is shared by every instance of this activity; case 804 stops and releases it
	 * before creating the next player.
	 */
	protected static MediaPlayer 		mMediaPlayer;
    /**
     * Temporary copy of the clip now playing; it is deleted when playback completes or when the
     * next clip replaces it.
     */
    private File 						tempFile = null;
	
    /**
     * Kept as a field so the dialog's positive-button listener can read the EditText after the
     * dialog is inflated.
     */
    private View 			search_ayah2;
    private MenuItem                play_new = null;
	
	@Override
     protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quranic_activity);
        // Runs after setContentView because activate_ads looks up the banner views in this layout.
        activate_ads();
              
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
        	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        	getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        
        Bundle extras = getIntent().getExtras();
        // Without extras only a log line is written and quranicview is never built.
        if (extras != null) {
        	userid = extras.getString("userid","");
        	suraID = extras.getInt("suraID",1);
        	
        	Random rnd = new Random();
        	int max;
        	
        	int min = 0;
        	boolean bsearch=false; 
        	int  verseID = 1;
        	
        	verseID     = extras.getInt("verseID",1);
        	bsearch     = extras.getBoolean("search",false);
        	
        	String str_sura=extras.getString("translation", "Sura");
        	toolbar.setSubtitle(str_sura);
           
        	
        	max = 2; 
        	min = 0; 
        	// nextInt(2) + 0 yields 0 or 1; on 1 the second server base is used, so each base is
        	// picked on about half of launches.
        	int rs = rnd.nextInt(max) +min; 
        	
        	if (rs==1)
        		nearby_svr=nearby_svr2;
        	quranicview = new QuranicView(QuranicActivity.this,findViewById(android.R.id.content),userid,nearby_svr);        	
        	quranicview.bfirst_loaded=false; 
            quranicview.SuraID=suraID;
            
            quranicview.bsearch=bsearch;
            // For a search launch, started is cleared while searchAyah holds the target verse,
            // e.g. verse 5 from the extra.
            if (bsearch)
            	quranicview.started=false;
            
            quranicview.searchAyah=verseID;
        	            	                          	
        	quranicview.mHandler=mUpdateHandler;
     	
        	/* Check Meta Data if quran already get translated*/
        	String meta_value ="";
        	// The key is "1_" plus the sura id, e.g. "1_2" for sura 2; the value "done" marks the
        	// original text as stored.
        	meta_value = quranicview.mQuranDB.get_meta_data("quranic","1_"+suraID);
        	
        	if (meta_value.equals("done"))
        		quranicview.origin_stored=true;
        	
        	if (meta_value.equals("done")) {
        		int list_id = 0;
        		
            	list_id = quranicview.is_exist(1);
            	
            	// A positive list id is treated as the original text being present; otherwise the
            	// view is loaded from scratch.
            	if (list_id>0) {
                	Log.d("quranic","already in database");
                	quranicview.init_cmd = 0;
                	quranicview.VerseID=0;
                	quranicview.bot_scroll=true;
                	
                	String lang_name = quranicview.mQuranDB.get_meta_data("quranic",quranicview.lang_use+"_"+suraID);
                	// Looks up the list id for the current language, and load_db then shows that
                	// list.
                	list_id = quranicview.is_exist(quranicview.lang_use);
                	quranicview.load_db(list_id);
                	
            	} else {
                	quranicview.VerseID=0;
                	quranicview.firstLoad();
            	}
        	} 
        	else {
        		quranicview.VerseID=0;
            	quranicview.firstLoad();
        	}
        } else
        	Log.d("upper","bundle null");

    }
	
	@Override
	protected void activity_handleMessage(Message msg) {
		  // Every case runs inside this try, and any exception is swallowed, so a failure leaves
		  // nothing behind but the missing effect.
		  try 
		  {    
			  switch (msg.what) 
			  {
			   	case 800:
			   	{
				   	// Code 800 passes both message arguments straight to find_verse.
				   	quranicview.find_verse(msg.arg1,msg.arg2);
			   	}
			   	break;
			   	case 801:
			    {
				   	JSONObject jObj = (JSONObject) quranicview.selectedview.getTag();
		        	// optInt returns 0 when VerseID is missing as well as when it is 0; either way
		        	// the bookmark is skipped.
		        	if (jObj.optInt("VerseID")==0) break; 
		        		
				   	String sura_id = jObj.optString("SuraID");
				   	String verse_id= jObj.optString("VerseID");
				   	// For a tag with SuraID 2 and VerseID 255 this calls save_meta_data("2",
				   	// "255", "1"); code 802 writes "0" for the same pair.
				   	quranicview.mOpenHelper.save_meta_data(sura_id, verse_id,"1");
				   	quranicview.selectedview.findViewById(R.id.bookmark_green).setVisibility(View.VISIBLE);
			    }
			   	break;
			   	case 802:
				{
					JSONObject jObj = (JSONObject) quranicview.selectedview.getTag();
		        	if (jObj.optInt("VerseID")==0) break; 
		        		
				   	String sura_id = jObj.optString("SuraID");
				   	String verse_id= jObj.optString("VerseID");
				   	quranicview.mOpenHelper.save_meta_data(sura_id, verse_id,"0");
				   	// Hides the green marker so the row matches the "0" just written.
				   	quranicview.selectedview.findViewById(R.id.bookmark_green).setVisibility(View.GONE);
				 }
				 break;
			   	case 803:
				{
			   		Bitmap bitmapShare = quranicview.getViewBitmap(quranicview.selectedview);
			   		if (bitmapShare != null) {
			   			final File external_path = BravivexApplication.get_external_path();
			   			File share_pic = new File (external_path,"quran_share.png");
		   				// An earlier share image is deleted first, so the new PNG takes its place
		   				// under the same name.
		   				if (share_pic.exists()) {
		   					share_pic.delete();
		   				}
		   				FileOutputStream fOut =null;
		   			 
		   				try {
		   					fOut = new FileOutputStream(share_pic);
		   					// PNG is lossless, so the quality argument of 100 has no effect on the
		   					// output.
		   					bitmapShare.compress(Bitmap.CompressFormat.PNG, 100, fOut);
		   					fOut.flush();
		   					fOut.close();
		   					Log.d("save",share_pic.getAbsolutePath());
		   				
		   					// The viewer gets the saved path, a boolean flag and the user id.
		   					Intent sndIntent = new Intent(QuranicActivity.this,ViewImageFull.class);		   					
		   					sndIntent.putExtra("url_link",share_pic.getAbsolutePath());					   				
		   					sndIntent.putExtra("whatsapp_only",true);
		   					sndIntent.putExtra("userid",userid);
							startActivity(sndIntent);
	
		   				} catch (IOException e) {
		   				} 			 		   					   			
		   				// The bitmap is recycled even when writing failed, because the IOException
		   				// above is dropped silently.
		   				bitmapShare.recycle();			   			
			   		}			   				
				}
				break;			
			   	case 804:
				{			
					JSONObject jObj = (JSONObject) quranicview.selectedview.getTag();
					File external_path = BravivexApplication.get_external_path();
					// For reciter r and SuraID 2 this resolves to adzans/r/002.zip under the
					// external path; if no such zip exists nothing plays.
					File adzan_file = new File (external_path,"adzans/"+quranicview.reciter+"/"+String.format("%03d",jObj.optInt("SuraID"))+".zip");
					Log.d("file",adzan_file.getAbsolutePath());
					
					if (adzan_file.exists()) {
						ZipFile zipFile;
						
						try {
							zipFile = new ZipFile(adzan_file);
							
							// Entry names pad sura and verse to three digits each, e.g. sura 2
							// verse 5 gives "002005.mp3".
							String zip_entry = String.format("%03d%03d",jObj.optInt("SuraID"),jObj.optInt("VerseID"))+".mp3";
							
							Log.d("entry",zip_entry);
							
			    			ZipEntry adzan_audio = null;
						    adzan_audio = zipFile.getEntry(zip_entry);
						    
						    if (adzan_audio!=null) {
						    	/*Release old resource */
						    	if (mMediaPlayer !=null) {
									if (mMediaPlayer.isPlaying())
										mMediaPlayer.stop();	    		
						    		mMediaPlayer.release();
						    		mMediaPlayer = null;	
						    		if (tempFile != null) {
						    						    			
							    		tempFile.delete();						    			
						    		}
						    	}
						    				    			   	
					    		
					    		InputStream audioInput = zipFile.getInputStream(adzan_audio);
				    		
					    		// The zip entry is copied into a temp file so MediaPlayer can be
					    		// given a plain file path.
					    		tempFile = File.createTempFile("_AUDIO_",".mp3");
				    			
				    			// copy closes both streams when it finishes, including on failure.
				    			copy(audioInput,new FileOutputStream(tempFile));
				    			
								mMediaPlayer = new MediaPlayer();
								mMediaPlayer.setDataSource(tempFile.getAbsolutePath());
	
								// prepare() is the synchronous form; it returns once the file is
								// ready, so start() can follow immediately.
								mMediaPlayer.prepare();
								mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
								mMediaPlayer.setLooping(false);
								mMediaPlayer.start();
								// On completion the temp file is deleted and the field cleared, so
								// the next clip has no file left to delete.
								mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
									
									@Override
									public void onCompletion(MediaPlayer mp) {
										if (tempFile != null) {						    			
								    		tempFile.delete();						    			
							    		}
										tempFile = null;
									}
								});
						    }			    												    						    	
						}
						catch (IOException e) {

						}
					}  
		        }					
		        break;  				        
			  }
		  } catch(Exception e) { }
	}
	
	/**
	  * Copy the contents of the InputStream into the OutputStream.
	  * Uses a fixed size (1k) buffer.
	  *
	  * @throws IOException
	  */
	 public void copy(InputStream inStream, FileOutputStream outStream)  throws IOException {
	  try {
	   // Reads up to 1 KB at a time; each chunk is written with its actual length, so a short
	   // final read is copied exactly.
	   byte[] buffer = new byte[1024];
	   int length;

	   // read blocks until at least one byte is available or returns -1 at the end of the stream,
	   // which ends the loop.
	   while( (length = inStream.read(buffer)) > 0) {
	     outStream.write(buffer, 0, length);
	   }
	  } finally {
		  // The nested finally closes the input even if closing the output throws.
		  try{
			   outStream.close();
		  } finally {
			  inStream.close();
		  }
	  }
	 }

	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
        // The play item is hidden every time the menu is prepared, and its reference is kept in
        // play_new.
        play_new=menu.findItem(R.id.id_play);
        play_new.setVisible(false);        
        return super.onPrepareOptionsMenu(menu);
    }
		
	@Override
  	public boolean onCreateOptionsMenu(Menu menu1) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.translation, menu1);
	    return super.onCreateOptionsMenu(menu1);
  	}
  	
  	/**
  	 * Each element of jarray carries a display label in meta_key and a numeric language id as text
  	 * in meta_value; item ids are array indexes, so a click maps back to the same element.
  	 */
  	void show_lang_options(final JSONArray jarray) {
		  View toolbar = findViewById(R.id.toolbar);
		  final PopupMenu menu1 = new PopupMenu(QuranicActivity.this, toolbar);
		  
		  MenuItem menuitem;
		  
		  for (int i=0;i<jarray.length();i++) {  				
			  try {
				  menuitem = menu1.getMenu().add(Menu.NONE,i,Menu.NONE,jarray.getJSONObject(i).getString("meta_key"));
				  // The entry whose numeric value equals the current lang_use is shown checked.
				  if ( quranicview.lang_use == Integer.valueOf(jarray.getJSONObject(i).getString("meta_value"))) {
					  menuitem.setCheckable(true);
					  menuitem.setChecked(true);
				  }
				  					  
			  } catch (JSONException e) { }
		  }
		  
		  menu1.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
	        @Override
	        public boolean onMenuItemClick(MenuItem item) {
	        	try {
	        		// The choice is persisted first and only then applied to lang_use, which the
	        		// reload below reads.
	        		quranicview.mOpenHelper.save_meta_data("quranic", "lang_use", jarray.getJSONObject(item.getItemId()).getString("meta_value"));
	        		quranicview.lang_use = Integer.valueOf(jarray.getJSONObject(item.getItemId()).getString("meta_value"));
	        			        		
	        		String meta_value ="";
		        	
		        	meta_value = quranicview.mQuranDB.get_meta_data("quranic","1_"+suraID);
		        	quranicview.bfirst_loaded=false; 
		        	// init_cmd is set to 155 for a fresh load and reset to 0 below when the
		        	// original text is already stored.
		        	quranicview.init_cmd = 155;
					
		        	if (meta_value.equals("done")) {
			        	int list_id = 0;
			        	list_id = quranicview.is_exist(1);
			        	if (list_id>0) {
			            	Log.d("quranic","already in database");
			            	quranicview.init_cmd = 0;
			            	quranicview.showMsg("Wait...");
			            	// With the original present, only the translation for the new language
			            	// is loaded instead of repeating firstLoad.
			            	quranicview.load_translation();
			        	} else 
			        		quranicview.firstLoad();
		        	} else {
			        	quranicview.firstLoad();
			        }
	        		
					                
	        	} catch (JSONException e) { } 
	            return true;
	          }
	        });
		  menu1.show();
  	}
  	
	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		  
		  // The branches are exclusive, and super.onOptionsItemSelected runs after any of them.
		  if (menuItem.getItemId() ==R.id.goto_auto_voice_marker) {
			  // Jumps to the verse recorded in auto_voice_ayah, using the same search flags as the
			  // search dialog.
			  quranicview.bsearch=true;
			  quranicview.started=true;
	          quranicview.searchAyah=quranicview.auto_voice_ayah;
	          quranicview.showMsg("Wait...");
	          quranicview.find_verse(0,quranicview.auto_voice_ayah);
		  } else
			  if (menuItem.getItemId()==R.id.translation) {
				  try {					  
					  // The available languages are stored as JSON text under "quranic" / "lang";
					  // unparsable text opens no popup.
					  show_lang_options(new JSONArray(quranicview.mQuranDB.get_meta_data("quranic","lang")));
				  } catch (JSONException e) { }
					  
			  } else
				  if (menuItem.getItemId()==R.id.goto_ayah) {
					  AlertDialog.Builder dlgbuilder;
					  
					  // On API 21 and above the Material alert dialog theme is used; older
					  // versions get the default theme.
					  if (Build.VERSION.SDK_INT >= 21) {		
						  dlgbuilder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
					  
					  } else
						  dlgbuilder = new AlertDialog.Builder(this);
					  
					  LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					  search_ayah2 = li.inflate(R.layout.search_ayah2,null);

					  dlgbuilder.setView(search_ayah2);    
	        	
					  dlgbuilder.setTitle("Search Ayah")
					  	.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	                	    @Override
	                	    public void onClick(DialogInterface dialog, int which) {
	                	    	EditText txt_edt = (EditText) search_ayah2.findViewById(R.id.ayah_id);
	                	    	int verse_id;
	                	    	try {
	                	    		// Non-numeric or empty input returns without searching, and
	                	    		// the dialog simply closes.
	                	    		verse_id = Integer.valueOf(txt_edt.getText().toString());
	                	    	} catch (NumberFormatException e) {
	                	    		return;
	                	    	}
	                	    	quranicview.bsearch=true;
	                	    	quranicview.started=true;
	                	    	quranicview.searchAyah=verse_id;		                	    				                	    	             	    	

	                	    	quranicview.showMsg("Wait...");
	                	    	quranicview.find_verse(0,verse_id);
	                	    }
					  	})
					  	.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
	                	    @Override
	                	    public void onClick(DialogInterface dialog, int which) {
	                	    	
	                	    }
					})
					  .setIcon(R.drawable.ic_action_timeline_list_grid_list_icon).show();  
				  } else
					  	if (menuItem.getItemId()==R.id.goto_top) {
		                	quranicview.go_top();
		            	  } else
		            	  	if (menuItem.getItemId() == R.id.goto_marker) {
		            		  quranicview.goto_marker();
		            	  } else
		            		  if (menuItem.getItemId() == R.id.goto_voice_marker)  {
		            			  // The stored verse is keyed by sura id under "voice_profile_1";
		            			  // an empty value means none was saved, so nothing happens.
		            			  String s_ayat = quranicview.mOpenHelper.get_meta_data("voice_profile_1",String.valueOf(quranicview.SuraID));
			        	            if (s_ayat.length()>0) {
			        	            	quranicview.find_verse(0,Integer.valueOf(s_ayat));
			        	            }
		            		  } else
		            			  if (menuItem.getItemId()==R.id.id_play) {
		            			     Intent mIntent = new Intent(this,PlayQuranActivity.class);
		            				 startActivity(mIntent);            				 
		            		      } else
		            		    	  if (menuItem.getItemId()==android.R.id.home) {
		            		    		  // The toolbar's up arrow closes this activity instead of
		            		    		  // navigating to a parent.
		            		    		  finish();
		            		    	  }
		  
		  return super.onOptionsItemSelected(menuItem);
	}
	protected void activate_ads() {
        boolean b_activate_mode = BravivexApplication.getHelper(this).isActivate();
        boolean LOGIN_OK=false;
		
		SharedPreferences sp_settings = PreferenceManager.getDefaultSharedPreferences(this);
		// The preference key is read indirectly: "user_id_section" names the key that holds the
		// user id, defaulting to "user_id"; the points value below works the same way.
		String str_user_id = sp_settings.getString(sp_settings.getString("user_id_section", "user_id"),"");
		
		float fPointval = sp_settings.getFloat(sp_settings.getString("point_value_section", "point_val"),0);
		LOGIN_OK  = sp_settings.getBoolean("LOGIN_OK",false);
    
    
		  // The user id is kept only when LOGIN_OK is set; otherwise it is cleared.
		  if (LOGIN_OK)
		    	str_user_id=str_user_id;
		    else
		    	str_user_id = "";

        int max = 14;
        int min = 1;
        int rs = 0; 

        Random rnd = new Random();
        // nextInt(14) + 1 gives a slot from 1 to 14 inclusive.
        rs = rnd.nextInt(max - min + 1) + min;           

        if (b_activate_mode) {
        	// ad slot range depends on the points still missing up to 500
        	float fPointLeft = 500 - fPointval;
        	
        	max=14;
    		min=1;
    	    	    	
        	if (fPointLeft<30) {
        		max=1;
        	} 
        	
        	if (fPointLeft<60 && fPointLeft>=30) {
        		max=2;
        	}
        	
        	if (fPointLeft<90 && fPointLeft>=60) {
        		max=3;
        	}
        	
        	if (fPointLeft<120 && fPointLeft>=90) {
        		max=4;
        	}
        	
        	if (fPointLeft<150 && fPointLeft>=120) {
        		max=5;
        	}
        	
        	if (fPointLeft<180 && fPointLeft>=150) {
        		max=6;
        	}
        	
        	if (fPointLeft<210 && fPointLeft>=180) {
        		max=7;
        	}
        	
        	if (fPointLeft<270 && fPointLeft>=240) {
        		max=9;
        	}
        	
        	if (fPointLeft<300 && fPointLeft>=270) {
        		max=10;
        	}
        	
        	if (fPointLeft<330 && fPointLeft>=300) {
        		max=11;
        	}
        	
        	if (fPointLeft<360 && fPointLeft>=330) {
        		max=12;
        	}
        	
        	if (fPointLeft<390 && fPointLeft>=360) {
        		max=13;
        	}
        	
        	if (fPointLeft<420 && fPointLeft>=390) {
        		max=14;
        	}
        	
        	if (fPointLeft<450 && fPointLeft>=420) {
        		max=15;
        	}
        	
        	if (fPointLeft<480 && fPointLeft>=450) {
        		max=16;
        	}
        	
        	if (fPointLeft<510 && fPointLeft>=480) {
        		max=17;
        	}
        	
    		rs = rnd.nextInt(max - min + 1) + min;
    		
    		// rs1 is the midpoint of the range; with max 14 it is 1 + 13/2 = 7, so a draw of 6 or
    		// 7 becomes 8.
    		int rs1=min + (max-min)/2;
    		
            if (b_activate_mode && (rs==rs1-1 || rs==rs1)) {
                rs=rs1+1;
            }
           
        	// Above 500 points the slot is forced to 1 whatever was drawn.
        	if (fPointval>500) {
        		rs=1;
        	}
        }
    	
        Log.d("max","ads:"+String.valueOf(max));
        
        // Whatever slot was chosen, the bottom banner is disabled, hidden and removed, and its
        // container is hidden too.
        LinearLayout layout = (LinearLayout) findViewById(R.id.event_list_buttons3);
        if(layout!=null)
        {
            AdView bottomView = (AdView) findViewById(R.id.adView1);
            if(bottomView!=null )
            {  
            	bottomView.setEnabled(false);
            	bottomView.setVisibility(View.GONE);
            	
            	View adView = findViewById(R.id.adView1);
            	
	            if (layout!=null)
	            {
	                layout.removeView(adView);
	                layout.setVisibility(View.GONE);
	            }
            }
        }      
    }
}
