/*
 * Finds a saved WiFi network by SSID, stripping surrounding quotes from both names so that quoted
 * and bare forms match.
 */
package kr.co.brivivex.tivizen.DvbtEuPhoneWifi.util;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.List;

public final class WifiUtil {

    private static final WifiUtil sInstance = new WifiUtil();

    public static WifiUtil getInstance() {
        return sInstance;
    }

    /** The saved network of the SSID (quoted or not), or null. */
    public WifiConfiguration findWifiConfiguration(WifiManager wifi, String ssid) {
        List<WifiConfiguration> list = wifi.getConfiguredNetworks();
        // getConfiguredNetworks may return null; that case and a null ssid both give null.
        if (list == null || ssid == null)
            return null;
        String name = unquote(ssid);
        for (WifiConfiguration config : list) {
            // The first match wins; saved entries with no SSID are skipped.
            if (config.SSID != null && unquote(config.SSID).equals(name))
                return config;
        }
        return null;
    }

    /** The SSID without the quotes that WifiInfo.getSSID() and WifiConfiguration put around it. */
    public static String unquote(String s) {
        // A length over 1 keeps a lone quote as it is; e.g. "\"Home\"" gives "Home". Only one pair
        // of quotes is removed.
        return s != null && s.length() > 1 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }
}
