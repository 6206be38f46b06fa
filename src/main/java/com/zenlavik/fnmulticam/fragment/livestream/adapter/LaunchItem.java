/*
 * Holds the display data for one launch row: LaunchAdapter shows selectedIconRes and
 * selectedTextColor when selected is true and the normal pair otherwise. The two color fields are
 * color resource ids, resolved through getResources().getColor, not raw color values.
 */
package com.zenlavik.fnmulticam.fragment.livestream.adapter;

/**
 * The data class of launch item data.
 */
public class LaunchItem {
    public int normalIconRes;
    public int selectedIconRes;
    public int normalTextColor;
    public int selectedTextColor;
    public String text;
    public boolean selected;

    public LaunchItem(int normalIconRes, int selectedIconRes, int normalTextColor,
                      int selectedTextColor,
                      String text, boolean selected) {
        this.normalIconRes = normalIconRes;
        this.selectedIconRes = selectedIconRes;
        this.normalTextColor = normalTextColor;
        this.selectedTextColor = selectedTextColor;
        this.text = text;
        this.selected = selected;
    }
}
