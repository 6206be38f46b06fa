/*
 * Keeps one static back stack of BaseFragments inside a single activity's R.id.fl_main container,
 * and sends app events to the fragments the support FragmentManager holds. init must run first,
 * because it stores the activity, action bar and manager and creates the stack list. The show and
 * replace methods throw PrefixedException without it, and the other methods use these fields
 * directly. The dispatch methods run through the activity's runOnUiThread and call the matching
 * hook on each non-null, added BaseFragment. The stack methods detach the current top and add the
 * new fragment in one transaction, and goBack removes the top and attaches the one below.
 */
package com.zenlavik.fnmulticam.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.zenlavik.device.TransferStatus;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.PrefixedException;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CameraDevice.CaptureMode;
import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.prefs.SettingItem;
import com.zenlavik.fnmulticam.widget.FNActionBar;

import java.util.ArrayList;

public class FNFragmentManager {

    /**
     * Host activity from init, used to reach the UI thread, to reset its saved-state flag before
     * commits and to finish on a double back press.
     */
    private static FragmentActivity activity;
    private static FragmentManager fragmentManager;
    private static FNActionBar actionBar;
    /**
     * Back stack in push order, where the last element is the visible fragment. The entries below
     * it are detached rather than removed, so goBack can attach them again.
     */
    private static ArrayList<BaseFragment> fragments;
    /**
     * True for 2000 ms after the first back press on the last remaining fragment; a second press
     * inside that window finishes the activity.
     */
    private static boolean exitPending = false;

    public static FNActionBar getActionBar(){
        return actionBar;
    }

