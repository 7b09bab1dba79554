/*
 * Sets up a baseScroller for a given server address and sets its mode when scrolling reaches the
 * top or bottom, choosing by whether id_2 is set. It allows the first load only while none has
 * happened and bloading is false. Clearing removes every row but the first. Three helpers inflate
 * an img_grid layout into one of three menu containers inside a given row view.
 */
package com.bravivex.lib;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

public class genericScroller extends baseScroller
{
	/**
	 * Replaced by the svr argument in both constructors.
	 */
	protected String nearby_svr = "https://www.app-server.example/";
	protected int command_id=0;
	protected int id_2=0;
	protected int last_index=-1;
	public int command_type=0;
	protected boolean get_profile=false;
	public boolean edited=false;
	public genericScroller(final Context acontext,View aparent,MyScrollView swipe_view,LinearLayout ll,String auserid,final String svr)
	{		
		super(acontext,aparent,swipe_view,ll,auserid,"id",true,true,true);
		top_scroll=false;
		hide_title=false;
		nearby_svr=svr;
	}
	
	public genericScroller(final Context acontext,View aparent,MyScrollView swipe_view,LinearLayout ll,String auserid,final String svr,Handler tempHandler)
	{		
		super(acontext,aparent,swipe_view,ll,auserid,"id",true,true,true,tempHandler);
		top_scroll=false;
		hide_title=false;
		nearby_svr=svr;
	}
	
	@Override
	protected void onReachTop(int thecommand_type)
	{
		// mode becomes 0 when id_2 is 0 and 1 otherwise; onReachBottom uses 2 in the second case.
		if (id_2==0)
		{
			mode=0;		
		}
		else
		{
			mode=1;
		}
	
	}
	
	@Override
	protected void onReachBottom(int thecommand_type)
	{
		if (id_2==0)
		{
			mode=0;		
		}
		else
		{
			mode=2;
		}
	}
	
	@Override
	protected boolean firstload_cond()
	{
		// Allows the first load only if none has completed and bloading is false.
		return (!bfirst_loaded && !bloading);
		
	}

	
	@Override
	public void LocationChanged(Location l)
	{
		super.LocationChanged(l);
		
	}
	@Override
	public void Clear()
	{
		if (rl != null)
		{
			// remove all children except the first
			try {
				// Repeatedly removes index 1 until one child is left. A NullPointerException
				// during removal is ignored and clearing continues with onClear.
				while (rl.getChildCount() > 1)
					rl.removeViewAt(1);		
				} catch (NullPointerException e) {
			}
		}
		onClear();
		// mode and BottomView are reset after onClear has run.
		mode=0;
		BottomView=null;
	}
	
	

	/**
	 * Inflates img_grid with no parent, so its root's layout attributes are ignored and the
	 * container supplies default parameters. It appends the view to menu_arrange1 inside v and
	 * returns it, throwing NullPointerException if v has no such child. The second and third
	 * helpers differ only in the container id.
	 */
	protected View getFirstView(final View v)
	{
	    LayoutInflater inflater = ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE));
	    View view = inflater.inflate(R.layout.img_grid, null);
		LinearLayout menu_arrange =(LinearLayout) v.findViewById(R.id.menu_arrange1);
		menu_arrange.addView(view);
		
		return view;
	}
	protected View getSecondView(final View v)
	{
	    LayoutInflater inflater = ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE));
	    View view = inflater.inflate(R.layout.img_grid, null);
		LinearLayout menu_arrange =(LinearLayout) v.findViewById(R.id.menu_arrange2);
		menu_arrange.addView(view);
		
		return view;
	}	

	protected View getThirdView(final View v)
	{
	    LayoutInflater inflater = ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE));
	    View view = inflater.inflate(R.layout.img_grid, null);
		LinearLayout menu_arrange =(LinearLayout) v.findViewById(R.id.menu_arrange3);
		menu_arrange.addView(view);
		
		return view;
	}	
}
