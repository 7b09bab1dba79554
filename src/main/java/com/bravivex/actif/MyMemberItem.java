/*
 * Shows a scrolling list of order cards for one venue and user inside a vertical container that
 * has a loading view at the top and one at the bottom. Reaching the top of the scroll view starts
 * RefreshTop, and reaching the bottom starts a further load. Each load runs getNews, whose
 * onPostExecute turns JSON array entries into cards through InsertNewsLayer. The shared fields
 * mode, idno, fidno and card_index choose the id sent and where each card is placed, and bloading
 * stops scroll-triggered loads while one is pending. Card taps and a successful addMenuItem report
 * outward through mHandler with codes 400 and 300, while UpdateHandler code 100 clears the list
 * and reloads it.
 */
package com.bravivex.actif;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.bravivex.lib.MyScrollView;
import com.ixremex.lib.MenuItemFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyMemberItem extends Fragment {
    public String userid="";
    /**
     * When non-null, every onActivityResult this fragment receives is forwarded to it.
     */
    public MenuItemFragment df=null;
	/**
	 * onCreateView overwrites this with the application helper's server base. Request paths are
	 * appended directly, so the base must end with a slash.
	 */
	private String nearby_svr="https://www.app-server.example/";
    private UpdateHandler mUpdateHandler = new UpdateHandler();
    /**
     * Set before each getNews starts and cleared in onPostExecute; while it is true, the scroll
     * and RefreshTop triggers do nothing.
     */
    private boolean bloading=false;
    public boolean bfirst_loaded=false;
    private boolean loadnow=false;
    public View TitleView=null;
    /**
     * Insert position inside the title layer's layer_id row; InsertTitle resets it to 0 on every
     * call.
     */
    int horiz_index=0;
    /**
     * Count of views placed in rl, and the append position; it is 1 right after the title is added
     * by onCreateView or Clear.
     */
    int card_index=0;
    /**
     * 0 appends cards after the title for a fresh load, 1 inserts them directly under the title,
     * and 2 inserts them above the bottom loading view.
     */
    private int mode=0;
    /**
     * Id of the last entry in the most recent non-empty response; it is sent with mode 0 and mode
     * 2 requests.
     */
    private int idno=0;
    /**
     * Id of the first entry in the most recent mode 0 or mode 1 response; it is sent with mode 1
     * requests.
     */
    private int fidno=0;
    public View BottomView=null;
    public String venueid="";
    public boolean edited=false;
    public boolean bOrder=false;
    public int order=0;//1 = ordered
    private String tableid="";
    /**
     * Set from outside. It gets what=400 with the tapped card's JSON and what=300 after an add
     * succeeds; when it is null, both are dropped.
     */
    public Handler mHandler=null;
    private float dragLength = 25;
    private float lastY;
    private float startY;
    private boolean refreshing=false;
	 /**
	  * dialogClickListener reads the item JSON from this view's tag and the typed text from its
	  * id_tableid field.
	  */
	 private View Quatity;
	 /**
	  * Holds the title layer, the cards and the bottom loading view, in that order.
	  */
	 private LinearLayout rl;
	 /**
	  * Hidden on create and after each load, and shown while an add is being submitted.
	  */
	 public LinearLayout ly;
	 int xwidth,yheight;
	 /**
	  * Starts empty, so unless order_status is also empty, the first RefreshTop sees a change and
	  * clears the list.
	  */
	 public String last_order_status="";
	 public String order_status="ORDERED";
	 public String cur_orderid="";
	 public String cur_userid="";
	 public String cur_venueid="";
	 public String cur_tableid="";
	 public boolean badmin=false;
	 private ProgressBar progress;

	 // The entered table id is also parsed as the quantity of the item to add
	 DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	     @Override
	     public void onClick(DialogInterface dialog, int which) {
	         // Only the positive button acts, and it shows ly before the background add starts.
	         if (which == DialogInterface.BUTTON_POSITIVE) {
	             ly.setVisibility(View.VISIBLE);
	             EditText et = (EditText) Quatity.findViewById(R.id.id_tableid);
	             tableid = et.getText().toString();
	             JSONObject v1 = (JSONObject) Quatity.getTag();
	             Context cc = getActivity();
	             // From API 11 the task runs on the thread pool rather than the serial default, so
	             // it is not queued behind a pending getNews.
	             if (android.os.Build.VERSION.SDK_INT >= 11) {
	                 // Text that is not numeric makes Double.valueOf throw NumberFormatException
	                 // here, before any task starts.
	                 new addMenuItem(v1, Double.valueOf(et.getText().toString()))
	                         .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cc);
	             }
	             else {
	                 new addMenuItem(v1, Double.valueOf(et.getText().toString())).execute(cc);
	             }
	         }
	     }
	 };

	 public MyMemberItem() {
	   }
    /**
     * Does nothing while a load is pending. With no id seen yet (idno 0) it does a fresh mode 0
     * load; otherwise it uses mode 1, keyed on fidno. A changed order_status clears the list and
     * forces mode 0. For example, "" against "ORDERED" clears it and reloads from scratch.
     */
    public void RefreshTop() {
		if(!bloading) {

				bloading=true;

				if(TitleView!=null) {
					 TitleView.setVisibility(View.VISIBLE);
				}

				if(idno==0 ) {
					mode=0;
				}
				else {
					mode=1;
				}
				if(!last_order_status.equals(order_status)) {
					 mode=0;
					 Clear();
				}
				last_order_status=order_status;
            Context cc=getActivity();

            if (android.os.Build.VERSION.SDK_INT >= 11) {
                getNews getnews = new getNews();
                getnews.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cc);
            }
            else {
                new getNews().execute(cc);
            }
		}
}
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
    	 // Resets the load flags so a new view starts unloaded and LoadNow can run again.
    	 bloading=false;
   	     bfirst_loaded=false;
    	 loadnow=false;
    	 edited=false;
       	
        View rootView;
         rootView = inflater.inflate(
                R.layout.order_status, container, false);

        progress = (ProgressBar) rootView.findViewById(R.id.pbHeaderProgress);

         ly=(LinearLayout) rootView.findViewById(R.id.event_list_buttons0);
       ly.setVisibility(View.GONE);

        	// getArguments() must be non-null or this throws NullPointerException. A missing
        	// "venueid" or "userid" gives null, which appears as the text "null" in request URLs.
        	loadnow=getArguments().getBoolean("loadnow", false);
        	 venueid=getArguments().getString("venueid");
            userid=getArguments().getString("userid");
        	 bOrder=getArguments().getBoolean("order");
        	 badmin=getArguments().getBoolean("admin",false);
        	 // This can only raise order to 1; a false flag leaves order at its current value.
        	 if (bOrder) order=1;
        
        nearby_svr=SolatApplication.getHelper(getActivity().getApplicationContext()).get_nearby_svr();
       
       MyScrollView oBscrollview = (MyScrollView) rootView.findViewById(R.id.fragment_scroll_id);
        oBscrollview.setOnScrollViewListener(new MyScrollView.OnScrollViewListener()
        {

                @Override
                public void onScrollChanged(MyScrollView v, int l, int t, int oldl, int oldt)
                {
                    View view = (View) v.getChildAt(v.getChildCount() - 1);

                    // Zero when the last child's bottom lines up with the visible bottom. For
                    // example, child top 0 and bottom 2000, with view height 800 and scrollY 1200,
                    // gives 2000 - (800 + 1200 + 0) = 0.
                    int diff = (view.getBottom() - (v.getHeight() + v.getScrollY() + view.getTop()));
                    // check if you've scrolled to the bottom of all posts
                    Log.d("WS", "view.getBottom()"+String.valueOf(view.getBottom()));
                    Log.d("WS", "v.getHeight()"+String.valueOf(v.getHeight()));
                    Log.d("WS", "v.getScrollY()"+String.valueOf(v.getScrollY()));
                    Log.d("WS", "view.getTop()"+String.valueOf(view.getTop()));
                    if(diff == 0 ) {

                        Log.d("WS", "MyScrollView: Bottom has been reached");
                        if (!bloading) {
                            bloading=true;
                        	
                        	if(BottomView!=null) BottomView.setVisibility(View.VISIBLE);
                            // Mode 2 loads further entries keyed on idno and places them above the
                            // bottom view. With nothing loaded yet, it falls back to a fresh load.
                            if (idno == 0)
                                mode = 0;
                            else
                                mode = 2;
                            Context cc=getActivity();
                            MyMemberItem.getNews getnews = new MyMemberItem.getNews();
                            if (android.os.Build.VERSION.SDK_INT >= 11) {
                                getnews.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cc);
                            }
                            else
                                getnews.execute(cc);
                        }

                    }
                    if (v.getScrollY() == 0) {
                        Log.d("WS", "MyScrollView: top has been reached");
                        
                        // RefreshTop ignores this while bloading is set, so repeated top scroll
                        // events during a load start nothing.
                        RefreshTop();
 
                    }

                }
        });
       rl = (LinearLayout) rootView.findViewById(R.id.big_frame);
       View ll= inflater.inflate(
                R.layout.layerui, null);
       xwidth = getWidth(getActivity());
       yheight=730;
       // The title layer always sits at index 0, which is why card_index starts at 1.
       TitleView=InsertTitle(ll);
       rl.addView(ll,card_index);
       card_index++;
       yheight=330;
       if(loadnow) LoadNow();
       return rootView;
    }

	/**
	 * Rebuilds rl with only the title layer and zeroes the paging state. BottomView is dropped so
	 * the next getNews completion adds a new one.
	 */
	public void Clear() {
		rl.removeAllViews();
		LayoutInflater inflaterx = (LayoutInflater) getActivity()
               .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View ll= inflaterx.inflate(
                R.layout.layerui, null);
		 xwidth = getWidth(getActivity());
		 yheight = 730;
		 TitleView = InsertTitle(ll);

		 card_index = 0;
		 mode = 0;
		idno = 0;
		fidno = 0;

		rl.addView(ll,0);
		card_index++;

		 BottomView = null;

	}

	/**
	 * Puts a loading view into ll's layer_id row at full width (-1 is MATCH_PARENT). It returns
	 * that loading view, not ll, and the caller stores it as TitleView.
	 */
	View InsertTitle(View ll) {
		horiz_index=0;
		 LayoutInflater inflaterx = (LayoutInflater) getActivity()
                 .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		 View tvv= inflaterx.inflate(
                      R.layout.loading, null);

		 LinearLayout layerid= (LinearLayout) ll.findViewById(R.id.layer_id);
		 layerid.addView(tvv,horiz_index);

		 LinearLayout ly1=(LinearLayout) (LinearLayout) tvv.findViewById(R.id.layoutday);
		 LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(-1,
                   LinearLayout.LayoutParams.WRAP_CONTENT);
		 ly1.setLayoutParams(lp1);
		  horiz_index++;

          return tvv;
	}
	/**
	 * Runs at most once per created view: bfirst_loaded blocks repeats, and it does nothing before
	 * onCreateView sets TitleView. Clear runs first, so the load always uses mode 0 and id 0.
	 */
	public void LoadNow() {
		if(TitleView!=null && !bfirst_loaded) {
           bfirst_loaded=true;
		   Clear();
           TitleView.setVisibility(View.VISIBLE);
           bloading = true;
           Context cc=getActivity();
           if (android.os.Build.VERSION.SDK_INT >= 11) {
               getNews getnews = new getNews();
               getnews.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cc);
           }
           else
                new getNews().execute(cc);

		}
	}
    /**
     * Screen width in pixels of the default display. API 13 and later use getSize; older versions
     * use the deprecated getter.
     */
    public static int getWidth(Context mContext) {
        int width = 0;
        WindowManager wm = (WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (Build.VERSION.SDK_INT >= 13) {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
        } else {
            width = display.getWidth(); // deprecated
        }
        return width;
    }

  

    @Override
 	  public void onConfigurationChanged(Configuration newConfig) {
 	      super.onConfigurationChanged(newConfig);
    }



    /**
     * Inflates one card for jo, fills in the name, date with table id, amount and a rounded
     * profile image, then inserts it into rl according to mode.
     */
    void InsertNewsLayer(final JSONObject jo) {
         View ll;
        
 		LayoutInflater inflaterx = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
 		  ll = inflaterx.inflate(
                R.layout.ordered_grid, null);
 		  
 		  ll.setTag(jo);
 		  ll.setOnClickListener(new View.OnClickListener() {
 				@Override
 				public void onClick(View v) {
 					// Reads the card's own JSON from the view tag. The cur_* fields are updated
 					// even when no handler is set.
 					JSONObject v1=(JSONObject)v.getTag();
 					cur_venueid=v1.optString("venueid");
 		            cur_userid=v1.optString("userid");
 		            cur_orderid=v1.optString("orderid");
 		            cur_tableid=v1.optString("tableid");
 					if(mHandler!=null) {
 						Message  msg=new Message();
 			            msg.what=400;
 			            msg.obj=v1;
 			            mHandler.sendMessage(msg);
 					}
 					
 				}
 			    });
 		 AQuery aj = new AQuery(ll);
           
 		String mosque_url=jo.optString("profile_url");
 		((AQuery) aj.id(R.id.tv_file_desc)).text(jo.optString("displayname"));
		((AQuery) aj.id(R.id.tv_def_quantity)).text(jo.optString("disp_tarikh")+" tableid:"+jo.optString("tableid"));
		((AQuery) aj.id(R.id.tv_unit_price)).text(String.format("%.2f", Double.valueOf(jo.optString("total_amount"))));
		
		ImageOptions options = new ImageOptions();
         options.round = 1;
		
 		(aj.id(R.id.mosque_image)).image(mosque_url, options);

		    LinearLayout ly1=(LinearLayout) (LinearLayout) ll.findViewById(R.id.layoutday);
			  LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(-1,
	                LinearLayout.LayoutParams.WRAP_CONTENT);
			  ly1.setLayoutParams(lp1);
        
          // After Clear and a three-entry mode 0 load, the cards sit at 1 to 3 and the bottom view
          // at 4, with card_index 5. A mode 2 card then goes in at 4, above the bottom view. Mode
          // 1 always uses index 1, so later entries in a response end up above earlier ones.
          if(mode==2) {
        	  
        	  if(card_index>2) rl.addView(ll,card_index-1);
          }
          else if(mode==1) {
        	  rl.addView(ll,1);
          }
          else {
        	  rl.addView(ll,card_index);
          }
          card_index++;
 	}
 	private void showMsg(String msg) {
 	    Context context = getActivity();
 	    int duration = Toast.LENGTH_LONG;
 		   
 	    Toast toast = Toast.makeText(context, msg,duration);

 	    toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, toast.getXOffset() / 2, toast.getYOffset() / 2);

 	    toast.show();
 	}
    /**
     * Appends a loading view at card_index, sized to the screen width held in xwidth, and returns
     * it for use as the bottom indicator.
     */
    View InsertBottomLayer() {
         View ll;
      

                LayoutInflater inflaterx = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                 ll = inflaterx.inflate(
                        R.layout.loading, null);

                LinearLayout ly1 = (LinearLayout) ll.findViewById(R.id.layoutday);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(xwidth,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                ly1.setLayoutParams(lp);

        
        rl.addView(ll,card_index);
        card_index++;
        return ll;
    }


   
    /**
     * The UUID's most significant 64 bits are the ANDROID_ID string's hashCode widened to long,
     * and its least significant 64 bits are a fixed constant, so the same ID always gives the same
     * UUID. The "" prefix turns a null ID into the string "null".
     */
    public static String getUniqueID(Context context) {
         TelephonyManager mTelephony = (TelephonyManager) context.
               getSystemService(Context.TELEPHONY_SERVICE);
      String dt= "" + Settings.Secure.getString(context.getContentResolver(),
              Settings.Secure.ANDROID_ID);
      UUID deviceUuid = new UUID(dt.hashCode(), ((long)45806640 << 32) | 83978840);
       return deviceUuid.toString();
 }
    @Override
    public void onResume() {
    	 super.onResume();
    	
    }
    
    
    @Override
    public void onPause() { 
    	super.onPause();
    	
    }
    
    public static boolean isAndroidEmulator() {
  	   String model = Build.MODEL;
  	   Log.d("WS", "model="+model);
  	   String product = Build.PRODUCT;
  	   Log.d("WS", "product="+product);
  	   boolean isEmulator = false;
  	   if (product != null) {
  	      // Matches an exact "sdk" or an underscore-joined form such as "sdk_gphone_x86"; a null
  	      // PRODUCT counts as not an emulator.
  	      isEmulator = product.equals("sdk") || product.contains("_sdk") || product.contains("sdk_");
  	   }
  	   Log.d("WS", "isEmulator="+isEmulator);
  	   return isEmulator;
  	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (df != null) {
            df.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * mode, idno and fidno are read when doInBackground runs, not when the task is created.
     */
    public class getNews extends AsyncTask<Context,Void,JSONArray>
    {
        getNews() {
        }

        @Override
        protected JSONArray doInBackground(Context... urls) {
	    
        	    // Offset in hours, which can be fractional. For example, UTC+8 gives 28800000 /
        	    // 3600000 = 8.0, and UTC+5:30 gives 5.5.
        	    float mtimezone=(TimeZone.getDefault().getOffset(new Date().getTime())/ (1000f * 60 * 60));
        	  String line=nearby_svr+"bravivex/getmenu_items_ordered.php"+"?timezone="+String.valueOf(mtimezone)+"&userid="+userid+"&venueid="+venueid+"&order_status="+order_status+"&order="+String.valueOf(order)+"&mode="+String.valueOf(mode)+"&id="+String.valueOf(idno);
                
                // A top refresh is keyed on the first id of the latest front batch rather than the
                // last id seen.
                if(mode==1) {
              	   line=nearby_svr+"bravivex/getmenu_items_ordered.php"+"?timezone="+String.valueOf(mtimezone)+"&userid="+userid+"&venueid="+venueid+"&order_status="+order_status+"&order="+String.valueOf(order)+"&mode="+String.valueOf(mode)+"&id="+String.valueOf(fidno);
                 }
                Log.d("WS",line);
                Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
	  
	    
        return null;
        }
        
        @Override
  	  protected void onPostExecute(final JSONArray json) {
  	      
    	  if(json!=null) {
  	     
  	        // A null result skips this loop, but the flag and indicator resets below still run.
  	        for (int i = 0; i < json.length(); i++) {
  	          
  	            try {
  	            	// After the loop this holds the last entry's id, which a later bottom load
  	            	// (mode 2) sends.
  	            	idno=json.getJSONObject(i).getInt("id");
  	            	// Only modes 0 and 1 record the first id; mode 2 leaves fidno unchanged.
  	            	if(mode==0 && i==0) {
  	            		fidno=idno;
  	            	}
  	            	if(mode==1 && i==0) {
  	            		fidno=idno;
  	            	}
  	                InsertNewsLayer(json.getJSONObject(i));
  	            } catch (JSONException e) {
  	            }
  	        }
    	  }
	  bloading=false;
	  
	     ly.setVisibility(View.GONE);
	      
	  // One bottom view is created per Clear and then reused and hidden after every load.
	  if(BottomView==null) BottomView=InsertBottomLayer();
	  TitleView.setVisibility(View.GONE);
	  BottomView.setVisibility(View.GONE);
		  
  	  }
    }   
    /**
     * Submits a quantity of the menu item in json for the typed table id.
     */
    public class addMenuItem extends AsyncTask<Context,Void,JSONArray>
    {  
        JSONObject json;
         double quantity;
    	 
        addMenuItem(JSONObject v1,double quan) {
        	json=v1;
        	quantity=quan;
        	
        }
        @Override
        protected JSONArray doInBackground(Context... urls) {
	    
           try {
           		   // tableid is typed text, so it is URL-encoded. UTF-8 is a charset Java always
           		   // supports, so this catch is not reached.
           		   String encode_tableid=URLEncoder.encode(tableid,"UTF-8");
        	  // The quantity is sent in Double form, so 2 becomes "2.0".
        	  String line=nearby_svr+"bravivex/addmenu_items.php"+"?userid="+userid+"&venueid="+venueid+"&menuid="+json.optString("menuid")+"&quantity="+String.valueOf(quantity)+"&tableid="+encode_tableid;
                Log.d("WS",line);
                Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
           }catch(UnsupportedEncodingException e){}
	  
	    
        return null;
        }
        
        @Override
  	  protected void onPostExecute(final JSONArray json) {
  	      
    	  // Acts only on a non-empty response when a handler is set; otherwise only bloading is
    	  // reset.
    	  if(json!=null && mHandler!=null) {
  	        
    		  if(json.length()>0) {
    			  try {
    			  // The response's tableid replaces the typed one. If the key is missing, the call
    			  // throws and the hide and the message are skipped.
    			  tableid=json.getJSONObject(0).getString("tableid");
				  ly.setVisibility(View.GONE);
    			  Message msg = new Message();
    			  msg.what=300;
    			  mHandler.sendMessage(msg);
    			  }catch(JSONException e) {}
    		  }
               
  	      }
    	  bloading=false;   
  	  }
    } 
   /**
    * The handler binds to the Looper of the thread that builds the fragment. Code 100 clears the
    * list and does a fresh mode 0 load; other codes are ignored.
    */
   class UpdateHandler extends Handler {
	   @Override
	   public void handleMessage(Message msg) {
	   		  try {
	   			  Context cc=getActivity();
	   		  if(msg.what==100) {
	   			Clear();
                  mode=0;
                  idno=0;
                  fidno=0;
                  bloading = true;
                  if (android.os.Build.VERSION.SDK_INT >= 11) {
                      getNews getnews = new getNews();
                      getnews.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cc);
                  }
                  else new getNews().execute(cc); 
	   		  }
	   			
	   		  }catch(Exception e) {
	   			 Log.e("CBACT","Message Handler="+String.valueOf(msg.what)+" err="+e.getMessage());
	   		 }
	   }
   }
   
    
}
