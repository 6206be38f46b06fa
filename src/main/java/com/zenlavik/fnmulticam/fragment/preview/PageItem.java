/*
 * Holds a single FileInfo as one page entry.
 */
package com.zenlavik.fnmulticam.fragment.preview;

import com.zenlavik.fnmulticam.file.FileInfo;

public class PageItem {
    public FileInfo file;

    public PageItem(FileInfo file) {
        this.file = file;
    }
}
