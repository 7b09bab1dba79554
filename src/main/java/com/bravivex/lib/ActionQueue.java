package com.bravivex.lib;

import android.view.View;

// A server action waiting in coreAsync's queue while another one is loading
public class ActionQueue {
	public int cmd;
	public View obj;
	public View orig;
	public String querystr = "";

	public ActionQueue(int acmd, View aobj, View aorig)
	{
		cmd = acmd;
		obj = aobj;
		orig = aorig;
	}

	public ActionQueue(int acmd, View aobj, View aorig, String qs)
	{
		this(acmd, aobj, aorig);
		querystr = qs;
	}
}
