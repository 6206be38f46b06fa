package com.zenlavik.fnmulticam.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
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
import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.player.RemoteCameraView;
import com.zenlavik.fnmulticam.fragment.connection.ConnectionFragment;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment;
import com.zenlavik.fnmulticam.map.MapSettings;
import com.zenlavik.fnmulticam.player.PlayerBase;
import com.zenlavik.fnmulticam.prefs.Preferences;
import com.zenlavik.fnmulticam.prefs.SettingItem;
import com.zenlavik.fnmulticam.widget.DialogBuilder;
import java.util.Calendar;

public class SettingDialog {

    public static boolean enabled = false;

    private Activity activity;
    private CameraDevice cameraDevice;

    private String mWifiStationSsidLimitMinLength;
    private String mWifiStationSsidLimitMaxLength;

    private String allowedSsidChars;
    private String allowedPasswordChars;
    private boolean allowEmptyPassword;
    private String apRangeMin;
    private String apRangeMax;
    private MapSettings displaySettings;
    private EditText mHintEdit;
    private CheckBox checkBox;
    private String connectTag;
    private Calendar calendar;
    private int selectedIndex;
    private String hotSpotInfo;

    /**
     * Chooses how the remote view applies the VR preferences for one settings position. A
     * "full_dewarp" model (muted camera) or firmware string (OTG camera) forces the full-dewarp
     * display mode whatever was saved. Returns false when the position matches none of the three
     * known ones.
     */
    private boolean applyVrSettings(CameraDevice camera, int settingsPosition) {

        int vrFisheyesMode = Preferences.getInt("vr_fisheyes_mode", Preferences.ViewMode.MODE_360_VR
                .ordinal());
        int dispMode = Preferences.getInt("vr_display_mode", 0);

        RemoteCameraView remoteCameraView = (RemoteCameraView) camera.getStatusPanel();
        String mFunction = camera.getModel();
        String mFwVer = camera.getFirmwareVersion();

        // Muted cameras are identified by model and OTG cameras by firmware version. The equals
        // checks come after the null checks, so a missing string simply keeps the saved display
        // mode.
        if (mFunction != null && camera.isMuted() && mFunction.equals("full_dewarp")) {
            dispMode = Preferences.DisplayMode.MODE_FULL_DEWARP.ordinal();
        } else if (mFwVer != null && camera.isOtg() && mFwVer.equals("full_dewarp")) {
            dispMode = Preferences.DisplayMode.MODE_FULL_DEWARP.ordinal();
        }

        if (settingsPosition == Preferences.SettingsPosition.SETTINGS_BOTTOM.ordinal()) {
            // This branch is entered only when the identifying string for the camera's kind is
            // present. Inside it, an unrecognised value such as "normal" matches no case and falls
            // through to return false. Without an identifying string, the saved modes are applied
            // unchanged.
            if ((camera.isMuted() && mFunction != null) || (camera.isOtg() && mFwVer != null)) {
                if (camera.isMuted() && (mFunction.equals("half_dewarp") || mFunction.equals
                        ("full_dewarp"))) {
                    return remoteCameraView.applyBottomSettings(activity, vrFisheyesMode, dispMode);
                } else if (camera.isOtg() && (mFwVer.equals("half_dewarp") || mFwVer.equals
                        ("full_dewarp"))) {
                    return remoteCameraView.applyBottomSettings(activity, vrFisheyesMode, dispMode);
                } else if ((camera.isOtg() && mFwVer.equals("fisheye_ball")) || (camera.isMuted() &&
                        mFunction.equals("fisheye_ball"))) {
                    // A fisheye-ball camera always gets the ball view and ball display mode,
                    // ignoring the saved VR preferences.
                    return remoteCameraView.applyBottomSettings(activity, PlayerBase.VIEW_MODE_BALL, Preferences
                            .DisplayMode.MODE_BALL
                            .ordinal());
                }
            } else {
                return remoteCameraView.applyBottomSettings(activity, vrFisheyesMode, dispMode);
            }
        } else if (settingsPosition == Preferences.SettingsPosition.SETTINGS_UPPER.ordinal()) {
            // Same selection as the bottom position, routed to the upper settings.
            if ((camera.isMuted() && mFunction != null) || (camera.isOtg() && mFwVer != null)) {
                if (camera.isMuted() && (mFunction.equals("half_dewarp") || mFunction.equals
                        ("full_dewarp"))) {
                    return remoteCameraView.applyUpperSettings(activity, vrFisheyesMode, dispMode);
                } else if (camera.isOtg() && (mFwVer.equals("half_dewarp") || mFwVer.equals
                        ("full_dewarp"))) {
                    return remoteCameraView.applyUpperSettings(activity, vrFisheyesMode, dispMode);
                } else if ((camera.isOtg() && mFwVer.equals("fisheye_ball")) || (camera.isMuted() &&
                        mFunction.equals("fisheye_ball"))) {
                    return remoteCameraView.applyUpperSettings(activity, PlayerBase.VIEW_MODE_BALL, Preferences
                            .DisplayMode.MODE_BALL
                            .ordinal());
                }
            } else {
                return remoteCameraView.applyUpperSettings(activity, vrFisheyesMode, dispMode);
            }
        } else if (settingsPosition == Preferences.SettingsPosition.SETTINGS_FRONT.ordinal()) {
            // Same selection as the bottom position, routed to the front settings.
            if ((camera.isMuted() && mFunction != null) || (camera.isOtg() && mFwVer != null)) {
                if (camera.isMuted() && (mFunction.equals("half_dewarp") || mFunction.equals
                        ("full_dewarp"))) {
                    return remoteCameraView.applyFrontSettings(activity, vrFisheyesMode, dispMode);
                } else if (camera.isOtg() && (mFwVer.equals("half_dewarp") || mFwVer.equals
                        ("full_dewarp"))) {
                    return remoteCameraView.applyFrontSettings(activity, vrFisheyesMode, dispMode);
                } else if ((camera.isOtg() && mFwVer.equals("fisheye_ball")) || (camera.isMuted() &&
                        mFunction.equals("fisheye_ball"))) {
                    return remoteCameraView.applyFrontSettings(activity, PlayerBase.VIEW_MODE_BALL, Preferences
                            .DisplayMode.MODE_BALL
                            .ordinal());
                }
            } else {
                return remoteCameraView.applyFrontSettings(activity, vrFisheyesMode, dispMode);
            }
        }
        // Reached for an unknown position, or for a known camera kind whose string is none of the
        // three recognised values.
        return false;
    }

