/*
 * Fragment that shows a vertical list of report cards for one venue inside a custom scroll view.
 * onCreateView reads venueid, userid and the server base from the arguments, puts a loading title
 * card at row 0 and optionally starts the first fetch, and the scroll listener starts another
 * getNews task each time the bottom is reached. getNews builds its request link from mode and the
 * id cursors idno or fidno; its onPostExecute turns each returned JSON object into a card through
 * InsertNewsLayer, then clears bloading and hides the loading views. card_index is the next
 * insertion row in rl, and DayArrays keeps every inserted view so their widths can be reset when
 * the configuration changes.
 */
package com.bravivex.actif;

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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.bravivex.lib.MyScrollView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewReport extends Fragment {

	private String nearby_svr;
	private String userid;
	private String venueid;
	/**
	 * Set before a fetch starts and cleared in getNews.onPostExecute; while true, further
	 * bottom-of-scroll events start no new task.
	 */
	private boolean bloading = false;
	/**
	 * Public so a host can tell whether firstLoad has already run; firstLoad sets it so the first
	 * fetch happens at most once per view creation.
	 */
	public boolean bfirst_loaded = false;
	private boolean loadnow = false;
	private LinearLayout rl;
	int horiz_index = 0;
	/**
	 * Next child index in rl for a new card; starts at 1 after the title card takes row 0.
	 */
	int card_index = 0;
	/**
	 * Id of the last item in the most recent batch, used as the paging cursor; 0 means nothing has
	 * loaded yet.
	 */
	private int idno = 0;
	/**
	 * Id of the first item of a mode 0 or mode 1 batch, sent as the id when mode is 1.
	 */
	private int fidno = 0;
	/**
	 * Request mode sent to the server and used by InsertNewsLayer to pick the insertion row: 0 for
	 * the first load, 1 for inserting at the top, 2 for appending above the bottom loader.
	 */
	private int mode = 0;
	/**
	 * Holds the title, each report card and the bottom loader so onConfigurationChanged can resize
	 * all of them.
	 */
	private ArrayList<View> DayArrays;
	public boolean badmin = false;
	public boolean edit_enabled = false;

	int xwidth;
	int yheight;
	public View TitleView;
	public View BottomView=null;

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,final Bundle savedInstanceState) {

		// Resets paging and loading state because a retained fragment can create its view again.
		this.idno = 0;
		this.fidno = 0;
		this.mode = 0;
		this.card_index = 0;
		this.bloading = false;
		this.bfirst_loaded = false;
		this.loadnow = false;

		venueid=getArguments().getString("venueid");
		userid=getArguments().getString("userid");
		nearby_svr=getArguments().getString("solat_svr");
		

		DayArrays = new ArrayList<View>();
		View v= inflater.inflate(R.layout.fasting_calendar, container, false);
		MyScrollView scrollView= (MyScrollView) v.findViewById(R.id.fragment_scroll_id);
		scrollView.setOnScrollViewListener(new MyScrollView.OnScrollViewListener() {
			@Override
			public void onScrollChanged(MyScrollView v, int l, int t, int oldl, int oldt) {
				// We take the last son in the scrollview
				// get it to the buttom y position
				// check if it is equal to the scrollview

				View view = (View) v.getChildAt(v.getChildCount() - 1);
				// The last child's bottom minus the visible bottom edge in content coordinates;
				// zero means the view is scrolled fully down.
				int diff = (view.getBottom() - (v.getHeight() + v.getScrollY() + view.getTop()));
				if (diff == 0) {
					// if diff is zero, then bottom has been reached
					Log.d("WS", "MyScrollView: Bottom has been reached");
					if (!bloading) {
						bloading = true;
						if (null!=BottomView) BottomView.setVisibility(View.VISIBLE);
						// Before any batch has arrived idno is 0, so this fetch is a first load;
						// after that it asks for the page following idno.
						if (idno==0) 
							mode = 0;	
						else 
							mode = 2;
						// The thread pool executor lets this task run alongside other AsyncTasks;
						// execute() is kept for API levels below 11.
						if (Build.VERSION.SDK_INT >= 11)
							new getNews().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getActivity());
						else
							new getNews().execute(getActivity());
					}
				}

				if (v.getScrollY() == 0) {
					// top is reached
					Log.d("WS", "MyScrollView: top has been reached");
				}
			}
		});
		
		rl = (LinearLayout) v.findViewById(R.id.big_frame);

		View ll;
		ll = (View) inflater.inflate(R.layout.layerui, null);
		xwidth=getWidth(getActivity());
		yheight=530;

		TitleView=InsertTitle(ll);
		DayArrays.add(TitleView);
		rl.addView(ll,card_index);
		card_index++;
		yheight=330;

		// When the "loadnow" argument is absent or false, the first fetch waits until a caller
		// invokes firstLoad.
		loadnow=getArguments().getBoolean("loadnow",false);
		if (loadnow) firstLoad();

		return v;
	}

	/**
	 * Runs the first fetch with the current mode and idno, both 0 right after onCreateView, and
	 * sets bloading so a scroll to the bottom cannot start a second one at the same time.
	 */
	public void firstLoad() {
		if (!bfirst_loaded) {
			bfirst_loaded = true;
			bloading = true;
			if (Build.VERSION.SDK_INT >= 11)
				new getNews().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getActivity());
			else
				new getNews().execute(getActivity());
		}
	}

	/**
	 * Inflates a card from one report object and inserts it into rl; a missing field throws
	 * JSONException, which skips the card before it is added anywhere.
	 */
	void InsertNewsLayer(final JSONObject json) {
		try {
			String profile_url=json.getString("profile_url");
			// Reading id here makes an object without an id fail before any view is created.
			json.getInt("id");

			View ll;
			LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ll = (View) vi.inflate(R.layout.following, null);
			LinearLayout layoutday=(LinearLayout)ll.findViewById(R.id.layoutday);
			// Cards are 8 px narrower than the screen width and 130 px tall, with 4 px side
			// margins filling the gap.
			LinearLayout.LayoutParams layoutdayparams = new LinearLayout.LayoutParams(xwidth-8,130);
			layoutdayparams.setMargins(4,1,4,1);
			layoutday.setLayoutParams(layoutdayparams);
			
			DayArrays.add(ll);
			
			TextView tv_displayname=(TextView) ll.findViewById(R.id.tv_displayname);
			String friendly_name=json.getString("displayname");
			// org.json returns a JSON null as the text "null" here, so that text is replaced by
			// the userid.
			if (friendly_name.equals("null")) friendly_name=json.getString("userid");
			tv_displayname.setText(friendly_name);

			TextView tv_venue;
			tv_venue=(TextView) ll.findViewById(R.id.tv_venue);
			tv_venue.setText(json.getString("comments"));

			Button idfunc=(Button) ll.findViewById(R.id.id_action_member);
			idfunc.setVisibility(View.GONE);

			AQuery aq = new AQuery(ll);
			ImageOptions io1 = new ImageOptions();
			io1.round = 2;
			aq.id(R.id.profile_image).image(profile_url, io1); 

			// In mode 2 the card goes at card_index-1, just above the bottom loader, and is added
			// only when card_index is above 2; mode 1 puts it at row 1 just under the title, and
			// mode 0 puts it at card_index.
			if (this.mode == 2) {
				if (this.card_index>2) 
					rl.addView(ll, (card_index-1));
			}
			else
			if (this.mode == 1) 
				rl.addView(ll, 1);
			else
				rl.addView(ll, card_index);
			
			
			card_index++;
		} catch (JSONException e) {
		}
	}

	/**
	 * Inflates the loading layout into the layer_id container of ll and returns it, so the caller
	 * can hide it once the first batch is handled.
	 */
	View InsertTitle(View ll) {
		horiz_index = 0;
		View llday;
		LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		llday = (View) vi.inflate(R.layout.loading, null);
		LinearLayout llweek = (LinearLayout) ll.findViewById(R.id.layer_id);
		llweek.addView(llday, horiz_index);
		LinearLayout layoutday=(LinearLayout)llday.findViewById(R.id.layoutday);
		LinearLayout.LayoutParams layoutdayparams = new LinearLayout.LayoutParams(xwidth,70);
		layoutday.setLayoutParams(layoutdayparams);
		horiz_index++;
		return llday;
	}

	/**
	 * Appends a loading row at card_index and records it in DayArrays; getNews creates it only
	 * once and afterwards reuses it as the view it shows and hides.
	 */
	View InsertBottomLayer() {
		View templay;
		LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		templay = (View) vi.inflate(R.layout.loading, null);
		DayArrays.add(templay);
		LinearLayout layoutday=(LinearLayout)templay.findViewById(R.id.layoutday);
		LinearLayout.LayoutParams layoutdayparams = new LinearLayout.LayoutParams(xwidth,70);
		layoutday.setLayoutParams(layoutdayparams);
		rl.addView(templay, card_index);
		card_index++;
		return templay;
	}

	/**
	 * Returns 1 for portrait, 2 for landscape and 0 for any other orientation value.
	 */
	public int getScreenOrientation()
	{
		if (getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT)
		{
			return 1;
		}
		else if (getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)
		{
			return 2;
		}
		return 0;
	}

	public static int getWidth(Context mContext){
		int width=0;
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		// Display.getSize is used from API 13 (HONEYCOMB_MR2) on; older devices fall back to
		// Display.getWidth.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR2){
			Point size = new Point();
			display.getSize(size);
			width = size.x;
		}
		else{
			width = display.getWidth();  // deprecated
		}
		return width;
	}

	/**
	 * Re-measures the screen width and gives every tracked view the card size: 8 px under full
	 * width, 130 px tall, 4 px side margins.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		for (int i=0; i<DayArrays.size(); i++) {
			View ll=(View)DayArrays.get(i);
			xwidth=getWidth(getActivity());
			LinearLayout layoutday=(LinearLayout)ll.findViewById(R.id.layoutday);
			LinearLayout.LayoutParams layoutdayparams = new LinearLayout.LayoutParams(xwidth-8,130);
			layoutdayparams.setMargins(4,1,4,1);
			layoutday.setLayoutParams(layoutdayparams);
		}
	}

	/**
	 * Task that builds an approverequester link from the venue, user and mode it was given and
	 * logs it. In onPostExecute, a non-null array sets the card label to "Following" for mode
	 * FOLLOW and to "MEMBER" otherwise, and writes the mode as admin_status into the JSON object
	 * stored as the action button's tag.
	 */
	public class getApprove extends AsyncTask<Context, Void, JSONArray> {

		String venueid, app_userid,mode;
		View ll;
		getApprove(String venueid, String userid, String mode, View ll) {
			this.venueid=venueid;
			this.app_userid=userid;
			this.ll=ll;
			this.mode=mode;
		}

		@Override
		protected JSONArray doInBackground(Context... params) {

			String link="";
			link = nearby_svr + "bravivex/approverequester.php?userid="+this.app_userid+"&venueid="+this.venueid+"&mode="+this.mode;
			Log.d("WS",link);
			Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
			return null;
		}

		@Override
		protected void onPostExecute(final JSONArray jsonArr) {
			if (null != jsonArr) { 
				TextView tv_venue = (TextView) ll.findViewById(R.id.tv_venue);
				if (mode.equals("FOLLOW"))
					tv_venue.setText("Following");
				else
					tv_venue.setText("MEMBER");
				Button idfunc = (Button) ll.findViewById(R.id.id_action_member);
				JSONObject json=(JSONObject)idfunc.getTag();
				try {
					json.put("admin_status",mode);
				} catch (JSONException e) {
				}
			}
		}
	}

	/**
	 * Task that builds the getreports link from the fragment's paging fields and hands its array
	 * to onPostExecute on the UI thread.
	 */
	public class getNews extends AsyncTask<Context, Void, JSONArray> {
		getNews() {
		}

		@Override
		protected JSONArray doInBackground(Context... params) {
			String link="";
			link = nearby_svr + "bravivex/getreports.php?userid="+userid+"&venueid="+venueid+"&mode="+String.valueOf(mode)+"&id="+String.valueOf(idno);
			// In mode 1 the id sent is fidno, the first id of the earlier batch, instead of idno.
			if (mode==1) link = nearby_svr + "bravivex/getreports.php?userid="+userid+"&venueid="+venueid+"&mode="+String.valueOf(mode)+"&id="+String.valueOf(fidno);

			Log.d("WS",link);
			Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
			return null;
		}

		@Override
		protected void onPostExecute(final JSONArray jsonArr) {
			if (null != jsonArr) { 
				for (int i = 0; i < jsonArr.length(); i++) {
					JSONObject json;
					try {
						json = jsonArr.getJSONObject(i);
						// After the loop idno holds the id of the last object read, which becomes
						// the cursor for the next mode 2 request.
						idno = json.getInt("id"); // keep last idno
						// In modes 0 and 1 the first object's id is also saved as fidno; for ids
						// 50 then 49, fidno becomes 50 and idno ends at 49.
						if (mode == 0 && i==0)
							fidno = idno;
						if (mode == 1 && i==0)
							fidno = idno;
						InsertNewsLayer(jsonArr.getJSONObject(i));
					} catch (JSONException e) {
					}
				}
			}

			// Cleared even for a null or empty result, so the next bottom-of-scroll event can
			// start another fetch.
			bloading = false;
			// The bottom loader is created lazily after the first result and then only hidden here
			// and shown again by the scroll listener.
			if (null==BottomView) BottomView = InsertBottomLayer();
			TitleView.setVisibility(View.GONE);
			BottomView.setVisibility(View.GONE);
		}
	}
}
