/*
 * Runs the WiFi start from the launcher activity PrepareWifiActivity through the device search,
 * the connect and the hand-off to the main screen, using the Phone helper to start activities and
 * run the loopers. The phone's network and scan list come from Phone.wifi, the receiver's answers
 * from a temporary file named by the brengine.receiver system property, and recordings from a file
 * in external storage. DeviceSelectActivity results are not delivered on their own: answer checks
 * the finished selector's result code and passes its result to PrepareWifiActivity by hand. setUp
 * resets the static BREngineAdapter fields and the finish list, so every test starts from the same
 * state.
 */
package kr.co.brivivex.tivizen.DvbtEuPhoneWifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.util.Pair;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import kr.co.brivivex.baristar.util.BNResourceManager;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.DeviceConnect.DeviceSelectActivity;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.brengine.BREngineAdapter;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.finish_activity.ActivityToFinishListManager;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.localization.SelectCountryActivity;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.ui.phone.PrepareWifiActivity;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.ui.phone.RootFragmentActivity;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.util.ThemeAlertDialog;
import kr.co.brivivex.v7.nano.R;

/** The WiFi start (launcher PrepareWifiActivity), and its branches and error dialogs. */
@RunWith(RobolectricTestRunner.class)
public class WifiStartTest {
    private static final String SSID = "TVNB-1234";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * JUnit creates a new test instance for each method, so every test gets a fresh Phone and an
     * empty activity list.
     */
    private final Phone phone = new Phone();
    private AppDelegate app;
    private WifiManager wm;

