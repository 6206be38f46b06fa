/*
 * Turns numeric result codes into user-facing text, either returning the localized string for a
 * given Context or showing it as a toast through MyApplication's main-thread helpers. Both
 * mappings are hand-written switches over nearly the same codes, so adding a code means editing
 * both. They differ in three places: code -105 has text only in the toast path, code 0 yields
 * success text but no toast, and unmatched codes get the number appended only in the toast. The
 * CommandResult and HashMap overloads pull an optional code out of a result and pass it to the int
 * version.
 */
package com.zenlavik.fnmulticam.error;

import android.content.Context;

import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.camera.CommandResult;

import java.util.HashMap;

/**
 * Holds only static methods and no fields. The toast methods hand the display work to the main
 * thread through MyApplication.
 */
public class ErrorMessages
{
    /**
     * Looks the code up in a fixed switch and returns the matching string resource resolved
     * against the given context, so the language follows that context's configuration. An
     * unmatched code falls to the default text, so some string is always returned.
     */
    public static String getErrorMessage(Context context, int errorCode)
    {
        switch (errorCode)
        {
            // The labels are not in numeric order. Java matches by value, so order has no effect,
            // but listing a code twice does not compile.
            case 1:
                return context.getString(R.string.fn_msg_setting_success);

            case 3:
                return context.getString(R.string.msg_wifi_reset_after_camera_wifi_restart);

            // Codes -100 to -106 sit alongside the small negative codes; of that range, only -105
            // has no entry in this method.
            case -101:
                return context.getString(R.string.fn_msg_capture_failed);

            case 6:
                return context.getString(R.string.fn_msg_capture_success);

            case -102:
                return context.getString(R.string.fn_msg_file_not_found);

            case -100:
                return context.getString(R.string.fn_msg_setting_fail);

            case -16:
                return context.getString(R.string.fn_msg_error_fw_error);

            case -17:
                return context.getString(R.string.fn_msg_error_hdmi_insert);

            case -15:
                return context.getString(R.string.fn_msg_card_removed);

            case -14:
                return context.getString(R.string.fn_msg_card_error);

            case -26:
                return context.getString(R.string.fn_msg_error_force_stop);

            case -25:
                return context.getString(R.string.fn_msg_error_piv_not_allow);

            case -23:
                return context.getString(R.string.fn_msg_error_delete_fail);

            case -22:
                return context.getString(R.string.fn_msg_error_authentication_fail);

            case -21:
                return context.getString(R.string.fn_msg_error_permission_denied);

            case -20:
                return context.getString(R.string.fn_msg_error_folder_full);

            case -19:
                return context.getString(R.string.fn_msg_error_dir_exist);

            case -13:
                return context.getString(R.string.fn_msg_camera_busy);

            case -12:
                return context.getString(R.string.fn_msg_error_invalid_path);

            case -11:
                return context.getString(R.string.fn_msg_error_file_error);

            case -10:
                return context.getString(R.string.fn_msg_error_file_read_only);

            case -9:
                return context.getString(R.string.fn_msg_no_more_space);

            case -8:
                return context.getString(R.string.fn_msg_error_max_client);

            case -7:
                return context.getString(R.string.fn_msg_error_session_fail);

            case -6:
                return context.getString(R.string.fn_msg_error_receieve_command_error);

            case -5:
                return context.getString(R.string.fn_msg_error_command_error);

            case -4:
                return context.getString(R.string.fn_msg_error_timeout);

            case -3:
                return context.getString(R.string.fn_msg_error_token_error);

            case -30:
                return context.getString(R.string.fn_msg_stop_recording);

            case -33:
                return context.getString(R.string.fn_msg_p2p_is_on);

            case -32:
                return context.getString(R.string.fn_msg_rtmp_is_on);

            case -24:
                return context.getString(R.string.fn_msg_error_battery_low);

            case -104:
                return context.getString(R.string.fn_live_stream_toast_message_live_stream_busy);

            case -103:
                return context.getString(R.string.fn_msg_play_after_downloaded);

            case -106:
                return context.getString(R.string.fn_msg_p2p_playback_not_support);

            case 5:
                return context.getString(R.string.fn_msg_refresh_success);

            case 4:
                return context.getString(R.string.msg_wifi_reset_after_disconnect);

            case 2:
                return context.getString(R.string.msg_wifi_reset_after_camera_restart);

            // Codes 0 and 1 resolve to the same success string, so callers cannot tell them apart
            // by the text.
            case 0:
                return context.getString(R.string.fn_msg_setting_success);

            // Covers every code not listed, such as -1, -2, -18, -31 and -105. Unlike
            // showErrorToast, the code number is not added to this text.
            default:
                return context.getString(R.string.fn_msg_unknown_error);

        }
    }

