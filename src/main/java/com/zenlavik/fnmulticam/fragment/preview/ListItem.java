/*
 * A row in the preview list: either a title header or a file entry with its FileInfo and index;
 * the constructor used fixes isHeader permanently.
 */
package com.zenlavik.fnmulticam.fragment.preview;

import com.zenlavik.fnmulticam.file.FileInfo;

public class ListItem {
    public FileInfo file;
    public int index;
    public String title;
    public final boolean isHeader;

    public ListItem(FileInfo file, int index) {
        isHeader = false;
        this.file = file;
        this.index = index;
    }

    public ListItem(String title) {
        isHeader = true;
        this.title = title;
    }
}
