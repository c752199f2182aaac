/*
 * End-to-end checks of switching the receiver to home network mode. Each test writes a receiver
 * file with one device and three access points, points the engine at it through a system property,
 * and starts the app up to its main screen. It then fakes the settings screen returning result 1.
 * The flow runs through its dialogs: the AP list, a password box checked per encryption, a sending
 * dialog and a done message. The engine's home network mode is read at the end.
 */
package kr.co.brivivex.tivizen.DvbtEuPhoneWifi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.*;

import com.valups.brengine.*;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

import kr.co.brivivex.baristar.util.BNResourceManager;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.brengine.BREngineAdapter;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.constants.Constants;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.finish_activity.ActivityToFinishListManager;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.ui.phone.PrepareWifiActivity;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.ui.phone.RootFragmentActivity;

/** Home network mode, reached from the settings' item (result 1) on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeNetworkTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        // Without this the property would outlive the test, and later starts would read a temp
        // file that has been deleted.
        System.clearProperty("brengine.receiver");
    }

    private RootFragmentActivity start(boolean homeNetwork) throws Exception {
        File f = tmp.newFile("receiver.properties");
        // From the tests below, Wep behaves as WEP, HomeNet as WPA2 and guest as an open network.
        Files.write(f.toPath(), ("device.1=TVNB-1234,1,127.0.0.1,9961\nplatform=308\nfirmware=1.0.0\nhome.network="
                + homeNetwork + "\nap.1=Wep,1,1\nap.2=HomeNet,3,1\nap.3=guest,0,1\n").getBytes());
        System.setProperty("brengine.receiver", f.getPath());
        return launch();
    }

    /** The app started on the receiver file in use, up to its main screen. */
    private static RootFragmentActivity launch() throws Exception {
        // The package, the unit type and an empty finish list are all set before each start, so
        // earlier starts leave nothing behind.
        Constants.setPackageId(Constants.PACKAGE_ID.EU_DVBT_WIFI);
        BREngineAdapter.setUnitType(BREngineAdapter.UNIT_TYPE.DVBT_WIFI_PORT9961);
        ActivityToFinishListManager.CentralizedActivityFinish(0);
        // The phone's WiFi is set to the device's SSID from device.1.
        Phone.wifi("TVNB-1234", "TVNB-1234");
        Phone phone = new Phone();
        phone.start(new Intent(RuntimeEnvironment.getApplication(), PrepareWifiActivity.class));
        phone.run(60);
        // Takes the first main screen that is not finishing.
        for (Activity a : phone.activities)
            if (a instanceof RootFragmentActivity && !a.isFinishing())
                return (RootFragmentActivity) a;
        throw new AssertionError("no main screen");
    }

    private static void idle(int seconds) {
        // Moves the main looper's clock forward, running posted and delayed work that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Settings closed on its home network item, as Android hands the result back. */
    private static Dialog fromSettings(RootFragmentActivity root) {
        root.popUpSettingActivity();
        // The settings screen never runs; its start request is read back and answered directly.
        Intent settings = shadowOf(root).getNextStartedActivityForResult().intent;
        // Result code 1 with no data, then one second of looper time so the dialog can appear.
        shadowOf(root).receiveResult(settings, 1, null);
        idle(1);
        return ShadowDialog.getLatestDialog();
    }

    private static <T> T view(Dialog d, String id) {
        // Unchecked cast: the caller's expected type decides it, and a wrong type fails where the
        // view is used.
        return (T) d.findViewById(BNResourceManager.getId(id));
    }

    /** Picks AP row p of the list dialog and submits it; returns the next dialog. */
    private static Dialog choose(Dialog apList, int p) {
        ListView lv = apList.findViewById(android.R.id.list);
        Button ok = view(apList, "btn_submit");
        // OK stays disabled until a row is picked, which the checks before and after the click
        // confirm.
        assertFalse(ok.isEnabled());
        // A freshly built row view stands in for the clicked row.
        lv.performItemClick(lv.getAdapter().getView(p, null, lv), p, p);
        assertTrue(ok.isEnabled());
        ok.performClick();
        idle(0);
        return ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog d) {
        return ((TextView) view(d, "text_message")).getText().toString();
    }

    @Test
    public void encryptedApTakesCheckedPasswordThenModeChanges() throws Exception {
        RootFragmentActivity root = start(false);
        Dialog apList = fromSettings(root);
        ListView lv = apList.findViewById(android.R.id.list);
        List<String> ssids = new ArrayList<>(); // sorted regardless of case
        for (int i = 0; i < lv.getCount(); i++)
            ssids.add(((TvnbAPInfo) lv.getItemAtPosition(i)).Ssid);
        // Case is ignored, so "guest" comes before "HomeNet" even though 'H' sorts before 'g' by
        // character code.
        assertEquals(Arrays.asList("guest", "HomeNet", "Wep"), ssids);

        Dialog pw = choose(apList, 2); // WEP: 5 characters pass
        EditText edit = pw.findViewById(android.R.id.edit);
        edit.setText("abcde");
        // Five characters are a valid WEP length, so OK becomes enabled as the text changes.
        assertTrue(((Button) view(pw, "btn_submit")).isEnabled());
        ((Button) view(pw, "btn_cancel")).performClick();

        pw = choose(fromSettings(root), 1); // WPA2: 8 or more
        edit = pw.findViewById(android.R.id.edit);
        Button ok = view(pw, "btn_submit");
        edit.setText("abcde");
        // Five characters are too short for WPA2.
        assertFalse(ok.isEnabled());
        edit.setText("secret12");
        assertTrue(ok.isEnabled());
        ok.performClick();
        idle(0);
        // The mode is already set when OK is pressed, before the sending dialog closes.
        assertTrue(BREngine.getInstance().getHomeNetworkMode());
        Dialog sending = ShadowDialog.getLatestDialog();
        assertTrue(sending.isShowing());
        // Four seconds let the sending dialog close and the done dialog appear.
        idle(4);
        Dialog done = ShadowDialog.getLatestDialog();
        assertFalse(sending.isShowing());
        assertTrue(message(done).contains("HomeNet"));
        ((Button) view(done, "btn_submit")).performClick();
        // Confirming the done message finishes the main screen.
        assertTrue(root.isFinishing());

        // the box keeps its mode: on the next start the AP list is not offered again
        assertNull(fromSettings(launch()).findViewById(android.R.id.list));
    }

    @Test
    public void openApNeedsNoPassword() throws Exception {
        RootFragmentActivity root = start(false);
        Dialog done = choose(fromSettings(root), 0);
        // An open AP skips the password box: the dialog after the list is already the done
        // message.
        assertNull(done.findViewById(android.R.id.edit));
        assertTrue(BREngine.getInstance().getHomeNetworkMode());
        assertTrue(message(done).contains("guest"));
    }

    @Test
    public void notAvailableWhenAlreadyInHomeNetworkMode() throws Exception {
        RootFragmentActivity root = start(true);
        Dialog d = fromSettings(root);
        // With the mode already on there is no AP list, only a message.
        assertNull(d.findViewById(android.R.id.list));
        assertEquals(root.getString(BNResourceManager.getString("v7_msg_ap_not_available")), message(d));
        ((Button) view(d, "btn_submit")).performClick();
        assertFalse(d.isShowing());
        // OK only closes the message; the main screen stays open.
        assertFalse(root.isFinishing());
    }
}
