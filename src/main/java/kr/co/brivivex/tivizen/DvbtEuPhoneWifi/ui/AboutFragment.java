/*
 * Builds the About settings page: the app version always, and the firmware version line only when
 * AppDelegate says the firmware should be shown.
 */
package kr.co.brivivex.tivizen.DvbtEuPhoneWifi.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import kr.co.brivivex.baristar.util.BNResourceManager;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.AppDelegate;

/** Settings: app version and, when known, the device's firmware version. */
public class AboutFragment extends SettingsPageFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        AppDelegate appDelegate = (AppDelegate) getActivity().getApplicationContext();

        // Inflated without a parent, so the layout root's layout parameters are not applied until
        // the container adds it.
        View root = inflater.inflate(BNResourceManager.getLayout("fragment_about"), null);
        if (!appDelegate.shouldFirmwareVisible()) {
            // Hiding the whole line removes the label and the value together.
            root.findViewById(BNResourceManager.getId("firmwareLine")).setVisibility(View.GONE);
        } else {
            ((TextView) root.findViewById(BNResourceManager.getId("firmwareVersionValue"))).setText(appDelegate.firmwareVersion);
        }
        ((TextView) root.findViewById(BNResourceManager.getId("appVersionValue"))).setText(appDelegate.getAppVersionName());
        return root;
    }
}