    @Before
    public void setUp() {
        BREngineAdapter.setUnitType(BREngineAdapter.UNIT_TYPE.DVBT_WIFI_PORT9961);
        // Reset so that the firmware comparison runs; file mode and the 9981 unit type turn this
        // flag on.
        BREngineAdapter.skipFirmwareCheck = false;
        BREngineAdapter.selectedSSID = null;
        BREngineAdapter.scanResultList.clear();
        ActivityToFinishListManager.CentralizedActivityFinish(0);
        app = (AppDelegate) RuntimeEnvironment.getApplication();
        wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    @After
    public void tearDown() {
        System.clearProperty("brengine.receiver");
    }

    /** On the receiver's SSID → device found → connect → main screen → country list; the SSID is kept and reused. */
    @Test
    public void startOnReceiverSsidConnectsAndPairingIsReused() throws Exception {
        Phone.wifi(SSID, SSID);
        start();
        phone.run(60);
        assertChain(0, PrepareWifiActivity.class, RootFragmentActivity.class, SelectCountryActivity.class);
        // The launcher finishes once the main screen has taken over.
        assertTrue(phone.activities.get(0).isFinishing());
        assertEquals(SSID, app.getTvnbPreference().getLastDeviceSSID());

        // Next start, phone on another network: the paired SSID is joined without asking.
        Phone.wifi("HomeNet", "HomeNet", SSID);
        start();
        phone.run(3);
        // WifiConfiguration keeps SSIDs in double quotes, so the expected value wraps SSID in
        // them.
        assertEquals("\"" + SSID + "\"", joined().SSID);
        // The launcher stays on top while the phone is not yet on the receiver's network.
        assertTrue(phone.top() instanceof PrepareWifiActivity);
        Phone.wifi(SSID, SSID); // the phone is on the receiver's network now
        phone.run(60);
        // Positions 0 to 2 belong to the first start, so this start's chain begins at 3.
        assertChain(3, PrepareWifiActivity.class, RootFragmentActivity.class);
    }

    /** Bluetooth warning (opted out with its box: not shown on the next start), then WiFi off → OK turns it on. */
    @Test
    public void bluetoothWarningAndWifiOffDialogs() throws Exception {
        // Bluetooth present and enabled while WiFi is off: the Bluetooth warning comes first, then
        // the WiFi-off dialog.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Phone.wifi(SSID, SSID);
        wm.setWifiEnabled(false);
        start();
        phone.run(2);
        ThemeAlertDialog bt = dialog("caption_bluetooth");
        CheckBox box = (CheckBox) bt.findViewById(R.id.chkBlueToothMsgDisable);
        assertEquals(View.VISIBLE, box.getVisibility());
        // Ticking this box is what keeps the warning away on the second start below.
        box.performClick();
        bt.findViewById(R.id.btn_submit).performClick();
        phone.run(2);
        ThemeAlertDialog wifiOff = dialog("caption_turnon_wifi");
        assertFalse(wm.isWifiEnabled());
        wifiOff.findViewById(R.id.btn_submit).performClick();
        // The dialog's OK button itself turns WiFi on; the assertion before it shows that showing
        // the dialog did not.
        assertTrue(wm.isWifiEnabled());
        phone.run(60);
        assertChain(0, PrepareWifiActivity.class, RootFragmentActivity.class, SelectCountryActivity.class);

        start();
        phone.run(60);
        // If the latest dialog is not showing, no new warning appeared on this start.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertChain(3, PrepareWifiActivity.class, RootFragmentActivity.class);
    }

    /** Not paired: SSID scan → DeviceSelectActivity; refresh rescans; OK with a password joins the secured SSID and connects. */
    @Test
    public void notPairedChoosesSsidInDeviceSelect() throws Exception {
        Phone.wifi("HomeNet", "HomeNet", SSID);
        Activity prepare = start();
        phone.run(10);
        DeviceSelectActivity select = (DeviceSelectActivity) phone.top();
        ListView list = (ListView) select.findViewById(R.id.list_ssid);
        assertEquals(1, list.getAdapter().getCount()); // receivers only
        // No recording exists yet, so the recorded-files button stays hidden.
        assertEquals(View.GONE, select.findViewById(R.id.btn_go_record_fileList).getVisibility());

        // Refresh finishes the selector with code 1001; once that result reaches the launcher, it
        // rescans and opens a new selector.
        select.findViewById(R.id.btn_select_ssid_refresh).performClick();
        answer(prepare, 1001);
        phone.run(10);
        assertTrue(phone.top() instanceof DeviceSelectActivity && phone.top() != select);

        select = (DeviceSelectActivity) phone.top();
        View ok = select.findViewById(R.id.btn_select_ssid_ok);
        // OK stays disabled until a row is picked, and the password dialog's submit stays disabled
        // until text is entered.
        assertFalse(ok.isEnabled());
        pick((ListView) select.findViewById(R.id.list_ssid), 0);
        ok.performClick();
        ThemeAlertDialog pw = (ThemeAlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(pw.getSubmitButton().isEnabled());
        ((TextView) pw.findViewById(android.R.id.edit)).setText("secret12");
        pw.getSubmitButton().performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        // The password comes back in the result intent under EXTRA_PASSWORD, and the chosen SSID
        // in the static selectedSSID.
        assertEquals("secret12", shadowOf(select).getResultIntent().getStringExtra(PrepareWifiActivity.EXTRA_PASSWORD));
        assertEquals(SSID, BREngineAdapter.selectedSSID);
        answer(prepare, Activity.RESULT_OK);
        phone.run(3);
        WifiConfiguration c = joined();
        assertEquals("\"" + SSID + "\"", c.SSID);
        // The passphrase is quoted as well, as Android stores WPA keys in WifiConfiguration.
        assertEquals("\"secret12\"", c.preSharedKey);

        Phone.wifi(SSID, SSID); // the phone joined
        phone.run(60);
        // The main screen is second from last because another screen opens on top of it.
        assertTrue(phone.activities.get(phone.activities.size() - 2) instanceof RootFragmentActivity);
        assertEquals(SSID, app.getTvnbPreference().getLastDeviceSSID());
    }

    /** DeviceSelectActivity with recordings: cancel ends the start; "files" goes on in recorded-files-only mode. */
    @Test
    public void deviceSelectCancelOrRecordedFiles() throws Exception {
        recording();
        Phone.wifi("HomeNet", "HomeNet", SSID);
        Activity prepare = start();
        phone.run(10);
        // Back on the selector gives RESULT_CANCELED; the launcher then finishes and starts
        // nothing more, so the list holds just the two.
        phone.top().onBackPressed();
        answer(prepare, Activity.RESULT_CANCELED);
        phone.run(10);
        assertTrue(prepare.isFinishing());
        assertEquals(2, phone.activities.size());

        prepare = start();
        phone.run(10);
        View files = phone.top().findViewById(R.id.btn_go_record_fileList);
        assertEquals(View.VISIBLE, files.getVisibility());
        files.performClick();
        // 2001 is the result code the selector's files button returns.
        answer(prepare, 2001);
        phone.run(60);
        // The second start begins at 2: its launcher, its selector, then the main screen in
        // recorded-files-only mode.
        assertChain(2, PrepareWifiActivity.class, DeviceSelectActivity.class, RootFragmentActivity.class);
        assertTrue(app.isRecodedFileOnly());
    }

    /** Several devices: the dlg_aplist dialog lists them by name; OK (enabled by a pick) connects the picked one. */
    @Test
    public void severalDevicesArePickedFromList() throws Exception {
        // The file names TVNB-B first, yet the dialog lists TVNB-A at position 0, so position 1
        // picks TVNB-B.
        receiver("device.1=TVNB-B,1,127.0.0.1,9961", "device.2=TVNB-A,1,127.0.0.1,9961", "firmware=1.0.0");
        Phone.wifi(SSID, SSID);
        Activity prepare = start();
        phone.run(10);
        ThemeAlertDialog d = dialog("msg_ap_title_select_deivce");
        ListView list = (ListView) d.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("TVNB-A", ((PrepareWifiActivity.SearchedDevice) list.getAdapter().getItem(0)).name);
        assertFalse(d.getSubmitButton().isEnabled());
        pick(list, 1);
        assertTrue(d.getSubmitButton().isEnabled());
        d.getSubmitButton().performClick();
        // The launcher's connecting label names the device picked in the dialog.
        String connecting = ((TextView) prepare.findViewById(BNResourceManager.getId("connecting"))).getText().toString();
        assertTrue(connecting, connecting.contains("TVNB-B"));
        phone.run(60);
        assertChain(0, PrepareWifiActivity.class, RootFragmentActivity.class, SelectCountryActivity.class);
    }

    /** Firmware older than the app's: the user is told, and OK goes on to the main screen. */
    @Test
    public void olderFirmwareIsToldThenStartGoesOn() throws Exception {
        // The receiver reports 0.9.1; the message must name it together with 1.0.0.
        receiver("device.1=" + SSID + ",1,127.0.0.1,9961", "firmware=0.9.1");
        Phone.wifi(SSID, SSID);
        start();
        phone.run(10);
        ThemeAlertDialog d = dialog("caption_firmware_update");
        String message = ((TextView) d.findViewById(R.id.text_message)).getText().toString();
        assertTrue(message, message.contains("0.9.1") && message.contains("1.0.0"));
        // Until OK is pressed, nothing past the launcher has been started.
        assertEquals(1, phone.activities.size());
        d.getSubmitButton().performClick();
        phone.run(60);
        assertChain(0, PrepareWifiActivity.class, RootFragmentActivity.class, SelectCountryActivity.class);
    }

    /** No device: a fresh SSID scan and choice, then the connect-fail dialog whose "File" goes on with the recordings. */
    @Test
    public void noDeviceRescansThenConnectFailDialog() throws Exception {
        // Only a platform line and no device entry: the search finds no device and falls back to
        // choosing an SSID.
        receiver("platform=308");
        recording();
        Phone.wifi(SSID, SSID);
        Activity prepare = start();
        phone.run(10);
        DeviceSelectActivity select = (DeviceSelectActivity) phone.top();
        pick((ListView) select.findViewById(R.id.list_ssid), 0);
        select.findViewById(R.id.btn_select_ssid_ok).performClick();
        ThemeAlertDialog pw = (ThemeAlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) pw.findViewById(android.R.id.edit)).setText("secret12");
        pw.getSubmitButton().performClick();
        answer(prepare, Activity.RESULT_OK);
        phone.run(10);
        ThemeAlertDialog fail = dialog("caption_cannot_find_acc");
        fileButton(fail).performClick();
        phone.run(60);
        // Index 1 is the selector, and the main screen follows it straight away once File is
        // chosen in the fail dialog.
        assertChain(1, DeviceSelectActivity.class, RootFragmentActivity.class);
        assertTrue(app.isRecodedFileOnly());
    }

    /** Device in use: without recordings only OK (ends the start); with recordings "File" goes on in recorded-files-only mode. */
    @Test
    public void deviceInUseDialog() throws Exception {
        receiver("device.1=" + SSID + ",1,127.0.0.1,9961", "in.use=true");
        Phone.wifi(SSID, SSID);
        Activity prepare = start();
        phone.run(10);
        ThemeAlertDialog d = dialog("caption_acc_in_use");
        // Without recordings the File button is hidden, leaving only OK, which ends the start.
        assertEquals(View.GONE, d.findViewById(R.id.btn_cancel).getVisibility());
        d.getSubmitButton().performClick();
        phone.run(10);
        assertTrue(prepare.isFinishing());
        assertEquals(1, phone.activities.size());

        recording();
        start();
        phone.run(10);
        fileButton(dialog("caption_acc_in_use")).performClick();
        phone.run(60);
        // The first start opened only the launcher, so this start's chain begins at index 1.
        assertChain(1, PrepareWifiActivity.class, RootFragmentActivity.class);
        assertTrue(app.isRecodedFileOnly());
    }

    /** Closed while the device search waits for the network: its end starts no further step on the closed screen. */
    @Test
    public void closedDuringDeviceSearchDoesNothingAfter() throws Exception {
        Phone.wifi(SSID, SSID);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // WiFi reported as still connecting keeps the device search waiting for the network.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        Activity prepare = start();
        Phone.idle(1000);
        // The launcher is finished and closed while the search is still waiting.
        prepare.finish();
        phone.close(prepare);
        shadowOf(wm).setStartScanSucceeds(false); // an SSID scan would end at once
        // A real sleep gives any background work time to post to the main looper, and the idle
        // after it then runs what was posted.
        Thread.sleep(300);
        Phone.idle(3000);
        // No next started activity on the closed launcher shows that the end of the search opened
        // nothing further.
        assertNull(shadowOf(prepare).getNextStartedActivity());
    }

    private Activity start() {
        // The intent a launcher sends, addressed explicitly to PrepareWifiActivity.
        return phone.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, PrepareWifiActivity.class));
    }

    private void receiver(String... lines) throws Exception {
        File f = tmp.newFile();
        // Files.write writes one line per argument, each ending in the system line separator.
        Files.write(f.toPath(), Arrays.asList(lines));
        System.setProperty("brengine.receiver", f.getPath());
    }

    /** A recorded file in the record folder PrepareWifiActivity hands to initializeRecordFileInfo. */
    private static void recording() throws Exception {
        // mkdirs returning false for an existing folder is ignored, and createNewFile also leaves
        // an existing file alone, so repeated calls are harmless.
        File dir = new File(Environment.getExternalStorageDirectory().getAbsoluteFile(), "TivizenRecord");
        dir.mkdirs();
        new File(dir, "rec1.ts").createNewFile();
    }

    /** The activities started from position {@code from} on begin with these. */
    private void assertChain(int from, Class<?>... classes) {
        // The size is checked first, so a short list fails with the whole list in the message
        // rather than with an index error.
        assertTrue(phone.activities.toString(), phone.activities.size() >= from + classes.length);
        for (int i = 0; i < classes.length; i++) {
            assertEquals(classes[i], phone.activities.get(from + i).getClass());
        }
    }

    /** The showing app dialog with the title of string resource {@code name}. */
    private ThemeAlertDialog dialog(String name) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof ThemeAlertDialog && d.isShowing());
        // The title, compared as resolved text, tells which dialog is up.
        assertEquals(app.getString(BNResourceManager.getString(name)), ((TextView) d.findViewById(R.id.text_title)).getText().toString());
        return (ThemeAlertDialog) d;
    }

    private View fileButton(Dialog d) {
        TextView b = (TextView) d.findViewById(R.id.btn_cancel);
        assertEquals(View.VISIBLE, b.getVisibility());
        // btn_cancel must be visible and show the caption_file text before it is clicked as the
        // File choice.
        assertEquals(app.getString(BNResourceManager.getString("caption_file")), b.getText().toString());
        return b;
    }

    private static void pick(ListView list, int pos) {
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
    }

    /** Hands the finished DeviceSelectActivity's result to PrepareWifiActivity. */
    private void answer(Activity prepare, int expectedCode) {
        Activity select = phone.top();
        assertTrue(select instanceof DeviceSelectActivity && select.isFinishing());
        assertEquals(expectedCode, shadowOf(select).getResultCode());
        // Passes the selector's own intent as the request, together with its code and result data,
        // as onActivityResult would deliver them.
        shadowOf(prepare).receiveResult(select.getIntent(), expectedCode, shadowOf(select).getResultIntent());
    }

    /** The network the app last asked WiFi to join. */
    private WifiConfiguration joined() {
        // getLastEnabledNetwork holds the id of the network last enabled; the configured network
        // with that id supplies its SSID and key.
        Pair<Integer, Boolean> last = shadowOf(wm).getLastEnabledNetwork();
        assertNotNull(last);
        for (WifiConfiguration c : wm.getConfiguredNetworks()) {
            if (c.networkId == last.first) return c;
        }
        // fail always throws; the return only completes the method.
        fail("no configuration for network " + last.first);
        return null;
    }
}
