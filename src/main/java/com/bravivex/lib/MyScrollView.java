package com.bravivex.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

// A ScrollView that tells its listener when it scrolls and when it reaches its top or bottom
public class MyScrollView extends ScrollView
{
	public interface OnScrollViewListener
	{
		void onScrollChanged(MyScrollView v, int l, int t, int oldl, int oldt);

		// the view has been scrolled up to its top
		default void onReachTop(MyScrollView v)
		{
		}

		// the view has been scrolled down to the end of its content
		default void onReachBottom(MyScrollView v)
		{
		}
	}

	private OnScrollViewListener scrollViewListener = null;

	public MyScrollView(Context context)
	{
		super(context);
	}

	public MyScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public MyScrollView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public void setOnScrollViewListener(OnScrollViewListener l)
	{
		scrollViewListener = l;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
		if (scrollViewListener == null)
			return;
		scrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
		if (t < oldt && t <= 0)
			scrollViewListener.onReachTop(this);
		if (t > oldt && getChildCount() > 0)
		{
			View view = getChildAt(getChildCount() - 1);
			int diff = view.getBottom() + getPaddingBottom() - (getHeight() + t);
			if (diff <= 0)
				scrollViewListener.onReachBottom(this);
		}
	}
}
