package com.zenlavik.fnmulticam.dialog;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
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
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavik.cloud.ota.callback.OtaListener;
import com.zenlavik.cloud.ota.model.FwInfo;
import com.zenlavik.cloud.ota.model.SwInfo;
import com.zenlavik.common.Logger;
import com.zenlavik.common.MacProvider;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.fragment.connection.ConnectionFragment;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment;
import com.zenlavik.fnmulticam.map.MapSettings;
import com.zenlavik.fnmulticam.prefs.Preferences;
import com.zenlavik.fnmulticam.prefs.SettingItem;
import com.zenlavik.fnmulticam.util.UrlOpener;
import com.zenlavik.fnmulticam.util.VersionUtils;
import com.zenlavik.fnmulticam.widget.DialogBuilder;
import com.zenlavik.fnmulticam.widget.DialogBuilder.ButtonListener;
import java.util.Calendar;

public class SettingDialog {

    public static boolean isShowing = false;
    private static String cachedValue = null;

    private Activity activity;
    private MacProvider mPrefs;
    private String liveStreamKey;
    private CheckBox rememberWifiCheckBox;
    private CheckBox showPasswordCheckBox;
    private SettingItem mCallback;
    private CameraDevice camera;
    private String hotSpotInfo;
    private boolean[] mFlags;
    private MapSettings mapSettings;
    private String mWifiStationHint;
    private String mWifiStationNote;
    private String mWifiStationSsidLimitMinLength;
    private String mWifiStationSsidLimitMaxLength;
    private boolean allowEmptyPassword;
    private String allowedSsidChars;
    private String allowedPasswordChars;
    private String mWifiStationPasswordLimitMinLength;
    private String mWifiStationPasswordLimitMaxLength;
    private EditText mSsidEdit;
    private EditText mPasswordEdit;
    private EditText mHintEdit;

