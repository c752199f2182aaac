/*
 * Turns resource names into ids through Resources.getIdentifier against the package of the context
 * given to initialize; each public getter only fixes the resource type.
 */
package kr.co.brivivex.baristar.util;

import android.content.Context;

/** Looks resources up by name in the application's package. Set up once by initialize(). */
public final class BNResourceManager {

    /**
     * Null until initialize runs, and every lookup reads it, so initialize must come first;
     * AppDelegate.onCreate does this.
     */
    private static Context sContext;

    private BNResourceManager() {
    }

    public static void initialize(Context context) {
        sContext = context;
    }

    private static int get(String name, String type) {
        // getIdentifier returns 0 when no resource of that name and type exists, so callers get 0
        // rather than an exception.
        return sContext.getResources().getIdentifier(name, type, sContext.getPackageName());
    }

    public static int getId(String name) {
        return get(name, "id");
    }

    public static int getLayout(String name) {
        return get(name, "layout");
    }

    public static int getString(String name) {
        return get(name, "string");
    }

    public static int getDrawable(String name) {
        return get(name, "drawable");
    }

    /** The style's own name, dots included, e.g. "Theme.Dialog". */
    public static int getStyle(String name) {
        return get(name, "style");
    }

    public static int getMenu(String name) {
        return get(name, "menu");
    }

    public static int getRaw(String name) {
        return get(name, "raw");
    }

    public static String[] localizedStringArray(String name) {
        return sContext.getResources().getStringArray(get(name, "array"));
    }
}
