/*
 * Turns a fixed-size char buffer holding a NUL-terminated string into a String.
 */
package kr.co.brivivex.tivizen.DvbtEuPhoneWifi.util;

public final class StringUtil {

    private StringUtil() {
    }

    /** The characters up to the first '\0' (a C string held in a char array). */
    public static String smartString(char[] chars) {
        if (chars == null)
            return "";
        int n = 0;
        // With no NUL the whole array is used; e.g. {'a','b','\0','x'} gives "ab".
        while (n < chars.length && chars[n] != '\0')
            n++;
        return new String(chars, 0, n);
    }
}
