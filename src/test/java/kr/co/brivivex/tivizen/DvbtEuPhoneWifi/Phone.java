/*
 * Stands in for Android around the app: it fakes the phone's WiFi, advances the main looper on its
 * clock, and starts or destroys activities as the system would. Every activity built by start is
 * kept in activities, in start order, and its controller in controllers. close and recreate go
 * through that controller, so they only act on activities this Phone built. run is the loop the
 * tests rely on: it idles in 100 ms steps, starts one pending intent per step, closes finished
 * activities, and returns after eight quiet seconds.
 */
package kr.co.brivivex.tivizen.DvbtEuPhoneWifi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

/** The host's part of a run: the phone's WiFi, the main looper, and starting what the app asks for. */
public final class Phone {
    /**
     * Kept in start order; closed activities stay in the list, so callers check isFinishing.
     */
    public final List<Activity> activities = new ArrayList<>();
    /**
     * Entries are removed on close and recreate, so closing the same activity twice does nothing
     * the second time.
     */
    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

    /** Runs the main looper for {@code ms} of clock time. */
    public static void idle(int ms) {
        // idleFor moves the paused looper's clock forward and runs everything that falls due in
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** WiFi on, the given SSIDs in range, and the phone joined to {@code connected} (null: none). */
    public static void wifi(String connected, String... visible) {
        WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        List<ScanResult> results = new ArrayList<>();
        for (String ssid : visible) {
            // Every visible network gets the same BSSID, security, signal and frequency; only the
            // SSID differs.
            results.add(ShadowScanResult.newInstance(ssid, "00:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", -50, 2412));
        }
        shadowOf(wm).setScanResults(results);
        // With null, only the scan results are set, and the connection state is left as it was.
        if (connected != null) {
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID(connected);
            shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
            shadowOf(wm).setConnectionInfo(info);
            ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
            // ConnectivityManager is set as well, so it agrees with WifiManager that WiFi is
            // connected.
            shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        }
    }

    public Activity start(Intent intent) {
        // setup drives the new activity through create, start, post-create, resume and visible.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(activityClass(intent), intent).setup();
        activities.add(c.get());
        controllers.put(c.get(), c);
        return c.get();
    }

    /** What Android does with a finished activity: pause, stop and destroy it. */
    public void close(Activity a) {
        ActivityController<? extends Activity> c = controllers.remove(a);
        // An activity that is already destroyed is not driven through pause again.
        if (c != null && !a.isDestroyed())
            c.pause().stop().destroy();
    }

    /** What Android does on a change of configuration or a restore: the activity is built again from its saved state. */
    public Activity recreate(Activity a) {
        ActivityController<? extends Activity> c = controllers.remove(a);
        // recreate builds a new activity from saved state, so both the list entry and the map key
        // are swapped to the new instance.
        c.recreate();
        activities.set(activities.indexOf(a), c.get());
        controllers.put(c.get(), c);
        return c.get();
    }

    public Activity top() {
        // Throws when no activity has been started yet.
        return activities.get(activities.size() - 1);
    }

    /**
     * Runs the main looper for up to {@code seconds} of clock time and starts every activity the
     * app asks for and closes every one that finished, as Android would; returns when the app has
     * been quiet for eight seconds.
     */
    public Activity run(int seconds) throws Exception {
        int quiet = 0;
        // run(60) allows at most 600 steps of 100 ms; 80 quiet steps in a row, which is 8 s, end
        // it early.
        for (int step = 0; step < seconds * 10 && quiet < 80; step++) {
            idle(100);
            // Five real milliseconds pass between steps, so work outside the main looper also gets
            // wall-clock time.
            Thread.sleep(5);
            Intent next = null;
            // getNextStartedActivity pops an intent, and only the first one found is taken; later
            // activities are not polled, so their intents wait for the next step.
            for (Activity a : activities) {
                if (next == null) next = shadowOf(a).getNextStartedActivity();
            }
            if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // An intent with no component is popped but never started, and the step counts as
            // quiet.
            if (next != null && next.getComponent() != null) {
                start(next);
                quiet = 0;
            } else {
                quiet++;
            }
            for (Activity a : new ArrayList<>(activities)) {
                // Activities closed earlier no longer have a controller, so close does nothing for
                // them.
                if (a.isFinishing())
                    close(a);
            }
        }
        return top();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // The activity class comes from the component name; a missing class is rethrown as
            // IllegalStateException.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
