/*
 * Holds the items shown on one page of GroupPagerAdapter.
 */
package com.zenlavik.fnmulticam.fragment.firmware;

import java.util.ArrayList;

public class ItemGroup {
	public ArrayList<Item> items;
	
	public ItemGroup(ArrayList<Item> items) {
		this.items = items;
	}
}
