/*
 * Shows a scrollable list of ordered-item cards for a user and venue inside a Fragment, and can
 * post a menu item with a table id and quantity. Each load runs a getNews task that builds a query
 * URL from the user, venue, order status, order flag, a mode and a paging id, then hands the
 * result to onPostExecute, which inserts one card per JSON object. Scrolling to the top asks for
 * newer items (mode 1) and scrolling to the bottom asks for older ones (mode 2). The bloading flag
 * stops a new load from starting while one is running. Cards go into rl after a title loading
 * layer at index 0, and card_index tracks where the next one goes. Taps on cards and completed
 * additions are reported through mHandler messages.
 */
package com.ixremex.lib;

import android.app.Activity;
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
import com.bravivex.lib.BravivexApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderedItem extends Fragment {

    /**
     * Sent as the userid query parameter by both getNews and addMenuItem.
     */
    public String userid = "";
    /**
     * onActivityResult passes its arguments to this object when it is non-null.
     */
    public MenuItemFragment df =null;

    /**
     * Replaced in onCreateView by the server address from the BravivexApplication helper.
     */
    private String nearby_svr ="https://www.server.example/";
    /**
     * Handles message 100 by resetting the list and starting a fresh mode 0 load.
     */
    private UpdateHandler mUpdateHandler = new UpdateHandler();

    private ProgressBar progress;
	/**
	 * True while a getNews task is in flight. Every path that starts getNews first checks it is
	 * false and then sets it. getNews.onPostExecute clears it again.
	 */
	private boolean bloading = false;
	/**
	 * Makes LoadNow start a load at most once per onCreateView, which resets it to false.
	 */
	public boolean bfirst_loaded =false;
	private boolean loadnow =false;
	public View TitleView=null;

	private LinearLayout rl;
	/**
	 * Insert position inside the title layer; InsertTitle resets it to 0 before adding.
	 */
	int horiz_index =0;
	/**
	 * Next insertion index in rl. Index 0 holds the title layer, so after Clear it is 1.
	 */
	int card_index =0;
	private int mode =0; // 0: normal, 1: latest mode, 2: older
	/**
	 * Id of the last card processed. getNews sends it as id in modes 0 and 2.
	 */
	private int idno =0;
    /**
     * Id of the first card in the latest mode 0 or mode 1 batch. getNews sends it as id in mode 1.
     */
    private int fidno =0;
	public View BottomView=null;
	 public LinearLayout ly;
	public String venueid ="";
	public boolean edited =false;
	public boolean bOrder =false;
	/**
	 * Becomes 1 when the "order" argument is true and is sent as the order query parameter.
	 */
	public int order =0;
	private String tableid ="";
    public Handler mHandler=null;

    private float dragLength = 25;
    private float startY;
    private float lastY;
    private boolean refreshing = false;

    /**
     * Status the list was last built for. RefreshTop compares it with order_status to decide
     * whether to rebuild.
     */
    public String last_order_status="";
    /**
     * Sent as order_status. Changing it makes the next RefreshTop clear the list. The initial ""
     * vs "ORDERED" mismatch means the first RefreshTop always clears.
     */
    public String order_status="ORDERED";

    /**
     * The four cur_ fields are filled from the JSON of the card the user last tapped.
     */
    public String cur_orderid="";
    public String cur_userid="";
    public String cur_venueid="";
    public String cur_tableid="";

    public boolean badmin=false;

    private View Quatity;

    public OrderedItem() {
		// Required empty public constructor
	}

    /**
     * Loads newer items when the user reaches the top. With no cards yet (idno 0) it uses mode 0;
     * otherwise it uses mode 1. A changed order status forces mode 0 and a cleared list, so old
     * cards are not mixed with the new status.
     */
    public void RefreshTop () {
        if (!bloading) {
            bloading = true;
            if (TitleView != null) TitleView.setVisibility(View.VISIBLE);
            if (idno == 0)
                mode = 0;
            else
                mode = 1;
            if (!last_order_status.equals(order_status)) {
                mode = 0;
                Clear();
                last_order_status=order_status;
            }
            // On HONEYCOMB and later the thread-pool executor lets this task run alongside others
            // instead of in the serial queue.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                new getNews().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getActivity());
            else
                new getNews().execute(getActivity());
        }
    }

	/**
	 * Resets the load flags and reads its settings from the fragment arguments. getArguments()
	 * must be non-null or the reads throw. The title layer is placed at index 0 before any cards.
	 */
	@Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {
            bloading = false;
            bfirst_loaded = false;
            loadnow = false;
            edited = false;
            View v = inflater.inflate(R.layout.order_status, container, false);
        progress = (ProgressBar) v.findViewById(R.id.pbHeaderProgress);
        ly = (LinearLayout) v.findViewById(R.id.event_list_buttons0);
        ly.setVisibility(View.GONE);
        loadnow = getArguments().getBoolean("loadnow",false);
        venueid = getArguments().getString("venueid", "");
        userid = getArguments().getString("userid", "");
        bOrder = getArguments().getBoolean("order");
        badmin = getArguments().getBoolean("admin",false);
        if (bOrder)
            order = 1;
        Context mContext;
        mContext = getActivity().getApplicationContext();
        nearby_svr = BravivexApplication.getHelper(mContext).get_nearby_svr();
        MyScrollView sv=(MyScrollView)v.findViewById(R.id.fragment_scroll_id);

        // Compares the bottom of the scroll view's last child with the visible bottom edge.
        // Example: child top 0, bottom 2000, height 800, scrollY 1200 gives diff 2000 - (800 +
        // 1200 + 0) = 0, so older items are requested. Only an exact 0 triggers this, not an
        // overshoot.
        sv.setOnScrollViewListener(new MyScrollView.OnScrollViewListener() {
            @Override
            public void onScrollChanged(MyScrollView v, int l, int t, int oldl, int oldt) {
                // Grab the last child placed in the ScrollView, we need it to determinate the bottom position.
                View view = v.getChildAt(v.getChildCount() - 1);

                // Calculate the scrolldiff
                int diff = (view.getBottom() - (v.getHeight() + v.getScrollY() + view.getTop()));
                Log.d("WS","view.getBottom()"+String.valueOf(view.getBottom()));
                Log.d("WS","v.getHeight()"+String.valueOf(v.getHeight()));
                Log.d("WS","v.getScrollY()"+String.valueOf(v.getScrollY()));
                Log.d("WS","view.getTop()"+String.valueOf(view.getTop()));

                // if diff is zero, then the bottom has been reached
                if ( diff == 0 ) {
                    Log.d("WS", "MyScrollView: Bottom has been reached");
                    if (!bloading) {
                        bloading = true;
                        if (BottomView != null) BottomView.setVisibility(View.VISIBLE);
                        // Before any card exists there is no idno to page from, so a normal load
                        // is used instead of mode 2.
                        if (idno == 0)
                            mode = 0;
                        else
                            mode = 2;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            new getNews().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getActivity());
                        else
                            new getNews().execute(getActivity());
                    }
                }
                // Scroll position 0 counts as the top and triggers RefreshTop. A list too short to
                // scroll has scrollY 0.
                if (v.getScrollY() == 0) {
                    Log.d("WS", "MyScrollView: top has been reached");
                    RefreshTop();
                }
            }
        });

        rl=(LinearLayout)v.findViewById(R.id.big_frame);
        View ll=inflater.inflate(R.layout.layerui, null);
        xwidth = getWidth(getActivity());
        yheight = 730;
        TitleView = InsertTitle(ll);

        rl.addView(ll,card_index);
        card_index++;
        yheight = 330;

        if (loadnow)
            LoadNow();
	        return v;
	 }
	int xwidth;
	int yheight;

    /**
     * Rebuilds rl with just a new title layer. It resets card_index to 1 and zeroes mode and both
     * paging ids. BottomView is set to null so the next getNews completion inserts a fresh bottom
     * layer.
     */
    public void Clear() {
        rl.removeAllViews();
        LayoutInflater mInflater1 = (LayoutInflater)getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View ll=mInflater1.inflate(R.layout.layerui, null);
        xwidth = getWidth(getActivity());
        yheight = 730;
        TitleView = InsertTitle(ll);
        card_index =0;
        mode = 0;
        idno = 0;
        fidno =0;
        rl.addView(ll,0);
        card_index++;
        BottomView = null;
    }
	  /**
	   * Inserts a loading view at the start of the layer_id child of the given view. It returns
	   * that loading view, which callers keep as TitleView to show during top loads.
	   */
	  View InsertTitle(View rl) {
          horiz_index =0;
          LayoutInflater mInflater1 = (LayoutInflater)getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
          View ll=mInflater1.inflate(R.layout.loading, null);
          LinearLayout layer=(LinearLayout)rl.findViewById(R.id.layer_id);
          layer.addView(ll,horiz_index);
          ((LinearLayout) ll.findViewById(R.id.layoutday)).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
          horiz_index ++;
          return ll;
      }
    /**
     * Does nothing until onCreateView has set TitleView. After the first run, bfirst_loaded blocks
     * further runs.
     */
    public void LoadNow(){
        if (TitleView != null) {
            if (!bfirst_loaded){
                bfirst_loaded = true;

                Clear();
                TitleView.setVisibility(View.VISIBLE);
		            bloading= true;
		            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		        		new getNews().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,getActivity());
		        	else
		        		new getNews().execute(getActivity());
            }
        }
    }
	/**
	 * Uses Display.getSize on HONEYCOMB_MR2 and later, and the older getWidth otherwise. Both give
	 * the default display width in pixels.
	 */
	public static int getWidth(Context mContext){
	    int width=0;
	    WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
	        Point size = new Point();
	        display.getSize(size);
	        width = size.x;        
	    }
	    else{
	        width = display.getWidth();  // deprecated
	    }
	    return width;
	}
    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);
        //checks the orientation of the screen
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        } else
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
        }
    }
	  /**
	   * Builds one card from a JSON object and keeps the object as the view tag, so the click
	   * handler reads it back. Example insertion with card_index 4 and the bottom layer at 4: mode
	   * 2 adds at 3, just above it. Mode 1 adds at 1, just below the title. Mode 0 appends at 4.
	   * card_index is incremented even when mode 2 skips the add because card_index is 2 or less.
	   */
	  void InsertNewsLayer(final JSONObject jo) {
          LayoutInflater mInflater1 = (LayoutInflater)getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
          View ll=mInflater1.inflate(R.layout.ordered_grid, null);
          ll.setTag(jo);
          ll.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                  JSONObject jo=(JSONObject)v.getTag();
                  cur_venueid = jo.optString("venueid");
                  cur_userid = jo.optString("userid");
                  cur_orderid = jo.optString("orderid");
                  cur_tableid = jo.optString("tableid");
                  // Message 400 carries the tapped card's JSON to whoever set mHandler. Nothing is
                  // sent when mHandler is null.
                  if (mHandler != null) {
                      Message msg = new Message();
                      msg.what = 400;
                      msg.obj = jo;
                      mHandler.sendMessage(msg);
                  }
              } });
    String url=jo.optString("profile_url");
          AQuery aq = new AQuery(ll);
          aq.id(R.id.tv_file_desc).text(jo.optString("displayname"));
          aq.id(R.id.tv_def_quantity).text(jo.optString("disp_tarikh")+" tableid:"+jo.optString("tableid"));
      // A missing total_amount gives "" from optString, and Double.valueOf then throws
      // NumberFormatException. "12.5" renders as "12.50", with the decimal separator taken from
      // the default locale.
      aq.id(R.id.tv_unit_price).text(String.format("%.2f",Double.valueOf(jo.optString("total_amount"))));
          ImageOptions options = new ImageOptions();
          options.round = 1;
          aq.id(R.id.mosque_image).image(url,options);
          ((LinearLayout) ll.findViewById (R.id.layoutday)).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
          // In mode 2, card_index - 1 places older cards above the bottom loading layer, which
          // sits at the last index.
          if (mode == 2) {
              if (card_index > 2) {
                  rl.addView(ll, card_index-1);
              }
          } else if (mode ==1) // latest
              rl.addView(ll,1);
          else
	          rl.addView(ll,card_index);
	          card_index ++;
      }
      private void showMsg(String msg) {
          Toast toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG);
          toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
          toast.show();
      }
    /**
     * On the positive button, the tableid field's text becomes tableid and is also parsed as the
     * double quantity passed to addMenuItem. Non-numeric text makes Double.valueOf throw before
     * the task starts.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    ly.setVisibility(View.VISIBLE);
                    EditText et = (EditText) Quatity.findViewById(R.id.id_tableid);
                    tableid = et.getText().toString();
                    JSONObject jo = (JSONObject)Quatity.getTag();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        new addMenuItem(jo,Double.valueOf(et.getText().toString())).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getActivity());
                    else
                        new addMenuItem(jo,Double.valueOf(et.getText().toString())).execute(getActivity());

                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        }
    };


      /**
       * Appends a loading view at the end of rl, sized to xwidth from getWidth, and advances
       * card_index past it.
       */
      View InsertBottomLayer() {
    	LayoutInflater mInflater1 = (LayoutInflater)getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View ll=mInflater1.inflate(R.layout.loading, null);
        ((LinearLayout) ll.findViewById (R.id.layoutday)).setLayoutParams(new LinearLayout.LayoutParams(xwidth,LinearLayout.LayoutParams.WRAP_CONTENT));
        rl.addView(ll,card_index);
        card_index ++;
        return(ll);
     }
   	  /**
   	   * Any exception raised while resetting and restarting is caught and logged with the message
   	   * code.
   	   */
   	  class UpdateHandler extends Handler {
         @Override
         public void handleMessage(Message msg) {
             try {
             	if (msg.what == 100) {
             		Clear();
                     mode = 0;
                     idno = 0;
                     fidno =0;
                     bloading = true;
                     if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                 		new getNews().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,getActivity());
                 	else
                 		new getNews().execute(getActivity());
             	}
             } catch (Exception e) {
             	Log.e("CBACT","Message Handler="+String.valueOf(msg.what)+" err="+e.getMessage());
             } 
         }
 	  }
     /**
      * Reads the "device"/"id" metadata value through the SignageApplication helper.
      */
     public static String getUniqueID(Context mcontext) {
  	   String device;
     	device =	SignageApplication.getHelper(mcontext).get_meta_data("device", "id");
      return device;
  	}
 	 @Override
		public void onResume() {
		    super.onResume();
		}
	 @Override
		public void onPause() {
		    super.onPause();
		}
     
     /**
      * The URL carries the timezone offset in hours: a raw offset of 19800000 ms divided by
      * 3600000 gives 5.5. Mode 1 pages from fidno, the newest known id; modes 0 and 2 page from
      * idno.
      */
     public class getNews extends AsyncTask<Context, Void, JSONArray> {
     	 protected JSONArray doInBackground(Context... urls) {
            JSONArray json =null;
            //mode 0: normal, 1: latest, 2: older

            float off=TimeZone.getDefault().getOffset(new Date().getTime())/  (1000*60*60f) ;
            // The user, venue and status values are joined into the query without URL encoding.
            String url = nearby_svr+"bravivex/getmenu_items_ordered.php?timezone="+String.valueOf(off);
            String extra = "&userid="+userid+"&venueid="+venueid+"&order_status="+order_status+"&order="+String.valueOf(order);
            url += extra+"&mode="+String.valueOf(mode)+"&id="+String.valueOf(idno);
            if (mode ==1) {
                url = nearby_svr+"bravivex/getmenu_items_ordered.php?timezone="+String.valueOf(off);
                url += extra+"&mode="+String.valueOf(mode)+"&id="+String.valueOf(fidno);
            }
             Log.d("WS",url);

            Thread.currentThread().setContextClassLoader(getClass().getClassLoader());

            return json;
        }
         
         /**
          * For each object, idno becomes its id, so it ends as the last id in the batch. In modes
          * 0 and 1 the first object's id becomes fidno. A malformed element is skipped without
          * stopping the loop. Afterwards it clears bloading and hides the loading indicators even
          * when json is null.
          */
         protected void onPostExecute(final JSONArray json) {
             int i;
         	if (json != null) {
             	for (i=0;i<json.length();i++)
                     try {
                     	idno = json.getJSONObject(i).getInt("id");
                         if (mode ==0)
                        	 if (i==0) fidno =idno;
                         if (mode ==1) // Latest
                        	 if (i==0) fidno =idno;
                         InsertNewsLayer(json.getJSONObject(i));
                     } catch (JSONException e) {
                     }
             }
             bloading = false;
             ly.setVisibility(View.GONE);
         	// The bottom layer is created once, after the first batch, so mode 0 cards sit above
         	// it.
         	if (BottomView == null) BottomView = InsertBottomLayer();
         	TitleView.setVisibility(View.GONE);
         	BottomView.setVisibility(View.GONE);
         }
     }

    /**
     * Sends a menu item addition. The tableid is URL-encoded as UTF-8, and a
     * UnsupportedEncodingException is swallowed, leaving the task to return null.
     */
    public class addMenuItem extends AsyncTask<Context, Void, JSONArray> {
        JSONObject json;
        double quantity;

        addMenuItem(JSONObject jo,double quan) {
            json = jo;
            quantity = quan;
        }
        protected JSONArray doInBackground(Context... urls) {
            try {
                String url = nearby_svr+"bravivex/addmenu_items.php?userid="+userid+"&venueid="+venueid;
                url = url + "&menuid="+json.optString("menuid");
                url = url + "&quantity="+String.valueOf(quantity)+"&tableid="+URLEncoder.encode(tableid, "UTF-8");
                Log.d("WS",url);

                Thread.currentThread().setContextClassLoader(getClass().getClassLoader());

            } catch (UnsupportedEncodingException e) {

            }
            return null;
        }

        /**
         * Only a non-empty result with mHandler set updates tableid from the first element, hides
         * ly and sends message 300. bloading is cleared in every case.
         */
        protected void onPostExecute(final JSONArray json) {
            if (json != null && mHandler !=null) {
                    try {
                        if (json.length() > 0) {
                            JSONObject jo = json.getJSONObject(0);
                            tableid = jo.getString("tableid");
                            ly.setVisibility(View.GONE);
                            Message msg = new Message();
                            msg.what = 300;
                            mHandler.sendMessage(msg);
                        }
                    } catch (JSONException e) {

                    }

            }
            bloading = false;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (df != null)
        df.onActivityResult(
                requestCode, resultCode, data);
    }

    /**
     * Treats the build as an emulator when Build.PRODUCT equals "sdk" or contains "_sdk" or
     * "sdk_". For example, "sdk_gphone_x86" matches. A null PRODUCT gives false.
     */
    public static boolean isAndroidEmulator() {
        String model = Build.MODEL;
        Log.d("WS", "model="+model);
        String product = Build.PRODUCT;
        Log.d("WS", "product="+product);
        boolean isEmulator = false;
        if (product != null) {
            isEmulator = product.equals("sdk") || product.contains("_sdk") || product.contains("sdk_");
        }
        Log.d("WS", "isEmulator="+isEmulator);
        return isEmulator;
    }

}
