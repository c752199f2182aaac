/*
 * Stores the SSID of the last connected receiver in the app's default shared preferences and reads
 * it back.
 */
package kr.co.brivivex.tivizen.DvbtEuPhoneWifi.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.constants.DefinitionKeys;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.util.WifiUtil;

/** The device pairing kept across runs. */
public class TvnbPreference {
    private final SharedPreferences prefs;

    public TvnbPreference(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The SSID of the receiver last connected, or null. */
    public String getLastDeviceSSID() {
        // Null until setLastDeviceSSID has run once.
        return prefs.getString(DefinitionKeys.TVNB_DEVICE_SSID, null);
    }

    /** Kept without the quotes WifiInfo.getSSID() adds: it is compared with bare SSIDs (WifiProxy, scan results). */
    public void setLastDeviceSSID(String ssid) {
        // apply() writes to disk in the background, but a read right after already sees the new
        // value from memory.
        prefs.edit().putString(DefinitionKeys.TVNB_DEVICE_SSID, WifiUtil.unquote(ssid)).apply();
    }
}
