/*
 * Represents one app or camera setting as a string key, a raw current value, and a list of allowed
 * values parsed from a semicolon-terminated string, and renders all three as localized text from
 * Android string resources. Each constructor stores the key before it normalizes status and
 * options, because that step branches on the key and, for camera_clock and fisheye view modes,
 * reads the Preferences store and the global AppConfig.isFisheyeCamera flag. getTitle labels the
 * key, while getDisplayValue and getDisplayOptions share one lookup: key-specific translations
 * first, then a common table, then the raw value. An optional listener is invoked through
 * notifyListener.
 */
package com.zenlavik.fnmulticam.prefs;

import android.content.Context;

import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.prefs.Preferences.ControlType;
import com.zenlavik.fnmulticam.prefs.Preferences.DisplayMode;
import com.zenlavik.fnmulticam.prefs.Preferences.SettingsMode;
import com.zenlavik.fnmulticam.prefs.Preferences.SettingsPosition;
import com.zenlavik.fnmulticam.prefs.Preferences.ViewMode;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * valid and hasListener are computed once, in the constructor, from its arguments; later calls to
 * setStatus or setOptions do not recompute them, and the public fields can change without either
 * flag following.
 */
public class SettingItem
{
    /**
     * Callback fired by notifyListener, which passes the item itself so the receiver can read its
     * type and status.
     */
    public interface SettingListener
    {
        public void onSettingChanged(SettingItem setting);
    }

    /**
     * Access level recorded on each setting; it is stored and printed by toString, but no method
     * in this class branches on it.
     */
    public enum Permission
    {
        PERMISSION_SETTABLE,
        PERMISSION_MULTIPLE_SETTABLE,
        PERMISSION_READONLY,
        PERMISSION_WRITEONLY,
        PERMISSION_UNKNOWN
    }

    /**
     * Whether the setting belongs to the app or the camera; like permission it is kept and
     * printed, not consulted by the logic here.
     */
    public enum TargetType
    {
        TYPE_APP,
      	TYPE_CAMERA,
    }

    public TargetType settingType;

    /**
     * Setting key that drives every lookup: getTitle, localizeValue, setStatus and setOptions all
     * branch on it, and setStatus and setOptions call type.equals, so it must be non-null before
     * they run.
     */
    public String type;
  	/**
  	 * Current value in the same raw form as an entry of options, for example "on" or "30sec";
  	 * getDisplayValue localizes it on demand rather than storing translated text.
  	 */
  	public String status;
  	/**
  	 * Allowed values parsed from a semicolon-terminated string, or null when none were given;
  	 * getDisplayOptions keeps the same order, so index i of its result matches options.get(i).
  	 */
  	public ArrayList<String> options;
  	public Permission permission;
    /**
     * description and hint are assigned only by the constructor that takes them; the shorter
     * constructors leave both null.
     */
    public String description;
    public String hint;
    /**
     * Boxed, so it can be null: the shorter constructors never assign it, and any code that
     * unboxes it has to allow for that.
     */
    public Boolean enabled;
    /**
     * showInList and showInMenu are passed straight through from the constructor; this class
     * stores them but never reads them.
     */
    public boolean showInList;
    public boolean showInMenu;
    /**
     * True only when the constructor saw an exact on/off option pair together with an on or off
     * status; see the check in the constructors.
     */
    public boolean valid;
    /**
     * Snapshot of listener != null taken at construction; listener is private and only the
     * constructors assign it, so the two stay in agreement.
     */
    public boolean hasListener;
    /**
     * May be null, in which case notifyListener does nothing and returns false.
     */
    private SettingListener listener;

    /**
     * Full constructor. type is stored before setStatus and setOptions because both branch on it.
     * The validity check afterward reads the raw options and status arguments, not the normalized
     * fields, so the rewrites setStatus and setOptions apply do not affect valid.
     */
    public SettingItem(TargetType settingType, String type, String status, String options, Permission permission, String description, String hint, Boolean enabled, boolean showInList, boolean showInMenu, SettingListener listener)
    {
        super();

        this.settingType = settingType;
        // Must come before setStatus and setOptions; a null type here makes both of them throw a
        // NullPointerException at type.equals.
        this.type = type;

        // May replace the passed status: for camera_clock the stored preference wins over the
        // argument, and on fisheye cameras single_fisheye can become fisheye_ball.
        setStatus(status);
        // The parameter name shadows the field, so this call fills the list while the validity
        // check below still sees the unparsed string.
        setOptions(options);
        this.permission = permission;
        this.description = description;
        this.hint = hint;

        this.enabled = enabled;
        this.showInList = showInList;
        this.showInMenu = showInMenu;
        this.listener = listener;

        // only a plain on/off switch counts as valid
        valid = true;
        // The comparison is exact at the string level: "on;off;" and "off;on;" pass, while
        // "on;off" without the trailing semicolon, "On;Off;" or any third option fail. Example:
        // options "off;on;" with status "auto" leaves valid false.
        if (options == null
                || !(options.equals("off;on;") || options.equals("on;off;"))
                || status == null
                || !(status.equals("on") || status.equals("off")))
        {
            valid = false;
        }
        // Equivalent to listener != null.
        hasListener = (listener == null ? false : true);


    }

    /**
     * Short form without description, hint or enabled; it delegates with a null listener, so
     * hasListener ends up false and notifyListener returns false.
     */
    public SettingItem(TargetType settingType, String type, String status, String options, Permission permission, boolean showInList, boolean showInMenu)
    {
        this(settingType, type, status, options, permission, showInList, showInMenu, null);
    }

    /**
     * Same setup as the full constructor minus description, hint and enabled, which keep their
     * default null values; the same on/off validity rule is applied to the raw arguments.
     */
    public SettingItem(TargetType settingType, String type, String status, String options, Permission permission, boolean showInList, boolean showInMenu, SettingListener listener)
    {
        super();

        this.settingType = settingType;
        this.type = type;
        // As in the full constructor, type must already be set here, because setStatus and
        // setOptions branch on it.
        setStatus(status);
        setOptions(options);
        this.permission = permission;
        this.showInList = showInList;
        this.showInMenu = showInMenu;
        this.listener = listener;

        // Same exact-string rule as the full constructor: a camera_clock item is judged by its
        // original arguments even though setStatus and setOptions replace both values.
        valid = true;
        if (options == null
                || !(options.equals("off;on;") || options.equals("on;off;"))
                || status == null
                || !(status.equals("on") || status.equals("off")))
        {
            valid = false;
        }
        hasListener = (listener == null ? false : true);
    }



