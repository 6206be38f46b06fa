/*
 * Holds one row of the file grid: a media file, a download entry, or a header title. The
 * constructor used sets the final header and downloadItem flags, and getView picks its drawing
 * path from them.
 */
package com.zenlavik.fnmulticam.fragment.folder;

import com.zenlavik.fnmulticam.file.FileInfo;

public class GridItem{
    public FolderFragment.ExtensionKind entry;
    public FileInfo mediaFile;
    public String title, name;
    public int iconRes;

    /**
     * Changed at runtime; getView reads it to pick the row background.
     */
    public boolean selected = false;
    /**
     * Final and set by the constructor, so a row cannot change kind; both false means a media row.
     */
    public final boolean header, downloadItem;

    public GridItem(FileInfo mediaFile) {
        header = false;
        downloadItem = false;
        this.mediaFile = mediaFile;
    }

    public GridItem(FolderFragment.ExtensionKind entry, String name, int iconRes) {
        header = false;
        downloadItem = true;
        this.entry = entry;
        this.name = name;
        this.iconRes = iconRes;
    }

    public GridItem(String title) {
        header = true;
        downloadItem = false;
        this.title = title;
    }
}
