/*
 * One firmware entry in a pager list; selected drives the row background in ItemListAdapter.
 */
package com.zenlavik.fnmulticam.fragment.firmware;

import com.zenlavik.ota.model.FirmwareInfo;

public class Item {

    public final boolean isTitle;
    public String title; // for title
    public FirmwareInfo firmware;
    public boolean selected = false;

    public Item(FirmwareInfo firmware) {
        isTitle = false;
        this.firmware = firmware;
    }
}
