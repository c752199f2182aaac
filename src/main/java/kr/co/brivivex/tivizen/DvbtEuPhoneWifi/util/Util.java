/*
 * Keeps the screen's short and long sides in static fields that setPrepareActivity fills. The
 * getters return 0 until that call. The stored sizes stay as they were even after a rotation. The
 * class also reports whether a Bluetooth adapter exists and is on.
 */
package kr.co.brivivex.tivizen.DvbtEuPhoneWifi.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.util.DisplayMetrics;

/** Display size, recorded by the start screen, and device checks. */
public final class Util {

    private static int sShortSide;
    private static int sLongSide;

    private Util() {
    }

    public static void setPrepareActivity(Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        sShortSide = Math.min(dm.widthPixels, dm.heightPixels);
        sLongSide = Math.max(dm.widthPixels, dm.heightPixels);
    }

    public static int getPortraitScreenWidth() {
        return sShortSide;
    }

    public static int getLandscapeScreenWidth() {
        return sLongSide;
    }

    /** Height of a 16:9 picture across the upright screen. */
    public static int getPortraitScreenHeight() {
        // e.g. a short side of 1080 gives 607 (1080*9/16 = 607.5, truncated).
        return sShortSide * 9 / 16;
    }

    public static boolean isBluetoothAdapterEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A device with no default adapter counts as disabled.
        return adapter != null && adapter.isEnabled();
    }
}
