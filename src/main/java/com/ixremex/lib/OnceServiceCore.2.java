package com.ixremex.lib;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import com.bravivex.lib.BaseService;
import com.bravivex.lib.FileAsync;
import com.bravivex.lib.BravivexApplication;

import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import org.json.JSONException;
import org.json.JSONObject;

public class OnceServiceCore extends BaseService {
	
	private boolean bCheckServer;
	private String venueid;
	private String atag;
	private long wait_check;
	private long time_to_check;
	private boolean reconnect;
	private long last_time_invoked;
	private boolean first_connect;
	private boolean queue_display_mode;
	private boolean doctor_listing;
	private boolean printer_display_mode;
	private long start_interval;
	private boolean mute_voice;
	private boolean disable_content;
	private boolean effective_disable_content;
	private boolean resync_event;
	private boolean refresh_pluggin_now;
	private String refresh_keyid;
	static PlugginManager plugginManager;

	protected ChkServer chkServer;
	protected long mLastTime2;
	protected long mLastTime;
	protected int total_event;
	private int tag;
	public ArrayList<MixedArray> call_list;
	public Map file_list;
	public final Lock _mutex;
	
	void do_load_calc_notify() {
				Cursor cursor = mOpenHelper.getReadableDB().rawQuery("Select id,meta_value,meta_key from meta_data where meta_id='solat_calc'",null);
				
				if ( cursor != null )
	    		{
	        		int code = 1;
	        		int count = cursor.getCount();
	        		if ( count > 0 )
	        		{
	        			cursor.moveToFirst();
	        			
	        			String text="";
	        			String key="";
	        			String rowId="";
	        			
	        			do {
	        				int index = cursor.getColumnIndex("meta_value");
	        				if ( index >= 0 )
	        				{
	        					text = cursor.getString( index );
	        				}
	        				index = cursor.getColumnIndex("id");
	        				if ( index >= 0 )
	        				{
	        					rowId = cursor.getString( index );
	        				}
		    				index = cursor.getColumnIndex("meta_key");
		    				if ( index >= 0 )
		    				{
		    					key = cursor.getString( index );
		    				}
		    				
		    				Log.d("solat_calc","id:"+rowId+" key:"+key+" val:"+text);
		    				if ( text.length() > 0 ) {
		    					 MixedArray obj = Pherialize.unserialize(text).toArray();
		    					 if(obj!=null) {
			    					 if ( obj.containsKey("id")) {
		   								mOpenHelper.save_meta_data("solat_calc",obj.getString("id"),text);
		   								CalcParam param = (CalcParam)file_list.get(obj.getString("id"));
		   								if ( param == null ) {
		   									
		   									if ( obj.containsKey("areacode")) {
		   										
		   										String area = obj.getString("areacode");
		   										
		   										if ( area != null && !area.substring(0, 3).equals("MY0") )
		   										{
		   				   	    					param = new CalcParam();
		   				   	    					param.id = obj.getString("id");
		   				   	    					param.ActiveWaktuStr = mOpenHelper.get_meta_data(param.id,"ActiveWaktuStr");
		   				   	    					param.ActivePreQuranWaktuStr = mOpenHelper.get_meta_data(param.id,"ActivePreQuranWaktuStr");
		   				   	    					param.ActivePreWaktuStr = mOpenHelper.get_meta_data(param.id,"ActivePreWaktuStr");
		   				   	    					param.ActiveLapseWaktuStr = mOpenHelper.get_meta_data(param.id,"ActiveLapseWaktuStr");
		   				   	    					param.ActiveSilenceLapseWaktuStr = mOpenHelper.get_meta_data(param.id,"ActiveSilenceLapseWaktuStr");
		   				   	    					
		   				   	    					param.areazone = area;
		   				   	    					param.lat = obj.getDouble("lat");
		   				   	    					param.lng = obj.getDouble("lng");
		   				   	    					
		   				   	    					param.countrycode = obj.getString("countrycode");
		   				   	    					if(param.countrycode==null)
		   				   	    						param.countrycode = "MY";
		   				   	    					
		   				   	    					// only MY, SG and BN parameters are kept; others are deleted below
		   				   	    					if ( param.countrycode.equals("MY") || param.countrycode.equals("SG") || param.countrycode.equals("BN") ) {
		   				   	    						code=1;
		   				   	    					}
		   				   	    					else
		   				   	    						code=0;
		   				   	    					
		   				   	    					param.gmt_offset = obj.getDouble("gmt_offset");
		   				   	    					if ( obj.containsKey("calc_method")) {
		   				   	    						param.calc_method = obj.getInt("calc_method");
		   				   	    					}
		   				   	    					else
		   				   	    						param.calc_method = 0;
		   				   	    					
		   				   	    					if ( obj.containsKey("subuh_offset")) {
			   				   	    						param.subuh_offset = obj.getInt("subuh_offset");
		   				   	    					}
		   				   	    					if ( obj.containsKey("syuruk_offset")) {
			   				   	    						param.syuruk_offset = obj.getInt("syuruk_offset");
		   				   	    					}
		   				   	    					
		   				   	    					if ( obj.containsKey("dhuha_offset")) {
			   				   	    						param.dhuha_offset = obj.getInt("dhuha_offset");
		   				   	    					}
		   				   	    					
		   				   	    					if ( obj.containsKey("zohor_offset")) {
			   				   	    						param.zohor_offset = obj.getInt("zohor_offset");
		   				   	    					}
		   				   	    					if ( obj.containsKey("asar_offset")) {
			   				   	    						param.asar_offset = obj.getInt("asar_offset");
		   				   	    					}
		   				   	    					if ( obj.containsKey("maghrib_offset")) {
			   				   	    						param.maghrib_offset = obj.getInt("maghrib_offset");
		   				   	    					}
		   				   	    					
		   				   	    					if ( obj.containsKey("isyak_offset")) {
			   				   	    						param.isyak_offset = obj.getInt("isyak_offset");
		   				   	    					}
		   				   	    					
		   				   	    					if ( obj.containsKey("juristic")) {
		   					   	    						param.juristic = obj.getDouble("juristic");
		   				   	    					}
		   				   	    					
		   				   	    					if ( obj.containsKey("area_desc")) {
		   				   	    						param.area_desc = obj.getString("area_desc");
		   				   	    					}
		   				   	    					
		   				   	    					if ( obj.containsKey("beta_topic")) {
		   				   	    						param.topic = obj.getString("beta_topic");
		   				   	    					}
		   				   	    					
		   				   	    					_mutex.lock();
		   				   	    					if ( code == 1 )
		   				   	    						file_list.put(obj.getString("id"), param);
		   				   	    					else
		   				   	    					{
		   				   	    						mOpenHelper.getWritableDB().execSQL("Delete from meta_data where id =?", new Object[] { rowId });
		   				   	    					}
		   				   	    					_mutex.unlock();
		   				   	    				}
		   								} 

		   							}
		   							}
		    					}
		    				}
	        				} while ( cursor.moveToNext() );
	        		}
	        		cursor.close();
	    		}
	}
	
