/*
 * Wraps android.util.Log with printf-style level helpers and FUNCTION_* tracing calls that log the
 * caller's method name at info level. Every message passes through format or function before it
 * reaches Log.
 */
package kr.co.brivivex.baristar.util;

import android.util.Log;

/** Logging to android.util.Log. The message is a format string only when arguments are given. */
public final class BNLogger {

    private BNLogger() {
    }

    public static void i(String tag, String format, Object... args) {
        Log.i(tag, format(format, args));
    }

    public static void w(String tag, String format, Object... args) {
        Log.w(tag, format(format, args));
    }

    public static void e(String tag, String format, Object... args) {
        Log.e(tag, format(format, args));
    }

    public static void v(String tag, String format, Object... args) {
        Log.v(tag, format(format, args));
    }

    // The FUNCTION_* calls log the name of the method that calls them.
    public static void FUNCTION_START(String tag) {
        function(tag, "START", null);
    }

    public static void FUNCTION_START(String tag, String msg) {
        function(tag, "START", msg);
    }

    public static void FUNCTION_CALL(String tag) {
        function(tag, "CALL", null);
    }

    public static void FUNCTION_CALL(String tag, String msg) {
        function(tag, "CALL", msg);
    }

    public static void FUNCTION_RETURN(String tag) {
        function(tag, "RETURN", null);
    }

    public static void FUNCTION_RETURN(String tag, Object value) {
        function(tag, "RETURN", String.valueOf(value));
    }

    /**
     * Output reads like "[onCreate] START" or "[load] RETURN 5". A new Throwable is built on each
     * call to walk the stack, which makes these calls costlier than the level helpers, and the
     * fixed index holds only while function is reached straight from a FUNCTION_* method.
     */
    private static void function(String tag, String what, String msg) {
        // [0] this method, [1] the FUNCTION_* method, [2] its caller
        String method = new Throwable().getStackTrace()[2].getMethodName();
        Log.i(tag, "[" + method + "] " + what + (msg == null ? "" : " " + msg));
    }

    private static String format(String format, Object[] args) {
        // Example: i(tag, "%d items", 3) logs "3 items", while i(tag, "100%") is logged as is,
        // with no format pass.
        return args == null || args.length == 0 ? format : String.format(format, args);
    }
}
