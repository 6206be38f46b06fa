/*
 * Base class for the app's screens. Each on* callback is an empty hook that an FNFragmentManager
 * dispatch method calls on the UI thread for every added BaseFragment, so a subclass overrides
 * only the events it handles. The action bar and the default back handling come from
 * FNFragmentManager's static state, and the two scheduling helpers forward to MyApplication.
 */
package com.zenlavik.fnmulticam.fragment;

import android.support.v4.app.Fragment;

import com.zenlavik.device.TransferStatus;
import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CameraDevice.CaptureMode;
import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.prefs.SettingItem;
import com.zenlavik.fnmulticam.widget.FNActionBar;

import java.util.ArrayList;

public class BaseFragment extends Fragment {

    /**
     * Returns the bar stored by FNFragmentManager.init(), so it is null before init has run.
     */
    public FNActionBar getActionBar() {
        return FNFragmentManager.getActionBar();
    }

    public void onEvent(int event, Object obj) {}

    public void onMessage(CaptureMode captureMode, String msg){}

    public void onItem(FileInfo fileInfo) {}

    public void onItemRange(FileInfo fileInfo, long current, long total, TransferStatus status) {}

    public void onList(ArrayList<CameraDevice> cameras) {}

    public void onLists(ArrayList<FileInfo> videos, ArrayList<FileInfo> photos) {}
    public void onFlaggedItems(boolean isVideo, ArrayList<FileInfo> items) {}
    public void onArray(SettingItem ...items) {}

    public void onRemoveItem(FileInfo item){}

    /**
     * FNFragmentManager.dispatchBack calls this on the first resumed BaseFragment. By default it
     * pops the stack, or on the last screen asks for a second press before finishing.
     */
    public void onBack() { FNFragmentManager.goBack();      }

    public void runOnMain(Runnable runnable){ MyApplication.runOnMainThread(runnable); }
    public void postDelayed(Runnable runnable, long delay){ MyApplication.runDelayed(runnable, delay); }
}
