/*
 * ViewPager whose swiping can be switched off. While canSelect is false it neither intercepts nor
 * handles touches, so swipes don't change the page and the events go on to other views.
 */
package com.zenlavik.fnmulticam.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class FNViewPager extends ViewPager
{
	private boolean canSelect = true;

	public FNViewPager(Context context)
	{
		super(context);
	}

	public FNViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public boolean isCanSelect()
	{
		return canSelect;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		return !canSelect ? false : super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// When selection is off, the pager does not handle touches itself either.
		return !canSelect ? false : super.onTouchEvent(ev);
	}

	public void setCanSelect(boolean canSelect)
	{
		this.canSelect = canSelect;
	}
}
