/*
 * Wraps one title fixed at construction, with a text form that prints a null title as empty after
 * "title : ".
 */
package com.zenlavik.fnmulticam.live.item;

public class TitleItem {
    private String title;
    public TitleItem(){
        title = null;
    }

    public TitleItem(String title){
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return "title : "+(title != null ? title : "");
    }
}
