/*
 * Builds and runs the dialog for one camera or app setting, and its confirm button applies the
 * choice. show() picks the dialog body from connectTag when it is set, and otherwise from the
 * SettingItem type: option lists, text fields for Wi-Fi, hotspot, driver id or P2P password, date
 * and time pickers, or plain messages. Confirming starts a worker thread that sends the value to
 * the camera or stores it in the app. That thread often opens a new SettingDialog with the next
 * connectTag, passing hotSpotInfo, credentials and limits through the constructor. The setup
 * methods must run inside show() before confirm, because the worker reads the edit fields they
 * assign.
 */
package com.zenlavik.fnmulticam.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavik.common.Logger;
import com.zenlavik.common.MacProvider;
import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CommandResult;
import com.zenlavik.fnmulticam.camera.player.RemoteCameraHandler;
import com.zenlavik.fnmulticam.camera.player.RemoteCameraView;
import com.zenlavik.fnmulticam.error.ErrorMessages;
import com.zenlavik.fnmulticam.file.FileManager;
import com.zenlavik.fnmulticam.fragment.FNFragmentManager;
import com.zenlavik.fnmulticam.fragment.connection.ConnectionFragment;
import com.zenlavik.fnmulticam.fragment.firmware.FirmwareFragment;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment;
import com.zenlavik.fnmulticam.fragment.livestream.LiveStreamPreviewFragment;
import com.zenlavik.fnmulticam.live.LiveManager;
import com.zenlavik.fnmulticam.live.LiveStream2;
import com.zenlavik.fnmulticam.map.MapSettings;
import com.zenlavik.fnmulticam.map.OfflineMapFragment;
import com.zenlavik.fnmulticam.player.PlayerBase;
import com.zenlavik.fnmulticam.prefs.Preferences;
import com.zenlavik.fnmulticam.prefs.SettingItem;
import com.zenlavik.fnmulticam.update.UpdateChecker;
import com.zenlavik.fnmulticam.update.UrlLauncher;
import com.zenlavik.fnmulticam.widget.DialogBuilder;
import com.zenlavik.fnmulticam.widget.DialogBuilder.ButtonListener;
import com.zenlavik.ota.Callbacks;
import com.zenlavik.ota.OtaManager;
import com.zenlavik.ota.model.FirmwareInfo;
import com.zenlavik.ota.model.SoftwareInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * One instance serves one dialog step. Multi-step flows such as Wi-Fi mode, P2P and live streaming
 * create a fresh instance for each step and hand their state forward through the constructor
 * instead of reusing this one. Fields written on the UI thread, by the setup methods and the text
 * watchers, are read later by the confirm thread.
 */
public class SettingDialog {

    public static boolean isShowing = false;
    private static String cachedValue = null;

    /**
     * The connected camera, or null for settings that belong only to the app. show() lets a null
     * camera past its idle check, and the worker then handles only the app-side types.
     */
    private CameraDevice camera;
    /**
     * Source of strings, layouts and dialogs, and the starter of settings pages.
     * startSettingsActivity hands it a camera only when it is a MainActivity.
     */
    private Activity activity;
    /**
     * The setting being edited. Its type selects the branch, its options and status fill the
     * lists, and its description and hint carry the limits. The live-stream branches swap it for
     * the camera's rtmp_stream_id or rtmp_stream_id_facebook item, so later steps act on that
     * item.
     */
    private SettingItem mCallback;

    /**
     * The value to apply. Option lists leave it null until confirm, when it becomes the chosen
     * option or a comma-joined set. The Wi-Fi and hotspot views keep it as "ssid|password", and
     * the driver id view keeps the typed text. Chained steps receive it through the constructor
     * and may rewrite it, as the wifi_mode and p2p_enable paths do.
     */
    private String hotSpotInfo;
    /**
     * Index of the chosen option in mCallback.options, or -1 when nothing is chosen. The list
     * views keep confirm disabled while it is -1.
     */
    private int selectedIndex;
    /**
     * Date and time being built for the camera clock. The date step fills year, month and day; the
     * time step receives the same object through the constructor and adds hour and minute.
     */
    private Calendar calendar;
    /**
     * Checked state for each option of a multi-select setting, in the same order as
     * mCallback.options. Confirm joins the checked options.
     */
    private boolean[] mFlags;
    /**
     * Phone-side helper used for the current SSID, the configured networks, Wi-Fi and hotspot
     * switching, and the current network configuration.
     */
    private MacProvider mPrefs;
    /**
     * Static, so it outlives the dialog instance. The live-stream setup stores the camera name
     * here, and the later hotspot-check step connects to it.
     */
    private static String liveStreamUrl = null;
    /**
     * Static live-stream flag. It becomes true once the camera accepted the live-stream Wi-Fi
     * credentials, and false when sending them failed.
     */
    public static boolean enabled = false;
    /**
     * Holds the RTMP link of the current live stream, taken from getRtmpLink. The live-stream
     * confirm path sends it as the value of mCallback.
     */
    private String liveStreamKey;

    /**
     * Names the step this dialog shows; null means a plain setting. setupConnectTypeView rewrites
     * it from the user's choice. The confirm thread may also rewrite it before reading it again,
     * for example from the hotspot-set tag to the hotspot connect tag.
     */
    private String connectTag;
    /**
     * Map display preferences, written for map_setting and speed_unit.
     */
    private MapSettings displaySettings;

    /**
     * Wi-Fi station limits and credentials carried between steps, all kept as strings. The min and
     * max values are parsed with Integer.valueOf only when checked, so a null or non-numeric bound
     * skips that length check. apRangeMin and apRangeMax bound the station password length.
     * mPrevConnectTag keeps the tag that led into the P2P password steps, and mP2pPassword holds
     * the P2P password that was chosen or reused.
     */
    private String mHotspotSsid, mHotspotPassword, apRangeMin, apRangeMax, allowedSsidChars, allowedPasswordChars,
            mWifiStationSsidLimitMinLength, mWifiStationSsidLimitMaxLength, mPrevConnectTag, mP2pPassword;
    /**
     * Assigned only by setupWifiStationDialog and setupP2pPasswordView. The confirm thread reads
     * them for the Wi-Fi-connect and P2P-password tags, and this works because the same instance
     * showed those views.
     */
    private EditText mSsidEdit, mHintEdit;
    private EditText mPasswordEdit;

    /**
     * The remember-Wi-Fi box of the station view. When it is checked at confirm, the typed SSID
     * and password are stored as wifi_ssid and wifi_pwd, and they prefill the view next time.
     */
    private CheckBox checkBox;
    /**
     * Whether an empty station password passes. It replaces the password length rule only while
     * the password is empty.
     */
    private boolean allowEmptyPassword;

    private CheckBox keepConnectedCheckBox;
    private CheckBox showPasswordCheckBox;

