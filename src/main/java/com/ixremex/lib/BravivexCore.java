/*
 * Binds one post record, held as a JSON object, into a feed row view and wires that row's buttons,
 * popup dialogs and mention suggestions to the coreAsync helper passed in. The constructor builds
 * two option dialogs once; a row's three-dots button stores the row in lview and opens one of
 * them, and the chosen action sets command_id before a Yes/No confirmation whose positive button
 * calls bScroller.do_svr_action with lview. Editing a post attaches two debounced text watchers
 * that share one Timer and the start_index/count_change pair with show_user_info, which later
 * splices the picked login into the text. Navigation is left to protected hook methods that do
 * nothing here.
 */
package com.ixremex.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.coreAsync;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance keeps mutable per-row state (lview, command_id, post_edit, the timer and the
 * mention cursor), so the rows bound through one instance share a single selection at a time.
 */
public class BravivexCore {
	/**
	 * Start of the "@" mention being typed, written by onTextChanged, moved back by the timer
	 * search loop and read by show_user_info as the splice start.
	 */
	public int start_index=0;
	/**
	 * Length of the mention region that starts at start_index; it grows by one for each step the
	 * search loop moves back.
	 */
	public int count_change=0;
	/**
	 * Shared by both text watchers: each keystroke cancels it and afterTextChanged replaces it, so
	 * of several edits less than DELAY apart only the last schedules a search that runs.
	 */
	private Timer timer = new Timer();
	/**
	 * Quiet time before a mention lookup runs; typing again within this second cancels the pending
	 * lookup.
	 */
	private final long DELAY = 1000; // milliseconds
	
	
	/**
	 * Used to build dialogs, inflate layouts, reach system services and start activities.
	 */
	protected Context context;
	/**
	 * Receives the server commands, toast messages and Handler messages, and supplies the
	 * signed-in userid and the keyid used to read the post id.
	 */
	protected coreAsync bScroller;
	/**
	 * Local store queried for logins only when the edited text is a single character long.
	 */
	private DatabaseHandler mOpenHelper;
	
	/**
	 * Command codes for bScroller's server-action methods. Within this class only POST_LIKE,
	 * POST_UPDATE, POST_DELETE, POST_SAVE, POST_REMOVE, DELETE_COMMENTS and SEARCH_PEOPLE are
	 * passed, always as the first argument.
	 */
	public static final int GET_MY_POSTS=2;
	public static final int GET_TIME_LINE=16;
	public static final int GET_USER_PROFILE=18;
	public static final int GET_A_POST=12;
	public static final int SAVE_COMMENT=15;
	public static final int POST_LIKE=1;
	public static final int POST_UPDATE=9;
	public static final int SET_MENU_RATING = 10;
	/**
	 * Row view last picked through its three-dots button; its tag is the post JSON the dialog
	 * actions read and change.
	 */
	protected View lview=null;
	public static final int GET_POST_COMMENTS=13;
	public static final int POST_DELETE=8;
	
	public static final int GET_POST_LIKERS=3;
	public static final int GET_FOLLOWERS=4;
	public static final int GET_FOLLOWINGS=5;
	public static final int POST_REMOVE=103;
	public static final int SET_FOLLOW=19;
	public static final int GET_NEARBY_POST=20;
	public static final int DELETE_COMMENTS=21;
	
	public static final int GET_MYRATING_LIST=24;
	public static final int GET_BOOKMARKS=23;
	public static final int GET_MYEVENT_LIST=25;
	public static final int POST_SAVE = 101;
	public static final int GET_SAVED_POST = 102;
	
	public static final int GET_MY_VENUE_LIST=71;
	
	// Event
	public static final int GET_EVENT_PROFILE = 27;
	public static final int UPDATE_EVENT_PROFILE = 32;
		
	// Venue
	public static final int GET_MENU_PROFILE = 48;
	public static final int UPDATE_MENU_PROFILE = 47;
	public static final int GET_MENU_RATING_LIST = 49;
	public static final int GET_MENU_TIME_LINE = 50;
	// Quranic
	public static final int GET_QURANIC_SURA_LIST=154;
	public static final int GET_QURANIC_TRANS_LANG=156;
	public static final int GET_QURANIC_SURA=155;
	public static final int GET_QURANIC_SURA_TANSLATE=157;
	
	// Quranic Speaker
	public static final int SEARCH_SPEAKER = 117;  
	public static final int GET_SPEAKER_PROFILE = 153;
	
	public static final int SEARCH_FOURQUARE_VENUE=152;
	public static final int GET_EWALLET_TRANSACTION=158;
	public static final int GET_CLOCK_THEME_LIST=160;
	public static final int GET_NOTIFICATION_DETAIL=166;
	public static final int GET_FUTURE_EVENT=105;
	public static final int GET_INACTIVE_EVENT=107;
	public static final int GET_PAST_EVENT=106;
	
	public static final int GET_MONTHLY_EVENT=300;
	public static final int GET_EVENT_BACKGND=305;

	public static final int GET_APPOINTMENT_LIST=169;
	public static final int GET_APPOINTMENT_DETAIL=170;
	public static final int GET_ASSIGN_LIST =171;
	public static final int GET_SEARCH_KEYWORD=172;
	
	public static final int SEARCH_MENU=64;
	public static final int SEARCH_EVENT=65;
	
	/**
	 * User level values; separate value space from the command codes, so equal numbers here do not
	 * clash with them.
	 */
	public static final int USER_LEVEL_NORMAL=0;
	public static final int USER_LEVEL_BRONZE=3;
	public static final int USER_LEVEL_SILVER=5;
	public static final int USER_LEVEL_GOLD=9;
	public static final int USER_LEVEL_SUPER_ADMIN=10;
	
	public static final int SET_USER_MODE = 84;
	public static final int CHANGE_USER_LEVEL = 58;
	public static final int CHANGE_USER_MEMBER_STATUS = 59;
	
	public static final int USER_MODE_PUBLIC=0;
	public static final int USER_MODE_PRIVATE=1;
	
