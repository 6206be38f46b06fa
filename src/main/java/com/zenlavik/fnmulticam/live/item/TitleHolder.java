/*
 * Holds one title set only by a constructor; its text form prints a null title as an empty string
 * after "title : ".
 */
package com.zenlavik.fnmulticam.live.item;

public class TitleHolder {
    private String title;

    public TitleHolder(){
        title = null;
    }

    public TitleHolder(String title){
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