    /**
     * Receives the result of OtaManager.checkSoftware for the app_ota item. Only onRequestResult
     * and onDeviceResult act. The result dialogs are posted through MyApplication.runOnMainThread
     * instead of being shown directly.
     */
    final Callbacks.ClientCallback mUpdateListener = new Callbacks.ClientCallback() {
        @Override
        public void onStart() {}

        @Override
        public void onProgress(long progress) {}

        @Override
        public void onDeviceResult(boolean success, FirmwareInfo info) {
            // info is dereferenced without a null check, unlike onRequestResult.
            Logger.info("SettingDialog", "onNewFwInfo: name = " + info.filename + ", url = " + info.downloadUrl);
        }

        @Override
        public void onRequestResult(boolean success, final SoftwareInfo info) {
            if (info != null) {
                // UpdateChecker compares the offered version with the installed app. When it
                // returns false, the user gets the no-new-version message instead.
                boolean hasNewVersion = UpdateChecker.isUpdateAvailable(activity, info.version);
                Logger.info("SettingDialog", "onNewSwInfo: name = " + info.filename + ", url = " + info.downloadUrl);
                if (hasNewVersion) {
                    // The placeholders in the resource string are replaced with the info fields; the
                    // record has no app name, so the app's own label fills it. A null version or
                    // date makes replace throw.
                    final String message = activity.getString(R.string.fn_msg_app_ota_update_dowload)
                            .replace("${APP_NAME}", activity.getString(R.string.app_name))
                            .replace("${VERSION}", info.version).replace("${DATE}", info.createdAt);
                    // The offer dialog is built on the main thread. Its OK button opens the
                    // download link, and its cancel button has no listener.
                    MyApplication.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.showMessageWithTwoButtons(activity,
                                    activity.getString(R.string.fn_titile_app_ota_update_dowload), message,
                                    Gravity.CENTER, activity.getString(R.string.fn_btn_ok),
                                    new ButtonListener() {
                                        @Override
                                        public void onButtonClicked(DialogBuilder dialogBuilder, int which) {
                                            // A null link makes OK only close the dialog.
                                            if (info.downloadUrl != null) {
                                                UrlLauncher.open(activity, info.downloadUrl);
                                            }
                                        }
                                    }, activity.getString(R.string.fn_btn_cancel), null);
                        }
                    });
                } else {
                    // Same title with the no-update message, and an OK button with an empty
                    // listener.
                    MyApplication.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.showMessage(activity,
                                    activity.getString(R.string.fn_titile_app_ota_update_dowload),
                                    activity.getString(R.string.fn_msg_no_new_app_detect), Gravity.CENTER,
                                    activity.getString(R.string.fn_btn_ok),
                                    new ButtonListener() {
                                        @Override
                                        public void onButtonClicked(DialogBuilder dialogBuilder, int which) {}
                                    });
                        }
                    });
                }
            }
        }

        @Override
        public void onFinished() {}

        @Override
        public void onCancelled() {}

        @Override
        public void onFailed() {}
    };

    /**
     * For plain settings. Every optional value is null, connectTag is null and allowEmptyPassword
     * is false, so show() takes the type-based branches.
     */
    public SettingDialog(Activity activity, SettingItem settingItem, CameraDevice camera) {
        this(activity, settingItem, camera, null, null, null, false, null, null, null, null, null, null, null, null, null, null);
    }

    /**
     * For steps that need only the value and a tag, such as the date, hotspot-set and P2P mode
     * messages. The Wi-Fi limits stay null, so the steps that need them call loadWifiSettings
     * first.
     */
    public SettingDialog(Activity activity, SettingItem settingItem, CameraDevice camera,
                         String hotSpotInfo,
                         String connectTag, Calendar calendar) {
        this(activity, settingItem, camera, hotSpotInfo, null, null, false, null, null,null,null,null,null, connectTag, calendar);
    }

    /**
     * Used by the chained Wi-Fi steps to carry the credentials and the parsed limits forward to
     * the next dialog.
     */
    public SettingDialog(Activity activity, SettingItem settingItem, CameraDevice camera,
                         String hotSpotInfo, String hotSpotSsid, String hotSpotPassword, boolean allowEmptyPassword,
                         String allowedSsidChars, String allowedPasswordChars, String ssidMinLength, String ssidMaxLength, String passwordMinLength, String passwordMaxLength,
                         String connectTag, Calendar calendar) {
        // The same as the full form, but with no previous connect tag or P2P password.
        this(activity, settingItem, camera, hotSpotInfo, hotSpotSsid, hotSpotPassword, allowEmptyPassword,
                allowedSsidChars, allowedPasswordChars,ssidMinLength,ssidMaxLength, passwordMinLength, passwordMaxLength,null,null,connectTag, calendar);
    }

    /**
     * Used when entering the P2P password steps. prevConnectTag records which Wi-Fi route was
     * taken, so the step after enabling P2P knows whether the phone should stay on Wi-Fi or switch
     * to its hotspot. No P2P password is set yet.
     */
    public SettingDialog(Activity activity, SettingItem settingItem, CameraDevice camera,
                         String hotSpotInfo, String hotSpotSsid, String hotSpotPassword, boolean allowEmptyPassword,
                         String allowedSsidChars, String allowedPasswordChars, String ssidMinLength, String ssidMaxLength, String passwordMinLength, String passwordMaxLength,
                         String prevConnectTag,String connectTag, Calendar calendar) {
        this(activity, settingItem, camera, hotSpotInfo, hotSpotSsid, hotSpotPassword, allowEmptyPassword,
                allowedSsidChars, allowedPasswordChars,ssidMinLength,ssidMaxLength, passwordMinLength, passwordMaxLength,prevConnectTag,null,connectTag, calendar);
    }

    /**
     * The only constructor that assigns state; every public one delegates here. The MacProvider
     * and MapSettings instances come from getInstance with the activity.
     */
    private SettingDialog(Activity activity, SettingItem settingItem, CameraDevice camera,
                         String hotSpotInfo, String hotSpotSsid, String hotSpotPassword, boolean allowEmptyPassword,
                         String allowedSsidChars, String allowedPasswordChars, String ssidMinLength, String ssidMaxLength, String passwordMinLength, String passwordMaxLength,
                         String prevConnectTag,String p2pPassword,String connectTag, Calendar calendar) {
        this.mPrefs = MacProvider.getInstance(activity);
        this.displaySettings = MapSettings.getInstance(activity);
        this.activity = activity;
        this.mCallback = settingItem;
        this.camera = camera;
        this.hotSpotInfo = hotSpotInfo;
        this.mHotspotSsid = hotSpotSsid;
        this.mHotspotPassword = hotSpotPassword;
        this.allowEmptyPassword = allowEmptyPassword;
        this.allowedSsidChars = allowedSsidChars;
        this.allowedPasswordChars = allowedPasswordChars;
        this.mWifiStationSsidLimitMinLength = ssidMinLength;
        this.mWifiStationSsidLimitMaxLength = ssidMaxLength;
        this.apRangeMin = passwordMinLength;
        this.apRangeMax = passwordMaxLength;
        this.mPrevConnectTag = prevConnectTag;
        this.mP2pPassword = p2pPassword;
        this.connectTag = connectTag;
        this.calendar = calendar;
    }

    /**
     * Opens a system settings page. Level 0 builds a launcher intent for the tether settings
     * component, level 1 targets the tether settings activity, and level 2 uses the Wi-Fi settings
     * action. The level doubles as the request code of startActivityForResult. With forResult, a
     * given camera is stored in MainActivity.pendingCamera before the page opens.
     */
    private void startSettingsActivity(int settingsLevel, boolean forResult, CameraDevice camera) {
        Intent intent = null;
        switch (settingsLevel) {
            case 0:
                intent = new Intent(Intent.ACTION_MAIN, null);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.TetherSettings");
                intent.setComponent(cn);
                break;
            case 1:
                intent = new Intent();
                intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$TetherSettingsActivity"));
                break;
            case 2:
                intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                break;
        }

        try {
            if (forResult) {
                if (camera != null && activity instanceof MainActivity)
                    ((MainActivity)activity).pendingCamera = camera;
                activity.startActivityForResult(intent, settingsLevel);
            } else {
                activity.startActivity(intent);
            }
        } catch (Exception e) {
            // Starting an explicit settings component throws ActivityNotFoundException when the
            // device lacks it. For level 1 the user then gets the dialog asking them to look up
            // the hotspot details themselves. Every failure is logged.
            if (settingsLevel == 1)
                showHotspotInfoDialog();
            Log.e("SettingDialog", e.getMessage());
        }
    }

    /**
     * Station view without a stream key, so the confirm rule ignores the hint condition.
     */
    private void setupWifiConnectView(final DialogBuilder dialog) {
        setupWifiStationDialog(dialog, null);
    }

    /**
     * Builds the station credential view, prefilled from the saved wifi_ssid and wifi_pwd, and
     * keeps the confirm button in step with the limits. On the live-stream route hint is the
     * stream link, and confirm then also needs it to be at least one character long. Button -2 is
     * DialogInterface.BUTTON_NEGATIVE, which this class sets up as OK.
     */
    private void setupWifiStationDialog(final DialogBuilder dialog,final String hint) {
        final String ssid = Preferences.getString("wifi_ssid", "");
        final String password = Preferences.getString("wifi_pwd", "");
        View v = LayoutInflater.from(activity).inflate(R.layout.dialog_wifi_station, null);
        TextView txtSsidHint = (TextView) v.findViewById(R.id.txt_ssid_hint);
        TextView txtForbidden5gWifi = (TextView) v.findViewById(R.id.txt_ssid_msg);
        TextView txtPasswordHint = (TextView) v.findViewById(R.id.txt_password_hint);
        mSsidEdit = (EditText) v.findViewById(R.id.ed_ssid);
        mPasswordEdit = (EditText) v.findViewById(R.id.ed_password);
        showPasswordCheckBox = (CheckBox) v.findViewById(R.id.chk_show_password);
        checkBox = (CheckBox) v.findViewById(R.id.chk_remember_wifi);

        // The password starts hidden, so the branch below picks the password transformation. The
        // remember box starts checked, so confirm saves the credentials unless the user clears it.
        showPasswordCheckBox.setChecked(false);
        checkBox.setChecked(true);
        mSsidEdit.setText(ssid);
        mPasswordEdit.setText(password);
        if (showPasswordCheckBox.isChecked()) {
            mPasswordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            mPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        //show 5GWIFI msg
        txtForbidden5gWifi.setVisibility(activity.getString(R.string.fn_wifi_station_dialog_msg_forbidden_5g_wifi).isEmpty() ? View.GONE : View.VISIBLE);
        txtForbidden5gWifi.setText(activity.getString(R.string.fn_wifi_station_dialog_msg_forbidden_5g_wifi));

        // The logged values are the limits in force, supplied by loadWifiSettings or by the
        // constructor of an earlier step.
        Logger.info("SettingDialog", "setWifiStationDialog mWifiStationAllowEmptyPassword : " + allowEmptyPassword);
        Logger.info("SettingDialog", "setWifiStationDialog mWifiStationSSIDLimitCharacter : " + allowedSsidChars);
        Logger.info("SettingDialog", "setWifiStationDialog mWifiStationPasswordLimitCharacter : " + allowedPasswordChars);
        Logger.info("SettingDialog", "setWifiStationDialog mWifiStationSSIDLimitMinLength : " + mWifiStationSsidLimitMinLength);
        Logger.info("SettingDialog", "setWifiStationDialog mWifiStationSSIDLimitMaxLength : " + mWifiStationSsidLimitMaxLength);
        Logger.info("SettingDialog", "setWifiStationDialog apRangeMin : " + apRangeMin);
        Logger.info("SettingDialog", "setWifiStationDialog apRangeMax : " + apRangeMax);

        // A check counts as passed unless both of its bounds are present and parse.
        boolean isSSIDChkLengthPassed = true;
        boolean isWifiPasswordChkLengthPassed = true;

        // Worked example: SSID bounds "1" and "32" with an empty prefilled SSID show the hint with
        // "1-32", cap typing at 32 characters, and fail the length check because 0 is below 1.
        // With a prefilled "HomeNet", 7 falls inside 1 to 32 and the check passes.
        if(mWifiStationSsidLimitMinLength!=null&&!mWifiStationSsidLimitMinLength.isEmpty()&&mWifiStationSsidLimitMaxLength!=null&&!mWifiStationSsidLimitMaxLength.isEmpty()) {
            try {
                int len1 = mSsidEdit.getText().length();
                int minLength1 = Integer.valueOf(mWifiStationSsidLimitMinLength);
                int maxLength1 = Integer.valueOf(mWifiStationSsidLimitMaxLength);
                txtSsidHint.setText(activity.getString(R.string.fn_msg_camera_ssid_hint).replace("${LIMIT_LENGTH}", minLength1 +"-" + maxLength1));
                txtSsidHint.setVisibility(View.VISIBLE);
                mSsidEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength1) });
                isSSIDChkLengthPassed = len1 >= minLength1 && len1 <= maxLength1;
            } catch (NumberFormatException e) {
                // A non-numeric bound hides the hint and leaves the check passed. If the max fails
                // to parse, no length filter is set either.
                e.printStackTrace();
                txtSsidHint.setVisibility(View.GONE);
            }
        }else{
            txtSsidHint.setVisibility(View.GONE);
        }

        // Same handling for the station password, using apRangeMin and apRangeMax and the Wi-Fi
        // hint text.
        if(apRangeMin!=null&&!apRangeMin.isEmpty()&&apRangeMax!=null&&!apRangeMax.isEmpty()) {
            try {
                int len2 = mPasswordEdit.getText().length();
                int minLength2 = Integer.valueOf(apRangeMin);
                int maxLength2 = Integer.valueOf(apRangeMax);
                txtPasswordHint.setText(activity.getString(R.string.fn_msg_camera_wifi_hint).replace("${LIMIT_LENGTH}", minLength2 +"-" + maxLength2));
                txtPasswordHint.setVisibility(View.VISIBLE);
                mPasswordEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength2) });
                isWifiPasswordChkLengthPassed = len2 >= minLength2 && len2 <= maxLength2;
            } catch (NumberFormatException e) {
                e.printStackTrace();
                txtPasswordHint.setVisibility(View.GONE);
            }
        }else{
            txtPasswordHint.setVisibility(View.GONE);
        }

        // Confirm needs the SSID length to pass, plus either an empty password where empty is
        // allowed or a password length in range. Example with bounds 8-63 and allowEmptyPassword
        // true: an empty password enables confirm, five characters disable it, and ten characters
        // enable it.
        if(hint==null)
            dialog.getButton(-2).setEnabled(isSSIDChkLengthPassed & ((mPasswordEdit.getText().length() == 0 && allowEmptyPassword) || isWifiPasswordChkLengthPassed));
        else {
            dialog.getButton(-2).setEnabled(isSSIDChkLengthPassed & ((mPasswordEdit.getText().length() == 0 && allowEmptyPassword) || isWifiPasswordChkLengthPassed) && hint.length() >= 1);
        }

        // Only switches the password's visibility; no validation depends on it.
        showPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean checked) {
                if (checked) {
                    mPasswordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    mPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });

        // Each SSID edit drops characters outside allowedSsidChars and then revalidates both
        // fields, because either field can change whether confirm is allowed.
        mSsidEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                String gettext = arg0.toString();

                // keep only the allowed characters, if a limit is set
                String[] sparedArray = gettext.split("");
                boolean containsInvalidChar = false;
                String tempsparedArray = "";
                // Each one-character piece must appear in the allowed set. An empty piece always
                // passes, because every string contains the empty string. With no allowed set,
                // every piece is kept.
                for(String temp: sparedArray){
                    if(allowedSsidChars !=null && !allowedSsidChars.isEmpty()){
                        if(allowedSsidChars.contains(temp))
                            tempsparedArray+=temp;
                        else
                            containsInvalidChar = true;
                    }else
                        tempsparedArray+=temp;
                }
                // setText re-enters this watcher. The second pass finds only allowed characters,
                // so it keeps the text and only revalidates. The toast tells the user that input
                // was rejected.
                if(containsInvalidChar){
                    mSsidEdit.setText(tempsparedArray);
                    MyApplication.showToast(activity.getString(R.string.fn_msg_input_not_support), Toast.LENGTH_SHORT);
                }

                boolean isSSIDChkLengthPassed = true;
                boolean isWifiPasswordChkLengthPassed = true;

                // The bounds are parsed again on each edit rather than cached. An unparsable bound
                // leaves the check passed.
                if(mWifiStationSsidLimitMinLength!=null&&!mWifiStationSsidLimitMinLength.isEmpty()&&mWifiStationSsidLimitMaxLength!=null&&!mWifiStationSsidLimitMaxLength.isEmpty()) {
                    try {
                        int len1 = mSsidEdit.getText().length();
                        int minLength1 = Integer.valueOf(mWifiStationSsidLimitMinLength);
                        int maxLength1 = Integer.valueOf(mWifiStationSsidLimitMaxLength);
                        isSSIDChkLengthPassed = len1 >= minLength1 && len1 <= maxLength1;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

                if(apRangeMin!=null&&!apRangeMin.isEmpty()&&apRangeMax!=null&&!apRangeMax.isEmpty()) {
                    try {
                        int len2 = mPasswordEdit.getText().length();
                        int minLength2 = Integer.valueOf(apRangeMin);
                        int maxLength2 = Integer.valueOf(apRangeMax);
                        isWifiPasswordChkLengthPassed = len2 >= minLength2 && len2 <= maxLength2;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                // Same enabling rule as at setup, recomputed from the current text of both fields.
                if(hint==null)
                    dialog.getButton(-2).setEnabled(isSSIDChkLengthPassed & ((mPasswordEdit.getText().length() == 0 && allowEmptyPassword) || isWifiPasswordChkLengthPassed));
                else {
                    dialog.getButton(-2).setEnabled(isSSIDChkLengthPassed & ((mPasswordEdit.getText().length() == 0 && allowEmptyPassword) || isWifiPasswordChkLengthPassed) && hint.length() >= 1);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });
        // Mirror of the SSID watcher for the password field, filtering with allowedPasswordChars.
        mPasswordEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

                String gettext = arg0.toString();

                // keep only the allowed characters, if a limit is set
                String[] sparedArray = gettext.split("");
                boolean containsInvalidChar = false;
                String tempsparedArray = "";
                for(String temp: sparedArray){
                    if(allowedPasswordChars !=null && !allowedPasswordChars.isEmpty()){
                        if(allowedPasswordChars.contains(temp))
                            tempsparedArray+=temp;
                        else
                            containsInvalidChar = true;
                    }else
                        tempsparedArray+=temp;

                }
                // A rejected character rewrites the field with the kept characters. That re-enters
                // this watcher once more, now with clean text.
                if(containsInvalidChar){
                    mPasswordEdit.setText(tempsparedArray);
                    MyApplication.showToast(activity.getString(R.string.fn_msg_input_not_support), Toast.LENGTH_SHORT);
                }

                boolean isSSIDChkLengthPassed = true;
                boolean isWifiPasswordChkLengthPassed = true;

                if(mWifiStationSsidLimitMinLength!=null&&!mWifiStationSsidLimitMinLength.isEmpty()&&mWifiStationSsidLimitMaxLength!=null&&!mWifiStationSsidLimitMaxLength.isEmpty()) {
                    try {
                        int len1 = mSsidEdit.getText().length();
                        int minLength1 = Integer.valueOf(mWifiStationSsidLimitMinLength);
                        int maxLength1 = Integer.valueOf(mWifiStationSsidLimitMaxLength);
                        isSSIDChkLengthPassed = len1 >= minLength1 && len1 <= maxLength1;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

                if(apRangeMin!=null&&!apRangeMin.isEmpty()&&apRangeMax!=null&&!apRangeMax.isEmpty()) {
                    try {
                        int len2 = mPasswordEdit.getText().length();
                        int minLength2 = Integer.valueOf(apRangeMin);
                        int maxLength2 = Integer.valueOf(apRangeMax);
                        isWifiPasswordChkLengthPassed = len2 >= minLength2 && len2 <= maxLength2;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                if(hint==null)
                    dialog.getButton(-2).setEnabled(isSSIDChkLengthPassed & ((mPasswordEdit.getText().length() == 0 && allowEmptyPassword) || isWifiPasswordChkLengthPassed));
                else {
                    dialog.getButton(-2).setEnabled(isSSIDChkLengthPassed & ((mPasswordEdit.getText().length() == 0 && allowEmptyPassword) || isWifiPasswordChkLengthPassed) && hint.length() >= 1);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });
        // The view is attached only after its listeners and filters are in place.
        dialog.setCustomView(v);
    }

    /**
     * Shows the prompt to open the phone's hotspot settings. OK opens the tether page through
     * level 0. It then switches the app to the live fragment when live camera or live stream mode
     * is configured, and to the connection fragment otherwise. isForResult starts the page for a
     * result and hands the camera over.
     */
    private void showOpenHotspotDialog(final boolean isForResult) {
        DialogBuilder aboutDialog = new DialogBuilder(activity)
                .setTitleText(
                        activity.getString(R.string.fn_title_open_hotspot_page))
                .setMessageText(
                        activity.getString(R.string.fn_msg_open_hotspot_page),
                        Gravity.CENTER)
                .setNeutralAction(
                        activity.getString(R.string.fn_btn_ok),
                        new ButtonListener() {
                            @Override
                            public void onButtonClicked(
                                    DialogBuilder dialogBuilder, int which) {
                                startSettingsActivity(0, isForResult, isForResult ? camera : null);
                                if (AppConfig.isLiveCamera || AppConfig.isLiveStream)
                                    LiveFragment.showFragment(true);
                                else
                                    ConnectionFragment.showFragment(true);
                            }
                        }, true);
        aboutDialog.show();
    }

    /**
     * Lets the worker thread show the hotspot prompt by posting it to the main thread.
     */
    private void postOpenHotspotDialog(final boolean isForResult) {
        MyApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                showOpenHotspotDialog(isForResult);
            }
        });
    }

    /**
     * Chooses how the remote view applies the VR preferences for one settings position. A
     * "full_dewarp" video fisheye mode (video mode) or photo fisheye mode (photo mode) forces the full-dewarp
     * display mode whatever was saved. Returns false when the position matches none of the three
     * known ones.
     */
    private boolean applyVrSettings(CameraDevice camera, int settingsPosition) {

        // The saved view mode defaults to the 360 VR ordinal and the display mode to 0 when
        // nothing was stored.
        int vrFisheyesMode = Preferences.getInt("vr_fisheyes_mode", Preferences.ViewMode.MODE_360_VR
                .ordinal());
        int dispMode = Preferences.getInt("vr_display_mode", 0);

        // The camera's status panel must be a RemoteCameraView; all the mode calls below go
        // through it.
        RemoteCameraView remoteCameraView = (RemoteCameraView) camera.getStatusPanel();
        String videoFisheyeMode = camera.getVideoFisheyeMode();
        String photoFisheyeMode = camera.getPhotoFisheyeMode();

        // Video mode reads the video fisheye mode and photo mode the photo fisheye mode. The equals
        // checks come after the null checks, so a missing string simply keeps the saved display
        // mode.
        if (videoFisheyeMode != null && camera.isVideoMode() && videoFisheyeMode.equals("full_dewarp")) {
            dispMode = Preferences.DisplayMode.MODE_FULL_DEWARP.ordinal();
        } else if (photoFisheyeMode != null && camera.isPhotoMode() && photoFisheyeMode.equals("full_dewarp")) {
            dispMode = Preferences.DisplayMode.MODE_FULL_DEWARP.ordinal();
        }

        // Each position uses one call on the view: bottom uses setControlMode, upper setViewMode,
        // front setTouchMode. Half or full dewarp in the current mode passes the saved view mode
        // and display mode. fisheye_ball forces the ball view and the ball display mode. A missing
        // fisheye string for the current mode passes the saved values. Example: video mode with
        // fisheye_ball at the bottom position calls setControlMode with VIEW_MODE_BALL and the
        // MODE_BALL ordinal.
        if (settingsPosition == Preferences.SettingsPosition.SETTINGS_BOTTOM.ordinal()) {
            if ((camera.isVideoMode() && videoFisheyeMode != null) || (camera.isPhotoMode() && photoFisheyeMode != null)) {
                if (camera.isVideoMode() && (videoFisheyeMode.equals("half_dewarp") || videoFisheyeMode.equals
                        ("full_dewarp"))) {
                    return remoteCameraView.setControlMode(activity, vrFisheyesMode, dispMode);
                } else if (camera.isPhotoMode() && (photoFisheyeMode.equals("half_dewarp") || photoFisheyeMode.equals
                        ("full_dewarp"))) {
                    return remoteCameraView.setControlMode(activity, vrFisheyesMode, dispMode);
                } else if ((camera.isPhotoMode() && photoFisheyeMode.equals("fisheye_ball")) || (camera.isVideoMode() &&
                        videoFisheyeMode.equals("fisheye_ball"))) {
                    return remoteCameraView.setControlMode(activity, PlayerBase.VIEW_MODE_BALL, Preferences
                            .DisplayMode.MODE_BALL
                            .ordinal());
                }
            } else {
                // No fisheye string for the current capture mode, so the saved modes are applied
                // unchanged.
                return remoteCameraView.setControlMode(activity, vrFisheyesMode, dispMode);
            }
        } else if (settingsPosition == Preferences.SettingsPosition.SETTINGS_UPPER.ordinal()) {
            // Upper position: the same three choices as bottom, applied through setViewMode.
            if ((camera.isVideoMode() && videoFisheyeMode != null) || (camera.isPhotoMode() && photoFisheyeMode != null)) {
                if (camera.isVideoMode() && (videoFisheyeMode.equals("half_dewarp") || videoFisheyeMode.equals
                        ("full_dewarp"))) {
                    return remoteCameraView.setViewMode(activity, vrFisheyesMode, dispMode);
                } else if (camera.isPhotoMode() && (photoFisheyeMode.equals("half_dewarp") || photoFisheyeMode.equals
                        ("full_dewarp"))) {
                    return remoteCameraView.setViewMode(activity, vrFisheyesMode, dispMode);
                } else if ((camera.isPhotoMode() && photoFisheyeMode.equals("fisheye_ball")) || (camera.isVideoMode() &&
                        videoFisheyeMode.equals("fisheye_ball"))) {
                    return remoteCameraView.setViewMode(activity, PlayerBase.VIEW_MODE_BALL, Preferences
                            .DisplayMode.MODE_BALL
                            .ordinal());
                }
            } else {
                return remoteCameraView.setViewMode(activity, vrFisheyesMode, dispMode);
            }
        } else if (settingsPosition == Preferences.SettingsPosition.SETTINGS_FRONT.ordinal()) {
            // Front position: the same three choices, applied through setTouchMode.
            if ((camera.isVideoMode() && videoFisheyeMode != null) || (camera.isPhotoMode() && photoFisheyeMode != null)) {
                if (camera.isVideoMode() && (videoFisheyeMode.equals("half_dewarp") || videoFisheyeMode.equals
                        ("full_dewarp"))) {
                    return remoteCameraView.setTouchMode(activity, vrFisheyesMode, dispMode);
                } else if (camera.isPhotoMode() && (photoFisheyeMode.equals("half_dewarp") || photoFisheyeMode.equals
                        ("full_dewarp"))) {
                    return remoteCameraView.setTouchMode(activity, vrFisheyesMode, dispMode);
                } else if ((camera.isPhotoMode() && photoFisheyeMode.equals("fisheye_ball")) || (camera.isVideoMode() &&
                        videoFisheyeMode.equals("fisheye_ball"))) {
                    return remoteCameraView.setTouchMode(activity, PlayerBase.VIEW_MODE_BALL, Preferences
                            .DisplayMode.MODE_BALL
                            .ordinal());
                }
            } else {
                return remoteCameraView.setTouchMode(activity, vrFisheyesMode, dispMode);
            }
        }
        // Reached for an unknown position. It is also reached when the current fisheye string
        // matches none of half_dewarp, full_dewarp or fisheye_ball; the caller then reports
        // failure.
        return false;
    }

    /**
     * Applies one view mode to the remote view and reports success; the vr_fisheyes path stores
     * the mode only when this returns true. Normal mode resets the view's VR settings with 1 and
     * uses TYPE_NORMAL. 360 VR sets orientation from vr_direction and dewarps with the saved
     * vr_settings. Four-in-one sets orientation and returns isDewarped. Ball sets the view angle
     * and asteroid sets the viewport, both with TYPE_NORMAL. Any other value returns false.
     */
    private boolean applyVrMode(RemoteCameraView remoteCameraView, int vrMode) {

        // Saved display mode, direction and glasses setting, each defaulting to 0.
        int dispMode = Preferences.getInt("vr_display_mode", 0);
        int vrDirection = Preferences.getInt("vr_direction", 0);
        int vrSettings = Preferences.getInt("vr_settings", 0);

        String videoFisheyeMode = camera.getVideoFisheyeMode();
        String photoFisheyeMode = camera.getPhotoFisheyeMode();

        // As in applyVrSettings, a full_dewarp fisheye mode for the current capture mode overrides
        // the saved display mode.
        if (videoFisheyeMode != null && camera.isVideoMode() && videoFisheyeMode.equals("full_dewarp")) {
            dispMode = Preferences.DisplayMode.MODE_FULL_DEWARP.ordinal();
        } else if (photoFisheyeMode != null && camera.isPhotoMode() && photoFisheyeMode.equals("full_dewarp")) {
            dispMode = Preferences.DisplayMode.MODE_FULL_DEWARP.ordinal();
        }

        if (vrMode == Preferences.ViewMode.MODE_NORMAL.ordinal()) {
            remoteCameraView.applyVrSettings(1);

            return remoteCameraView.setDewarpMode(PlayerBase.TYPE_NORMAL);
        } else if (vrMode == Preferences.ViewMode.MODE_360_VR.ordinal()) {
            remoteCameraView.setVrOrientation(vrDirection, dispMode);
            return remoteCameraView.setDewarpMode(vrSettings);
        } else if (vrMode == Preferences.ViewMode.MODE_SEGMENTATION_4IN1.ordinal()) {
            remoteCameraView.setVrOrientation(vrDirection, dispMode);
            return remoteCameraView.isDewarped();
        } else if (vrMode == Preferences.ViewMode.MODE_BALL.ordinal()) {
            remoteCameraView.setViewAngle(vrDirection, dispMode);
            return remoteCameraView.setDewarpMode(PlayerBase.TYPE_NORMAL);
        } else if (vrMode == Preferences.ViewMode.MODE_ASTEROID.ordinal()) {
            remoteCameraView.setViewport(vrDirection, dispMode);
            return remoteCameraView.setDewarpMode(PlayerBase.TYPE_NORMAL);
        }

        return false;
    }

    /**
     * Builds the P2P password view from the camera's p2p_password item. The item's enabled flag
     * allows an empty password, its description holds the length range as "min-max", and its hint
     * lists the allowed characters. The typed value stays in mHintEdit, which confirm reads at the
     * TAG_P2P_WIFI_CONNECT_PASSWORD step.
     */
    private void setupP2pPasswordView(final DialogBuilder dialogBuilder) {
        View contentView = LayoutInflater.from(activity).inflate(R.layout
                .dialog_p2p_password, null);
        mHintEdit = (EditText) contentView.findViewById(R.id.ed_p2p_password);
        final TextView hintText = (TextView) contentView.findViewById(R.id
                .txt_p2p_password_hint);
        final CheckBox showPasswordCheck = (CheckBox) contentView.findViewById(R.id
                .chk_show_p2p_password);

        // Without the item, empty passwords stay disallowed and no limits apply.
        SettingItem passwordSetting = camera.connection.settings.get("p2p_password");
        boolean emptyAllowed = false;
        if (passwordSetting != null && passwordSetting.enabled != null) {
            emptyAllowed = passwordSetting.enabled;
        }

        String passwordSettingDesc = null;
        if (passwordSetting != null) {
            passwordSettingDesc = passwordSetting.description;
        }

        String passwordSettingHint = null;
        if (passwordSetting != null) {
            passwordSettingHint = passwordSetting.hint;
        }

        // Final copies, so that the watcher below can use them.
        final String limitedChars = passwordSettingHint;
        final String limitLength = passwordSettingDesc;
        String[] limitLengthPart = null;

        // The length limit is given as "min-max"
        if (passwordSettingDesc != null) {
            limitLengthPart = passwordSettingDesc.split("-");
        }

        String minString = null;
        String maxString = null;

        // Only a description with exactly two parts sets bounds; "8" or "8-16-20" leaves both
        // null.
        if (limitLengthPart != null && limitLengthPart.length == 2) {
            minString = limitLengthPart[0];
        }

        if (limitLengthPart != null && limitLengthPart.length == 2) {
            maxString = limitLengthPart[1];
        }

        // These locals reuse the SSID field names but hold the P2P password bounds. The SSID
        // fields themselves stay unchanged.
        final String[] limitLengthParts = limitLengthPart;
        final String mWifiStationSsidLimitMinLength = minString;
        final String mWifiStationSsidLimitMaxLength = maxString;
        final boolean allowEmptyPassword = emptyAllowed;

        if (showPasswordCheck.isChecked()) {
            mHintEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            mHintEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }

        // Confirm stays enabled when no usable limit is set.
        boolean buttonEnabled = true;
        // Example with description "8-16" and an empty field: the hint shows "8-16", typing stops
        // at 16 characters, and confirm is enabled only if empty passwords are allowed, since 0 is
        // below 8. Ten characters would enable it in either case.
        if (limitLength != null && !limitLength.isEmpty() && limitLengthPart.length == 2) {
            try {
                int passwordLength = mHintEdit.getText().length();
                int minPasswordLength = Integer.valueOf(mWifiStationSsidLimitMinLength);
                int maxPasswordLength = Integer.valueOf(mWifiStationSsidLimitMaxLength);

                hintText.setText(activity.getString(R.string
                        .fn_dialog_p2p_msg_p2p_password_hint).replace("${LIMIT_LENGTH}", limitLength));

                mHintEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter
                        (maxPasswordLength)});

                if ((emptyAllowed && passwordLength == 0) || ((passwordLength >=
                        minPasswordLength) && (passwordLength <= maxPasswordLength))) {
                    buttonEnabled = true;
                } else {
                    buttonEnabled = false;
                }

                hintText.setVisibility(View.VISIBLE);
            } catch (NumberFormatException ex) {
                // A non-numeric bound hides the hint and keeps confirm enabled.
                ex.printStackTrace();
                hintText.setVisibility(View.GONE);
            }
        } else {
            hintText.setVisibility(View.GONE);
        }

        // DialogInterface.BUTTON_NEGATIVE is the button this class sets up as OK.
        dialogBuilder.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(buttonEnabled);

        showPasswordCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mHintEdit.setTransformationMethod(HideReturnsTransformationMethod
                            .getInstance());
                } else {
                    mHintEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });
        // On each edit, drops characters outside the allowed set and recomputes whether confirm is
        // allowed, using the same rule as at setup.
        mHintEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String str = "";
                boolean isValid = true;
                String inputStr = s.toString();
                String[] inputStrs = inputStr.split("");

                // Keep only the allowed characters; any rejected one marks the input as invalid
                for (String inputStrTmp : inputStrs) {
                    if (limitedChars != null && !limitedChars.isEmpty()) {
                        if (limitedChars.contains(inputStrTmp)) {
                            str += inputStrTmp;
                        } else {
                            isValid = false;
                        }
                    } else {
                        str += inputStrTmp;
                    }
                }

                // Rewriting the text re-enters this watcher with only allowed characters, so the
                // rewrite happens once.
                if (!isValid) {
                    mHintEdit.setText(str);
                    MyApplication.showToast(activity.getString(R.string
                            .fn_msg_input_not_support), Toast.LENGTH_SHORT);
                }

                // Starts enabled, so an unparsable bound never blocks confirm.
                boolean buttonEnabled = true;
                if (limitLength != null && !limitLength.isEmpty() && limitLengthParts.length ==
                        2) {
                    try {
                        int passwordLength = mHintEdit.getText().length();
                        int minPasswordLength = Integer.valueOf(mWifiStationSsidLimitMinLength);
                        int maxPasswordLength = Integer.valueOf(mWifiStationSsidLimitMaxLength);

                        if ((allowEmptyPassword && passwordLength == 0) || ((passwordLength >=
                                minPasswordLength) && (passwordLength <= maxPasswordLength))) {
                            buttonEnabled = true;
                        } else {
                            buttonEnabled = false;
                        }
                    } catch (NumberFormatException ex) {
                        ex.printStackTrace();
                    }
                }

                dialogBuilder.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(buttonEnabled);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Attached after the filters and listeners are set.
        dialogBuilder.setCustomView(contentView);
    }

    /**
     * Shows the prompt to open the phone's Wi-Fi settings (level 2). With goToConnectTypeDialog
     * the page is started for a result and the camera is handed to MainActivity. The app then
     * moves to the connection fragment, or to the live fragment when live view comes first or is
     * the only view.
     */
    private void showOpenWifiDialog(final boolean goToConnectTypeDialog) {
        new DialogBuilder(activity)
                .setTitleText(activity.getString(R.string
                        .fn_title_open_wifi_page))
                .setMessageText(activity.getString(R.string.fn_msg_open_wifi_page),
                        Gravity.CENTER)
                .setNeutralAction(activity.getString(R.string.fn_btn_ok), new DialogBuilder
                        .ButtonListener() {
                    @Override
                    public void onButtonClicked(DialogBuilder dialog, int position) {
                        startSettingsActivity(2, goToConnectTypeDialog,
                                goToConnectTypeDialog ? camera : null);
                        if (!AppConfig.liveViewFirst && !AppConfig.liveViewOnly)
                            ConnectionFragment.showFragment(true);
                        else
                            LiveFragment.showFragment(true);
                    }
                }, true).show();
    }

    /**
     * Reads the station limits from the camera's wifi_station item. Its description is
     * "ssidMin-ssidMax|passwordMin-passwordMax" and its hint is "ssidChars|passwordChars".
     * Example: description "1-32|8-63" sets the SSID bounds to "1" and "32", and apRangeMin and
     * apRangeMax to "8" and "63". The bounds stay strings until a check parses them.
     */
    private void loadWifiSettings() {
        SettingItem allowEmptyPasswordSetting = camera.connection.settings.get("wifi_station");
        boolean emptyAllowed = false;
        if (allowEmptyPasswordSetting != null && allowEmptyPasswordSetting.enabled != null) {
            emptyAllowed = allowEmptyPasswordSetting.enabled;
        }

        String allowedDesc = null;
        if (allowEmptyPasswordSetting != null) {
            allowedDesc = allowEmptyPasswordSetting.description;
        }

        String hintDesc = null;
        if (allowEmptyPasswordSetting != null) {
            hintDesc = allowEmptyPasswordSetting.hint;
        }

        // Description is "ssidMin-ssidMax|apMin-apMax", hint is "ssidChars|passwordChars"
        String[] allowedDescParts = null;
        String[] hintDescParts = null;

        // The bar is escaped because split takes a regular expression, in which a bare bar means
        // alternation.
        if (allowedDesc != null && !allowedDesc.isEmpty()) {
            allowedDescParts = allowedDesc.split("\\|");
        }

        if (hintDesc != null && !hintDesc.isEmpty()) {
            hintDescParts = hintDesc.split("\\|");
        }

        // Either half is taken only when the description has exactly two bar-separated parts.
        String wifiStationSsidLimitLength = null;
        if (allowedDescParts != null && allowedDescParts.length == 2) {
            wifiStationSsidLimitLength = allowedDescParts[0];
        }

        String apRangeLimitLength = null;
        if (allowedDescParts != null && allowedDescParts.length == 2) {
            apRangeLimitLength = allowedDescParts[1];
        }

        String limitSsidChars = null;
        if (hintDescParts != null && hintDescParts.length == 2) {
            limitSsidChars = hintDescParts[0];
        }

        String limitPasswordChars = null;
        if (hintDescParts != null && hintDescParts.length == 2) {
            limitPasswordChars = hintDescParts[1];
        }

        // The SSID bounds change only for a "min-max" part; otherwise the values from the
        // constructor stay.
        if (wifiStationSsidLimitLength != null && !wifiStationSsidLimitLength.isEmpty() &&
                wifiStationSsidLimitLength.split("-").length == 2) {
            try {
                mWifiStationSsidLimitMinLength = wifiStationSsidLimitLength.split("-")[0];
                mWifiStationSsidLimitMaxLength = wifiStationSsidLimitLength.split("-")[1];

            } catch (NumberFormatException ex) {
                ex.printStackTrace();
                mWifiStationSsidLimitMinLength = null;
                mWifiStationSsidLimitMaxLength = null;
            }
        }

        // Same rule for the password bounds.
        if (apRangeLimitLength != null && !apRangeLimitLength.isEmpty() && apRangeLimitLength
                .split("-").length == 2) {
            try {
                apRangeMin = apRangeLimitLength.split("-")[0];
                apRangeMax = apRangeLimitLength.split("-")[1];
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
                apRangeMin = null;
                apRangeMax = null;
            }
        }

        // Unlike the bounds, these three are overwritten on every call. A missing item or part
        // sets the character sets to null, which turns off character filtering, and disallows
        // empty passwords.
        allowEmptyPassword = emptyAllowed;
        allowedSsidChars = limitSsidChars;
        allowedPasswordChars = limitPasswordChars;

    }

    /**
     * Offers the two connection routes for the camera: a given Wi-Fi network or the phone's
     * hotspot. The choice is written to connectTag of this same instance, and the confirm thread
     * branches on it. Nothing is preselected, so confirm starts disabled.
     */
    private void setupConnectTypeView(final DialogBuilder wifiTypeDialog) {

        final String[] options = new String[]{
                activity.getString(R.string.fn_item_specify_wifi),
                activity.getString(R.string.fn_item_mobile_hotspot)
        };

        selectedIndex = -1;
        wifiTypeDialog.setSingleChoiceItems(options, selectedIndex, new
                        DialogBuilder.ButtonListener() {
                            @Override
                            public void onButtonClicked(DialogBuilder dialog, int position) {
                                selectedIndex = position;
                                // Index 0 picks the Wi-Fi route. Index 1 picks the hotspot route.
                                // From API 23 the next step asks for the hotspot credentials;
                                // below it, the phone's current configuration supplies them at
                                // confirm.
                                if (options.length == 2) {
                                    if (selectedIndex == 0) {
                                        connectTag = "TAG_WIFI_CONNECT_TYPE";
                                    } else if (selectedIndex == 1) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES
                                                .M) {
                                            connectTag = "TAG_WIFI_MODE_HOT_SPOT_DIALOG";
                                        } else {
                                            connectTag = "TAG_HOT_SPOT_CONNECT_TYPE";
                                        }
                                    }
                                }
                                dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                                        .setEnabled(!(selectedIndex == -1));
                            }
                        }, false
        );
        wifiTypeDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(selectedIndex != -1);
    }

    /**
     * Information-only dialog, used when the tether settings page could not be opened.
     */
    private void showHotspotInfoDialog() {
        new DialogBuilder(activity)
                .setTitleText(activity.getString(R.string
                        .fn_title_look_up_hotspot_info))
                .setMessageText(activity.getString(R.string
                        .fn_msg_look_up_hotspot_info), Gravity.CENTER)
                .setNeutralAction(activity.getString(R.string.fn_btn_ok), null, true)
                .show();
    }

    /**
     * Builds the hotspot credential view, prefilled from the saved hot_spot_ssid and
     * hot_spot_password. hotSpotInfo is kept as "ssid|password" from the start and after each
     * edit, and the confirm thread splits it back into the two parts. Tapping the hotspot image
     * opens the tether settings activity (level 1).
     */
    private void setupHotspotView(final DialogBuilder wifiHotspotSettingDialog) {
        View contentView = LayoutInflater.from(activity).inflate(R.layout
                .dialog_hot_spot_setting, null);
        final EditText ssidEdit = (EditText) contentView.findViewById(R.id.ed_ssid);
        final EditText passwordEdit = (EditText) contentView.findViewById(R.id
                .ed_password);
        final CheckBox passwordCheckbox = (CheckBox) contentView.findViewById(R.id
                .ck_password);
        final ImageView hotSpotImage = (ImageView) contentView.findViewById(R.id
                .iv_hot_spot);
        LinearLayout linearLayoutCheckbox = (LinearLayout) contentView.findViewById(R
                .id.ll_checkbox);

        String ssidString = Preferences.getString("hot_spot_ssid", "");
        String passwordString = Preferences.getString("hot_spot_password", "");

        ssidEdit.setText(ssidString);
        passwordEdit.setText(passwordString);
        hotSpotInfo = ssidString + "|" + passwordString;

        // The whole row toggles the show-password box, and the box's listener switches the
        // transformation.
        linearLayoutCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordCheckbox.setChecked(!passwordCheckbox.isChecked());
            }
        });

        passwordCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    passwordEdit.setTransformationMethod(HideReturnsTransformationMethod
                            .getInstance());
                } else {
                    passwordEdit.setTransformationMethod(PasswordTransformationMethod
                            .getInstance());
                }
            }
        });

        // Posted to the main thread; no result is requested and no camera is handed over.
        hotSpotImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyApplication.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        startSettingsActivity(1, false, null);
                    }
                });
            }
        });

        // SSID must be 1-32 characters; the password is either empty or 8-32 characters
        boolean ssidLimit = (ssidString.length() > 0 && ssidString.length() <= 32);
        // passwordLimit is true when the password breaks the rule, hence the negation below.
        // Example: SSID "cam" with password "abc" gives true for the SSID and true for the
        // password rule, so confirm is disabled. An empty password gives false, so confirm is
        // enabled.
        boolean passwordLimit = (!(passwordString.length() == 0) && (passwordString.length() < 8
                || passwordString.length() > 32));

        wifiHotspotSettingDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(ssidLimit && !passwordLimit);

        // Recomputes both rules from the new SSID and the current password, and refreshes
        // hotSpotInfo.
        ssidEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean buttonEnabled;
                boolean ssidLimit = (s.toString().length() > 0 && s.toString().length() <= 32);
                boolean passwordLimit = (!(passwordEdit.getText().toString().length() == 0) &&
                        (passwordEdit.getText().toString().length() < 8 || passwordEdit.getText()
                                .toString().length() > 32));

                buttonEnabled = ssidLimit && !passwordLimit;

                wifiHotspotSettingDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                        .setEnabled(buttonEnabled);
                // Rebuilt on every edit, so confirm sends what is on screen.
                hotSpotInfo = s.toString() + "|" + passwordEdit.getText().toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Mirror of the SSID watcher, driven by the password text.
        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean buttonEnabled;
                boolean ssidLimit = (ssidEdit.getText().toString().length() > 0 && ssidEdit.getText()
                        .toString().length() <= 32);
                boolean passwordLimit = (!(s.toString().length() == 0) && (s.toString().length() <
                        8 || s.toString().length() > 32));

                buttonEnabled = ssidLimit && !passwordLimit;

                wifiHotspotSettingDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                        .setEnabled(buttonEnabled);
                hotSpotInfo = ssidEdit.getText().toString() + "|" + s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        wifiHotspotSettingDialog.setCustomView(contentView);
    }

    /**
     * Entry point. It shows nothing unless there is no camera or the camera reports idle, and it
     * skips card_status items while card status is enabled. offlinemap, fw_ota, app_ota and a list
     * item without options return before any button is added. The confirm action runs its work on
     * a new thread behind a progress dialog, and the dialog itself is shown on the UI thread at
     * the end.
     */
    public void show() {
        if ((camera == null || camera.checkIdle(true))
                && (!AppConfig.cardStatusEnabled || !mCallback.type.equals("card_status"))) {
            final DialogBuilder dialog = new DialogBuilder(activity);
            dialog.setTitleText(mCallback.getTitle(activity));

            if (connectTag != null) {
                // Date step of a manual clock change. It starts from today and writes each picked
                // part into calendar, which the confirm thread passes to the time step.
                if (connectTag.equals("TAG_SET_DATE")) {
                    calendar = Calendar.getInstance();
                    dialog.setDatePicker(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DATE), new DialogBuilder.DatePickListener() {
                                @Override
                                public void onDateSelected(DialogBuilder builder, int year, int monthOfYear, int dayOfMonth) {
                                    calendar.set(Calendar.YEAR, year);
                                    calendar.set(Calendar.MONTH, monthOfYear);
                                    calendar.set(Calendar.DATE, dayOfMonth);
                                }
                            });
                } else if (connectTag.equals("TAG_SET_TIME")) {
                    // Time step. calendar came from the date step and keeps its date. Hour and
                    // minute start at the current time and seconds are zeroed, so the time that is
                    // sent has no seconds.
                    Calendar calendar1 = Calendar.getInstance();
                    calendar.set(Calendar.HOUR_OF_DAY, calendar1.get(Calendar.HOUR_OF_DAY));
                    calendar.set(Calendar.MINUTE, calendar1.get(Calendar.MINUTE));
                    calendar.set(Calendar.SECOND, 0);
                    dialog.setTimePicker(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                            new DialogBuilder.TimePickListener() {
                                @Override
                                public void onTimeSelected(DialogBuilder builder, int hourOfDay, int minute) {
                                    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                    calendar.set(Calendar.MINUTE, minute);
                                }
                            });
                } else if (connectTag.equals("CHANGE_PHONE_WIFI")) {
                    // Message steps ask the user to confirm a phone network switch. The confirm
                    // thread does the switching for these tags.
                    dialog.setMessageLeft(activity.getString(R.string.fn_msg_change_to_wifi));
                } else if (connectTag.equals("CHANGE_PHONE_WIFI_AP")) {
                    dialog.setMessageLeft(activity.getString(R.string.fn_msg_change_to_wifiap));
                } else if (connectTag.equals("TAG_CHOOSE_CONNECT_TYPE")) {
                    // Limits are loaded before the route choice so that the chained constructors
                    // can pass them on.
                    loadWifiSettings();
                    setupConnectTypeView(dialog);
                } else if (connectTag.equals("TAG_WIFI_MODE_HOT_SPOT_SET")) {
                    // Hotspot credentials step; setupHotspotView overwrites hotSpotInfo with the
                    // saved credentials.
                    setupHotspotView(dialog);
                } else if (connectTag.equals("TAG_LIVE_STREAM_HOT_SPOT_SET")) {
                    // Live-stream hotspot step. The stream registered under "liveStreamTag"
                    // supplies the RTMP link, and mCallback becomes the camera's stream id item
                    // for the stream's platform. Without a stream, or without both a broadcast id
                    // and a link, no view is added and the dialog shows only its title and
                    // buttons.
                    LiveStream2 liveStream = LiveManager.getInstance(MyApplication.getAppContext()).findStream("liveStreamTag");
                    if (liveStream != null) {
                        String streamKey = liveStream.getLiveInfo().getBroadcastId();
                        String streamUrl = liveStream.getLiveInfo().getRtmpLink();
                        if (liveStream.getPlatform() == LiveStream2.Platform.YOUTUBE_LIVE) {
                            mCallback = camera.connection.settings.get("rtmp_stream_id");
                        } else if (liveStream.getPlatform() == LiveStream2.Platform.FACEBOOK_LIVE) {
                            mCallback = camera.connection.settings.get("rtmp_stream_id_facebook");
                        }
                        if (streamKey != null && streamUrl != null) {
                            liveStreamKey = streamUrl;
                            setupHotspotView(dialog);
                        }
                    }
                } else if (connectTag.equals("TAG_WIFI_MODE_WIFI_CONNECT_SET")) {
                    // Both station tags use the same view; only their confirm branches differ.
                    setupWifiConnectView(dialog);
                } else if (connectTag.equals("TAG_WIFI_CONNECT_SET")) {
                    setupWifiConnectView(dialog);
                } else if (connectTag.equals("TAG_P2P_WIFI_CONNECT_PASSWORD")) {
                    // Entry of a new P2P password.
                    setupP2pPasswordView(dialog);
                } else if (connectTag.equals("TAG_P2P_PASSWORD_CHECK")) {
                    // Asks whether to reuse the saved P2P password. Confirm reuses it, and cancel
                    // opens the entry step instead.
                    dialog.setMessageLeft(activity.getString(R.string.fn_title_use_last_p2p_password));
                } else if (connectTag.equals("TAG_ALL_HOTSPOT_SETTING")) {
                    dialog.setMessageLeft(activity.getString(R.string.fn_msg_change_to_wifiap));
                } else if (connectTag.equals("TAG_ALL_CLOSE")) {
                    dialog.setMessageLeft(activity.getString(R.string.fn_msg_change_to_wifi));
                } else if (connectTag.equals("P2P_MODE_ENABLE")) {
                    dialog.setMessageLeft(activity.getString(R.string.fn_dialog_p2p_mode_enable));
                } else if (connectTag.equals("P2P_MODE_DISABLE")) {
                    dialog.setMessageLeft(activity.getString(R.string.fn_dialog_p2p_mode_disable));
                } else if (connectTag.equals("TAG_LIVE_STREAM_WIFI_CONNECT_SET")) {
                    // Live-stream station step. It uses the same stream lookup, and the link is
                    // passed as hint, so confirm also needs a non-empty link.
                    LiveStream2 liveStream = LiveManager.getInstance(MyApplication.getAppContext()).findStream("liveStreamTag");
                    if (liveStream != null) {
                        String streamKey = liveStream.getLiveInfo().getBroadcastId();
                        String streamUrl = liveStream.getLiveInfo().getRtmpLink();
                        if (liveStream.getPlatform() == LiveStream2.Platform.YOUTUBE_LIVE) {
                            mCallback = camera.connection.settings.get("rtmp_stream_id");
                        } else if (liveStream.getPlatform() == LiveStream2.Platform.FACEBOOK_LIVE) {
                            mCallback = camera.connection.settings.get("rtmp_stream_id_facebook");
                        }
                        if (streamKey != null && streamUrl != null) {
                            liveStreamKey = streamUrl;
                            setupWifiStationDialog(dialog, liveStreamKey);
                        }
                    }
                } else if (connectTag.equals("TAG_LIVE_STREAM_WIFI_CONNECT_CHECK")) {
                    dialog.setMessageLeft(activity.getString(R.string.fn_live_stream_dialog_message_open_wifi));
                } else if (connectTag.equals("TAG_LIVE_STREAM_HOT_SPOT_CONNECT_CHECK")) {
                    dialog.setMessageLeft(activity.getString(R.string.fn_live_stream_dialog_message_open_hotspot));
                }
            } else if (mCallback.type.equals("format")) {
                // Confirmation messages; the command itself is sent from the confirm thread.
                dialog.setMessageLeft(activity.getString(R.string.fn_msg_camera_format_sd));
            } else if (mCallback.type.equals("camera_reset")) {
                dialog.setMessageLeft(activity.getString(R.string.fn_msg_camera_reset));
            } else if (mCallback.type.equals("file_cache_clear")) {
                dialog.setMessageLeft(activity.getString(R.string.fn_msg_clear_cache));
            } else if (mCallback.type.equals("offlinemap")) {
                // The offline map screen replaces the dialog, and nothing else is built.
                OfflineMapFragment.show(false);
                return;
            } else if (mCallback.type.equals("app_about")) {
                dialog.setMessageLeft(activity.getString(R.string.fn_msg_about));
            } else if (mCallback.type.equals("app_disclaimer")) {
                // The disclaimer is its own fragment dialog, added only once by tag. This builder
                // is then not shown for app_disclaimer.
                if (activity.getFragmentManager().findFragmentByTag("DisclaimerDialog") == null) {
                    new DisclaimerDialog().show(activity.getFragmentManager(), "DisclaimerDialog");
                }
            } else if (mCallback.type.equals("fw_ota")) {
                // Firmware update opens its own screen, and the method ends here.
                new FirmwareFragment();
                FirmwareFragment.open(activity, true);

                return;
            } else if (mCallback.type.equals("app_ota")) {
                // Starts the app update check; the outcome arrives in mUpdateListener.
                OtaManager otaManager = new OtaManager(activity, mUpdateListener);
                otaManager.checkSoftware();
                return;
            } else if (mCallback.type.equals("driverid")) {
                // Driver id entry. status prefills the field and hotSpotInfo, description gives
                // the length range as "min-max", and hint lists the allowed characters. Example:
                // description "4-10" with status "AB1" shows the hint with "4-10", caps typing at
                // 10 characters, and disables confirm because 3 is below 4.
                View view = LayoutInflater.from(activity).inflate(R.layout.dialog_driverid_setting, null);
                final TextView hint = (TextView) view.findViewById(R.id.txt);
                final EditText driverIdEdit = (EditText) view.findViewById(R.id.ed);
                hotSpotInfo = mCallback.status;
                driverIdEdit.setText(hotSpotInfo != null ? hotSpotInfo : "");
                final String limit = mCallback.description;
                final String hint3 = mCallback.hint;
                int length = driverIdEdit.getText().length();
                if (limit != null && !limit.isEmpty()) {
                    try {
                        int min = Integer.valueOf(limit.split("-")[0]);
                        int max = Integer.valueOf(limit.split("-")[1]);

                        String hintText = activity.getString(R.string.fn_msg_camera_driverid);
                        hintText = hintText.replace("${LIMIT_LENGTH}", limit);
                        hint.setText(hintText);
                        hint.setVisibility(View.VISIBLE);

                        InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(max);
                        driverIdEdit.setFilters(new InputFilter[]{lengthFilter});
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(length >= min && length <= max);
                    } catch (NumberFormatException e) {
                        // A non-numeric bound hides the hint and leaves confirm enabled.
                        e.printStackTrace();
                        hint.setVisibility(View.GONE);
                    }
                } else {
                    hint.setVisibility(View.GONE);
                }
                // Filters out disallowed characters, keeps hotSpotInfo equal to the kept text, and
                // revalidates the length.
                driverIdEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        boolean warn = false;
                        String[] chars = charSequence.toString().split("");
                        String value = "";
                        for (String ch : chars) {
                            if (hint3 != null && !hint3.isEmpty()) {
                                if (hint3.contains(ch)) {
                                    value += ch;
                                } else {
                                    warn = true;
                                }
                            } else {
                                value += ch;
                            }
                        }
                        if (warn) {
                            driverIdEdit.setText(value);
                            MyApplication.showToast(activity.getString(R.string.fn_msg_input_not_support), Toast.LENGTH_SHORT);
                        }

                        // Stored even when the text was rewritten, so confirm sends the filtered
                        // value.
                        hotSpotInfo = value;
                        if (limit != null && !limit.isEmpty()) {
                            int length = driverIdEdit.getText().length();
                            try {
                                int min = Integer.valueOf(limit.split("-")[0]);
                                int max = Integer.valueOf(limit.split("-")[1]);
                                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(length >= min && length <= max);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                    }
                });
                dialog.setCustomView(view);
            } else if (mCallback.type.equals("rtmp_stream_id") || mCallback.type.equals("rtmp_stream_id_facebook")) {
                // Stream id items start the live-stream route. With a current stream, the limits
                // are loaded and the route choice is shown. The chosen tag then drives the confirm
                // thread's live-stream branch.
                LiveStream2 liveStream = LiveManager.getInstance(MyApplication.getAppContext()).findStream("liveStreamTag");
                if (liveStream != null) {
                    String streamKey = liveStream.getLiveInfo().getBroadcastId();
                    String streamUrl = liveStream.getLiveInfo().getRtmpLink();
                    if (liveStream.getPlatform() == LiveStream2.Platform.YOUTUBE_LIVE) {
                        mCallback = camera.connection.settings.get("rtmp_stream_id");
                    } else if (liveStream.getPlatform() == LiveStream2.Platform.FACEBOOK_LIVE) {
                        mCallback = camera.connection.settings.get("rtmp_stream_id_facebook");
                    }
                    if (streamKey != null && streamUrl != null) {
                        liveStreamKey = streamUrl;
                        loadWifiSettings();
                        setupConnectTypeView(dialog);
                    }
                }
            } else if (mCallback.type.equals("app_live_rtmp")) {
                // app_live_rtmp also stores the stream's RTMP link in preferences before offering
                // the route choice.
                LiveStream2 liveStream = LiveManager.getInstance(MyApplication.getAppContext()).findStream("liveStreamTag");
                if (liveStream != null) {
                    String streamKey = liveStream.getLiveInfo().getBroadcastId();
                    String streamUrl = liveStream.getLiveInfo().getRtmpLink();
                    if (streamKey != null && streamUrl != null) {
                        liveStreamKey = streamUrl;
                        Preferences.setLiveRtmpLink(liveStreamKey);
                        loadWifiSettings();
                        setupConnectTypeView(dialog);
                    }
                }
            } else if (mCallback.type.equals("wifi")) {
                // Camera Wi-Fi credentials view, which sends "ssid|password" to the camera's wifi
                // item on confirm.
                View view = LayoutInflater.from(activity).inflate(R.layout.dialog_wifi_setting, null);
                final TextView hint = (TextView) view.findViewById(R.id.txt_password_hint);
                final TextView hint2 = (TextView) view.findViewById(R.id.txt_ssid_hint);
                final EditText ssidEdit = (EditText) view.findViewById(R.id.ed_ssid);
                final EditText passwordEdit = (EditText) view.findViewById(R.id.ed_password);
                final CheckBox passwordCheck = (CheckBox) view.findViewById(R.id.ck_password);
                final LinearLayout checkbox = (LinearLayout) view.findViewById(R.id.ll_checkbox);

                // A read-only SSID only disables the field. In hotspot-only or Wi-Fi-only builds
                // the field is also greyed with the hint color.
                if (AppConfig.ssidReadOnly) {
                    ssidEdit.setEnabled(false);
                } else if (AppConfig.hotspotOnly || AppConfig.wifiOnly) {
                    ssidEdit.setEnabled(false);
                    ssidEdit.setTextColor(MyApplication.getAppContext().getResources().getColor(R.color.dialog_wifi_hint));
                }

                final String limit = mCallback.description;
                final String hint3 = mCallback.hint;
                // description is "ssidMin-ssidMax|passwordMin-passwordMax" and hint is
                // "ssidChars|passwordChars". Each pair is used only when both halves are present.
                String[] limitList = limit != null && !limit.isEmpty() ? limit.split("\\|") : null;
                String ssidLimit = null, passwordLimit = null;
                String[] hintList3 = hint3 != null && !hint3.isEmpty() ? hint3.split("\\|") : null;
                String ssidChars = null, passwordChars = null;

                if (limitList != null && limitList.length == 2) {
                    ssidLimit = limitList[0];
                    passwordLimit = limitList[1];
                }
                if (hintList3 != null && hintList3.length == 2) {
                    ssidChars = hintList3[0];
                    passwordChars = hintList3[1];
                }
                hotSpotInfo = mCallback.status;
                // status is "ssid|password". Without two parts, the SSID comes from the phone's
                // current SSID and the password is empty. Example: status "Cam|12345678" prefills
                // both fields.
                String[] datas = mCallback.status != null ? mCallback.status.split("\\|") : new String[0];
                String ssid = datas.length == 2 ? datas[0] : mPrefs.getSsid();
                try {
                    // The empty branch keeps the SSID when it fits the maximum. A longer prefilled
                    // SSID, or a maximum that does not parse, clears the field.
                    if (ssid != null && (ssidLimit == null || ssid.length() <= Integer.valueOf(ssidLimit.split("-")[1]))) {
                    } else {
                        ssid = "";
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    ssid = "";
                }
                String password = datas.length == 2 ? datas[1] : "";
                try {
                    // Same rule for the prefilled password.
                    if (passwordLimit == null || password.length() <= Integer.valueOf(passwordLimit.split("-")[1])) {
                    } else {
                        password = "";
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    password = "";
                }
                ssidEdit.setText(ssid);
                passwordEdit.setText(password);
                checkbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        passwordCheck.setChecked(!passwordCheck.isChecked());
                    }
                });
                final String finalSsidLimit = ssidLimit;
                final String finalPasswordLimit = passwordLimit;
                final String finalSsidChars = ssidChars;
                final String finalPasswordChars = passwordChars;
                passwordCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        } else {
                            passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        }
                    }
                });
                // The initial validation uses the prefilled lengths.
                int ssidLength = ssidEdit.getText().length();
                int passwordLength = passwordEdit.getText().length();

                boolean ssidValid = true;
                boolean passwordValid = true;
                if (ssidLimit != null && !ssidLimit.isEmpty()) {
                    if (ssidLimit.split("-").length == 2) {
                        try {
                            int ssidMin = Integer.valueOf(ssidLimit.split("-")[0]);
                            int ssidMax = Integer.valueOf(ssidLimit.split("-")[1]);
                            String tips = activity.getString(R.string.fn_msg_camera_ssid_hint);
                            tips = tips.replace("${LIMIT_LENGTH}", ssidLimit);
                            hint2.setText(tips);
                            // The SSID hint is hidden in hotspot-only or Wi-Fi-only builds, where
                            // the field cannot be edited.
                            if (!AppConfig.hotspotOnly && !AppConfig.wifiOnly) {
                                hint2.setVisibility(View.VISIBLE);
                            } else {
                                hint2.setVisibility(View.GONE);
                            }

                            InputFilter.LengthFilter lengthFilter1 = new InputFilter.LengthFilter(ssidMax);
                            ssidEdit.setFilters(new InputFilter[]{lengthFilter1});
                            ssidValid = (ssidLength >= ssidMin && ssidLength <= ssidMax);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            hint2.setVisibility(View.GONE);
                        }
                    } else {
                        hint2.setVisibility(View.GONE);
                    }
                } else {
                    hint2.setVisibility(View.GONE);
                }
                if (passwordLimit != null && !passwordLimit.isEmpty()) {
                    if (passwordLimit.split("-").length == 2) {
                        try {
                            int passwordMin = Integer.valueOf(passwordLimit.split("-")[0]);
                            int passwordMax = Integer.valueOf(passwordLimit.split("-")[1]);
                            String tips = activity.getString(R.string.fn_msg_camera_wifi_hint);
                            tips = tips.replace("${LIMIT_LENGTH}", passwordLimit);
                            hint.setText(tips);
                            hint.setVisibility(View.VISIBLE);

                            InputFilter.LengthFilter lengthFilter2 = new InputFilter.LengthFilter(passwordMax);
                            passwordEdit.setFilters(new InputFilter[]{lengthFilter2});
                            passwordValid = (passwordLength >= passwordMin && passwordLength <= passwordMax);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            hint.setVisibility(View.GONE);
                        }
                    } else {
                        hint.setVisibility(View.GONE);
                    }
                } else {
                    hint.setVisibility(View.GONE);
                }
                // Confirm needs both lengths in range; a missing or unparsable limit counts as
                // passed.
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(ssidValid && passwordValid);

                // On each SSID edit, filters characters, refreshes hotSpotInfo as "ssid|password",
                // and revalidates both lengths.
                ssidEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        boolean warn = false;
                        String[] chars = charSequence.toString().split("");
                        String value = "";
                        for (String ch : chars) {
                            if (finalSsidChars != null && !finalSsidChars.isEmpty()) {
                                if (finalSsidChars.contains(ch)) {
                                    value += ch;
                                } else {
                                    warn = true;
                                }
                            } else {
                                value += ch;
                            }
                        }
                        if (warn) {
                            ssidEdit.setText(value);
                            MyApplication.showToast(activity.getString(R.string.fn_msg_input_not_support), Toast.LENGTH_SHORT);
                        }

                        // Uses the filtered SSID, so hotSpotInfo matches the field after a
                        // rewrite.
                        hotSpotInfo = value + "|" + passwordEdit.getText().toString();
                        boolean ssidValid = true;
                        boolean passwordValid = true;
                        if (finalSsidLimit != null && !finalSsidLimit.isEmpty()) {
                            if (finalSsidLimit.split("-").length == 2) {
                                int ssidLength = ssidEdit.getText().length();
                                try {
                                    int ssidMin = Integer.valueOf(finalSsidLimit.split("-")[0]);
                                    int ssidMax = Integer.valueOf(finalSsidLimit.split("-")[1]);
                                    ssidValid = (ssidLength >= ssidMin && ssidLength <= ssidMax);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        if (finalPasswordLimit != null && !finalPasswordLimit.isEmpty()) {
                            if (finalPasswordLimit.split("-").length == 2) {
                                int passwordLength = passwordEdit.getText().length();
                                try {
                                    int passwordMin = Integer.valueOf(finalPasswordLimit.split("-")[0]);
                                    int passwordMax = Integer.valueOf(finalPasswordLimit.split("-")[1]);
                                    passwordValid = (passwordLength >= passwordMin && passwordLength <= passwordMax);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(ssidValid && passwordValid);
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                    }
                });
                // Password counterpart of the SSID watcher.
                passwordEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        boolean warn = false;
                        String[] chars = charSequence.toString().split("");
                        String value = "";
                        for (String ch : chars) {
                            if (finalPasswordChars != null && !finalPasswordChars.isEmpty()) {
                                if (finalPasswordChars.contains(ch)) {
                                    value += ch;
                                } else {
                                    warn = true;
                                }
                            } else {
                                value += ch;
                            }
                        }
                        if (warn) {
                            passwordEdit.setText(value);
                            MyApplication.showToast(activity.getString(R.string.fn_msg_input_not_support), Toast.LENGTH_SHORT);
                        }

                        hotSpotInfo = ssidEdit.getText().toString() + "|" + value;
                        boolean ssidValid = true;
                        boolean passwordValid = true;
                        if (finalSsidLimit != null && !finalSsidLimit.isEmpty()) {
                            if (finalSsidLimit.split("-").length == 2) {
                                int ssidLength = ssidEdit.getText().length();
                                try {
                                    int ssidMin = Integer.valueOf(finalSsidLimit.split("-")[0]);
                                    int ssidMax = Integer.valueOf(finalSsidLimit.split("-")[1]);
                                    ssidValid = (ssidLength >= ssidMin && ssidLength <= ssidMax);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        if (finalPasswordLimit != null && !finalPasswordLimit.isEmpty()) {
                            if (finalPasswordLimit.split("-").length == 2) {
                                int passwordLength = passwordEdit.getText().length();
                                try {
                                    int passwordMin = Integer.valueOf(finalPasswordLimit.split("-")[0]);
                                    int passwordMax = Integer.valueOf(finalPasswordLimit.split("-")[1]);
                                    passwordValid = (passwordLength >= passwordMin && passwordLength <= passwordMax);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(ssidValid && passwordValid);
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                    }

                });

                dialog.setCustomView(view);
            } else if (mCallback.options == null || mCallback.options.size() <= 0 || mCallback.permission != SettingItem.Permission.PERMISSION_MULTIPLE_SETTABLE) {
                // Any other item is a list. Without options, a toast explains that there is
                // nothing to choose and the method returns. Otherwise a single-choice list is used
                // unless the item's permission is PERMISSION_MULTIPLE_SETTABLE.
                if (mCallback.options == null || mCallback.options.size() <= 0) {
                    if (!mCallback.type.equals("offlinemap")) {
                        MyApplication.showToast(R.string.fn_msg_no_other_options, Toast.LENGTH_SHORT);
                    }
                    return;
                }
                // Preselects the option equal to the current status. With no match, nothing is
                // selected and confirm starts disabled.
                selectedIndex = -1;
                for (int i = 0; i < mCallback.options.size(); i++) {
                    String option = mCallback.options.get(i);
                    if (mCallback.status != null && mCallback.status.equals(option)) {
                        selectedIndex = i;
                        break;
                    }
                }
                dialog.setSingleChoiceItems(mCallback.getDisplayOptions(activity), selectedIndex, new DialogBuilder.ButtonListener() {
                    @Override
                    public void onButtonClicked(DialogBuilder builder, int which) {
                        // Any tap enables confirm; the index is read at confirm.
                        selectedIndex = which;
                        builder.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                    }
                }, false);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(selectedIndex != -1);
            } else {
                // Multi-select: status is a comma-separated list of options. Example: options a,
                // b, c with status "a,c" check the first and third entries.
                mFlags = new boolean[mCallback.options.size()];
                ArrayList<String> saved = mCallback.status != null ? new ArrayList<String>(Arrays.asList(mCallback.status.split(","))) : new ArrayList<String>();
                for (int i = 0; i < mCallback.options.size(); i++) {
                    mFlags[i] = saved.contains(mCallback.options.get(i));
                }
                dialog.setMultiChoiceItems(mCallback.getDisplayOptions(activity), mFlags, new DialogBuilder.MultiChoiceListener() {
                    @Override
                    public void onItemChecked(DialogBuilder builder, int which, boolean isChecked) {
                        mFlags[which] = isChecked;
                        Logger.log("SettingDialog", "selectedItems: " + Arrays.toString(mFlags));
                    }
                }, false);
            }

            // app_about gets no OK button, only cancel.
            if (!mCallback.type.equals("app_about")) {
                dialog.setNegativeAction(activity.getString(R.string.fn_btn_ok), new DialogBuilder.ButtonListener() {
                    @Override
                    public void onButtonClicked(DialogBuilder builder, int which) {
                        // The progress dialog opens on the UI thread. Everything that talks to the
                        // camera runs on the new thread, which ends with ProgressDialog2.dismiss.
                        // Branches that open another step return early and dismiss inside their
                        // posted runnable instead.
                        ProgressDialog2.show(activity, activity.getString(R.string.fn_title_progressdialog),
                                activity.getString(R.string.fn_message_progressdialog));
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // A null hotSpotInfo means no text view set a value, so it is
                                // taken from the list. Multi-select joins the checked options with
                                // commas: flags true, false, true over a, b, c give "a,c". Single
                                // choice takes the option at selectedIndex.
                                if (hotSpotInfo == null) {
                                    if (mCallback.permission == SettingItem.Permission.PERMISSION_MULTIPLE_SETTABLE) {
                                        hotSpotInfo = "";
                                        for (int i = 0; i < mFlags.length; i++) {
                                            if (mFlags[i]) {
                                                hotSpotInfo += hotSpotInfo.equals("") ? mCallback.options.get(i) : ("," + mCallback.options.get(i));
                                            }
                                        }
                                    } else {
                                        hotSpotInfo = (mCallback.options == null) ? null : mCallback.options.get(selectedIndex);
                                    }
                                }
                                // Without a camera, only app-side settings are handled, each
                                // stored locally. An unlisted type does nothing here.
                                if (camera == null) {
                                    // file_sort: the chosen option is parsed as an index into the
                                    // FileManager.SortOrder values, so "1" selects the second sort
                                    // order. Success saves it, updates the status and dispatches
                                    // the item.
                                    if (mCallback.type.equals("file_sort")) {
                                        Object source = null;
                                        if (hotSpotInfo != null) {
                                            FileManager fileManager = FileManager.getInstance();
                                            FileManager.SortOrder sortOrder = FileManager.SortOrder.values()[Integer.parseInt(hotSpotInfo)];
                                            source = sortOrder;
                                            if (fileManager.saveSortOrder(sortOrder)) {
                                                mCallback.setStatus(hotSpotInfo);
                                                Logger.log("SettingDialog", "set " + mCallback.type + ": " + hotSpotInfo + " (" + source + ") ==> success");

                                                // On these paths, success shows toast code 1 and
                                                // failures show -100.
                                                ErrorMessages.showErrorToast(1, 0);

                                                FNFragmentManager.dispatchArray(mCallback);
                                                ProgressDialog2.dismiss();
                                                return;
                                            }
                                        }
                                        Logger.log("SettingDialog", "set " + mCallback.type + ": " + hotSpotInfo + " (" + source + ") ==> fail");
                                        ErrorMessages.showErrorToast(-100, 0);
                                    } else if (mCallback.type.equals("file_cache_clear")) {
                                        // The cache counts as cleared when the cache folder is
                                        // missing or was deleted recursively, and the stored GPS
                                        // data was cleared. The item's status then shows the size
                                        // measured afterwards.
                                        File cacheDir = new File(MyApplication.cachePath);
                                        if (!cacheDir.exists() || FileManager.getInstance().deleteRecursive(cacheDir)) {
                                            if (Preferences.clearGps()) {
                                                mCallback.setStatus("" + FileManager.getInstance().totalSize(cacheDir));
                                                Logger.log("SettingDialog", "set " + mCallback.type + ": " + hotSpotInfo + " ==> success");

                                                ErrorMessages.showErrorToast(1, 0);

                                                FNFragmentManager.dispatchArray(mCallback);
                                            } else {
                                                Logger.log("SettingDialog", "set " + mCallback.type + ": " + hotSpotInfo + " ==> fail");
                                                ErrorMessages.showErrorToast(-100, 0);
                                            }
                                        } else {
                                            Logger.log("SettingDialog", "set " + mCallback.type + ": " + hotSpotInfo + " ==> fail");
                                            ErrorMessages.showErrorToast(-100, 0);
                                        }
                                    } else if (mCallback.type.equals("vr_fisheyes")) {
                                        // App-side VR preferences: the option string is parsed as
                                        // an int and stored; a failed store reports -100.
                                        if (hotSpotInfo != null && Preferences.putInt("vr_fisheyes_mode", Integer.parseInt(hotSpotInfo))) {
                                            mCallback.setStatus(hotSpotInfo);
                                            Logger.log("SettingDialog", "set " + mCallback.type + ": " + hotSpotInfo + " ==> success");

                                            ErrorMessages.showErrorToast(1, 0);

                                            FNFragmentManager.dispatchArray(mCallback);
                                        } else {
                                            Logger.log("SettingDialog", "set " + mCallback.type + ": " + hotSpotInfo + " ==> fail");
                                            ErrorMessages.showErrorToast(-100, 0);
                                        }
                                    } else if (mCallback.type.equals("vr_direction")) {
                                        if (hotSpotInfo != null && Preferences.putInt("vr_direction", Integer.parseInt(hotSpotInfo))) {
                                            mCallback.setStatus(hotSpotInfo);
                                            Logger.log("SettingDialog", "set " + mCallback.type + ": " + hotSpotInfo + " ==> success");

                                            ErrorMessages.showErrorToast(1, 0);

                                            FNFragmentManager.dispatchArray(mCallback);
                                        } else {
                                            Logger.log("SettingDialog", "set " + mCallback.type + ": " + hotSpotInfo + " ==> fail");
                                            ErrorMessages.showErrorToast(-100, 0);
                                        }
                                    } else if (mCallback.type.equals("vr_glass")) {
                                        if (hotSpotInfo != null && Preferences.putInt("vr_settings", Integer.parseInt(hotSpotInfo))) {
                                            mCallback.setStatus(hotSpotInfo);
                                            Logger.log("SettingDialog", "set " + mCallback.type + ": " + hotSpotInfo + " ==> success");

                                            ErrorMessages.showErrorToast(1, 0);

                                            FNFragmentManager.dispatchArray(mCallback);
                                        } else {
                                            Logger.log("SettingDialog", "set " + mCallback.type + ": " + hotSpotInfo + " ==> fail");
                                            ErrorMessages.showErrorToast(-100, 0);
                                        }
                                    } else if (mCallback.type.equals("vr_control")) {
                                        if (hotSpotInfo != null && Preferences.putInt("vr_control", Integer.parseInt(hotSpotInfo))) {
                                            mCallback.setStatus(hotSpotInfo);

                                            FNFragmentManager.dispatchArray(mCallback);

                                            Logger.log("SettingDialog", "set " + mCallback.type + ": " + hotSpotInfo + " ==> success");
                                            ErrorMessages.showErrorToast(1, 0);
                                        } else {
                                            Logger.log("SettingDialog", "set " + mCallback.type + ": " + hotSpotInfo + "  ==> fail");
                                            ErrorMessages.showErrorToast(-100, 0);
                                        }
                                    } else if (mCallback.type.equals("map_setting")) {
                                        // Map type and speed unit are stored in MapSettings as the
                                        // option's int value.
                                        if (hotSpotInfo != null) {
                                            displaySettings.put(MapSettings.SettingKey.MAP_TYPE, Integer.valueOf(Integer.parseInt(hotSpotInfo)));

                                            mCallback.setStatus(hotSpotInfo);
                                            Logger.log("SettingDialog", "set " + mCallback.type + ": " + hotSpotInfo + " ==> success");

                                            ErrorMessages.showErrorToast(1, 0);

                                            FNFragmentManager.dispatchArray(mCallback);
                                        } else {
                                            Logger.log("SettingDialog", "set " + mCallback.type + ": " + hotSpotInfo + "  ==> fail");
                                            ErrorMessages.showErrorToast(-100, 0);
                                        }
                                    } else if (mCallback.type.equals("speed_unit")) {
                                        if (hotSpotInfo != null) {
                                            displaySettings.put(MapSettings.SettingKey.SPEED_UNIT, Integer.valueOf(Integer.parseInt(hotSpotInfo)));

                                            mCallback.setStatus(hotSpotInfo);
                                            Logger.log("SettingDialog", "set " + mCallback.type + ": " + hotSpotInfo + " ==> success");

                                            ErrorMessages.showErrorToast(1, 0);

                                            FNFragmentManager.dispatchArray(mCallback);
                                        } else {
                                            Logger.log("SettingDialog", "set " + mCallback.type + ": " + hotSpotInfo + "  ==> fail");
                                            ErrorMessages.showErrorToast(-100, 0);
                                        }
                                    } else if (mCallback.type.equals("app_p2p_domain_otus")) {
                                        // Stores the chosen P2P domain with true and refreshes the
                                        // main activity.
                                        if (hotSpotInfo != null) {
                                            Preferences.setP2pDomainOtus(hotSpotInfo, true);

                                            mCallback.setStatus(hotSpotInfo);
                                            MainActivity.instance.refresh();
                                            Logger.log("SettingDialog", "set " + mCallback.type + ": " + hotSpotInfo + " ==> success");

                                            ErrorMessages.showErrorToast(1, 0);

                                            FNFragmentManager.dispatchArray(mCallback);
                                        } else {
                                            Logger.log("SettingDialog", "set " + mCallback.type + ": " + hotSpotInfo + "  ==> fail");
                                            ErrorMessages.showErrorToast(-100, 0);
                                        }
                                    }
                                } else if (mCallback.type.equals("camera_clock")) {
                                    // The camera clock takes up to three steps. With no tag,
                                    // MANUAL_SYNC opens the date step and AUTOMATIC_SYNC takes the
                                    // current time. The date step opens the time step with the
                                    // same calendar, and the time step formats that calendar.
                                    // Times are sent as "yyyy-MM-dd HH:mm:ss".
                                    String dateTime;
                                    if (connectTag == null) {
                                        if (hotSpotInfo != null && hotSpotInfo.equals("MANUAL_SYNC")) {
                                            // hotSpotInfo travels into each step, so the time step
                                            // can still tell the sync mode.
                                            MyApplication.runOnMainThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ProgressDialog2.dismiss();
                                                    new SettingDialog(activity, mCallback, camera, hotSpotInfo, "TAG_SET_DATE", null).show();
                                                }
                                            });
                                            return;
                                        } else if (hotSpotInfo != null && hotSpotInfo.equals("AUTOMATIC_SYNC")) {
                                            Calendar calendar = Calendar.getInstance();
                                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                            // AUTOMATIC_SYNC sends the phone's current time in the
                                            // pattern above.
                                            dateTime = sdf.format(Long.valueOf(calendar.getTimeInMillis()));
                                        } else {
                                            dateTime = null;
                                        }
                                    } else if (connectTag.equals("TAG_SET_DATE")) {
                                        MyApplication.runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ProgressDialog2.dismiss();
                                                new SettingDialog(activity, mCallback, camera, hotSpotInfo, "TAG_SET_TIME", calendar).show();
                                            }
                                        });
                                        return;
                                    } else if (connectTag.equals("TAG_SET_TIME")) {
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        dateTime = sdf.format(Long.valueOf(calendar.getTimeInMillis()));
                                    } else {
                                        dateTime = null;
                                    }
                                    CommandResult result = null;
                                    Object value = null;
                                    // When the camera has a time_sync_way item, its mode is set
                                    // first: auto for AUTOMATIC_SYNC and manual otherwise. The
                                    // clock itself is set only when that item is missing or the
                                    // mode change succeeded.
                                    SettingItem timeMode = camera.connection.settings.get("time_sync_way");
                                    if (timeMode != null) {
                                        result = camera.setAppSetting(timeMode, hotSpotInfo.equals("AUTOMATIC_SYNC") ? "auto" : "manual", false, true);
                                        value = result;
                                        if (result.success) {
                                            Logger.log("SettingDialog", "set " + timeMode.type + ": auto ==> success");
                                        } else {
                                            Logger.log("SettingDialog", "set " + timeMode.type + ": manual ==> fail");
                                        }
                                    }
                                    if (value == null || result.success) {
                                        // The chosen mode is saved before the clock command. A
                                        // null dateTime, from a mode string other than the two
                                        // sync values, is still sent and is logged as a failure.
                                        Preferences.putString("camera_clock", hotSpotInfo);
                                        CommandResult result1 = camera.setAppSetting(mCallback, dateTime, true, true);
                                        if (dateTime != null && result1.success) {
                                            FNFragmentManager.dispatchArray(mCallback);
                                            Logger.log("SettingDialog", "set " + mCallback.type + ": " + hotSpotInfo + " (" + dateTime + ") ==> success");
                                        } else {
                                            Logger.log("SettingDialog", "set " + mCallback.type + ": " + hotSpotInfo + " (" + dateTime + ") ==> fail");
                                        }
                                    }
                                } else if (!mCallback.type.equals("rtmp_stream_id") && !mCallback.type.equals("rtmp_stream_id_facebook")) {
                                    // Every other camera setting except the stream id items.
                                    // app_live_rtmp follows the station route: choose Wi-Fi or
                                    // hotspot, give credentials, and then the camera gets
                                    // wifi_station followed by wifi_mode "station".
                                    if (mCallback.type.equals("app_live_rtmp")) {
                                        CommandResult result = null;
                                        if (connectTag != null) {
                                            // Route choices only open the credentials step; the
                                            // Wi-Fi route carries the loaded limits into it.
                                            if (connectTag.equals("TAG_WIFI_CONNECT_TYPE")) {
                                                MyApplication.runOnMainThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        ProgressDialog2.dismiss();
                                                        new SettingDialog(activity, mCallback, camera, hotSpotInfo, mHotspotSsid, mHotspotPassword, allowEmptyPassword, allowedSsidChars, allowedPasswordChars,
                                                                mWifiStationSsidLimitMinLength, mWifiStationSsidLimitMaxLength, apRangeMin, apRangeMax, "TAG_WIFI_MODE_WIFI_CONNECT_SET", calendar).show();
                                                    }
                                                });
                                                return;
                                            } else if (connectTag.equals("TAG_WIFI_MODE_HOT_SPOT_DIALOG")) {
                                                MyApplication.runOnMainThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        ProgressDialog2.dismiss();
                                                        new SettingDialog(activity, mCallback, camera, hotSpotInfo, "TAG_WIFI_MODE_HOT_SPOT_SET", calendar).show();
                                                    }
                                                });
                                                return;
                                            } else if (connectTag.equals("TAG_WIFI_MODE_WIFI_CONNECT_SET")
                                                    || connectTag.equals("TAG_HOT_SPOT_CONNECT_TYPE")
                                                    || connectTag.equals("TAG_WIFI_MODE_HOT_SPOT_SET")) {
                                                // The hotspot credentials step reloads the limits
                                                // and is then handled as the hotspot route, so one
                                                // validation path serves both.
                                                if (connectTag.equals("TAG_WIFI_MODE_HOT_SPOT_SET")) {
                                                    ProgressDialog2.dismiss();
                                                    loadWifiSettings();
                                                    connectTag = "TAG_HOT_SPOT_CONNECT_TYPE";
                                                }
                                                // Station route: the typed values come from this
                                                // instance's station view and are saved when
                                                // remember is checked.
                                                if (connectTag.equals("TAG_WIFI_MODE_WIFI_CONNECT_SET")) {
                                                    mHotspotSsid = mSsidEdit.getText().toString();
                                                    mHotspotPassword = mPasswordEdit.getText().toString();
                                                    if (checkBox.isChecked()) {
                                                        Preferences.putString("wifi_ssid", mHotspotSsid);
                                                        Preferences.putString("wifi_pwd", mHotspotPassword);
                                                    }
                                                } else if (connectTag.equals("TAG_HOT_SPOT_CONNECT_TYPE")) {
                                                    // Hotspot route. From API 23 the credentials come
                                                    // from hotSpotInfo, the "ssid|password" set by the
                                                    // hotspot view, and are saved. Below API 23 they
                                                    // come from the phone's current configuration.
                                                    if (Build.VERSION.SDK_INT >= 23) {
                                                        String[] info = hotSpotInfo.split("\\|");
                                                        // Only exactly two parts yield credentials; any
                                                        // other count leaves both null, and the step then
                                                        // fails with -100.
                                                        mHotspotSsid = info.length == 2 ? info[0] : null;
                                                        mHotspotPassword = info.length == 2 ? info[1] : null;
                                                        if (mHotspotSsid != null && mHotspotPassword != null) {
                                                            Preferences.putString("hot_spot_ssid", mHotspotSsid);
                                                            Preferences.putString("hot_spot_password", mHotspotPassword);
                                                        }
                                                    } else {
                                                        WifiConfiguration configuration = mPrefs.getCurrentConfiguration();
                                                        if (configuration != null) {
                                                            mHotspotSsid = configuration.SSID;
                                                            mHotspotPassword = configuration.preSharedKey;
                                                        }
                                                    }
                                                }
                                                // Holds allowEmptyPassword and applies only to the
                                                // password check.
                                                boolean allowEmptySsid = allowEmptyPassword;
                                                SettingItem wifiMode;
                                                SettingItem wifiStation;
                                                // Both credentials must be present and the camera
                                                // must expose wifi_mode and wifi_station; otherwise
                                                // the step fails with -100.
                                                if (mHotspotSsid != null && mHotspotPassword != null
                                                        && (wifiMode = camera.connection.settings.get("wifi_mode")) != null
                                                        && (wifiStation = camera.connection.settings.get("wifi_station")) != null) {
                                                    // All four checks must pass. Character checks apply
                                                    // only when a character set exists. A length check
                                                    // is skipped when a bound is null or not numeric,
                                                    // because Integer.valueOf then throws
                                                    // NumberFormatException. Example: password "abc"
                                                    // with bounds 8-63 and empty passwords not allowed
                                                    // fails the password length check.
                                                    boolean isSsidLimited = true, isPwdLimited = true, isSsidAllowed = true, isPwdAllowed = true;
                                                    if (allowedSsidChars != null && !allowedSsidChars.isEmpty()) {
                                                        String[] chars = mHotspotSsid.split("");
                                                        for (String ch : chars) {
                                                            if (!allowedSsidChars.contains(ch)) {
                                                                isSsidAllowed = false;
                                                                break;
                                                            }
                                                        }
                                                    }
                                                    try {
                                                        int min = Integer.valueOf(mWifiStationSsidLimitMinLength);
                                                        int max = Integer.valueOf(mWifiStationSsidLimitMaxLength);
                                                        if (mHotspotSsid.length() < min || mHotspotSsid.length() > max) {
                                                            isSsidLimited = false;
                                                        }
                                                    } catch (NumberFormatException e) {
                                                        e.printStackTrace();
                                                    }
                                                    if (allowedPasswordChars != null && !allowedPasswordChars.isEmpty()) {
                                                        String[] chars = mHotspotPassword.split("");
                                                        for (String ch : chars) {
                                                            if (!allowedPasswordChars.contains(ch)) {
                                                                isPwdAllowed = false;
                                                                break;
                                                            }
                                                        }
                                                    }
                                                    try {
                                                        int min = Integer.valueOf(apRangeMin);
                                                        int max = Integer.valueOf(apRangeMax);
                                                        if ((allowEmptySsid && mHotspotPassword.length() == 0)
                                                                || (mHotspotPassword.length() >= min && mHotspotPassword.length() <= max)) {
                                                        } else {
                                                            isPwdLimited = false;
                                                        }
                                                    } catch (NumberFormatException e) {
                                                        e.printStackTrace();
                                                    }
                                                    // wifi_mode changes only after wifi_station
                                                    // succeeded, and result keeps the outcome of the
                                                    // last command sent.
                                                    if (isSsidLimited && isPwdLimited && isSsidAllowed && isPwdAllowed) {
                                                        result = camera.setAppSetting(wifiStation, mHotspotSsid + "|" + mHotspotPassword, false, true);
                                                        Logger.log("SettingDialog", "set " + wifiStation.type + ": " + mHotspotSsid + "|*** ==> " + (result.success ? "success" : "fail"));
                                                        if (result.success) {
                                                            result = camera.setAppSetting(wifiMode, "station", false, true);
                                                            Logger.log("SettingDialog", "set " + wifiMode.type + ": station ==> " + (result.success ? "success" : "fail"));
                                                        }
                                                    } else {
                                                        // Choice of failure toast: an SSID problem wins and
                                                        // shows the SSID range; otherwise a password problem
                                                        // shows the password range.
                                                        result = new CommandResult(false, -1);
                                                        if (isSsidLimited && isSsidAllowed) {
                                                            if (!isPwdLimited || !isPwdAllowed) {
                                                                String tips = activity.getString(R.string.fn_msg_wifi_station_password_error);
                                                                tips = tips.replace("${LIMIT_LENGTH}", apRangeMin + "-" + apRangeMax);
                                                                MyApplication.showToast(tips, Toast.LENGTH_SHORT);
                                                            } else {
                                                                ErrorMessages.showErrorToast(-100, 0);
                                                            }
                                                        } else {
                                                            String tips = activity.getString(R.string.fn_msg_wifi_station_ssid_error);
                                                            tips = tips.replace("${LIMIT_LENGTH}", mWifiStationSsidLimitMinLength + "-" + mWifiStationSsidLimitMaxLength);
                                                            MyApplication.showToast(tips, Toast.LENGTH_SHORT);
                                                        }
                                                    }
                                                } else {
                                                    result = new CommandResult(false, -1);
                                                    ErrorMessages.showErrorToast(-100, 0);
                                                }
                                            } else if (connectTag.equals("CHANGE_PHONE_WIFI")) {
                                                // Phone back to Wi-Fi: apply the phone's current
                                                // configuration with false and enable Wi-Fi, or
                                                // failing that just enable Wi-Fi. On success the
                                                // connection screen follows; otherwise the step
                                                // fails with -100.
                                                WifiConfiguration configuration = mPrefs.getCurrentConfiguration();
                                                if (configuration != null && mPrefs.applyConfiguration(configuration, false) && mPrefs.setWifiEnabled(true)) {
                                                    ConnectionFragment.showFragment(true);
                                                } else if (mPrefs.setWifiEnabled(true)) {
                                                    ConnectionFragment.showFragment(true);
                                                } else {
                                                    result = new CommandResult(false, -1);
                                                    ErrorMessages.showErrorToast(-100, 0);
                                                }
                                            } else if (connectTag.equals("CHANGE_PHONE_WIFI_AP")) {
                                                // Phone to hotspot: disable Wi-Fi and apply the
                                                // configuration with true. If any part fails, the
                                                // user is asked to open the hotspot page instead.
                                                WifiConfiguration configuration = mPrefs.getCurrentConfiguration();
                                                if (configuration != null && mPrefs.setWifiEnabled(false) && mPrefs.applyConfiguration(configuration, true)) {
                                                    ConnectionFragment.showFragment(true);
                                                } else {
                                                    postOpenHotspotDialog(false);
                                                }
                                            }
                                        } else {
                                            // No route tag, so failure is reported.
                                            ErrorMessages.showErrorToast(-100, 0);
                                        }
                                        // Read before the result handling: true on the hotspot
                                        // route while the phone's Wi-Fi is still on.
                                        boolean reconnect2 = connectTag != null && connectTag.equals("TAG_HOT_SPOT_CONNECT_TYPE") && mPrefs.isWifiEnabled();
                                        if (result != null && result.success) {
                                            // Marks live RTMP as on in preferences.
                                            Preferences.setLiveRtmpEnable("on");
                                            // A successful result's param tells how the camera
                                            // applies the change. reset_immediate and
                                            // reset_after_disconnect restart capture at once.
                                            // reset_after_camera_wifi_restart first sends
                                            // wifi_reconnect and restarts capture only when that
                                            // succeeds.
                                            if (result.param != null && (result.param.equals("reset_immediate") || result.param.equals("reset_after_disconnect"))) {
                                                camera.startCapture(true);
                                            } else if (result.param != null && result.param.equals("reset_after_camera_wifi_restart")) {
                                                SettingItem wifiReconnect = camera.connection.settings.get("wifi_reconnect");
                                                if (wifiReconnect != null) {
                                                    result = camera.setAppSetting(wifiReconnect, "", false, true);
                                                    Logger.log("SettingDialog", "set " + wifiReconnect.type + " ==> " + (result.success ? "success" : "fail"));
                                                    if (result.success) {
                                                        camera.startCapture(true);
                                                    }
                                                }
                                            }
                                        }
                                        if (result != null && result.success) {
                                            ErrorMessages.showErrorToast(1, 0);

                                            FNFragmentManager.dispatchArray(mCallback);
                                            // On the hotspot route the phone must still become the
                                            // hotspot: from API 23 through the settings page,
                                            // below it through the CHANGE_PHONE_WIFI_AP step.
                                            if (reconnect2) {
                                                MyApplication.runOnMainThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        ProgressDialog2.dismiss();
                                                        if (Build.VERSION.SDK_INT >= 23) {
                                                            showOpenHotspotDialog(false);
                                                        } else {
                                                            new SettingDialog(activity, mCallback, camera, hotSpotInfo, mHotspotSsid, mHotspotPassword,
                                                                    allowEmptyPassword, allowedSsidChars, allowedPasswordChars, mWifiStationSsidLimitMinLength, mWifiStationSsidLimitMaxLength,
                                                                    apRangeMin, apRangeMax, "CHANGE_PHONE_WIFI_AP", calendar).show();
                                                        }
                                                    }
                                                });
                                                return;
                                            }
                                        }
                                    } else if (mCallback.type.equals("wifi")) {
                                        // Camera Wi-Fi credentials are sent as "ssid|password",
                                        // and the log shows only the SSID.
                                        CommandResult result = camera.setAppSetting(mCallback, hotSpotInfo, false, true);
                                        String maskedInfo = hotSpotInfo != null ? hotSpotInfo.split("\\|")[0] + "|***" : null;
                                        if (result.success) {
                                            Logger.log("SettingDialog", "set " + mCallback.type + ": " + maskedInfo + " ==> success");

                                            final String ssid = hotSpotInfo.split("\\|")[0];
                                            // The limit -1 keeps a trailing empty password: "Cam|"
                                            // splits into "Cam" and an empty string, whereas a
                                            // plain split would drop the second part.
                                            String password = hotSpotInfo.split("\\|", -1)[1];

                                            boolean needReconnect;
                                            // reset_immediate and reset_after_disconnect need a
                                            // reconnect. reset_after_camera_wifi_restart needs
                                            // wifi_reconnect to succeed first, and a failure there
                                            // dismisses the progress and ends the thread. Any
                                            // other param keeps the current connection.
                                            if (result.param != null && (result.param.equals("reset_immediate") || result.param.equals("reset_after_disconnect"))) {
                                                needReconnect = true;
                                            } else if (result.param != null && result.param.equals("reset_after_camera_wifi_restart")) {
                                                SettingItem wifiReconnect = camera.connection.settings.get("wifi_reconnect");
                                                if (wifiReconnect != null) {
                                                    result = camera.setAppSetting(wifiReconnect, "", false, true);
                                                    if (!result.success) {
                                                        ProgressDialog2.dismiss();
                                                        return;
                                                    }
                                                    needReconnect = true;
                                                } else {
                                                    needReconnect = false;
                                                }
                                            } else {
                                                needReconnect = false;
                                            }
                                            if (!needReconnect) {
                                                // Without a reconnect, the new network is added to
                                                // the phone unless the phone's current SSID is
                                                // already configured. Configured SSIDs carry quotes,
                                                // so "Cam" is compared in its quoted form. A null
                                                // current SSID ends the loop at once, and the
                                                // network is added.
                                                boolean isExists = false;
                                                String currentSsid = mPrefs.getSsid();
                                                for (WifiConfiguration configuration : mPrefs.getConfiguredNetworks()) {
                                                    if (currentSsid != null) {
                                                        if (configuration.SSID.equals("\"" + currentSsid + "\"")) {
                                                            isExists = true;
                                                            break;
                                                        }
                                                    } else {
                                                        break;
                                                    }
                                                }
                                                if (!isExists) {
                                                    mPrefs.addNetwork(ssid, password, 1);
                                                }
                                                // The success toast code depends on param: 3, then
                                                // 2, and 1 for anything else.
                                                if (result.param != null && result.param.equals("reset_after_camera_wifi_restart")) {
                                                    ErrorMessages.showErrorToast(3, 0);
                                                } else if (result.param != null && result.param.equals("reset_after_camera_restart")) {
                                                    ErrorMessages.showErrorToast(2, 0);
                                                } else {
                                                    ErrorMessages.showErrorToast(1, 0);
                                                }
                                                FNFragmentManager.dispatchArray(mCallback);
                                            } else {
                                                // With a reconnect, capture restarts and the new
                                                // network is added. When addNetwork returns anything
                                                // but -1, the app connects to the new SSID;
                                                // otherwise the user is asked to connect from the
                                                // Wi-Fi settings.
                                                ErrorMessages.showErrorToast(1, 0);
                                                camera.startCapture(true);
                                                if (mPrefs.addNetwork(ssid, password, 1) != -1) {
                                                    MyApplication.runOnMainThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            ConnectionDialog.connectToSsid(activity, ssid);
                                                        }
                                                    });
                                                } else {
                                                    MyApplication.runOnMainThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            new DialogBuilder(activity).setTitleText(activity.getString(R.string.fn_title_camera_wifi))
                                                                    .setMessageLeft(activity.getString(R.string.fn_msg_ask_to_setting_connect))
                                                                    .setNegativeAction(activity.getString(R.string.fn_btn_ok), new DialogBuilder.ButtonListener() {
                                                                        @Override
                                                                        public void onButtonClicked(DialogBuilder builder, int which) {
                                                                            activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                                                                        }
                                                                    }, true)
                                                                    .setPositiveAction(activity.getString(R.string.fn_btn_cancel), null, true).show();
                                                        }
                                                    });
                                                }
                                            }
                                        } else {
                                            Logger.log("SettingDialog", "set " + mCallback.type + ": " + maskedInfo + " ==> fail");
                                        }
                                    } else if (mCallback.type.equals("wifi_mode")) {
                                        // wifi_mode: "ap" is sent directly. "station" goes through
                                        // the same route and credential steps as app_live_rtmp,
                                        // sending wifi_station first and then wifi_mode.
                                        CommandResult result = null;
                                        // Hotspot-only or Wi-Fi-only builds below API 23 skip the
                                        // dialogs for "station" and take the hotspot route, using
                                        // the phone's current configuration.
                                        if ((AppConfig.hotspotOnly || AppConfig.wifiOnly) && Build.VERSION.SDK_INT < 23 && connectTag == null && hotSpotInfo.equals("station")) {
                                            ProgressDialog2.dismiss();
                                            loadWifiSettings();
                                            connectTag = "TAG_HOT_SPOT_CONNECT_TYPE";
                                        }
                                        if (connectTag == null) {
                                            if (hotSpotInfo != null) {
                                                // The AP tag is set before sending, so the step
                                                // after success can tell the phone to switch back to
                                                // Wi-Fi.
                                                if (hotSpotInfo.equals("ap")) {
                                                    connectTag = "TAG_WIFI_MODE_AP_MODE";
                                                    result = camera.setAppSetting(mCallback, hotSpotInfo, false, true);
                                                    Logger.log("SettingDialog", "set " + mCallback.type + ": " + hotSpotInfo + " ==> " + (result.success ? "success" : "fail"));
                                                } else if (hotSpotInfo.equals("station")) {
                                                    // From API 23, hotspot-only or Wi-Fi-only builds
                                                    // open the hotspot credentials step directly; other
                                                    // builds get the route choice. hotSpotInfo, still
                                                    // "station", is passed to the next step.
                                                    MyApplication.runOnMainThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            ProgressDialog2.dismiss();
                                                            if ((AppConfig.hotspotOnly || AppConfig.wifiOnly) && Build.VERSION.SDK_INT >= 23) {
                                                                new SettingDialog(activity, mCallback, camera, hotSpotInfo, "TAG_WIFI_MODE_HOT_SPOT_SET", calendar).show();
                                                            } else {
                                                                new SettingDialog(activity, mCallback, camera, hotSpotInfo, "TAG_CHOOSE_CONNECT_TYPE", calendar).show();
                                                            }
                                                        }
                                                    });
                                                    return;
                                                }
                                            } else {
                                                result = new CommandResult(false, -1);
                                                ErrorMessages.showErrorToast(-100, 0);
                                            }
                                        } else {
                                            if (connectTag.equals("TAG_WIFI_CONNECT_TYPE")) {
                                                MyApplication.runOnMainThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        ProgressDialog2.dismiss();
                                                        new SettingDialog(activity, mCallback, camera, hotSpotInfo, mHotspotSsid, mHotspotPassword, allowEmptyPassword, allowedSsidChars, allowedPasswordChars,
                                                                mWifiStationSsidLimitMinLength, mWifiStationSsidLimitMaxLength, apRangeMin, apRangeMax, "TAG_WIFI_MODE_WIFI_CONNECT_SET", calendar).show();
                                                    }
                                                });
                                                return;
                                            } else if (connectTag.equals("TAG_WIFI_MODE_HOT_SPOT_DIALOG")) {
                                                MyApplication.runOnMainThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        ProgressDialog2.dismiss();
                                                        new SettingDialog(activity, mCallback, camera, hotSpotInfo, "TAG_WIFI_MODE_HOT_SPOT_SET", calendar).show();
                                                    }
                                                });
                                                return;
                                            } else if (connectTag.equals("TAG_WIFI_MODE_WIFI_CONNECT_SET")
                                                    || connectTag.equals("TAG_HOT_SPOT_CONNECT_TYPE")
                                                    || connectTag.equals("TAG_WIFI_MODE_HOT_SPOT_SET")) {
                                                if (connectTag.equals("TAG_WIFI_MODE_HOT_SPOT_SET")) {
                                                    ProgressDialog2.dismiss();
                                                    loadWifiSettings();
                                                    connectTag = "TAG_HOT_SPOT_CONNECT_TYPE";
                                                }
                                                // This instance showed the station view, so its
                                                // fields are set.
                                                if (connectTag.equals("TAG_WIFI_MODE_WIFI_CONNECT_SET")) {
                                                    mHotspotSsid = mSsidEdit.getText().toString();
                                                    mHotspotPassword = mPasswordEdit.getText().toString();
                                                    if (checkBox.isChecked()) {
                                                        Preferences.putString("wifi_ssid", mSsidEdit.getText().toString());
                                                        Preferences.putString("wifi_pwd", mPasswordEdit.getText().toString());
                                                    }
                                                } else if (connectTag.equals("TAG_HOT_SPOT_CONNECT_TYPE")) {
                                                    if (Build.VERSION.SDK_INT >= 23) {
                                                        String[] info = hotSpotInfo.split("\\|");
                                                        mHotspotSsid = info.length == 2 ? info[0] : null;
                                                        mHotspotPassword = info.length == 2 ? info[1] : null;
                                                        if (mHotspotSsid != null && mHotspotPassword != null) {
                                                            Preferences.putString("hot_spot_ssid", mHotspotSsid);
                                                            Preferences.putString("hot_spot_password", mHotspotPassword);
                                                            // The hotspot view left the credentials in
                                                            // hotSpotInfo. It is reset to "station" so that the
                                                            // wifi_mode command below sends the mode and not the
                                                            // credentials.
                                                            hotSpotInfo = "station";
                                                        }
                                                    } else {
                                                        WifiConfiguration configuration = mPrefs.getCurrentConfiguration();
                                                        if (configuration != null) {
                                                            mHotspotSsid = configuration.SSID;
                                                            mHotspotPassword = configuration.preSharedKey;
                                                        }
                                                    }
                                                }
                                                boolean allowEmptySsid = allowEmptyPassword;
                                                SettingItem wifiStation;
                                                if (mHotspotSsid != null && mHotspotPassword != null
                                                        && (wifiStation = camera.connection.settings.get("wifi_station")) != null) {
                                                    boolean isSsidLimited = true, isPwdLimited = true, isSsidAllowed = true, isPwdAllowed = true;
                                                    if (allowedSsidChars != null && !allowedSsidChars.isEmpty()) {
                                                        String[] chars = mHotspotSsid.split("");
                                                        for (String ch : chars) {
                                                            if (!allowedSsidChars.contains(ch)) {
                                                                isSsidAllowed = false;
                                                                break;
                                                            }
                                                        }
                                                    }
                                                    try {
                                                        int min = Integer.valueOf(mWifiStationSsidLimitMinLength);
                                                        int max = Integer.valueOf(mWifiStationSsidLimitMaxLength);
                                                        if (mHotspotSsid.length() >= min && mHotspotSsid.length() <= max) {
                                                        } else {
                                                            isSsidLimited = false;
                                                        }
                                                    } catch (NumberFormatException e) {
                                                        e.printStackTrace();
                                                    }
                                                    if (allowedPasswordChars != null && !allowedPasswordChars.isEmpty()) {
                                                        String[] chars = mHotspotPassword.split("");
                                                        for (String ch : chars) {
                                                            if (!allowedPasswordChars.contains(ch)) {
                                                                isPwdAllowed = false;
                                                                break;
                                                            }
                                                        }
                                                    }
                                                    try {
                                                        int min = Integer.valueOf(apRangeMin);
                                                        int max = Integer.valueOf(apRangeMax);
                                                        if ((allowEmptySsid && mHotspotPassword.length() == 0)
                                                                || (mHotspotPassword.length() >= min && mHotspotPassword.length() <= max)) {
                                                        } else {
                                                            isPwdLimited = false;
                                                        }
                                                    } catch (NumberFormatException e) {
                                                        e.printStackTrace();
                                                    }
                                                    if (isSsidLimited && isPwdLimited && isSsidAllowed && isPwdAllowed) {
                                                        result = camera.setAppSetting(wifiStation, mHotspotSsid + "|" + mHotspotPassword, false, true);
                                                        Logger.log("SettingDialog", "set " + wifiStation.type + ": " + mHotspotSsid + "|*** ==> " + (result.success ? "success" : "fail"));
                                                        if (result.success) {
                                                            // hotSpotInfo is "station" here, either carried from
                                                            // the first step or reset above.
                                                            result = camera.setAppSetting(mCallback, hotSpotInfo, false, true);
                                                            Logger.log("SettingDialog", "set " + mCallback.type + ": " + hotSpotInfo + " ==> " + (result.success ? "success" : "fail"));
                                                        }
                                                    } else {
                                                        result = new CommandResult(false, -1);
                                                        if (isSsidLimited && isSsidAllowed) {
                                                            if (!isPwdLimited || !isPwdAllowed) {
                                                                String tips = activity.getString(R.string.fn_msg_wifi_station_password_error);
                                                                tips = tips.replace("${LIMIT_LENGTH}", apRangeMin + "-" + apRangeMax);
                                                                MyApplication.showToast(tips, Toast.LENGTH_SHORT);
                                                            } else {
                                                                ErrorMessages.showErrorToast(-100, 0);
                                                            }
                                                        } else {
                                                            String tips = activity.getString(R.string.fn_msg_wifi_station_ssid_error);
                                                            tips = tips.replace("${LIMIT_LENGTH}", mWifiStationSsidLimitMinLength + "-" + mWifiStationSsidLimitMaxLength);
                                                            MyApplication.showToast(tips, Toast.LENGTH_SHORT);
                                                        }
                                                    }
                                                } else {
                                                    result = new CommandResult(false, -1);
                                                    ErrorMessages.showErrorToast(-100, 0);
                                                }
                                            } else if (connectTag.equals("CHANGE_PHONE_WIFI")) {
                                                // Same switch as in app_live_rtmp, but the
                                                // connection screen appears after one second, and a
                                                // full failure offers the Wi-Fi settings prompt.
                                                WifiConfiguration configuration = mPrefs.getCurrentConfiguration();
                                                if (configuration != null && mPrefs.applyConfiguration(configuration, false) && mPrefs.setWifiEnabled(true)) {
                                                    MyApplication.runDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            ConnectionFragment.showFragment(true);
                                                        }
                                                    }, 1000L);
                                                } else if (mPrefs.setWifiEnabled(true)) {
                                                    MyApplication.runDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            ConnectionFragment.showFragment(true);
                                                        }
                                                    }, 1000L);
                                                } else {
                                                    MyApplication.runOnMainThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            showOpenWifiDialog(false);
                                                        }
                                                    });
                                                }
                                            } else if (connectTag.equals("CHANGE_PHONE_WIFI_AP")) {
                                                // From API 23 the hotspot must be turned on from the
                                                // settings page. Below it, the app tries itself and
                                                // falls back to the prompt.
                                                if (Build.VERSION.SDK_INT >= 23) {
                                                    postOpenHotspotDialog(true);
                                                } else {
                                                    WifiConfiguration configuration = mPrefs.getCurrentConfiguration();
                                                    if (configuration != null && mPrefs.setWifiEnabled(false) && mPrefs.applyConfiguration(configuration, true)) {
                                                        ConnectionFragment.showFragment(true);
                                                    } else {
                                                        postOpenHotspotDialog(true);
                                                    }
                                                }
                                            }
                                        }
                                        // Captured as finals for the posted runnables. apMode
                                        // follows an AP change while the phone's hotspot is on;
                                        // stMode follows a hotspot-route station change while the
                                        // phone's Wi-Fi is on.
                                        final boolean apMode = connectTag != null && connectTag.equals("TAG_WIFI_MODE_AP_MODE") && mPrefs.isSoftApEnabled();
                                        final boolean stMode = connectTag != null && connectTag.equals("TAG_HOT_SPOT_CONNECT_TYPE") && mPrefs.isWifiEnabled();
                                        if (result != null && result.success) {
                                            if (result.param != null && (result.param.equals("reset_immediate") || result.param.equals("reset_after_disconnect"))) {
                                                camera.startCapture(true);
                                            } else if (result.param != null && result.param.equals("reset_after_camera_wifi_restart")) {
                                                SettingItem wifiReconnect = camera.connection.settings.get("wifi_reconnect");
                                                if (wifiReconnect != null) {
                                                    result = camera.setAppSetting(wifiReconnect, "", false, true);
                                                    Logger.log("SettingDialog", "set " + wifiReconnect.type + " ==> " + (result.success ? "success" : "fail"));
                                                    if (result.success) {
                                                        camera.startCapture(true);
                                                    }
                                                }
                                            }
                                        }
                                        if (result != null && result.success) {
                                            ErrorMessages.showErrorToast(1, 0);

                                            FNFragmentManager.dispatchArray(mCallback);
                                            // stMode: the phone must switch to hotspot. Full
                                            // builds ask through the CHANGE_PHONE_WIFI_AP step.
                                            // Hotspot-only or Wi-Fi-only builds open the hotspot
                                            // page from API 23, or below it switch directly and
                                            // connect to the camera after one second.
                                            if (stMode) {
                                                MyApplication.runOnMainThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        ProgressDialog2.dismiss();
                                                        if (!AppConfig.hotspotOnly && !AppConfig.wifiOnly) {
                                                            new SettingDialog(activity, mCallback, camera, hotSpotInfo, mHotspotSsid, mHotspotPassword,
                                                                    allowEmptyPassword, allowedSsidChars, allowedPasswordChars, mWifiStationSsidLimitMinLength, mWifiStationSsidLimitMaxLength,
                                                                    apRangeMin, apRangeMax, "CHANGE_PHONE_WIFI_AP", calendar).show();
                                                        } else if (Build.VERSION.SDK_INT >= 23) {
                                                            showOpenHotspotDialog(true);
                                                        } else {
                                                            WifiConfiguration configuration1 = mPrefs.getCurrentConfiguration();
                                                            if (configuration1 != null && mPrefs.setWifiEnabled(false) && mPrefs.applyConfiguration(configuration1, true)) {
                                                                MyApplication.runDelayed(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        ConnectionDialog.connectToDevice(activity, camera);
                                                                    }
                                                                }, 1000L);
                                                            } else {
                                                                showOpenHotspotDialog(true);
                                                            }
                                                        }
                                                    }
                                                });
                                                return;
                                            }
                                            // apMode: the phone must return to Wi-Fi. Full builds
                                            // ask through the CHANGE_PHONE_WIFI step; the other
                                            // builds switch directly and connect to the camera
                                            // after one second, and a failure offers the Wi-Fi
                                            // page.
                                            if (apMode) {
                                                MyApplication.runOnMainThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        ProgressDialog2.dismiss();
                                                        if (!AppConfig.hotspotOnly && !AppConfig.wifiOnly) {
                                                            new SettingDialog(activity, mCallback, camera, hotSpotInfo, mHotspotSsid, mHotspotPassword,
                                                                    allowEmptyPassword, allowedSsidChars, allowedPasswordChars, mWifiStationSsidLimitMinLength, mWifiStationSsidLimitMaxLength,
                                                                    apRangeMin, apRangeMax, "CHANGE_PHONE_WIFI", calendar).show();
                                                        } else {
                                                            WifiConfiguration configuration1 = mPrefs.getCurrentConfiguration();
                                                            if (configuration1 != null && mPrefs.applyConfiguration(configuration1, false) && mPrefs.setWifiEnabled(true)) {
                                                                MyApplication.runDelayed(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        ConnectionDialog.connectToDevice(activity, camera);
                                                                    }
                                                                }, 1000L);
                                                            } else if (mPrefs.setWifiEnabled(true)) {
                                                                MyApplication.runDelayed(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        ConnectionDialog.connectToDevice(activity, camera);
                                                                    }
                                                                }, 1000L);
                                                            } else {
                                                                MyApplication.runOnMainThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        showOpenWifiDialog(true);
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    }
                                                });
                                                return;
                                            }
                                        }
                                    } else if (mCallback.type.equals("p2p_enable")) {
                                        // p2p_enable. Choosing the current status reports -105,
                                        // and "off" is sent directly. "on" opens the route choice,
                                        // then credentials, then the P2P password; the camera
                                        // finally gets wifi_station, p2p_password and p2p_enable,
                                        // in that order.
                                        CommandResult result1;
                                        if (connectTag == null) {
                                            // The chosen option replaces hotSpotInfo even when it
                                            // was already set.
                                            hotSpotInfo = mCallback.options.get(selectedIndex);
                                            if (hotSpotInfo == null) {
                                                result1 = new CommandResult(false, -1);
                                                ErrorMessages.showErrorToast(-100, 0);
                                            } else if (hotSpotInfo.equals(mCallback.status)) {
                                                result1 = new CommandResult(false, -1);
                                                ErrorMessages.showErrorToast(-105, 0);
                                            } else {
                                                if (hotSpotInfo.equals("on")) {
                                                    MyApplication.runOnMainThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            ProgressDialog2.dismiss();
                                                            new SettingDialog(activity, mCallback, camera, hotSpotInfo, "TAG_CHOOSE_CONNECT_TYPE", calendar).show();
                                                        }
                                                    });
                                                    return;
                                                } else if (hotSpotInfo.equals("off")) {
                                                    result1 = camera.setAppSetting(mCallback, hotSpotInfo, false, true);
                                                    Logger.log("SettingDialog", "set " + mCallback.type + ": " + hotSpotInfo + " ==> " + (result1.success ? "success" : "fail"));
                                                } else {
                                                    result1 = null;
                                                }
                                            }
                                        } else {
                                            // The Wi-Fi route uses TAG_WIFI_CONNECT_SET here, not
                                            // the wifi_mode tag, so this branch handles it.
                                            if (connectTag.equals("TAG_WIFI_CONNECT_TYPE")) {
                                                MyApplication.runOnMainThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        ProgressDialog2.dismiss();
                                                        new SettingDialog(activity, mCallback, camera, hotSpotInfo, mHotspotSsid, mHotspotPassword, allowEmptyPassword, allowedSsidChars, allowedPasswordChars,
                                                                mWifiStationSsidLimitMinLength, mWifiStationSsidLimitMaxLength, apRangeMin, apRangeMax, "TAG_WIFI_CONNECT_SET", calendar).show();
                                                    }
                                                });
                                                return;
                                            } else if (connectTag.equals("TAG_WIFI_MODE_HOT_SPOT_DIALOG")) {
                                                MyApplication.runOnMainThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        ProgressDialog2.dismiss();
                                                        new SettingDialog(activity, mCallback, camera, hotSpotInfo, "TAG_WIFI_MODE_HOT_SPOT_SET", calendar).show();
                                                    }
                                                });
                                                return;
                                            } else if (connectTag.equals("TAG_WIFI_CONNECT_SET") || connectTag.equals("TAG_HOT_SPOT_CONNECT_TYPE")
                                                    || connectTag.equals("TAG_WIFI_MODE_HOT_SPOT_SET")) {
                                                if (connectTag.equals("TAG_WIFI_MODE_HOT_SPOT_SET")) {
                                                    ProgressDialog2.dismiss();
                                                    loadWifiSettings();
                                                    connectTag = "TAG_HOT_SPOT_CONNECT_TYPE";
                                                }
                                                // A saved P2P password leads to the reuse question,
                                                // with that password passed as the P2P password;
                                                // otherwise to new entry. tag becomes
                                                // mPrevConnectTag of the next step.
                                                final String savedP2pPassword = Preferences.getString("p2p_password", null);
                                                final String tag = connectTag;
                                                if (connectTag.equals("TAG_WIFI_CONNECT_SET")) {
                                                    mHotspotSsid = mSsidEdit.getText().toString();
                                                    mHotspotPassword = mPasswordEdit.getText().toString();
                                                    if (checkBox.isChecked()) {
                                                        Preferences.putString("wifi_ssid", mHotspotSsid);
                                                        Preferences.putString("wifi_pwd", mHotspotPassword);
                                                    }
                                                } else if (connectTag.equals("TAG_HOT_SPOT_CONNECT_TYPE")) {
                                                    if (Build.VERSION.SDK_INT >= 23) {
                                                        String[] info = hotSpotInfo.split("\\|");
                                                        mHotspotSsid = info.length == 2 ? info[0] : null;
                                                        mHotspotPassword = info.length == 2 ? info[1] : null;
                                                        if (mHotspotSsid != null && mHotspotPassword != null) {
                                                            Preferences.putString("hot_spot_ssid", mHotspotSsid);
                                                            Preferences.putString("hot_spot_password", mHotspotPassword);
                                                        }
                                                        // hotSpotInfo goes back to "on" after the
                                                        // credentials were read, so p2p_enable is later sent
                                                        // "on".
                                                        hotSpotInfo = "on";
                                                    } else {
                                                        WifiConfiguration configuration = mPrefs.getCurrentConfiguration();
                                                        if (configuration != null) {
                                                            mHotspotSsid = configuration.SSID;
                                                            mHotspotPassword = configuration.preSharedKey;
                                                        }
                                                    }
                                                }
                                                if (savedP2pPassword != null) {
                                                    MyApplication.runOnMainThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            ProgressDialog2.dismiss();
                                                            new SettingDialog(activity, mCallback, camera, hotSpotInfo, mHotspotSsid, mHotspotPassword, allowEmptyPassword, allowedSsidChars, allowedPasswordChars,
                                                                    mWifiStationSsidLimitMinLength, mWifiStationSsidLimitMaxLength, apRangeMin, apRangeMax, tag, savedP2pPassword, "TAG_P2P_PASSWORD_CHECK", calendar).show();
                                                        }
                                                    });
                                                    return;
                                                } else {
                                                    MyApplication.runOnMainThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            ProgressDialog2.dismiss();
                                                            new SettingDialog(activity, mCallback, camera, hotSpotInfo, mHotspotSsid, mHotspotPassword, allowEmptyPassword, allowedSsidChars, allowedPasswordChars,
                                                                    mWifiStationSsidLimitMinLength, mWifiStationSsidLimitMaxLength, apRangeMin, apRangeMax, tag, "TAG_P2P_WIFI_CONNECT_PASSWORD", calendar).show();
                                                        }
                                                    });
                                                    return;
                                                }
                                            } else if (connectTag.equals("TAG_P2P_WIFI_CONNECT_PASSWORD") || connectTag.equals("TAG_P2P_PASSWORD_CHECK")) {
                                                // The entry step reads the new password; the reuse
                                                // step already holds the saved one.
                                                if (connectTag.equals("TAG_P2P_WIFI_CONNECT_PASSWORD")) {
                                                    mP2pPassword = mHintEdit.getText().toString();
                                                }
                                                boolean allowEmptySsid = allowEmptyPassword;
                                                SettingItem wifiStation;
                                                SettingItem p2pPasswordItem;
                                                // Fails with -100 unless both credentials and the
                                                // P2P password are present and the camera has
                                                // wifi_station and p2p_password.
                                                if (mHotspotSsid != null && mHotspotPassword != null && mP2pPassword != null
                                                        && (wifiStation = camera.connection.settings.get("wifi_station")) != null
                                                        && (p2pPasswordItem = camera.connection.settings.get("p2p_password")) != null) {
                                                    boolean isSsidLimited = true, isPwdLimited = true;
                                                    boolean isSsidAllowed = true, isPwdAllowed = true;
                                                    if (allowedSsidChars != null && !allowedSsidChars.isEmpty()) {
                                                        String[] chars = mHotspotSsid.split("");
                                                        for (String ch : chars) {
                                                            if (!allowedSsidChars.contains(ch)) {
                                                                isSsidAllowed = false;
                                                                break;
                                                            }
                                                        }
                                                    }
                                                    try {
                                                        int min = Integer.valueOf(mWifiStationSsidLimitMinLength);
                                                        int max = Integer.valueOf(mWifiStationSsidLimitMaxLength);
                                                        if (mHotspotSsid.length() >= min && mHotspotSsid.length() <= max) {
                                                        } else {
                                                            isSsidLimited = false;
                                                        }
                                                    } catch (NumberFormatException e) {
                                                        e.printStackTrace();
                                                    }
                                                    if (allowedPasswordChars != null && !allowedPasswordChars.isEmpty()) {
                                                        String[] chars = mHotspotPassword.split("");
                                                        for (String ch : chars) {
                                                            if (!allowedPasswordChars.contains(ch)) {
                                                                isPwdAllowed = false;
                                                                break;
                                                            }
                                                        }
                                                    }
                                                    try {
                                                        int min = Integer.valueOf(apRangeMin);
                                                        int max = Integer.valueOf(apRangeMax);
                                                        if ((allowEmptySsid && mHotspotPassword.length() == 0)
                                                                || (mHotspotPassword.length() >= min && mHotspotPassword.length() <= max)) {
                                                        } else {
                                                            isPwdLimited = false;
                                                        }
                                                    } catch (NumberFormatException e) {
                                                        e.printStackTrace();
                                                    }
                                                    if (isSsidLimited && isPwdLimited && isSsidAllowed && isPwdAllowed) {
                                                        String deviceName;
                                                        String uid;
                                                        String deviceId;
                                                        String domainList = null;
                                                        // For a RemoteCameraHandler with a p2p_uid item and
                                                        // at least one domain item, the device id, uid, name
                                                        // and domain list are gathered for saving after
                                                        // success.
                                                        if (camera instanceof RemoteCameraHandler) {
                                                            SettingItem p2pUid = camera.connection.settings.get("p2p_uid");
                                                            SettingItem p2pDomainOtus = camera.connection.settings.get("p2p_domain_otus");
                                                            SettingItem p2pDomainOtusChina = camera.connection.settings.get("p2p_domain_otus_china");
                                                            SettingItem p2pDevLocation = camera.connection.settings.get("device_location");
                                                            if (p2pUid != null && (p2pDomainOtus != null || p2pDomainOtusChina != null)) {
                                                                deviceId = ((RemoteCameraHandler) camera).mac;
                                                                uid = p2pUid.status;
                                                                deviceName = ((RemoteCameraHandler) camera).ssid;
                                                                // Domain order. With a non-global location, or no
                                                                // global domain item, a "china" location (or none)
                                                                // with a China item lists the China domain first,
                                                                // each entry followed by ";". Any other location
                                                                // leaves the list null, so nothing is registered.
                                                                // Otherwise the global domain comes first.
                                                                if (p2pDevLocation != null && !p2pDevLocation.status.equals("global")
                                                                        || p2pDomainOtus == null) {
                                                                    if ((p2pDevLocation == null || p2pDevLocation.status.equals("china"))
                                                                            && p2pDomainOtusChina != null) {
                                                                        domainList = p2pDomainOtusChina.status + ";" + (p2pDomainOtus != null ? p2pDomainOtus.status + ";" : "");
                                                                    }
                                                                } else {
                                                                    domainList = p2pDomainOtus.status + ";" + (p2pDomainOtusChina != null ? p2pDomainOtusChina.status + ";" : "");
                                                                }
                                                            } else {
                                                                deviceName = null;
                                                                uid = null;
                                                                deviceId = null;
                                                            }
                                                        } else {
                                                            deviceName = null;
                                                            uid = null;
                                                            deviceId = null;
                                                        }
                                                        // Three commands, each sent only after the previous
                                                        // one succeeded: station credentials, P2P password,
                                                        // then the enable value.
                                                        result1 = camera.setAppSetting(wifiStation, mHotspotSsid + "|" + mHotspotPassword, false, true);
                                                        Logger.log("SettingDialog", "set " + wifiStation.type + ": " + mHotspotSsid + "|*** ==> " + (result1.success ? "success" : "fail"));
                                                        if (result1.success) {
                                                            result1 = camera.setAppSetting(p2pPasswordItem, mP2pPassword, false, true);
                                                            Logger.log("SettingDialog", "set " + p2pPasswordItem.type + ": *** ==> " + (result1.success ? "success" : "fail"));
                                                        }
                                                        if (result1.success) {
                                                            result1 = camera.setAppSetting(mCallback, hotSpotInfo, false, true);
                                                            Logger.log("SettingDialog", "set " + mCallback.type + ": " + hotSpotInfo + " ==> " + (result1.success ? "success" : "fail"));
                                                            if (result1.success) {
                                                                // After full success, the P2P password is saved for
                                                                // later reuse.
                                                                Preferences.putString("p2p_password", mP2pPassword);
                                                                if (deviceId != null && uid != null && deviceName != null && mP2pPassword != null && domainList != null) {
                                                                    int index = 0;
                                                                    // Trailing empty parts are dropped, so "a;b;" yields
                                                                    // a and b. The first domain is registered with true
                                                                    // and the rest with false, and then the device is
                                                                    // added with its uid, password, name and list.
                                                                    for (String domain1 : domainList.split(";")) {
                                                                        Preferences.setP2pDomainOtus(domain1, index == 0);
                                                                        index++;
                                                                    }
                                                                    Preferences.addP2pUid(deviceId, uid, mP2pPassword, deviceName, domainList);
                                                                    MainActivity.instance.refresh();
                                                                }
                                                            }
                                                        }
                                                    } else {
                                                        result1 = new CommandResult(false, -1);
                                                        if (isSsidLimited && isSsidAllowed) {
                                                            if (!isPwdLimited || !isPwdAllowed) {
                                                                String tips = activity.getString(R.string.fn_msg_wifi_station_password_error);
                                                                tips = tips.replace("${LIMIT_LENGTH}", apRangeMin + "-" + apRangeMax);
                                                                MyApplication.showToast(tips, Toast.LENGTH_SHORT);
                                                            } else {
                                                                ErrorMessages.showErrorToast(-100, 0);
                                                            }
                                                        } else {
                                                            String tips = activity.getString(R.string.fn_msg_wifi_station_ssid_error);
                                                            tips = tips.replace("${LIMIT_LENGTH}", mWifiStationSsidLimitMinLength + "-" + mWifiStationSsidLimitMaxLength);
                                                            MyApplication.showToast(tips, Toast.LENGTH_SHORT);
                                                        }
                                                    }
                                                } else {
                                                    result1 = new CommandResult(false, -1);
                                                    ErrorMessages.showErrorToast(-100, 0);
                                                }
                                            } else if (connectTag.equals("TAG_ALL_HOTSPOT_SETTING") || connectTag.equals("TAG_ALL_CLOSE")) {
                                                // Steps after enabling or disabling P2P. The hotspot
                                                // step makes the phone a hotspot, through the
                                                // settings page from API 23 or directly below it,
                                                // and then shows the P2P_MODE_ENABLE message. The
                                                // close step returns the phone to Wi-Fi and shows
                                                // P2P_MODE_DISABLE.
                                                WifiConfiguration configuration = mPrefs.getCurrentConfiguration();
                                                if (connectTag.equals("TAG_ALL_HOTSPOT_SETTING")) {
                                                    // 根據 Android 版本不同執行不同程式
                                                    if (Build.VERSION.SDK_INT >= 23) {
                                                        MyApplication.runOnMainThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                ProgressDialog2.dismiss();
                                                                new DialogBuilder(activity).setTitleText(activity.getString(R.string.fn_title_open_hotspot_page))
                                                                        .setMessageText(activity.getString(R.string.fn_msg_open_hotspot_page), Gravity.CENTER)
                                                                        .setNeutralAction(activity.getString(R.string.fn_btn_ok), new DialogBuilder.ButtonListener() {
                                                                            @Override
                                                                            public void onButtonClicked(DialogBuilder builder, int which) {
                                                                                startSettingsActivity(0, false, null);
                                                                                new SettingDialog(activity, mCallback, camera, hotSpotInfo, mHotspotSsid, mHotspotPassword,
                                                                                        allowEmptyPassword, allowedSsidChars, allowedPasswordChars, mWifiStationSsidLimitMinLength, mWifiStationSsidLimitMaxLength,
                                                                                        apRangeMin, apRangeMax, mPrevConnectTag, mP2pPassword, "P2P_MODE_ENABLE", calendar).show();
                                                                            }
                                                                        }, true).show();
                                                            }
                                                        });
                                                        // Leaves result1 null, so no toast or chaining
                                                        // follows.
                                                        result1 = null;
                                                    } else {
                                                        if (configuration != null
                                                                && (!mPrefs.isWifiEnabled() || mPrefs.setWifiEnabled(false))
                                                                && (mPrefs.isSoftApEnabled() || mPrefs.applyConfiguration(configuration, true))) {
                                                            MyApplication.runOnMainThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    ProgressDialog2.dismiss();
                                                                    new SettingDialog(activity, mCallback, camera, hotSpotInfo, mHotspotSsid, mHotspotPassword,
                                                                            allowEmptyPassword, allowedSsidChars, allowedPasswordChars, mWifiStationSsidLimitMinLength, mWifiStationSsidLimitMaxLength,
                                                                            apRangeMin, apRangeMax, mPrevConnectTag, mP2pPassword, "P2P_MODE_ENABLE", calendar).show();
                                                                }
                                                            });
                                                            return;
                                                        }
                                                        result1 = new CommandResult(false, -1);
                                                        ErrorMessages.showErrorToast(-100, 0);
                                                    }
                                                } else if (connectTag.equals("TAG_ALL_CLOSE")) {
                                                    // Turns off the hotspot if it is on and turns Wi-Fi
                                                    // on if it is off; success shows the disable message
                                                    // at once.
                                                    if (configuration != null
                                                            && (!mPrefs.isSoftApEnabled() || mPrefs.applyConfiguration(configuration, false))
                                                            && (mPrefs.isWifiEnabled() || mPrefs.setWifiEnabled(true))) {
                                                        MyApplication.runOnMainThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                ProgressDialog2.dismiss();
                                                                new SettingDialog(activity, mCallback, camera, hotSpotInfo, "P2P_MODE_DISABLE", calendar).show();
                                                            }
                                                        });
                                                        return;
                                                    }
                                                    // Otherwise enabling Wi-Fi alone is enough, with the
                                                    // message one second later. If that also fails, the
                                                    // Wi-Fi page prompt opens and the message follows.
                                                    if (mPrefs.setWifiEnabled(true)) {
                                                        MyApplication.runDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                ProgressDialog2.dismiss();
                                                                new SettingDialog(activity, mCallback, camera, hotSpotInfo, "P2P_MODE_DISABLE", calendar).show();
                                                            }
                                                        }, 1000L);
                                                        result1 = null;
                                                    } else {
                                                        MyApplication.runOnMainThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                ProgressDialog2.dismiss();
                                                                new DialogBuilder(activity).setTitleText(activity.getString(R.string.fn_title_open_wifi_page))
                                                                        .setMessageText(activity.getString(R.string.fn_msg_open_wifi_page), Gravity.CENTER)
                                                                        .setNeutralAction(activity.getString(R.string.fn_btn_ok), new DialogBuilder.ButtonListener() {
                                                                            @Override
                                                                            public void onButtonClicked(DialogBuilder builder, int which) {
                                                                                startSettingsActivity(2, true, camera);
                                                                                new SettingDialog(activity, mCallback, camera, hotSpotInfo, "P2P_MODE_DISABLE", calendar).show();
                                                                            }
                                                                        }, true)
                                                                        .show();
                                                            }
                                                        });
                                                        result1 = null;
                                                    }
                                                } else {
                                                    result1 = null;
                                                }
                                            } else {
                                                result1 = null;
                                            }
                                        }
                                        // param handling, as on the station routes.
                                        if (result1 != null && result1.success) {
                                            if (result1.param != null && (result1.param.equals("reset_immediate") || result1.param.equals("reset_after_disconnect"))) {
                                                camera.startCapture(true);
                                            } else if (result1.param != null && result1.param.equals("reset_after_camera_wifi_restart")) {
                                                SettingItem wifiReconnect = camera.connection.settings.get("wifi_reconnect");
                                                if (wifiReconnect != null) {
                                                    result1 = camera.setAppSetting(wifiReconnect, "", false, true);
                                                    Logger.log("SettingDialog", "set " + wifiReconnect.type + " ==> " + (result1.success ? "success" : "fail"));
                                                    if (result1.success) {
                                                        camera.startCapture(true);
                                                    }
                                                }
                                            }
                                        }
                                        // The phone-switch and message steps never leave a
                                        // successful result1, so only the enable or disable
                                        // command reaches this chaining.
                                        if (result1 != null && result1.success) {
                                            ErrorMessages.showErrorToast(1, 0);

                                            FNFragmentManager.dispatchArray(mCallback);
                                            // After "on", a Wi-Fi route shows the P2P_MODE_ENABLE
                                            // message and a hotspot route the
                                            // TAG_ALL_HOTSPOT_SETTING step. After "off", the
                                            // TAG_ALL_CLOSE step follows.
                                            if (hotSpotInfo.equals("on")) {
                                                MyApplication.runOnMainThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        ProgressDialog2.dismiss();
                                                        if (mPrevConnectTag.equals("TAG_WIFI_CONNECT_SET")) {
                                                            new SettingDialog(activity, mCallback, camera, hotSpotInfo, mHotspotSsid, mHotspotPassword, allowEmptyPassword, allowedSsidChars, allowedPasswordChars, mWifiStationSsidLimitMinLength,
                                                                    mWifiStationSsidLimitMaxLength, apRangeMin, apRangeMax, mPrevConnectTag, mP2pPassword, "P2P_MODE_ENABLE", calendar).show();
                                                        } else if (mPrevConnectTag.equals("TAG_HOT_SPOT_CONNECT_TYPE")) {
                                                            new SettingDialog(activity, mCallback, camera, hotSpotInfo, mHotspotSsid, mHotspotPassword, allowEmptyPassword, allowedSsidChars, allowedPasswordChars, mWifiStationSsidLimitMinLength,
                                                                    mWifiStationSsidLimitMaxLength, apRangeMin, apRangeMax, mPrevConnectTag, mP2pPassword, "TAG_ALL_HOTSPOT_SETTING", calendar).show();
                                                        }
                                                    }
                                                });
                                                return;
                                            } else {
                                                MyApplication.runOnMainThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        ProgressDialog2.dismiss();
                                                        new SettingDialog(activity, mCallback, camera, hotSpotInfo, "TAG_ALL_CLOSE", null).show();
                                                    }
                                                });
                                                return;
                                            }
                                        }
                                    } else if (mCallback.type.equals("app_live_mirror")) {
                                        // Mirroring is applied to the live view and saved, and
                                        // nothing is sent to the camera. A choice equal to the
                                        // status reports -105, and a set connectTag does nothing
                                        // here.
                                        if (connectTag == null) {
                                            hotSpotInfo = mCallback.options.get(selectedIndex);
                                            if (hotSpotInfo.equals(mCallback.status)) {
                                                new CommandResult(false, -1);
                                                ErrorMessages.showErrorToast(-105, 0);
                                            } else {
                                                RemoteCameraView remoteCameraView = (RemoteCameraView) camera.getStatusPanel();
                                                if (hotSpotInfo.equals("on")) {
                                                    remoteCameraView.setMirror(true);
                                                } else if (hotSpotInfo.equals("off")) {
                                                    remoteCameraView.setMirror(false);
                                                }
                                                mCallback.setStatus(hotSpotInfo);
                                                Preferences.putString("live_stream_mirror", hotSpotInfo);
                                                MyApplication.runOnMainThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        ProgressDialog2.dismiss();
                                                        ErrorMessages.showErrorToast(1, 0);

                                                        FNFragmentManager.dispatchArray(mCallback);
                                                    }
                                                });
                                            }
                                        }
                                    } else if (mCallback.type.equals("vr_fisheyes")) {
                                        // Camera-side VR types apply to the remote view first.
                                        // Success needs both the view call and the stored
                                        // preference.
                                        RemoteCameraView remoteCameraView = (RemoteCameraView) camera.getStatusPanel();

                                        boolean b = applyVrMode(remoteCameraView, Integer.parseInt(hotSpotInfo));
                                        if (hotSpotInfo != null && Preferences.putInt("vr_fisheyes_mode", Integer.parseInt(hotSpotInfo)) && b) {
                                            mCallback.setStatus(hotSpotInfo);
                                            Logger.log("SettingDialog", "set " + mCallback.type + ": " + hotSpotInfo + " ==> success");

                                            ErrorMessages.showErrorToast(1, 0);

                                            FNFragmentManager.dispatchArray(mCallback);
                                        } else {
                                            Logger.log("SettingDialog", "set " + mCallback.type + ": " + hotSpotInfo + " ==> fail");
                                            ErrorMessages.showErrorToast(-100, 0);
                                        }
                                    } else if (mCallback.type.equals("vr_direction")) {

                                        RemoteCameraView remoteCameraView = (RemoteCameraView) camera.getStatusPanel();

                                        // The chosen option value is used as the settings position
                                        // for applyVrSettings.
                                        boolean b = applyVrSettings(camera, Integer.parseInt(hotSpotInfo));
                                        if (hotSpotInfo != null && Preferences.putInt("vr_direction", Integer.parseInt(hotSpotInfo)) && b) {
                                            mCallback.setStatus(hotSpotInfo);
                                            Logger.log("SettingDialog", "set " + mCallback.type + ": " + hotSpotInfo + " ==> success");

                                            ErrorMessages.showErrorToast(1, 0);

                                            FNFragmentManager.dispatchArray(mCallback);
                                        } else {
                                            Logger.log("SettingDialog", "set " + mCallback.type + ": " + hotSpotInfo + " ==> fail");
                                            ErrorMessages.showErrorToast(-100, 0);
                                        }
                                    } else if (mCallback.type.equals("vr_glass")) {
                                        boolean b = ((RemoteCameraView) camera.getStatusPanel()).setDewarpMode(Integer.parseInt(hotSpotInfo));
                                        if (hotSpotInfo != null && Preferences.putInt("vr_settings", Integer.parseInt(hotSpotInfo)) && b) {
                                            mCallback.setStatus(hotSpotInfo);
                                            Logger.log("SettingDialog", "set " + mCallback.type + ": " + hotSpotInfo + " ==> success");

                                            ErrorMessages.showErrorToast(1, 0);

                                            FNFragmentManager.dispatchArray(mCallback);
                                        } else {
                                            Logger.log("SettingDialog", "set " + mCallback.type + ": " + hotSpotInfo + " ==> fail");
                                            ErrorMessages.showErrorToast(-100, 0);
                                        }
                                    } else if (mCallback.type.equals("vr_control")) {
                                        boolean b = ((RemoteCameraView) camera.getStatusPanel()).setDisplayMode(Integer.parseInt(hotSpotInfo));
                                        if (hotSpotInfo != null && Preferences.putInt("vr_control", Integer.parseInt(hotSpotInfo)) && b) {
                                            mCallback.setStatus(hotSpotInfo);
                                            Logger.log("SettingDialog", "set " + mCallback.type + ": " + hotSpotInfo + " ==> success");

                                            ErrorMessages.showErrorToast(1, 0);

                                            FNFragmentManager.dispatchArray(mCallback);
                                        } else {
                                            Logger.log("SettingDialog", "set " + mCallback.type + ": " + hotSpotInfo + " ==> fail");
                                            ErrorMessages.showErrorToast(-100, 0);
                                        }
                                    } else if (mCallback.type.equals("video_timelapse")) {
                                        // Timelapse and self-timer values are forwarded to the
                                        // fragments together with their capture mode.
                                        FNFragmentManager.dispatchMessage(CameraDevice.CaptureMode.MODE_VIDEO_TIMELAPSE, hotSpotInfo);
                                    } else if (mCallback.type.equals("photo_timelapse")) {
                                        FNFragmentManager.dispatchMessage(CameraDevice.CaptureMode.MODE_PHOTO_TIMELAPSE, hotSpotInfo);
                                    } else if (mCallback.type.equals("photo_selftimer")) {
                                        FNFragmentManager.dispatchMessage(CameraDevice.CaptureMode.MODE_PHOTO_SELFTIMER, hotSpotInfo);
                                    } else if (mCallback.type.equals("pip_style") && AppConfig.cardStatusEnabled) {
                                        // pip_style with card status: a failure shows the
                                        // rear-lens message instead of a generic error.
                                        if (camera.setAppSetting(mCallback, hotSpotInfo, true, false).success) {
                                            Logger.log("SettingDialog", "set " + mCallback.type + ": " + hotSpotInfo + " ==> success");
                                            FNFragmentManager.dispatchArray(mCallback);
                                        } else {
                                            Logger.log("SettingDialog", "set " + mCallback.type + ": " + hotSpotInfo + " ==> fail");
                                            MyApplication.showToast(activity.getString(R.string.fn_msg_rear_lens_not_support), Toast.LENGTH_SHORT);
                                        }
                                    } else {
                                        // Default: send the value to the camera. Formatting then
                                        // releases the camera, refreshes camera_free and, for the
                                        // current mode, video_free or photo_free. It records the
                                        // format time when configured to, and dispatches all
                                        // refreshed items together.
                                        CommandResult result1 = camera.setAppSetting(mCallback, hotSpotInfo, true, true);
                                        if (result1.success) {
                                            Logger.log("SettingDialog", "set " + mCallback.type + ": " + hotSpotInfo + " ==> success");
                                            if (mCallback.type.equals("format")) {
                                                camera.release();
                                                ArrayList<SettingItem> items = new ArrayList<SettingItem>();
                                                items.add(mCallback);
                                                SettingItem cameraFree = camera.connection.settings.get("camera_free");
                                                if (cameraFree != null) {
                                                    camera.applyAppSetting(cameraFree);
                                                    items.add(cameraFree);
                                                }
                                                // Video and photo free space are refreshed only in
                                                // the modes the camera reports, video and photo.
                                                if (camera.isVideoMode()) {
                                                    SettingItem videoFree = camera.connection.settings.get("video_free");
                                                    if (videoFree != null) {
                                                        camera.applyAppSetting(videoFree);
                                                        items.add(videoFree);
                                                    }
                                                }
                                                if (camera.isPhotoMode()) {
                                                    SettingItem photoFree = camera.connection.settings.get("photo_free");
                                                    if (photoFree != null) {
                                                        camera.applyAppSetting(photoFree);
                                                        items.add(photoFree);
                                                    }
                                                }
                                                if (AppConfig.shouldRecordFormatDate) {
                                                    Preferences.putLong("format_sd_date", System.currentTimeMillis());
                                                }
                                                if (items.size() > 0) {
                                                    FNFragmentManager.dispatchArray(items.toArray(new SettingItem[items.size()]));
                                                }
                                            } else if (mCallback.type.equals("camera_reset")) {
                                                // camera_reset: reset_immediate restarts capture and
                                                // disconnects the phone-side connection. Otherwise
                                                // files are listed again and an empty array is
                                                // dispatched, and reset_after_camera_restart also
                                                // shows toast 2. Either way the clock mode goes back
                                                // to AUTOMATIC_SYNC.
                                                if (result1.param != null && result1.param.equals("reset_immediate")) {
                                                    camera.startCapture(true);
                                                    mPrefs.getConnectionHelper().disconnect();
                                                } else {
                                                    if (result1.param != null && result1.param.equals("reset_after_camera_restart")) {
                                                        ErrorMessages.showErrorToast(2, 0);
                                                    }
                                                    camera.listFiles();
                                                    FNFragmentManager.dispatchArray(new SettingItem[0]);
                                                }
                                                Preferences.putString("camera_clock", "AUTOMATIC_SYNC");
                                            } else if (hotSpotInfo != null) {
                                                // Other settings dispatch only when a value was
                                                // sent.
                                                FNFragmentManager.dispatchArray(mCallback);
                                            }
                                        } else {
                                            Logger.log("SettingDialog", "set " + mCallback.type + ": " + hotSpotInfo + " ==> fail");
                                        }
                                    }
                                } else if (connectTag != null) {
                                    // Live-stream route for the stream id items, chosen in
                                    // setupConnectTypeView.
                                    if (connectTag.equals("TAG_WIFI_CONNECT_TYPE")) {
                                        MyApplication.runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ProgressDialog2.dismiss();
                                                new SettingDialog(activity, mCallback, camera, hotSpotInfo, mHotspotSsid, mHotspotPassword, allowEmptyPassword, allowedSsidChars, allowedPasswordChars,
                                                        mWifiStationSsidLimitMinLength, mWifiStationSsidLimitMaxLength, apRangeMin, apRangeMax, "TAG_LIVE_STREAM_WIFI_CONNECT_SET", calendar).show();
                                            }
                                        });
                                        return;
                                    } else if (connectTag.equals("TAG_WIFI_MODE_HOT_SPOT_DIALOG")) {
                                        MyApplication.runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ProgressDialog2.dismiss();
                                                new SettingDialog(activity, mCallback, camera, hotSpotInfo, "TAG_LIVE_STREAM_HOT_SPOT_SET", calendar).show();
                                            }
                                        });
                                        return;
                                    } else if (connectTag.equals("TAG_LIVE_STREAM_WIFI_CONNECT_SET") || connectTag.equals("TAG_HOT_SPOT_CONNECT_TYPE")
                                            || connectTag.equals("TAG_LIVE_STREAM_HOT_SPOT_SET")) {
                                        // The hotspot credentials step reloads the limits and
                                        // continues as the hotspot route.
                                        if (connectTag.equals("TAG_LIVE_STREAM_HOT_SPOT_SET")) {
                                            ProgressDialog2.dismiss();
                                            loadWifiSettings();
                                            connectTag = "TAG_HOT_SPOT_CONNECT_TYPE";
                                        }
                                        if (connectTag.equals("TAG_LIVE_STREAM_WIFI_CONNECT_SET")) {
                                            mHotspotSsid = mSsidEdit.getText().toString();
                                            mHotspotPassword = mPasswordEdit.getText().toString();
                                            if (checkBox.isChecked()) {
                                                Preferences.putString("wifi_ssid", mHotspotSsid);
                                                Preferences.putString("wifi_pwd", mHotspotPassword);
                                            }
                                        } else if (connectTag.equals("TAG_HOT_SPOT_CONNECT_TYPE")) {
                                            if (Build.VERSION.SDK_INT >= 23) {
                                                String[] info = hotSpotInfo.split("\\|");
                                                mHotspotSsid = info.length == 2 ? info[0] : null;
                                                mHotspotPassword = info.length == 2 ? info[1] : null;
                                                if (mHotspotSsid != null && mHotspotPassword != null) {
                                                    Preferences.putString("hot_spot_ssid", mHotspotSsid);
                                                    Preferences.putString("hot_spot_password", mHotspotPassword);
                                                }
                                            } else {
                                                WifiConfiguration configuration = mPrefs.getCurrentConfiguration();
                                                if (configuration != null) {
                                                    mHotspotSsid = configuration.SSID;
                                                    mHotspotPassword = configuration.preSharedKey;
                                                }
                                            }
                                        }
                                        // From here on, hotSpotInfo is the RTMP link, sent as the
                                        // value of the stream id item.
                                        hotSpotInfo = liveStreamKey;
                                        boolean allowEmptySsid = allowEmptyPassword;
                                        if (hotSpotInfo != null && mHotspotSsid != null && mHotspotPassword != null) {
                                            SettingItem wifiStation = camera.connection.settings.get("wifi_station");
                                            if (wifiStation != null) {
                                                boolean isSsidLimited = true, isPwdLimited = true, isSsidAllowed = true, isPwdAllowed = true;
                                                if (allowedSsidChars != null && !allowedSsidChars.isEmpty()) {
                                                    String[] chars = mHotspotSsid.split("");
                                                    for (String ch : chars) {
                                                        if (!allowedSsidChars.contains(ch)) {
                                                            isSsidAllowed = false;
                                                            break;
                                                        }
                                                    }
                                                }
                                                try {
                                                    int min = Integer.valueOf(mWifiStationSsidLimitMinLength);
                                                    int max = Integer.valueOf(mWifiStationSsidLimitMaxLength);
                                                    if (mHotspotSsid.length() >= min && mHotspotSsid.length() <= max) {
                                                    } else {
                                                        isSsidLimited = false;
                                                    }
                                                } catch (NumberFormatException e) {
                                                    e.printStackTrace();
                                                }
                                                if (allowedPasswordChars != null && !allowedPasswordChars.isEmpty()) {
                                                    String[] chars = mHotspotPassword.split("");
                                                    for (String ch : chars) {
                                                        if (!allowedPasswordChars.contains(ch)) {
                                                            isPwdAllowed = false;
                                                            break;
                                                        }
                                                    }
                                                }
                                                try {
                                                    int min = Integer.valueOf(apRangeMin);
                                                    int max = Integer.valueOf(apRangeMax);
                                                    if ((allowEmptySsid && mHotspotPassword.length() == 0)
                                                            || (mHotspotPassword.length() >= min && mHotspotPassword.length() <= max)) {
                                                    } else {
                                                        isPwdLimited = false;
                                                    }
                                                } catch (NumberFormatException e) {
                                                    e.printStackTrace();
                                                }
                                                if (isSsidLimited && isPwdLimited && isSsidAllowed && isPwdAllowed) {
                                                    // A running timelapse blocks streaming with code
                                                    // -30; otherwise the camera must be idle.
                                                    if (camera.isTimelapseRunning()) {
                                                        ErrorMessages.showErrorToast(-30, 0);
                                                    } else {
                                                        boolean success1 = camera.checkIdle(true);
                                                        if (success1) {
                                                            SettingItem mode = camera.connection.settings.get("mode");
                                                            if (mode != null) {
                                                                // Unless the camera is in video mode, it is switched to
                                                                // video mode before streaming. A failure stops the
                                                                // remaining steps.
                                                                if (!camera.isVideoMode()) {
                                                                    success1 = camera.setAppSetting(mode, "video", false, true).success;
                                                                    if (success1) {
                                                                        Logger.log("SettingDialog", "set " + mode.type + " ==> success");
                                                                    } else {
                                                                        Logger.log("SettingDialog", "set " + mode.type + " ==> fail");
                                                                    }
                                                                }
                                                                if (success1) {
                                                                    SettingItem videoFisheyeMode = camera.connection.settings.get("video_fisheye_mode");
                                                                    SettingItem fisheyeMode = camera.connection.settings.get("fisheye_mode");
                                                                    boolean supportAngle = videoFisheyeMode != null || fisheyeMode != null;
                                                                    // When the live_stream_degrees preference is on and
                                                                    // the camera has a fisheye item, each dewarp option
                                                                    // in the list that differs from the current value is
                                                                    // sent in list order. success1 keeps only the last
                                                                    // result.
                                                                    if (supportAngle && Preferences.getBoolean("live_stream_degrees", false)) {
                                                                        SettingItem fisheye1 = videoFisheyeMode != null ? videoFisheyeMode : fisheyeMode;
                                                                        String value = videoFisheyeMode != null ? camera.getVideoFisheyeMode() : camera.getFisheyeMode();
                                                                        ArrayList<String> options = videoFisheyeMode != null ? videoFisheyeMode.options : fisheyeMode.options;
                                                                        for (int i = 0; i < options.size(); i++) {
                                                                            if ("full_dewarp".equals(options.get(i)) && !"full_dewarp".equals(value)) {
                                                                                success1 = camera.setAppSetting(fisheye1, "full_dewarp", false, true).success;
                                                                            } else if ("half_dewarp".equals(options.get(i)) && !"half_dewarp".equals(value)) {
                                                                                success1 = camera.setAppSetting(fisheye1, "half_dewarp", false, true).success;
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                            if (success1) {
                                                                // Order: stream link, station credentials, then
                                                                // rtmp_enable "on", each sent only after the
                                                                // previous one succeeded.
                                                                if (camera.setAppSetting(mCallback, hotSpotInfo, false, true).success) {
                                                                    Logger.log("SettingDialog", "set " + mCallback.type + ": " + hotSpotInfo + " ==> success");
                                                                    if (camera.setAppSetting(wifiStation, mHotspotSsid + "|" + mHotspotPassword, false, true).success) {
                                                                        // The static flags make the live state visible to
                                                                        // other code. liveStreamUrl keeps the camera name
                                                                        // that the hotspot check later connects to.
                                                                        enabled = true;
                                                                        liveStreamUrl = camera.name;
                                                                        Logger.log("SettingDialog", "set " + wifiStation.type + ": " + mHotspotSsid + "|*** ==> success");
                                                                        SettingItem rtmpEnable = camera.connection.settings.get("rtmp_enable");
                                                                        if (camera.setAppSetting(rtmpEnable, "on", true, true).success) {
                                                                            Logger.log("SettingDialog", "set " + rtmpEnable.type + " ==> success");

                                                                            // Next step, on the main thread. The Wi-Fi route
                                                                            // shows the Wi-Fi check message. The hotspot route
                                                                            // opens the hotspot page from API 23, or the hotspot
                                                                            // check step below it. Both set
                                                                            // LiveStreamPreviewFragment.createPending.
                                                                            MyApplication.postToMainThread(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    if (connectTag.equals("TAG_LIVE_STREAM_WIFI_CONNECT_SET")) {
                                                                                        LiveStreamPreviewFragment.createPending = true;
                                                                                        new SettingDialog(activity, mCallback, camera, hotSpotInfo, mHotspotSsid, mHotspotPassword,
                                                                                                allowEmptyPassword, allowedSsidChars, allowedPasswordChars, mWifiStationSsidLimitMinLength,
                                                                                                mWifiStationSsidLimitMaxLength, apRangeMin, apRangeMax, "TAG_LIVE_STREAM_WIFI_CONNECT_CHECK", calendar).show();
                                                                                    } else if (connectTag.equals("TAG_HOT_SPOT_CONNECT_TYPE")) {
                                                                                        LiveStreamPreviewFragment.createPending = true;
                                                                                        if (Build.VERSION.SDK_INT >= 23) {
                                                                                            showOpenHotspotDialog(false);
                                                                                        } else {
                                                                                            new SettingDialog(activity, mCallback, camera, hotSpotInfo, mHotspotSsid, mHotspotPassword,
                                                                                                    allowEmptyPassword, allowedSsidChars, allowedPasswordChars, mWifiStationSsidLimitMinLength, mWifiStationSsidLimitMaxLength,
                                                                                                    apRangeMin, apRangeMax, "TAG_LIVE_STREAM_HOT_SPOT_CONNECT_CHECK", calendar).show();
                                                                                        }
                                                                                    }
                                                                                }
                                                                            });
                                                                        } else {
                                                                            Logger.log("SettingDialog", "set " + rtmpEnable.type + " ==> fail");
                                                                        }
                                                                    } else {
                                                                        enabled = false;
                                                                        Logger.log("SettingDialog", "set " + wifiStation.type + ": " + mHotspotSsid + "|*** ==> fail");
                                                                    }
                                                                } else {
                                                                    Logger.log("SettingDialog", "set " + mCallback.type + ": " + hotSpotInfo + " ==> fail");
                                                                }
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    // Credential failures show the same toasts as on the
                                                    // other station routes.
                                                    if (isSsidLimited && isSsidAllowed) {
                                                        if (!isPwdLimited || !isPwdAllowed) {
                                                            String tips = activity.getString(R.string.fn_msg_wifi_station_password_error);
                                                            tips = tips.replace("${LIMIT_LENGTH}", apRangeMin + "-" + apRangeMax);
                                                            MyApplication.showToast(tips, Toast.LENGTH_SHORT);
                                                        } else {
                                                            ErrorMessages.showErrorToast(-100, 0);
                                                        }
                                                    } else {
                                                        String tips = activity.getString(R.string.fn_msg_wifi_station_ssid_error);
                                                        tips = tips.replace("${LIMIT_LENGTH}", mWifiStationSsidLimitMinLength + "-" + mWifiStationSsidLimitMaxLength);
                                                        MyApplication.showToast(tips, Toast.LENGTH_SHORT);
                                                    }
                                                }
                                            } else {
                                                ErrorMessages.showErrorToast(-100, 0);
                                            }
                                        } else {
                                            ErrorMessages.showErrorToast(-100, 0);
                                        }
                                    } else if (connectTag.equals("TAG_LIVE_STREAM_HOT_SPOT_CONNECT_CHECK")) {
                                        // Hotspot check: turn Wi-Fi off if it is on and the
                                        // hotspot on if it is off, then connect to the camera name
                                        // saved in liveStreamUrl.
                                        WifiConfiguration configuration = mPrefs.getCurrentConfiguration();
                                        if (configuration != null
                                                && (!mPrefs.isWifiEnabled() || mPrefs.setWifiEnabled(false))
                                                && (mPrefs.isSoftApEnabled() || mPrefs.applyConfiguration(configuration, true))) {
                                            MyApplication.runOnMainThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ConnectionDialog.connectToSsid(activity, liveStreamUrl);
                                                }
                                            });
                                        } else {
                                            ErrorMessages.showErrorToast(-100, 0);
                                        }
                                    }
                                } else {
                                    // A stream id item with no route tag.
                                    ErrorMessages.showErrorToast(-100, 0);
                                }
                                // Closes the progress dialog for every path that did not return
                                // early.
                                ProgressDialog2.dismiss();
                            }
                        }).start();
                    }
                }, true);
            }
            // Cancel closes the dialog. At the P2P reuse question it also opens new password entry
            // with the same route tag.
            dialog.setPositiveAction(activity.getString(R.string.fn_btn_cancel), new DialogBuilder.ButtonListener() {
                @Override
                public void onButtonClicked(DialogBuilder builder, int which) {
                    if (mCallback.type.equals("p2p_enable") && connectTag != null && connectTag.equals("TAG_P2P_PASSWORD_CHECK")) {
                        MyApplication.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                ProgressDialog2.dismiss();
                                new SettingDialog(activity, mCallback, camera, hotSpotInfo, mHotspotSsid, mHotspotPassword, allowEmptyPassword, allowedSsidChars, allowedPasswordChars,
                                        mWifiStationSsidLimitMinLength, mWifiStationSsidLimitMaxLength, apRangeMin, apRangeMax, mPrevConnectTag, "TAG_P2P_WIFI_CONNECT_PASSWORD", calendar).show();
                            }
                        });
                    }
                }
            }, true);
            // show can be called from the worker thread through the nested dialogs, so showing is
            // always posted to the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The disclaimer item uses its own fragment, so this builder is not shown for
                    // it.
                    if (!mCallback.type.equals("app_disclaimer")) {
                        dialog.show();
                    }
                }
            });
        }
    }
}
