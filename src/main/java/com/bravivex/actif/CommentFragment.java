/*
 * Builds a vertical list of comment rows inside a scroll view and fills it from a background task.
 * onCreateView reads the arguments, puts a loading row at the top of rl and may start the first
 * fetch. After that, onResume fetches again whenever edit_enabled has been set. getNews builds the
 * request URL from nearby_svr, userid, mode and post_ID, and onPostExecute passes each returned
 * object to InsertNewsLayer, which places the row in rl by mode. card_index holds the next
 * insertion index in rl, and bloading stays true from the start of a fetch until onPostExecute.
 */
package com.bravivex.actif;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.bravivex.lib.MyScrollView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentFragment extends Fragment {
	/**
	 * Vertical container for the title layer, the comment rows and the bottom row; card_index
	 * counts positions in it.
	 */
	private LinearLayout rl;


	private String userid;
	private String nearby_svr;
    /**
     * Every view added for rl is also appended here in creation order, which differs from
     * on-screen order once mode 1 inserts rows at index 1.
     */
    private ArrayList<View> DayArrays;
	int xwidth,yheight;

	int horiz_index=0;
	/**
	 * Next insertion index in rl: 0 before the title layer, 1 after it, then one more per comment
	 * row and for the bottom row.
	 */
	int card_index=0;


	private boolean bloading=false;
	/**
	 * Never reset in this class, so firstLoad fetches at most once per fragment instance.
	 */
	private boolean bfirst_loaded=false;
	private boolean loadnow=false;

	/**
	 * Zero makes onResume fetch in mode 0, any other value in mode 1; read from the arguments in
	 * onCreateView.
	 */
	private int post_ID=0;
	/**
	 * comment_ID of the last element parsed by onPostExecute; appended to the request in mode 2.
	 */
	private	int idcomment=0;
	/**
	 * comment_ID of the first element of the latest mode 0 or mode 1 batch.
	 */
	private 	int fidcomment=0;

	/**
	 * Set from outside to ask for a reload on the next onResume; onResume clears it on every call,
	 * so a request made while a fetch is running is dropped.
	 */
	public boolean edit_enabled=false;


	private int mode=0;

	public View TitleView;
	public View BottomView=null;



	@Override
	public void onResume(){
		super.onResume();

		// Reloads only when asked and idle; the title row is a loading layout and stays visible
		// until onPostExecute hides it.
		if(!bloading&&edit_enabled){
		  bloading=true;

			if(TitleView!=null)
			  TitleView.setVisibility(View.VISIBLE);

			 if(post_ID==0) mode=0;
			 else           mode=1;

			 // From Honeycomb on, the thread-pool executor lets this task run beside other
			 // AsyncTasks instead of queuing on the default serial executor.
			 if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				new getNews().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getActivity());
			 }
			 else {
				new getNews().execute(getActivity());
			 }
		}
		edit_enabled=false;


   }
  @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {


	  // Resets counters and ids because onCreateView can run again on the same instance when its
	  // view is recreated.
	  card_index=0;

	  post_ID=0;
	  idcomment=0;
	  fidcomment=0;
	  mode=0;

	  DayArrays = new ArrayList<View>();


      // Arguments must be set before the view is created, or this line throws a
      // NullPointerException; getInt returns 0 for an absent post_ID, which selects mode 0.
      Bundle args = getArguments();
      userid = args.getString("userid");
      nearby_svr =args.getString("solat_svr");
      post_ID =args.getInt("post_ID");

		View rootView = inflater.inflate(R.layout.fasting_calendar, container, false);
        MyScrollView scrollView=(MyScrollView)rootView.findViewById(R.id.fragment_scroll_id);
        scrollView.setOnScrollViewListener(new MyScrollView.OnScrollViewListener() {

			@Override
			public void onScrollChanged(MyScrollView v, int l, int t, int oldl,int  oldt) {
            // We take the last son in the scrollview
            View view = (View) v.getChildAt(v.getChildCount() - 1);
            // diff is zero when the last child's bottom meets the bottom of the visible area, e.g.
            // bottom 2000, top 0, height 800, scrollY 1200 gives 2000-(800+1200+0)=0.
            int diff = (view.getBottom()-(v.getHeight() + v.getScrollY() + view.getTop()));

            if( diff == 0 ){
                Log.d("WS", "MyScrollView: Bottom has been reached");
            }

			}


        });


        rl = (LinearLayout)rootView.findViewById(R.id.big_frame);

		// insert the title into the horizontal layer
		View layerView= inflater.inflate(R.layout.layerui, null, false);

		xwidth=getWidth(getActivity()); yheight=730;
		// The title layer takes index 0 of rl, so rows inserted at index 1 land directly under it.
		TitleView=InsertTitle(layerView);

		DayArrays.add(TitleView);
		rl.addView(layerView, card_index);
		card_index++;
		yheight=280;

        // Without loadnow the first fetch waits for an outside call to firstLoad.
        this.loadnow =args.getBoolean("loadnow", false);

        if(loadnow){
           firstLoad();
        }


	  return rootView;
 	}






	/**
	 * Sets both flags before starting the task, so later calls do nothing and onResume starts no
	 * fetch until onPostExecute clears bloading; the mode used is the one onCreateView left, 0.
	 */
	public void firstLoad(){

	if(!bfirst_loaded){
		bfirst_loaded=true;
		bloading=true;

		 if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			new getNews().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getActivity());
		 }
		 else {
			new getNews().execute(getActivity());
		 }

	}//first_loaded

   }





	  public class getNews extends AsyncTask<Context, Void, JSONArray> {

			      @Override
			      protected JSONArray doInBackground(Context... cx) {
			        // nearby_svr must end with a slash because the path is appended directly, e.g.
			        // userid 7, mode 1 and post_ID 42 give
			        // ...cafe/getcomment_item.php?userid=7&moduleid=ucafe&mode=1&post_ID=42.
			        String url_json=nearby_svr+"cafe/getcomment_item.php"+"?userid="+userid+"&moduleid=ucafe"+"&mode="+String.valueOf(mode)+"&post_ID="+String.valueOf(post_ID);

			           if(mode==2) url_json=nearby_svr+"cafe/getcomment_item.php"+"?userid="+userid+"&moduleid=ucafe"+"&mode="+String.valueOf(mode)+"&post_ID="+String.valueOf(post_ID)+"&id"+String.valueOf(idcomment);
			           Log.d("WS", url_json);

			           Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
			           JSONArray array = null;

			           return array;
			      }

			      @Override
			      protected void onPostExecute(final JSONArray json) {

			        // A null result adds no rows, but the code still reaches the reset and hiding
			        // steps below.
			        if(json!=null){
			        for (int i = 0; i < json.length(); i++) {

			         try {

			           // After the loop idcomment holds the last element's comment_ID; an element
			           // missing a needed key throws, is skipped silently and adds no row.
			           idcomment=json.getJSONObject(i).getInt("comment_ID");


			        	 if(mode==0&&i==0) fidcomment=idcomment;
			        	 if(mode==1&&i==0) fidcomment=idcomment;

			           InsertNewsLayer(json.getJSONObject(i));



			         } catch (JSONException e) {
			         }
			        } //for loop
			        } //if(json!=null){


		             // Cleared on every completion, even an empty one, so onResume can start the
		             // next fetch.
		             bloading=false;

                    // The bottom loading row is created on the first completion and reused
                    // afterwards.
                    if(BottomView==null) BottomView=InsertBottomLayer();

                    TitleView.setVisibility(View.GONE);
		            BottomView.setVisibility(View.GONE);



			      }  //postexecute


		           };




	 /**
	  * A missing profile_url aborts before any view is made; a missing comment_content or nickname
	  * aborts after the row is in DayArrays but before it reaches rl or card_index changes.
	  */
	 void InsertNewsLayer(final JSONObject jsonObj){


			   try {

				    	final String profile_url =jsonObj.getString("profile_url");

					    LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					    View layoutview = vi.inflate(R.layout.news_items, null);
					    layoutview.setTag(jsonObj);
					    DayArrays.add(layoutview);

						AQuery aq= new AQuery(layoutview);

						// Loads the avatar with memory and file caching, sized toward a 200 px
						// width, keeping its aspect ratio.
						aq.id(R.id.profile_img).progress(null).image(jsonObj.getString("profile_url"), true, true,200,0,null,-1,Float.MAX_VALUE);
						aq.id(R.id.tv_news).text(jsonObj.getString("comment_content"));

						aq.id(R.id.tv_displayname).text(jsonObj.getString("nickname"));

                      // Mode 2 inserts before the last row, the bottom loading row, and only once
                      // card_index is above 2; mode 1 puts every row at index 1, so a batch
                      // appears in reverse order; mode 0 appends at card_index.
                      if(mode==2){
                    	 if(card_index>2) {
                    	   rl.addView(layoutview, card_index-1);     //-1 is for button at the end
                    	  }
                       }
                      else if(mode==1){
                    	 rl.addView(layoutview, 1);
                      }
                      else rl.addView(layoutview , card_index);



                		card_index++;


				} catch (JSONException e) {

				}





		  }

	 /**
	  * Appends a loading row at card_index, screen-wide and 70 px tall, and records it in
	  * DayArrays.
	  */
	 View InsertBottomLayer(){
		   View layoutBottom = null;
		   LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		   layoutBottom = vi.inflate(R.layout.loading,null);

		   DayArrays.add(layoutBottom);

		   LinearLayout layoutday=(LinearLayout)layoutBottom.findViewById(R.id.layoutday);
		   LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				   xwidth, 70, 0.0f);
				   layoutday.setLayoutParams(param);
		   rl.addView(layoutBottom,card_index);
		   card_index++;

	  return layoutBottom;
    }


		/**
		 * Only id 100 builds a dialog, titled More... with pparam as its text; any other id
		 * returns null.
		 */
		protected Dialog onCreateDialog(int id, final String pparam) {
				    	final Dialog dialog = null;
						AlertDialog.Builder builder;
		              switch (id) {
		              case 100:

		                		   builder = new AlertDialog.Builder(getActivity());
		                		   builder
		                		   .setTitle("More...");
		                		   builder.setIcon(android.R.drawable.ic_menu_info_details);
		                		   LayoutInflater inflater = LayoutInflater.from(getActivity());
		                		   View dialoglayout = inflater.inflate(R.layout.dialog, null);
		                		   TextView textdialog  = (TextView)dialoglayout.findViewById(R.id.dialogText);
		                		   textdialog.setText(pparam);

		                		   builder.setView(dialoglayout);

		                		   return builder.create();
		              }


		              return dialog;
		         }


      /**
       * Inflates a loading layout into the layer_id row of ll at horiz_index and makes it
       * screen-wide and 70 px tall; returns that loading view, not ll.
       */
      View InsertTitle(View ll){

 		    View layerView;

   		    LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
   		    layerView = vi.inflate(R.layout.loading, null);

   		    LinearLayout linearLayout= (LinearLayout)ll.findViewById(R.id.layer_id) ;
   		    linearLayout.addView(layerView ,horiz_index);

   		    LinearLayout layoutday=(LinearLayout)layerView.findViewById(R.id.layoutday);
   		    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
   				   xwidth, 70, 0.0f);
   				   layoutday.setLayoutParams(param);

   		    horiz_index++;

       return layerView ;


 		}



      /**
       * Returns 1 for portrait, 2 for landscape and 0 for any other orientation.
       */
      public int getScreenOrientation(){
    	    if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){
    	        return 1;  		}
    	    else if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
    	        return 2;  		}
    	    else{
    	                  return 0;    		}

    }

     /**
      * Screen width in pixels of the default display, from Display.getSize on API 13 and later and
      * from the deprecated getWidth before that.
      */
     public static int getWidth(Context mContext){
  		int width=0;
  		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
  		Display display = wm.getDefaultDisplay();
  		if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR2)
  		{
  			Point size = new Point();
  			display.getSize(size);
  			width = size.x;
  		}
  		else{
  			width = display.getWidth();  // Deprecated
  		}
  		return width;
  	}


      @Override
     public void onConfigurationChanged(Configuration newConfig) {
          super.onConfigurationChanged(newConfig);

          if(newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE){

            }

          else if(newConfig.orientation==Configuration.ORIENTATION_PORTRAIT){

    			}



          }




}
