/*
 * Adds string lookups by resource name or id to FragmentActivity, plus terminate as another name
 * for finish.
 */
package kr.co.brivivex.baristar.ui;

import android.support.v4.app.FragmentActivity;

import kr.co.brivivex.baristar.util.BNResourceManager;

/** Base activity of the fragment screens. */
public class BNFragmentActivity extends FragmentActivity {

    /** The string resource of the given name. */
    public String getLocalizedString(String name) {
        // The name is turned into an id by BNResourceManager, so that class must have been
        // initialized first.
        return getString(BNResourceManager.getString(name));
    }

    public String getStringFromResId(int resId) {
        return getString(resId);
    }

    public String getFormattedStringFromResId(int resId, Object... args) {
        return getString(resId, args);
    }

    public void terminate() {
        finish();
    }
}
