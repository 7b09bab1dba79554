/*
 * Pager adapter backed by a fragment list that holds one OrderedItem. The constructor passes that
 * fragment its name, venue, user, order and admin flags through an argument bundle. The user id is
 * also set directly on the fragment. getItem and getCount index into the list.
 */
package com.ixremex.lib;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class cafePagerAdapter extends FragmentPagerAdapter {
	public List<Fragment> fragments = new ArrayList<Fragment>();
	public OrderedItem myOrderedItem = new OrderedItem();

	public cafePagerAdapter(FragmentManager fm, String nearby_svr, String venueid, String userid, String Name, boolean Order,
			boolean badmin) {
		super(fm);
		Bundle extras = new Bundle();
		extras.putString("name", Name);
		extras.putString("venueid", venueid);
		extras.putString("userid", userid);
		extras.putBoolean("order", Order);
		extras.putBoolean("admin", badmin);
		myOrderedItem.userid = userid;
		// loadnow is always true here.
		extras.putBoolean("loadnow", true);
		myOrderedItem.setArguments(extras);
		fragments.add(myOrderedItem);
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

}
