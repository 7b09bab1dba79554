package com.bravivex.actif;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.baseScroller;
import com.ixremex.lib.BravivexClass;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import org.json.JSONObject;

public class MyCafeFront extends baseScroller {
	
	public String tarikh="";
	private String ftarikh="";
	private String nearby_svr = "https://www.cafe-feeds.example/";
	public String venueid = "";
	private int IDNews=0;
	private int id=0;
	private String regid;
	public String UniqueID = "";
	public int display_style = 3; 
	public String country_code = "";
	public String deviceid = "";	
	private DatabaseHandler mOpenHelper;
	public int tag=0;
	private int appVersion;
	public BravivexClass softnetclass;
	
	@Override
	protected String getUrl(int cmd,View v) {
		String url=null;		
		switch(cmd) {
			case 1:
                JSONObject likeObj = (JSONObject) v.getTag();
                if(likeObj == null){
                    Log.d("SC", "jsonObj=null");
                    break;
                }
                url = nearby_svr+"apps/sc_functions.php";
                querystr = "function_id="+String.valueOf(1)+"&userid="+userid+"&post_id="+likeObj.optString("post_ID");
                if (!likeObj.optBoolean("islike")) querystr+="&like=1";
                else querystr+="&like=0";
                break;
			case 6: 									
				{
						String deviceID = BravivexApplication.getDeviceID();						
						Calendar now = Calendar.getInstance();   // Gets the current date and time
						int year = now.get(Calendar.YEAR);
						int month = now.get(Calendar.MONTH); // Note: zero based!
						int day = now.get(Calendar.DAY_OF_MONTH);
						String date=String.format("%04d-%02d-%02d", year, month+1, day);

						querystr = "function_id="+String.valueOf(6)+"&userid="+userid+"&venue_id="+venueid+"&local_date="+date+"&deviceid="+deviceID;
						querystr+= "&lat="+String.valueOf(mCurrentLocation.getLatitude())+"&lng="+String.valueOf(mCurrentLocation.getLongitude());

						url = nearby_svr+"apps/sc_functions.php";
				}
					break;				
					
            case 16:               	 
                try {                       	
                	Log.d("base","get address:16");
                	if (mCurrentLocation!=null) {
	        			if (nearby_svr==null) nearby_svr = "https://www.cafe-feeds.example/";
	        			url = nearby_svr+"actif_functions.php";
	        			String stringtarikh = URLEncoder.encode(tarikh, "UTF-8");
	        			if (mode==0 || mode==1) stringtarikh = URLEncoder.encode(ftarikh, "UTF-8");
		    	       querystr = "id="+String.valueOf(16)+"&userid="+userid+"&version=0&venueid="+venueid+"&lat="+String.valueOf(mCurrentLocation.getLatitude())+"&lng="+String.valueOf(mCurrentLocation.getLongitude())+"&mode="+String.valueOf(mode)+"&idnews="+String.valueOf(IDNews)+"&tarikh="+stringtarikh+"&ignore=1&appid=actif";
		    	       list_type = 16;
                	}
                }catch(UnsupportedEncodingException e){}                        
                break; 			
					
					
            case 20:               	 
	        			url = nearby_svr+"actif_functions.php";
		    	       querystr = "id="+String.valueOf(20)+"&userid="+userid+"&lat="+String.valueOf(mCurrentLocation.getLatitude())+"&lng="+String.valueOf(mCurrentLocation.getLongitude())+"&mode="+String.valueOf(mode)+"&appid=actif";
                    break;			
					
                               
            case 8:                	 
                {
                    JSONObject jsonObj = (JSONObject) v.getTag();                    
                    if(jsonObj == null){
                        Log.d("SC", "jsonObj=null");
                        break;
                    }
                    url = nearby_svr+"apps/sc_functions.php";  
       	            querystr = "function_id="+String.valueOf(8)+"&userid="+userid+"&post_id="+jsonObj.optString("post_ID");	    	                                
                }
                break;
            case 9: 	//edit post            	 
                try {
                    JSONObject jsonObj = (JSONObject) v.getTag(); 
                    if(jsonObj == null){
                        Log.d("SC", "jsonObj=null");                	
                        break;
                    }
                    url = nearby_svr+"apps/sc_functions.php";
    	            querystr = "function_id="+String.valueOf(9)+"&userid="+userid+"&post_id="+jsonObj.optString("post_ID");
    	            String post_title = URLEncoder.encode(jsonObj.optString("post_title"), "UTF-8");					
            		querystr+="&post_title="+post_title;
            		String post_content = URLEncoder.encode(jsonObj.optString("post_content"), "UTF-8");					
            		querystr+="&post_content="+post_content;

            		querystr+="&target_id="+jsonObj.optString("target_id");	
    	                                
                }catch(UnsupportedEncodingException e){}                                                
                break; 				
	         case 10: 									
					{
						JSONObject jsonObj = (JSONObject) v.getTag(); 
						if(jsonObj == null){
							Log.d("SC", "jsonObj=null");                	
							break;
						}						
						url = nearby_svr+"apps/sc_functions.php";						
						querystr = "function_id="+String.valueOf(10)+"&userid="+userid+"&menuid="+jsonObj.optString("menuid");
						querystr+="&set_rating="+jsonObj.optString("set_rating");
					}
					break;				
	        case 19:               	 
                {
                	url = nearby_svr+"apps/sc_functions.php";
                	JSONObject v_tag= (JSONObject) v.getTag();
                	boolean isfollowing = v_tag.optBoolean("isfollowing");
                	String nextquery="&follow=0";                	
                	if (!isfollowing) nextquery = "&follow=1";
                	if (v_tag.optInt("cmd")==3) {
	       		    	 querystr = "function_id="+String.valueOf(19)+"&userid="+userid+"&profile_id="+v_tag.optString("user_id")+nextquery;    	                    		 
	        		 }else {
	        			 querystr = "function_id="+String.valueOf(19)+"&userid="+userid+"&profile_id="+v_tag.optString("follow_id")+nextquery;	       			 
	        		 }                	                
                }
                break;
            case 22:               	 
                {
                	url = nearby_svr+"apps/sc_functions.php";
                	JSONObject v_tag= (JSONObject) v.getTag();                    	
                	boolean isbookmark = v_tag.optBoolean("isbookmark");
                	String nextquery="&bookmark=0";                	
                	if (!isbookmark) nextquery="&bookmark=1";                	                	
                	querystr = "function_id="+String.valueOf(22)+"&userid="+userid+"&venueid="+v_tag.optString("venueid");
                	querystr+= nextquery;                     			
                }
                break;
              
         case 31:               	 
                	url = mOpenHelper.get_random_svr()+"actif_functions.php";
    		    	querystr = "id="+String.valueOf(31)+"&userid="+userid+"&lat="+String.valueOf(mCurrentLocation.getLatitude())+"&lng="+String.valueOf(mCurrentLocation.getLongitude())+"&mode="+String.valueOf(mode)+"&appid=actif";
    		    	querystr+="&deviceid="+deviceid;     
                break;			
         case 33:               	 
               {
            	   JSONObject jsonObj = (JSONObject) v.getTag();  			
            	   url = nearby_svr+"apps/sc_functions.php";    
            	   querystr = "function_id="+String.valueOf(33)+"&userid="+userid+"&eventid="+jsonObj.optString("eventid")+"&post_ID="+jsonObj.optString("post_ID");    	   
            	   querystr+="&lat="+String.valueOf(mCurrentLocation.getLatitude())+"&lng="+String.valueOf(mCurrentLocation.getLongitude());    	   
               }
               break;
         case 34:               	 
             {
          	   JSONObject jsonObj = (JSONObject) v.getTag();  			
          	   url = nearby_svr+"apps/sc_functions.php";    
          	   querystr = "function_id="+String.valueOf(34)+"&userid="+userid+"&venueid="+jsonObj.optString("venueid")+"&post_ID="+jsonObj.optString("post_ID");    	   
          	   querystr+="&lat="+String.valueOf(mCurrentLocation.getLatitude())+"&lng="+String.valueOf(mCurrentLocation.getLongitude());            	   
             }
             break;			
			 
         case 1000:
        		 try {
        			 regid = SolatApplication.getHelper(context.getApplicationContext()).get_meta_data("token", "value");
	
		 				 url = nearby_svr+"apps/sc_functions.php";
		 				 String version_name = getAppVersionName();
		 				querystr = "function_id="+String.valueOf(1000)+
							"&regId="+regid+"&deviceid="+UniqueID+"&app=2&userid="+userid+"&version="+String.valueOf(appVersion)+"&os="+Build.VERSION.RELEASE+"&fcm=1&appid="+context.getResources().getString(R.string.appid)+"&version_name="+version_name;
		
								String model = getDeviceName();
								if (model.length()>0) {
									String strdevice = URLEncoder.encode(model, "UTF-8");					
									querystr+="&dev_model="+strdevice;
								}
								
								//display dimensions
								WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
								Display display = wm.getDefaultDisplay();
								int width = display.getWidth();  // deprecated
								int height = display.getHeight();  // deprecated					
								String dimensions = String.valueOf(width)+","+String.valueOf(height);
								if (dimensions.length()>0) {
									dimensions = URLEncoder.encode(dimensions, "UTF-8");					
									querystr+="&screen="+dimensions;
								}					
						
								querystr+="&display_style="+String.valueOf(display_style);
        		 }catch (IOException e) {
	                 	Log.i("actif",e.getMessage());
	             }
        	 break;		

         case 1001:               	 
             {
            	 String imageurl=null;
            	 String selectedOutputPath = System.currentTimeMillis()+".png";

                 JSONObject jsonObj = (JSONObject) v.getTag();
                 
                 try {
                     imageurl = jsonObj.optString("url_link");
                     Log.d("CAFE", imageurl+"");
                     URL imageLink = new URL(imageurl);
                     //open a connection from the url
                     HttpURLConnection con = (HttpURLConnection) imageLink.openConnection();                
                     con.setDoInput(true);
                     con.connect();
                     //retrieve incoming image
                     Bitmap imageReturn = BitmapFactory.decodeStream(con.getInputStream());                        
                     
                     try {
                     	File out_file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    					// try to create our private subdir Bravivex
                     	out_file = new File(out_file, "BravivexCafe/"+selectedOutputPath);
                        try {
                     	    if (out_file.exists()) out_file.delete();
                     	   
                     	    Log.d("d", "saving...1");
                     	    out_file.getParentFile().mkdirs();                     	    
                     	        Log.d("d", "saving...2");                     	        
                     	        imageReturn.compress(Bitmap.CompressFormat.PNG, 80, new FileOutputStream(out_file));
                     	        Log.d("d", "saving...3");
                     	    
                     	 // notify the handler that the image was saved
    					 if (mHandler!=null) {
    						 Log.d("d", "saving...4");
    						 Message msg = new Message();
    						 msg.what = 5000;
    						 msg.obj	= out_file;				
    						 mHandler.sendMessage(msg);	     					 
    					 }
    					 
                        }  catch (FileNotFoundException e) {
                     	    e.printStackTrace();
                     	}
                     }catch(Exception e1) { e1.printStackTrace();}
                     
                     
                 }catch(IOException e) {}
             }
            break;		
         case 1002:               	 
                {
             	   JSONObject jsonObj = (JSONObject) v.getTag();  			
             	   url = nearby_svr+"apps/sc_functions.php";    
             	   querystr = "function_id="+String.valueOf(1002)+"&userid="+userid+"&post_id="+jsonObj.optString("post_ID");    	   
                }
                 break;			
         case 306:               	 
                   	url = nearby_svr+"actif_functions.php";      				 
                   	querystr = "id="+String.valueOf(306)+
                   			"&user_id="+userid;
                   break;	
         case 62:
         case 63:
         case 64:		
         case 65:
     			if (mCurrentLocation!=null) {
	 				url = nearby_svr+"apps/sc_functions.php";
	 				querystr = "function_id="+String.valueOf(cmd)+"&userid="+userid+"&txt="+softnetclass.searchtxt+"&mode="+String.valueOf(0)+"&id="+String.valueOf(0)+"&lat="+String.valueOf(mCurrentLocation.getLatitude())+"&lng="+String.valueOf(mCurrentLocation.getLongitude());
	 				querystr +="&country_code="+country_code;
     			}
     		break;       		
         case 39:               	 
             {
          	   JSONObject jsonObj = (JSONObject) v.getTag();    	           
          	   url = nearby_svr+"apps/sc_functions.php";    
          	   querystr = "function_id="+String.valueOf(39)+"&userid="+userid+"&profile_id="+jsonObj.optString("identity");
          	   querystr+="&fcm=1";   
           	   querystr+="&appid="+context.getResources().getString(R.string.appid);   	   
          	   if (jsonObj.has("venueid")) querystr+="&venueid="+jsonObj.optString("venueid");
          	   if (jsonObj.has("linkid")) querystr+="&linkid="+jsonObj.optString("linkid");
          	   if (jsonObj.has("notes")) querystr+="&notes="+jsonObj.optString("notes");
          	   querystr+="&action_id="+jsonObj.optString("action_id");
          	   querystr+="&notify_type="+jsonObj.optString("notify_type");
          	   querystr+="&notify_id="+jsonObj.optString("notify_id");
             }
             break;	       		
             
         case 43: 									
				try{				
				    JSONObject jsonobj = (JSONObject) v.getTag(); 					
					url = nearby_svr+"apps/sc_functions.php";			
										
					querystr = "function_id="+String.valueOf(cmd)+"&userid="+userid+"&venue_id="+jsonobj.optString("venueid") +"&lat1="+jsonobj.optString("lat")+"&lng1="+jsonobj.optString("lng");

					String venue_name = URLEncoder.encode(jsonobj.optString("name"), "UTF-8");					
					querystr+="&venue_name="+venue_name;
					String venue_desc = URLEncoder.encode(jsonobj.optString("venue_desc"), "UTF-8");					
					querystr+="&venue_desc="+venue_desc;
					querystr+="&venue_type="+jsonobj.optString("venue_type");
					String city_name = URLEncoder.encode(jsonobj.optString("city"), "UTF-8");					
					querystr+="&city="+city_name;
					String locality_name = URLEncoder.encode(jsonobj.optString("locality"), "UTF-8");					
					querystr+="&locality="+locality_name;
					querystr+="&venue_status="+jsonobj.optString("venue_status");					
					querystr+="&country_code="+country_code;	
					
					querystr+="&lat="+String.valueOf(mCurrentLocation.getLatitude())+"&lng="+String.valueOf(mCurrentLocation.getLongitude());
				}catch(UnsupportedEncodingException e){}
				break;							
			case 60: 									
						url = nearby_svr+"apps/sc_functions.php";
					break;							
         case 47:               	 
             try { 
             	JSONObject jsonObj = (JSONObject) v.getTag();
             	if (jsonObj!=null) {	
             		url = nearby_svr+"apps/sc_functions.php";	 
					querystr = "function_id="+String.valueOf(cmd)+"&userid="+userid+"&menuid="+jsonObj.optString("menuid");
	                String menu_name = URLEncoder.encode(jsonObj.optString("menu_name_temp"), "UTF-8");					
	                querystr+="&menu_name="+menu_name;
	                
	                String menu_desc = URLEncoder.encode(jsonObj.optString("menu_desc_temp"), "UTF-8");					
	                querystr+="&menu_desc="+menu_desc;

	                String sub_category = URLEncoder.encode(jsonObj.optString("sub_category_temp"), "UTF-8");					
	                querystr+="&sub_category="+sub_category;

	                querystr+="&menu_type="+jsonObj.optString("menu_type_temp");        
	                querystr+="&price_unit="+jsonObj.optString("price_unit_temp");        
             	}
             }catch(UnsupportedEncodingException e){}
             break;		
         
         case 61:               	 
             {
             	 url = nearby_svr+"actif_functions.php";
 		    	 String date = get_previous_load_date();
 		    	 querystr = "id="+String.valueOf(61)+"&userid="+userid+"&last_date="+date+"&appid=actif&deviceid="+deviceid;
 		    	 querystr+="&lat="+String.valueOf(mCurrentLocation.getLatitude())+"&lng="+String.valueOf(mCurrentLocation.getLongitude());
             }
             break;
         case 54:               	 
             {
              	   JSONObject jsonObj = (JSONObject) v.getTag();                    	                    		                    		 
	       		   url = nearby_svr+"apps/sc_functions.php";    
	       		   querystr = "function_id="+String.valueOf(54)+"&userid="+userid+"&menuid="+jsonObj.optString("menuid")+"&post_ID="+jsonObj.optString("post_ID");
	               querystr+="&lat="+String.valueOf(mCurrentLocation.getLatitude())+"&lng="+String.valueOf(mCurrentLocation.getLongitude());
             }
              break;                          		         	        
         case 20004://location notification
             {
      	   		 url = mOpenHelper.get_random_svr()+"actif_functions.php";
      	   		 double lat = 0.0;
      	   		 double lng = 0.0;
      	   		 if (mCurrentLocation!=null) {
      	   			 lat = mCurrentLocation.getLatitude();
      	   			 lng = mCurrentLocation.getLongitude();
      	   		 }
       		   	 querystr = "id="+String.valueOf(20004)+"&userid="+userid+"&lat="+lat+"&lng="+lng+"&mode="+String.valueOf(mode)+"&appid=actif";
       	   		 querystr+="&deviceid="+deviceid;
             }
             break;
	    
         case 69: 									
				{
				    JSONObject jsonobj = (JSONObject) v.getTag();
					url = nearby_svr+"apps/sc_functions.php";					
					querystr = "function_id="+String.valueOf(cmd)+"&userid="+userid+"&venueid="+jsonobj.optString("venueid");										
				}
				break;
         case 70: 									
				{
				    JSONObject jsonobj = (JSONObject) v.getTag();
					url = nearby_svr+"apps/sc_functions.php";					
					querystr = "function_id="+String.valueOf(cmd)+"&userid="+userid+"&venueid="+jsonobj.optString("venueid");										
				}
				break;
         case 75:
         case 133:
         case 149:
				url = nearby_svr+"apps/sc_functions.php";
				break;
         case 100:
				{
					Calendar now = Calendar.getInstance();   // Gets the current date and time
					int year = now.get(Calendar.YEAR);
					int month = now.get(Calendar.MONTH); // Note: zero based!
					int day = now.get(Calendar.DAY_OF_MONTH);
					String date=String.format("%04d-%02d-%02d", year, month+1, day);
					url = nearby_svr+"apps/sc_functions.php";
					querystr = "function_id="+String.valueOf(100)+"&userid="+userid+"&venueid="+venueid+"&mode="+String.valueOf(mode)+"&id="+String.valueOf(id)+"&local_date="+date;
					list_type = 100;
				}
				break;
         //venue actions
         case 101: 									
 			{
 			    JSONObject jsonobj = (JSONObject) v.getTag(); 
 			    if(jsonobj == null){
 			        Log.d("SC", "jsonObj=null");
 			        break;
 			    }
				url = nearby_svr+"apps/sc_functions.php";			
									
				querystr = "function_id="+String.valueOf(cmd)+"&userid="+userid+"&post_id="+jsonobj.optString("post_ID");
 			}
		break;
         case 7000:
         case 20005:
				url = nearby_svr+"actif_functions.php";
				break;
         default:
				break;
	}

	return url;
}
	
}