  	/**
  	 * Turns one raw value into display text. The key-specific branch for type is tried first and
  	 * returns on a match; a value it does not recognize falls out of that branch into the common
  	 * table below, and anything still unmatched comes back unchanged. Example: with type
  	 * "stitching_mode", "normal" becomes the stitch-normal string, while under a type with no
  	 * branch of its own the same "normal" gets the common normal label.
  	 */
  	private String localizeValue(Context context, String value)
    {
        // Starts as the raw value, so an unrecognized value is returned exactly as given.
        String title = value;
        // Null in, null out, before any toLowerCase call could throw.
        if (value == null)
        {
            return null;
        }
        else if (type != null)
        {
            // file_sort stores the sort direction as "0" or "1"; other values fall through to the
            // common table.
            if (type.equals("file_sort"))
            {
                if (value.equals("0"))
                {
                    title = context.getString(R.string.fn_item_new_old);
                    return title;
                }
                else if (value.equals("1"))
                {
                    title = context.getString(R.string.fn_item_old_new);
                    return title;
                }
            }
            else if (type.equals("file_cache_clear") || type.equals("camera_free") || type.equals("camera_total"))
            {
                // Values are byte counts; each division by 1024 moves up one unit. Example:
                // "5242880" gives 5120.0 after the first division, which is not below 1024, then
                // 5.0, formatted as "5.0 MB"; "512" gives 0.5 and "0.5 KB".
                try
                {
                    double size = Double.parseDouble(title);

                    // The 1024.0f constants are floats widened to double, so the arithmetic stays
                    // in double precision.
                    size /= 1024.0f;

                    if (size < 1024.0f)
                    {
                        // String.format uses the default locale, so the decimal separator follows
                        // the device settings, for example "0,5 KB" under locales that use a
                        // comma.
                        title = String.format("%.1f KB", size);
                        return title;
                    }
                    size /= 1024.0f;

                    if (size < 1024.0f)
                    {
                        title = String.format("%.1f MB", size);
                        return title;
                    }
                    size /= 1024.0f;

                    // GB is the largest unit: 1099511627776 bytes is divided three times to 1024.0
                    // and shown as "1024.0 GB".
                    title = String.format("%.1f GB", size);
                    return title;
                }
                catch(NumberFormatException e)
                {
                    // A non-numeric value is logged here and then passes through to the common
                    // table below.
                    e.printStackTrace();
                }
            }
            else if (type.equals("language"))
            {
                // Codes are matched case-insensitively, so "EN" and "en" give the same label; an
                // unlisted code falls through and, unless it matches a word in the common table,
                // is returned as is.
                if (value.equalsIgnoreCase("en"))
                {
                    title = context.getString(R.string.fn_item_en);
                    return title;
                }
                else if (value.equalsIgnoreCase("fr"))
                {
                    title = context.getString(R.string.fn_item_fr);
                    return title;
                }
                else if (value.equalsIgnoreCase("es"))
                {
                    title = context.getString(R.string.fn_item_es);
                    return title;
                }
                else if (value.equalsIgnoreCase("de"))
                {
                    title = context.getString(R.string.fn_item_de);
                    return title;
                }
                else if (value.equalsIgnoreCase("it"))
                {
                    title = context.getString(R.string.fn_item_it);
                    return title;
                }
                else if (value.equalsIgnoreCase("sc"))
                {
                    title = context.getString(R.string.fn_item_sc);
                    return title;
                }
                else if (value.equalsIgnoreCase("tc"))
                {
                    title = context.getString(R.string.fn_item_tc);
                    return title;
                }
                else if (value.equalsIgnoreCase("ru"))
                {
                    title = context.getString(R.string.fn_item_ru);
                    return title;
                }
                else if (value.equalsIgnoreCase("ar"))
                {
                    title = context.getString(R.string.fn_item_ar);
                    return title;
                }
                else if (value.equalsIgnoreCase("bg"))
                {
                    title = context.getString(R.string.fn_item_bg);
                    return title;
                }
                else if (value.equalsIgnoreCase("ca"))
                {
                    title = context.getString(R.string.fn_item_ca);
                    return title;
                }
                else if (value.equalsIgnoreCase("cs"))
                {
                    title = context.getString(R.string.fn_item_cs);
                    return title;
                }
                else if (value.equalsIgnoreCase("da"))
                {
                    title = context.getString(R.string.fn_item_da);
                    return title;
                }
                else if (value.equalsIgnoreCase("fi"))
                {
                    title = context.getString(R.string.fn_item_fi);
                    return title;
                }
                else if (value.equalsIgnoreCase("he"))
                {
                    title = context.getString(R.string.fn_item_he);
                    return title;
                }
                else if (value.equalsIgnoreCase("hu"))
                {
                    title = context.getString(R.string.fn_item_hu);
                    return title;
                }
                else if (value.equalsIgnoreCase("id"))
                {
                    title = context.getString(R.string.fn_item_id);
                    return title;
                }
                else if (value.equalsIgnoreCase("ka"))
                {
                    title = context.getString(R.string.fn_item_ka);
                    return title;
                }
                else if (value.equalsIgnoreCase("ko"))
                {
                    title = context.getString(R.string.fn_item_ko);
                    return title;
                }
                else if (value.equalsIgnoreCase("mn"))
                {
                    title = context.getString(R.string.fn_item_mn);
                    return title;
                }
                else if (value.equalsIgnoreCase("nl"))
                {
                    title = context.getString(R.string.fn_item_nl);
                    return title;
                }
                else if (value.equalsIgnoreCase("pl"))
                {
                    title = context.getString(R.string.fn_item_pl);
                    return title;
                }
                else if (value.equalsIgnoreCase("pt"))
                {
                    title = context.getString(R.string.fn_item_pt);
                    return title;
                }
                else if (value.equalsIgnoreCase("br"))
                {
                    title = context.getString(R.string.fn_item_br);
                    return title;
                }
                else if (value.equalsIgnoreCase("ro"))
                {
                    title = context.getString(R.string.fn_item_ro);
                    return title;
                }
                else if (value.equalsIgnoreCase("sk"))
                {
                    title = context.getString(R.string.fn_item_sk);
                    return title;
                }
                else if (value.equalsIgnoreCase("sl"))
                {
                    title = context.getString(R.string.fn_item_sl);
                    return title;
                }
                else if (value.equalsIgnoreCase("sq"))
                {
                    title = context.getString(R.string.fn_item_sq);
                    return title;
                }
                else if (value.equalsIgnoreCase("sv"))
                {
                    title = context.getString(R.string.fn_item_sv);
                    return title;
                }
                else if (value.equalsIgnoreCase("te"))
                {
                    title = context.getString(R.string.fn_item_te);
                    return title;
                }
                else if (value.equalsIgnoreCase("th"))
                {
                    title = context.getString(R.string.fn_item_th);
                    return title;
                }
                else if (value.equalsIgnoreCase("tr"))
                {
                    title = context.getString(R.string.fn_item_tr);
                    return title;
                }
                else if (value.equalsIgnoreCase("vi"))
                {
                    title = context.getString(R.string.fn_item_vi);
                    return title;
                }
                else if (value.equalsIgnoreCase("ja"))
                {
                    title = context.getString(R.string.fn_item_ja);
                    return title;
                }
            }
            else if (type.equals("pip_style"))
            {
                // Layout codes are lower-cased before comparison, so the stored case does not
                // matter; an unknown layout is shown raw.
                if (value.toLowerCase().equals("1t1f"))
                {
                    title = context.getString(R.string.fn_item_1t1f);
                    return title;
                }
                else if (value.toLowerCase().equals("1t1b2s"))
                {
                    title = context.getString(R.string.fn_item_1t1b2s);
                    return title;
                }
                else if (value.toLowerCase().equals("1t1s2b"))
                {
                    title = context.getString(R.string.fn_item_1t1s2b);
                    return title;
                }
                else if (value.toLowerCase().equals("2t2f"))
                {
                    title = context.getString(R.string.fn_item_2t2f);
                    return title;
                }
                else if (value.toLowerCase().equals("2t1b2s"))
                {
                    title = context.getString(R.string.fn_item_2t1b2s);
                    return title;
                }
                else if (value.toLowerCase().equals("2t1s2b"))
                {
                    title = context.getString(R.string.fn_item_2t1s2b);
                    return title;
                }
            }
            else if (type.equals("button_sound"))
            {
                // Any value other than "off" must parse as an integer to get a percent sign: "050"
                // becomes "50%", while a word such as "loud" is silently handed on to the common
                // table.
                if (value.toLowerCase().equals("off"))
                {
                    title = context.getString(R.string.fn_item_volume_off);
                    return title;
                }
                else
                {
                    try
                    {
                        title = Integer.parseInt(value) + "%";
                        return title;
                    }
                    catch(NumberFormatException e) {}
                }
            }
            else if (type.equals("sensor_sensitivity"))
            {
                // These three return before the common table, so for sensor_sensitivity the common
                // low, medium and high labels further down are never used.
                if (value.toLowerCase().equals("low"))
                {
                    title = context.getString(R.string.fn_item_sensor_sensitivity_low);
                    return title;
                }
                else if (value.toLowerCase().equals("medium"))
                {
                    title = context.getString(R.string.fn_item_sensor_sensitivity_medium);
                    return title;
                }
                else if (value.toLowerCase().equals("high"))
                {
                    title = context.getString(R.string.fn_item_sensor_sensitivity_high);
                    return title;
                }
            }
            else if (type.equals("wb"))
            {
                // White balance names are compared in lower case, including the parenthesized
                // fluorescent variants, which must match exactly with no spaces.
                if (value.toLowerCase().equals("daylight"))
                {
                    title = context.getString(R.string.fn_item_daylight);
                    return title;
                }
                else if (value.toLowerCase().equals("cloudy"))
                {
                    title = context.getString(R.string.item_cloudy);
                    return title;
                }
                else if (value.toLowerCase().equals("tungsten"))
                {
                    title = context.getString(R.string.item_tungsten);
                    return title;
                }
                else if (value.toLowerCase().equals("fluorescent"))
                {
                    title = context.getString(R.string.item_fluorescent);
                    return title;
                }
                else if (value.toLowerCase().equals("fluorescent(daylight)"))
                {
                    title = context.getString(R.string.fn_item_fluorescent_daylight);
                    return title;
                }
                else if (value.toLowerCase().equals("fluorescent(natural)"))
                {
                    title = context.getString(R.string.fn_item_fluorescent_natural);
                    return title;
                }
                else if (value.toLowerCase().equals("fluorescent(white)"))
                {
                    title = context.getString(R.string.fn_item_fluorescent_white);
                    return title;
                }
                else if (value.toLowerCase().equals("incandescent"))
                {
                    title = context.getString(R.string.fn_item_incandescent);
                    return title;
                }
            }
            else if (type.equals("ev") || type.equals("back_ev"))
            {
                // Only whole steps from -3.0 to +3.0 with one decimal digit match, and positive
                // steps need the plus sign: "+1.0" matches but "1.0" or "+1" is shown raw.
                if (value.toLowerCase().equals("+3.0"))
                {
                    title = context.getString(R.string.fn_item_ev_p3);
                    return title;
                }
                else if (value.toLowerCase().equals("+2.0"))
                {
                    title = context.getString(R.string.fn_item_ev_p2);
                    return title;
                }
                else if (value.toLowerCase().equals("+1.0"))
                {
                    title = context.getString(R.string.fn_item_ev_p1);
                    return title;
                }
                else if (value.toLowerCase().equals("0.0"))
                {
                    title = context.getString(R.string.fn_item_ev_0);
                    return title;
                }
                else if (value.toLowerCase().equals("-1.0"))
                {
                    title = context.getString(R.string.fn_item_ev_n1);
                    return title;
                }
                else if (value.toLowerCase().equals("-2.0"))
                {
                    title = context.getString(R.string.fn_item_ev_n2);
                    return title;
                }
                else if (value.toLowerCase().equals("-3.0"))
                {
                    title = context.getString(R.string.fn_item_ev_n3);
                    return title;
                }
            }
            else if (type.equals("stitching_mode"))
            {
                // For this type "normal" gets the stitching label, not the common normal label,
                // because this match returns first.
                if (value.toLowerCase().equals("normal"))
                {
                    title = context.getString(R.string.fn_item_stitch_normal);
                    return title;
                }
                else if (value.toLowerCase().equals("short"))
                {
                    title = context.getString(R.string.fn_item_stitch_near);
                    return title;
                }
            }
            else if (type.equals("video_fisheye_mode") || type.equals("photo_fisheye_mode"))
            {
                // Fisheye modes are compared case-sensitively, unlike most branches.
                // single_fisheye and dual_fisheye share one label, and fisheye_ball is the entry
                // setOptions may append on fisheye cameras.
                if (value.equals("single_fisheye") || value.equals("dual_fisheye"))
                {
                    title = context.getString(R.string.fn_title_display_mode_fisheyes);
                    return title;
                }
                else if (value.equals("360_all"))
                {
                    title = context.getString(R.string.fn_item_p360_all);
                    return title;
                }
                else if (value.equals("half_dewarp"))
                {
                    title = context.getString(R.string.fn_title_display_mode_vr);
                    return title;
                }
                else if (value.equals("full_dewarp"))
                {
                    title = context.getString(R.string.fn_title_display_mode_720);
                    return title;
                }
                else if (value.equals("2in1"))
                {
                    title = context.getString(R.string.fn_item_p360_separated);
                    return title;
                }
                else if (value.equals("normal"))
                {
                    title = context.getString(R.string.fn_item_p180_two);
                    return title;
                }
                else if (value.equals("3in1"))
                {
                    title = context.getString(R.string.fn_item_3in1);
                    return title;
                }
                else if (value.equals("4in1"))
                {
                    title = context.getString(R.string.fn_item_4in1);
                    return title;
                }
                else if (value.equals("fisheye_ball"))
                {
                    title = context.getString(R.string.fn_title_display_mode_ball);
                    return title;
                }
                else if (value.equals("180_front"))
                {
                    title = context.getString(R.string.fn_title_display_mode_180_front);
                    return title;
                }
                else if (value.equals("180_back"))
                {
                    title = context.getString(R.string.fn_title_display_mode_180_back);
                    return title;
                }
                else if (value.equals("car_mode"))
                {
                    title = context.getString(R.string.fn_title_display_mode_car);
                    return title;
                }
            }
            else if (type.equals("parking_monitor"))
            {
                // parking_monitor has its own off label, which takes precedence over the common
                // off label.
                if (value.toLowerCase().equals("off"))
                {
                    title = context.getString(R.string.fn_item_off);
                    return title;
                }
                else if (value.toLowerCase().equals("low_bit_rate"))
                {
                    title = context.getString(R.string.fn_item_low_bit_rate);
                    return title;
                }
                else if (value.toLowerCase().equals("time_lapse"))
                {
                    title = context.getString(R.string.fn_item_time_lapse);
                    return title;
                }
                else if (value.toLowerCase().equals("detect_mode"))
                {
                    title = context.getString(R.string.fn_item_detect_mode);
                    return title;
                }
            }
            else if (type.equals("vr_fisheyes"))
            {
                // Stored as the decimal ordinal of a Preferences.ViewMode constant, so reordering
                // that enum changes which stored numbers map to which label; an unmatched ordinal
                // comes back as the bare number, since the common table has no numeric entries.
                if (value.equals(Integer.toString(ViewMode.MODE_NORMAL.ordinal())))
                {
                    title = context.getString(R.string.fn_title_display_mode_normal);
                    return title;
                }
                else if (value.equals(Integer.toString(ViewMode.MODE_360_VR.ordinal())))
                {
                    title = context.getString(R.string.fn_title_display_mode_vr);
                    return title;
                }
                else if (value.equals(Integer.toString(ViewMode.MODE_BALL.ordinal())))
                {
                    title = context.getString(R.string.fn_title_display_mode_ball);
                    return title;
                }
                else if (value.equals(Integer.toString(ViewMode.MODE_SEGMENTATION_4IN1.ordinal())))
                {
                    title = context.getString(R.string.fn_title_display_mode_4in1);
                    return title;
                }
                else if (value.equals(Integer.toString(ViewMode.MODE_ASTEROID.ordinal())))
                {
                    title = context.getString(R.string.fn_title_display_mode_asteroid);
                    return title;
                }
                
            }
            else if (type.equals("vr_direction"))
            {
                // Same ordinal-string encoding, here for Preferences.SettingsPosition.
                if (value.equals(Integer.toString(SettingsPosition.SETTINGS_BOTTOM.ordinal())))
                {
                    title = context.getString(R.string.fn_title_cam_direction_bottom);
                    return title;
                }
                else if (value.equals(Integer.toString(SettingsPosition.SETTINGS_UPPER.ordinal())))
                {
                    title = context.getString(R.string.fn_title_cam_direction_up);
                    return title;
                }
                else if (value.equals(Integer.toString(SettingsPosition.SETTINGS_FRONT.ordinal())))
                {
                    title = context.getString(R.string.fn_title_cam_direction_front);
                    return title;
                }
            }
            else if (type.equals("vr_glass"))
            {
                // Ordinal-string encoding for Preferences.SettingsMode.
                if (value.equals(Integer.toString(SettingsMode.SETTINGS_NORMAL.ordinal())))
                {
                    title = context.getString(R.string.fn_title_vr_mode_normal);
                    return title;
                }
                else if (value.equals(Integer.toString(SettingsMode.SETTINGS_VR.ordinal())))
                {
                    title = context.getString(R.string.fn_title_vr_mode_glass);
                    return title;
                }
            }
            else if (type.equals("vr_control"))
            {
                // Ordinal-string encoding for Preferences.ControlType.
                if (value.equals(Integer.toString(ControlType.CONTROL_MOTION_WITH_TOUCH.ordinal())))
                {
                    title = context.getString(R.string.fn_title_vr_control_motion_with_touch);
                    return title;
                }
                else if (value.equals(Integer.toString(ControlType.CONTROL_MOTION.ordinal())))
                {
                    title = context.getString(R.string.fn_title_vr_control_motion);
                    return title;
                }
                else if (value.equals(Integer.toString(ControlType.CONTROL_TOUCH.ordinal())))
                {
                    title = context.getString(R.string.fn_title_vr_control_touch);
                    return title;
                }
            }
            else if (type.equals("map_setting"))
            {
                // Map provider is stored as "0", "1" or "2"; any other value is shown raw.
                if (value.equals("0"))
                {
                    title = context.getString(R.string.fn_item_google_map);
                    return title;
                }
                else if (value.equals("1"))
                {
                    title = context.getString(R.string.fn_item_gaode_map);
                    return title;
                }
                else if (value.equals("2"))
                {
                    title = context.getString(R.string.fn_item_baidu_map);
                    return title;
                }
            }
            else if (type.equals("speed_unit"))
            {
                // Speed unit is stored as "0" or "1"; other values are shown raw.
                if (value.equals("0"))
                {
                    title = context.getString(R.string.fn_item_km);
                    return title;
                }
                else if (value.equals("1"))
                {
                    title = context.getString(R.string.fn_item_mile);
                    return title;
                }
            }
            else if (type.equals("auto_screen_poweroff") || type.equals("auto_poweroff") || type.equals("tired_tip"))
            {
                // Handles compact durations with no space before the unit: "30sec" becomes "30 "
                // followed by the localized seconds word. Values that already have the space, like
                // "30 sec", skip all three branches and are localized by the " sec" and " min"
                // rules in the common table. Seconds are tested before minutes and hours.
                if (value.toLowerCase().endsWith("sec") && !value.toLowerCase().endsWith(" sec"))
                {
                    title = value.replace("sec", " " + context.getString(R.string.fn_item_sec));
                    return title;
                }
                else if (value.toLowerCase().endsWith("min") && !value.toLowerCase().endsWith(" min"))
                {
                    title = value.replace("min", " " + context.getString(R.string.fn_item_min));
                    return title;
                }
                else if(value.toLowerCase().endsWith("h") && !value.toLowerCase().endsWith(" h"))
                {
                    // Example: "2h" becomes "2 " followed by the localized hour word.
                    title = value.replace("h", " " + context.getString(R.string.fn_item_hour));
                    return title;
                }
            }
            else if (type.equals("app_p2p_domain_otus"))
            {
                // Unlike the other branches this one always returns: any value containing "com.cn"
                // gets the China label, and every other value, empty included, gets the global
                // label.
                if (value.toLowerCase().contains("com.cn"))
                {
                    title = context.getString(R.string.fn_item_p2p_domain_otus_china);
                }
                else
                {
                    title = context.getString(R.string.fn_item_p2p_domain_otus_global);
                }

                return title;
            }
            else if (type.equals("file_cover"))
            {
                // Matched case-insensitively; other values fall through to the common table.
                if (value.equalsIgnoreCase("off"))
                {
                    title = context.getString(R.string.fn_item_file_cover_off);
                    return title;
                }
                else if (value.equalsIgnoreCase("cover_recording"))
                {
                    title = context.getString(R.string.fn_item_file_cover_cover_recording);
                    return title;
                }
                else if (value.equalsIgnoreCase("cover_all"))
                {
                    title = context.getString(R.string.fn_item_file_cover_cover_all);
                    return title;
                }
            }
        }
        // Common table, reached when type is null, has no branch, or its branch did not match. The
        // contains checks for " min" and " sec" come first, so a value like "5 min" is localized
        // by substitution and keeps its number. The remaining checks compare whole values, and
        // only the first match applies.
        if (value.toLowerCase().contains(" min"))
        {
            // Example: "10 min" becomes "10 " followed by the localized minute word.
            title = value.replace(" min", " " + context.getString(R.string.fn_item_min));
        }
        else if (value.toLowerCase().contains(" sec"))
        {
            title = value.replace(" sec", " " + context.getString(R.string.fn_item_sec));
        }
        else if (value.equals("AUTOMATIC_SYNC"))
        {
            // These two strings are the fixed options setOptions installs for camera_clock and the
            // default status setStatus reads for it.
            title = context.getString(R.string.fn_item_sync_auto);
        }
        else if (value.equals("MANUAL_SYNC"))
        {
            title = context.getString(R.string.fn_item_sync_manual);
        }
        else if (value.toLowerCase().equals("super fine"))
        {
            title = context.getString(R.string.fn_item_superfine);
        }
        else if (value.toLowerCase().equals("fine"))
        {
            title = context.getString(R.string.fn_item_fine);
        }
        else if (value.toLowerCase().equals("normal"))
        {
            title = context.getString(R.string.fn_item_normal);
        }
        else if (value.toLowerCase().equals("auto"))
        {
            // auto, off and on are matched here for any type without its own rule; parking_monitor
            // and button_sound supply their own off labels first.
            title = context.getString(R.string.fn_item_auto);
        }
        else if (value.toLowerCase().equals("off"))
        {
            title = context.getString(R.string.fn_item_off);
        }
        else if (value.toLowerCase().equals("on"))
        {
            title = context.getString(R.string.fn_item_on);
        }
        else if (value.toLowerCase().equals("date"))
        {
            title = context.getString(R.string.fn_item_date);
        }
        else if (value.toLowerCase().equals("time"))
        {
            title = context.getString(R.string.fn_item_time);
        }
        else if (value.toLowerCase().equals("date/time"))
        {
            title = context.getString(R.string.fn_item_date_time);
        }
        else if (value.toLowerCase().equals("date/time/driverid"))
        {
            title = context.getString(R.string.fn_item_date_time_driverid);
        }
        else if (value.toLowerCase().equals("normal"))
        {
            title = context.getString(R.string.fn_item_precise_quality);
        }
        else if (value.toLowerCase().equals("continue"))
        {
            title = context.getString(R.string.fn_item_precise_quality_cont);
        }
        else if (value.toLowerCase().equals("burst1"))
        {
            title = context.getString(R.string.fn_item_burst_quality_cont);
        }
        else if (value.toLowerCase().equals("burst2"))
        {
            title = context.getString(R.string.fn_item_burst_mode);
        }
        else if (value.toLowerCase().equals("low"))
        {
            // Common low, medium and high labels, used by any type whose branch does not already
            // handle them.
            title = context.getString(R.string.fn_item_low);
        }
        else if (value.toLowerCase().equals("medium"))
        {
            title = context.getString(R.string.fn_item_mid);
        }
        else if (value.toLowerCase().equals("high"))
        {
            title = context.getString(R.string.fn_item_high);
        }
        else if (value.toLowerCase().equals("ap"))
        {
            title = context.getString(R.string.fn_item_ap);
        }
        else if (value.toLowerCase().equals("station"))
        {
            title = context.getString(R.string.fn_item_station);
        }
        else if (value.toLowerCase().equals("driver_id"))
        {
            title = context.getString(R.string.fn_title_camera_driverid);
        }
        else if (value.toLowerCase().equals("level 1"))
        {
            // Level values must include the space, as in "level 2"; "level2" is shown raw.
            title = context.getString(R.string.fn_item_level1);
        }
        else if (value.toLowerCase().equals("level 2"))
        {
            title = context.getString(R.string.fn_item_level2);
        }
        else if (value.toLowerCase().equals("level 3"))
        {
            title = context.getString(R.string.fn_item_level3);
        }
        else if (value.toLowerCase().equals("yyyy/mm/dd"))
        {
            // Date format patterns are compared as whole strings in lower case, so "YYYY/MM/DD"
            // also matches.
            title = context.getString(R.string.fn_item_date_format_yyyy_mm_dd);
        }
        else if (value.toLowerCase().equals("mm/dd/yyyy"))
        {
            title = context.getString(R.string.fn_item_date_format_mm_dd_yyyy);
        }
        else if (value.toLowerCase().equals("dd/mm/yyyy"))
        {
            title = context.getString(R.string.fn_item_date_format_dd_mm_yyyy);
        }
        // Unmatched values reach here still equal to the input.
        return title;
    }

