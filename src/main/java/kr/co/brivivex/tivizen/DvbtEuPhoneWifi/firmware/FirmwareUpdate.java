/*
 * Reads the receiver's firmware version from the engine and compares it, number by number, with
 * the version stored in the app's string resources.
 */
package kr.co.brivivex.tivizen.DvbtEuPhoneWifi.firmware;

import android.content.Context;

import com.valups.brengine.BREngine;

import kr.co.brivivex.baristar.util.BNLogger;
import kr.co.brivivex.baristar.util.BNResourceManager;

/** Compares the connected receiver's firmware with the latest one this app knows. */
public class FirmwareUpdate {
    private static final String TAG = FirmwareUpdate.class.getSimpleName();
    private final Context context;

    private FirmwareUpdate(Context context) {
        this.context = context;
    }

    /** type 1: the WiFi receiver (the only one). */
    public static FirmwareUpdate getFirmwareUpdater(Context context, int type) {
        // Every call builds a new instance that holds the application context, not the caller's.
        return new FirmwareUpdate(context.getApplicationContext());
    }

    /** This app starts no upgrade on the device, so none is ever running. */
    public static boolean isNowUpgradeing() {
        return false;
    }

    /** True when the device's firmware is older than string firmware_version_icube_wifi. */
    public boolean isFirmwareUpdateAvailable() {
        String device = BREngine.getInstance().getFirmwareVersion();
        String latest = context.getString(BNResourceManager.getString("firmware_version_icube_wifi"));
        BNLogger.i(TAG, "device firmware: %s, latest: %s", device, latest);
        // An empty or missing device version counts as up to date.
        if (device == null || device.trim().length() == 0)
            return false;
        return compareVersion(device, latest) < 0;
    }

    /** Compares the numbers of two versions part by part ("1.2" == "1.2.0", "V1.10" > "1.9"). */
    static int compareVersion(String a, String b) {
        // Leading non-digits are stripped and the rest is split at every run of non-digits, so
        // "V1.10" gives [1, 10].
        String[] pa = a.replaceAll("^\\D+", "").split("\\D+");
        String[] pb = b.replaceAll("^\\D+", "").split("\\D+");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            // A missing or empty part counts as 0, so "1.2" against "1.2.0" compares 1 with 1, 2
            // with 2, then 0 with 0, and gives 0. A part too long for a long makes parseLong throw
            // NumberFormatException.
            long na = i < pa.length && pa[i].length() > 0 ? Long.parseLong(pa[i]) : 0;
            long nb = i < pb.length && pb[i].length() > 0 ? Long.parseLong(pb[i]) : 0;
            if (na != nb)
                return na < nb ? -1 : 1;
        }
        return 0;
    }
}
