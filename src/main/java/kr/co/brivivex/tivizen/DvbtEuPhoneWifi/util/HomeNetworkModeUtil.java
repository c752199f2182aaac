/*
 * Stateless singleton holding the home network enums and the password check for an access point.
 */
package kr.co.brivivex.tivizen.DvbtEuPhoneWifi.util;

/** Home network mode of the receiver: the mode and the WiFi password rules of its access point. */
public final class HomeNetworkModeUtil {

    public enum MODE { LOCF }

    public enum ENC_TYPE { NONE, WEP, WPA, WPA2 }

    public enum ERROR_TYPE { OK, INVALID_LENGTH, INVALID_CHARACTER }

    private static final HomeNetworkModeUtil sInstance = new HomeNetworkModeUtil();

    public static HomeNetworkModeUtil getInstance() {
        return sInstance;
    }

    /**
     * WEP: 5 or 13 characters, or 10 or 26 hex digits. WPA/WPA2: 8 to 63 characters, or 64 hex
     * digits. Open networks take any.
     */
    public ERROR_TYPE validatePassword(ENC_TYPE enc, String password) {
        // A null password throws here, before the switch, for every encryption including NONE; a
        // null enc throws at the switch.
        int n = password.length();
        switch (enc) {
        case WEP:
            if (n == 5 || n == 13)
                return ERROR_TYPE.OK;
            // Example: ten 'F' characters pass as hex, while ten 'g' characters give
            // INVALID_CHARACTER rather than INVALID_LENGTH.
            if (n == 10 || n == 26)
                return isHex(password) ? ERROR_TYPE.OK : ERROR_TYPE.INVALID_CHARACTER;
            return ERROR_TYPE.INVALID_LENGTH;
        case WPA:
        case WPA2:
            if (n >= 8 && n <= 63)
                return ERROR_TYPE.OK;
            if (n == 64)
                return isHex(password) ? ERROR_TYPE.OK : ERROR_TYPE.INVALID_CHARACTER;
            return ERROR_TYPE.INVALID_LENGTH;
        default:
            // NONE accepts every password, the empty string included.
            return ERROR_TYPE.OK;
        }
    }

    private static boolean isHex(String s) {
        // The pattern also matches an empty string, but callers reach here only with lengths 10,
        // 26 or 64.
        return s.matches("[0-9a-fA-F]*");
    }
}
