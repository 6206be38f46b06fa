package com.zenlavik.fnmulticam.map;

import android.app.Notification;
import android.location.Location;

import com.zenlavik.map.LocationCallback;
import com.zenlavik.map.data.TrackPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Location source that the map views read from.
 */
public interface MapClient {
    ArrayList<TrackPoint> queryTrack(String path, long start, long end, boolean synophysis);

    // start MapClient 進行相關設定或開始運作
    void start();

    // setListener 設定callback函數, 會在MapClient有資料時回傳
    void setListener(LocationCallback listener);

    // 取最新的一筆GPS資料
    Location getLastLocation();

    // 取目前的駐留的全部GPS資料
    List<Location> getLocationHistory();

    // the notification posted while the GPS service runs
    void setNotificationBuilder(Notification.Builder builder);

}
