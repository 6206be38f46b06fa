/*
 * Pairs the grid items a folder page shows with a file list, both held as given.
 */
package com.zenlavik.fnmulticam.fragment.folder;

import com.zenlavik.fnmulticam.file.FileInfo;

import java.util.ArrayList;

public class PageData {

	public ArrayList<GridItem> items;
	public ArrayList<FileInfo> files;

	public PageData(ArrayList<GridItem> items, ArrayList<FileInfo> files) {
		this.items = items;
		this.files = files;
	}
}
