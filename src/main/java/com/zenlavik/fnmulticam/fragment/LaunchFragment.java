/*
 * Splash screen that asks for the permissions the app uses, shows either a name-and-icon layout or
 * an orientation-matched logo, and then moves on to the next screen. onCreate requests every
 * missing permission. After 500 or 2000 ms, a runnable from onCreateView navigates only if both
 * location permissions are granted, and it may refresh cameras. onRequestPermissionsResult
 * navigates on a location grant, or shows a dialog that asks again or navigates anyway on cancel.
 * navigateNext first registers a saved live stream, then opens the disclaimer, the first-run
 * screen or the live screen.
 */
package com.zenlavik.fnmulticam.fragment;

import android.Manifest;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlavik.common.ScreenScaler;
import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.fragment.disclaimer.DisclaimerFragment;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment;
import com.zenlavik.fnmulticam.fragment.teach.FirstEnterFragment;
import com.zenlavik.fnmulticam.media.BitmapLoader;
import com.zenlavik.fnmulticam.live.LiveManager;
import com.zenlavik.fnmulticam.live.LiveStream2;
import com.zenlavik.fnmulticam.prefs.Preferences;
import com.zenlavik.fnmulticam.widget.DialogBuilder;

import java.util.ArrayList;

public class LaunchFragment extends BaseFragment{

    /**
     * Pushes a new splash, and with clear true the back stack is emptied first.
     */
    public static void start(boolean clear){
        FNFragmentManager.showFragment(new LaunchFragment(), clear);
    }

    private TextView nameView, messageView;
    private ImageView logoView, iconView;
    /**
     * Built in onCreate with 1080 and 1920 and applied to the whole inflated view in onCreateView.
     */
    private ScreenScaler helper;

