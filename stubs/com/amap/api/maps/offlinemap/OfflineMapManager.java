package com.amap.api.maps.offlinemap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.AMapException;

import java.util.ArrayList;

/**
 * Stand-in for AMap's OfflineMapManager over a small city list of its own. There is no map server
 * to fetch a package from here, so a download finishes at once: the listener hears "loading" (0),
 * then "success" (4), and the city joins the downloaded list; nothing is left downloading or
 * paused. The downloaded list is shared by every manager, as the phone's storage is. Callbacks
 * come on the main thread, as AMap's do.
 */
public class OfflineMapManager {
    public interface OfflineMapDownloadListener {
        void onDownload(int status, int completeCode, String name);

        void onCheckUpdate(boolean hasNew, String name);

        void onRemove(boolean success, String name, String describe);
    }

    public interface OfflineLoadedListener {
        void onVerifyComplete();
    }

    private static final OfflineMapCity[] cities = {
            new OfflineMapCity("Beijing", "010", 61_000_000L, "20190101"),
            new OfflineMapCity("Shanghai", "021", 48_000_000L, "20190101"),
            new OfflineMapCity("Guangzhou", "020", 39_000_000L, "20190101"),
            new OfflineMapCity("Shenzhen", "0755", 33_000_000L, "20190101"),
            new OfflineMapCity("Chengdu", "028", 30_000_000L, "20190101")};
    private static final ArrayList<OfflineMapCity> downloaded = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final OfflineMapDownloadListener listener;

    public OfflineMapManager(Context context, OfflineMapDownloadListener listener) {
        this.listener = listener;
    }

    public void setOnOfflineLoadedListener(final OfflineLoadedListener loadedListener) {
        // onVerifyComplete is posted at once without looking at any stored data, while AMap calls
        // it only after checking the offline packages on the device.
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadedListener.onVerifyComplete();
            }
        });
    }

    public ArrayList<OfflineMapCity> getOfflineMapCityList() {
        ArrayList<OfflineMapCity> list = new ArrayList<>();
        for (OfflineMapCity city : cities) {
            list.add(city);
        }
        return list;
    }

    public ArrayList<OfflineMapCity> getDownloadOfflineMapCityList() {
        synchronized (downloaded) {
            return new ArrayList<>(downloaded);
        }
    }

    public ArrayList<OfflineMapCity> getDownloadingCityList() {
        return new ArrayList<>();
    }

    public void downloadByCityCode(String code) throws AMapException {
        for (final OfflineMapCity city : cities) {
            if (city.getCode().equals(code)) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDownload(0, 0, city.getCity());
                        synchronized (downloaded) {
                            if (!downloaded.contains(city)) {
                                downloaded.add(city);
                            }
                        }
                        listener.onDownload(4, 100, city.getCity());
                    }
                });
                return;
            }
        }
        throw new AMapException("no offline map for city code " + code);
    }

    /**
     * Does nothing here, whereas AMap's pause stops the download in progress.
     */
    public void pause() {
    }

    public void remove(final String name) {
        boolean removed = false;
        synchronized (downloaded) {
            for (int i = downloaded.size() - 1; i >= 0; i--) {
                if (downloaded.get(i).getCity().equals(name)) {
                    downloaded.remove(i);
                    removed = true;
                }
            }
        }
        final boolean success = removed;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRemove(success, name, "");
            }
        });
    }
}
