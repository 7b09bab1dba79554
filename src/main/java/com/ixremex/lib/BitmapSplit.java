/*
 * Pairs a bitmap with the vertical offset given at construction; end_offset starts at 0.
 */
package com.ixremex.lib;

import android.graphics.Bitmap;

public class BitmapSplit{
	public Bitmap bmp=null;
	public int yoffset=0;
	public int end_offset = 0;
	
	public BitmapSplit(Bitmap bmp,int pyoffset)	{
		this.bmp = bmp;
		this.yoffset = pyoffset;
	}
}