    /**
     * Maps the setting key to its localized label. A null type yields null, and a key with no
     * entry yields the raw key itself, so an unlisted key appears as its identifier instead of
     * failing. Some keys share a label, such as video_motion_det with motion_detect, and
     * app_live_rtmp with both rtmp_stream_id keys.
     */
    public String getTitle(Context context)
    {
        String title = null;
        // Checked first because every comparison below calls type.equals.
        if(type == null)
            return null;

        // Keys are compared exactly and case-sensitively, so "EV" would not match "ev" and would
        // be returned unchanged by the final else.
        if (type.equals("file_sort"))
            title = context.getString(R.string.fn_title_file_sort);
        else if (type.equals("file_cache_clear"))
            title = context.getString(R.string.fn_title_clear_cache);
        else if(type.equals("app_version"))
            title = context.getString(R.string.fn_title_app_version);
        else if(type.equals("app_about"))
            title = context.getString(R.string.fn_title_about);
        else if(type.equals("app_disclaimer"))
            title = context.getString(R.string.fn_title_disclaimer);
        else if(type.equals("app_ota"))
            title = context.getString(R.string.fn_titile_app_ota_upgrade);
        else if(type.equals("fw_ota"))
            title = context.getString(R.string.fn_titile_fw_ota_upgrade);
        else if (type.equals("app_live_rtmp"))
            title = context.getString(R.string.title_live_cam_live_setting);
        else if (type.equals("app_live_mirror"))
            title = context.getString(R.string.fn_title_camera_mirror);
        else if (type.equals("pip_style"))
            title = context.getString(R.string.fn_title_camera_pip_style);
        else if (type.equals("live_resolution"))
            title = context.getString(R.string.fn_title_camera_streaming_resolution);
    	else if (type.equals("video_resolution"))
    		title = context.getString(R.string.fn_title_camera_video_resolution);
    	else if (type.equals("video_quality"))
    		title = context.getString(R.string.fn_title_camera_video_quality);
        else if (type.equals("video_timelapse"))
            title = context.getString(R.string.fn_title_camera_video_timelapse);
        else if (type.equals("video_stamp"))
            title = context.getString(R.string.fn_title_camera_video_stamp);
        else if (type.equals("video_stamp_date"))
            title = context.getString(R.string.fn_title_camera_video_stamp_date);
        else if (type.equals("video_stamp_time"))
            title = context.getString(R.string.fn_title_camera_video_stamp_time);
        else if (type.equals("video_stamp_driverid"))
            title = context.getString(R.string.fn_title_camera_video_stamp_driverid);
        else if (type.equals("video_hdr"))
            title = context.getString(R.string.fn_title_camera_video_hdr);
    	else if (type.equals("video_cyclic"))
    		title = context.getString(R.string.fn_title_camera_video_cyclic);
    	else if (type.equals("photo_resolution"))
    		title = context.getString(R.string.fn_title_camera_photo_resolution);
    	else if (type.equals("photo_quality"))
    		title = context.getString(R.string.fn_title_camera_photo_quality);
        else if (type.equals("photo_timelapse"))
            title = context.getString(R.string.fn_title_camera_photo_timelapse);
        else if (type.equals("photo_stamp"))
            title = context.getString(R.string.fn_title_camera_photo_stamp);
        else if (type.equals("photo_stamp_date"))
            title = context.getString(R.string.fn_title_camera_photo_stamp_date);
        else if (type.equals("photo_stamp_time"))
            title = context.getString(R.string.fn_title_camera_photo_stamp_time);
        else if (type.equals("photo_stamp_driverid"))
            title = context.getString(R.string.fn_title_camera_photo_stamp_driverid);
        else if (type.equals("photo_selftimer"))
            title = context.getString(R.string.fn_title_camera_photo_selftimer);
        else if (type.equals("capture_mode"))
            title = context.getString(R.string.fn_title_camera_capture_mode);
        else if (type.equals("video_audio"))
            title = context.getString(R.string.fn_title_camera_video_audio);
        else if (type.equals("video_motion_det") || type.equals("motion_detect"))
    		title = context.getString(R.string.fn_title_camera_video_motion_det);
        else if (type.equals("power_voice"))
            title = context.getString(R.string.fn_title_camera_power_voice);
        else if (type.equals("sos"))
            title = context.getString(R.string.fn_title_camera_sos);
        else if (type.equals("sensor_sensitivity"))
            title = context.getString(R.string.fn_title_camera_sensor_sensitivity);
        else if (type.equals("auto_record"))
            title = context.getString(R.string.fn_title_camera_auto_record);
    	else if (type.equals("gps"))
    		title = context.getString(R.string.fn_title_camera_gps);
        else if (type.equals("gps_voice"))
            title = context.getString(R.string.fn_title_camera_gps_voice);
        else if(type.equals("fcws"))
            title = context.getString(R.string.fn_title_camera_fcws);
        else if(type.equals("ldws"))
            title = context.getString(R.string.fn_title_camera_ldws);
    	else if (type.equals("ev"))
    		title = context.getString(R.string.fn_title_camera_ev);
    	else if (type.equals("wifi_mode"))
    		title = context.getString(R.string.fn_title_camera_wifi_mode);
        else if (type.equals("auto_poweroff"))
            title = context.getString(R.string.fn_title_camera_auto_poweroff);
    	else if (type.equals("tv_mode"))
    		title = context.getString(R.string.fn_title_camera_tv_mode);
    	else if (type.equals("language"))
    		title = context.getString(R.string.fn_title_camera_language);
    	else if (type.equals("wifi"))
    		title = context.getString(R.string.fn_title_camera_wifi);
    	else if (type.equals("driverid"))
            title = context.getString(R.string.fn_title_camera_driverid);
    	else if (type.equals("camera_clock"))
    		title = context.getString(R.string.fn_title_camera_clock);
        else if (type.equals("camera_reset"))
            title = context.getString(R.string.fn_title_camera_reset);
    	else if (type.equals("format"))
    		title = context.getString(R.string.fn_title_camera_format_sd);
    	else if (type.equals("camera_free"))
    		title = context.getString(R.string.fn_title_camera_free);
    	else if (type.equals("fw_ver"))
    		title = context.getString(R.string.fn_title_camera_firmware);
        else if (type.equals("volume"))
    		title = context.getString(R.string.fn_title_camera_volume);
        else if (type.equals("parking_monitor"))
            title = context.getString(R.string.fn_title_camera_parking_monitor);
        else if (type.equals("auto_screen_poweroff"))
            title = context.getString(R.string.fn_title_camera_auto_screen_poweroff);
        else if (type.equals("button_sound"))
            title = context.getString(R.string.fn_title_camera_button_sound);
        else if (type.equals("video_fisheye_mode"))
    		title = context.getString(R.string.fn_title_camera_video_fisheye_mode);
    	else if (type.equals("video_wdr"))
    		title = context.getString(R.string.fn_title_camera_video_wdr);
    	else if (type.equals("video_ev"))
    		title = context.getString(R.string.fn_title_camera_video_ev);
		else if (type.equals("video_slowmotion"))
            title = context.getString(R.string.fn_title_camera_video_slowmotion);
        else if (type.equals("photo_fisheye_mode"))
    		title = context.getString(R.string.fn_title_camera_photo_fisheye_mode);
    	else if (type.equals("photo_wdr"))
    		title = context.getString(R.string.fn_title_camera_photo_wdr);
    	else if (type.equals("photo_ev"))
    		title = context.getString(R.string.fn_title_camera_photo_ev);
        else if (type.equals("photo_burst"))
            title = context.getString(R.string.fn_title_burst_mode);
        else if (type.equals("sensor_rotate"))
           	title = context.getString(R.string.fn_title_camera_sensor_rotate);
        else if (type.equals("light_frequency"))
            title = context.getString(R.string.fn_title_camera_light_frequency);
        else if (type.equals("secure_connection"))
           	title = context.getString(R.string.title_camera_secure_connection);
        else if (type.equals("stamp"))
            title = context.getString(R.string.title_camera_stamp);
        else if (type.equals("open_light_onoff"))
           	title = context.getString(R.string.title_camera_open_light_remind);
        else if (type.equals("tired_tip"))
            title = context.getString(R.string.title_camera_fatigue_driving_remind);
        else if (type.equals("wb"))
           	title = context.getString(R.string.fn_title_camera_wb);
        else if(type.equals("rtmp_stream_id") || type.equals("rtmp_stream_id_facebook"))
            title = context.getString(R.string.title_live_cam_live_setting);
    	else if (type.equals("sn"))
    		title = context.getString(R.string.fn_title_camera_sn);
    	else if (type.equals("back_sensor_rotate"))
           	title = context.getString(R.string.fn_title_camera_back_sensor_rotate);
    	else if (type.equals("gps_timezone"))
    		title = context.getString(R.string.fn_title_camera_gps_timezone);
        else if (type.equals("speed_warning"))
            title = context.getString(R.string.fn_title_camera_speed_warning);
    	else if (type.equals("back_ev"))
    		title = context.getString(R.string.fn_title_camera_back_ev);
        else if (type.equals("stamp_iso"))
            title = context.getString(R.string.fn_title_camera_stamp_iso);
        else if (type.equals("stamp_gps"))
            title = context.getString(R.string.fn_title_camera_stamp_gps);
    	else if (type.equals("p2p_enable"))
    		title = context.getString(R.string.fn_title_camera_p2p);
    	else if (type.equals("stitching_mode"))
    		title = context.getString(R.string.fn_title_camera_vr_stitch);
    	else if (type.equals("vr_fisheyes"))
    		title = context.getString(R.string.fn_title_display_mode);
    	else if (type.equals("vr_direction"))
    		title = context.getString(R.string.fn_title_cam_direction);
        else if (type.equals("vr_glass"))
            title = context.getString(R.string.fn_title_vr_mode);
        else if (type.equals("vr_control"))
            title = context.getString(R.string.fn_title_vr_control);
        else if (type.equals("vr_youtube_format"))
            title = context.getString(R.string.fn_title_vr_youtube_format);
        else if (type.equals("auto_reconnect"))
            title = context.getString(R.string.fn_title_connect_to_device);
        else if (type.equals("map_setting"))
    		title = context.getString(R.string.fn_title_map_setting);
        else if (type.equals("speed_unit"))
        	title = context.getString(R.string.fn_title_speed_unit);
        else if (type.equals("offlinemap"))
            title = context.getString(R.string.fn_title_off_line_map);
        else if (type.equals("app_p2p_domain_otus"))
            title = context.getString(R.string.fn_title_p2p_domain_otus);
        else if (type.equals("parking_monitor_emr"))
            title = context.getString(R.string.fn_title_camera_parking_monitor_emr);
        else if (type.equals("gsensor_x"))
            title = context.getString(R.string.fn_title_camera_sensor_sensitivity_x);
        else if (type.equals("gsensor_y"))
            title = context.getString(R.string.fn_title_camera_sensor_sensitivity_y);
        else if (type.equals("gsensor_z"))
            title = context.getString(R.string.fn_title_camera_sensor_sensitivity_z);
        else if (type.equals("file_cover"))
            title = context.getString(R.string.fn_title_camera_file_cover);
        else if (type.equals("card_status"))
            title = context.getString(R.string.fn_title_card_status);
    	else
    		title = type;

        // Either the resource string or, through the final else, the unmodified key.
        return title;
    }


