/*
 * Holds an integer id and a title set only by a constructor; its text form puts each on its own
 * line and prints a null title as empty.
 */
package com.zenlavik.fnmulticam.live.item;

public class IdTitleItem {
    private int id;
    private String title;

    public IdTitleItem(){
        id = 0;
        title = null;
    }

    public IdTitleItem(int id,String title){
        this.id = id;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return "id : "+id+"\n"+"title : "+(title != null ? title : "");
    }
}