    /**
     * Switches the remote view to the given view mode, using the saved direction, display mode and
     * view type. Returns false for an ordinal that matches no ViewMode handled here.
     */
    private boolean applyVrMode(RemoteCameraView remoteCameraView, int vrMode) {

        int dispMode = Preferences.getInt("vr_display_mode", 0);
        int vrDirection = Preferences.getInt("vr_direction", 0);
        int vrSettings = Preferences.getInt("vr_settings", 0);

        String mFunction = cameraDevice.getModel();
        String mFwVer = cameraDevice.getFirmwareVersion();

        // The full-dewarp override must match applyVrSettings so both paths render the same
        // layout.
        if (mFunction != null && cameraDevice.isMuted() && mFunction.equals("full_dewarp")) {
            dispMode = Preferences.DisplayMode.MODE_FULL_DEWARP.ordinal();
        } else if (mFwVer != null && cameraDevice.isOtg() && mFwVer.equals("full_dewarp")) {
            dispMode = Preferences.DisplayMode.MODE_FULL_DEWARP.ordinal();
        }

        if (vrMode == Preferences.ViewMode.MODE_NORMAL.ordinal()) {
            // Normal mode collapses to a single screen before resetting the view type.
            remoteCameraView.setScreenCount(1);

            return remoteCameraView.applyViewType(PlayerBase.TYPE_NORMAL);
        } else if (vrMode == Preferences.ViewMode.MODE_360_VR.ordinal()) {
            remoteCameraView.setVrView(vrDirection, dispMode);
            // Only 360 VR mode uses the saved "vr_settings" value as the view type. The ball and
            // asteroid modes reset to the normal type.
            return remoteCameraView.applyViewType(vrSettings);
        } else if (vrMode == Preferences.ViewMode.MODE_SEGMENTATION_4IN1.ordinal()) {
            remoteCameraView.setVrView(vrDirection, dispMode);
            return remoteCameraView.applySegmentation();
        } else if (vrMode == Preferences.ViewMode.MODE_BALL.ordinal()) {
            remoteCameraView.setBallView(vrDirection, dispMode);
            return remoteCameraView.applyViewType(PlayerBase.TYPE_NORMAL);
        } else if (vrMode == Preferences.ViewMode.MODE_ASTEROID.ordinal()) {
            remoteCameraView.setAsteroidView(vrDirection, dispMode);
            return remoteCameraView.applyViewType(PlayerBase.TYPE_NORMAL);
        }

        return false;
    }

