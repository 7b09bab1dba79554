package com.ixremex.lib;

import android.content.Intent;
import android.graphics.drawable.Drawable;

// A crop app offered by MenuItemFragment.doCrop
public class CropOption {
	public CharSequence title;
	public Drawable icon;
	public Intent appIntent;
}
