/*
 * Keeps one static, ordered list of the app's open activities so that any of them can be found or
 * closed from one place. Activities register when created and unregister when destroyed, and
 * CentralizedActivityFinish closes every entry from a given position upwards.
 */
package kr.co.brivivex.tivizen.DvbtEuPhoneWifi.finish_activity;

import android.app.Activity;

import java.util.ArrayList;

/** The open activities of the app in the order they registered; the last one is on top. */
public final class ActivityToFinishListManager {

    /**
     * Entries must also be Activity instances, because getCurrentTopActivity casts them.
     */
    private static final ArrayList<CentralizedActivityFinish> sList = new ArrayList<CentralizedActivityFinish>();

    private ActivityToFinishListManager() {
    }

    public static void registerActivityToFinishList(CentralizedActivityFinish activity) {
        // Registering the same activity twice keeps one entry.
        if (!sList.contains(activity))
            sList.add(activity);
    }

    public static void unregisterActivityFromFinishList(CentralizedActivityFinish activity) {
        sList.remove(activity);
    }

    public static int getSize() {
        return sList.size();
    }

    public static boolean hasActivity(Class<?> cls) {
        for (CentralizedActivityFinish a : sList) {
            if (cls.isInstance(a))
                return true;
        }
        return false;
    }

    /** The activity registered last that is not finishing, or null. */
    public static Activity getCurrentTopActivity() {
        for (int i = sList.size() - 1; i >= 0; i--) {
            Activity a = (Activity) sList.get(i);
            if (!a.isFinishing())
                return a;
        }
        return null;
    }

    /** Finishes the registered activities from position from on, top first, and drops them from the list. */
    public static void CentralizedActivityFinish(int from) {
        for (int i = sList.size() - 1; i >= from; i--) {
            // Each entry is removed before it finishes, so the activity's later unregister call
            // finds nothing. Example: with four entries and from 1, entries 3, 2 and 1 close and
            // entry 0 stays.
            sList.remove(i).finishActivity();
        }
    }
}