    /**
     * Fills the given dialog with a password editor whose limits come from the camera's
     * "p2p_password" setting item. The item's description is the length range, its hint lists the
     * allowed characters, and its enabled flag permits an empty password. The dialog's negative
     * button acts as the confirm button and is enabled only while the length is valid.
     */
    private void showPasswordDialog(final DialogBuilder dialogBuilder) {
        View contentView = LayoutInflater.from(activity).inflate(R.layout
                .dialog_p2p_password, null);
        mHintEdit = (EditText) contentView.findViewById(R.id.ed_p2p_password);
        final TextView hintText = (TextView) contentView.findViewById(R.id
                .txt_p2p_password_hint);
        final CheckBox showPasswordCheck = (CheckBox) contentView.findViewById(R.id
                .chk_show_p2p_password);

        // A missing setting item leaves every limit null, so no hint is shown, any character is
        // accepted and the button stays enabled.
        SettingItem passwordSetting = cameraDevice.connection.settingItems.get("p2p_password");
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

        final String limitedChars = passwordSettingHint;
        final String limitLength = passwordSettingDesc;
        String[] limitLengthPart = null;

        // The length limit is given as "min-max"
        if (passwordSettingDesc != null) {
            limitLengthPart = passwordSettingDesc.split("-");
        }

        String minString = null;
        String maxString = null;

        // Anything other than exactly one "-" leaves both bounds null. For example "8-63" gives
        // min 8 and max 63, while "8" or "8-10-12" gives no bounds.
        if (limitLengthPart != null && limitLengthPart.length == 2) {
            minString = limitLengthPart[0];
        }

        if (limitLengthPart != null && limitLengthPart.length == 2) {
            maxString = limitLengthPart[1];
        }

        // Final copies are needed because the listeners below capture these values. The local
        // names shadow the fields of the same name, so the fields are not touched here.
        final String[] limitLengthParts = limitLengthPart;
        final String mWifiStationSsidLimitMinLength = minString;
        final String mWifiStationSsidLimitMaxLength = maxString;
        final boolean allowEmptyPassword = emptyAllowed;

        if (showPasswordCheck.isChecked()) {
            mHintEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            mHintEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }

        boolean buttonEnabled = true;
        // limitLengthPart cannot be null here, because a non-null description always produces a
        // split result.
        if (limitLength != null && !limitLength.isEmpty() && limitLengthPart.length == 2) {
            try {
                int passwordLength = mHintEdit.getText().length();
                // Non-numeric bounds throw NumberFormatException. The hint is then hidden and the
                // button keeps its default enabled state.
                int minPasswordLength = Integer.valueOf(mWifiStationSsidLimitMinLength);
                int maxPasswordLength = Integer.valueOf(mWifiStationSsidLimitMaxLength);

                hintText.setText(activity.getString(R.string
                        .fn_dialog_p2p_msg_p2p_password_hint).replace("${LIMIT_LENGTH}", limitLength));

                // The length filter replaces any existing filters and caps typing at the maximum.
                // The minimum is enforced only through the button state.
                mHintEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter
                        (maxPasswordLength)});

                // An empty password passes only when the setting allows it; otherwise the length
                // must lie within min..max inclusive.
                if ((emptyAllowed && passwordLength == 0) || ((passwordLength >=
                        minPasswordLength) && (passwordLength <= maxPasswordLength))) {
                    buttonEnabled = true;
                } else {
                    buttonEnabled = false;
                }

                hintText.setVisibility(View.VISIBLE);
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
                hintText.setVisibility(View.GONE);
            }
        } else {
            hintText.setVisibility(View.GONE);
        }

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
        mHintEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String str = "";
                boolean isValid = true;
                String inputStr = s.toString();
                // Splitting on the empty string yields one element per char. On older Java
                // versions it also yields a leading "" element, and contains("") is true, so that
                // element never causes a rejection.
                String[] inputStrs = inputStr.split("");

                // Keep only the allowed characters; any rejected one marks the input as invalid
                for (String inputStrTmp : inputStrs) {
                    if (limitedChars != null && !limitedChars.isEmpty()) {
                        // This is a substring test, so each single-character piece is checked
                        // against the allowed set. Characters outside the basic multilingual plane
                        // are split into halves and checked separately.
                        if (limitedChars.contains(inputStrTmp)) {
                            str += inputStrTmp;
                        } else {
                            isValid = false;
                        }
                    } else {
                        str += inputStrTmp;
                    }
                }

                if (!isValid) {
                    // Setting the text fires this watcher again. The filtered text then passes, so
                    // the recursion stops after one level, but the cursor position is reset.
                    mHintEdit.setText(str);
                    MyApplication.showToast(activity.getString(R.string
                            .fn_msg_input_not_support), Toast.LENGTH_SHORT);
                }

                boolean buttonEnabled = true;
                // The length is re-read from the edit after any filtering, so the button reflects
                // the cleaned text. On a parse failure the button stays enabled.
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

        dialogBuilder.setCustomView(contentView);
    }

    /**
     * Points the user to the system Wi-Fi settings, then shows the connection page, or the live
     * page when live view comes first or is the only view. The camera is passed on only when the
     * flow should return to the connect-type dialog.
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
                                goToConnectTypeDialog ? cameraDevice : null);
                        if (!AppConfig.liveViewFirst && !AppConfig.liveViewOnly)
                            ConnectionFragment.showFragment(true);
                        else
                            LiveFragment.showFragment(true);
                    }
                }, true).show();
    }

    /**
     * Reads the "wifi_station" setting item into fields. The description is
     * "ssidMin-ssidMax|apMin-apMax" and the hint is "ssidChars|passwordChars". Each part is kept
     * only when splitting yields exactly two pieces; otherwise the field keeps its previous value.
     */
    private void loadWifiSettings() {
        SettingItem allowEmptyPasswordSetting = cameraDevice.connection.settingItems.get("wifi_station");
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

        if (allowedDesc != null && !allowedDesc.isEmpty()) {
            allowedDescParts = allowedDesc.split("\\|");
        }

        if (hintDesc != null && !hintDesc.isEmpty()) {
            hintDescParts = hintDesc.split("\\|");
        }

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

        // The bounds stay as strings. Splitting does not throw NumberFormatException, so the catch
        // block never resets them, and numeric parsing is left to the callers.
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

        // These three fields are always overwritten, with null when a part is absent, unlike the
        // length and range fields above.
        allowEmptyPassword = emptyAllowed;
        allowedSsidChars = limitSsidChars;
        allowedPasswordChars = limitPasswordChars;

    }

    /**
     * Offers "specified Wi-Fi" or "mobile hotspot" and records the choice in connectTag. The
     * hotspot choice maps to a different tag on Android 6.0 (M) and later.
     */
    private void showConnectTypeDialog(final DialogBuilder wifiTypeDialog) {

        final String[] options = new String[]{
                activity.getString(R.string.fn_item_specify_wifi),
                activity.getString(R.string.fn_item_mobile_hotspot)
        };

        // Starting with no selection keeps the confirm button disabled until the user picks an
        // item.
        selectedIndex = -1;
        wifiTypeDialog.setSingleChoiceItems(options, selectedIndex, new
                        DialogBuilder.ButtonListener() {
                            @Override
                            public void onButtonClicked(DialogBuilder dialog, int position) {
                                selectedIndex = position;
                                // The tag mapping assumes exactly these two options. If options
                                // are added, the switch must be extended, or the tag will keep its
                                // old value.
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
     * Fills the given dialog with hotspot SSID and password editors prefilled from preferences.
     * hotSpotInfo tracks the current values as "ssid|password" and is kept up to date on every
     * edit.
     */
    private void showHotspotSettingDialog(final DialogBuilder wifiHotspotSettingDialog) {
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
        // The "|" separator is not escaped. An SSID or password containing "|" makes the joined
        // string ambiguous to split.
        hotSpotInfo = ssidString + "|" + passwordString;

        // Tapping anywhere on the row toggles the checkbox, and the checkbox listener then
        // switches password visibility.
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

        hotSpotImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is already a click callback; posting to the main thread defers opening the
                // settings screen until after the click is handled.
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
        // passwordLimit is true when the password is invalid, meaning it is non-empty and outside
        // 8..32. For example, a length of 5 disables the button, while lengths 0 and 12 are both
        // accepted.
        boolean passwordLimit = (!(passwordString.length() == 0) && (passwordString.length() < 8
                || passwordString.length() > 32));

        wifiHotspotSettingDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(ssidLimit && !passwordLimit);

        ssidEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean buttonEnabled;
                // Each watcher re-checks both fields, because changing either one can change
                // whether the pair is valid.
                boolean ssidLimit = (s.toString().length() > 0 && s.toString().length() <= 32);
                boolean passwordLimit = (!(passwordEdit.getText().toString().length() == 0) &&
                        (passwordEdit.getText().toString().length() < 8 || passwordEdit.getText()
                                .toString().length() > 32));

                buttonEnabled = ssidLimit && !passwordLimit;

                wifiHotspotSettingDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                        .setEnabled(buttonEnabled);
                hotSpotInfo = s.toString() + "|" + passwordEdit.getText().toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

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
}