    /**
     * Normalizes the status before storing it. For camera_clock the argument is ignored in favor
     * of the stored preference. On fisheye cameras the two fisheye mode keys may rewrite
     * single_fisheye according to the stored display mode. Every other case stores the value
     * unchanged. type must be set before this runs.
     */
    public void setStatus(String value)
    {
        if (type.equals("camera_clock"))
        {
            // Falls back to AUTOMATIC_SYNC when no camera_clock preference is stored, matching the
            // first of the two options setOptions installs.
            status = Preferences.getString("camera_clock", "AUTOMATIC_SYNC");
        }
        else if (AppConfig.isFisheyeCamera && (type.equals("video_fisheye_mode") || type.equals("photo_fisheye_mode")))
        {
            // In this branch value must be non-null because value.equals is called on it; outside
            // it a null value is simply stored.
            if(value.equals("single_fisheye"))
            {
                // Reads the stored display mode, 0 when absent. If it equals the ordinal of
                // DisplayMode.MODE_BALL the status becomes fisheye_ball, the entry setOptions
                // appends for these keys, so the status still appears among the options. Any other
                // mode leaves single_fisheye as it was.
                int display_mode = Preferences.getInt("vr_display_mode", 0);
                if(display_mode == DisplayMode.MODE_BALL.ordinal())
                    status = "fisheye_ball";
                else if(display_mode == DisplayMode.MODE_SINGLE_FISHEYES.ordinal())
                    status = "single_fisheye";
                else
                    status = value;
            }
            else
                status = value;
        }
        else
        {
            // A null value is stored as is here, and getDisplayValue then returns null.
            status = value;
        }
    }