    /**
     * Shows a toast instead of returning text. Each case calls MyApplication.showToast, which
     * resolves the resource and shows it on the main thread, so this method can be called from a
     * worker thread once the application's onCreate has run.
     */
    public static void showErrorToast(int errorCode, int toastDuration)
    {
        switch (errorCode)
        {
            case 1:
                MyApplication.showToast(R.string.fn_msg_setting_success, toastDuration);
                break;

            case 3:
                MyApplication.showToast(R.string.msg_wifi_reset_after_camera_wifi_restart, toastDuration);
                break;

            case -101:
                MyApplication.showToast(R.string.fn_msg_capture_failed, toastDuration);
                break;

            case 6:
                MyApplication.showToast(R.string.fn_msg_capture_success, toastDuration);
                break;

            case -102:
                MyApplication.showToast(R.string.fn_msg_file_not_found, toastDuration);
                break;

            case -100:
                MyApplication.showToast(R.string.fn_msg_setting_fail, toastDuration);
                break;

            case -16:
                MyApplication.showToast(R.string.fn_msg_error_fw_error, toastDuration);
                break;

            case -17:
                MyApplication.showToast(R.string.fn_msg_error_hdmi_insert, toastDuration);
                break;

            case -15:
                MyApplication.showToast(R.string.fn_msg_card_removed, toastDuration);
                break;

            case -14:
                MyApplication.showToast(R.string.fn_msg_card_error, toastDuration);
                break;

            // This code gets a toast here but has no case in getErrorMessage, where it falls to
            // the unknown-error text.
            case -105: // Repeat setting
                MyApplication.showToast(R.string.fn_msg_repeat_setting, toastDuration);
                break;

            case -26:
                MyApplication.showToast(R.string.fn_msg_error_force_stop, toastDuration);
                break;

            case -25:
                MyApplication.showToast(R.string.fn_msg_error_piv_not_allow, toastDuration);
                break;

            // Here -24 sits among the small negatives, while in getErrorMessage it is listed after
            // -32. The two switches list their codes in different orders, so compare them by code,
            // not by position.
            case -24:
                MyApplication.showToast(R.string.fn_msg_error_battery_low, toastDuration);
                break;

            case -23:
                MyApplication.showToast(R.string.fn_msg_error_delete_fail, toastDuration);
                break;

            case -22:
                MyApplication.showToast(R.string.fn_msg_error_authentication_fail, toastDuration);
                break;

            case -21:
                MyApplication.showToast(R.string.fn_msg_error_permission_denied, toastDuration);
                break;

            case -20:
                MyApplication.showToast(R.string.fn_msg_error_folder_full, toastDuration);
                break;

            case -19:
                MyApplication.showToast(R.string.fn_msg_error_dir_exist, toastDuration);
                break;

            case -13:
                MyApplication.showToast(R.string.fn_msg_camera_busy, toastDuration);
                break;

            case -12:
                MyApplication.showToast(R.string.fn_msg_error_invalid_path, toastDuration);
                break;

            case -11:
                MyApplication.showToast(R.string.fn_msg_error_file_error, toastDuration);
                break;

            case -10:
                MyApplication.showToast(R.string.fn_msg_error_file_read_only, toastDuration);
                break;

            case -9:
                MyApplication.showToast(R.string.fn_msg_no_more_space, toastDuration);
                break;

            case -8:
                MyApplication.showToast(R.string.fn_msg_error_max_client, toastDuration);
                break;

            case -7:
                MyApplication.showToast(R.string.fn_msg_error_session_fail, toastDuration);
                break;

            case -6:
                MyApplication.showToast(R.string.fn_msg_error_receieve_command_error, toastDuration);
                break;

            case -5:
                MyApplication.showToast(R.string.fn_msg_error_command_error, toastDuration);
                break;

            case -4:
                MyApplication.showToast(R.string.fn_msg_error_timeout, toastDuration);
                break;

            case -3:
                MyApplication.showToast(R.string.fn_msg_error_token_error, toastDuration);
                break;

            case -30:
                MyApplication.showToast(R.string.fn_msg_stop_recording, toastDuration);
                break;

            case -33:
                MyApplication.showToast(R.string.fn_msg_p2p_is_on, toastDuration);
                break;

            case -32:
                MyApplication.showToast(R.string.fn_msg_rtmp_is_on, toastDuration);
                break;

            case -104:
                MyApplication.showToast(R.string.fn_live_stream_toast_message_live_stream_busy, toastDuration);
                break;

            case -103:
                MyApplication.showToast(R.string.fn_msg_play_after_downloaded, toastDuration);
                break;

            case -106:
                MyApplication.showToast(R.string.fn_msg_p2p_playback_not_support, toastDuration);
                break;

            case 5:
                MyApplication.showToast(R.string.fn_msg_refresh_success, toastDuration);
                break;

            case 4:
                MyApplication.showToast(R.string.msg_wifi_reset_after_disconnect, toastDuration);
                break;

            case 2:
                MyApplication.showToast(R.string.msg_wifi_reset_after_camera_restart, toastDuration);
                break;

            // Code 0 shows nothing here, whereas getErrorMessage returns the success string for
            // it; code 1 still shows that string.
            case 0:
                break;

            default:
                // Appends the code to the generic text: for -2 the toast reads the unknown-error
                // string followed by " (-2)". The int is boxed, so the null branch in
                // showToastWithCode is never taken from this call.
                MyApplication.showToastWithCode(R.string.fn_msg_unknown_error, errorCode, toastDuration);
                break;
        }
    }

    /**
     * Passes on the result's errorCode only when it is set. A null code shows nothing, and a
     * non-null one is unboxed into the int overload; a null result throws NullPointerException on
     * the field access.
     */
    public static void showErrorToast(CommandResult result, int toastDuration)
    {
        if (result.errorCode != null)
            showErrorToast(result.errorCode, toastDuration);
    }

    /**
     * Reads the raw map's "errorCode" entry, and a missing key or null value shows nothing.
     * Casting an Object to int is a cast to Integer followed by unboxing, so the value must be an
     * Integer; a Long, a String or any other type throws ClassCastException.
     */
    public static void showErrorToast(HashMap response, int toastDuration)
    {
        Object errorCode = response.get("errorCode");

        if (errorCode != null)
            showErrorToast((int) errorCode, toastDuration);
    }
}
