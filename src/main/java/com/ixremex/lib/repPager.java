/*
 * Builds a fixed three-page pager adapter: two DailyReport fragments (monthly, then daily) and one
 * VisitReport fragment, each created once in the constructor and returned by position. Each page
 * gets its settings through an arguments bundle, and its user id is also set directly on the
 * fragment's userid field. The public fields keep direct references to the same instances held in
 * the list.
 */
package com.ixremex.lib;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class repPager extends FragmentPagerAdapter{
	public DailyReport myDailyReport=null;
	public DailyReport myMonthlyReport=null;
	public VisitReport myVisitReport=null;
	
	/**
	 * Page order comes from insertion order in the constructor: index 0 is monthly, 1 is daily and
	 * 2 is visit. getItem and getCount read only this list.
	 */
	public List<Fragment> fragments = new ArrayList<Fragment>();
	
	public repPager(FragmentManager fm, String nearby_svr, String login_id, String unique_id){
		 super(fm);
		 Bundle args1=new Bundle();
		 myMonthlyReport= new DailyReport();

		 Bundle args12=new Bundle();
		 args12.putString("name","");
		 args12.putString("venueid","");
		 args12.putString("userid",login_id);
		 myMonthlyReport.userid=login_id;
		 // Only the monthly page gets loadnow set to true; the daily and visit pages get false.
		 // The month flag is what tells the two DailyReport instances apart.
		 args12.putBoolean("loadnow", true);
		 args12.putBoolean("month", true);
		 
		 myMonthlyReport.setArguments(args12);
		 fragments.add(myMonthlyReport);		
		
		 Bundle args=new Bundle();
		 myDailyReport=new DailyReport();

		 Bundle args2=new Bundle();
		 args2.putString("name","");
		 args2.putString("venueid","");
		 args2.putString("userid",login_id);
		 myDailyReport.userid=login_id;
		 args2.putBoolean("loadnow", false);
		 args2.putBoolean("month", false);
		 
		 myDailyReport.setArguments(args2);
		 fragments.add(myDailyReport);		

		 
		 Bundle args3=new Bundle();
		 myVisitReport= new VisitReport();

		 Bundle args32=new Bundle();
		 args32.putString("name","");
		 args32.putString("venueid","");
		 args32.putString("userid",login_id);
		 myVisitReport.userid=login_id;
		 args32.putBoolean("loadnow", false);

		 
		 myVisitReport.setArguments(args32);
		 fragments.add(myVisitReport);

		}
	@Override
	public Fragment getItem(int position) {
		// A position outside 0..2 throws IndexOutOfBoundsException; the pager keeps within range
		// because getCount returns the list size.
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}	
}
