/*
 * Static helpers: one builds the alert dialog with a style looked up by name, the other switches
 * an EditText between masked and visible password input.
 */
package kr.co.brivivex.tivizen.DvbtEuPhoneWifi.ui;

import android.content.Context;
import android.text.InputType;
import android.widget.EditText;

import kr.co.brivivex.baristar.util.BNResourceManager;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.util.ThemeAlertDialog;

public final class UI {

    private UI() {
    }

    public static ThemeAlertDialog createThemeAlertDialog(Context context) {
        return new ThemeAlertDialog(context, BNResourceManager.getStyle("Theme.Dialog"));
    }

    /** Shows the password in clear text when show is true, else masks it. */
    public static void setEditTextPassword(EditText edit, boolean show) {
        edit.setInputType(InputType.TYPE_CLASS_TEXT
            | (show ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
        // Changing the input type can move the cursor, so it is put back at the end of the text.
        edit.setSelection(edit.length());
    }
}
