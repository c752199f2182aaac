/*
 * Drives the phone settings screen under Robolectric by finding list rows by their localized
 * caption and clicking them, then checks what each choice writes to the application object or the
 * engine singleton. The helpers resolve resource names through BNResourceManager, take the last
 * fragment of the navigation group inside content_view, and read the row labels from the list
 * adapter. Every pick idles the main looper, so fragment transactions and click handlers finish
 * before the next lookup. setUp fixes the package to the EU DVB-T WiFi variant, the platform to
 * DEVICE_VE, and the engine's shutdown time and USB mode to 0. The item lists and checked
 * positions asserted below depend on that state.
 */
package kr.co.brivivex.tivizen.DvbtEuPhoneWifi;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valups.brengine.BREngine;

import java.util.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import kr.co.brivivex.baristar.ui.*;
import kr.co.brivivex.baristar.util.BNResourceManager;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.constants.*;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.ui.AutoRotateFragment;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.ui.phone.SettingsActivity;

/** The settings list and its sub-screens, used through their lists. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private AppDelegate app;
    /**
     * The singleton that the settings screens write to; the assertions read the choices back from
     * it.
     */
    private final BREngine engine = BREngine.getInstance();

    @Before
    public void setUp() {
        Constants.setPackageId(Constants.PACKAGE_ID.EU_DVBT_WIFI);
        app = (AppDelegate) RuntimeEnvironment.getApplication();
        app.platformId = PlatformTypes.DEVICE_VE;
        app.firmwareVersion = "1.0.0";
        // A shutdown time of 0 makes the auto power-off screen open with its last row, position 4,
        // checked, as the first test asserts.
        engine.setAutoShutdownTime(0);
        engine.setUsbMode(0);
    }

    /**
     * Turns a resource name such as "caption_about" into the text the rows show, so comparisons
     * follow the test locale.
     */
    private String s(String name) {
        return app.getString(BNResourceManager.getString(name));
    }

    private static int id(String name) {
        return BNResourceManager.getId(name);
    }

    /**
     * Idles the main looper first so that pending fragment commits are applied; otherwise the
     * navigation group could still report the previous screen.
     */
    private static BNFragment top(SettingsActivity a) {
        shadowOf(Looper.getMainLooper()).idle();
        BNNavigationFragment nav = (BNNavigationFragment) a.getSupportFragmentManager()
                .findFragmentById(id("content_view"));
        return nav.navigationGroup.getLastFragment();
    }

    private static ListView list(SettingsActivity a) {
        return top(a).getView().findViewById(id("list_view"));
    }

    /**
     * Builds a fresh row view for each adapter position and reads its text_label, so the result
     * keeps the list's order; a row without that view ends in a NullPointerException.
     */
    private static List<String> labels(ListView lv) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            l.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(id("text_label"))).getText().toString());
        return l;
    }

    private void pick(SettingsActivity a, String caption) {
        ListView lv = list(a);
        // indexOf gives -1 when no row has the caption, and the assertion then names the missing
        // resource.
        int p = labels(lv).indexOf(s(caption));
        assertTrue(caption, p >= 0);
        // Calls the item click directly, with position and id both set to p, without going through
        // touch handling.
        lv.performItemClick(lv.getAdapter().getView(p, null, lv), p, p);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertItems(SettingsActivity a, String... names) {
        List<String> l = new ArrayList<>();
        for (String n : names)
            l.add(s(n));
        assertEquals(l, labels(list(a)));
    }

    private static SettingsActivity open() {
        // setup runs create, start and resume and makes the activity visible, so the root list
        // already exists when this returns.
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void subScreensSaveTheChoiceAndShowIt() {
        SettingsActivity a = open();
        assertItems(a, "caption_auto_rotate", "caption_background_play", "caption_auto_poweroff", "caption_usb_mode",
                "msg_ap_title", "caption_about");
        View back = a.findViewById(id("topbar_btn_back"));
        TextView title = a.findViewById(id("title"));
        // At the root list the back button is hidden; it shows only on sub-screens.
        assertEquals(View.GONE, back.getVisibility());

        pick(a, "caption_auto_rotate");
        assertTrue(top(a) instanceof AutoRotateFragment);
        assertEquals(View.VISIBLE, back.getVisibility());
        assertEquals(s("caption_auto_rotate"), title.getText().toString());
        assertEquals(0, list(a).getCheckedItemPosition()); // on by default
        pick(a, "caption_auto_rotate_off");
        assertFalse(app.getAutoRotate());
        back.performClick();
        assertEquals(View.GONE, back.getVisibility());
        assertEquals(s("caption_option"), title.getText().toString());

        pick(a, "caption_background_play");
        pick(a, "caption_background_play_on");
        assertTrue(app.getBackgroundPlayMode());
        a.onBackPressed();

        pick(a, "caption_auto_poweroff");
        assertEquals(4, list(a).getCheckedItemPosition()); // no known time: "never"
        pick(a, "caption_never");
        // Picking "never" stores 60*24*365 = 525600, and 30 minutes stores 30, so the value is in
        // minutes and "never" means one year.
        assertEquals(60 * 24 * 365, engine.getAutoShutdownTime());
        pick(a, "caption_30min");
        assertEquals(30, engine.getAutoShutdownTime());
        a.onBackPressed();
        pick(a, "caption_auto_poweroff");
        // Reopening the screen shows the saved 30-minute value checked at position 2.
        assertEquals(2, list(a).getCheckedItemPosition());
        a.onBackPressed();

        pick(a, "caption_usb_mode");
        pick(a, "caption_usbmode_on");
        assertEquals(1, engine.getUsbMode());
        a.onBackPressed();

        pick(a, "caption_about");
        View about = top(a).getView();
        assertEquals(View.VISIBLE, about.findViewById(id("firmwareLine")).getVisibility());
        assertEquals("1.0.0", ((TextView) about.findViewById(id("firmwareVersionValue"))).getText().toString());
        assertEquals(app.getAppVersionName(), ((TextView) about.findViewById(id("appVersionValue"))).getText().toString());
        a.onBackPressed();
        assertFalse(top(a).isHidden());
        a.onBackPressed(); // at the root: closes settings
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    /** Settings built again (the phone turned) on a sub-screen: back still leads to the list, then out. */
    @Test
    public void recreatedSettingsGoBack() {
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        pick(c.get(), "caption_auto_rotate");
        // recreate destroys and rebuilds the activity, as a rotation does, so the sub-screen and
        // the way back must survive it.
        SettingsActivity a = c.recreate().get();
        assertTrue(top(a) instanceof AutoRotateFragment);
        a.onBackPressed();
        assertEquals(s("caption_option"), ((TextView) a.findViewById(id("title"))).getText().toString());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void itemsFollowDeviceAndMode() {
        SettingsActivity a = open();
        // The home-network row opens no sub-screen: it closes settings with result code 1.
        pick(a, "msg_ap_title");
        assertTrue(a.isFinishing());
        assertEquals(1, shadowOf(a).getResultCode());

        // iplug: remote power-off instead of timer and USB mode, no home network; greyed in file play
        app.platformId = PlatformTypes.DEVICE_IPLUG;
        // While setIsSBMain is false, the remote power-off row opens no confirmation dialog, as
        // the next assertion checks.
        app.setIsSBMain(false);
        a = open();
        assertItems(a, "caption_auto_rotate", "caption_background_play", "caption_acc_poweroff", "caption_about");
        pick(a, "caption_acc_poweroff");
        assertNull(ShadowDialog.getLatestDialog());
        app.setIsSBMain(true);
        a = open();
        pick(a, "caption_acc_poweroff");
        List<Integer> events = new ArrayList<>();
        // Each engine message is recorded as what*10+arg1, so a single integer holds both fields.
        Handler h = new Handler(Looper.getMainLooper(), m -> events.add(m.what * 10 + m.arg1));
        engine.addEventHandler(h);
        ShadowDialog.getLatestDialog().findViewById(id("btn_submit")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Taken off the engine singleton again so that it receives no events after this check.
        engine.removeEventHandler(h);
        assertEquals(asList(10052), events); // 1005 with arg1 2: the box switched off
        assertTrue(a.isFinishing());
        // After the power-off, settings closes with result code 0, unlike the OK result of a
        // normal exit.
        assertEquals(0, shadowOf(a).getResultCode());

        // recorded files only: no device items, no firmware in About
        app.setRecodedFileOnly(true);
        a = open();
        assertItems(a, "caption_auto_rotate", "caption_background_play", "caption_about");
        pick(a, "caption_about");
        assertEquals(View.GONE, top(a).getView().findViewById(id("firmwareLine")).getVisibility());

        app.setRecodedFileOnly(false);
        // The USB package drops the device rows, including the remote power-off row that the iplug
        // platform showed under WiFi.
        Constants.setPackageId(Constants.PACKAGE_ID.EU_DVBT_USB);
        assertItems(open(), "caption_auto_rotate", "caption_background_play", "caption_about");
    }
}