    /**
     * Calls the listener synchronously with this item and reports whether there was one to call;
     * with no listener nothing happens and false is returned.
     */
    public boolean notifyListener()
    {
        boolean result = false;

        if (listener!= null)
        {
            result = true;
            listener.onSettingChanged(this);
        }

        return result;
    }

  	/**
  	 * Localized form of the current status; null when status is null.
  	 */
  	public String getDisplayValue(Context context)
  	{
  		return localizeValue(context, status);
  	}
  	/**
  	 * Parses the options string into a list. camera_clock always gets the two sync modes, whatever
  	 * is passed in. On fisheye cameras the two fisheye mode keys gain a fisheye_ball entry
  	 * whenever the string contains single_fisheye. Otherwise the string is split on semicolons,
  	 * and null or empty input leaves options null rather than an empty list.
  	 */
  	public void setOptions(String options)
  	{
  	    if (type.equals("camera_clock"))
  	    {
  	        // Wrapped in a new ArrayList so the list can be changed later; the list from
  	        // Arrays.asList on its own has a fixed size.
  	        this.options = new ArrayList<>(Arrays.asList("AUTOMATIC_SYNC", "MANUAL_SYNC"));
        }
  	    else if (AppConfig.isFisheyeCamera && (type.equals("video_fisheye_mode") || type.equals("photo_fisheye_mode")))
        {
            // This is a substring test, so any entry containing single_fisheye triggers the
            // append. The append forms its own entry only when the string already ends with a
            // semicolon: "single_fisheye;360_all;" becomes "single_fisheye;360_all;fisheye_ball;"
            // and splits into three entries.
            if(options!= null && options.contains("single_fisheye"))
            {
                options +="fisheye_ball;";
            }

            // split drops the trailing empty piece after the final semicolon, so "off;on;" yields
            // exactly [off, on].
            if(options != null && !options.equals(""))
                this.options = new ArrayList<>(Arrays.asList(options.split(";")));
            else
                this.options = null;
        }
  	    else
        {
            // Same parsing as the fisheye case; a string made only of semicolons splits into an
            // empty list, not null, because split drops all trailing empty pieces.
            if(options != null && !options.equals(""))
                this.options = new ArrayList<>(Arrays.asList(options.split(";")));
            else
                this.options = null;
        }

  	}
  	/**
  	 * Localizes every option in list order, so the index chosen in the returned array is also the
  	 * index into options. Returns null, not an empty array, when options is null.
  	 */
  	public String[] getDisplayOptions(Context context)
  	{
  		String [] strOptions;

  		if (this.options == null)
  		{
  			return null;
  		}
  		else
  		{
  			strOptions = new String[this.options.size()];
  			for (int index = 0;index < this.options.size(); index++)
  			{
  				// Each entry goes through the same localizeValue rules as the status, so the
  				// displayed status and its matching option always read the same.
  				strOptions[index] = localizeValue(context, options.get(index));
  			}
  		}

  		return strOptions;
  	}

  	
  	/**
  	 * Summary for logging; description, hint, the boolean flags and the listener are left out.
  	 */
  	@Override
    public String toString()
    {
    	return "settingType: "+settingType+
  			", type: "+type+
  			", status: "+status+
  			", options: "+options+
  			", permission: "+permission;
    }

}
