/*
 * Maps the negative error codes declared below to localized messages, read through the
 * application-wide context from MyApplication.
 */
package com.zenlavik.fnmulticam.live;

import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.MyApplication;

public class StreamErrors {
    /**
     * Returns null for any code not among the six constants, such as 0 or -7; each call resolves
     * the string again, so the text follows the current locale.
     */
    public static String getErrorMessage(int error) {
        String err_msg = null;
        switch (error) {
            case StreamErrors.NOT_CONNECT_INTERNET:
                err_msg = MyApplication.getAppContext().getString(R.string.fn_live_stream_dialog_message_network_disconnect);
                break;
            case StreamErrors.ERROR_INTERNET_CONNECT:
                err_msg = MyApplication.getAppContext().getString(R.string.fn_live_stream_dialog_message_login_fail);
                break;
            case StreamErrors.ERROR_SIGN_OUT:
                err_msg = MyApplication.getAppContext().getString(R.string.fn_live_stream_dialog_message_logout_fail);
                break;
            case StreamErrors.TOKEN_EXPIRE:
                err_msg = MyApplication.getAppContext().getString(R.string.fn_live_stream_dialog_message_login_expire);
                break;
            case StreamErrors.BROADCAST_TITLE_MISS:
                err_msg = MyApplication.getAppContext().getString(R.string.fn_live_stream_dialog_message_live_stream_title_invalid);
                break;
            case StreamErrors.UNKNOWN_ERROR:
                err_msg = MyApplication.getAppContext().getString(R.string.fn_msg_unknown_error);

                break;
        }
        return err_msg;
    }

    /**
     * Codes run from -1 to -6 and must stay distinct, because getErrorMessage uses them as
     * compile-time case labels.
     */
    public static final int NOT_CONNECT_INTERNET = -1;
    public static final int ERROR_INTERNET_CONNECT = -2;
    public static final int ERROR_SIGN_OUT = -3;
    public static final int TOKEN_EXPIRE = -4;
    public static final int BROADCAST_TITLE_MISS = -5;
    public static final int UNKNOWN_ERROR = -6;
}
