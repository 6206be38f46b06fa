/*
 * Mutable bag of settings and results for one broadcast: ids, RTMP link, title, description, play
 * URL, three integer codes, a boolean flag and three lists of title-like items. Every field starts
 * null, zero or false and changes only through its setter; nothing is checked or derived. The
 * lists are stored and returned as the very ArrayList objects passed in, so changes made through
 * either reference show in both.
 */
package com.zenlavik.fnmulticam.live.model;

import com.zenlavik.fnmulticam.live.item.IdTitleItem;
import com.zenlavik.fnmulticam.live.item.TitleHolder;
import com.zenlavik.fnmulticam.live.item.TitleItem;

import java.util.ArrayList;

public class BroadcastInfo {
    private String broadcastId, rtmpLink, title, description, playUrl;
    /**
     * Stored without any range check; the default 0 can't be told apart from a value explicitly
     * set to 0.
     */
    private int privacy, category, resolution;
    private boolean degrees;
    /**
     * The three lists stay null until their setters run, so getters can return null and callers
     * must check before iterating.
     */
    private ArrayList<TitleItem> titles;
    private ArrayList<TitleHolder> names;
    private ArrayList<IdTitleItem> entries;

    public BroadcastInfo() {
        titles = null;
        names = null;
        entries = null;
        broadcastId = null;
        rtmpLink = null;
        title = null;
        description = null;
        privacy = 0;
        category = 0;
        resolution = 0;
        degrees = false;
        playUrl = null;
    }

    public ArrayList<TitleItem> getTitles() {
        return titles;
    }

    public void setPrivacy(int privacy) {
        this.privacy = privacy;
    }

    public void setBroadcastId(String broadcastId) {
        this.broadcastId = broadcastId;
    }

    public void setTitles(ArrayList<TitleItem> titles) {
        this.titles = titles;
    }

    public void setDegrees(boolean degrees) {
        this.degrees = degrees;
    }

    public ArrayList<TitleHolder> getNames() {
        return names;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public void setRtmpLink(String rtmpLink) {
        this.rtmpLink = rtmpLink;
    }

    public void setNames(ArrayList<TitleHolder> names) {
        this.names = names;
    }

    public ArrayList<IdTitleItem> getEntries() {
        return entries;
    }

    public void setResolution(int resolution) {
        this.resolution = resolution;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setEntries(ArrayList<IdTitleItem> entries) {
        this.entries = entries;
    }

    public String getBroadcastId() {
        return broadcastId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getRtmpLink() {
        return rtmpLink;
    }

    public void setPlayUrl(String playUrl){
        this.playUrl = playUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getPrivacy() {
        return privacy;
    }

    public int getCategory() {
        return category;
    }

    public int getResolution() {
        return resolution;
    }

    public boolean getDegrees() {
        return degrees;
    }

    public String getPlayUrl(){
        return playUrl;
    }

    /**
     * Prints the scalar fields one per line with null strings shown as empty, e.g. a fresh
     * instance gives "Privacy : 0" and "Degrees : false"; the three lists are left out.
     */
    @Override
    public String toString() {
        return "BroadcastId : " + (broadcastId != null ? broadcastId : "") + "\n" +
                "RtmpLink : " + (rtmpLink != null ? rtmpLink : "") + "\n" +
                "Title : " + (title != null ? title : "") + "\n" +
                "Description : " + (description != null ? description : "") + "\n" +
                "Privacy : " + privacy + "\n" +
                "Category : " + category + "\n" +
                "Resolution : " + resolution+ "\n" +
                "Degrees : " + degrees +"\n"+
                "PlayUrl : " + (playUrl != null ? playUrl : "");
    }
}