    /**
     * A stored stream is registered again only when both broadcast_id and rtmp_link are saved.
     * YouTube wins when both type flags are true, and with neither flag no stream is added.
     */
    private void navigateNext() {
        //for LiveStream
        String broadcastId = Preferences.getString("broadcast_id", null);
        String rtmpUrl = Preferences.getString("rtmp_link", null);

        if(broadcastId != null && rtmpUrl != null){
            boolean liveStreamYT = Preferences.getBoolean("live_stream_type_youtube", false);
            boolean liveStreamFB = Preferences.getBoolean("live_stream_type_facebook", false);
            if(liveStreamYT){
                LiveManager.getInstance(getContext()).addStream(broadcastId, rtmpUrl, LiveStream2.Platform.YOUTUBE_LIVE, "liveStreamTag").setPublic(true);
            }else if(liveStreamFB){
                LiveManager.getInstance(getContext()).addStream(broadcastId, rtmpUrl, LiveStream2.Platform.FACEBOOK_LIVE, "liveStreamTag").setPublic(true);
            }
        }

        // The disclaimer wins whenever disclaimer_permanent is true or unset and
        // AppConfig.showDisclaimer is on. Otherwise first_enter is cleared before
        // FirstEnterFragment opens, so it appears once and later launches go straight to
        // LiveFragment.
        if(Preferences.getBoolean("disclaimer_permanent", true) && AppConfig.showDisclaimer){
            DisclaimerFragment.show(true);
        }else if(Preferences.getBoolean("first_enter", true)){
            Preferences.putBoolean("first_enter", false);
            FirstEnterFragment.show(true);
        }else {
            LiveFragment.showFragment(true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the logo follows the rotation. It is set even in the simple layout, where it stays
        // hidden.
        logoView.setImageResource(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? R.drawable.logo : R.drawable.logo_land);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper = new ScreenScaler(getActivity(), 1080, 1920, 0);

        // Collects only the permissions not yet granted; READ_PHONE_STATE and GET_ACCOUNTS are
        // checked only when AppConfig.needPhonePermission is set.
        ArrayList<String> needPermissions = new ArrayList<>();
        if (PermissionChecker.checkSelfPermission(MyApplication.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            needPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (PermissionChecker.checkSelfPermission(MyApplication.getAppContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            needPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (PermissionChecker.checkSelfPermission(MyApplication.getAppContext(), Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
            needPermissions.add(Manifest.permission.ACCESS_WIFI_STATE);
        }
        if (PermissionChecker.checkSelfPermission(MyApplication.getAppContext(), Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            needPermissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
        }
        if (PermissionChecker.checkSelfPermission(MyApplication.getAppContext(), Manifest.permission.CHANGE_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
            needPermissions.add(Manifest.permission.CHANGE_WIFI_STATE);
        }
        if (PermissionChecker.checkSelfPermission(MyApplication.getAppContext(), Manifest.permission.CHANGE_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            needPermissions.add(Manifest.permission.CHANGE_NETWORK_STATE);
        }
        if (PermissionChecker.checkSelfPermission(MyApplication.getAppContext(), Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            needPermissions.add(Manifest.permission.INTERNET);
        }
        if (PermissionChecker.checkSelfPermission(MyApplication.getAppContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            needPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (PermissionChecker.checkSelfPermission(MyApplication.getAppContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            needPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if(AppConfig.needPhonePermission){
            if (PermissionChecker.checkSelfPermission(MyApplication.getAppContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                needPermissions.add(Manifest.permission.READ_PHONE_STATE);
            }
            if (PermissionChecker.checkSelfPermission(MyApplication.getAppContext(), Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                needPermissions.add(Manifest.permission.GET_ACCOUNTS);
            }
        }
        // The request goes through the activity with code 0, so this fragment's
        // onRequestPermissionsResult runs only if the activity forwards the result, as
        // FNFragmentManager.dispatchPermissionResult does. When nothing is missing, no request is
        // made and only the delayed check in onCreateView can navigate.
        if(needPermissions.size() != 0)
            ActivityCompat.requestPermissions(getActivity(), needPermissions.toArray(new String[needPermissions.size()]), 0);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Hides the shared action bar for the splash; the screens that follow must show it again
        // themselves.
        getActionBar().hide();

        // Inflated with a null parent, so no container applies layout params from
        // fragment_launch's root.
        View view = inflater.inflate(R.layout.fragment_launch, null);
        nameView = (TextView)view.findViewById(R.id.txt_name);
        messageView = (TextView)view.findViewById(R.id.txt_msg);
        logoView = (ImageView)view.findViewById(R.id.img_logo);
        iconView = (ImageView)view.findViewById(R.id.img_icon);
        helper.scaleView(view);
        if(AppConfig.useSimpleLayout){//Use the icon drawable
            // The simple layout always locks the activity to portrait and shows the name, message
            // and icon bitmap instead of the logo.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            nameView.setVisibility(View.VISIBLE);
            messageView.setVisibility(View.VISIBLE);
            logoView.setVisibility(View.GONE);

            Bitmap bmp = BitmapLoader.loadResourceBitmap(getContext(), R.drawable.icon);
            iconView.setImageBitmap(bmp);
            iconView.setVisibility(View.VISIBLE);
        }else{//Use the logo and logo_land drawables

            nameView.setVisibility(View.GONE);
            messageView.setVisibility(View.GONE);
            iconView.setVisibility(View.GONE);

            BitmapFactory.Options options = new BitmapFactory.Options();
            boolean isLogoPortrait, isLogoLandscape;
            // Bounds-only decoding reads each drawable's size without allocating pixels; the
            // options object is reused, so the second decode overwrites outWidth and outHeight.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(getResources(), R.drawable.logo, options);
            isLogoPortrait = options.outHeight >= options.outWidth;
            BitmapFactory.decodeResource(getResources(), R.drawable.logo_land, options);
            isLogoLandscape = options.outHeight <= options.outWidth;
            // Orientation is locked only when the two drawables disagree. Example: logo 600×900
            // and logo_land 900×600 make both flags true, giving UNSPECIFIED; if logo_land were
            // also 600×900, isLogoLandscape would be false, giving PORTRAIT. A square image sets
            // its flag true in either test.
            if(isLogoPortrait && !isLogoLandscape)
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            else if(!isLogoPortrait && isLogoLandscape)
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            else
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            // Picks the drawable for the current orientation, and onConfigurationChanged repeats
            // this on rotation.
            logoView.setImageResource(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? R.drawable.logo : R.drawable.logo_land);
            logoView.setVisibility(View.VISIBLE);
        }
        // Runs once after 500 ms with shortSplash, 2000 ms otherwise. The guard returns early when
        // the fragment has lost its activity or the activity is finishing during the wait.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null || getActivity().isFinishing()) return;
                // Without both location grants it waits for onRequestPermissionsResult, while the
                // camera refresh below runs either way when enabled.
                if (PermissionChecker.checkSelfPermission(MyApplication.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && PermissionChecker.checkSelfPermission(MyApplication.getAppContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
                    navigateNext();
                }
                if(AppConfig.refreshCamerasOnStart)
                    CameraDevice.refreshAll();
            }
        }, AppConfig.shortSplash ? 500 : 2000);
        return view;
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // requestCode and the arrays are ignored, and only the two location permissions decide.
        // Any others may still be denied and navigation goes ahead.
        if (PermissionChecker.checkSelfPermission(MyApplication.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && PermissionChecker.checkSelfPermission(MyApplication.getAppContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){

            navigateNext();
        }else{
            showPermissionDialog();
        }
    }

    private void showPermissionDialog(){
        // Builds a dashed list; the GPS line is added only when AppConfig.needGpsPermission is
        // set.
        String message = "- " + getString(R.string.fn_msg_need_camera_permission);
        if(AppConfig.needGpsPermission)
            message += "\n- " + getString(R.string.fn_msg_need_gps_permission);
        new DialogBuilder(getActivity()).setTitleText(getString(R.string.fn_msg_error_permission_denied))
                .setMessageLeft(message).setNegativeAction(getString(R.string.fn_btn_ok), new DialogBuilder.ButtonListener() {
            @Override
            public void onButtonClicked(DialogBuilder dialog, int which) {
                ArrayList<String> needPermissions;
                needPermissions = new ArrayList<>();
                if (PermissionChecker.checkSelfPermission(MyApplication.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    needPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                }
                if (PermissionChecker.checkSelfPermission(MyApplication.getAppContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    needPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                }
                if (PermissionChecker.checkSelfPermission(MyApplication.getAppContext(), Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
                    needPermissions.add(Manifest.permission.ACCESS_WIFI_STATE);
                }
                if (PermissionChecker.checkSelfPermission(MyApplication.getAppContext(), Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
                    needPermissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
                }
                if (PermissionChecker.checkSelfPermission(MyApplication.getAppContext(), Manifest.permission.CHANGE_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
                    needPermissions.add(Manifest.permission.CHANGE_WIFI_STATE);
                }
                if (PermissionChecker.checkSelfPermission(MyApplication.getAppContext(), Manifest.permission.CHANGE_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
                    needPermissions.add(Manifest.permission.CHANGE_NETWORK_STATE);
                }
                if (PermissionChecker.checkSelfPermission(MyApplication.getAppContext(), Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
                    needPermissions.add(Manifest.permission.INTERNET);
                }
                if (PermissionChecker.checkSelfPermission(MyApplication.getAppContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    needPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
                if (PermissionChecker.checkSelfPermission(MyApplication.getAppContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    needPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                }
                if(AppConfig.needPhonePermission){
                    if (PermissionChecker.checkSelfPermission(MyApplication.getAppContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        needPermissions.add(Manifest.permission.READ_PHONE_STATE);
                    }
                    if (PermissionChecker.checkSelfPermission(MyApplication.getAppContext(), Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                        needPermissions.add(Manifest.permission.GET_ACCOUNTS);
                    }
                }
                // If nothing is missing by now, OK makes no request and nothing navigates from
                // here.
                if(needPermissions.size() != 0)
                    ActivityCompat.requestPermissions(getActivity(), needPermissions.toArray(new String[needPermissions.size()]), 0);
            }
        }, true).setPositiveAction(getString(R.string.fn_btn_cancel), new DialogBuilder.ButtonListener() {
            // Cancel moves on without the location grant, so the next screen may run with those
            // permissions denied.
            @Override
            public void onButtonClicked(DialogBuilder dialog, int which) {
                navigateNext();
            }
        }, true).setCancelableState(false).show();
    }
}
