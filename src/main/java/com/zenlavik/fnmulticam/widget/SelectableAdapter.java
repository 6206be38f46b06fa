package com.zenlavik.fnmulticam.widget;

import android.widget.BaseAdapter;

/**
 * Adapter that can mark single positions as not selectable.
 */
public abstract class SelectableAdapter extends BaseAdapter
{
	public abstract boolean isPositionSelectable(int position);
}
