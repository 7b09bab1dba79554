/*
 * Builds a venue's signage settings screen from a server settings object and sends each change
 * back as its own request. Command 112 fetches the settings: getUrl builds its query, InsertItems
 * keeps the first returned object in jsobj, and onPostAction then builds the screen with
 * InsertSettingLayer, which adds one row per prayer from load_params. Each switch listener stores
 * a code in func_id and issues command 113. getUrl reads func_id to pick what to append, and
 * InsertItems re-enables the switch when the reply arrives. func_id and jsobj are shared by all
 * listeners, so func_id must be set before do_svr_action is called.
 */
package com.bravivex.actif;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.bravivex.lib.MyScrollView;
import com.bravivex.lib.genericScroller;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignageProfile extends genericScroller
{	
	//activity-specific
	public String site="apps";
	/**
	 * Must be set non-empty before the first load; firstload_cond returns false while it is empty.
	 */
	public String venueid="";
	
	public View SettingLayer=null;
	public static final int QUICKSETTING=3;
	/**
	 * InsertSettingLayer resets this to false each time it builds the screen.
	 */
	public boolean waktu_solat=false;
	
	/**
	 * Settings object from the last command 112 reply; InsertSettingLayer reads it, and the
	 * scroll-text listener writes scroll_text into it for getUrl to send.
	 */
	private JSONObject jsobj=null;
	/**
	 * Setting that the pending command 113 is about: 1 enable_solat_time, 2 format_12, 3 am_pm, 4
	 * monitor_on_off, 5 scroll text, 6 one prayer row's parameters.
	 */
	private int func_id=0;
	/**
	 * Rows built by load_params, one for each solat_param_N key in the settings; a row stays null
	 * when its key is absent.
	 */
	private View Fajr_layer=null;
	private View Zohor_layer=null;
	private View Asar_layer=null;
	private View Maghrib_layer=null;
	private View Isyak_layer=null;
	private View Jumaat_layer=null;
	
	public SignageProfile(Context context, View fragment, String ownerid, String serverurl,boolean trial) {
		super(context,fragment,(MyScrollView)fragment.findViewById(R.id.fragment_scroll_id),(LinearLayout)fragment.findViewById(R.id.big_frame),ownerid,serverurl);
		// Command 112 is the settings fetch handled by getUrl, InsertItems and onPostAction below.
		init_cmd=112;
	}

	@Override
	protected boolean firstload_cond() { //activity-specific
		// Stays false until location and venueid both exist and no load has already run or is
		// running.
		return (!bfirst_loaded && !bloading && mCurrentLocation!=null && venueid.length()>0);
	}

	@Override
	protected String getUrl(int cmd, View obj)
	{
		String svr=null;
		switch(cmd)
		{
			// Settings fetch; it reads mCurrentLocation, which firstload_cond requires to be set
			// for the first load.
			case 112:
				svr= nearby_svr+site+"/sc_functions.php";
				querystr="function_id="+String.valueOf(112)+"&userid="+userid+"&venueid="+venueid+"&mode="+String.valueOf(mode)+"&id="+String.valueOf(id_2)+"&lat="+String.valueOf(mCurrentLocation.getLatitude())+"&lng="+String.valueOf(mCurrentLocation.getLongitude());
				Log.d("SC",querystr);
				break;
			case 113:
			{
				svr= nearby_svr+site+"/sc_functions.php";
				// Update request; func_id picks which extra parameter is appended below, and obj
				// must be the view the listener passed in.
				querystr="function_id="+String.valueOf(113)+"&userid="+userid+"&venueid="+venueid+"&func_id="+String.valueOf(func_id)+"&id="+String.valueOf(id_2)+"&lat="+String.valueOf(mCurrentLocation.getLatitude())+"&lng="+String.valueOf(mCurrentLocation.getLongitude());
				Switch enable=null;
				switch(func_id){
				// Cases 1 to 4 send only the switch state, as enabled=1 or enabled=0.
				case 1://solat time
					enable=(Switch)obj;
					if (enable.isChecked())
						querystr+="&enabled=1";
					else
						querystr+="&enabled=0";
					break;
				case 2:
				case 3:
				case 4:
					enable=(Switch)obj;
					if (enable.isChecked())
						querystr+="&enabled=1";
					else
						querystr+="&enabled=0";
					break;
				// Sends the text the scroll-text listener has just put into jsobj, URL-encoded so
				// spaces and symbols survive the query string; if the key is missing, nothing is
				// appended.
				case 5:
				{
					try {
						String s=jsobj.getString("scroll_text");
						try {
							s=URLEncoder.encode(s,"UTF-8");
							querystr+="&scroll_text="+s;
						} catch (UnsupportedEncodingException e) {
						}
					} catch (JSONException e) {
					}
					break;
				}
				case 6:
				{
					// The switch's tag is its row view, and the row's tag is its param_id, both
					// set in load_params; each seek bar's tag is its SolatParam.
					View ll=(View)obj.getTag();//switch parent view
					int param_id=(Integer)ll.getTag();
					SeekBar s=(SeekBar)ll.findViewById(R.id.seekBar1);//bf soalt
					SolatParam p=(SolatParam)s.getTag();
					int s1=p.Value;
					s=(SeekBar)ll.findViewById(R.id.seekBar2);//iqamah
					p=(SolatParam)s.getTag();
					int s2=p.Value;
					s=(SeekBar)ll.findViewById(R.id.seekBar3);//waktu solat
					p=(SolatParam)s.getTag();
					int s3=p.Value;
					// Uses the same hyphen format that load_params parses, e.g. 120-600-900; URL
					// encoding leaves digits and hyphens unchanged, so the Zohor row appends
					// &solat_param=120-600-900&param_id=2.
					String solat_param=String.format("%d-%d-%d",s1, s2, s3);
					try {
						solat_param=URLEncoder.encode(solat_param,"UTF-8");
						querystr+="&solat_param="+solat_param+"&param_id="+String.valueOf(param_id);
					} catch (UnsupportedEncodingException e) {
					}
					break;
				}
				}
			Log.d("SC",querystr);
			break;
			}
		}//switch
		// Stays null for any cmd other than 112 and 113.
		return svr;
	}
	
	@Override
	public View InsertTitle()
	{
		View v= super.InsertTitle();
		return v;
	}
	
	@Override
	protected void InsertItems(int cmd, View view, JSONArray jsarray, int index)
	{
		Switch enable=null;
		switch(cmd)
		{
			case 39:
				break;
			case 112:
			{
				try {
					// Only the first element is kept; a missing or malformed element leaves jsobj
					// as it was.
					jsobj = jsarray.getJSONObject(0);
				} catch (JSONException e) {
				}

				break;
			}
			case 113:
			{
				try {
					JSONObject v=jsarray.getJSONObject(0);
					// The func_id echoed in the reply, not the field, picks the branch.
					switch(v.getInt("func_id")){
					case 1:
						enable=(Switch)view;
						enable.setEnabled(true);
						// solat_time in the reply decides whether the detailed prayer settings are
						// visible.
						if (v.getInt("solat_time")==0){
							SettingLayer.findViewById(R.id.waktu_solat_setting_layer).setVisibility(View.GONE);
						}else{
							SettingLayer.findViewById(R.id.waktu_solat_setting_layer).setVisibility(View.VISIBLE);
						}
						break;
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
						enable=(Switch)view;
						enable.setEnabled(true);
						// Only 5 and 6 show a confirmation; 5 also unchecks the scroll-text
						// switch.
						if (v.getInt("func_id")==5){
							enable.setChecked(false);
							showMsg("saved!");
						}
						if (v.getInt("func_id")==6){
							showMsg("saved!");
						}
					default:
						break;
					}
				} catch (JSONException e) {
				}

				break;
			}
			default:
				super.InsertItems(cmd, view, jsarray, index);
		}

	}

	@Override
	protected View InsertLayer(int cmd, final JSONObject jsobj)
	{

		return null;
	}
	/**
	 * Requires jsobj from a command 112 reply. Inflates signage_options, sets each switch from
	 * jsobj, attaches the listeners and appends a row for each prayer.
	 */
	protected View InsertSettingLayer()
	{
		LayoutInflater inflater =
				(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layer=inflater.inflate(R.layout.signage_options, null);
		// Set to false just before the check, so the else branch runs and activate_layer is
		// hidden.
		waktu_solat=false;
		Log.d("SC","Solat time=false");
		
		layer.findViewById(R.id.solat_time_setting_layer).setVisibility(View.GONE);
		if (waktu_solat){
			layer.findViewById(R.id.first_layer).setVisibility(View.GONE);
		}else{
			layer.findViewById(R.id.activate_layer).setVisibility(View.GONE);
		}
		
		//read and set initial values
		PreferenceManager.getDefaultSharedPreferences(context);
		boolean solatime=false;
		boolean hr24=false;
		boolean ampm=false;
		boolean monitor=false;
		// The four flags are read only when solat_time exists; if a later key is missing, the
		// JSONException stops the reads and leaves that flag and the ones after it false.
		if (jsobj.has("solat_time")){
			try {
				if (jsobj.getInt("solat_time")==1)
					solatime=true;
				if (jsobj.getInt("hour_format")==1)
					hr24=true;
				if (jsobj.getInt("am_pm")==1)
					ampm=true;
				if (jsobj.getInt("monitor_on_off")==1)
					monitor=true;
			} catch (JSONException e) {
			}
		}
		Switch enable_a=(Switch)layer.findViewById(R.id.enable_solat_time);
		enable_a.setChecked(solatime);
		// With prayer time off, its detail layer starts hidden; the reply to command 113 shows or
		// hides it later.
		if (!solatime){
			layer.findViewById(R.id.waktu_solat_setting_layer).setVisibility(View.GONE);
		}
		enable_a.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView,
		            boolean isChecked) {
		    	Switch b=(Switch)layer.findViewById(R.id.enable_solat_time);
		    	func_id=1;
		    	// The switch stays disabled until InsertItems re-enables it on the reply, so the
		    	// user cannot flip it while the request is pending.
		    	do_svr_action(113, b, null,false);
		    	b.setEnabled(false);
		    }
		});	
		
		Switch scrollText=(Switch)layer.findViewById(R.id.scroll_text_set);
		// Starts unchecked whatever the settings say; the stored text, if any, fills the EditText.
		scrollText.setChecked(false);
		try {
			EditText et=(EditText)layer.findViewById(R.id.scroll_text);
			String s=jsobj.getString("scroll_text");
			et.setText(s);
		} catch (JSONException e) {
		}
		scrollText.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {//ScrollText
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				Switch b=(Switch)layer.findViewById(R.id.scroll_text_set);
				b.setEnabled(false);
				func_id=5;
				try {
					// jsobj2 refers to the same object as jsobj, so the put updates jsobj, which
					// getUrl case 5 then reads.
					JSONObject jsobj2=jsobj;
					EditText et=(EditText)layer.findViewById(R.id.scroll_text);
					jsobj2.put("scroll_text", et.getText().toString());
					do_svr_action(113, b, null,false);
				} catch (JSONException e) {
				}
			}
		});	
		
		Switch format=(Switch)layer.findViewById(R.id.format_12);
		// format_12 is checked from hour_format.
		format.setChecked(hr24);
		format.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				Switch b=(Switch)layer.findViewById(R.id.format_12);
				b.setEnabled(false);
				func_id=2;
				do_svr_action(113, b, null,false);
			}
		});	
		
		format=(Switch)layer.findViewById(R.id.am_pm);
		format.setChecked(ampm);
		format.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				Switch b=(Switch)layer.findViewById(R.id.am_pm);
				b.setEnabled(false);
				func_id=3;
				do_svr_action(113, b, null,false);
			}
		});	
		
		Switch enable_solat_time=(Switch)layer.findViewById(R.id.solat_time_setting);
		// Local only: shows or hides the per-prayer rows without contacting the server.
		enable_solat_time.setChecked(false);
		enable_solat_time.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked)
					layer.findViewById(R.id.solat_time_setting_layer).setVisibility(View.VISIBLE);
				else
					layer.findViewById(R.id.solat_time_setting_layer).setVisibility(View.GONE);
			}
		});	
		
		Switch monitor_on_off=(Switch)layer.findViewById(R.id.monitor_on_off);
		monitor_on_off.setChecked(monitor);
		monitor_on_off.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				Switch b=(Switch)layer.findViewById(R.id.monitor_on_off);
				b.setEnabled(false);
				func_id=4;
				do_svr_action(113, b, null,false);
			}
		});	
		try {
			
			// Rows are added in order 1 to 6, one for each key present; a JSONException from
			// getString skips the remaining rows.
			LinearLayout ll=(LinearLayout)layer.findViewById(R.id.solat_time_setting_layer);

			if (jsobj.has("solat_param_1"))
				ll.addView(Fajr_layer=load_params(1,inflater,"Subuh",jsobj.getString("solat_param_1")));
			if (jsobj.has("solat_param_2"))
				ll.addView(Zohor_layer=load_params(2,inflater,"Zohor",jsobj.getString("solat_param_2")));
			if (jsobj.has("solat_param_3"))
				ll.addView(Asar_layer=load_params(3,inflater,"Asar",jsobj.getString("solat_param_3")));
			if (jsobj.has("solat_param_4"))
				ll.addView(Maghrib_layer=load_params(4,inflater,"Maghrib",jsobj.getString("solat_param_4")));
			if (jsobj.has("solat_param_5"))
				ll.addView(Isyak_layer=load_params(5,inflater,"Isyak",jsobj.getString("solat_param_5")));
			if (jsobj.has("solat_param_6"))
				ll.addView(Jumaat_layer=load_params(6,inflater,"Jumaat",jsobj.getString("solat_param_6")));
			
		} catch (JSONException e) {
		}

		
		return layer;
	}

	/**
	 * Builds one prayer row from a hyphen-separated string of seconds (before prayer, iqamah,
	 * prayer time), e.g. 120-600-900; missing tokens default to 30, 600 and 600. A non-numeric
	 * token makes Integer.valueOf throw NumberFormatException, which leaves this method.
	 */
	View load_params(int param_id,final LayoutInflater inflater,String solat_type,String params)
	{
		final View layer=inflater.inflate(R.layout.solat_type_layout, null);
		Switch enb=(Switch)layer.findViewById(R.id.update_params);
		enb.setChecked(false);
		
		// These tags link the switch to its row and the row to its param_id; getUrl case 6 follows
		// them back.
		layer.setTag(Integer.valueOf(param_id));//keep info
		enb.setTag(layer);//save parent layer
		
		enb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				View ll=(View)buttonView.getTag();//switch parent view
				Switch b=(Switch)ll.findViewById(R.id.update_params);
				// Unchecking saves, sending command 113 with func_id 6 and hiding the bars;
				// checking only shows the bars for editing.
				if (!isChecked){
					b.setEnabled(false);
					func_id=6;
					do_svr_action(113, b, null,false);
					((SeekBar)ll.findViewById(R.id.seekBar1)).setVisibility(View.GONE);
					((SeekBar)ll.findViewById(R.id.seekBar2)).setVisibility(View.GONE);
					((SeekBar)ll.findViewById(R.id.seekBar3)).setVisibility(View.GONE);
				}else{
					((SeekBar)ll.findViewById(R.id.seekBar1)).setVisibility(View.VISIBLE);
					((SeekBar)ll.findViewById(R.id.seekBar2)).setVisibility(View.VISIBLE);
					((SeekBar)ll.findViewById(R.id.seekBar3)).setVisibility(View.VISIBLE);
				}
			}
		});	
		
		StringTokenizer token = new StringTokenizer(params, "-");
		int bf_solat,iqamah,solat_time;
		{
			bf_solat=token.hasMoreTokens()?Integer.valueOf(token.nextToken()):30;
		
			((TextView)layer.findViewById(R.id.before_solat)).setText(String.valueOf(bf_solat)+" sec");
			//bf_solat
			SeekBar bar1=(SeekBar)layer.findViewById(R.id.seekBar1);
			bar1.setVisibility(View.GONE);
			// The bar holds value minus Min: the range 30 to 600 gives max 570, and 120 sec sits
			// at progress 90; onProgressChanged adds Min back.
			SolatParam param=new SolatParam(30,600,bf_solat);
			bar1.setMax(param.Max-param.Min);
			// If the stored value lies outside the range, SeekBar clamps the progress, but Value
			// keeps the stored number until the bar moves.
			bar1.setProgress(param.Value-param.Min);
			param.view=layer;			
			bar1.setTag(param);
			param.Label=(TextView)layer.findViewById(R.id.before_solat);
			bar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{ public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{ SolatParam param=(SolatParam)seekBar.getTag();param.Value=progress+param.Min;}
				public void onStartTrackingTouch(SeekBar seekBar){}
				// Value follows every change, but the label updates only when the drag ends.
				public void onStopTrackingTouch(SeekBar seekBar)
				{ SolatParam param=(SolatParam)seekBar.getTag();
				param.Label.setText(String.valueOf(param.Value)+" sec");
				}
			});

		}
		{
			iqamah=token.hasMoreTokens()?Integer.valueOf(token.nextToken()):10*60;
			((TextView)layer.findViewById(R.id.iqamah)).setText(String.valueOf(iqamah)+" sec");
			//iqamah
			SeekBar bar2=(SeekBar)layer.findViewById(R.id.seekBar2);
			bar2.setVisibility(View.GONE);
			SolatParam param;
			// Jumaat allows iqamah up to 4200 sec and other prayers up to 1200; both start at 300.
			if (solat_type.equals("Jumaat"))
				param=new SolatParam(300,4200,iqamah);
			else
				param=new SolatParam(300,1200,iqamah);
			bar2.setMax(param.Max-param.Min);
			bar2.setProgress(param.Value-param.Min);
			param.Label=(TextView)layer.findViewById(R.id.iqamah);
			param.view=layer;
			bar2.setTag(param);
			
			bar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{ public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{ SolatParam param=(SolatParam)seekBar.getTag();param.Value=progress+param.Min;}
				public void onStartTrackingTouch(SeekBar seekBar){}
				public void onStopTrackingTouch(SeekBar seekBar)
				{ SolatParam param=(SolatParam)seekBar.getTag();
				param.Label.setText(String.valueOf(param.Value)+" sec");
				}
			});		
		}
		{
			solat_time=token.hasMoreTokens()?Integer.valueOf(token.nextToken()):10*60;
			((TextView)layer.findViewById(R.id.solat_time)).setText(String.valueOf(solat_time)+" sec");
			SeekBar bar3=(SeekBar)layer.findViewById(R.id.seekBar3);
			bar3.setVisibility(View.GONE);
			SolatParam param;
			// Subuh allows 600 to 1800 sec and the other prayers 600 to 1350.
			if (solat_type.equals("Subuh"))
				param=new SolatParam(10*60,30*60,solat_time);
			else
				param=new SolatParam(10*60,1350,solat_time);
			param.Label=(TextView)layer.findViewById(R.id.solat_time);
			bar3.setMax(param.Max-param.Min);
			bar3.setProgress(param.Value-param.Min);
			param.view=layer;
			bar3.setTag(param);
			bar3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{ public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{ SolatParam param=(SolatParam)seekBar.getTag();param.Value=progress+param.Min;}
				public void onStartTrackingTouch(SeekBar seekBar){}
				public void onStopTrackingTouch(SeekBar seekBar)
				{ SolatParam param=(SolatParam)seekBar.getTag();
				param.Label.setText(String.valueOf(param.Value)+" sec");
				}
			});		
		}
		
		((TextView)layer.findViewById(R.id.solat_type)).setText(solat_type);
		
		return layer;
	}
	/**
	 * For command 38 with an id in the reply, stores the id in id_2 for later queries and returns
	 * true when mode is 0 or 1; e.g. mode 0 with err false gives true. Every other case returns
	 * err unchanged.
	 */
	@Override
	protected boolean onPreprocess(int cmd, View view, JSONObject obj, boolean err)
	{
		Log.d("SC","onPreprocess cmd="+String.valueOf(cmd));
		boolean ret=err;
		switch(cmd){
			case(38):
			{
				try {
					if (obj.has("id")){
						id_2=obj.getInt("id");
						if (mode==0 && !ret)
							ret=true;
						if (mode==1 && !ret)
							ret=true;
					}
				} catch (JSONException e) {
				}
			}
		}
		Log.d("SC","onPreprocess done cmd="+String.valueOf(cmd));
		
		return ret;
	}
	@Override
	protected void onPostAction(int cmd,View view, boolean err)
	{
		switch(cmd){	
			// After the settings reply, the screen is built and added to rl; this needs the jsobj
			// that InsertItems stored.
			case(112):
				SettingLayer=InsertSettingLayer();
				rl.addView(SettingLayer);
				break;
			case 113:
					break;
		}
		// Runs for every command: clears last_index and hides the header progress bar before
		// handing on to the superclass.
		last_index=-1;
		View v=TitleView.findViewById(R.id.pbHeaderProgress);
			v.setVisibility(View.GONE);
		super.onPostAction(cmd, view, err);		
	}
}