	@Override
	public void TimerTick() {
			
		if ( !bCheckServer && System.currentTimeMillis() - mLastTime > start_interval && venueid.length() > 0 ) {
							Log.d(atag,"init: refresh: Time bCheckErver");
						mLastTime = System.currentTimeMillis();
						String result = mOpenHelper.get_meta_data("venue", "profile");
						if ( result.length() > 0 )
						{
							try {
									JSONObject returnedObj = new JSONObject(result);
									if(returnedObj.has("doctor_listing")) {
							        	if (returnedObj.optInt("doctor_listing")==1) {
							        		doctor_listing=true;
							        	}
							        	else
							        		doctor_listing=false;
									}
									else {
										doctor_listing=false;
									}
					        	
									if ( doctor_listing ) {
										plugginManager.addDoctorListPluggin(venueid);
									}
									else {
										plugginManager.removePluggin("doctor_list");
									}
					        	
					        	if(returnedObj.has("printer_display_mode")) {
						        	if (returnedObj.optInt("printer_display_mode")==1) {
						        		printer_display_mode=true;
						        	}
						        	else
						        		printer_display_mode=false;
								}
								else
									printer_display_mode=false;
					        	
					        	if(returnedObj.has("mute_voice")) {
						        	if (returnedObj.optInt("mute_voice")==1) {
						        		mute_voice=true;
						        	}
						        	else
						        		mute_voice=false;
								}
								else
									mute_voice=false;
					        	
					        	if(returnedObj.has("queue_display_mode")) {
						        	if (returnedObj.optInt("queue_display_mode")==1) {
						        		queue_display_mode=true;
						        	}
						        	else
						        		queue_display_mode=false;
								}
								else
									queue_display_mode=false;
					        	
					        	if(returnedObj.has("disable_content")) {
						        	if (returnedObj.optInt("disable_content")==1) {
						        		disable_content=true;
						        	}
						        	else
						        		disable_content=false;
								}
								else
									disable_content=false;
					        	
					        	if(returnedObj.has("queue_svr_ip")) {
					        		SignageApplication.serverIpAddress = returnedObj.optString("queue_svr_ip");
								}
					        	
					        	if(returnedObj.has("login_id")) {
					        		SignageApplication.TerminalID = returnedObj.optString("login_id");
					        		SignageApplication.UserID = returnedObj.optString("login_id");
					        		SignageApplication.DisplayID = returnedObj.optString("login_id");
								}
					        }
							catch (JSONException e) {
								
					        }
							
							
							Intent intent = new Intent("SERVICE_UPDATE");
							intent.putExtra("update_type",1);
							intent.putExtra("json", result);
							sendBroadcast(intent);
							
							if (!effective_disable_content) {
								chkServer.get_venue_profile(venueid);
								effective_disable_content = disable_content;
							}
							
							start_interval = 40*60*1000; // every 40 minutes
							
						}
						else {
							Log.d(atag,"init: effective_disable_content:"+effective_disable_content);
							if (!effective_disable_content) {
								Log.d(atag,"init: get_venue_profile");
								chkServer.get_venue_profile(venueid);
							}
							effective_disable_content = disable_content;
						}
						
						bCheckServer = true;
		}
		else if ( venueid.length() == 0 ) {
			Log.d(atag,"init: load venueid:");
			venueid = mOpenHelper.get_meta_data("signage", "venueid");
			if (venueid.length() > 0) {
				SignageApplication.set_venueid(venueid);
			}
		}
		
		if ( call_list.size() > 0 && !BravivexApplication.get_sound_playing() && queue_display_mode ) {
			  _mutex.lock();
			  
			  MixedArray obj = call_list.get(0);
			  if ( obj != null ) {
				  Log.d(atag,"timer: queue_num:"+obj.getArray(0).getInt("queue_num"));
				  BravivexApplication.set_sound_playing(true);
				  play_sound(obj.getArray(0).getString("terminal_label"),obj.getArray(0).getString("kaunter_name"), obj.getArray(0).getString("queue_num"),obj.getArray(0).getString("kaunter_id"),obj);
				  call_list.remove(0);
			  }
			  
			  _mutex.unlock();
			}
		  
		  if (  System.currentTimeMillis() - mLastTime > 1800000L ||  resync_event ) {
			  resync_event = false;
			  if ( !FileAsync.bloading && !chkServer.bloading && plugginManager.fileAsync.v.size() == 0 ) {
				  tag = 1;
					if ( !bCheckServer )
						start_interval = 10000;
					else {
						Log.d(atag,"timer: refresh: start get venue profile...");
						if (!effective_disable_content) 
							chkServer.get_venue_profile(venueid);
					}
			  }	  
			  mLastTime = System.currentTimeMillis();
		  }
	      
	    
	     long totalTimeInvoked = System.currentTimeMillis() - last_time_invoked;
	     
		  if ( System.currentTimeMillis() - mLastTime2 > 15*1000 || refresh_pluggin_now ) {
			  long diff2 = (System.currentTimeMillis()-plugginManager.last_sync)/1000;
			  
			  if ( SignageApplication.connected && !reconnect )
			    	reconnect = true;
			  
			if ( total_event > 0 ) {
				if ( !FileAsync.bloading && !chkServer.bloading && plugginManager.fileAsync.v.size() == 0 ) {
					total_event = 0;
					if (!effective_disable_content) 
						chkServer.sync_server(venueid);
				}
				
				  mLastTime = System.currentTimeMillis();
			  }
			else {
				
				 if ( !effective_disable_content ) 
				 {
					 if ( refresh_keyid.length() > 0  && refresh_pluggin_now  )
				    	{
							 plugginManager.last_sync = System.currentTimeMillis();
				            if ( plugginManager.query_done ){
				            	refresh_pluggin_now = false; 
				            	plugginManager.query_done=false;
				            	plugginManager.local_sync_only = false;
				            	plugginManager.firstSyncData(refresh_keyid,mUpdateHandler);
				            	refresh_keyid = "";
				            }
				    	}
					
				      if ( diff2 > 10*60 || refresh_pluggin_now  ) {
				    	    plugginManager.last_sync = System.currentTimeMillis();
				            if ( plugginManager.query_done ){
				            	refresh_pluggin_now = false; 
				            	plugginManager.query_done=false;
				            	plugginManager.local_sync_only = false;
				            	plugginManager.firstSyncData(mUpdateHandler);
				            }
				      }
				 }
				 else
				 {
					 if ( refresh_keyid.length() > 0  && refresh_pluggin_now  )
				    	{
							 plugginManager.last_sync = System.currentTimeMillis();
				            if ( plugginManager.query_done ){
				            	refresh_pluggin_now = false; 
				            	plugginManager.query_done=false;
				            	plugginManager.local_sync_only = false;
				            	plugginManager.firstSyncData(refresh_keyid,mUpdateHandler);
				            	refresh_keyid = "";
				            }
				    	}
					 
					 
					  if ( diff2 > 15*60 || refresh_pluggin_now  ) {
						    plugginManager.last_sync = System.currentTimeMillis();
						    Log.d(atag,"timer:refresh: plugin_sync: second: query_done:"+plugginManager.query_done);
				            if ( plugginManager.query_done ){
				            	refresh_pluggin_now = false; 
				            	plugginManager.query_done=false;
				            	plugginManager.local_sync_only = true;
				            	plugginManager.firstSyncData(mUpdateHandler);
				            }
				      }
				 }
			}
			
			mLastTime2 = System.currentTimeMillis();
		  }
		  
		
		
		if ( SignageApplication.auto_login && ( SignageApplication.get_enable_local_login() || queue_display_mode) ) {
			if ( !SignageApplication.connected ) {
				if ( totalTimeInvoked > 15000 ) {
					Log.d(atag,"timer:check_alive: listen socket invoked!:"+totalTimeInvoked/1000+"s total_event:"+total_event+" first_connect:"+first_connect+" fileAsync:"+FileAsync.bloading+" chkServer:"+chkServer.bloading+" v.Size:"+plugginManager.fileAsync.v.size()+" connect:"+SignageApplication.connected+" check_alive:"+SignageApplication.check_alive );
					if ( !first_connect ) {
						first_connect = true;
						last_time_invoked =  System.currentTimeMillis();
						SignageApplication.check_alive = false;
						Login();
					}
					else {
						if ( SignageApplication.ListenThread  == null ) {
							last_time_invoked =  System.currentTimeMillis();
							SignageApplication.check_alive = false;
							Login();
						}
						else {
							last_time_invoked =  System.currentTimeMillis();
							SignageApplication.check_alive = false;
							
							if ( queue_display_mode )
								RegisterDisplayTerminal();
							else
								ContinueLogin();
						}
					}
				}
			}
			else {
			
				if ( SignageApplication.ListenThread  == null ) {
					if ( totalTimeInvoked > 15000 ) {
						last_time_invoked =  System.currentTimeMillis();
						SignageApplication.check_alive = false;
						Login();
					}
				}
			}
			   
			if ( SignageApplication.ListenThread  != null ) {
				if ( totalTimeInvoked > time_to_check && !SignageApplication.check_alive ) {
					
					Log.d(atag,"timer: check_alive: listen socket invoked!:"+totalTimeInvoked/1000+"s total_event:"+total_event+" fileAsync:"+FileAsync.bloading+" chkServer:"+chkServer.bloading+" v.Size:"+plugginManager.fileAsync.v.size()+" connect:"+SignageApplication.connected+" check_alive:"+SignageApplication.check_alive+" count:"+SignageApplication.ListenThread.iCount+"/"+SignageApplication.checkAliveInterval );
					CheckAlive();
			    	}
				
				
				if (  SignageApplication.check_alive && totalTimeInvoked > ( time_to_check + wait_check) ) {
			    	last_time_invoked =  System.currentTimeMillis();
			    	SignageApplication.check_alive = false;
			    	if ( reconnect )
			    	{
			    		Log.d(atag,"timer: check_alive: Reconnecting...!");
			    		SignageApplication.setDisconnection();
			    		if ( queue_display_mode )
			    			RegisterDisplayTerminal();
			    		else
			    			ContinueLogin();
			    	}
			    	else {
				    	Login();
			    	}
				}
			}
		}
        
		
	}
	
	void reset_speacialist() {
		
		String reset = mOpenHelper.get_meta_data("doc", "reset");
		
		
		if ( !reset.equals("1") ) {
			mOpenHelper.save_meta_data("sync_date",venueid+"_specialist","2016-01-01");
			mOpenHelper.getWritableDB().execSQL("Delete from specialist where venueid=?", new Object[] { venueid });
			mOpenHelper.save_meta_data("doc", "reset", "1");
		}
	}
	
	
}
