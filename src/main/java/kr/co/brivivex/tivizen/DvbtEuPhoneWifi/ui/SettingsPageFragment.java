/*
 * Base for settings sub-screens hosted by SettingsActivity. Each resume refreshes the activity's
 * display, and back pops the page from the navigation stack and refreshes again. Both casts
 * require the host to be a SettingsActivity.
 */
package kr.co.brivivex.tivizen.DvbtEuPhoneWifi.ui;

import kr.co.brivivex.baristar.ui.BNFragment;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.ui.phone.SettingsActivity;

/** A settings sub-screen: it updates the settings screen's title bar when shown, and back pops it. */
abstract class SettingsPageFragment extends BNFragment {

    @Override
    public void onResume() {
        super.onResume();
        ((SettingsActivity) getActivity()).updateDisplay();
    }

    /** Back to the settings list. */
    public void onBackPressed() {
        // Taken before the pop, so the activity is still held if popping detaches this fragment.
        SettingsActivity activity = (SettingsActivity) getActivity();
        navigationFragment.popFragment(true);
        activity.updateDisplay();
    }
}