    /**
     * Activity.runOnUiThread runs the loop at once when called on the UI thread and queues it
     * otherwise, so a worker-thread caller returns before any fragment sees the event. Nulls,
     * non-BaseFragments and fragments that are not added are skipped.
     */
    public static void dispatchEvent(final int event, final Object obj){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (Fragment frag : fragmentManager.getFragments()) {
                    if (frag == null) continue;
                    else if (frag instanceof BaseFragment) {
                        if(frag.isAdded())
                            ((BaseFragment) frag).onEvent(event, obj);
                    }
                }
            }
        });
    }

	/**
	 * Unlike the other dispatchers, this forwards to every added Fragment, not only BaseFragments,
	 * through the framework's own onRequestPermissionsResult.
	 */
	public static void dispatchPermissionResult(final int code, final String[] permissions, final int[] grantResults){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (Fragment frag : fragmentManager.getFragments()) {
					if(frag != null && frag.isAdded())
						frag.onRequestPermissionsResult(code, permissions, grantResults);
				}
			}
		});
	}

    /**
     * Replaces all shared state, and it starts a fresh, empty stack each time it is called.
     */
    public static void init(FragmentActivity activity, FNActionBar actionBar){
        FNFragmentManager.activity = activity;
        FNFragmentManager.actionBar = actionBar;
        fragmentManager = activity.getSupportFragmentManager();
        fragments = new ArrayList<BaseFragment>();
    }

    /**
     * Same thread handling and filtering as dispatchEvent, delivering onMessage.
     */
    public static void dispatchMessage(final CaptureMode captureMode, final String msg){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (Fragment frag : fragmentManager.getFragments()) {
                    if (frag == null) continue;
                    else if (frag instanceof BaseFragment) {
                        if(frag.isAdded())
                            ((BaseFragment) frag).onMessage(captureMode, msg);
                    }
                }
            }
        });
    }

    public static void dispatchItem(final FileInfo fileInfo){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (Fragment frag : fragmentManager.getFragments()) {
                    if (frag == null) continue;
                    else if (frag instanceof BaseFragment) {
                        if(frag.isAdded())
                            ((BaseFragment) frag).onItem(fileInfo);
                    }
                }
            }
        });
    }

    /**
     * current and total are passed through unchanged; each added BaseFragment receives the same
     * values.
     */
    public static void dispatchItemRange(final FileInfo fileInfo, final long current, final long total, final TransferStatus status){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (Fragment frag : fragmentManager.getFragments()) {
                    if (frag == null) continue;
                    else if (frag instanceof BaseFragment) {
                        if(frag.isAdded())
                            ((BaseFragment) frag).onItemRange(fileInfo, current, total, status);
                    }
                }
            }
        });
    }

    /**
     * Pushes fragment after removing every stacked entry whose class name equals clear's name, and
     * a null clear just pushes. Example: with stack [A, B, A] and clear = A.class, both A's are
     * removed, leaving [B]; B is then detached and the new fragment added, giving [B, new].
     */
    public static void replaceFragment(final BaseFragment fragment, final Class<? extends BaseFragment> clear){
        if(fragmentManager == null)
            throw new PrefixedException("FNFragmentManager", "please call FNFragmentManager.init() first");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Resets the activity's saved-state flag so that commit() below does not throw
                // IllegalStateException when it runs after onSaveInstanceState.
                activity.onStateNotSaved();

                FragmentTransaction ft = fragmentManager.beginTransaction();
                if(clear != null)
                    for(int i = 0 ; i < fragments.size() ; i ++) {
                        BaseFragment f = fragments.get(i);
                        if (f.getClass().getName().equals(clear.getName())) {
                            ft.remove(f);
                            fragments.remove(i);
                            // remove(i) shifts later elements left, and stepping back makes the
                            // element now in slot i get checked too.
                            i--;
                        }
                    }
                // The previous top is detached, not removed, so goBack can attach the same
                // instance again.
                if(fragments.size() > 0){
                    ft.detach(fragments.get(fragments.size() - 1));
                }
                fragments.add(fragment);
                ft.add(R.id.fl_main, fragment);
                ft.commit();
            }
        });
    }

    /**
     * With clear true, every stacked fragment is removed and the new one becomes the only entry;
     * otherwise the current top is detached and the new one pushed on it.
     */
    public static void showFragment(final BaseFragment fragment, final boolean clear){
        if(fragmentManager == null)
            throw new PrefixedException("FNFragmentManager", "please call FNFragmentManager.init() first");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.onStateNotSaved();

                FragmentTransaction ft = fragmentManager.beginTransaction();
                if(clear){
                    for(BaseFragment f: fragments){
                        ft.remove(f);
                    }
                    fragments.clear();
                }else if(fragments.size() > 0){
                    ft.detach(fragments.get(fragments.size() - 1));
                }
                fragments.add(fragment);
                ft.add(R.id.fl_main, fragment);
                ft.commit();
            }
        });
    }

    /**
     * Every dispatch and stack change goes through here, so it needs the activity that init sets.
     */
    private static void runOnUiThread(Runnable runnable){
        activity.runOnUiThread(runnable);
    }

    public static void dispatchList(final ArrayList<CameraDevice> cameras){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (Fragment frag : fragmentManager.getFragments()) {
                    if (frag == null) continue;
                    else if (frag instanceof BaseFragment) {
                        if(frag.isAdded())
                            ((BaseFragment) frag).onList(cameras);
                    }
                }
            }
        });
    }

    public static void dispatchLists(final ArrayList<FileInfo> videos, final ArrayList<FileInfo> photos){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (Fragment frag : fragmentManager.getFragments()) {
                    if (frag == null) continue;
                    else if (frag instanceof BaseFragment) {
                        if(frag.isAdded())
                            ((BaseFragment) frag).onLists(videos, photos);
                    }
                }
            }
        });
    }

    public static void dispatchFlaggedItems(final boolean isVideo, final ArrayList<FileInfo> items){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (Fragment frag : fragmentManager.getFragments()) {
                    if (frag == null) continue;
                    else if (frag instanceof BaseFragment) {
                        if(frag.isAdded())
                            ((BaseFragment) frag).onFlaggedItems(isVideo, items);
                    }
                }
            }
        });
    }

    /**
     * The varargs array is handed on as-is, so each fragment receives the same SettingItem array.
     */
    public static void dispatchArray(final SettingItem ...items){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (Fragment frag : fragmentManager.getFragments()) {
                    if (frag == null) continue;
                    else if (frag instanceof BaseFragment) {
                        if(frag.isAdded())
                            ((BaseFragment) frag).onArray(items);
                    }
                }
            }
        });
    }

    /**
     * Runs on the calling thread, unlike the stack methods. With one entry left, the first press
     * shows a toast and arms exitPending for 2000 ms, and a second press in that window finishes
     * the activity; otherwise the top is removed and the entry below is attached.
     */
    public static void goBack() {
        if(fragments.size() == 1){
            if(exitPending)
                activity.supportFinishAfterTransition();
            else{
                exitPending = true;
                MyApplication.showToast(R.string.fn_msg_back_again, Toast.LENGTH_SHORT);
                MyApplication.runDelayed(new Runnable() {
                    @Override
                    public void run() {
                        exitPending = false;
                    }
                }, 2000);
            }
        }else {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.remove(fragments.remove(fragments.size() - 1));
            // With more than one entry before the pop, at least one remains, so this condition
            // holds whenever this branch runs.
            if(fragments.size() > 0) {
                Fragment f = fragments.get(fragments.size() - 1);
                ft.attach(f);
                ft.commit();
            }
        }
    }

    public static void dispatchRemoveItem(final FileInfo item){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (Fragment frag : fragmentManager.getFragments()) {
                    if (frag == null) continue;
                    else if (frag instanceof BaseFragment) {
                        if(frag.isAdded())
                            ((BaseFragment) frag).onRemoveItem(item);
                    }
                }
            }
        });
    }

    /**
     * Runs synchronously on the caller's thread. It gives onBack to the first resumed BaseFragment
     * in the manager's order and returns true, or returns false when none is resumed.
     */
    public static boolean dispatchBack(){
        for (Fragment frag : fragmentManager.getFragments()) {
            if (frag == null) continue;
            else if (frag instanceof BaseFragment) {
                if(frag.isResumed()) {
                    ((BaseFragment) frag).onBack();
                    return true;
                }
            }
        }
        return false;
    }
}
