package com.zenlavik.fnmulticam.widget;

import android.widget.BaseAdapter;

/**
 * Adapter that marks header positions (sticky headers; adapters disable them in isEnabled).
 */
public abstract class SelectableAdapter extends BaseAdapter
{
	public abstract boolean isHeader(int position);
}
