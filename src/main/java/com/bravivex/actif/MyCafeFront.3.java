package com.bravivex.actif;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import com.bravivex.lib.baseScroller;
import com.ixremex.lib.ManageUserActivity;
import com.ixremex.lib.PromotionActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCafeFront extends baseScroller
{
	public View notify_settings;

	private int temp_display_style;
	
	public String venueid="";
	public boolean update_table= false;
	private int id= 0;
	public LinearLayout hrl3 = null;
	public int viewWidth= 100;

	public int display_style= 3;
	private boolean ImsakEnabled= true;
	public int tag=0;
	private int my_user_member_status= 0;

	protected void set_prenotification(View v,String azan_id,boolean def,int mins) {		//def= enable/disable by default
		
		SharedPreferences sharedPrefs= PreferenceManager.getDefaultSharedPreferences(context);
		boolean b= sharedPrefs.getBoolean("EnablePre" + azan_id + "AzanNotify", def);

		Switch sb= (Switch)v.findViewById(R.id.pre_notify);

		TextView tv= (TextView)v.findViewById(R.id.notify_id);
		tv.setText(azan_id);
		
		sb.setChecked(b);
			
		try {
			JSONObject o= new JSONObject();			
			o.put("azan", azan_id);
			sb.setTag(o);
	        sb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	            @Override
	            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {

	            	JSONObject o = (JSONObject)buttonView.getTag();

	            	SharedPreferences sharedPrefs= PreferenceManager.getDefaultSharedPreferences(context);

	            	SharedPreferences.Editor editor= sharedPrefs.edit();
	            	editor.putBoolean("EnablePre" + o.optString("azan") + "AzanNotify", isChecked);
	            	editor.commit();

	            }
	        }); 		

		} catch (JSONException e1) {

		}
		
		b= sharedPrefs.getBoolean("Enable" + azan_id + "AzanNotify", def);

		sb= (Switch)v.findViewById(R.id.notify);
		sb.setChecked(b);

		try {
			JSONObject o= new JSONObject();
			o.put("azan", azan_id);
			sb.setTag(o);
	        sb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	            @Override
	            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {

	            	JSONObject o = (JSONObject)buttonView.getTag();

	            	SharedPreferences sharedPrefs= PreferenceManager.getDefaultSharedPreferences(context);

	            	SharedPreferences.Editor editor= sharedPrefs.edit();
	            	editor.putBoolean("Enable" + o.optString("azan") + "AzanNotify", isChecked);
	            	editor.commit();

	            }
	        }); 		

		} catch (JSONException e1) {
			
		}

		int last_min= Integer.valueOf(sharedPrefs.getString("Pre" + azan_id + "Duration", "10"));
		
		SeekBar wpSeekBar= (SeekBar)v.findViewById(R.id.seekBar2);
		wpSeekBar.setProgress(last_min);
		
		tv= (TextView)v.findViewById(R.id.notify_id);
		tv.setText(azan_id + " (" + String.valueOf(last_min) + ")");
		
		wpSeekBar.setMax(mins);
		wpSeekBar.setTag(v);
		
		try {

			JSONObject o= new JSONObject();
			o.put("azan", azan_id);
			v.setTag(o);
						
			wpSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
	
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
	
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
					
					if (progress<1) seekBar.setProgress(1);
					if (progress<1) progress=1;
					
					View v= (View)seekBar.getTag();					
					JSONObject o = (JSONObject)v.getTag();					
					
					TextView tv= (TextView)v.findViewById(R.id.notify_id);
					tv.setText(o.optString("azan") + " (" + String.valueOf(progress) + ")");					
					
	            	SharedPreferences sharedPrefs= PreferenceManager.getDefaultSharedPreferences(context);
	            	
	            	SharedPreferences.Editor editor= sharedPrefs.edit();
	            	editor.putString("Pre" + o.optString("azan") + "Duration", String.valueOf(progress));
	            	editor.commit();

				}
			});	
			
		}catch(JSONException e) {
		}			
		
	}	
	
	protected void QuickSetting() {

		temp_display_style= display_style;
		display_style= 0;
		
        AlertDialog.Builder diaBox = new AlertDialog.Builder(context);
        diaBox.setTitle("Quick Settings");
                
        SharedPreferences sharedPrefs= PreferenceManager.getDefaultSharedPreferences(context);        
        
        LayoutInflater infalInflater= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        notify_settings= infalInflater.inflate(R.layout.notify_settings, null);

        boolean b1= sharedPrefs.getBoolean("AZANNOTIFY", true);
        Switch sb1= (Switch)notify_settings.findViewById(R.id.audio_notification); 
        sb1.setChecked(b1);
        sb1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
            	SharedPreferences sharedPrefs= PreferenceManager.getDefaultSharedPreferences(context);
            	SharedPreferences.Editor editor= sharedPrefs.edit();
            	editor.putBoolean("AZANNOTIFY", isChecked);
            	editor.commit();
            }
        });         

        LinearLayout ll= (LinearLayout)notify_settings.findViewById(R.id.notify_list);
        
        LayoutInflater inflater= infalInflater;

		View v1= inflater.inflate(R.layout.audio_notify_layout, null);				
		
		View v_pre= v1.findViewById(R.id.pre_notify);
		v_pre.setVisibility(View.GONE);		
							
		int last_min= Integer.valueOf(sharedPrefs.getString("TAHAJUDTIME3", "45"));
		
		SeekBar wpSeekBar= (SeekBar)v1.findViewById(R.id.seekBar2);
		wpSeekBar.setProgress(last_min);
		
		TextView tv= (TextView)v1.findViewById(R.id.notify_id);
		tv.setText("Tahajjud (" + String.valueOf(last_min) + ")");
		
		wpSeekBar.setMax(120);
		wpSeekBar.setTag(v1);
		wpSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				
				if (progress<25) seekBar.setProgress(25);
				if (progress<25) progress=25;
				
				View v= (View)seekBar.getTag();					
				
				TextView tv= (TextView)v.findViewById(R.id.notify_id);
				tv.setText("Tahajjud" + " (" + String.valueOf(progress) + ")");					
				
            	SharedPreferences sharedPrefs= PreferenceManager.getDefaultSharedPreferences(context);
            	
            	SharedPreferences.Editor editor= sharedPrefs.edit();
            	editor.putString("TAHAJUDTIME3", String.valueOf(progress));
            	editor.commit();

			}
		});		
        
        Switch sb= (Switch)v1.findViewById(R.id.notify);
        
        boolean b= sharedPrefs.getBoolean("Enable" + "Tahajjud" + "AzanNotify", true);
        sb.setChecked(b);
        sb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {                	
            	SharedPreferences sharedPrefs= PreferenceManager.getDefaultSharedPreferences(context);
            	SharedPreferences.Editor editor= sharedPrefs.edit();
            	editor.putBoolean("EnableTahajjudAzanNotify", isChecked);
            	editor.commit();
            }
        });		                                    

        ll.addView(v1);

        v1= inflater.inflate(R.layout.audio_notify_layout, null);
		
		v_pre= v1.findViewById(R.id.pre_notify);
		v_pre.setVisibility(View.GONE);		
		
		last_min= Integer.valueOf(sharedPrefs.getString("TAHAJUDTIME2", "60"));
		
		wpSeekBar= (SeekBar)v1.findViewById(R.id.seekBar2);
		wpSeekBar.setProgress(last_min);
		
		tv= (TextView)v1.findViewById(R.id.notify_id);
		tv.setText("Sahur (" + String.valueOf(last_min) + ")");
		
		wpSeekBar.setMax(90);
		wpSeekBar.setTag(v1);
		wpSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				
				if (progress<25) seekBar.setProgress(25);
				if (progress<25) progress=25;
				
				View v= (View)seekBar.getTag();					
				
				TextView tv= (TextView)v.findViewById(R.id.notify_id);
				tv.setText("Sahur" + " (" + String.valueOf(progress) + ")");					
				
            	SharedPreferences sharedPrefs= PreferenceManager.getDefaultSharedPreferences(context);
            	
            	SharedPreferences.Editor editor= sharedPrefs.edit();
            	editor.putString("TAHAJUDTIME2", String.valueOf(progress));
            	editor.commit();

			}
		});
		        
		sb= (Switch)v1.findViewById(R.id.notify);		        
        b= sharedPrefs.getBoolean("Enable" + "Sahur" + "AzanNotify", true);
        sb.setChecked(b);
        sb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {                	
            	SharedPreferences sharedPrefs= PreferenceManager.getDefaultSharedPreferences(context);
            	SharedPreferences.Editor editor= sharedPrefs.edit();
            	editor.putBoolean("EnableSahurAzanNotify", isChecked);
            	editor.commit();
            }
        });                                                 

        ll.addView(v1);
        
        v1= infalInflater.inflate(R.layout.audio_single_notify, null);
        sb= (Switch)v1.findViewById(R.id.notify);
        	        
        sb.setText("Sahur - Follow Hijri Calendar");
        b= sharedPrefs.getBoolean("bEnableMondayAndThursdayOnly", true);
        sb.setChecked(b);
        
        sb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {                	
            	SharedPreferences sharedPrefs= PreferenceManager.getDefaultSharedPreferences(context);
            	SharedPreferences.Editor editor= sharedPrefs.edit();
            	editor.putBoolean("bEnableMondayAndThursdayOnly", isChecked);
            	editor.commit();
            }
        });             
        
		ll.addView(v1);

		if (ImsakEnabled) {
		
		v1= inflater.inflate(R.layout.audio_notify_layout, null);				
		
		v_pre= v1.findViewById(R.id.pre_notify);
		v_pre.setVisibility(View.GONE);		
							
		last_min= Integer.valueOf(sharedPrefs.getString("PreImsakDuration", "10"));
		
		wpSeekBar= (SeekBar)v1.findViewById(R.id.seekBar2);
		wpSeekBar.setProgress(last_min);
		
		tv= (TextView)v1.findViewById(R.id.notify_id);
		tv.setText("Imsak (" + String.valueOf(last_min) + ")");
		
		wpSeekBar.setMax(30);
		wpSeekBar.setTag(v1);
		wpSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				
				if (progress<1) seekBar.setProgress(1);
				if (progress<1) progress=1;
				
				View v= (View)seekBar.getTag();					
				
				TextView tv= (TextView)v.findViewById(R.id.notify_id);
				tv.setText("Imsak" + " (" + String.valueOf(progress) + ")");					
				
            	SharedPreferences sharedPrefs= PreferenceManager.getDefaultSharedPreferences(context);
            	
            	SharedPreferences.Editor editor= sharedPrefs.edit();
            	editor.putString("PreImsakDuration", String.valueOf(progress));
            	editor.commit();

			}
		});	
		
        sb= (Switch)v1.findViewById(R.id.notify);
        
        b= sharedPrefs.getBoolean("Enable" + "PreImsak" + "AzanNotify", false);
        sb.setChecked(b);
        sb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {                	
            	SharedPreferences sharedPrefs= PreferenceManager.getDefaultSharedPreferences(context);
            	SharedPreferences.Editor editor= sharedPrefs.edit();
            	editor.putBoolean("EnablePreImsakAzanNotify", isChecked);
            	editor.commit();
            }
        });                                    
		        
		ll.addView(v1);
		
		}
				
		v1= inflater.inflate(R.layout.audio_notify_layout, null);				
		
		v_pre= v1.findViewById(R.id.pre_notify);

		if (ImsakEnabled) set_prenotification(v1, "Subuh", true, 9);
		else set_prenotification(v1, "Subuh", true, 30);
		
		ll.addView(v1);		
		
		//Syuruk
		v1= infalInflater.inflate(R.layout.audio_single_notify, null);

		set_notification(v1, "Syuruk", true);
				
		ll.addView(v1);
		//end of Syuruk
		
		//Dhuha
		v1= infalInflater.inflate(R.layout.audio_single_notify, null);

		set_notification(v1, "Dhuha", true);
				
		ll.addView(v1);

		//end of Dhuha
		
		v1= inflater.inflate(R.layout.audio_notify_layout, null);				
					
		tv= (TextView)v1.findViewById(R.id.notify_id);
		tv.setText("Jummuah");

		v_pre= v1.findViewById(R.id.pre_notify);
				
		sb= (Switch)v_pre; 
		
		b= sharedPrefs.getBoolean("prefDisableNotificationFriday", false);				
		sb.setChecked(!b);
		sb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
            	SharedPreferences sharedPrefs= PreferenceManager.getDefaultSharedPreferences(context);
            	SharedPreferences.Editor editor= sharedPrefs.edit();
            	editor.putBoolean("prefDisableNotificationFriday", !isChecked);
            	editor.commit();
            }
        });
				        				
		last_min= Integer.valueOf(sharedPrefs.getString("PreJumaatDuration", "10"));
		
		wpSeekBar= (SeekBar)v1.findViewById(R.id.seekBar2);
		wpSeekBar.setProgress(last_min);
		
		tv= (TextView)v1.findViewById(R.id.notify_id);
		tv.setText("Jummuah (" + String.valueOf(last_min) + ")");
		
		wpSeekBar.setMax(60);
		wpSeekBar.setTag(v1);
		wpSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				
				if (progress<1) seekBar.setProgress(1);
				if (progress<1) progress=1;
				
				View v= (View)seekBar.getTag();					
				
				TextView tv= (TextView)v.findViewById(R.id.notify_id);
				tv.setText("Jummuah" + " (" + String.valueOf(progress) + ")");					
				
            	SharedPreferences sharedPrefs= PreferenceManager.getDefaultSharedPreferences(context);
            	
            	SharedPreferences.Editor editor= sharedPrefs.edit();
            	editor.putString("PreJumaatDuration", String.valueOf(progress));
            	editor.commit();

			}
		});		
        
        sb= (Switch)v1.findViewById(R.id.notify);
        				
		b= sharedPrefs.getBoolean("prefDisableAzanFriday", false);				
		sb.setChecked(!b);
		sb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
            	SharedPreferences sharedPrefs= PreferenceManager.getDefaultSharedPreferences(context);
            	
            	SharedPreferences.Editor editor= sharedPrefs.edit();
            	editor.putBoolean("prefDisableAzanFriday", !isChecked);
            	editor.commit();

            }
        });
                                        
        ll.addView(v1);
                										
		v1= inflater.inflate(R.layout.audio_notify_layout, null);								
		set_prenotification(v1, "Zohor", true, 30);			
		ll.addView(v1);
			
		v1= inflater.inflate(R.layout.audio_notify_layout, null);								
		set_prenotification(v1, "Asar", true, 30);			
		ll.addView(v1);		

		v1= inflater.inflate(R.layout.audio_notify_layout, null);								
		set_prenotification(v1, "Maghrib", true, 30);			
		ll.addView(v1);	
		
		v1= inflater.inflate(R.layout.audio_notify_layout, null);								
		set_prenotification(v1, "Isyak", true, 30);			
		ll.addView(v1);	
						
		diaBox.setView(notify_settings);
		notify_settings.setBackgroundDrawable(new ColorDrawable(0x00000000));  

        AlertDialog myDialog = diaBox.create(); 

        myDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));        
        myDialog.getWindow().getAttributes().gravity= Gravity.LEFT | Gravity.TOP;
        
        myDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_BACK) {
                	arg0.dismiss();
                }
                return true;
            }
        });             
        
        myDialog.show();     
				
	}	
	
	private boolean hasGLES20() {
	    ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
	    ConfigurationInfo info = am.getDeviceConfigurationInfo();
	    return (info.reqGlEsVersion >= 0x20000);
	}
	
	protected View InsertClockView() {
		
	{
		
		LayoutInflater inflater= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (hrl3==null) {
			View hrlv= inflater.inflate(R.layout.horiz_view_venue, null);
			hrl3 = (LinearLayout)hrlv.findViewById(R.id.shapeLayout);
		}
		
		View av= inflater.inflate(R.layout.actif_venue, null);
						
		av.findViewById(R.id.package_id).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view1) {
				Intent myIntent = new Intent(context, PromotionActivity.class);

				myIntent.putExtra("userid",userid);
				myIntent.putExtra("module_id","package");
				myIntent.putExtra("venueid",venueid);

				context.startActivity(myIntent);
			}
		});

		av.findViewById(R.id.promotion_id).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view1) {
						Intent myIntent = new Intent(context, PromotionActivity.class);
		
						myIntent.putExtra("userid",userid);
						myIntent.putExtra("module_id","promote");
						myIntent.putExtra("venueid",venueid);
		
						context.startActivity(myIntent);
					}
		});

		av.findViewById(R.id.assigned_id).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view1) {
						if (my_user_member_status==2) {		//Venue Member Status
							Intent myIntent = new Intent(context, ManageUserActivity.class);
			
							myIntent.putExtra("userid",userid);
							myIntent.putExtra("APP_ID","actif");
							myIntent.putExtra("venueid",venueid);
			
							context.startActivity(myIntent);
						} else showMsg("Not Allowed!");
					}
		});
				
		av.setLayoutParams(new ViewGroup.LayoutParams(viewWidth*3,viewWidth*2));
		
		hrl3.addView(av);			
		
	}
				
		
		SharedPreferences sharedPrefs= PreferenceManager.getDefaultSharedPreferences(context);
		String pollname= sharedPrefs.getString("CITY", "");
		
		View v= null;
		
		return v;
				
	}	
	
	public static int getVisiblePercent(View v) {
		if (v.isShown()) {
			Rect r= new Rect();

			v.getGlobalVisibleRect(r);

			double sa= r.width()*r.height();
			double va= v.getWidth()*v.getHeight();

			return (int)(sa*100.0/va);
		}else {
			return -1;
		}
	}
	
	void startInit() {
		
		Log.d("start_init", "update_table:" + update_table);
		
		if (update_table) {

		if (rl != null)
			try {
				rl.removeAllViews();
			} catch (NullPointerException nep) {
			}			
		
		onClear();				
		
		mode= 0;
			
		TitleView= InsertTitle();

		mode= 0;
		rl.addView(TitleView, rl.getChildCount());
		
		BottomView= null;

		}
	}	
	
}
