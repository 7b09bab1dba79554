package com.ixremex.lib;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.opengl.GLSurfaceView;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.daasuu.bl.ArrowDirection;
import com.daasuu.bl.BubbleLayout;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.GLSurf;
import com.bravivex.lib.LoadImageFileTask;
import com.bravivex.lib.MyScrollView;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.TextureObject;
import com.bravivex.lib.genericScroller;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileView extends genericScroller {
	/**
	 * Positions of the entries in the items array built in the constructor, in the same order
	 * (Camera, Gallery, Display name); the picture dialog's listener compares the tapped position
	 * against them.
	 */
	private static final int USER_CAM=0,USER_GALLERY=1,UPDATE_DISPLAYNAME=2;
	/**
	 * Static, so the GL surface and renderer made by the latest create_open_gl_view call are the
	 * ones every instance of this class writes into.
	 */
	public static GLSurf mGLView;
	/**
	 * Receives the profile figures in InsertItems (reward balance, follower, following, post and
	 * event counts, name, login, motto) and the follow label text through its tm text map.
	 */
	public static GLNewUserProfile mRenderer;
	/**
	 * Options of the picture dialog; the adapter built in the constructor lists them in this
	 * order.
	 */
	private String []items;
	private ArrayAdapter<String> adapter;
	private AlertDialog.Builder builder;
	private AlertDialog itemDialog;
	/**
	 * Owner-only detail form built by UserDetail. Its tag is the profile JSONObject that the save
	 * button edits and that getUrl reads for command 35; being static, it can be null before
	 * UserDetail runs, which the detail button checks.
	 */
	static View UserInput;
	/**
	 * The status and level dialogs are kept as fields so their item listeners can dismiss them
	 * once a choice is made.
	 */
	private AlertDialog statusDialog;
	private AlertDialog levelDialog;
	/**
	 * Inflated header holding the name, login, member status and appointment buttons; static, so
	 * the constructor can put the cached name and login into a header left by an earlier instance
	 * before new data arrives.
	 */
	public static View user_profile_view;
	/**
	 * Venue the screen works against, loaded from the venueid string resource in the constructor
	 * and sent with the profile, member list, member status, phone verification, appointment and
	 * specialist queries.
	 */
	public static String venueid="";
	/**
	 * Wall-posting strip that InsertUserInput adds under the header when the viewer follows the
	 * profile; command 19's header reply removes it before deciding whether to add a new one.
	 */
	static View UserWall;
	/**
	 * Profile being shown; the constructor starts it equal to userid, and the header's owner
	 * checks compare the two strings, so another profile is shown only if this field is changed
	 * before command 18 builds its query.
	 */
	public String profile_id="";
	/**
	 * True when the viewer follows this profile; set from the replies to commands 18 and 19 and
	 * used for the follow label and for the follow=1/0 flag in getUrl.
	 */
	public boolean following=false;
	/**
	 * Button highlighted as the active list tab; each tab handler resets the previous one to the
	 * transparent background before highlighting the new one, so only one stays highlighted.
	 */
	private Button ll_but=null;
	public String country_code="MY";
	private LinearLayout ll_linear=null;
	/**
	 * Chooses how command 2 results are drawn: 0 routes them through insertLayerList1's
	 * three-per-row grid, any other value leaves them to the base class. It is also sent in the
	 * command 2 query, and both post-loading paths set it to 1.
	 */
	private int list_style=0;
	/**
	 * Viewer's level from the command 18 reply; level 10 lets the viewer change member status in
	 * member rows, and levels in follower rows when the shown user (user_level) is level 10 too.
	 */
	private int my_user_level=0;
	private int user_level=0;
	/**
	 * Level picked in selectLevel, read by getUrl when it builds the command 58 query.
	 */
	private int new_user_level=0;
	/**
	 * Row whose level is being changed; the follower row's status button stores it before
	 * selectLevel opens, and command 58 reads its tag instead of the view passed to getUrl.
	 */
	private View active_view=null;
	/**
	 * Set when the command 18 reply has user_mode 1 while edited is false and the viewer does not
	 * follow; once true, every get_* loader refuses to run, the post list is not chained, and the
	 * follow label offers a request.
	 */
	public boolean access_denied=false;
	/**
	 * Whether a follow request is pending, from the replies to commands 18 and 85; it turns the
	 * header label into Requested when not following.
	 */
	private boolean requested=false;
	/**
	 * Reply array of the last command 62 search, stored by onPreAction so onPostAction forwards a
	 * message only when a reply arrived.
	 */
	public JSONArray jarray=null;
	/**
	 * Search text appended to the command 62-65 queries as it stands, without URL encoding.
	 */
	public String searchtxt="";
	/**
	 * Server folder placed before sc_functions.php for commands 8, 41, 59, 62-65, 101 and 169-171;
	 * the other commands use the fixed apps folder or actif_functions.php.
	 */
	public String site="apps";
	/**
	 * Doctor the appointment lists refer to; commands 169 and 170 send it, so it must be set, from
	 * the profile reply or a double-tapped specialist row, before an appointment list is
	 * requested.
	 */
	public String docid="";
	/**
	 * Viewer's member status at this venue from the command 18 reply; 2 also lets member rows
	 * change other members' status.
	 */
	protected int my_user_member_status=0;
	/**
	 * Last row touched; the row touch listeners store it before handing the event to gd, and both
	 * onDoubleTap and getUrl's command 170 read its JSON tag.
	 */
	protected View viewobj=null;
	/**
	 * Appointment tab button from the header, captured in InsertItems so the double-tap handler
	 * can highlight it as the active tab.
	 */
	protected Button appoint_butt=null;
	/**
	 * Running number shown before each appointment detail date; reset to 0 before a detail list is
	 * requested and raised once per detail row.
	 */
	protected int item_index=0;
	/**
	 * Number of doctors from the profile reply: above 1 the appointment button lists specialists
	 * first, otherwise it goes straight to the stored docid's appointments.
	 */
	protected int doc_count=0;
	/**
	 * Report dialog body from reportVenue; its tag is the venue row, which reportClickListener
	 * needs for the venue id.
	 */
	private View venue_reporting;
	public BravivexClass softnetclass;
	public DatabaseHandler mOpenHelper;
	/**
	 * Recognises double taps on specialist and appointment rows. The rows' touch listeners return
	 * this detector's result, so whatever it reports as handled decides whether the row keeps
	 * receiving the gesture.
	 */
	final GestureDetector gd = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
	{
		@Override
		public boolean onDoubleTap(MotionEvent e)
		{
			// viewobj holds the row whose touch started this gesture; its tag is the JSONObject
			// the row was built from.
			JSONObject jso=(JSONObject)viewobj.getTag();
			// Only appointment day rows carry appt_date, so a double tap there opens that day's
			// details; any other row handled here is a specialist row and opens that doctor's
			// appointment list.
			if(jso.has("appt_date"))
			{
				// Restart the 1), 2), ... numbering that insertAppointmentDetailLayer puts in
				// front of each date.
				item_index=0;
				// True only when command 170 was sent; getUrl then takes the date from viewobj's
				// tag, so viewobj must still be this row when the query is built.
				if(get_appointment_detail(jso))
				{
					// Move the tab highlight to the appointment button and show the header
					// spinner; onPostAction hides the spinner in its 169 case and in its default
					// case, which command 170 reaches.
					if(ll_but!=null)
						ll_but.setBackgroundResource(R.drawable.button_bg_transparent);
					ll_but=appoint_butt;
					ll_but.setBackgroundResource(R.drawable.button_bg_highlight);
					TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
				}
			}
			else
			{
				// Store the doctor before the request, since getUrl copies docid into the command
				// 169 query.
				docid=jso.optString("docid");
				if(get_appointment_list())
				{
					// Reveal the appointment button and doctor card and fill them from the tapped
					// specialist, so the header names the doctor whose appointments are loading.
					AQuery aq=new AQuery(user_profile_view);
					user_profile_view.findViewById(R.id.appointment_list).setVisibility(View.VISIBLE);
					user_profile_view.findViewById(R.id.doc_profile_layout).setVisibility(View.VISIBLE);
					String doc_link=jso.optString("doclink");
					BitmapAjaxCallback cb = new BitmapAjaxCallback()
					{
						@Override
						public void callback(String url,ImageView iv,Bitmap bm,AjaxStatus status)
						{
							// A failed download leaves the image view as it was; a loaded bitmap
							// is passed through GLClockDesign.getCirclularBitmap before display.
							if (bm == null) return;
							iv.setImageBitmap(GLClockDesign.getCirclularBitmap(bm));
						}
					};
					// ratio(1) asks AQuery for an image height equal to its width.
					cb.url(doc_link).animation(-1).ratio(1);
					aq.id(R.id.doc_profile_img).image(cb);
					String doc_name=jso.optString("title")+" "+jso.optString("name");
					aq.id(R.id.doctor_name).text(doc_name);
					aq.id(R.id.doctor_clinic).text(jso.optString("subclinic"));
					if(ll_but!=null)
						ll_but.setBackgroundResource(R.drawable.button_bg_transparent);
					ll_but=appoint_butt;
					ll_but.setBackgroundResource(R.drawable.button_bg_highlight);
					TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
				}
			}
			// Report the double tap as handled.
			return true;
		}
		@Override
		public void onLongPress(MotionEvent e)
		{
			super.onLongPress(e);
		}
		@Override
		public boolean onDoubleTapEvent(MotionEvent e)
		{
			// Consume every event inside a double tap.
			return true;
		}
		@Override
		public boolean onDown(MotionEvent e)
		{
			// Returning true on the down event makes the row's touch listener claim the gesture,
			// so the detector keeps receiving the later events it needs to see a second tap.
			return true;
		}
	});
	/**
	 * reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 stands for OpenGL ES
	 * 2.0 and any device reporting 2.0 or later passes.
	 */
	private boolean hasGLES20() {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		return am.getDeviceConfigurationInfo().reqGlEsVersion>=0x20000;
	}
	/**
	 * Builds the title area: a time_line shell whose button strip hosts the inflated profile
	 * header, with the GL surface placed in the header's clock slot. Each call replaces the static
	 * mGLView, mRenderer and user_profile_view.
	 */
	protected View create_open_gl_view()
	{
		LinearLayout btns;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		user_profile_view = inflater.inflate(R.layout.user_profile_view, null);
		// The appointment button and doctor card stay hidden until a profile reply with doc_count
		// above 0, or a specialist double tap, reveals them.
		user_profile_view.findViewById(R.id.appointment_list).setVisibility(View.GONE);
		user_profile_view.findViewById(R.id.doc_profile_layout).setVisibility(View.GONE);
		Log.d("actif","user_profile_view create_open_gl_view");
		View v=inflater.inflate(R.layout.time_line, null);
		v.findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE);
		// The surface keeps its own reference to the renderer and redraws continuously; the
		// renderer is given this screen's mHandler for its messages.
		mGLView = new GLSurf(context);
		mRenderer = new GLNewUserProfile(context);
		mGLView.mRenderer=mRenderer;
		mGLView.setRenderer(mRenderer);
		mGLView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		mRenderer.mMsgHandler=mHandler;
		LinearLayout ll=(LinearLayout)user_profile_view.findViewById(R.id.opengl_clock_id);
		RelativeLayout.LayoutParams vp =
	                new RelativeLayout.LayoutParams(
	                    RelativeLayout.LayoutParams.MATCH_PARENT,
	                    RelativeLayout.LayoutParams.MATCH_PARENT);
		// MATCH_PARENT fills the slot, whose own size is fixed just below.
		ll.addView(mGLView,vp);
		// false keeps the GL surface behind the window rather than on top of the other views.
		mGLView.setZOrderOnTop(false);
		// The slot is as tall as a 16:9 frame of the screen width plus an eighth of that width.
		// For a 1080-pixel-wide screen: 1080/1.77778 is about 607.5, plus 1080/8 = 135 by integer
		// division, cast down to 742 pixels.
		int nw=context.getResources().getDisplayMetrics().widthPixels;
		int nh=(int)((float)nw/1.77778+nw/8);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(nw,nh);
		ll.setLayoutParams(params);
		// The header goes into the time_line's event_list_buttons0 strip; InsertUserInput and
		// command 19 later add and remove the wall strip in the container found under the same id
		// on TitleView.
		btns=(LinearLayout)v.findViewById(R.id.event_list_buttons0);
		btns.addView(user_profile_view);
		v.findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE);
		return v;
	}
	/**
	 * Builds the owner's detail form (IC number, name, phone, email), adds it hidden to
	 * main_profile_layout and wires the edit menu, the phone verification switch and the save
	 * button. InsertItems calls it for command 18 only when userid equals profile_id, and each
	 * call adds a new form and replaces the static UserInput.
	 */
	public void UserDetail(JSONObject js)
	{
		EditText eT;
		ImageView img;
		RelativeLayout rl=(RelativeLayout) user_profile_view.findViewById(R.id.main_profile_layout);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		UserInput = inflater.inflate(R.layout.user_detail_layout,null);
		UserInput.setVisibility(View.GONE);
		// Fields are filled from the profile JSON and disabled; only the edit dialog or an
		// incomplete verification attempt enables them.
		eT=((EditText)UserInput.findViewById(R.id.ic_num));
		if(js.has("icnum"))
		{
			eT.setText(js.optString("icnum"));
		}
		eT.setEnabled(false);
		// The form's tag is the reply object itself; the save button writes the edited values back
		// into it and command 35 reads them from it.
		UserInput.setTag(js);
		eT=((EditText)UserInput.findViewById(R.id.user_name));
		eT.setEnabled(false);
		eT.setText(js.optString("nickname"));
		eT=((EditText)UserInput.findViewById(R.id.phone_no));
		eT.setEnabled(false);
		if(js.has("phoneno"))
		{
			eT.setText(js.optString("phoneno"));
		}
		eT=((EditText)UserInput.findViewById(R.id.user_email));
		eT.setEnabled(false);
		if(js.has("user_email"))
		{
			eT.setText(js.optString("user_email"));
		}
		new AQuery(UserInput);
		rl.addView(UserInput);
		UserInput.findViewById(R.id.save_profile).setVisibility(View.GONE);
		// The three-dot icon asks for confirmation; Yes in profileEditClickListener unlocks the
		// fields and shows the save button.
		img=(ImageView)UserInput.findViewById(R.id.menu_3dots_rating);
		img.setTag(UserInput);
		img.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage("Edit:");
				builder.setMessage("Edit this?").setPositiveButton("Yes", profileEditClickListener)
			    .setNegativeButton("No", profileEditClickListener).show();
			}
		});
		// The switch starts off and is locked on only when the stored phone_verified flag for this
		// profile is "1"; saving the profile writes "0" back and unlocks it.
		final Switch sw=(Switch)UserInput.findViewById(R.id.verify_phone);
		sw.setChecked(false);
		if(mOpenHelper.get_meta_data(profile_id,"phone_verified").equals("1"))
		{
			((TextView)UserInput.findViewById(R.id.verified_status)).setText("Verified");
			sw.setChecked(true);
			sw.setEnabled(false);
		}
		else
			((TextView)UserInput.findViewById(R.id.verified_status)).setText("Unverified");
		sw.setTag(js);
		sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			// Unchecking does nothing here, so the setChecked(false) calls below come back through
			// this listener without side effects.
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if(isChecked)
				{
					// A verification attempt needs the name, phone and IC number fields filled in;
					// the email field is not part of this check.
					JSONObject js=(JSONObject)buttonView.getTag();
					boolean bok=true;
					if(((EditText)UserInput.findViewById(R.id.phone_no)).getText().toString().length()==0)
						bok=false;
					if(((EditText)UserInput.findViewById(R.id.user_name)).getText().toString().length()==0)
						bok=false;
					if(((EditText)UserInput.findViewById(R.id.phone_no)).getText().toString().length()==0)
						bok=false;	
					if(((EditText)UserInput.findViewById(R.id.ic_num)).getText().toString().length()==0)
						bok=false;		
					if(!bok)
					{
						// On missing data the form is unlocked once (only while the save button is
						// still hidden) and the switch is pushed back off.
						if(UserInput.findViewById(R.id.save_profile).getVisibility()!=View.VISIBLE)
						{
							((EditText)UserInput.findViewById(R.id.ic_num)).setEnabled(true);
							((EditText)UserInput.findViewById(R.id.user_name)).setEnabled(true);
							((EditText)UserInput.findViewById(R.id.phone_no)).setEnabled(true);
							((EditText)UserInput.findViewById(R.id.user_email)).setEnabled(true);
							UserInput.findViewById(R.id.save_profile).setVisibility(View.VISIBLE);
						}
						sw.setChecked(false);
						showMsg("Please fill up your profile info and save them.");
					}
					else if(UserInput.findViewById(R.id.save_profile).getVisibility()==View.VISIBLE)
					{
						showMsg("Please save your profile info.");
						sw.setChecked(false);
					}
					else
					{
						// A stored time of "0", the default and what a profile save writes, makes
						// the elapsed time huge, so the phone number dialog opens; a time within
						// the last 600000 ms skips straight to the code entry dialog.
						String str=mOpenHelper.get_meta_data(profile_id,"last_request","0");
						long l0=Long.valueOf(str);
						// ask for the phone number again only after 10 minutes
						if((System.currentTimeMillis()-l0)>1000*60*10)
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
					        builder.setTitle("Enter Your Phone Number:");
					        final EditText input = new EditText(context);
					        // The dialog starts with the phone number from the profile JSON, which
					        // the user may change before sending.
					        if(js.has("phoneno"))
					        {
					        	input.setText(js.optString("phoneno"));
					        }
					        input.setInputType(InputType.TYPE_CLASS_TEXT);
					        builder.setView(input);
					        builder.setCancelable(false);
					        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
					        { 
					            @Override 
					            public void onClick(DialogInterface dialog, int which) 
					            {
					            	// A separate last_request_1 stamp allows one send per 60000
					            	// ms; an OK within a minute of the last one does nothing
					            	// beyond the dialog closing itself.
					            	String str=mOpenHelper.get_meta_data(profile_id,"last_request_1","0");
									long l0=Long.valueOf(str);
									if((System.currentTimeMillis()-l0)>1000*60*1)
									{
										// The stamp is written before the input is checked, so
										// even an empty submission starts the one-minute wait.
										String s0=String.valueOf(System.currentTimeMillis());
										mOpenHelper.save_meta_data(profile_id,"last_request_1",s0);
					            		if(input.getText().toString().length()>0)
					            		{
					            			// The number is kept under temp_phone and sent with
					            			// verify=0, after which the user is told to wait for
					            			// the SMS code.
					            			mOpenHelper.save_meta_data(profile_id,"temp_phone",input.getText().toString());
					            			verify_phone_code(input.getText().toString(),true);
					            			showMsg("Please wait for SMS with verification code!");
					            			// Hide the keyboard using the field's window token,
					            			// then close the dialog.
					            			hideSoftKeyboard(input);
					            			dialog.dismiss();
					            		}
					            		else
					            		{
					            			((Switch)UserInput.findViewById(R.id.verify_phone)).setChecked(false);
					            			showMsg("Please enter phone number.");
					            		}
									}
					            }
					        });
					        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
					        {
					            @Override 
					            public void onClick(DialogInterface dialog, int which) 
					            {
					                dialog.cancel();
					            }
					        });
					        builder.show();
						}
						else
						{
							// Inside the ten-minute window the user enters the received code; it
							// is sent with verify=1 and message 168 is then posted with no data.
							showMsg("Please check SMS with 5 digit verification code and key-in here!");
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
					        builder.setTitle("Verification Code:");
					        final EditText input = new EditText(context);
					        input.setInputType(InputType.TYPE_CLASS_TEXT);
					        builder.setView(input);
					        builder.setCancelable(false);
					        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
					        { 
					            @Override 
					            public void onClick(DialogInterface dialog, int which) 
					            {
					            	if(input.getText().toString().length()>0)
				            		{
					            		verify_phone_code(input.getText().toString(),false);
					            		hideSoftKeyboard(input);
					            		dialog.dismiss();
					            		send_message(168, null, null);
				            		}
				            		else
				            		{
				            			showMsg("Please enter verification code.");
				            		}
					            }
					        });
					        // Cancelling code entry turns the switch back off, so a later check
					        // starts over.
					        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
					        {
					            @Override 
					            public void onClick(DialogInterface dialog, int which) 
					            {
					            	((Switch)UserInput.findViewById(R.id.verify_phone)).setChecked(false);
					                dialog.cancel();
					            }
					        });
					        builder.show();
						}
					}
				}
			}
		});
		// Save copies the four fields into the tag JSON, disables them and validates the email; a
		// non-empty email that fails isEmailValid stops the save. An empty email is stored as ""
		// and command 35 then leaves it out of the query.
		UserInput.findViewById(R.id.save_profile).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				JSONObject js=(JSONObject)UserInput.getTag();
				EditText et=(EditText)UserInput.findViewById(R.id.user_name);
			    try {
			    	et.setEnabled(false);
					js.put("nickname", et.getText().toString());
					et=(EditText)UserInput.findViewById(R.id.ic_num);
					et.setEnabled(false);
					js.put("icnum", et.getText().toString());
					et=(EditText)UserInput.findViewById(R.id.phone_no);
					et.setEnabled(false);
					js.put("phoneno", et.getText().toString());
					et=(EditText)UserInput.findViewById(R.id.user_email);
					et.setEnabled(false);
					et.setHint("");
					boolean bok=true;
					if(et.getText().toString().length()>0)
					{
						if(!isEmailValid(et.getText().toString()))
						{
							bok=false;
							showMsg("Invalid email!");
							js.put("user_email", "");
						}
						else
						{
							js.put("user_email", et.getText().toString());
						}
					}
					else
					{
						js.put("user_email", "");
					}
					// Only a valid or empty email continues to the server; otherwise all four
					// fields are unlocked again for correction.
					if(bok)
					{
						et=(EditText)UserInput.findViewById(R.id.phone_no);
						// Send a Done editor action to each field, as if the user had pressed Done
						// on the keyboard.
						et.onEditorAction(EditorInfo.IME_ACTION_DONE);
						et=(EditText)UserInput.findViewById(R.id.ic_num);
						et.onEditorAction(EditorInfo.IME_ACTION_DONE);
						// The IC number is cached with the key first and the profile id second,
						// the same order used for the profile_* entries cached in InsertItems.
						mOpenHelper.save_meta_data("profile_ic",profile_id,et.getText().toString());
						et=(EditText)UserInput.findViewById(R.id.user_name);
						et.onEditorAction(EditorInfo.IME_ACTION_DONE);
						et=(EditText)UserInput.findViewById(R.id.user_email);
						et.onEditorAction(EditorInfo.IME_ACTION_DONE);
						// Command 35 builds its query from UserInput's tag, which now holds the
						// saved values, so UserInput is the view passed in.
						if(!do_server_action(35, UserInput, null))
						{
							showMsg("process busy!");
						}
						else
						{
							showMsg("Wait...");
						}
						// A saved profile counts as unverified: the verified flag and the
						// ten-minute stamp go back to "0", and the switch is reset and unlocked.
						UserInput.findViewById(R.id.save_profile).setVisibility(View.GONE);
						mOpenHelper.save_meta_data(profile_id,"phone_verified","0");
						mOpenHelper.save_meta_data(profile_id,"last_request","0");
						sw.setChecked(false);
						sw.setEnabled(true);
					}	
					else
					{
						((EditText)UserInput.findViewById(R.id.ic_num)).setEnabled(true);
						((EditText)UserInput.findViewById(R.id.user_name)).setEnabled(true);
						((EditText)UserInput.findViewById(R.id.phone_no)).setEnabled(true);
						((EditText)UserInput.findViewById(R.id.user_email)).setEnabled(true);
					}
				} catch (JSONException e) {
				}
			}
		});
	}
	/**
	 * Null and empty strings are rejected before the Android email pattern is applied.
	 */
	public boolean isEmailValid(String email) {
	    return email!=null && !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
	/**
	 * TYPE_NULL stops the field from asking for a soft keyboard again, then the current keyboard
	 * is hidden for the field's window.
	 */
	protected void hideSoftKeyboard(EditText input)
	{
		input.setInputType(InputType.TYPE_NULL);
	    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
	}
	/**
	 * Yes on the edit prompt unlocks all four fields and shows the save button; No matches no case
	 * and leaves the form read-only.
	 */
	private DialogInterface.OnClickListener profileEditClickListener  = new DialogInterface.OnClickListener()  
	{
	    public void onClick(DialogInterface dialog, int which) 
	    {
	        switch (which)
	        {
	            case DialogInterface.BUTTON_POSITIVE:
	            	((EditText)UserInput.findViewById(R.id.ic_num)).setEnabled(true);
					((EditText)UserInput.findViewById(R.id.user_name)).setEnabled(true);
					((EditText)UserInput.findViewById(R.id.phone_no)).setEnabled(true);
					((EditText)UserInput.findViewById(R.id.user_email)).setEnabled(true);
					UserInput.findViewById(R.id.save_profile).setVisibility(View.VISIBLE);
	                break;
	        }
	    }
	};
	/**
	 * Builds the command 168 query itself, because getUrl's case 168 supplies only the URL. With
	 * phonenum true it sends the number with verify=0; otherwise the entered code with verify=1.
	 */
	void verify_phone_code(final String value,boolean phonenum)
	{
		String str=value;
		try {
			// If encoding fails the raw value is sent. Example: "+60 12" encodes to "%2B60+12".
			str=URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
		}
		if(phonenum)
			querystr="id="+String.valueOf(168)+"&userid="+profile_id+"&venueid="+venueid+"&phoneno="+str+"&verify=0";
		else
			querystr="id="+String.valueOf(168)+"&userid="+profile_id+"&venueid="+venueid+"&verify_code="+str+"&verify=1";
		do_svr_action(168, null, null,true);
	}
	/**
	 * Sends the venue report: the checked radio button's position becomes reportid and the comment
	 * is URL-encoded. An empty comment only shows a message; with no button checked, the lookup
	 * finds no view and indexOfChild gives -1.
	 */
	private DialogInterface.OnClickListener reportClickListener  = new DialogInterface.OnClickListener()  
	{
	    public void onClick(DialogInterface dialog, int which) 
	    {
	        switch (which)
	        {
	            case DialogInterface.BUTTON_POSITIVE:
	            	RadioGroup rg0=((RadioGroup)venue_reporting.findViewById(R.id.radioReport));
	            	View radioButton = rg0.findViewById(rg0.getCheckedRadioButtonId());
	            	int idx = rg0.indexOfChild(radioButton);
	            	EditText commentBox=(EditText)venue_reporting.findViewById(R.id.report_comment);
	            	if(commentBox.getText().toString().length()>0)
	            	{
	            		// venue_reporting's tag is the venue row, and the row's tag is its JSON,
	            		// which supplies venueid.
	            		View v=(View)venue_reporting.getTag();
	            		try {
	            			String code = URLEncoder.encode(commentBox.getText().toString(), "UTF-8");
	            			JSONObject jsonObj = (JSONObject) v.getTag();
	            			// The query is built here and getUrl's case 60 adds only the URL, so
	            			// querystr must be set before do_server_action runs.
	            			querystr="function_id=60&userid="+userid+"&venueid="+jsonObj.optString("venueid")+"&reportid="+String.valueOf(idx)+"&comment="+code;
		            		do_server_action(60, v, null);
						} catch (UnsupportedEncodingException e) {
						}
	            	}
	            	else
	            	{
	            		showMsg("Please enter comment!");
	            	}
	                break;
	        }
	    }
	};
	/**
	 * Opens the report dialog for one venue row; the row is stored on the inflated body's tag so
	 * reportClickListener can find the venue when Yes is pressed.
	 */
	void reportVenue(View v)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Select item and explain...");
        LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        venue_reporting = vi.inflate(R.layout.venue_reporting, null);
        venue_reporting.setTag(v);
        builder.setView(venue_reporting);
		builder.setPositiveButton("Yes", reportClickListener)
	    .setNegativeButton("No", reportClickListener).show();
	}
	/**
	 * Maps a command number to a server script URL and, as a side effect, writes the request
	 * parameters into the inherited querystr. Returns null, so no request is made, when the row
	 * JSON or location it needs is missing and for unknown commands. List commands also record cmd
	 * in list_type.
	 */
	@Override
	protected String getUrl(int cmd, View v) 
	{
		String jsonUrl="";
		JSONObject js;
		switch (cmd) 
		{
			case 1:
				js=(JSONObject)v.getTag();
				if(js!=null)
				{
					jsonUrl = nearby_svr+"apps/sc_functions.php";
					querystr="function_id="+String.valueOf(1)+"&userid="+userid+"&post_id="+js.optString("post_ID");
					// The like flag is the opposite of the row's islike, so the request toggles
					// it: islike false sends like=1.
					if(!js.optBoolean("islike"))
						querystr=querystr+"&like="+"1";
					else
						querystr=querystr+"&like="+"0";
				}
				else
				{
					Log.d("SC","jsonObj=null");
					return null;
				}
				break;
			case 2:
				// Posts query, paged by mode and id_2 and shaped by list_style; it reads the
				// location, which firstload_cond ensures for the first load. Example: viewer 7,
				// profile 9, mode 0, id 0 gives id=2&userid=7&profile_id=9&mode=0&idd=0, then lat,
				// lng and list_style.
				command_id=2;
				jsonUrl = nearby_svr+"actif_functions.php";
				querystr="id="+String.valueOf(command_id)+"&userid="+userid+"&profile_id="+profile_id+"&mode="+String.valueOf(mode)+"&idd="+String.valueOf(id_2);
				querystr=querystr+"&lat="+String.valueOf(mCurrentLocation.getLatitude())+"&lng="+String.valueOf(mCurrentLocation.getLongitude());
				querystr=querystr+"&list_style="+String.valueOf(list_style);
				list_type=cmd;
				break;
			case 4:
				command_id=cmd;
				jsonUrl = nearby_svr+"apps/sc_functions.php";
				querystr="function_id="+String.valueOf(command_id)+"&userid="+userid+"&profile_id="+profile_id+"&mode="+String.valueOf(mode)+"&id="+String.valueOf(id_2);
				list_type=cmd;
				break;
			case 5:
				command_id=cmd;
				jsonUrl = nearby_svr+"apps/sc_functions.php";
				querystr="function_id="+String.valueOf(command_id)+"&userid="+userid+"&profile_id="+profile_id+"&mode="+String.valueOf(mode)+"&id="+String.valueOf(id_2);
				list_type=cmd;
				break;
			// Command 8 sends the post id from the row's JSON; its reply removes the row in
			// InsertItems.
			case 8:
				js=(JSONObject)v.getTag();
				if(js!=null)
				{
					jsonUrl = nearby_svr+site+"/sc_functions.php";
					querystr="function_id="+String.valueOf(8)+"&userid="+userid+"&post_id="+js.optString("post_ID");
				}
				else
				{
					Log.d("SC","jsonObj=null");
					return null;
				}
				break;
			// Title and content are URL-encoded, while the post id and target_id are appended as
			// they are.
			case 9:
				js=(JSONObject)v.getTag();
				if(js!=null)
				{
					jsonUrl = nearby_svr+"apps/sc_functions.php";
					try 
					{
						querystr="function_id="+String.valueOf(9)+"&userid="+userid+"&post_id="+js.optString("post_ID");
						String encodeTitle = URLEncoder.encode(js.optString("post_title"), "UTF-8");
						querystr=querystr+"&post_title="+encodeTitle;
						String encodeContent = URLEncoder.encode(js.optString("post_content"), "UTF-8");
						querystr=querystr+"&post_content="+encodeContent;
						querystr=querystr+"&target_id="+js.optString("target_id");
					} catch (UnsupportedEncodingException e) {
					}
				}
				else
				{
					Log.d("SC","jsonObj=null");
					return null;
				}
				break;
			// Sends the rating held in the row JSON's set_rating for its menuid.
			case 10:
				js=(JSONObject)v.getTag();
				if(js!=null)
				{
					jsonUrl = nearby_svr+"apps/sc_functions.php";
					querystr="function_id="+String.valueOf(10)+"&userid="+userid+"&menuid="+js.optString("menuid")+"&set_rating="+js.optString("set_rating");
				}
				else
				{
					Log.d("SC","jsonObj=null");
					return null;
				}
				break;				
			// The profile request first posts messages 911 and 913, the same ids given to the
			// profile and background image loaders in InsertItems.
			case 18:
				jsonUrl = nearby_svr+"actif_functions.php";
				send_message(911,0,null);
				send_message(913,0,null);
				querystr="id="+String.valueOf(18)+"&userid="+userid+"&profile_id="+profile_id+"&venueid="+venueid;
				break;
			// A null view means the header's follow button and uses the following field; a row
			// view uses that row's user_id and isfollowing. In both, follow=1 when not following
			// and 0 otherwise.
			case 19:
				if(v==null)
				{
					jsonUrl = nearby_svr+"apps/sc_functions.php";
					querystr="function_id="+String.valueOf(19)+"&userid="+userid+"&profile_id="+profile_id;
					if(!following)
					{
						querystr=querystr+"&follow="+"1";
					}
					else
					{
						querystr=querystr+"&follow="+"0";
					}
				}
				else
				{
					jsonUrl = nearby_svr+"apps/sc_functions.php";
					js=(JSONObject)v.getTag();
					boolean isfollowing=js.optBoolean("isfollowing");
					querystr="function_id="+String.valueOf(19)+"&userid="+userid+"&profile_id="+js.optString("user_id");
					if(!isfollowing)
					{
						querystr=querystr+"&follow="+"1";
					}
					else
					{
						querystr=querystr+"&follow="+"0";
					}
				}
				break;
			// Toggles the venue bookmark from the row's isbookmark flag.
			case 22: // bookmark cafe
				js=(JSONObject)v.getTag();
				boolean isbookmark=js.optBoolean("isbookmark");
				jsonUrl = nearby_svr+"apps/sc_functions.php";
				querystr="function_id=22"+"&userid="+userid+"&venueid="+js.optString("venueid");
				if(!isbookmark)
				{
					querystr=querystr+"&bookmark="+"1";
				}
				else
				{
					querystr=querystr+"&bookmark="+"0";
				}
				break;
			// Bookmarked venues (23) and menus (24) are paged by mode and id_2 and need a
			// location.
			case 23:
				command_id=cmd;
				jsonUrl = nearby_svr+"apps/sc_functions.php";
				querystr="function_id="+String.valueOf(command_id)+"&userid="+userid+"&profile_id="+profile_id+"&mode="+String.valueOf(mode)+"&id="+String.valueOf(id_2);
				querystr=querystr+"&lat="+String.valueOf(mCurrentLocation.getLatitude())+"&lng="+String.valueOf(mCurrentLocation.getLongitude());
				list_type=cmd;
				break;
			case 24:
				command_id=cmd;
				jsonUrl = nearby_svr+"apps/sc_functions.php";
				querystr="function_id="+String.valueOf(command_id)+"&userid="+userid+"&profile_id="+profile_id+"&mode="+String.valueOf(mode)+"&id="+String.valueOf(id_2);
				querystr=querystr+"&lat="+String.valueOf(mCurrentLocation.getLatitude())+"&lng="+String.valueOf(mCurrentLocation.getLongitude());
				list_type=cmd;
				break;
			// Event list for this profile near the current location, filtered by country_code.
			case 25:
				jsonUrl = nearby_svr+"apps/sc_functions.php";
				querystr="function_id="+String.valueOf(25)+"&userid="+userid+"&profile_id="+profile_id+"&mode="+String.valueOf(mode)+"&id="+String.valueOf(id_2);
				querystr=querystr+"&lat="+String.valueOf(mCurrentLocation.getLatitude())+"&lng="+String.valueOf(mCurrentLocation.getLongitude());
				querystr=querystr+"&country_code="+country_code;
				list_type=cmd;
				break;
			// Commands 34 and 54 send the row's venue or menu id with its post_ID and the current
			// location.
			case 34:
				js=(JSONObject)v.getTag();
				jsonUrl = nearby_svr+"apps/sc_functions.php";
				querystr="function_id="+String.valueOf(34)+"&userid="+userid+"&venueid="+js.optString("venueid")+"&post_ID="+js.optString("post_ID");
				querystr=querystr+"&lat="+String.valueOf(mCurrentLocation.getLatitude())+"&lng="+String.valueOf(mCurrentLocation.getLongitude());
				break;
			// Profile save: nickname and user_motto are always sent URL-encoded (a missing key
			// becomes an empty string through optString), icnum and phoneno only when present, and
			// user_email only when non-empty.
			case 35:
				js=(JSONObject)v.getTag();
				jsonUrl = nearby_svr+"actif_functions.php";
				querystr="id="+String.valueOf(35)+"&userid="+userid+"&profile_id="+profile_id;
				try 
				{
					querystr=querystr+"&nickname="+URLEncoder.encode(js.optString("nickname"), "UTF-8")+"&user_motto="+URLEncoder.encode(js.optString("user_motto"), "UTF-8");
					if(js.has("icnum"))
					{
						querystr=querystr+"&icnum="+URLEncoder.encode(js.optString("icnum"), "UTF-8");
					}
				} catch (UnsupportedEncodingException e) {
				}
				if(js.has("phoneno"))
				{
					try 
					{
						String encodeTitle = URLEncoder.encode(js.optString("phoneno"), "UTF-8");
						querystr=querystr+"&phoneno="+encodeTitle;
					} catch (UnsupportedEncodingException e) {
					}
				}
				if(js.has("user_email"))
				{
					if(js.optString("user_email").length()>0)
					{
						try 
						{
							querystr=querystr+"&user_email="+URLEncoder.encode(js.optString("user_email"), "UTF-8");
						} catch (UnsupportedEncodingException e) {
						}
					}
				}
				break;
			// Venue member list for the shared venueid, paged by mode and id_2.
			case 41:
				jsonUrl = nearby_svr+site+"/sc_functions.php";
				querystr="function_id="+String.valueOf(cmd)+"&userid="+userid+"&venueid="+venueid+"&mode="+String.valueOf(mode)+"&id="+String.valueOf(id_2);
				querystr=querystr+"&lat="+String.valueOf(mCurrentLocation.getLatitude())+"&lng="+String.valueOf(mCurrentLocation.getLongitude());
				querystr=querystr+"&country_code="+country_code;
				list_type=cmd;
				break;
			// Menu edits are read from the *_temp keys of the row JSON; name, description and
			// sub-category are encoded, type and price are appended as they are.
			case 47:
				js=(JSONObject)v.getTag();
				if(js!=null)
				{
					jsonUrl = nearby_svr+"apps/sc_functions.php";
					querystr="function_id="+String.valueOf(47)+"&userid="+userid+"&menuid="+js.optString("menuid");
					try 
					{
						String encodeTitle = URLEncoder.encode(js.optString("menu_name_temp"), "UTF-8");
						querystr=querystr+"&menu_name="+encodeTitle;
						encodeTitle = URLEncoder.encode(js.optString("menu_desc_temp"), "UTF-8");
						querystr=querystr+"&menu_desc="+encodeTitle;
						encodeTitle = URLEncoder.encode(js.optString("sub_category_temp"), "UTF-8");
						querystr=querystr+"&sub_category="+encodeTitle;
						querystr=querystr+"&menu_type="+ js.optString("menu_type_temp");
						querystr=querystr+"&price_unit="+ js.optString("price_unit_temp");
					} catch (UnsupportedEncodingException e) {
					}
				}
				else
				{
					return null;
				}
				break;
			case 52:
				jsonUrl = nearby_svr+"apps/sc_functions.php";
				querystr="function_id="+String.valueOf(52)+"&userid="+userid+"&profile_id="+profile_id+"&mode="+String.valueOf(mode)+"&id="+String.valueOf(id_2);
				querystr=querystr+"&lat="+String.valueOf(mCurrentLocation.getLatitude())+"&lng="+String.valueOf(mCurrentLocation.getLongitude());
				querystr=querystr+"&country_code="+country_code;
				list_type=cmd;
				break;
			case 54:
				js=(JSONObject)v.getTag();
				jsonUrl = nearby_svr+ "apps/sc_functions.php";
				querystr="function_id="+String.valueOf(54)+"&userid="+userid+"&menuid="+js.optString("menuid")+"&post_ID="+js.optString("post_ID");
				querystr=querystr+"&lat="+String.valueOf(mCurrentLocation.getLatitude())+"&lng="+String.valueOf(mCurrentLocation.getLongitude());
				break;
			// Reads active_view rather than v, because selectLevel passes the row it stored there;
			// the level comes from new_user_level.
			case 58:
				js=(JSONObject)active_view.getTag();
				jsonUrl = nearby_svr+"apps/sc_functions.php";
				querystr="function_id=58"+"&userid="+userid+"&profile_id="+js.optString("user_id")+"&user_level="+new_user_level;
				break;
			// new_member_status is put into the row JSON by setOtherMemberStatus just before this
			// command is sent.
			case 59:
				jsonUrl = nearby_svr+site+"/sc_functions.php";
				js=(JSONObject)v.getTag();
				querystr="function_id="+String.valueOf(59)+"&userid="+userid+"&profile_id="+js.optString("user_id");
				querystr=querystr+"&member_status="+js.optString("new_member_status");
				querystr=querystr+"&venueid="+venueid;
				break;
			// Only the URL; reportClickListener has already built querystr.
			case 60:
				jsonUrl = nearby_svr+"actif_functions.php";
				break;
			// Searches 62 to 65 share one query and are skipped without a location; mode and id
			// are fixed at 0 rather than taken from the paging fields.
			case 62:
			case 63:
			case 64:
			case 65:
				if(mCurrentLocation==null)
					return null;
				jsonUrl = nearby_svr+site+"/sc_functions.php";
				querystr="function_id="+String.valueOf(cmd)+"&userid="+userid+"&txt="+searchtxt;
				querystr=querystr+"&mode="+String.valueOf(0)+"&id="+String.valueOf(0);
				querystr=querystr+"&lat="+String.valueOf(mCurrentLocation.getLatitude())+"&lng="+String.valueOf(mCurrentLocation.getLongitude());
				querystr=querystr+"&country_code="+country_code;
				break;
			case 69:
				js=(JSONObject)v.getTag();
				jsonUrl = nearby_svr+"apps/sc_functions.php";
				querystr="function_id="+String.valueOf(69)+"&userid="+userid+"&venueid="+js.optString("venueid");
				break;
			case 70:
				js=(JSONObject)v.getTag();
				jsonUrl = nearby_svr+"apps/sc_functions.php";
				querystr="function_id="+String.valueOf(70)+"&userid="+userid+"&venueid="+js.optString("venueid");
				break;
			case 71:
				command_id=cmd;
				jsonUrl = nearby_svr+"apps/sc_functions.php";
				querystr="function_id="+String.valueOf(command_id)+"&userid="+userid+"&profile_id="+profile_id+"&mode="+String.valueOf(mode)+"&id="+String.valueOf(id_2);
				querystr=querystr+"&lat="+String.valueOf(mCurrentLocation.getLatitude())+"&lng="+String.valueOf(mCurrentLocation.getLongitude());
				list_type=cmd;
				break;
			// Same shape as command 19, used for follow requests on profiles with user_mode 1.
			case 85:
				if(v==null)
				{
					jsonUrl = nearby_svr+"apps/sc_functions.php";
					querystr="function_id="+String.valueOf(85)+"&userid="+userid+"&profile_id="+profile_id;
					if(!following)
					{
						querystr=querystr+"&follow="+"1";
					}
					else
					{
						querystr=querystr+"&follow="+"0";
					}
				}
				else
				{
					jsonUrl = nearby_svr+"apps/sc_functions.php";
					js=(JSONObject)v.getTag();
					boolean isfollowing=js.optBoolean("isfollowing");
					querystr="function_id="+String.valueOf(85)+"&userid="+userid+"&profile_id="+js.optString("user_id");
					if(!isfollowing)
					{
						querystr=querystr+"&follow="+"1";
					}
					else
					{
						querystr=querystr+"&follow="+"0";
					}
				}
				break;
			case 101:
				js=(JSONObject)v.getTag();
				if(js!=null)
				{
					jsonUrl = nearby_svr+site+"/sc_functions.php";
					querystr="function_id="+String.valueOf(101)+"&userid="+userid+"&post_id="+js.optString("post_ID");
				}
				else
				{
					Log.d("SC","jsonObj=null");
					return null;
				}
				break;
			// verify_phone_code has already built querystr; only the URL is set here.
			case 168:
				jsonUrl = nearby_svr+"actif_functions.php";
				break;
			// The date is formatted yyyy-MM-dd. Calendar.MONTH counts from 0, so month index 2
			// becomes "03", and a day of 7 is padded to "07".
			case 169:
				{
					// appointments starting five days back
					Calendar cal=Calendar.getInstance();
					cal.add(Calendar.DATE,-5);
					int y=cal.get(Calendar.YEAR);
					int m=cal.get(Calendar.MONTH);
					m++;
					int d=cal.get(Calendar.DAY_OF_MONTH);
					String sm=String.valueOf(m);
					if(sm.length()<2)
						sm="0"+sm;
					String sd=String.valueOf(d);
					if(sd.length()<2)
						sd="0"+sd;
					String date=String.valueOf(y)+"-"+sm+"-"+sd;
					jsonUrl = nearby_svr+site+"/sc_functions.php";
					querystr="function_id="+String.valueOf(cmd)+"&userid="+userid+"&venueid="+venueid+"&docid="+docid+"&date="+date;
					querystr=querystr+"&mode="+String.valueOf(mode)+"&id="+String.valueOf(id_2);
					querystr=querystr+"&lat="+String.valueOf(mCurrentLocation.getLatitude())+"&lng="+String.valueOf(mCurrentLocation.getLongitude());
					querystr=querystr+"&country_code="+country_code;
					list_type=cmd;
				}
				break;
			// Appointment details for the date on the last touched row, read from viewobj's tag.
			case 170:
				js=(JSONObject)viewobj.getTag();
				jsonUrl = nearby_svr+site+"/sc_functions.php";
				querystr="function_id="+String.valueOf(cmd)+"&userid="+userid+"&venueid="+venueid+"&docid="+docid+"&date="+js.optString("appt_date");
				querystr=querystr+"&mode="+String.valueOf(mode)+"&id="+String.valueOf(id_2);
				querystr=querystr+"&lat="+String.valueOf(mCurrentLocation.getLatitude())+"&lng="+String.valueOf(mCurrentLocation.getLongitude());
				querystr=querystr+"&country_code="+country_code;
				list_type=cmd;
				break;
			// Specialist list for the venue, paged by mode and id_2.
			case 171:
				jsonUrl = nearby_svr+site+"/sc_functions.php";
				querystr="function_id="+String.valueOf(cmd)+"&userid="+userid+"&venueid="+venueid;
				querystr=querystr+"&mode="+String.valueOf(mode)+"&id="+String.valueOf(id_2);
				querystr=querystr+"&lat="+String.valueOf(mCurrentLocation.getLatitude())+"&lng="+String.valueOf(mCurrentLocation.getLongitude());
				querystr=querystr+"&country_code="+country_code;
				list_type=cmd;
				break;
			// Unknown commands produce no request.
			default:
				return null;
		}
		return jsonUrl;
	}
	/**
	 * Applies one reply item (json at idx) for cmd: action replies update the row view vv or the
	 * header, list commands build rows, and unhandled commands go to the base class. A JSON error
	 * inside a case is swallowed, leaving that item partly applied.
	 */
	@Override
	protected void InsertItems(int cmd,final View vv,final JSONArray json,final int idx)
	{
		Button button;
		JSONObject js;
		Button follow;
		AQuery aq;
		EditText eT;
		boolean bf;
		Log.d("SC","over---here:"+String.valueOf(cmd));
		switch(cmd)
		{
			// The like state is applied to the row by the BravivexClass helper.
			case 1:
				try {
					softnetclass.setLike(vv, json.getJSONObject(idx));
				} catch (JSONException e) {
				}
				break;			
			// Each follower, following and member item is tagged with its command before the base
			// class draws it.
			case 4:
			case 5:
			case 41:
				try {
					json.getJSONObject(idx).put("cmd", cmd);
				} catch (JSONException e) {
				}
				super.InsertItems(cmd, vv, json, idx);
				break;
			case 2:
				// Grid rendering when list_style is 0, base class rendering otherwise.
				if(list_style==0)
					insertLayerList1(json,idx);
				else
					super.InsertItems(cmd, vv, json, idx);
				break;
			case 8:
				// A deleted post's row is removed from the list container rl.
				rl.removeView(vv);
				break;
			case 9: 
				try 
				{
					// Refresh the post row's caption, content and target block from the reply,
					// then copy the same fields into the row's tag so later edits start from the
					// saved values.
					String title=json.getJSONObject(idx).getString("post_title");
					aq=new AQuery(vv);
					aq.id(R.id.caption_id).text(title);
					if(json.getJSONObject(idx).getString("post_content").length()>0)
					{
						vv.findViewById(R.id.content_id).setVisibility(View.VISIBLE);
						aq.id(R.id.content_txt).text(json.getJSONObject(idx).getString("post_content"));
					}
					else
					{
						vv.findViewById(R.id.content_id).setVisibility(View.GONE);
					}
					// Only a target_id of "2" shows the target_profile block with the target's
					// picture, nickname and @login; any other value hides it.
					if(json.getJSONObject(idx).optString("target_id").equals("2"))
					{
						vv.findViewById(R.id.target_profile).setVisibility(View.VISIBLE);
						aq.id(R.id.target_profile_img).progress(null).image(json.getJSONObject(idx).getString("target_url"),true,true,200,0,null,-1,Float.MAX_VALUE);
						aq.id(R.id.target_profile_name).text(json.getJSONObject(idx).getString("target_nickname"));
						aq.id(R.id.target_user_login).text("@"+json.getJSONObject(idx).getString("target_user_login"));
					}
					else
						vv.findViewById(R.id.target_profile).setVisibility(View.GONE);
					js=(JSONObject)vv.getTag();
					js.put("post_content",json.getJSONObject(idx).getString("post_content"));
					js.put("post_title",json.getJSONObject(idx).getString("post_title"));
					js.put("target_id",json.getJSONObject(idx).getString("target_id"));
					js.put("target_nickname",json.getJSONObject(idx).getString("target_nickname"));
					js.put("target_url",json.getJSONObject(idx).getString("target_url"));
					js.put("target_user_login",json.getJSONObject(idx).getString("target_user_login"));
				} catch (JSONException e) {
				}
				break;
			case 18: 
				try 
				{
					// Profile reply: levels and the follow and request flags are read first,
					// because the access check and labels below depend on them.
					my_user_level= json.getJSONObject(idx).getInt("my_user_level");
					user_level= json.getJSONObject(idx).getInt("user_level");
					following=json.getJSONObject(idx).getBoolean("isfollowing");
					requested=json.getJSONObject(idx).getBoolean("requested");
					// With edited false and no follow, user_mode 1 locks the profile;
					// access_denied then blocks list loading.
					if(edited==false && following==false)
					{
						if(json.getJSONObject(idx).getInt("user_mode")==1)
							access_denied=true;
					}
					js=json.getJSONObject(idx);
					// The owner flag decides whether the figures are cached locally and is passed
					// to both image loaders.
					boolean owner=userid.equals(profile_id);
					// The profile picture loader gets the renderer's screen size, factor 1.0 and
					// message id 911; a non-empty background URL gets a second loader with id 913
					// and its own factor.
					LoadImageFileTask loadImageFileObj=new LoadImageFileTask(context,owner,profile_id+"_profile",mHandler,json.getJSONObject(idx).optString("profile_url"),mRenderer.mScreenWidth,mRenderer.mScreenHeight,1.0f,911,null);
					loadImageFileObj.execute();
					if(js.has("profile_backgnd_url"))
					{
						if(json.getJSONObject(idx).optString("profile_backgnd_url").length()>0)
						{
							loadImageFileObj=new LoadImageFileTask(context,owner,profile_id+"_backgnd_profile",mHandler,json.getJSONObject(idx).optString("profile_backgnd_url"),mRenderer.mScreenWidth,mRenderer.mScreenHeight,1.5384616f,913,null);
							loadImageFileObj.execute();
						}
					}
					// Only the owner's figures are cached, keyed by the profile_* name and the
					// profile id, so the constructor can show the name and login before the next
					// reply.
					if (owner==true)
					{
						mOpenHelper.save_meta_data("profile_name",profile_id,js.getString("nickname"));
						mOpenHelper.save_meta_data("profile_login",profile_id,js.getString("user_login"));
						mOpenHelper.save_meta_data("profile_reward_balance",profile_id,js.getString("reward_balance"));
						mOpenHelper.save_meta_data("profile_follower",profile_id,js.getString("follower"));
						mOpenHelper.save_meta_data("profile_following",profile_id,js.getString("following"));
						mOpenHelper.save_meta_data("profile_post",profile_id,js.getString("posts"));
						mOpenHelper.save_meta_data("profile_event",profile_id,js.getString("events"));
						mOpenHelper.save_meta_data("profile_motto",profile_id,js.getString("user_motto"));
					}	
					// getInt, getDouble and getString throw on a missing key, which ends this case
					// early; among the renderer figures only menus is optional.
					mRenderer.reward_balance=(float)js.getDouble("reward_balance");
					mRenderer.follower=js.getInt("follower");
					mRenderer.following=js.getInt("following");
					mRenderer.post=js.getInt("posts");
					mRenderer.event_shared=js.getInt("events");
					if(js.has("menus"))
						mRenderer.menu_shared=js.getInt("menus");
					mRenderer.profile_name=js.getString("nickname");
					if(user_profile_view!=null)
					{
						Log.d("actif","user_profile_view != null");
						((TextView)user_profile_view.findViewById(R.id.profile_name)).setText(js.optString("nickname"));
						((TextView)user_profile_view.findViewById(R.id.profile_loginid)).setText("@"+js.optString("user_login"));
						Button member_status;
						// Header member controls exist only when the reply carries member_status;
						// otherwise the status button is hidden.
						if(js.has("member_status"))
						{
							my_user_member_status=js.optInt("member_status");
							member_status=(Button)user_profile_view.findViewById(R.id.member_status);
							member_status.setOnClickListener(new OnClickListener()
							{
								public void onClick(View v0) 
								{
									// Only statuses 2, 5, 9 and 11 open the venue member list; any
									// other status leaves the tap without effect.
									switch (my_user_member_status)
									{
										case 2:
										case 5:
										case 9:
										case 11:
											user_profile_view.findViewById(R.id.member_status).setBackgroundResource(R.drawable.button_bg_highlight);
											if(get_member_list())
											{
												if(ll_but!=null)
													ll_but.setBackgroundResource(R.drawable.button_bg_transparent);
												ll_but=(Button)v0;
												ll_but.setBackgroundResource(R.drawable.button_bg_highlight);
												TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
											}
											break;
										default:
									}
								}
							});
							// A positive doc_count reveals the appointment button and the doctor
							// card; docid is taken from the reply when present so the button can
							// list appointments directly.
							if(js.has("doc_count"))
							{
								doc_count=js.optInt("doc_count");
								if(js.optInt("doc_count")>0)
								{
									AQuery aq1=new AQuery(user_profile_view);
									user_profile_view.findViewById(R.id.appointment_list).setVisibility(View.VISIBLE);
									user_profile_view.findViewById(R.id.doc_profile_layout).setVisibility(View.VISIBLE);
									String doc_link=js.optString("doclink");
									BitmapAjaxCallback cb = new BitmapAjaxCallback()
									{
							            @Override
							            public void callback(String url,ImageView iv,Bitmap bm,AjaxStatus status)
							            {
							            	if (bm == null) return;
							            	iv.setImageBitmap(GLClockDesign.getCirclularBitmap(bm));
							            }
							        };
							        cb.url(doc_link).animation(-1).ratio(1);
							        aq1.id(R.id.doc_profile_img).image(cb);
							        String doc_name=js.optString("title")+" "+js.optString("name");
							        aq1.id(R.id.doctor_name).text(doc_name);
							        aq1.id(R.id.doctor_clinic).text(js.optString("subclinic"));
							        if(js.has("docid"))
							        {
							        	docid=js.optString("docid");
							        }
								}
							}
							Log.d("actif","2:user_profile_view!:3");
							// The appointment button lists specialists when there is more than one
							// doctor, otherwise that doctor's appointments if docid is known; with
							// neither it does nothing.
							appoint_butt=(Button)user_profile_view.findViewById(R.id.appointment_list);
							appoint_butt.setOnClickListener(new OnClickListener()
							{
								public void onClick(View v0) 
								{
									if(doc_count>1)
									{
										if(get_specialist_list())
										{
											if(ll_but!=null)
												ll_but.setBackgroundResource(R.drawable.button_bg_transparent);
											ll_but=(Button)v0;
											ll_but.setBackgroundResource(R.drawable.button_bg_highlight);
											TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
										}
									}
									else if(docid.length()>0)
									{
										if(get_appointment_list())
										{
											if(ll_but!=null)
												ll_but.setBackgroundResource(R.drawable.button_bg_transparent);
											ll_but=(Button)v0;
											ll_but.setBackgroundResource(R.drawable.button_bg_highlight);
											TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
										}
									}
								}
							}); 
							Log.d("actif","2:user_profile_view4:!");
							// Label the status button; statuses without a case keep the layout's
							// text.
							switch (my_user_member_status)
							{
							case 2://admin
								member_status.setText("ADMIN");
								break;
							case 4:
								member_status.setText("MEMBER");
								break;
							case 5:
								member_status.setText("SUB_ADMIN");
								break;
							case 9://owner
								member_status.setText("OWNER");
								break;
							case 11://Committe
								member_status.setText("COMMITTEE");
								break;
							}
						}
						else
						{
							user_profile_view.findViewById(R.id.member_status).setVisibility(View.GONE);
						}
						// The detail button toggles the owner form and ignores taps when the
						// viewer is not the owner or UserDetail has not run.
						Log.d("actif","2:user_profile_view!");
						((Button)user_profile_view.findViewById(R.id.detail_id)).setOnClickListener(new OnClickListener()
						{
							public void onClick(View v0) 
							{
								if(UserInput==null || !userid.equals(profile_id))
									return;
								if(UserInput.getVisibility()==View.VISIBLE)
									UserInput.setVisibility(View.GONE);
								else
									UserInput.setVisibility(View.VISIBLE);
							}
						});	
						Log.d("actif","2:user_profile_view!:5 profile_id:"+profile_id+" userid:"+userid);
						user_profile_view.findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE);
						// Only the owner gets the detail form.
						if (userid.equals(profile_id))
						{
							UserDetail(js);
						}
						Log.d("actif","2:user_profile_view!:6");
					}
					else
					{
						Log.d("actif","user_profile_view == null");						
					}
					mRenderer.profile_login=js.getString("user_login");
					mRenderer.profile_motto=js.getString("user_motto");
					// The follow label is made visible only when edited is false; otherwise it
					// keeps its previous state.
					if(edited==false)
						mRenderer.follow_visible=true;
					// Label priority: Following, then Requested, then +Request for a locked
					// profile, else +Follow. A following viewer also gets the wall strip.
					if (following)
					{
						mRenderer.tm.putText("follow_label", "Following");
						InsertUserInput();					
					}
					else
					{
						if(requested)
						{
							mRenderer.tm.putText("follow_label", "Requested");
						}	
						else
						{	
							if(access_denied)
								mRenderer.tm.putText("follow_label", "+Request");
							else
								mRenderer.tm.putText("follow_label", "+Follow");
						}
					}
					// The reward texture, when present, is drawn without vertical mirroring.
					TextureObject tO=(TextureObject)mRenderer.sceneSprite.texture_list.get("reward");
					if(tO!=null)
						tO.vert_mirror=false;
					// The reply stays on TitleView so commands 85 and 19 can read user_mode and
					// set requested later without a row view.
					TitleView.setTag(js);
				} catch (JSONException e) {
				}
				break;
			case 19:
				try 
				{
					// A null view is the header's follow button: update the renderer counts, drop
					// any wall strip, add it back only when now following, and mirror the result
					// in the local following table.
					if (vv==null)
					{
						mRenderer.following=json.getJSONObject(idx).optInt("following");
						mRenderer.follower=json.getJSONObject(idx).optInt("follower");
						if (UserWall != null)
						{
							LinearLayout btns=(LinearLayout)TitleView.findViewById(R.id.event_list_buttons0);
							btns.removeView(UserWall);
						}
						following=json.getJSONObject(idx).getBoolean("isfollowing");
						if (following)
						{
							InsertUserInput();
							mRenderer.tm.putText("follow_label", "Following");
							mOpenHelper.add_following(json.getJSONObject(idx));
						}
						else
						{	
							if(access_denied)
								mRenderer.tm.putText("follow_label", "+Request");
							else
								mRenderer.tm.putText("follow_label", "+Follow");
							mOpenHelper.delete_following(json.getJSONObject(idx));
						}
					}
					else
					{
						// For a row, the button and the tag's isfollowing follow the reply; an
						// unfollowed user with user_mode 1 shows +REQUEST.
						bf=json.getJSONObject(idx).getBoolean("isfollowing");
						follow=(Button)vv.findViewById(R.id.follow_id);
						if (bf)
						{
							follow.setBackgroundResource(R.drawable.button_bg_highlight);
							follow.setText("FOLLOWING");
							js=(JSONObject)vv.getTag();
							js.put("isfollowing", true);
							mOpenHelper.add_following(js);
						}
						else
						{
							follow.setBackgroundResource(R.drawable.button_bg_transparent);
							js=(JSONObject)vv.getTag();
							if(js.getInt("user_mode")==1)
								follow.setText("+REQUEST");
							else	
								follow.setText("+FOLLOW");
							js.put("isfollowing", false);
							mOpenHelper.delete_following(js);
						}
					}
				} catch (JSONException e) {
				}
				break;
			case 22: // bookmark cafe
				try {
					js=(JSONObject)vv.getTag();
					// A bookmarked venue's text also reflects member_status: 3 reads BLOCKED, 2
					// reads ADMIN, others BOOKMARKED.
					bf=json.getJSONObject(idx).getBoolean("isbookmark");
					button=(Button)vv.findViewById(R.id.bookmark_id);
					if (bf)
					{
						button.setBackgroundResource(R.drawable.button_bg_highlight);
						if(js.getInt("member_status")==3)
						{
							button.setText("BLOCKED");
						}	
						else if(js.getInt("member_status")==2)
						{
							button.setText("ADMIN");
						}
						else
							button.setText("BOOKMARKED");
						js.put("isbookmark", true);
					}
					else
					{
						button.setBackgroundResource(R.drawable.button_bg_transparent);
						button.setText("+BOOKMARK");
						js.put("isbookmark", false);
					}
				} catch (JSONException e) {
				}
				break;
			case 34: 
			case 54: 
				try {
					// The row header is refreshed by BravivexClass.update_header, with 450 as its
					// third argument as when post rows are built.
					softnetclass.update_header(vv, json.getJSONObject(idx),450);
				} catch (JSONException e) {
				}
				break;
			case 35:
				try {
					// A save reply without user_email means the email was not accepted; the field
					// is cleared and the server's message, when present, replaces the default
					// hint.
					if(UserInput!=null)
					{
						if(json.getJSONObject(idx).has("user_email")==false)
						{
							eT = (EditText) UserInput.findViewById(R.id.user_email);
							eT.setText("");
							eT.setHint("Failed!(email probably exist!");
							if(json.getJSONObject(idx).has("message"))
							{
								eT.setHint(json.getJSONObject(idx).optString("message"));
							}	
						}	
					}
					if(user_profile_view!=null)
						((TextView)user_profile_view.findViewById(R.id.profile_name)).setText(json.getJSONObject(idx).optString("nickname"));
					// Name and motto go to both the header text and the renderer.
					mRenderer.profile_name=json.getJSONObject(idx).optString("nickname");
					mRenderer.profile_motto=json.getJSONObject(idx).optString("user_motto");
				} catch (JSONException e) {
				}
				break;
			case 47: 
				{
					// Menu edit reply: the row's tag takes the new values and the row redraws
					// them; the price uses the tag's currency_format, so "%.2f" turns 12.5 into
					// "12.50".
					aq=new AQuery(vv);
					try {
						js=(JSONObject)vv.getTag();
						js.put("name",json.getJSONObject(idx).optString("name"));
						js.put("menu_desc",json.getJSONObject(idx).optString("menu_desc"));
						js.put("menu_category",json.getJSONObject(idx).optString("menu_category"));
						js.put("sub_category",json.getJSONObject(idx).optString("sub_category"));
						js.put("price_unit",json.getJSONObject(idx).optString("price_unit"));
						aq.id(R.id.price_unit).text(js.getString("currency")+" "+String.format(js.getString("currency_format"),js.getDouble("price_unit")));
						aq.id(R.id.profile_name).text(js.optString("name"));
						aq.id(R.id.menu_desc).text(js.optString("menu_desc"));
						aq.id(R.id.menu_category_id).text(js.optString("menu_category")+" - "+js.optString("sub_category"));
					} catch (JSONException e) {
					}
				}
				break;
			// Follow request reply: requested is stored in the header or row JSON, then the label
			// is rebuilt with the same priority as the profile load.
			case 85:
				try 
				{
					requested=json.getJSONObject(idx).getBoolean("requested");
					if(vv==null)
					{
						// With no row, the header JSON that the profile load stored on TitleView
						// takes the new flag.
						js=(JSONObject)TitleView.getTag();
						js.put("requested", requested);
						if (following)
						{
							mRenderer.tm.putText("follow_label", "Following");
						}
						else
						{
							if(requested)
								mRenderer.tm.putText("follow_label", "Requested");
							else
							{
								if(access_denied)
									mRenderer.tm.putText("follow_label", "+Request");
								else
									mRenderer.tm.putText("follow_label", "+Follow");
							}
						}
					}
					else
					{
						js=(JSONObject)vv.getTag();
						js.put("requested", requested);
						bf=js.getBoolean("isfollowing");
						follow=(Button)vv.findViewById(R.id.follow_id);
						if (bf)
						{
							follow.setBackgroundResource(R.drawable.button_bg_highlight);
							follow.setText("FOLLOWING");
						}
						else
						{
							follow.setBackgroundResource(R.drawable.button_bg_transparent);
							if(requested)
							{
								// A pending request is highlighted and labelled REQUESTED although
								// it is not yet a follow.
								follow.setBackgroundResource(R.drawable.button_bg_highlight);
								follow.setText("REQUESTED");
							}	
							else
							{
								if(js.getInt("user_mode")==1)
									follow.setText("+REQUEST");
								else
									follow.setText("+FOLLOW");
							}
						}
					}
				} catch (JSONException e) {
				}
				break;
			case 58:
				try 
				{
					// The new level is stored on the row; 10, 9, 5, 3 and 0 have labels and other
					// values leave the button text unchanged.
					js=(JSONObject)vv.getTag();
					js.put("user_level", json.getJSONObject(idx).optInt("user_level"));
					if (js.getInt("user_level")==10)
					{
						button=(Button)vv.findViewById(R.id.status_id);
						button.setText("Super User");
					}
					else if (js.getInt("user_level")==9)
					{
						button=(Button)vv.findViewById(R.id.status_id);
						button.setText("Gold");
					}
					else if (js.getInt("user_level")==5)
					{
						button=(Button)vv.findViewById(R.id.status_id);
						button.setText("Silver");
					}
					else if (js.getInt("user_level")==3)
					{
						button=(Button)vv.findViewById(R.id.status_id);
						button.setText("Bronze");
					}
					else if (js.getInt("user_level")==0)
					{
						button=(Button)vv.findViewById(R.id.status_id);
						button.setText("Normal");
					}
				} catch (JSONException e) {
				}
				break;
			case 59: 
				try {
					js=(JSONObject)vv.getTag();
					// Membership change reply: the new status is stored on the row and labelled;
					// unlisted values read Normal.
					int member_status=json.getJSONObject(idx).getInt("member_status");
					js.put("member_status", member_status);
					button=(Button)vv.findViewById(R.id.status_id);
					if (member_status==2)
						button.setText("Admin");
					else if (member_status==4)
						button.setText("Member");
					else if (member_status==1)
						button.setText("Requesting");
					else if (member_status==5)
						button.setText("Sub-Admin");
					else if (member_status==9)
						button.setText("Owner");
					else if (member_status==8)
						button.setText("Cashier");
					else if (member_status==7)
						button.setText("Waiter");
					else if (member_status==10)
						button.setText("Imam");
					else if (member_status==12)
						button.setText("Bilal");
					else if (member_status==11)
						button.setText("Comittee");
					else
						button.setText("Normal");
				} catch (JSONException e) {
				}
				break;
			case 69: 
				try {
					// STATUS 1 means the venue became public: owner buttons hide, report and
					// bookmark appear and the row's public_status becomes PUBLIC.
					if (json.getJSONObject(idx).optInt("STATUS")==1)
					{
						button=(Button)vv.findViewById(R.id.make_public_id);
						button.setVisibility(View.GONE);
						button=(Button)vv.findViewById(R.id.remove_id);
						button.setVisibility(View.GONE);
						button=(Button)vv.findViewById(R.id.report_id);
						button.setVisibility(View.VISIBLE);
						button=(Button)vv.findViewById(R.id.bookmark_id);
						button.setVisibility(View.VISIBLE);
						js=(JSONObject)vv.getTag();
						js.put("public_status", "PUBLIC");
					}
					else
						showMsg("Not Allowed!");
				} catch (JSONException e) {
				}
				break;
			case 70: 
				try {
					// STATUS 1 removes the venue row; any other status only shows Not Allowed.
					if (json.getJSONObject(idx).optInt("STATUS")==1)
					{
						rl.removeView(vv);
					}
					else
						showMsg("Not Allowed!");
				} catch (JSONException e) {
				}
				break;
			case 168: 
				try {
					// The verification result is passed on as message 168 with that item; an empty
					// reply sends nothing.
					if (json.length()>0)
						send_message(168,null,json.getJSONObject(idx));
				} catch (JSONException e) {
				}
				break;
			case 169: 
				try {
					// Appointment day, detail and specialist items each add their own row.
					insertAppointmentLayer(json.getJSONObject(idx));
				} catch (JSONException e) {
				}
				break;
			case 170: 
				try {
					insertAppointmentDetailLayer(json.getJSONObject(idx));
				} catch (JSONException e) {
				}
				break;
			case 171: 
				try {
					insertSpecialistLayer(json.getJSONObject(idx));
				} catch (JSONException e) {
				}
				break;
			default:
				super.InsertItems(cmd, vv, json, idx);
				break;
		}
	}
	/**
	 * Builds one list row for cmd from its JSON and returns it, or null for commands without a row
	 * layout. Except for posts, rows keep their JSON as the view tag and buttons keep the row as
	 * theirs, so listeners reach the data through getTag.
	 */
	@Override
	protected View InsertLayer(int cmd,final JSONObject jsonObj)
	{
		View x=null;
		AQuery aq;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Button button;
		TextView txt;
		switch(cmd)
		{
			case 2:
				try
				{
					// An inflate failure yields no row.
					x = inflater.inflate(R.layout.news_layout, null);
				}
				catch(Exception e)
				{
					return null;
				}	
				try 
				{
					// Post rows hide the menu, venue and event headers and let BravivexClass fill
					// the rest.
					x.findViewById(R.id.profile_menu).setVisibility(View.GONE);
					x.findViewById(R.id.profile_venue).setVisibility(View.GONE);
					x.findViewById(R.id.profile_event).setVisibility(View.GONE);
					softnetclass.update_header(x, jsonObj,450);
				} catch (Exception e) {
				}
				break;
			case 41: // venue members
				x = inflater.inflate(R.layout.venue_member_item, null);
				x.setTag(jsonObj);
				aq=new AQuery(x);
				try {
					// Member row: picture, name, login, motto and a status label with the same
					// mapping as command 59's reply.
					int member_status=jsonObj.getInt("member_status");
					BitmapAjaxCallback cb = new BitmapAjaxCallback()
					{
			            @Override
			            public void callback(String url,ImageView iv,Bitmap bm,AjaxStatus status)
			            {
			            	if(bm!=null)
			            		iv.setImageBitmap(GLClockDesign.getCirclularBitmap(bm));
			            }
			        };
			        cb.url(jsonObj.getString("profile_url")).animation(-1).ratio(1);
			        aq.id(R.id.profile_img).image(cb);
					aq.id(R.id.tv_displayname).text(jsonObj.getString("nickname"));
					aq.id(R.id.user_login).text("@"+jsonObj.getString("user_login"));
					aq.id(R.id.user_motto).text(jsonObj.getString("user_motto"));
					button=(Button)x.findViewById(R.id.status_id);
					if (member_status==2)
						button.setText("Admin");
					else if (member_status==4)
						button.setText("Member");
					else if (member_status==1)
						button.setText("Requesting");
					else if (member_status==5)
						button.setText("Sub-Admin");
					else if (member_status==9)
						button.setText("Owner");
					else if (member_status==8)
						button.setText("Cashier");
					else if (member_status==7)
						button.setText("Waiter");
					else if (member_status==10)
						button.setText("Imam");
					else if (member_status==12)
						button.setText("Bilal");
					else if (member_status==11)
						button.setText("Comittee");
					else
						button.setText("Normal");
					// Only a venue admin (status 2) or a level 10 viewer can tap a member's status
					// to change it.
					if (my_user_member_status==2 || my_user_level==10)
					{
						button.setTag(x);
						button.setOnClickListener(new OnClickListener()
						{
							public void onClick(View v) 
							{
								View par=(View)v.getTag();
								setOtherMemberStatus(par);
							}
						});
					}
					// Name and picture both open that member's profile, with edit on when it is
					// the viewer's own.
					txt = (TextView)x.findViewById(R.id.tv_displayname);
					txt.setTag(jsonObj);
					txt.setOnClickListener(new OnClickListener()
					{
						public void onClick(View v) 
						{
							JSONObject jso=(JSONObject)v.getTag();
							Intent i=new Intent(context,UserProfileActivity.class);
							try
							{
								i.putExtra("userid",userid);
								i.putExtra("profile_id",jso.getString("user_id"));
								if(jso.getString("user_id").equals(userid))
									i.putExtra("edit",true);
								else
									i.putExtra("edit",false);
							}
							catch (JSONException e) 
							{
								Log.d("SC",e.getMessage());
							}
							context.startActivity(i);
						}
					});
					x.findViewById(R.id.profile_img).setTag(jsonObj);
					x.findViewById(R.id.profile_img).setOnClickListener(new OnClickListener()
					{
						public void onClick(View v) 
						{
							JSONObject jso=(JSONObject)v.getTag();
							Intent i=new Intent(context,UserProfileActivity.class);
							try
							{
								i.putExtra("userid",userid);
								i.putExtra("profile_id",jso.getString("user_id"));
								if(jso.getString("user_id").equals(userid))
									i.putExtra("edit",true);
								else
									i.putExtra("edit",false);
							}
							catch (JSONException e) 
							{
								Log.d("SC",e.getMessage());
							}
							context.startActivity(i);
						}
					});
					final Button but=(Button)x.findViewById(R.id.follow_id);
					// The viewer's own row has no follow button.
					if(userid.equals(jsonObj.getString("user_id")))
						but.setVisibility(View.GONE);
					// A followed member is also recorded in the local following table as the row
					// is built.
					if (jsonObj.getBoolean("isfollowing"))
					{
						but.setBackgroundResource(R.drawable.button_bg_highlight);
						but.setText("FOLLOWING");
						BravivexApplication.getHelper(context).add_following(jsonObj);
					}	
					else
					{
						but.setBackgroundResource(R.drawable.button_bg_transparent);
						if(jsonObj.getBoolean("requested"))
						{
							but.setBackgroundResource(R.drawable.button_bg_highlight);
							but.setText("REQUESTED");
						}	
						else
						{
							if(jsonObj.getInt("user_mode")==1)
								but.setText("+REQUEST");
							else
								but.setText("+FOLLOW");
						}
					}
					but.setTag(x);
					but.setOnClickListener(new OnClickListener()
					{
						public void onClick(View v) 
						{
							// Signed-out users get a prompt instead of a request.
							if(userid.length()==0)
							{
								showMsg("Please sign-in");
								return;
							}
							// Taps are ignored while a load is running or before data has loaded.
							if(!bloading && data_loaded)
							{
								View par=(View)v.getTag();
								JSONObject js=(JSONObject)par.getTag();
								command_type=19;
								// The button turns green while the request runs; the reply handler
								// sets its final look.
								but.setBackgroundColor(Color.GREEN);
								// An unfollowed user with user_mode 1 gets a follow request
								// through command 85; everyone else toggles the follow through
								// command 19.
								if(js.optInt("user_mode")==1 && !js.optBoolean("isfollowing"))
								{
									((Button)v).setText("REQUESTING");
									if(!do_svr_action(85,par, null,true))
									{
										showMsg("process busy!");
									}
								}	
								else if(!do_server_action(19,par, null))
								{
									showMsg("process busy!");
								}
							}
						}
					});
				} catch (JSONException e) {
				}
				break;
			// Menu row with venue name, rating to two decimals, total ratings, menu name and
			// price; the venue name opens the venue and the menu name opens the menu.
			case 52: 
				Log.d("SC","5...here");
				x = inflater.inflate(R.layout.my_menu, null);
				x.setTag(jsonObj);
				aq=new AQuery(x);
				try 
				{
					if (jsonObj.has("url_link"))
						aq.id(R.id.profile_img).progress(null).image(jsonObj.getString("url_link"),true,true,200,0,null,-1,Float.MAX_VALUE);
					aq.id(R.id.tv_cafe_name).text(jsonObj.getString("cafe_name"));
					aq.id(R.id.tv_rating_value).text(String.format("%.2f",jsonObj.getDouble("rating")));
					aq.id(R.id.tv_total_rating).text(jsonObj.optString("total_rating"));
					aq.id(R.id.tv_displayname).text(jsonObj.getString("name"));
					aq.id(R.id.price_unit).text(jsonObj.getString("currency")+" "+String.format(jsonObj.getString("currency_format"),jsonObj.getDouble("price_unit")));
					if (jsonObj.has("cafe_url_link"))
						aq.id(R.id.user_profile_img).progress(null).image(jsonObj.getString("cafe_url_link"),true,true,200,0,null,-1,Float.MAX_VALUE);
					RatingBar rating=(RatingBar)x.findViewById(R.id.ratingBar1);
					rating.setRating((float)jsonObj.getDouble("rating"));
					TextView txt1 = (TextView)x.findViewById(R.id.tv_cafe_name);
					txt1.setTag(jsonObj);
					txt1.setOnClickListener(new OnClickListener()
					{
						public void onClick(View v) 
						{
							try
							{
								JSONObject json=(JSONObject)v.getTag();
								Intent intent=new Intent(context,CafeActivity.class);
								// A missing key makes getString throw, and the catch drops the
								// tap.
								intent.putExtra("lat",Double.valueOf(json.getString("lat")));
								intent.putExtra("lng",Double.valueOf(json.getString("lng")));
								intent.putExtra("name",json.getString("cafe_name"));
								intent.putExtra("url",json.getString("cafe_url_link"));
								intent.putExtra("locality",json.getString("locality"));
								intent.putExtra("city",json.getString("city"));
								intent.putExtra("venue_type","restaurant");
								intent.putExtra("venue_status",json.getString("venue_status"));
								intent.putExtra("slat",0.0);
								intent.putExtra("slng",0.0);
								intent.putExtra("userid",userid);
								intent.putExtra("venueid",json.getString("venueid"));
								context.startActivity(intent);								
							}
							catch (JSONException e) 
							{
							}
						}
					});
					txt1 = (TextView)x.findViewById(R.id.tv_displayname);
					txt1.setTag(jsonObj);
					txt1.setOnClickListener(new OnClickListener()
					{
						public void onClick(View v) 
						{
							try
							{
								JSONObject json=(JSONObject)v.getTag();
								Intent intent=new Intent(context,MenuActivity.class);
								intent.putExtra("menuid",json.getString("menuid"));
								intent.putExtra("userid",userid);
								intent.putExtra("venueid",json.getString("venueid"));
								context.startActivity(intent);								
							}
							catch (JSONException e) 
							{
							}
						}
					});
				} 
				catch (JSONException e) {
				}
				break;
			// Venue row: remove and make-public start hidden, and bookmark and report are hidden
			// unless the viewer owns the venue.
			case 71:
				Log.d("SC","5...here");
				x = inflater.inflate(R.layout.ivenue_item, null);
				x.setTag(jsonObj);
				x.findViewById(R.id.remove_id).setVisibility(View.GONE);
				x.findViewById(R.id.make_public_id).setVisibility(View.GONE);
				aq=new AQuery(x);
				try 
				{
					if(jsonObj.getString("user_id").equals(userid)==false)
					{
						x.findViewById(R.id.bookmark_id).setVisibility(View.GONE);
						x.findViewById(R.id.report_id).setVisibility(View.GONE);
					}	
					aq.id(R.id.profile_img).progress(null).image(jsonObj.getString("url_link"),true,true,200,0,null,-1,Float.MAX_VALUE);
					aq.id(R.id.venue_name).text(jsonObj.getString("name"));
					if(jsonObj.getString("venue_desc").length()==0)
						x.findViewById(R.id.venue_desc).setVisibility(View.GONE);
					else
					{
						aq.id(R.id.venue_desc).text(jsonObj.getString("venue_desc"));
					}
					// Locality "A" with city "B" gives "A, B"; if either is empty only the city is
					// shown, and if that is empty the field is hidden.
					String loc=jsonObj.optString("locality");
					if(loc.length()>0 && jsonObj.optString("city").length()>0)
						loc=loc+", "+jsonObj.optString("city");
					else
						loc=jsonObj.optString("city");
					if(loc.length()>0)
						aq.id(R.id.venue_locality).text(loc);
					else
						((TextView)x.findViewById(R.id.venue_locality)).setVisibility(View.GONE);
					// Distance shows two decimals, so 1.234 becomes "1.23 km".
					aq.id(R.id.distance).text(String.format("%.2f km",jsonObj.getDouble("distance")));
					Button report=(Button)x.findViewById(R.id.report_id);
					report.setTag(x);
					report.setOnClickListener(new OnClickListener()
					{
						public void onClick(View v) 
						{
							if(!bloading && data_loaded)
							{
								View par=(View)v.getTag();
								reportVenue(par);
							}	
						}
					});
					TextView txt1 = (TextView)x.findViewById(R.id.venue_name);
					txt1.setTag(jsonObj);
					txt1.setOnClickListener(new OnClickListener()
					{
						public void onClick(View v) 
						{
							try
							{
								JSONObject json=(JSONObject)v.getTag();
								Intent intent=new Intent(context,CafeActivity.class);
								intent.putExtra("userid",userid);
								intent.putExtra("venueid",json.getString("venueid"));
								// A venue that is not public opens with editing enabled.
								if(json.optString("public_status").equals("PUBLIC")==false)
									intent.putExtra("edit_enabled",true);
								context.startActivity(intent);
							}
							catch (JSONException e) 
							{
							}
						}
					});
					Button but3=(Button)x.findViewById(R.id.bookmark_id);
					// Non-public venues never show bookmark or report; their owner gets remove
					// (command 70) and make-public (command 69) instead.
					if(jsonObj.getString("public_status").equals("PUBLIC")==false)
					{
						but3.setVisibility(View.GONE);
						x.findViewById(R.id.report_id).setVisibility(View.GONE);
						if(jsonObj.getString("user_id").equals(userid))
						{
							x.findViewById(R.id.remove_id).setVisibility(View.VISIBLE);
							x.findViewById(R.id.remove_id).setTag(x);
							x.findViewById(R.id.remove_id).setOnClickListener(new OnClickListener()
							{
								public void onClick(View v) 
								{
									if(!bloading && data_loaded)
									{
										View par=(View)v.getTag();
										v.setBackgroundResource(R.drawable.button_bg_highlight);
										do_server_action(70, par, null);
									}
									else
										showMsg("Busy!");
								}
							});
							x.findViewById(R.id.make_public_id).setVisibility(View.VISIBLE);
							x.findViewById(R.id.make_public_id).setTag(x);
							x.findViewById(R.id.make_public_id).setOnClickListener(new OnClickListener()
							{
								public void onClick(View v) 
								{
									if(!bloading && data_loaded)
									{
										View par=(View)v.getTag();
										v.setBackgroundResource(R.drawable.button_bg_highlight);
										do_server_action(69, par, null);
									}
									else
										showMsg("Busy!");
								}
							});
						}	
					}	
					// Bookmarked label, replaced by BLOCKED for status 3 and ADMIN for status 2.
					if (jsonObj.getBoolean("isbookmark"))
					{
						but3.setBackgroundResource(R.drawable.button_bg_highlight);
						but3.setText("BOOKMARKED");
						if(jsonObj.getInt("member_status")==3)
						{
							but3.setText("BLOCKED");
						}
						else if(jsonObj.getInt("member_status")==2)
						{
							but3.setText("ADMIN");
						}
					}	
					else
					{
						but3.setBackgroundResource(R.drawable.button_bg_transparent);
						but3.setText("+BOOKMARK");
					}	
					but3.setTag(x);
					but3.setOnClickListener(new OnClickListener()
					{
						public void onClick(View v) 
						{
							if(!bloading && data_loaded)
							{
								try 
								{
									View par=(View)v.getTag();
									JSONObject js=(JSONObject)par.getTag();
									// Only a venue with member_status 0 can be bookmarked or
									// unbookmarked from here; other statuses leave the tap without
									// a request.
									if (js.getInt("member_status") == 0)
									{
										command_type=22;
										v.setBackgroundColor(Color.GREEN);
										if(!do_server_action(22,par, null))
										{
											showMsg("process busy!");
										}
									}	
								} catch (JSONException e) {
								}
							}
						}
					});
				} catch (JSONException e) {
					Log.d("WW",e.getMessage());
				}
				break;
			case 4: //follower
				// Follower row: like the member row, with the user's level labelled on the status
				// button.
				x = inflater.inflate(R.layout.follower_item, null);
				x.setTag(jsonObj);
				aq=new AQuery(x);
				try {
					aq.id(R.id.profile_img).progress(null).image(jsonObj.getString("profile_url"),true,true,200,0,null,-1,Float.MAX_VALUE);
					aq.id(R.id.tv_displayname).text(jsonObj.getString("nickname"));
					aq.id(R.id.user_login).text("@"+jsonObj.getString("user_login"));
					aq.id(R.id.user_motto).text(jsonObj.getString("user_motto"));
					txt = (TextView)x.findViewById(R.id.tv_displayname);
					txt.setTag(jsonObj);
					if (jsonObj.getInt("user_level")== 10)
					{
						button=(Button)x.findViewById(R.id.status_id);
						button.setText("Super User");
					}
					else if (jsonObj.getInt("user_level")==9)
					{
						button=(Button)x.findViewById(R.id.status_id);
						button.setText("Gold");
					}
					else if (jsonObj.getInt("user_level")==5)
					{
						button=(Button)x.findViewById(R.id.status_id);
						button.setText("Silver");
					}
					else if (jsonObj.getInt("user_level")==3)
					{
						button=(Button)x.findViewById(R.id.status_id);
						button.setText("Bronze");
					}
					else if (jsonObj.getInt("user_level")==0)
					{
						button=(Button)x.findViewById(R.id.status_id);
						button.setText("Normal");
					}
					// Level editing needs both the viewer and the shown profile to be level 10.
					if (my_user_level==10 && my_user_level==user_level)
					{
						x.findViewById(R.id.status_id).setTag(x);
						((Button)x.findViewById(R.id.status_id)).setOnClickListener(new OnClickListener()
						{
							public void onClick(View v) 
							{
								View par=(View)v.getTag();
								JSONObject js=(JSONObject)par.getTag();
								// The row goes into active_view because command 58 takes its
								// user_id from there, not from the view passed in.
								active_view=par;
								selectLevel(js);
							}
						});
					}
					// The item is tagged with cmd 3 after the row is built.
					jsonObj.put("cmd", 3);
					txt.setOnClickListener(new OnClickListener()
					{
						public void onClick(View v) 
						{
							JSONObject jso=(JSONObject)v.getTag();
							Intent i=new Intent(context,UserProfileActivity.class);
							try
							{
								i.putExtra("userid",userid);
								i.putExtra("profile_id",jso.getString("user_id"));
								if(jso.getString("user_id").equals(userid))
									i.putExtra("edit",true);
								else
									i.putExtra("edit",false);
							}
							catch (JSONException e) 
							{
								Log.d("SC",e.getMessage());
							}
							context.startActivity(i);
						}
					});
					x.findViewById(R.id.profile_img).setTag(jsonObj);
					x.findViewById(R.id.profile_img).setOnClickListener(new OnClickListener()
					{
						public void onClick(View v) 
						{
							JSONObject jso=(JSONObject)v.getTag();
							Intent i=new Intent(context,UserProfileActivity.class);
							try
							{
								i.putExtra("userid",userid);
								i.putExtra("profile_id",jso.getString("user_id"));
								if(jso.getString("user_id").equals(userid))
									i.putExtra("edit",true);
								else
									i.putExtra("edit",false);
							}
							catch (JSONException e) 
							{
								Log.d("SC",e.getMessage());
							}
							context.startActivity(i);
						}
					});
					final Button follow=(Button)x.findViewById(R.id.follow_id);
					if(userid.equals(jsonObj.getString("user_id")))
						follow.setVisibility(View.GONE);
					if (jsonObj.getBoolean("isfollowing"))
					{
						follow.setBackgroundResource(R.drawable.button_bg_highlight);
						follow.setText("FOLLOWING");
						mOpenHelper.add_following(jsonObj);
					}	
					else
					{
						follow.setBackgroundResource(R.drawable.button_bg_transparent);
						if(jsonObj.getBoolean("requested"))
						{
							follow.setBackgroundResource(R.drawable.button_bg_highlight);
							follow.setText("REQUESTED");
						}	
						else
						{
							if(jsonObj.getInt("user_mode")==1)
								follow.setText("+REQUEST");
							else		
								follow.setText("+FOLLOW");
						}
					}
					follow.setTag(x);
					follow.setOnClickListener(new OnClickListener()
					{
						public void onClick(View v) 
						{
							if(!bloading && data_loaded)
							{
								command_type=19;
								follow.setBackgroundColor(Color.GREEN);
								View par=(View)v.getTag();
								JSONObject js=(JSONObject)par.getTag();
								if(js.optInt("user_mode")==1 && !js.optBoolean("isfollowing"))
								{
									((Button)v).setText("REQUESTING");
									if(!do_svr_action(85,par, null,true))
									{
										showMsg("process busy!");
									}
								}	
								else if(!do_server_action(19,par, null))
								{
									showMsg("process busy!");
								}
							}	
						}
					});
				} catch (JSONException e) {
				}
				break;
			case 5: //following
				// Following row: the followed user's id is read from follow_id instead of user_id,
				// for the profile link, the own-row check and the follow button.
				x = inflater.inflate(R.layout.liker_item, null);
				x.setTag(jsonObj);
				aq=new AQuery(x);
				try {
					aq.id(R.id.profile_img).progress(null).image(jsonObj.getString("profile_url"),true,true,200,0,null,-1,Float.MAX_VALUE);
					aq.id(R.id.tv_displayname).text(jsonObj.getString("nickname"));
					aq.id(R.id.user_login).text("@"+jsonObj.getString("user_login"));
					aq.id(R.id.user_motto).text(jsonObj.getString("user_motto"));
					txt = (TextView)x.findViewById(R.id.tv_displayname);
					txt.setTag(jsonObj);
					txt.setOnClickListener(new OnClickListener()
					{
						public void onClick(View v) 
						{
							JSONObject jso=(JSONObject)v.getTag();
							if(jso==null)
								showMsg("jso=null");
							Intent i=new Intent(context,UserProfileActivity.class);
							try
							{
								i.putExtra("userid",userid);
								i.putExtra("profile_id",jso.getString("follow_id"));
								if(jso.getString("follow_id").equals(userid))
									i.putExtra("edit",true);
								else
									i.putExtra("edit",false);
							}
							catch (JSONException e) 
							{
								Log.d("SC",e.getMessage());
							}
							context.startActivity(i);
						}
					});
					x.findViewById(R.id.profile_img).setTag(jsonObj);
					x.findViewById(R.id.profile_img).setOnClickListener(new OnClickListener()
					{
						public void onClick(View v) 
						{
							JSONObject jso=(JSONObject)v.getTag();
							if(jso==null)
								showMsg("jso=null");
							Intent i=new Intent(context,UserProfileActivity.class);
							try
							{
								i.putExtra("userid",userid);
								i.putExtra("profile_id",jso.getString("follow_id"));
								if(jso.getString("follow_id").equals(userid))
									i.putExtra("edit",true);
								else
									i.putExtra("edit",false);
							}
							catch (JSONException e) 
							{
								Log.d("SC",e.getMessage());
							}
							context.startActivity(i);
						}
					});
					final Button but=(Button)x.findViewById(R.id.follow_id);
					if(userid.equals(jsonObj.getString("follow_id")))
						but.setVisibility(View.GONE);
					if (jsonObj.getBoolean("isfollowing"))
					{
						but.setBackgroundResource(R.drawable.button_bg_highlight);
						but.setText("FOLLOWING");
						mOpenHelper.add_following(jsonObj);
					}	
					else
					{
						but.setBackgroundResource(R.drawable.button_bg_transparent);
						if(jsonObj.getBoolean("requested"))
						{
							but.setBackgroundResource(R.drawable.button_bg_highlight);
							but.setText("REQUESTED");
						}	
						else
						{
							if(jsonObj.getInt("user_mode")==1)
								but.setText("+REQUEST");
							else
								but.setText("+FOLLOW");
						}
					}
					but.setTag(x);
					but.setOnClickListener(new OnClickListener()
					{
						public void onClick(View v) 
						{
							if(!bloading && data_loaded)
							{
								command_type=19;
								but.setBackgroundColor(Color.GREEN);
								View par=(View)v.getTag();
								JSONObject js=(JSONObject)par.getTag();
								if(js.optInt("user_mode")==1 && !js.optBoolean("isfollowing"))
								{
									((Button)v).setText("REQUESTING");
									if(!do_svr_action(85,par, null,true))
									{
										showMsg("process busy!");
									}
								}	
								else if(!do_server_action(19,par, null))
								{
									showMsg("process busy!");
								}
							}	
						}
					});
				} catch (JSONException e) {
				}
				break;
			case 23: // bookmarked venues
				// Bookmarked venue row: same location, distance and bookmark rule as command 71,
				// without owner controls.
				Log.d("SC","5...here");
				x = inflater.inflate(R.layout.bookmark_item, null);
				x.setTag(jsonObj);
				aq=new AQuery(x);
				try 
				{
					aq.id(R.id.profile_img).progress(null).image(jsonObj.getString("url_link"),true,true,200,0,null,-1,Float.MAX_VALUE);
					aq.id(R.id.venue_name).text(jsonObj.getString("name"));
					if(jsonObj.getString("venue_desc").length()==0)
						x.findViewById(R.id.venue_desc).setVisibility(View.GONE);
					else
					{
						aq.id(R.id.venue_desc).text(jsonObj.getString("venue_desc"));
					}
					String loc=jsonObj.optString("locality");
					if(loc.length()>0 && jsonObj.optString("city").length()>0)
						loc=loc+", "+jsonObj.optString("city");
					else
						loc=jsonObj.optString("city");
					if(loc.length()>0)
						aq.id(R.id.venue_locality).text(loc);
					else
						((TextView)x.findViewById(R.id.venue_locality)).setVisibility(View.GONE);
					aq.id(R.id.distance).text(String.format("%.2f km",jsonObj.getDouble("distance")));
					TextView txt1 = (TextView)x.findViewById(R.id.venue_name);
					txt1.setTag(jsonObj);
					txt1.setOnClickListener(new OnClickListener()
					{
						public void onClick(View v) 
						{
							try
							{
								JSONObject json=(JSONObject)v.getTag();
								Intent intent=new Intent(context,CafeActivity.class);
								intent.putExtra("userid",userid);
								intent.putExtra("venueid",json.getString("venueid"));
								context.startActivity(intent);
							}
							catch (JSONException e) 
							{
							}
						}
					});
					button=(Button)x.findViewById(R.id.bookmark_id);
					if (jsonObj.getBoolean("isbookmark"))
					{
						button.setBackgroundResource(R.drawable.button_bg_highlight);
						button.setText("BOOKMARKED");
						if(jsonObj.getInt("member_status")==3)
						{
							button.setText("BLOCKED");
						}	
						else if(jsonObj.getInt("member_status")==2)
						{
							button.setText("ADMIN");
						}
					}	
					else
					{
						button.setBackgroundResource(R.drawable.button_bg_transparent);
						button.setText("+BOOKMARK");
					}	
					button.setTag(x);
					button.setOnClickListener(new OnClickListener()
					{
						public void onClick(View v) 
						{
							if(!bloading && data_loaded)
							{
								try 
								{
									View par=(View)v.getTag();
									JSONObject js=(JSONObject)par.getTag();
									if (js.getInt("member_status") == 0)
									{
										command_type=22;
										v.setBackgroundColor(Color.GREEN);
										if(!do_server_action(22,par, null))
										{
											showMsg("process busy!");
										}
									}	
								} catch (JSONException e) {
								}
							}
						}
					});
				} catch (JSONException e) {
				}
				break;
			case 24: 
				// Menu row for command 24, like command 52 without total ratings and price.
				Log.d("SC","5...here");
				x = inflater.inflate(R.layout.my_menu, null);
				x.setTag(jsonObj);
				aq=new AQuery(x);
				try 
				{
					if(jsonObj.has("url_link"))
						aq.id(R.id.profile_img).progress(null).image(jsonObj.getString("url_link"),true,true,200,0,null,-1,Float.MAX_VALUE);
					aq.id(R.id.tv_cafe_name).text(jsonObj.getString("cafe_name"));
					aq.id(R.id.tv_rating_value).text(String.format("%.2f",jsonObj.getDouble("rating")));
					if(jsonObj.has("cafe_url_link"))
						aq.id(R.id.user_profile_img).progress(null).image(jsonObj.getString("cafe_url_link"),true,true,200,0,null,-1,Float.MAX_VALUE);
					aq.id(R.id.tv_displayname).text(jsonObj.getString("name"));
					RatingBar rating=(RatingBar)x.findViewById(R.id.ratingBar1);
					rating.setRating((float)jsonObj.getDouble("rating"));
					TextView txt1 = (TextView)x.findViewById(R.id.tv_cafe_name);
					txt1.setTag(jsonObj);
					txt1.setOnClickListener(new OnClickListener()
					{
						public void onClick(View v) 
						{
							try
							{
								JSONObject json=(JSONObject)v.getTag();
								Intent intent=new Intent(context,CafeActivity.class);
								intent.putExtra("lat",Double.valueOf(json.getString("lat")));
								intent.putExtra("lng",Double.valueOf(json.getString("lng")));
								intent.putExtra("name",json.getString("cafe_name"));
								intent.putExtra("url",json.getString("cafe_url_link"));
								intent.putExtra("locality",json.getString("locality"));
								intent.putExtra("city",json.getString("city"));
								intent.putExtra("venue_type","restaurant");
								intent.putExtra("venue_status",json.getString("venue_status"));
								intent.putExtra("slat",0.0);
								intent.putExtra("slng",0.0);
								intent.putExtra("userid",userid);
								intent.putExtra("venueid",json.getString("venueid"));
								context.startActivity(intent);								
							}
							catch (JSONException e) 
							{
							}
						}
					});
					txt1 = (TextView)x.findViewById(R.id.tv_displayname);
					txt1.setTag(jsonObj);
					txt1.setOnClickListener(new OnClickListener()
					{
						public void onClick(View v) 
						{
							try
							{
								JSONObject json=(JSONObject)v.getTag();
								Intent intent=new Intent(context,MenuActivity.class);
								intent.putExtra("menuid",json.getString("menuid"));
								intent.putExtra("userid",userid);
								intent.putExtra("venueid",json.getString("venueid"));
								context.startActivity(intent);								
							}
							catch (JSONException e) 
							{
							}
						}
					});
				} 
				catch (JSONException e) 
				{
				}
				break;
			case 25: 
				// Event row: the venue name opens the venue with venue_type mosque and the event
				// name opens EventActivity.
				Log.d("SC","5...here");
				x = inflater.inflate(R.layout.menu_item_grid, null);
				x.setTag(jsonObj);
				aq=new AQuery(x);
				try 
				{
					if(jsonObj.has("url_link"))
						aq.id(R.id.profile_img).progress(null).image(jsonObj.getString("url_link"),true,true,200,0,null,-1,Float.MAX_VALUE);
					aq.id(R.id.tv_cafe_name).text(jsonObj.getString("cafe_name"));
					aq.id(R.id.tv_displayname).text(jsonObj.getString("event_name"));
					aq.id(R.id.id_event_desc).text(jsonObj.getString("event_desc"));
					if(jsonObj.has("cafe_url_link"))
						aq.id(R.id.user_profile_img).progress(null).image(jsonObj.getString("cafe_url_link"),true,true,200,0,null,-1,Float.MAX_VALUE);
					TextView txt1 = (TextView)x.findViewById(R.id.tv_cafe_name);
					txt1.setTag(jsonObj);
					txt1.setOnClickListener(new OnClickListener()
					{
						public void onClick(View v) 
						{
							try
							{
								JSONObject json=(JSONObject)v.getTag();
								Intent intent=new Intent(context,CafeActivity.class);
								intent.putExtra("lat",Double.valueOf(json.getString("lat")));
								intent.putExtra("lng",Double.valueOf(json.getString("lng")));
								intent.putExtra("name",json.getString("cafe_name"));
								intent.putExtra("url",json.getString("cafe_url_link"));
								intent.putExtra("locality",json.getString("locality"));
								intent.putExtra("city",json.getString("city"));
								intent.putExtra("venue_type","mosque");
								intent.putExtra("venue_status",json.getString("venue_status"));
								intent.putExtra("slat",0.0);
								intent.putExtra("slng",0.0);
								intent.putExtra("userid",userid);
								intent.putExtra("venueid",json.getString("venueid"));
								context.startActivity(intent);								
							}
							catch (JSONException e) 
							{
							}
						}
					});
					txt1 = (TextView)x.findViewById(R.id.tv_displayname);
					txt1.setTag(jsonObj);
					txt1.setOnClickListener(new OnClickListener()
					{
						public void onClick(View v) 
						{
							try
							{
								JSONObject json=(JSONObject)v.getTag();
								Intent intent=new Intent(context,EventActivity.class);
								intent.putExtra("eventid",json.getString("eventid"));
								intent.putExtra("userid",userid);
								intent.putExtra("venueid",json.getString("venueid"));
								context.startActivity(intent);								
							}
							catch (JSONException e) 
							{
							}
						}
					});
				} 
				catch (JSONException e) 
				{
				}
				break;
			default:
				x=null;
				break;
		}
		return x;
	}
	/**
	 * Sets up the helpers, makes command 18 the initial command and shows the viewer's own profile
	 * by default. Cached name and login are shown at once when a header already exists, and the
	 * picture dialog is built and stored in itemDialog.
	 */
	public UserProfileView(final Context context,View view, final String userid,String svr_link) 
	{
		super(context,view,(MyScrollView)view.findViewById(R.id.fragment_scroll_id),(LinearLayout)view.findViewById(R.id.big_frame),userid,svr_link);	
		softnetclass=new BravivexClass(context,false,this);
		// venueid is static, so each new instance sets it for all instances.
		venueid=context.getResources().getString(R.string.venueid);
		init_cmd=18;
		mOpenHelper=BravivexApplication.getHelper(context);
		profile_id=userid;
		if(user_profile_view!=null)
		{
			((TextView)user_profile_view.findViewById(R.id.profile_name)).setText(mOpenHelper.get_meta_data("profile_name",profile_id));
			((TextView)user_profile_view.findViewById(R.id.profile_loginid)).setText("@"+mOpenHelper.get_meta_data("profile_login",profile_id));
		}	
		// The viewer id is also registered with BravivexApplication.
		BravivexApplication.set_userid(userid);
		// Dialog positions match USER_CAM, USER_GALLERY and UPDATE_DISPLAYNAME: camera and gallery
		// post messages 600 and 601 to mHandler, display name posts 602.
		items = new String[] {"Camera","Gallery","Display name"};
		adapter=new ArrayAdapter<String>(context, android.R.layout.select_dialog_item,items);
		builder=new AlertDialog.Builder(context);
		builder.setTitle("Set a profile picture");
		builder.setAdapter(adapter, new DialogInterface.OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int item)
		    {
		    	dialog.dismiss();
	    		// The dialog is dismissed first, then the tapped position is matched against the
	    		// constants.
	    		if(item==USER_CAM)
	    		{
   	    			if(mHandler!=null)
   	    			{
   	    				Message msg=new Message();
   	    				msg.what=600;
   	    				// Inside the anonymous listener, this is the listener itself, so that is
   	    				// what the message carries.
   	    				msg.obj=this;
   	    				mHandler.sendMessage(msg);
   	    			}
	    		}
	    		else if(item==USER_GALLERY)
	    		{
	    			Message msg=new Message();
	    			msg.what=601;
	    			msg.obj=this;
	    			mHandler.sendMessage(msg);
	    		}
	    		else if(item==UPDATE_DISPLAYNAME)
	    		{
	    			send_message(602,null,null);
	    		}
		    }
		});
		itemDialog = builder.create();
	}
	/**
	 * The first load waits until nothing is loading, a profile id is set and a location has
	 * arrived, since several queries read mCurrentLocation.
	 */
	@Override
	protected boolean firstload_cond()
	{
		return (!bfirst_loaded && !bloading && profile_id!=null && mCurrentLocation!=null);
	}	
	@Override
	public void LocationChanged(Location mCurrentLocation)
	{
		// Only a fix arriving while location_changed_loaded is false restarts the first load;
		// later fixes just update the location for the next queries.
		this.mCurrentLocation=mCurrentLocation;
		if(!location_changed_loaded)
		{
			location_changed_loaded=true;
			bfirst_loaded=false;
			data_loaded=false;
			firstLoad();
		}
	}
	@Override
	protected void onPreAction(int cmd,View v,JSONArray json)
	{
		// Search replies (62) are kept so onPostAction can hand them on.
		if(cmd==62)
			jarray=json;
	}
	/**
	 * Runs after a command finishes: clears progress indicators, chains or restores state per
	 * command, and always resets command_type to 0. Only unhandled commands reset last_index and
	 * reach the base class.
	 */
	@Override
	protected void onPostAction(int cmd,View v,boolean err)
	{
		switch(cmd)
		{
		case 18:
			// After the profile loads, and only if the profile is open, start its post list once
			// (get_profile prevents repeats) with base-class rendering and paging from the start.
			if(!get_profile && !access_denied)
			{
				get_profile=true;
				bfirst_loaded=false;
				list_type=2;
				list_style=1;
				mode=0;
				id_2=0;
				last_index=-1;
				// The header spinner stops, the reward counter leaves progress mode and the post
				// counter enters it until command 2 finishes.
				TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE);
				mRenderer.set_progress_mode("reward",false);
				mRenderer.set_progress_mode("post",true);
				if(!do_server_action(list_type, null, null))
				{
					showMsg("process busy!");
				}
			}
			break;
		case 19:
			// A failed follow restores the label from the following flag, choosing +Request or
			// +Follow from the row JSON or the header JSON on TitleView.
			if(err)
			{
				if(following)
					mRenderer.tm.putText("follow_label", "Following");
				else
				{
					JSONObject js;
					if(v!=null)
					{
						js=(JSONObject)v.getTag();
					}
					else
						js=(JSONObject)TitleView.getTag();
					if(js.optInt("user_mode")==1)
						mRenderer.tm.putText("follow_label", "+Request");
					else
						mRenderer.tm.putText("follow_label", "+Follow");
				}	
			}
			break;
		case 2:
			mRenderer.set_progress_mode("post",false);
			break;
		case 41:
			// Member list loaded: its tab is highlighted and the appointment tab cleared; the 169
			// case does the reverse.
			if(user_profile_view!=null)
			{
				user_profile_view.findViewById(R.id.member_status).setBackgroundResource(R.drawable.button_bg_highlight);
				user_profile_view.findViewById(R.id.appointment_list).setBackgroundResource(R.drawable.button_bg_transparent);
			}
			TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE);
			break;
		case 62:
			if (jarray!=null)
			{	
				// Search results are passed on as message 62 only when a reply array was stored.
				send_message(62,v,null);
			}
			break;
		case 101:
			showMsg("Saved!");
			break;
		case 5:
			mRenderer.set_progress_mode("following",false);
			break;
		case 4:
			mRenderer.set_progress_mode("follower",false);
			break;
		case 169:
			if(user_profile_view!=null)
			{
				user_profile_view.findViewById(R.id.appointment_list).setBackgroundResource(R.drawable.button_bg_highlight);
				user_profile_view.findViewById(R.id.member_status).setBackgroundResource(R.drawable.button_bg_transparent);
			}	
			TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE);
			break;
		case 25:
			mRenderer.set_progress_mode("event",false);
			break;
		default: 
			last_index=-1;
			TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE);
			super.onPostAction(cmd,v,err);
			break;
		}
		// command_type, set to 19 or 22 by the follow and bookmark buttons, goes back to 0 after
		// every command.
		command_type=0;
	}
	/**
	 * This and the loaders below share one pattern: run only when idle and the profile is open,
	 * clear the list, reset paging (mode 0, id_2 0, last_index -1), send the list command, and on
	 * success start a renderer progress display or return true; a refused send shows process busy.
	 */
	public void get_my_posting()
	{
		if (!bloading && !access_denied)
		{
			Clear();
			list_type=2;
			list_style=1;
			mode=0;
			id_2=0;
			last_index=-1;
			bot_scroll=true;
			if(!do_server_action(list_type, null, null))
			{
				showMsg("process busy!");
			}
			else
				mRenderer.set_progress_mode("post",true);
		}
	}
	/**
	 * Following list (command 5).
	 */
	public void get_following()
	{
		if (!bloading && !access_denied)
		{
			Clear();
			list_type=5;
			mode=0;
			id_2=0;
			last_index=-1;
			bot_scroll=true;
			if(!do_server_action(list_type, null, null))
			{
				showMsg("process busy!");
			}
			else
				mRenderer.set_progress_mode("following",true);
		}
	}
	public void get_follower()
	{
		if (!bloading && !access_denied)
		{
			Clear();
			list_type=4;
			mode=0;
			id_2=0;
			last_index=-1;
			bot_scroll=true;
			if(!do_server_action(list_type, null, null))
			{
				showMsg("process busy!");
			}
			else
				mRenderer.set_progress_mode("follower",true);
		}
	}
	/**
	 * Member list (command 41); true only when the request was sent, so callers highlight the tab
	 * only then.
	 */
	public boolean get_member_list()
	{
		if (!bloading && !access_denied)
		{
			Clear();
			list_type=41;
			mode=0;
			id_2=0;
			last_index=-1;
			bot_scroll=true;
			if(!do_server_action(list_type, null, null))
			{
				showMsg("process busy!");
			}
			else
			{
				return true;
			}
		}
		return false;
	}
	/**
	 * Appointments (command 169) for docid, with bot_scroll false unlike the feed lists.
	 */
	public boolean get_appointment_list()
	{
		if (!bloading && !access_denied)
		{
			Clear();
			list_type=169;
			mode=0;
			id_2=0;
			last_index=-1;
			bot_scroll=false;
			if(!do_server_action(list_type, null, null))
			{
				showMsg("process busy!");
			}
			else
			{
				return true;
			}	
		}
		return false;
	}
	public boolean get_specialist_list()
	{
		if (!bloading && !access_denied)
		{
			Clear();
			list_type=171;
			mode=0;
			id_2=0;
			last_index=-1;
			bot_scroll=false;
			if(!do_server_action(list_type, null, null))
			{
				showMsg("process busy!");
			}
			else
			{
				return true;
			}	
		}
		return false;
	}
	/**
	 * Appointment details (command 170); getUrl takes the date from viewobj's tag, not from jso.
	 */
	public boolean get_appointment_detail(final JSONObject jso)
	{
		if (!bloading && !access_denied)
		{
			Clear();
			list_type=170;
			mode=0;
			id_2=0;
			last_index=-1;
			bot_scroll=false;
			if(!do_server_action(list_type, null, null))
			{
				showMsg("process busy!");
			}
			else
			{
				return true;
			}	
		}
		return false;
	}
	public void get_event_list()
	{
		if (!bloading && !access_denied)
		{
			Clear();
			list_type=25;
			mode=0;
			id_2=0;
			last_index=-1;
			bot_scroll=true;
			if(!do_server_action(list_type, null, null))
			{
				showMsg("process busy!");
			}
			else
				mRenderer.set_progress_mode("event",true);
		}
	}
	public void get_menu_list()
	{
		if (!bloading && !access_denied)
		{
			Clear();
			list_type=52;
			mode=0;
			id_2=0;
			last_index=-1;
			bot_scroll=true;
			if(!do_server_action(list_type, null, null))
			{
				showMsg("process busy!");
			}
			else
				mRenderer.set_progress_mode("menu",true);
		}
	}
	/**
	 * For paged list commands, a reply id becomes the next id_2 and, in mode 0 or 1, forces the
	 * result to true. Example: mode 0, bval false and {"id":40} set id_2 to 40 and return true; a
	 * reply without id changes nothing.
	 */
	@Override
	protected boolean onPreprocess(int cmd, View v, JSONObject jsonobj,boolean bval) 
	{
		Log.d("SC","onPreprocess cmd="+String.valueOf(cmd)+" mode="+String.valueOf(mode));
		switch(cmd)
		{
		case 2: // get posted
		case 23: // get bookmarked
		case 5: // get following
		case 4: // get follower
		case 71:
		case 52:// Get Menu
		case 41:	
		case 25:	
			try 
			{
				if(jsonobj.has("id"))
				{
					id_2=jsonobj.getInt("id");
					if(mode==0 && bval==false)
						bval=true;
					if(mode==1 && bval==false)
						bval=true;
				}
			} catch (JSONException e) {
			}
			break;
		}
		Log.d("SC","onPreprocess done cmd="+String.valueOf(cmd));
		return bval;
	}
	/**
	 * Sends command 54 for a menu row and tells the user whether it started.
	 */
	public void update_menu(View v)
	{
		if(!do_server_action(54, v, null))
		{
			showMsg("process busy!");
		}
		else
		{
			showMsg("Wait...");
		}
	}
	public void update_menu_by_venue(View v)
	{
		if(!do_server_action(34, v, null))
		{
			showMsg("process busy!");
		}
		else
		{
			showMsg("Wait...");
		}
	}
	/**
	 * Opens a single-choice status dialog for a member row, preselecting the current status, and
	 * sends command 59 with the chosen one. Positions map to statuses 2, 4, 0, 5, 11, 8 and 9 in
	 * that order.
	 */
	protected void setOtherMemberStatus(final View v)
	{
		final JSONObject js=(JSONObject)v.getTag();
		CharSequence[] items = {" Admin "," Member "," Non-Member "," Sub-Admin "," Comittee "," Cashier "," Owner "};
		int index;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    builder.setTitle("Change Member Status?");
	    int cur_status=js.optInt("member_status");
	    switch(cur_status)
	    {
	    	case 2:
	    		index=0;
	    		break;
	    	case 4:
	    		index=1;
	    		break;
	    	case 0:
	    		index=2;
	    		break;
	    	case 5:
	    		index=3;
	    		break;
	    	case 11:
	    		index=4;
	    		break;
	    	case 8:
	    		index=5;
	    		break;
	    	// Any other status, 9 included, preselects the last entry, Owner.
	    	default:
	    		index=6;
	    		break;
	    }
	    builder.setSingleChoiceItems(items, index, new DialogInterface.OnClickListener()
	    {
	        public void onClick(DialogInterface dialog, int item) 
	        {
	            switch(item)
	            {
		            case 0:
		            	try {
		            		js.put("new_member_status",2);
		            		do_server_action(59, v, null);
						} catch (JSONException e1) {
						}
		            	break;
		            case 1:
		            	try {
		            		js.put("new_member_status",4);
		            		do_server_action(59, v, null);
						} catch (JSONException e1) {
						}
		            	break;
		            case 2:
		            	try {
		            		js.put("new_member_status",0);
		            		do_server_action(59, v, null);
		            	} catch (JSONException e1) {
						}
		            	break;
		            case 3:
		            	try {
		            		js.put("new_member_status",5);
		            		do_server_action(59, v, null);
						} catch (JSONException e1) {
						}
		            	break;
		            case 4:
		            	try {
		            		js.put("new_member_status",11);
		            		do_server_action(59, v, null);
						} catch (JSONException e1) {
						}
		            	break;
		            case 5:
		            	try {
		            		js.put("new_member_status",8);
		            		do_server_action(59, v, null);
						} catch (JSONException e1) {
						}
		            	break;
		            case 6:
		            	try {
		            		js.put("new_member_status",9);
		            		do_server_action(59, v, null);
						} catch (JSONException e1) {
						}
		            	break;
	            	default:
	            		break;
	            }
	            // The dialog closes as soon as an entry is chosen.
	            statusDialog.dismiss();
	        }
	    });
	    statusDialog = builder.create();
	    statusDialog.show();
	}
	/**
	 * Offers Gold, Silver, Bronze and Normal (levels 9, 5, 3, 0), preselecting the row's level
	 * with anything else shown as Normal; a choice sends command 58 for active_view.
	 */
	void selectLevel(JSONObject js)
	{
		CharSequence[] items = {" Gold "," Silver "," Bronze "," Normal "};
		int idx=3;
		if(js.optInt("user_level")==9)
			idx=0;
		else if(js.optInt("user_level")==5)
			idx=1;
		else if(js.optInt("user_level")==3)
			idx=2;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    builder.setTitle("Upgrade Level?");
	    builder.setSingleChoiceItems(items,idx, new DialogInterface.OnClickListener()
	    {
	        public void onClick(DialogInterface dialog, int item) 
	        {
	            switch(item)
	            {
	            case 0:
	            	new_user_level=9;
	            	do_server_action(58, active_view, null);
	            	break;
	            case 1:
	            	new_user_level=5;
	            	do_server_action(58, active_view, null);
	            	break;
	            case 2:
	            	new_user_level=3;
	            	do_server_action(58, active_view, null);
	            	break;
	            case 3:
	            	new_user_level=0;
	            	do_server_action(58, active_view, null);
	            	break;
	            }
	            levelDialog.dismiss();
	        }
	    });
	    levelDialog = builder.create();
	    levelDialog.show();
	}
	/**
	 * The title area is the GL header built by create_open_gl_view.
	 */
	@Override
	public View InsertTitle() 
	{
		View v=create_open_gl_view();
		Log.d("actif","user_profile_view InsertTitle");
		return v;
	}
	/**
	 * Adds one appointment detail row: number and date, queue fields only when non-empty, patient
	 * name, the message thread behind a count badge, and the patient picture.
	 */
	void insertAppointmentDetailLayer(final JSONObject jso)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout=inflater.inflate(R.layout.specialist_appointment_detail, null);
		AQuery aq=new AQuery(layout);
		TextView date_txt=(TextView)layout.findViewById(R.id.appointment_date);
		// item_index rises before use, so the first row after a reset reads "1) ".
		item_index++;
		date_txt.setText(item_index+") "+jso.optString("appt_date"));
		date_txt.setText(item_index+") "+jso.optString("appt_date"));
		if(jso.optString("queue_date").length()>0)
			((TextView)layout.findViewById(R.id.queue_date)).setText(jso.optString("queue_date"));
		else
			layout.findViewById(R.id.queue_date).setVisibility(View.GONE);
		if(jso.optString("queueno").length()>0)
			((TextView)layout.findViewById(R.id.queueno)).setText(jso.optString("queueno"));
		else
			layout.findViewById(R.id.queueno).setVisibility(View.GONE);
		if(jso.optString("queue_status").length()>0)
			((TextView)layout.findViewById(R.id.queue_status)).setText(jso.optString("queue_status"));
		else
			layout.findViewById(R.id.queue_status).setVisibility(View.GONE);
		((TextView)layout.findViewById(R.id.patient_name)).setText(jso.optString("patient_name"));
		if(jso.has("cons"))
		{
			try
			{
				LinearLayout color_layer=(LinearLayout)layout.findViewById(R.id.color_layer);
				LinearLayout summary=(LinearLayout)inflater.inflate(R.layout.conversation_summary_layout, null);
				color_layer.addView(summary);
				// The badge shows the message count, gets a background only when there is at least
				// one message, and turns green when any message is a reply.
				JSONArray cons=jso.getJSONArray("cons");
				TextView count=(TextView)layout.findViewById(R.id.conversation_count);
				count.setText(String.valueOf(cons.length()));
				if(cons.length()>0)
					count.setBackgroundResource(R.drawable.badge_circle);
				boolean replied=false;
				for(int i=0;i<cons.length();i++)
				{
					LinearLayout item=(LinearLayout)inflater.inflate(R.layout.appointment_cons_layout, null);
					int action_id=cons.getJSONObject(i).optInt("action_id");
					BubbleLayout bubble=(BubbleLayout)item.findViewById(R.id.bubble_id);
					String phone;
					// actions 10 and 11 are shown on the left, everything else on the right
					if(action_id!=10 && action_id!=11)
					{
						// Other actions get a red bubble pointing right and aligned right; action
						// 2 shows the secondary phone, the rest the primary.
						bubble.setArrowDirection(ArrowDirection.RIGHT);
						bubble.setBubbleColor(context.getResources().getColor(R.color.materialcolorpicker__red));
						LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams)bubble.getLayoutParams();
						lp.gravity=Gravity.RIGHT;
						bubble.setLayoutParams(lp);
						if(action_id==2)
							phone=jso.optString("patient_sec_phone");
						else
							phone=jso.optString("patient_pri_phone");
					}
					else
					{
						// Actions 10 and 11 get a green bubble pointing left and mark the thread
						// as replied; 11 shows the secondary phone, 10 the primary.
						bubble.setArrowDirection(ArrowDirection.LEFT);
						bubble.setBubbleColor(context.getResources().getColor(R.color.darkergreen));
						if(action_id==11)
							phone=jso.optString("patient_sec_phone");
						else
							phone=jso.optString("patient_pri_phone");
						replied=true;
					}
					((TextView)bubble.findViewById(R.id.conversation_text_id)).setText(phone+"\r\n"+cons.getJSONObject(i).optString("time")+":\r\n"+cons.getJSONObject(i).optString("msg_txt"));
					// Each bubble's text is the phone, then the time and a colon, then the
					// message, joined by CRLF.
					summary.addView(item);
				}
				if(replied)
					((TextView)layout.findViewById(R.id.conversation_count)).setBackgroundResource(R.drawable.badge_circle_green);
				// The summary starts hidden and the badge toggles it.
				layout.findViewById(R.id.conversation_count).setTag(summary);
				summary.setVisibility(View.GONE);
				layout.findViewById(R.id.conversation_count).setOnClickListener(new OnClickListener()
				{
					public void onClick(View v)
					{
						LinearLayout ll=(LinearLayout)v.getTag();
						if(ll.getVisibility()==View.VISIBLE)
							ll.setVisibility(View.GONE);
						else
							ll.setVisibility(View.VISIBLE);
					}
				});
			}
			catch (JSONException e)
			{
			}
		}
		layout.setTag(jso);
		BitmapAjaxCallback cb = new BitmapAjaxCallback()
		{
			@Override
			public void callback(String url,ImageView iv,Bitmap bm,AjaxStatus status)
			{
				if (bm == null) return;
				iv.setImageBitmap(GLClockDesign.getCirclularBitmap(bm));
			}
		};
		cb.url(jso.optString("profile_url")).animation(-1).ratio(1);
		aq.id(R.id.profile_img).image(cb);
		// In mode 2, rows go in just before the last child once the list has more than two
		// children; otherwise they are appended. Each insert helper uses the same rule.
		if(mode==2)
		{
			if(rl.getChildCount()>2)
				rl.addView(layout,rl.getChildCount()-1);
			else
				rl.addView(layout,rl.getChildCount());
		}
		else
			rl.addView(layout,rl.getChildCount());
	}
	/**
	 * Adds a specialist row with the doctor's picture, name and clinic; a double tap opens that
	 * doctor's appointments through gd.
	 */
	void insertSpecialistLayer(final JSONObject jso)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout=inflater.inflate(R.layout.specialist_layout, null);
		AQuery aq=new AQuery(layout);
		layout.setTag(jso);
		String doc_link=jso.optString("doclink");
		BitmapAjaxCallback cb = new BitmapAjaxCallback()
		{
			@Override
			public void callback(String url,ImageView iv,Bitmap bm,AjaxStatus status)
			{
				if (bm == null) return;
				iv.setImageBitmap(GLClockDesign.getCirclularBitmap(bm));
			}
		};
		cb.url(doc_link).animation(-1).ratio(1);
		aq.id(R.id.doc_profile_img).image(cb);
		String doc_name=jso.optString("title")+" "+jso.optString("name");
		aq.id(R.id.doctor_name).text(doc_name);
		aq.id(R.id.doctor_clinic).text(jso.optString("subclinic"));
		layout.findViewById(R.id.remove_id).setVisibility(View.GONE);
		layout.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// The row is remembered before the detector sees the event, so onDoubleTap reads
				// the right tag.
				viewobj=v;
				return gd.onTouchEvent(event);
			}
		});
		if(mode==2)
		{
			if(rl.getChildCount()>2)
				rl.addView(layout,rl.getChildCount()-1);
			else
				rl.addView(layout,rl.getChildCount());
		}
		else
			rl.addView(layout,rl.getChildCount());
	}
	/**
	 * Adds an appointment day row with date, total and optional queue count; a double tap opens
	 * that day's details.
	 */
	void insertAppointmentLayer(final JSONObject jso)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout=inflater.inflate(R.layout.appointment_list, null);
		((TextView)layout.findViewById(R.id.appointment_date)).setText(jso.optString("appt_date"));
		((TextView)layout.findViewById(R.id.total_appoint)).setText(jso.optString("total"));
		layout.setTag(jso);
		if(jso.has("queue_count"))
			((TextView)layout.findViewById(R.id.queue_count)).setText(jso.optString("queue_count"));
		else
			layout.findViewById(R.id.queue_count).setVisibility(View.GONE);
		layout.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				viewobj=v;
				return gd.onTouchEvent(event);
			}
		});
		if(mode==2)
		{
			if(rl.getChildCount()>2)
				rl.addView(layout,rl.getChildCount()-1);
			else
				rl.addView(layout,rl.getChildCount());
		}
		else
			rl.addView(layout,rl.getChildCount());
	}
	/**
	 * Draws posts three to a row: the layout has three, two or one cell by how many items remain
	 * from idx, and last_index marks the last item drawn so later calls for those items return at
	 * once; loaders reset it to -1. With 7 items: idx 0 fills 0-2, idx 1 and 2 return, idx 3 fills
	 * 3-5, idx 6 gets a one-cell row.
	 */
	void insertLayerList1(final JSONArray json,final int idx)
	{
		if(idx<=last_index)
			return;
		LayoutInflater inflater;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout;
		if(json.length()>idx+2)
		{
			layout=inflater.inflate(R.layout.horiz_grid3, null);
		}
		else if(json.length()>idx+1)
		{
			layout=inflater.inflate(R.layout.horiz_grid2, null);
		}
		else
			layout=inflater.inflate(R.layout.horiz_grid1, null);
		try {
			Log.d("SC",json.getJSONObject(idx).optString("url_link"));
			View child=getFirstView(layout);
			// Each cell keeps its post JSON and opens PostActivity with its post_ID.
			ImageView imageView=(ImageView)child.findViewById(R.id.post_image);
			imageView.setTag(json.getJSONObject(idx));
			AQuery aq=new AQuery(child);
			aq.id(R.id.post_image).progress(null).image(json.getJSONObject(idx).optString("url_link"),true,true,200,0,null,-1,Float.MAX_VALUE);
			// last_index advances as each cell is filled, so a JSON error part way leaves it at
			// the last cell completed.
			last_index=idx;
			imageView.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v) 
				{
					JSONObject jso=(JSONObject)v.getTag();
					Intent i=new Intent(context,PostActivity.class);
					i.putExtra("post_ID",jso.optInt("post_ID"));
					i.putExtra("userid",userid);
			    	context.startActivity(i);
				}
			});
			if(idx+1<json.length())
			{
				child=getSecondView(layout);
				imageView=(ImageView)child.findViewById(R.id.post_image);
				imageView.setTag(json.getJSONObject(idx+1));
				aq=new AQuery(child);
				aq.id(R.id.post_image).progress(null).image(json.getJSONObject(idx+1).optString("url_link"),true,true,200,0,null,-1,Float.MAX_VALUE);
				last_index=idx+1;
				imageView.setOnClickListener(new OnClickListener()
				{
					public void onClick(View v) 
					{
						JSONObject jso=(JSONObject)v.getTag();
						Intent i=new Intent(context,PostActivity.class);
						i.putExtra("post_ID",jso.optInt("post_ID"));
						i.putExtra("userid",userid);
				    	context.startActivity(i);
					}
				});
			}
			if(idx+2<json.length())
			{
				child=getThirdView(layout);
				imageView=(ImageView)child.findViewById(R.id.post_image);
				imageView.setTag(json.getJSONObject(idx+2));
				aq=new AQuery(child);
				aq.id(R.id.post_image).progress(null).image(json.getJSONObject(idx+2).optString("url_link"),true,true,200,0,null,-1,Float.MAX_VALUE);
				imageView.setOnClickListener(new OnClickListener()
				{
					public void onClick(View v) 
					{
						JSONObject jso=(JSONObject)v.getTag();
						Intent i=new Intent(context,PostActivity.class);
						i.putExtra("post_ID",jso.optInt("post_ID"));
						i.putExtra("userid",userid);
				    	context.startActivity(i);
					}
				});
				last_index=idx+2;
			}
		} catch (JSONException e) {
		}
		if(mode==2)
		{
			if(rl.getChildCount()>2)
				rl.addView(layout,rl.getChildCount()-1);
			else
				rl.addView(layout,rl.getChildCount());
		}
		else
			rl.addView(layout,rl.getChildCount());
	}
	/**
	 * Adds the wall strip under the header with the viewer's picture and a button that posts
	 * message 345. The picture is the cached local file for userid_profile when it exists, else
	 * the profile_url preference.
	 */
	public void InsertUserInput()
	{
		LayoutInflater inflater;
		LinearLayout btns;
		AQuery aq;
		Button button;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		btns=(LinearLayout)TitleView.findViewById(R.id.event_list_buttons0);
		UserWall = inflater.inflate(R.layout.share_personal_wall, null);
		aq=new AQuery(UserWall);
		DatabaseHandler mOpenHelper=BravivexApplication.getHelper(context);
		String prefkey="profile_url";
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		String profile_url=settings.getString(prefkey, "");
		String linkfile=mOpenHelper.get_link_file_by_id(userid+"_profile");
		File root=BravivexApplication.get_external_path();
		// A stored link file that no longer exists under the external path falls back to the
		// preference URL.
		if(linkfile.length()>0)
		{
			File f1=new File(root,linkfile);
			if(f1.exists())
			{	
				profile_url=f1.getAbsolutePath();
			}
			else
				profile_url=settings.getString(prefkey, "");
		}
		else
			profile_url=settings.getString(prefkey, "");
		// An empty URL skips the image load.
		if(profile_url.length()>0)
		{
			BitmapAjaxCallback cb = new BitmapAjaxCallback()
			{
	            @Override
	            public void callback(String url,ImageView iv,Bitmap bm,AjaxStatus status) 
	            {
	              	if(bm!=null)
					{
		              	Bitmap bmp=GLClockDesign.getCirclularBitmap(bm,240);
						iv.setImageBitmap(bmp);
					}	
	            }
	        };
	        cb.url(profile_url).animation(-1).ratio(1);
	        aq.id(R.id.profile_img).image(cb);
		}
		button=(Button)UserWall.findViewById(R.id.id_share_post);
		button.setText("Write something to this wall");
		UserWall.findViewById(R.id.id_share_post).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v) 
			{
				send_message(345,0,null);
			}
		});
		// Each call adds a new strip; command 19 removes the one held in UserWall first.
		btns.addView(UserWall);
	}
}
