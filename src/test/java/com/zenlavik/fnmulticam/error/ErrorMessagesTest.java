package com.zenlavik.fnmulticam.error;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.zenlavik.fnmulticam.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Error messages: each code the app knows has its message, the same in a dialog line and in a toast. */
@RunWith(RobolectricTestRunner.class)
public class ErrorMessagesTest {
    @Test
    public void eachKnownCodeShowsItsMessageAndAnUnknownOneItsNumber() {
        Application app = RuntimeEnvironment.getApplication();
        String unknown = app.getString(R.string.fn_msg_unknown_error);
        // the camera's "card full" (719) and "file locked" (723), as AitControl hands them on
        assertEquals(app.getString(R.string.fn_msg_no_more_space), ErrorMessages.getErrorMessage(app, -9));
        assertEquals(app.getString(R.string.fn_msg_error_file_read_only), ErrorMessages.getErrorMessage(app, -10));
        int known = 0;
        for (int code = -120; code <= 10; code++) {
            String message = ErrorMessages.getErrorMessage(app, code);
            if (code != 0 && !message.equals(unknown)) {
                known++;
                ErrorMessages.showErrorToast(code, 0);
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals("code " + code, message, ShadowToast.getTextOfLatestToast());
            }
        }
        assertTrue(known > 30);
        // the licence check's refusal
        ErrorMessages.showErrorToast(-2, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(unknown + " (-2)", ShadowToast.getTextOfLatestToast());
    }
}