	/**
	 * Membership status values, numbered 0 to 12 with no gaps.
	 */
	public static final int USER_MEMBER_NO=0;
	public static final int USER_MEMBER_REQUESTING=1;
	public static final int USER_MEMBER_ADMIN=2;
	public static final int USER_MEMBER_BLOCKED=3;
	public static final int USER_MEMBER_YES=4;
	public static final int USER_MEMBER_SUBADMIN=5;
	public static final int USER_MEMBER_PROMOTER=6;
	public static final int USER_MEMBER_WAITER=7;
	public static final int USER_MEMBER_CASHIER=8;
	public static final int USER_MEMBER_OWNER=9;
	public static final int USER_MEMBER_IMAM=10;
	public static final int USER_MEMBER_COMITTEE=11;
	public static final int USER_MEMBER_BILAL=12;
	
	public static final int CHANGE_MAX_HIJRI = 75;

	
	// Menu ITEM
	public static final int SAVE_MENU = 66;     	
	public static final int SAVE_VENUE = 67;
	public static final int MAKE_VENUE_PUBLIC=69;
	public static final int GET_SETTING_LIST=68;
	public static final int GET_MYMENU_LIST=52;
	public static final int REMOVE_VENUE=70;
	public static final int GET_VISIT_REPORT=80;
	public static final int GET_DAILY_REPORT=81;
	
	public static final int GET_ORDER_PROFILE=72;
	public static final int ADDUPDATE_ORDER_ITEM=73;
	public static final int GET_MENU_ITEM_LISTING=74;
	public static final int GET_NONMEMBER_BOOKMARKS=57;
	public static final int GET_MEMBER_BOOKMARKS=56;
	public static final int SEARCH_DOCTOR = 148;
	public static final int GET_MYSPEAKER_LIST = 151;
	public static final int ADD_REWARD = 149;
	
	public static final int DELETE_ORDER_ITEM=76;
	
	public static final int SET_ADD_REMOVE_SPECIALIST = 174;
	public static final int GET_TERMINAL_SERVICE_LIST = 173;
	public static final int VERIFY_PHONENUM=168;

	
	
	
	
public static final int CANCEL_DRAFT_ORDER=78;
	
	public static final int REPORT_VENUE=60;
	public static final int UPDATE_VENUE_ORDER_SETTING=77;
	
	
	public static final int GET_UNREAD_NOTIFICATION=61;
	public static final int SEARCH_PEOPLE=62;
	public static final int UPDATE_USER_PROFILE = 35;

	public static final int SEARCH_VENUE=63;
	
	public static final int PLACE_ORDER=79;
	public static final int GET_NEAREST_CHECKIN_VENUE=55;
	public static final int GET_NEARBY_VENUE=31;
	
	
	public static final int REQUEST_TO_FOLLOW=85;
	public static final int RESPONSE_REQUEST_TO_FOLLOW = 86;
	
	
	
	public static final int GET_NEARBY_HOSPITAL=20004;
	public static final int GET_APPT_INFO=20005;
	
	public static final int RESPONSE_TO_REQUEST=39;
	public static final int GET_NOTIFICATION_LIST=38;
	
	// Docs
	public static final int GET_DOC_LIST=100;

	// Event Manager
	public static final int GET_ACTIVE_EVENT=114;
	public static final int GET_ACTIVE_BANNER=115;
	public static final int GET_DRAFT_EVENT=116;
	public static final int GET_EVENT_TEMPLATE=118;
	public static final int CREATE_NEW_TEMPLATE=119;
	
	// Event Pro
	public static final int GET_EVENT_IMG_LIST=110;
	public static final int SAVE_EVENT_IMAGE=111;
	public static final int GET_SIGNAGE_SETTING_LIST = 112;
	public static final int UPDATE_SIGNAGE_SETTING  = 113;
	
		
	//Qurani voice size
	public static final int GET_QURANIC_VOICE_SIZE=159;
		
	/**
	 * Picks the second dialog's first item: Save when false, Remove when true, and the matching
	 * POST_SAVE or POST_REMOVE command.
	 */
	protected boolean saved;
	/**
	 * Public holder that this class never reads or writes.
	 */
	public JSONArray jarray=null;
	/**
	 * Mention text without its leading "@", set by the timer task just before a SEARCH_PEOPLE
	 * request, so bScroller can read it from this field.
	 */
	public String searchtxt="";
	
