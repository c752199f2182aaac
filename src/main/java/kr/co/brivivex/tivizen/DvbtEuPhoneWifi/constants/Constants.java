/*
 * Holds app-wide flags, the mutable package id, and the integer codes dialogs return. Most members
 * are compile-time constants; only APP_PACKAGE_ID can change at run time, through setPackageId.
 */
package kr.co.brivivex.tivizen.DvbtEuPhoneWifi.constants;

public final class Constants {
    public static final boolean V7_MODE = true;
    public  enum PACKAGE_ID{
        EU_DVBT_WIFI,
        EU_DVBT_USB,
    }

    /**
     * Defaults to the Wi-Fi package until setPackageId replaces it.
     */
    public static PACKAGE_ID APP_PACKAGE_ID = PACKAGE_ID.EU_DVBT_WIFI;
    public static void setPackageId(PACKAGE_ID packageId) {
        APP_PACKAGE_ID = packageId;
    }
    public static PACKAGE_ID getPackageId() {
        return APP_PACKAGE_ID;
    }

    public static final boolean IS_RECORD_DESCRIPTION_SUPPORTED = true;
    public static final boolean IS_BACKGROUND_PLAY_SUPPORTED = true;
    public static final boolean IS_HIDE_NAVIGATION_BAR_SUPPORTED = true;

    public static final boolean SATIP_MODE = false;

    public static final boolean ENABLE_FOUR_TUNER = false;
    /**
     * 60 * 60 * 24 * 8 = 691200 seconds.
     */
    public static final int EPG_SAVE_SECOND = 60 * 60 * 24 * 8;    // 8일치



    public enum PlayMode {
        CHANNEL,
        FILE,
    }

    public enum DialogActivityType {
            AUTO_CHANNEL_SCAN,
            DETAIL_SETTINGS,
            SELECT_COUNTRY_TYPE,
    }

    /* 다이얼로그 결과값 */
    public static final int ON_OK_CLOSE = 1;
    /**
     * Codes run 1 to 5 and must stay distinct so a caller can tell which action closed the dialog.
     */
    public static final int ON_OK_TUNE_CHANNEL = 2;
    public static final int ON_OK_SCAN_CHANNEL = 3;
    public static final int ON_OK_MOVE_TO_FILE = 4;
    public static final int ON_OK_SETTING = 5;


    public static final boolean HOME_NETWORKING_MODE = false;

    public static final boolean ENABLE_HOME_NETWORK_FEATURE = true;

}
