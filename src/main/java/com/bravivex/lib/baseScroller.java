package com.bravivex.lib;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// A screen that loads pages of items from the server and lays them out in a MyScrollView:
// the title view on top of the list (rl), the items, then the bottom view shown while the next page loads
public class baseScroller extends coreAsync
{
	public int mode=0;							// 0: first page, 1: newer items (top), 2: older items (bottom)
	public int list_type=0;						// command of the list on screen, loaded again at the top/bottom
	public int init_cmd=0;						// command of the first load
	public boolean bfirst_loaded=false;
	public boolean location_changed_loaded=false;
	public boolean top_scroll=true;				// reaching the top loads newer items
	public boolean bot_scroll=true;				// reaching the bottom loads older items
	public boolean hide_title=true;				// hide the title view once an answer came
	public int limit_bot_count=0;				// items the list must hold before reaching the bottom loads more
	public int tcount_scroll=0;					// pages loaded by reaching the top or bottom since the list started
	public View TitleView=null;
	public View BottomView=null;
	public View rootView=null;
	public LinearLayout rl=null;
	public MyScrollView myScrollView=null;
	public Location mCurrentLocation=null;

	public baseScroller(final Context acontext,View aparent,MyScrollView swipe_view,LinearLayout ll,String auserid,String akeyid,boolean post,boolean atop_scroll,boolean abot_scroll)
	{
		super(acontext,post);
		init(aparent,swipe_view,ll,auserid,akeyid,atop_scroll,abot_scroll);
	}

	public baseScroller(final Context acontext,View aparent,MyScrollView swipe_view,LinearLayout ll,String auserid,String akeyid,boolean post,boolean atop_scroll,boolean abot_scroll,Handler tempHandler)
	{
		super(acontext,post,tempHandler);
		init(aparent,swipe_view,ll,auserid,akeyid,atop_scroll,abot_scroll);
	}