	/**
	 * Creates both option dialogs once per instance; they act on whatever row lview holds when an
	 * item is tapped, not on a row fixed at build time.
	 */
	public BravivexCore(final Context context, boolean saved, final coreAsync bScroller) {
		this.context=context;
		this.bScroller = bScroller;
		this.saved=saved;
		this.mOpenHelper = BravivexApplication.getHelper(context);
		
		// Owner dialog items; tap positions 0 to 3 map to the branches below in this order.
		items = new String[] {"Edit", "Delete", "Share","Save"};
		adapter = new ArrayAdapter<String>(context,android.R.layout.select_dialog_item,items);
		builder = new AlertDialog.Builder(context);
		builder.setTitle("Post Entry");
		// Each branch dismisses the list first, then either opens a second Yes/No dialog whose
		// answer goes to dialogClickListener, or messages bScroller straight away.
		builder.setAdapter(adapter,new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int item) {

				dialog.dismiss();
				// Edit fills a fresh edit_post layout from the post's title, content and share
				// flag, and stores it in post_edit so dialogClickListener and the watchers can
				// read the same views later.
				if (item==0){ // Edit
					if (lview!=null) {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						post_edit = inflater.inflate(R.layout.edit_post,null);
						// The row's tag is the post JSON set by update_header, so edits are read
						// from and written back into that same object.
						JSONObject post_rec= (JSONObject) lview.getTag();
						String titlestr2=post_rec.optString("post_title");
						EditText caption= (EditText) post_edit.findViewById(R.id.id_caption);
						caption.setText(titlestr2);
						titlestr2=post_rec.optString("post_content");
						EditText content= (EditText) post_edit.findViewById(R.id.id_post_content);
						content.setText(titlestr2);
						
						CheckBox share= (CheckBox) post_edit.findViewById(R.id.sharetopublic);
						// A target_id of 2 ticks the share box; it is the same value
						// dialogClickListener writes back when the box is ticked.
						if (post_rec.optInt("target_id")==2) share.setChecked(true);
						
						// Each field gets its own watcher so a suggestion targets the field it
						// came from, but both write the shared timer and cursor fields.
						caption.addTextChangedListener(filterTextWatcher);
						content.addTextChangedListener(filterTextWatcher2);
						builder.setView(post_edit);
						// command_id must be set before show(), since the positive button only
						// looks at this field to choose what to do.
						command_id=POST_UPDATE;
						builder.setMessage("Edit Post").setPositiveButton("Yes", dialogClickListener)
						.setNegativeButton("No", dialogClickListener).show();
					}
				} else if (item==1){ // delete
					// Delete only sets the command and asks for confirmation; the request itself
					// is sent from dialogClickListener.
					if (lview!=null) {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						command_id=POST_DELETE;
						Log.d("MD", "POST_DELETE");
						builder.setMessage("Are you sure?").setPositiveButton("Yes", dialogClickListener)
						.setNegativeButton("No", dialogClickListener).show();
					}
				} else if (item==2){ // share
					// Share needs both a Handler on bScroller and a non-empty venueid on the post;
					// otherwise the user is told to link a venue.
					if (bScroller.mHandler!=null) {
						JSONObject post_rec= (JSONObject) lview.getTag();
						if (post_rec.optString("venueid").length()>0) {
							Message m=new Message();
							m.what=404;
							m.obj= lview;
							bScroller.mHandler.sendMessage(m);
						} else
							bScroller.showMsg("Please link to Venue");
					}
				} else if (item==3) { // Save
					// Save asks for confirmation and leaves the request to dialogClickListener
					// under POST_SAVE.
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					command_id=POST_SAVE;
					builder.setMessage("Are you sure?").setPositiveButton("Yes", dialogClickListener)
					.setNegativeButton("No", dialogClickListener).show();
				} else if (item==4) {
					if (bScroller.mHandler!=null) {
						Message m=new Message();
						m.what=303;
						m.obj= lview;
						bScroller.mHandler.sendMessage(m);
					}
				} else if (item==5) {
				//   Get URL image
					JSONObject post_rec= (JSONObject) lview.getTag();
			        String urlstr = post_rec.optString("url_link");
			        if (urlstr.equals("null") || urlstr.length()==0)
			        	bScroller.showMsg("No Image!");
					else {
						if (bScroller.do_server_action(1001,lview,null))
							bScroller.showMsg("Wait...!");
					}
				}
			}
		});
		// Built once here and shown from the three-dots button when the post's userid equals the
		// signed-in userid.
		dialog1 = builder.create();
		
		// The label follows the saved flag fixed at construction; it is not recomputed later.
		if (!saved)
			items2 = new String[] {"Save", "Share"};
		else
			items2 = new String[] {"Remove", "Share"};
		
		adapter2 = new ArrayAdapter<String>(context,android.R.layout.select_dialog_item,items2);
		builder2 = new AlertDialog.Builder(context);
		builder2.setTitle("Setting");
		// Same dismiss-then-act pattern as the owner dialog, for posts by other users.
		builder2.setAdapter(adapter2,new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int item) {

				dialog.dismiss();
				// The command is chosen from saved here, matching the item label built above.
				if (item==0){ // Save/Delete
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					if (!saved)
						command_id=POST_SAVE;
					else
						command_id=POST_REMOVE;
					builder.setMessage("Are you sure?").setPositiveButton("Yes", dialogClickListener)
					.setNegativeButton("No", dialogClickListener).show();
				} else if (item==1){ // Share
					// This share sends the row without the venueid check that the owner dialog
					// makes.
					if (bScroller.mHandler!=null) {
						Message m=new Message();
						m.what=404;
						m.obj= lview;
						bScroller.mHandler.sendMessage(m);
					}
				}
			}
		});
		// Shown when the post's userid differs from the signed-in userid.
		dialog2 = builder2.create();
		
	}
	
	private ArrayAdapter<String> adapter;
	private String[] items;
	private AlertDialog.Builder builder;
	private AlertDialog dialog1;
	
	private ArrayAdapter<String> adapter2;
	private String[] items2;
	private AlertDialog.Builder builder2;
	private AlertDialog dialog2;
	
	
	
	/**
	 * Set just before a confirmation dialog opens and read when its positive button is pressed;
	 * only one pending command exists per instance.
	 */
	private int command_id;
	/**
	 * Handles Yes/No for every confirmation; No does nothing, and Yes dispatches on command_id
	 * against the row in lview.
	 */
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
			switch (which){
	        case DialogInterface.BUTTON_POSITIVE:
	            //Yes button clicked
	        	switch (command_id) {
	        	// The edited values go into the row's JSON object before the request, so the row
	        	// data already holds the new text whether the request is sent or refused as busy.
	        	case POST_UPDATE:
	                // Reads the fields of post_edit, the layout inflated by the last Edit tap.
	                JSONObject post_rec= (JSONObject) lview.getTag();
					EditText caption= (EditText) post_edit.findViewById(R.id.id_caption);
					try {
					post_rec.put("post_title", caption.getText().toString());
					EditText content= (EditText) post_edit.findViewById(R.id.id_post_content);
					post_rec.put("post_content", content.getText().toString());
					CheckBox share= (CheckBox) post_edit.findViewById(R.id.sharetopublic);
					boolean setpublic = share.isChecked();
					// Maps the check box to target_id 2 when shared and 0 when not.
					if (setpublic) 
						post_rec.put("target_id", 2);
					else
						post_rec.put("target_id", 0);
					
					// Both fields are set to TYPE_NULL and the keyboard is closed before the
					// request.
					hideSoftKeyboard(caption);
					hideSoftKeyboard(content);

					// A false return from do_svr_action is reported as busy; true shows a wait
					// notice while the request runs.
					if (!bScroller.do_svr_action(command_id,lview,null,true))
						bScroller.showMsg("process busy!");
					else 
						bScroller.showMsg("Wait...");
					
					} catch (JSONException e1) {
					}
	        		break;
	        	// Delete, save and remove send the row with no extra data and report the result
	        	// the same way.
	        	case POST_DELETE:
					Log.d("MD", "do_svr_action POST_DELETE");
					if (!bScroller.do_svr_action(command_id,lview,null,true))
						bScroller.showMsg("process busy!");
					else 
						bScroller.showMsg("Wait...");
					break;
	        	case POST_SAVE:
	        		if (!bScroller.do_svr_action(command_id,lview,null,true))
						bScroller.showMsg("process busy!");
					else 
						bScroller.showMsg("Wait...");
					break;
	        	case POST_REMOVE:
	        		if (!bScroller.do_svr_action(command_id,lview,null,true))
						bScroller.showMsg("process busy!");
					else 
						bScroller.showMsg("Wait...");
	        		break;
	        	}
				break;
	        // Cancelling changes nothing: command_id keeps its value until the next action sets
	        // it.
	        case DialogInterface.BUTTON_NEGATIVE:
	            //No button clicked
	            break;
	        }
	    }
	};
	
	/**
	 * Edit layout inflated by the last Edit tap; read by the dialog handler and by both watchers'
	 * timer tasks.
	 */
	private View post_edit;
	public String find_user_login(String msg,int start,int count) {
  		String searchKey="";
  		// count is an end index within this tail string, not within msg.
  		String pos2=msg.substring(start);
  		int poss=pos2.indexOf("@");
  		// The "@" must lie within the first count characters of the tail.
  		if (poss>=0 && poss<=count) {
  			searchKey=pos2.substring(poss,count);
  		}
  		return searchKey;
	}
	
	/**
	 * Mention watcher for the caption field: keystrokes record where the change was, and a
	 * debounced task walks back from there to find an "@" word to suggest.
	 */
	private TextWatcher filterTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(final CharSequence s,int start,int before,int count) {
			
			// Cancelling here and making a new Timer in afterTextChanged keeps only the latest
			// keystroke's lookup pending.
			if (timer!=null)
				timer.cancel();
			
			// Marks the changed region; for one typed character, start is its index and count is
			// 1.
			start_index=start;
			count_change=count;
			Log.d("WW", "start="+start+" before="+before+" count="+count);
			
		}
		@Override
		public void afterTextChanged(final Editable s) {
			// An empty field schedules nothing, so deleting everything leaves no lookup pending.
			if (s.length()>=1) {
				// Timer.cancel ends a timer for good, so each scheduling needs a new instance.
				timer = new Timer();
		        timer.schedule(new TimerTask() {
		            @Override
		            public void run() {
		    			// Runs on the timer thread. Walks back one character per pass and widens
		    			// the window. Typing "o" at index 6 of "hey @jo" gives (6,1) then (5,2)
		    			// with no "@" in reach, then (4,3) returns "@jo"; the loop stops once
		    			// count_change passes 7 or start_index goes below 0.
		    			do {
		    				String searchKey2=find_user_login(s.toString(),start_index,count_change);
		    				if (searchKey2.length()!=0) {
		    					boolean dodatabase=true;
		    					Log.d("ww",">>>"+searchKey2.substring(1));
		    			  		// With two or more characters the lookup goes to the server with
		    			  		// the text after "@" in searchtxt; only a one-character field
		    			  		// reaches the local database branch.
		    			  		if (s.length()>=2) {
		    			    		searchtxt=searchKey2.substring(1);
		    			    		bScroller.do_server_action(SEARCH_PEOPLE, post_edit.findViewById(R.id.id_caption),null);
		    			    		dodatabase=false;
		    			    	} 
		    					// Local results travel as the field's tag inside a Handler message
		    					// with what 3000 and the field as obj, so the Handler can read
		    					// both from the message.
		    					if (dodatabase) {
		    						JSONArray jarr=mOpenHelper.query_user_login(searchKey2.substring(1));
		    						if (bScroller.mHandler!=null) {
										Message m=new Message();
										m.what=3000;
										EditText txtor=(EditText) post_edit.findViewById(R.id.id_caption);
										txtor.setTag(jarr);
										m.obj= txtor;
										bScroller.mHandler.sendMessage(m);
									}
		    					}
		    					// Stops at the first "@" found; start_index and count_change then
		    					// hold its region for show_user_info to replace.
		    					break;
		    				} else {
		    					// No "@" in the window, so it moves one character left and widens
		    					// the window by one.
		    					start_index=start_index-1;
			    				count_change=count_change+1;
		    				}
		    			} while (start_index>=0 && count_change<=7);
		    		
		    		  Log.d("WW",s.toString());
		            }
		        }, DELAY);
			}
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
	};
	
	/**
	 * Same lookup as filterTextWatcher but for the content field; it shares the timer and cursor
	 * fields, so a pending lookup in one field is cancelled by typing in the other.
	 */
	private TextWatcher filterTextWatcher2 = new TextWatcher() {
		@Override
		public void onTextChanged(final CharSequence s,int start,int before,int count) {
			
			if (timer!=null)
				timer.cancel();
			
			start_index=start;
			count_change=count;
			Log.d("WW", "start="+start+" before="+before+" count="+count);
			
		}
		@Override
		public void afterTextChanged(final Editable s) {
			if (s.length()>=1) {
				timer = new Timer();
		        timer.schedule(new TimerTask() {
		            @Override
		            public void run() {
		    			do {
		    				String searchKey2=find_user_login(s.toString(),start_index,count_change);
		    				if (searchKey2.length()!=0) {
		    					boolean dodatabase=true;
		    					Log.d("ww",">>>"+searchKey2.substring(1));
		    			  		if (s.length()>=2) {
		    			    		searchtxt=searchKey2.substring(1);
		    			    		
		    			    		bScroller.do_server_action(SEARCH_PEOPLE, post_edit.findViewById(R.id.id_post_content),null);
		    			    		dodatabase=false;
		    			    	} 
		    					if (dodatabase) {
		    						JSONArray jarr=mOpenHelper.query_user_login(searchKey2.substring(1));
		    						if (bScroller.mHandler!=null) {
										Message m=new Message();
										m.what=3000;
										EditText txtor=(EditText) post_edit.findViewById(R.id.id_post_content);
										txtor.setTag(jarr);
										m.obj=txtor;
										bScroller.mHandler.sendMessage(m);
									}
		    					}
		    					break;
		    				} else {
		    					start_index=start_index-1;
			    				count_change=count_change+1;
		    				}
		    			} while (start_index>=0 && count_change<=7);
		    		
		    		  Log.d("WW",s.toString());
		            }
		        }, DELAY);
			}
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
	};
	/**
	 * Shows the found users as a popup anchored on the field; picking one swaps the mention at
	 * start_index..start_index+count_change for "@" plus that login.
	 */
	public void show_user_info(final JSONArray jarray,final EditText editFocus) {		
        PopupMenu menu = new PopupMenu(context, editFocus);                
        // The menu item id is the array index, which the click handler uses to read the record
        // again.
        for (int i = 0; i < jarray.length(); i++) {
        	try {
				// An entry missing nickname or user_login is left out of the menu, but later ids
				// still equal their array index.
				menu.getMenu().add(0, i, 0, jarray.getJSONObject(i).getString("nickname") + "@"+jarray.getJSONObject(i).getString("user_login"));
			} catch (JSONException e) {
			}
        }
        // Uses the cursor fields as they stand at click time, so the splice is only correct if no
        // later keystroke has moved them.
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				try {
					String content=editFocus.getText().toString();
					// Example: content "hey @jo" with start_index 4 and count_change 3 gives "hey
					// " before and "" after; picking login jones yields "hey @jones".
					String contenta=content.substring(0,start_index);
					String contentb=content.substring(start_index+count_change);
					String sel_name="@"+jarray.getJSONObject(item.getItemId()).getString("user_login");
					
					content=contenta+sel_name+contentb;
					editFocus.setText(content);
					// setText puts the cursor at the start, so it is moved to the end.
					editFocus.setSelection(editFocus.getText().length());
					
				} catch (JSONException e) {
				}
				return true;
			}
		});
        menu.show();
	}
	/**
	 * Setting TYPE_NULL stops the field from calling the keyboard back on its own; hiding uses the
	 * field's window token.
	 */
	protected void hideSoftKeyboard(EditText input) {
		  input.setInputType(InputType.TYPE_NULL);
		  ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
		    .hideSoftInputFromWindow(input.getWindowToken(), 0);
	}
	
	public int set_span_string(String news_str,Spannable WordtoSpan,int start) {
		int nextpos=0;
		// All indexes below are relative to this tail and are shifted back by start before use.
		String pos=news_str.substring(start);
		int shortEnd=pos.indexOf("@");
		if (shortEnd>=0) {
			pos=pos.substring(shortEnd);
			Log.d("QQ", pos);
			int spe_pos=pos.indexOf(" ");
			// With no space after the "@", the word runs to the end: "hi @bob" from 0 spans 3..7
			// and returns 7.
			if (spe_pos<0) {
				nextpos=pos.length()+shortEnd;
			} else
				nextpos=shortEnd+spe_pos;
			ForegroundColorSpan s = new ForegroundColorSpan(Color.rgb(0, 128, 0));
			// The span covers the "@" and the word up to, not including, the next space.
			WordtoSpan.setSpan(s,shortEnd+start,nextpos+start,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// The end index is checked against the string length; in range, it becomes the next
			// absolute start for the caller.
			if ((nextpos+start)>news_str.length())
				nextpos=0;
			else
				nextpos=nextpos+start;
		}
		return nextpos;
	}
	
	/**
	 * Binds one post to a row: sets the JSON as tags on the row and its clickable views, fills
	 * text and images through AQuery and wires clicks to the hooks. Any missing required key
	 * throws JSONException, which is logged and skips the rest of the binding.
	 */
	public void update_header(View ll, final JSONObject post_rec,int count_size) {
		 try {
			 // The row's tag is read by the like button, the three-dots menu and every dialog
			 // action.
			 ll.setTag(post_rec);
			 final String profile_url=post_rec.getString("profile_url");
	         final String titlestr=post_rec.getString("post_title");
	         final int IDnews=post_rec.getInt(bScroller.keyid);
	        
	         final AQuery aq = new AQuery(ll);
	         
	         // lapse is seconds, shown in the largest fitting unit, each step rounding up.
	         // Example: 5000 gives 5000/60=83.3, ceil 84 "m"; 84>60 gives 84/60=1.4, ceil 2 "h",
	         // so "2h". 45 stays "45 seconds".
	         double lapseobj=Double.valueOf(post_rec.getString("lapse"));
	         String lapse_status=" seconds";
	         if (lapseobj>60) {
	        	 double lapseobj1=lapseobj/60;
	        	 lapseobj=Math.ceil(lapseobj1);
	        	 lapse_status="m";
	        	 if (lapseobj>60) {
	        		 lapseobj1=lapseobj/60;
			         lapseobj=Math.ceil(lapseobj1);
			         lapse_status="h";
	        		 if (lapseobj>24) {
	        			 lapseobj1=lapseobj/24;
				         lapseobj=Math.ceil(lapseobj1);
				         lapse_status="d";
	        		 }
	        	 }
	         }
	         
	         // Read here so the progress bar check further down can use the same value.
	         String news_image_url=post_rec.getString("url_link");
	     // like
	         Log.d("WS", "IDnews4.1="+String.valueOf(IDnews));
	         // The button's tag is the row, so the click sends the whole row view to
	         // do_svr_action.
	         final Button like_but=(Button) ll.findViewById(R.id.id_like);
	         like_but.setTag(ll);
	         like_but.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// An empty userid means nobody is signed in; the like is refused with a
					// prompt.
					if (bScroller.userid.length()==0) {
						bScroller.showMsg("Please sign-in");
						return;
					}
					
					// Likes are only sent once bScroller reports its data as loaded; the green
					// colour is set before the busy check.
					if (bScroller.data_loaded) {
						View v2=(View) v.getTag();
						like_but.setBackgroundColor(Color.rgb(0, 255, 0));
						if (!bScroller.do_svr_action(POST_LIKE,v2,null,true)) 
							bScroller.showMsg("process busy!");
					}
				}
			});
	         Button likeView=like_but;
	         Log.d("WS", "IDnews4.2="+String.valueOf(IDnews));
	         TextView txt= (TextView) ll.findViewById(R.id.profile_name);
	         txt.setTag(post_rec);
	         // Name and profile image both pass the post JSON to lauchUserProfileAct.
	         txt.setOnClickListener(new OnClickListener() {
	             @Override
	             public void onClick(View v) {
	            	 JSONObject jsonObj= (JSONObject) v.getTag();
	            	 lauchUserProfileAct(jsonObj);            		
	             }
	         });
	         
	         ll.findViewById(R.id.profile_img).setTag(post_rec);
	         ll.findViewById(R.id.profile_img).setOnClickListener(new OnClickListener() {
	             @Override
	             public void onClick(View v) {
	            	 JSONObject jsonObj= (JSONObject) v.getTag();
	            	 lauchUserProfileAct(jsonObj);            		
	             }
	         });
	    
	      // Target User
	         if (post_rec.optString("target_id").equals(""))
	        	 ll.findViewById(R.id.target_profile).setVisibility(View.GONE);
	         else {
		         // A post with any non-empty target_id shows the target user's image, name and
		         // login; an empty one hides the whole target block.
		         BitmapAjaxCallback cb = new BitmapAjaxCallback() {
					@Override
			        public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
							if (bm!=null) {
						iv.setImageBitmap(GLClockDesign.getCirclularBitmap(bm));
					}
			            
			        }
			    };
			    // animation(-1) and ratio(1) load the image with no animation at a 1:1 ratio, and
			    // the callback hands the bitmap to GLClockDesign.getCirclularBitmap only when one
			    // arrives.
			    cb.url(post_rec.getString("target_url")).animation(-1).ratio(1);
			    aq.id(R.id.target_profile_img).image(cb);
				aq.id(R.id.target_profile_name).text(post_rec.getString("target_nickname"));
				aq.id(R.id.target_user_login).text("@"+post_rec.getString("target_user_login"));
				// Only a target_id other than "2" makes the target image clickable toward
				// lauchUserTargetProfileAct.
				if (!post_rec.optString("target_id").equals("2")) {
				    ImageView imgviewuser=(ImageView) ll.findViewById(R.id.target_profile_img);
				    imgviewuser.setTag(post_rec);
				    imgviewuser.setOnClickListener(new OnClickListener() {
		             @Override
		             public void onClick(View v) {
		            	 JSONObject jsonObj= (JSONObject) v.getTag();
		            	 lauchUserTargetProfileAct(jsonObj);
		             }
		         	});
				}
				
	         }
		    
	         // The rounded value is cut to an int, for example "2h" or "45 seconds".
	         aq.id(R.id.lapse_id).text(String.valueOf((int) Math.floor(lapseobj))+lapse_status);
	         // count_size is passed as AQuery's target width, with memory and file caching on, no
	         // fallback image or preset and aspect ratio kept; the progress view runs while it
	         // loads.
	         aq.id(R.id.news_image).progress(R.id.pbHeaderProgress1).image(news_image_url,true,true,count_size,0, null, -1, AQuery.RATIO_PRESERVE);
	         // Profile picture loads with the same circular callback as the target image.
	         BitmapAjaxCallback cb = new BitmapAjaxCallback() {
				@Override
		        public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
		            if (bm!=null)
		            	iv.setImageBitmap(GLClockDesign.getCirclularBitmap(bm));
		        }
		   	 };
		   	 cb.url(profile_url).animation(-1).ratio(1);
		   	 aq.id(R.id.profile_img).image(cb);
				
  	         aq.id(R.id.profile_name).text(post_rec.getString("nickname"));
	         aq.id(R.id.user_login).text("@"+post_rec.getString("user_login"));
	         aq.id(R.id.caption_id).text(titlestr);
	         
	         // An empty title hides the caption view, and the span pass below is also skipped.
	         if (titlestr.length()==0) 
	        	 ll.findViewById(R.id.caption_id).setVisibility(View.GONE);
	 // set hide progress bar
          
	         if (news_image_url== null) {
	        	 // The progress bar is hidden when the link is null, empty or the literal "null"
	        	 // that an absent JSON value turns into.
	        	 ll.findViewById(R.id.pbHeaderProgress1).setVisibility(View.GONE);
	         } else if (news_image_url.length()==0) {
	        	 ll.findViewById(R.id.pbHeaderProgress1).setVisibility(View.GONE);
	         }  else if (news_image_url.equals("null")) {
	        	 ll.findViewById(R.id.pbHeaderProgress1).setVisibility(View.GONE);
	         }


	         // Colours every mention in the title: the loop stops when set_span_string returns 0.
	         if (titlestr.length()>0) {
	        	 Spannable WordtoSpan = new SpannableString(titlestr);
	        	 int pos=0;
				 do 
				    {  
					 pos=set_span_string(titlestr,WordtoSpan,pos);
					} while (pos!=0);		            
			     ((TextView) ll.findViewById(R.id.caption_id)).setText(WordtoSpan);	
			     ((TextView) ll.findViewById(R.id.caption_id)).setMovementMethod(LinkMovementMethod.getInstance());
	         }
	         
	         
	         
	         // ignore_detail leaves caption, content, image and comment clicks unwired and
	         // replaces the comment count with a hidden delete button.
	         if (!ignore_detail) {
		         ll.findViewById(R.id.caption_id).setTag(post_rec);
		         ll.findViewById(R.id.caption_id).setOnClickListener(new OnClickListener() {
		             @Override
		             public void onClick(View v) {
		            	 JSONObject jsonObj= (JSONObject) v.getTag();
		            	 launchPostActivity(jsonObj);
		             }
		         });
	         }
	             
	         // A content of exactly one space hides the content block, as an empty one does in the
	         // last branch.
	         if (post_rec.getString("post_content").equals(" ")) {
	        	 ll.findViewById(R.id.content_id).setVisibility(View.GONE);
	         } else if (post_rec.getString("post_content").length()>0) {
		         aq.id(R.id.content_txt).text(post_rec.getString("post_content"));
		         ll.findViewById(R.id.content_id).setVisibility(View.VISIBLE);
		         String content=post_rec.getString("post_content");
		         Spannable WordtoSpan2 = new SpannableString(content);
		         int pos=0;
				 do 
				    {  
					 pos=set_span_string(content,WordtoSpan2,pos);
					} while (pos!=0);		            
			     ((TextView) ll.findViewById(R.id.content_txt)).setText(WordtoSpan2);
			     
			     if (!ignore_detail) {
			        ll.findViewById(R.id.content_txt).setTag(post_rec);
			        ll.findViewById(R.id.content_txt).setOnClickListener(new OnClickListener() {
				             @Override
				             public void onClick(View v) {
				            	 JSONObject jsonObj= (JSONObject) v.getTag();
				            	 launchPostActivity(jsonObj);
				             }
				         });
			     }
			     
	         }  else {
	        	 ll.findViewById(R.id.content_id).setVisibility(View.GONE);
	         }

	         // The like count is a Button so a tap can open the likers via launchLikeActivity.
	         aq.id(R.id.count_like).text(post_rec.getString("likes")+" likes");
	         
	         if (!ignore_detail) {
		         ImageView img_comment=(ImageView) ll.findViewById(R.id.news_image);
		         img_comment.setTag(post_rec);
		         img_comment.setOnClickListener(new OnClickListener() {
		             @Override
		             public void onClick(View v) {
		            	 JSONObject jsonObj= (JSONObject) v.getTag();
		            	 launchPostActivity(jsonObj);
		             }
		         });
	         }
            
	         // The three-dots button's tag is the row; on click the row becomes lview and the
	         // dialog is chosen by whether the post's userid equals the signed-in user.
	         final ImageView menu3dots_img=(ImageView) ll.findViewById(R.id.menu_3dots_img);
	         menu3dots_img.setTag(ll);
	         menu3dots_img.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					View v2=(View) v.getTag();
					lview=v2;
					JSONObject jsonobj=(JSONObject) lview.getTag();
					String userid=jsonobj.optString("userid");
					if (userid.equals(bScroller.userid)) 
						dialog1.show();
					else
						dialog2.show();
				}
			});
  
	         Button countlike=(Button) ll.findViewById(R.id.count_like);
	         countlike.setTag(post_rec);
	         countlike.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					 JSONObject jsonObj= (JSONObject) v.getTag();
					 launchLikeActivity(jsonObj);
				}
			});

	         // The like button background shows whether the user already liked the post.
	         if (post_rec.getBoolean("islike")) {
	        	 likeView.setBackgroundResource(R.drawable.button_bg_highlight);	      
	         } else {
	        	 likeView.setBackgroundResource(R.drawable.button_bg_transparent);
	         }
	         aq.id(R.id.count_comment).text(post_rec.getString("count")+" Comments");

	         if (!ignore_detail) {
		         // Inline comments are rebuilt each bind only when the key exists and is not JSON
		         // null; otherwise views from an earlier bind of the row stay.
		         if (post_rec.has("comments")) {
		        	 
		        	 if (!post_rec.optString("comments").equals("null")) {
			        	 JSONArray comments=post_rec.getJSONArray("comments");
			        	 LinearLayout layerComment=(LinearLayout) ll.findViewById(R.id.comment_layout);
			        	 // Clearing first stops comments piling up when a recycled row is bound
			        	 // again.
			        	 layerComment.removeAllViews();
			        	 for (int j=0;j<comments.length();j++) {
			        		 JSONObject aval = comments.getJSONObject(j);
			        		 View commentView = getCommentLayer(aval);
			        		 // getCommentLayer gives null when a comment lacks lapse, and that
			        		 // comment is skipped.
			        		 if (commentView!=null) layerComment.addView(commentView);
			        	 }
			        	 // A More link is added when the post has more comments than shown; for
			        	 // example count 5 with 3 shown adds it.
			        	 if (post_rec.getInt("count")>comments.length()) { // make more link
			        		 TextView tv=new TextView(context);
			        		 tv.setText("   More...");
			        		 tv.setTextColor(Color.rgb(0, 0, 127));
			        		 tv.setTag(post_rec);
			        		 tv.setOnClickListener(new OnClickListener() {
					             @Override
					             public void onClick(View v) {
					            	 JSONObject jsonObj= (JSONObject) v.getTag();
					            	 launchPostActivity(jsonObj);
					             }
					         });
			        		 layerComment.addView(tv);
					 		 // The LinearLayout gives the TextView its layout params only when it
					 		 // is added, so the margin is set after addView.
					 		 LinearLayout.LayoutParams tp2=(LinearLayout.LayoutParams) tv.getLayoutParams();
					 		 tp2.setMargins(10, 0, 0, 0);
					 		tv.setLayoutParams(tp2);
			        	 }
		        	 }
		         }
	         }
	         
	         Log.d("WS", "IDnews4.5="+String.valueOf(IDnews));
	         
	       	 Button countcomment=(Button) ll.findViewById(R.id.count_comment);
	       	 countcomment.setTag(post_rec);
	       	 
	       	 // In normal mode the comment count opens the post; in ignore_detail mode the same
	       	 // button becomes a hidden Delete that sends DELETE_COMMENTS with no row view.
	       	 if (!ignore_detail) {
			    countcomment.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						 JSONObject jsonObj= (JSONObject) v.getTag();
						 launchPostActivity(jsonObj);
					}
				});
	         } else {
	        	 Button tv=(Button) ll.findViewById(R.id.count_comment);
	        	 tv.setText("Delete");
	        	 ll.findViewById(R.id.count_comment).setVisibility(View.GONE);
	        	 ll.findViewById(R.id.count_comment).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						 if (bScroller.userid.length()==0) {
								bScroller.showMsg("Please sign-in");
								return;
							}
						v.findViewById(R.id.count_comment).setBackgroundColor(Color.rgb(0, 255, 0));
						// The check is made after the button turns green, so the colour changes
						// even when the request is refused as busy.
						if (!bScroller.do_svr_action(DELETE_COMMENTS,null,null,true))
							bScroller.showMsg("process busy!");
						else 
							bScroller.showMsg("Wait!");
					}
				});
	         }
	         
	        	
	         // cafe 1 shows the venue block and hands filling it to loadContentFeature; any other
	         // value hides it.
	         if (post_rec.getInt("cafe")==1) {
	        	 Log.d("WS", "IDnews4.51="+String.valueOf(IDnews));
	        	 LinearLayout profile_venue=(LinearLayout) ll.findViewById(R.id.profile_venue);
	        	 profile_venue.setVisibility(View.VISIBLE);
	        	 loadContentFeature(ll,aq,post_rec);
	        	 Log.d("WS", "IDnews4.52="+String.valueOf(IDnews));
	         } else {
	             LinearLayout profile_venue=(LinearLayout) ll.findViewById(R.id.profile_venue);
	             profile_venue.setVisibility(View.GONE);
	         }
	         Log.d("WS", "IDnews4.6="+String.valueOf(IDnews));
			} catch (NullPointerException e) {
				// A NullPointerException while binding clears bScroller's content instead of
				// leaving the row half filled.
				bScroller.Clear();
			} catch (JSONException e) {
				// JSON errors only log; views set before the failing key keep their values.
				Log.d("WS", "IDnews10="+String.valueOf(0) + " "+e.getMessage());
			} 
	}
	
	/**
	 * Builds one inline comment view from a comment record. It returns null when lapse is missing,
	 * since that read happens before inflating, and a partly filled view if a later key is
	 * missing.
	 */
	protected View getCommentLayer(final JSONObject jsonObj) {
		View v1 = null;
		try {
			// Same minutes, hours and days rounding as in update_header.
			double lapseobj=Double.valueOf(jsonObj.getString("lapse"));
	         String lapse_status=" seconds";
	         if (lapseobj>60) {
	        	 double lapseobj1=lapseobj/60;
	        	 lapseobj=Math.ceil(lapseobj1);
	        	 lapse_status="m";
	        	 if (lapseobj>60) {
	        		 lapseobj1=lapseobj/60;
			         lapseobj=Math.ceil(lapseobj1);
			         lapse_status="h";
	        		 if (lapseobj>24) {
	        			 lapseobj1=lapseobj/24;
				         lapseobj=Math.ceil(lapseobj1);
				         lapse_status="d";
	        		 }
	        	 }
	         }
	         // Inflated with no parent, so the caller's addView supplies its layout params.
	         LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		   	 v1 = inflater.inflate(R.layout.news_items,null);
		   	 // The view's tag is the comment record, for later lookups from the view.
		   	 v1.setTag(jsonObj);
		   	 
		   	 AQuery aq = new AQuery(v1);
		   	 
		   	aq.id(R.id.lapse_id).text(String.valueOf((int) Math.floor(lapseobj))+lapse_status);
		   	 
		   	 BitmapAjaxCallback cb = new BitmapAjaxCallback() {
					@Override
			        public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
			            if (bm!=null)
			            	iv.setImageBitmap(GLClockDesign.getCirclularBitmap(bm));
			        }
			   	 };
			   	 // Uses the same circular bitmap callback as the post header.
			   	 cb.url(jsonObj.getString("profile_url")).animation(-1).ratio(1);
					aq.id(R.id.profile_img).image(cb);
						
		   	 aq.id(R.id.tv_news).text(jsonObj.getString("comment_content"));
		   	 aq.id(R.id.tv_displayname).text(jsonObj.getString("nickname"));

		   	 TextView txt= (TextView) v1.findViewById(R.id.tv_displayname);
		   	     
		   	        String content=jsonObj.getString("comment_content");
		   	         Spannable WordtoSpan2 = new SpannableString(content);
		   	         int pos=0;
		   			 // Mentions in the comment text are coloured with the same loop as the post
		   			 // text.
		   			 do 
		   			    {  
		   				 pos=set_span_string(content,WordtoSpan2,pos);
		   				} while (pos!=0);		            
		   		     ((TextView) v1.findViewById(R.id.tv_news)).setText(WordtoSpan2);
		   	     
		   	 // Tapping the commenter's name opens their profile directly instead of going through
		   	 // a hook.
		   	 txt.setTag(jsonObj);
	         txt.setOnClickListener(new OnClickListener() {
	             @Override
	             public void onClick(View v) { 
	            	 JSONObject jsonObj= (JSONObject) v.getTag();
	            	 
	            	 // The extras carry the signed-in userid, the commenter's user_id as
	            	 // profile_id and an edit flag.
	            	 Intent i = new Intent(context, UserProfileActivity.class);
	    		 	try {
	    		 		i.putExtra("userid", bScroller.userid);
						i.putExtra("profile_id", jsonObj.getString("user_id"));
						
						// edit is true only when the comment's author is the signed-in user; if
						// user_id is missing the extras are logged and the activity still starts.
						if (jsonObj.getString("user_id").equals(bScroller.userid))
							i.putExtra("edit", true);
						else
							i.putExtra("edit", false);
						
					} catch (JSONException e) {
						Log.d("SC", e.getMessage());
					}
	    		 	context.startActivity(i);
	    		 	
	             }
	         });
	         
		} catch(JSONException e) {
			
		}
		// Null only when lapse was missing; the caller checks for this before adding.
		return v1;
	}
	
	/**
	 * Hook methods do nothing here; subclasses override them to open screens for venues, likes,
	 * posts and profiles.
	 */
	protected void launchVenueActivity(JSONObject venueprofile) {		
	}

	/**
	 * Called only for cafe posts after the venue block is shown; this version fills nothing and
	 * returns false, and update_header ignores the result.
	 */
	protected boolean loadContentFeature(View ll2, AQuery aq, JSONObject post_rec) {
		return false;
	}

	/**
	 * Called by the like count with the post JSON.
	 */
	protected void launchLikeActivity(JSONObject post_rec) {
	}

	/**
	 * Called by the caption, content, image, comment count and More link, each passing the post
	 * JSON from its tag.
	 */
	protected void launchPostActivity(JSONObject post_rec) {
	}

	protected void lauchUserProfileAct(JSONObject post_rec) {
	}
	protected void lauchUserTargetProfileAct(JSONObject post_rec) {
	}
	
	/**
	 * Read on every update_header call; set it before binding, since rows already bound keep the
	 * click wiring they got.
	 */
	public boolean ignore_detail=false;
}