    final OtaListener otaListener = new OtaListener() {
        @Override
        public void onStart() {}

        @Override
        public void onProgress(long progress) {}

        @Override
        public void onNewFwInfo(boolean success, FwInfo info) {
            // info is dereferenced without a null check, unlike onNewSwInfo.
            Logger.info("SettingDialog", "onNewFwInfo: name = " + info.name + ", url = " + info.url);
        }

        @Override
        public void onNewSwInfo(boolean success, final SwInfo info) {
            // A null info is ignored and no dialog is shown; the success flag is not checked.
            if (info != null) {
                // The version check runs on the calling thread, and only the dialogs are moved to
                // the UI thread.
                boolean hasNewVersion = VersionUtils.isNewVersion(activity, info.version);
                Logger.info("SettingDialog", "onNewSwInfo: name = " + info.name + ", url = " + info.url);
                if (hasNewVersion) {
                    // The placeholders in the resource string are replaced with the info fields. A
                    // null name, version or date makes replace throw.
                    final String message = activity.getString(R.string.fn_msg_app_ota_update_dowload)
                            .replace("${APP_NAME}", info.name)
                            .replace("${VERSION}", info.version).replace("${DATE}", info.date);
                    MyApplication.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtils.showMessageDialog(activity,
                                    activity.getString(R.string.fn_titile_app_ota_update_dowload), message,
                                    Gravity.CENTER, activity.getString(R.string.fn_btn_ok),
                                    new ButtonListener() {
                                        @Override
                                        public void onButtonClicked(DialogBuilder dialogBuilder, int which) {
                                            // OK opens the download URL only when there is one;
                                            // otherwise it just closes the dialog.
                                            if (info.url != null) {
                                                UrlOpener.open(activity, info.url);
                                            }
                                        }
                                    }, activity.getString(R.string.fn_btn_cancel), null);
                        }
                    });
                } else {
                    MyApplication.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtils.showMessageDialog(activity,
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
        public void onComplete() {}

        @Override
        public void onCancel() {}

        @Override
        public void onError() {}
    };

    private String mHotspotSsid;
    private String mHotspotPassword;
    private String connectTag;
    private int selectedIndex;
    private Calendar calendar;

    /**
     * This is the shortest form: no hotspot data, no Wi-Fi limits, and empty passwords are not
     * allowed.
     */
    public SettingDialog(Activity activity, SettingItem settingItem, CameraDevice camera) {
        this(activity, settingItem, camera, null, null, null, false, null, null, null, null, null, null, null, null, null, null);
    }

    public SettingDialog(Activity activity, SettingItem settingItem, CameraDevice camera,
                         String hotSpotInfo,
                         String connectTag, Calendar calendar) {
        // No Wi-Fi limits are passed here, so the station fields get no hint, no length cap and no
        // character filter.
        this(activity, settingItem, camera, hotSpotInfo, null, null, false, null, null,null,null,null,null, connectTag, calendar);
    }

    public SettingDialog(Activity activity, SettingItem settingItem, CameraDevice camera,
                         String hotSpotInfo, String hint, String note, boolean allowEmptyPassword,
                         String allowedSsidChars, String allowedPasswordChars, String ssidMinLength, String ssidMaxLength, String passwordMinLength, String passwordMaxLength,
                         String connectTag, Calendar calendar) {
        // The same as the full form, but with no hotspot SSID or password.
        this(activity, settingItem, camera, hotSpotInfo, hint, note, allowEmptyPassword,
                allowedSsidChars, allowedPasswordChars,ssidMinLength,ssidMaxLength, passwordMinLength, passwordMaxLength,null,null,connectTag, calendar);
    }

    public SettingDialog(Activity activity, SettingItem settingItem, CameraDevice camera,
                         String hotSpotInfo, String hint, String note, boolean allowEmptyPassword,
                         String allowedSsidChars, String allowedPasswordChars, String ssidMinLength, String ssidMaxLength, String passwordMinLength, String passwordMaxLength,
                         String hotSpotSsid,String connectTag, Calendar calendar) {
        this(activity, settingItem, camera, hotSpotInfo, hint, note, allowEmptyPassword,
                allowedSsidChars, allowedPasswordChars,ssidMinLength,ssidMaxLength, passwordMinLength, passwordMaxLength,hotSpotSsid,null,connectTag, calendar);
    }

    /**
     * All public constructors end up here; any argument left null turns off the related hint,
     * filter or length check.
     */
    private SettingDialog(Activity activity, SettingItem settingItem, CameraDevice camera,
                         String hotSpotInfo, String hint, String note, boolean allowEmptyPassword,
                         String allowedSsidChars, String allowedPasswordChars, String ssidMinLength, String ssidMaxLength, String passwordMinLength, String passwordMaxLength,
                         String hotSpotSsid,String hotSpotPassword,String connectTag, Calendar calendar) {
        this.mPrefs = MacProvider.getInstance(activity);
        this.mapSettings = MapSettings.getInstance(activity);
        this.activity = activity;
        this.mCallback = settingItem;
        this.camera = camera;
        this.hotSpotInfo = hotSpotInfo;
        this.mWifiStationHint = hint;
        this.mWifiStationNote = note;
        this.allowEmptyPassword = allowEmptyPassword;
        this.allowedSsidChars = allowedSsidChars;
        this.allowedPasswordChars = allowedPasswordChars;
        this.mWifiStationSsidLimitMinLength = ssidMinLength;
        this.mWifiStationSsidLimitMaxLength = ssidMaxLength;
        this.mWifiStationPasswordLimitMinLength = passwordMinLength;
        this.mWifiStationPasswordLimitMaxLength = passwordMaxLength;
        this.mHotspotSsid = hotSpotSsid;
        this.mHotspotPassword=hotSpotPassword;
        this.connectTag = connectTag;
        this.calendar = calendar;
    }

    /**
     * Levels 0 and 1 target tethering screens in the system Settings app by component name, and
     * level 2 opens the Wi-Fi settings action. Any other level leaves the intent null, and the
     * start call throws into the catch below.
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
                // The camera is stored on MainActivity before the launch so it can be picked up
                // when the result returns. The level is also the request code, which lets the
                // result handler tell the screens apart.
                if (camera != null && activity instanceof MainActivity)
                    ((MainActivity)activity).pendingCamera = camera;
                activity.startActivityForResult(intent, settingsLevel);
            } else {
                activity.startActivity(intent);
            }
        } catch (Exception e) {
            // Only the level 1 screen falls back to an in-app hotspot info dialog when the
            // activity cannot be started; other levels only log.
            if (settingsLevel == 1)
                showHotspotInfoDialog();
            // getMessage() can be null, and Log.e does not accept a null message.
            Log.e("SettingDialog", e.getMessage());
        }
    }

    private void showWifiStationDialog(final DialogBuilder dialog) {
        setupWifiStationDialog(dialog, null);
    }

    private void setupWifiStationDialog(final DialogBuilder dialog,final String hint) {
        // Fields are prefilled from the last saved SSID and password, defaulting to empty.
        final String ssid = Preferences.getString("wifi_ssid", "");
        final String password = Preferences.getString("wifi_pwd", "");
        View v = LayoutInflater.from(activity).inflate(R.layout.dialog_wifi_station, null);
        TextView txtSsidHint = (TextView) v.findViewById(R.id.txt_ssid_hint);
        TextView txtForbidden5gWifi = (TextView) v.findViewById(R.id.txt_ssid_msg);
        TextView txtPasswordHint = (TextView) v.findViewById(R.id.txt_password_hint);
        mSsidEdit = (EditText) v.findViewById(R.id.ed_ssid);
        mPasswordEdit = (EditText) v.findViewById(R.id.ed_password);
        showPasswordCheckBox = (CheckBox) v.findViewById(R.id.chk_show_password);
        rememberWifiCheckBox = (CheckBox) v.findViewById(R.id.chk_remember_wifi);

        // The checkbox is forced off just above, so the branch below always applies the masking
        // transformation when the dialog opens.
        showPasswordCheckBox.setChecked(false);
        rememberWifiCheckBox.setChecked(true);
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

        Logger.info("SettingDialog", "setWifiStationDialog mWifiStationAllowEmptyPassword : " + allowEmptyPassword);
        Logger.info("SettingDialog", "setWifiStationDialog mWifiStationSSIDLimitCharacter : " + allowedSsidChars);
        Logger.info("SettingDialog", "setWifiStationDialog mWifiStationPasswordLimitCharacter : " + allowedPasswordChars);
        Logger.info("SettingDialog", "setWifiStationDialog mWifiStationSSIDLimitMinLength : " + mWifiStationSsidLimitMinLength);
        Logger.info("SettingDialog", "setWifiStationDialog mWifiStationSSIDLimitMaxLength : " + mWifiStationSsidLimitMaxLength);
        Logger.info("SettingDialog", "setWifiStationDialog mWifiStationPasswordLimitMinLength : " + mWifiStationPasswordLimitMinLength);
        Logger.info("SettingDialog", "setWifiStationDialog mWifiStationPasswordLimitMaxLength : " + mWifiStationPasswordLimitMaxLength);

        boolean isSSIDChkLengthPassed = true;
        boolean isWifiPasswordChkLengthPassed = true;

        // Length limits apply only when both min and max are non-empty. A value that fails to
        // parse hides the hint and skips the check, so the length then always passes.
        if(mWifiStationSsidLimitMinLength!=null&&!mWifiStationSsidLimitMinLength.isEmpty()&&mWifiStationSsidLimitMaxLength!=null&&!mWifiStationSsidLimitMaxLength.isEmpty()) {
            try {
                int len1 = mSsidEdit.getText().length();
                int minLength1 = Integer.valueOf(mWifiStationSsidLimitMinLength);
                int maxLength1 = Integer.valueOf(mWifiStationSsidLimitMaxLength);
                txtSsidHint.setText(activity.getString(R.string.fn_msg_camera_ssid_hint).replace("${LIMIT_LENGTH}", minLength1 +"-" + maxLength1));
                txtSsidHint.setVisibility(View.VISIBLE);
                // The LengthFilter blocks typing past the max, so afterwards only the lower bound
                // can fail. Example: limits "8" and "32" give a hint of "8-32" and a cap of 32
                // characters.
                mSsidEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength1) });
                // Saved text longer than the max, set before the filter was installed, is not cut,
                // so this check can still fail on first show.
                isSSIDChkLengthPassed = len1 >= minLength1 && len1 <= maxLength1;
            } catch (NumberFormatException e) {
                e.printStackTrace();
                txtSsidHint.setVisibility(View.GONE);
            }
        }else{
            txtSsidHint.setVisibility(View.GONE);
        }

        if(mWifiStationPasswordLimitMinLength!=null&&!mWifiStationPasswordLimitMinLength.isEmpty()&&mWifiStationPasswordLimitMaxLength!=null&&!mWifiStationPasswordLimitMaxLength.isEmpty()) {
            try {
                int len2 = mPasswordEdit.getText().length();
                int minLength2 = Integer.valueOf(mWifiStationPasswordLimitMinLength);
                int maxLength2 = Integer.valueOf(mWifiStationPasswordLimitMaxLength);
                txtPasswordHint.setText(activity.getString(R.string.fn_msg_camera_wifi_hint).replace("${LIMIT_LENGTH}", minLength2 +"-" + maxLength2));
                txtPasswordHint.setVisibility(View.VISIBLE);
                // Same cap for the password field; an over-long saved password stays as it is
                // until the user edits it.
                mPasswordEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength2) });
                isWifiPasswordChkLengthPassed = len2 >= minLength2 && len2 <= maxLength2;
            } catch (NumberFormatException e) {
                e.printStackTrace();
                txtPasswordHint.setVisibility(View.GONE);
            }
        }else{
            txtPasswordHint.setVisibility(View.GONE);
        }

        // getButton(-2) assumes the dialog was built with that button before this setup runs.
        if(hint==null)
            dialog.getButton(-2).setEnabled(isSSIDChkLengthPassed & ((mPasswordEdit.getText().length() == 0 && allowEmptyPassword) || isWifiPasswordChkLengthPassed));
        else {
            // With a hint given, a non-empty hint is also required. This is the final hint
            // argument, not the text of mHintEdit, so it does not change as the user types.
            dialog.getButton(-2).setEnabled(isSSIDChkLengthPassed & ((mPasswordEdit.getText().length() == 0 && allowEmptyPassword) || isWifiPasswordChkLengthPassed) && hint.length() >= 1);
        }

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

        mSsidEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                String gettext = arg0.toString();

                // keep only the allowed characters, if a limit is set
                String[] sparedArray = gettext.split("");
                boolean containsInvalidChar = false;
                String tempsparedArray = "";
                for(String temp: sparedArray){
                    if(allowedSsidChars !=null && !allowedSsidChars.isEmpty()){
                        // A character is kept only if it appears in the allowed set; with no set
                        // (null or empty) every character is kept unchanged.
                        if(allowedSsidChars.contains(temp))
                            tempsparedArray+=temp;
                        else
                            containsInvalidChar = true;
                    }else
                        tempsparedArray+=temp;
                }
                if(containsInvalidChar){
                    // Replacing the text from inside onTextChanged fires this watcher again; the
                    // second pass finds no rejected characters, so it does not loop. The cursor is
                    // not restored and moves to the start.
                    mSsidEdit.setText(tempsparedArray);
                    MyApplication.showToast(activity.getString(R.string.fn_msg_input_not_support), Toast.LENGTH_SHORT);
                }

                boolean isSSIDChkLengthPassed = true;
                boolean isWifiPasswordChkLengthPassed = true;

                // The limit strings are parsed again on every keystroke; a parse failure leaves
                // the check at true rather than blocking the button.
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

                if(mWifiStationPasswordLimitMinLength!=null&&!mWifiStationPasswordLimitMinLength.isEmpty()&&mWifiStationPasswordLimitMaxLength!=null&&!mWifiStationPasswordLimitMaxLength.isEmpty()) {
                    try {
                        int len2 = mPasswordEdit.getText().length();
                        int minLength2 = Integer.valueOf(mWifiStationPasswordLimitMinLength);
                        int maxLength2 = Integer.valueOf(mWifiStationPasswordLimitMaxLength);
                        isWifiPasswordChkLengthPassed = len2 >= minLength2 && len2 <= maxLength2;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                // Same enable rule as the initial setup; it is repeated in both watchers so the
                // button tracks edits in either field.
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
                if(containsInvalidChar){
                    // setText here re-enters this watcher; the nested call recomputes the button
                    // state from the cleaned text, then this outer call recomputes it again below.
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

                if(mWifiStationPasswordLimitMinLength!=null&&!mWifiStationPasswordLimitMinLength.isEmpty()&&mWifiStationPasswordLimitMaxLength!=null&&!mWifiStationPasswordLimitMaxLength.isEmpty()) {
                    try {
                        int len2 = mPasswordEdit.getText().length();
                        int minLength2 = Integer.valueOf(mWifiStationPasswordLimitMinLength);
                        int maxLength2 = Integer.valueOf(mWifiStationPasswordLimitMaxLength);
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
        // The custom view is attached only after all listeners are in place, so no edit can happen
        // before validation is wired.
        dialog.setCustomView(v);
    }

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
                                // The camera is passed on only when a result is expected, because
                                // only that path stores it on MainActivity.
                                startSettingsActivity(0, isForResult, isForResult ? camera : null);
                                // Once Settings is launched, the live or connection fragment is
                                // shown according to the build config, so the user comes back to
                                // it.
                                if (AppConfig.isLiveCamera || AppConfig.isLiveStream)
                                    LiveFragment.showFragment(true);
                                else
                                    ConnectionFragment.showFragment(true);
                            }
                        }, true);
        aboutDialog.show();
    }

}