	private void init(View aparent,MyScrollView swipe_view,LinearLayout ll,String auserid,String akeyid,boolean atop_scroll,boolean abot_scroll)
	{
		rootView=aparent;
		myScrollView=swipe_view;
		rl=ll;
		userid=auserid;
		keyid=akeyid;
		top_scroll=atop_scroll;
		bot_scroll=abot_scroll;
		TAG="scroller";
		if (myScrollView!=null)
		{
			myScrollView.setOnScrollViewListener(new MyScrollView.OnScrollViewListener() {
				@Override
				public void onScrollChanged(MyScrollView v,int l,int t,int oldl,int oldt)
				{
					View view=v.getChildAt(v.getChildCount()-1);
					if (view!=null)
						doObservableDisplay(v.getHeight(),view.getBottom(),l,t,oldl,oldt);
				}
				@Override
				public void onReachTop(MyScrollView v)
				{
					if (top_scroll)
						LoadTop();
				}
				@Override
				public void onReachBottom(MyScrollView v)
				{
					if (bot_scroll)
						LoadBottom();
				}
			});
		}
		// the title is up once the host has built the screen: hosts use TitleView without firstLoad (FoodReport)
		new Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run()
			{
				putTitle();
			}
		});
	}

	private void putTitle()
	{
		if (TitleView==null && rl!=null)
		{
			TitleView=InsertTitle();
			if (TitleView!=null)
				rl.addView(TitleView,0);
		}
	}

	// Called on every scroll: h is the height of the scroll view, total_y the height of its content
	protected void doObservableDisplay(float h,float total_y,int l,int t,int oldl,int oldt)
	{

	}

	protected boolean firstload_cond()
	{
		return (!bfirst_loaded && !bloading);
	}

	// Puts the title view on top of the list and sends the first command
	// (search screens answer false: their title is put up, their list waits for the search)
	public void firstLoad()
	{
		putTitle();
		if (firstload_cond())
		{
			bfirst_loaded=true;
			mode=0;
			tcount_scroll=0;
			if (TitleView!=null)
			{
				TitleView.setVisibility(View.VISIBLE);
				View pb=TitleView.findViewById(R.id.pbHeaderProgress);
				if (pb!=null)
					pb.setVisibility(View.VISIBLE);
			}
			Log.d(TAG,"first load cmd="+init_cmd);
			do_server_action(init_cmd,null,null);
		}
	}

	// Newer items: the subclass sets mode (and list_type) in onReachTop, then the list command goes out
	public void LoadTop()
	{
		if (bloading)
			return;
		onReachTop(list_type);
		if (do_server_action(list_type,null,null) && list_type>0)
			tcount_scroll++;
	}

	// Older items, once the list holds limit_bot_count items
	protected void LoadBottom()
	{
		if (bloading || item_count()<limit_bot_count)
			return;
		onReachBottom(list_type);
		if (do_server_action(list_type,null,null) && list_type>0)
			tcount_scroll++;
	}

	protected void onReachTop(int thecommand_type)
	{
		if (data_loaded)
			mode=1;
		else
			mode=0;
		if (TitleView!=null)
		{
			View pb=TitleView.findViewById(R.id.pbHeaderProgress);
			if (pb!=null)
				pb.setVisibility(View.VISIBLE);
		}
	}

	protected void onReachBottom(int thecommand_type)
	{
		if (data_loaded)
			mode=2;
		else
			mode=0;
		if (BottomView!=null)
			BottomView.setVisibility(View.VISIBLE);
	}

	// number of item views in the list, without the title and bottom views
	protected int item_count()
	{
		int n=rl.getChildCount();
		if (TitleView!=null && rl.indexOfChild(TitleView)>=0)
			n--;
		if (BottomView!=null && rl.indexOfChild(BottomView)>=0)
			n--;
		return n;
	}

	// The view on top of the list: a loading line with its progress bar
	public View InsertTitle()
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.loading, null);
		LinearLayout ll = (LinearLayout) v.findViewById(R.id.layoutday);
		ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return v;
	}

	// The view at the end of the list, shown while older items load
	protected View InsertBottomLayer()
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.loading, null);
		LinearLayout ll = (LinearLayout) v.findViewById(R.id.layoutday);
		ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		rl.addView(v, rl.getChildCount());
		return v;
	}

	// The view of one item; null leaves the item out
	protected View InsertLayer(int cmd,JSONObject jsonObj)
	{
		return null;
	}

	// Refreshes the view of an item already in the list; false lets a new view replace it
	protected boolean update_layer(int cmd,View rowView,JSONObject jsonObj)
	{
		return false;
	}

	// the item view whose tag has the same keyid as jsonObj
	protected View find_layer(JSONObject jsonObj)
	{
		if (!jsonObj.has(keyid))
			return null;
		String key=jsonObj.optString(keyid);
		for (int i=0;i<rl.getChildCount();i++)
		{
			Object tag=rl.getChildAt(i).getTag();
			if (tag instanceof JSONObject && ((JSONObject) tag).has(keyid) && ((JSONObject) tag).optString(keyid).equals(key))
				return rl.getChildAt(i);
		}
		return null;
	}

	// Lays out item index of an answer: newer items (mode 1) under the title, the others above the bottom view
	@Override
	protected void InsertItems(final int command_id,final View obj,final JSONArray json,final int index)
	{
		JSONObject item;
		try {
			item=json.getJSONObject(index);
		} catch (JSONException e) {
			return;
		}
		View old=find_layer(item);
		if (old!=null && update_layer(command_id,old,item))
			return;
		View ll=InsertLayer(command_id,item);
		if (ll==null)
			return;
		if (ll.getTag()==null)
			ll.setTag(item);
		if (old!=null)
			rl.removeView(old);
		if (mode==1)
		{
			if (TitleView!=null && rl.indexOfChild(TitleView)>=0)
				rl.addView(ll,rl.indexOfChild(TitleView)+1);
			else
				rl.addView(ll,0);
		}
		else
		{
			if (BottomView!=null && rl.indexOfChild(BottomView)>=0)
				rl.addView(ll,rl.indexOfChild(BottomView));
			else
				rl.addView(ll,rl.getChildCount());
		}
	}

	// After each answer: stop the progress, keep the bottom view hidden at the end of the list
	@Override
	protected void onPostAction(final int command_id,final View obj,boolean err)
	{
		if (TitleView!=null)
		{
			View pb=TitleView.findViewById(R.id.pbHeaderProgress);
			if (pb!=null)
				pb.setVisibility(View.GONE);
			if (hide_title)
				TitleView.setVisibility(View.GONE);
		}
		if (BottomView==null)
			BottomView=InsertBottomLayer();
		if (BottomView!=null)
			BottomView.setVisibility(View.GONE);
	}

	// Removes every item, keeps the title view
	@Override
	public void Clear()
	{
		if (rl != null)
		{
			for (int i=rl.getChildCount()-1;i>=0;i--)
			{
				if (rl.getChildAt(i)!=TitleView)
					rl.removeViewAt(i);
			}
		}
		onClear();
		mode=0;
		tcount_scroll=0;
		BottomView=null;
	}

	protected void onClear()
	{

	}

	// The first location fix starts the first load
	public void LocationChanged(Location l)
	{
		mCurrentLocation=l;
		if (!location_changed_loaded)
		{
			location_changed_loaded=true;
			bfirst_loaded=false;
			data_loaded=false;
			firstLoad();
		}
	}

	// Called by the hosting activity
	public void onResume()
	{

	}

	public void onPause()
	{

	}
}
