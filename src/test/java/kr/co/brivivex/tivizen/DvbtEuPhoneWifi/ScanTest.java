/*
 * Follows the first-run path from the WiFi start through country selection into the channel scan,
 * and covers the scan menu's choice between a new scan and a stored one. start runs the app until
 * the country screen is on top, then empties the main screen's queue of for-result requests. After
 * that, each requested screen is started explicitly with next, and its result is handed back with
 * back. Scan progress moves only with looper time, advanced through Phone.idle. Checks read the
 * screens, the BREngine singleton's scan data and play state, and the app's selected country and
 * character set.
 */
package kr.co.brivivex.tivizen.DvbtEuPhoneWifi;

import static kr.co.brivivex.tivizen.DvbtEuPhoneWifi.Phone.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.*;

import com.valups.brengine.*;
import com.valups.brengine.scanlist.T1ScanDataInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

import kr.co.brivivex.baristar.util.BNResourceManager;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.brengine.BREngineAdapter;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.constants.Constants;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.localization.ChracterSetManager;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.localization.SelectCountryActivity;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.ui.AutoChannelScanFragment;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.ui.phone.ChannelScanActivity;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.ui.phone.PrepareWifiActivity;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.ui.phone.RootFragmentActivity;

/** Country selection, the channel scan and stored scans, from the WiFi start on. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /**
     * Gives each test a folder for receiver files, deleted after the test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final BREngine engine = BREngine.getInstance();
    private final AppDelegate app = (AppDelegate) RuntimeEnvironment.getApplication();
    private Phone phone;
    private RootFragmentActivity root;

    @Before
    public void setUp() {
        Constants.setPackageId(Constants.PACKAGE_ID.EU_DVBT_WIFI);
        BREngineAdapter.setUnitType(BREngineAdapter.UNIT_TYPE.DVBT_WIFI_PORT9961);
    }

    @After
    public void tearDown() {
        // Only the receiver property is cleared here; the engine's other settings are not reset by
        // this class.
        System.clearProperty("brengine.receiver");
    }

    /** WiFi start until the app asks for a country (no stored scan yet). */
    private Activity start() throws Exception {
        // A new Phone for each start, so activities from an earlier start are not mixed in.
        phone = new Phone();
        Phone.wifi("TVNB-1234", "TVNB-1234");
        phone.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, PrepareWifiActivity.class));
        Activity top = phone.run(60);
        for (Activity a : phone.activities)
            if (a instanceof RootFragmentActivity) root = (RootFragmentActivity) a;
        assertTrue(top instanceof SelectCountryActivity);
        while (shadowOf(root).getNextStartedActivityForResult() != null) ; // started by Phone.run
        return top;
    }

    private static View view(Object in, String id) {
        int i = BNResourceManager.getId(id);
        // Dispatches findViewById by type; anything that is neither an Activity nor a Dialog is
        // cast to View.
        return in instanceof Activity ? ((Activity) in).findViewById(i) : in instanceof Dialog ? ((Dialog) in).findViewById(i) : ((View) in).findViewById(i);
    }

    /** The activity the main screen asked for, started as Android would. */
    private Activity next(Class<? extends Activity> expected) {
        // Pops the request, so each request is started only once; with no request pending this
        // throws a NullPointerException.
        Intent i = shadowOf(root).getNextStartedActivityForResult().intent;
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return phone.start(i);
    }

    /** Result to the main screen; then the finished one is destroyed, as Android would. */
    private void back(Activity a, int expected) {
        assertTrue(a.isFinishing());
        assertEquals(expected, shadowOf(a).getResultCode());
        // Passes the expected code, which the line above has already confirmed is the screen's own
        // code.
        shadowOf(root).receiveResult(a.getIntent(), expected, shadowOf(a).getResultIntent());
        phone.close(a);
    }

    /** Picks a country, OK: the main screen starts the scan. */
    private ChannelScanActivity country(Activity list, String name) {
        ListView lv = (ListView) view(list, "list_view");
        int pos = 0;
        while (!name.equals(lv.getAdapter().getItem(pos))) pos++;
        // Only the position matters for the selection, so no row view is passed.
        lv.performItemClick(null, pos, pos);
        view(list, "btn_submit").performClick();
        back(list, Activity.RESULT_OK);
        // Returning OK from the country screen makes the main screen ask for the scan screen.
        return (ChannelScanActivity) next(ChannelScanActivity.class);
    }

    private static AutoChannelScanFragment fragment(ChannelScanActivity a) {
        // The scan fragment is taken to be the activity's first fragment.
        return (AutoChannelScanFragment) a.getSupportFragmentManager().getFragments().get(0);
    }

    private static void click(Dialog d, String button) {
        view(d, button).performClick();
    }

    private static String text(Object in, String id) {
        return ((TextView) view(in, id)).getText().toString();
    }

    private boolean playing() {
        T1Status st = new T1Status();
        engine.getStatus(st);
        return st.isPlaying;
    }

    private String charset() {
        return ChracterSetManager.getCharacterSetManager(app).getCharacterSet();
    }

    /** Whole scan, left with back (RESULT_OK). */
    private void fullScan(Activity list, String country) {
        ChannelScanActivity scan = country(list, country);
        // 5000 ms is enough for a whole scan here; in the first test the scan reaches 100 within
        // 5600 ms.
        idle(5000);
        scan.onBackPressed();
        back(scan, Activity.RESULT_OK);
    }

    @Test
    public void countryBackThenCountryScanNameAndPlay() throws Exception {
        Activity list = start();
        ListView lv = (ListView) view(list, "list_view");
        // Worldwide is the country checked by default.
        assertEquals("Worldwide", lv.getAdapter().getItem(lv.getCheckedItemPosition()));
        list.onBackPressed();
        back(list, Activity.RESULT_CANCELED);
        // peek reads without popping; cancelling the country screen starts no scan.
        assertNull(shadowOf(root).peekNextStartedActivityForResult());
        assertFalse(playing());

        // scan menu item, no stored scan yet: the country list again
        shadowOf(root).clickMenuItem(0);
        ChannelScanActivity scan = country(next(SelectCountryActivity.class), "Greece");
        assertEquals("GR", app.getSelectedCountryCode());
        // Choosing Greece also switches the character set.
        assertEquals("ISO-8859-7", charset());
        idle(600);
        ProgressBar bar = (ProgressBar) view(scan, "progress_bar");
        // After 600 ms the scan is part way through, with progress strictly between 1 and 100.
        assertTrue(bar.getProgress() > 1 && bar.getProgress() < 100);
        idle(5000);
        assertEquals(100, bar.getProgress());
        assertEquals("Scan complete.", text(scan, "channelScanStatus"));
        assertEquals("6 channels found", text(scan, "lbl_progress_status"));
        ListView found = (ListView) view(scan, "list_view");
        assertEquals(6, found.getAdapter().getCount());
        View row = found.getAdapter().getView(0, null, found);
        assertEquals("Radio Classic", text(row, "text_label"));
        assertEquals("Radio", text(row, "subtext_label"));
        assertEquals("TV", text(found.getAdapter().getView(1, null, found), "subtext_label"));
        T1ScanDataInfo s = engine.getScanDataList().get(0);
        assertEquals("Scan 1", s.mName);
        // The language code is stored as a fixed-length array, so the padding is trimmed before
        // comparing.
        assertEquals("GR", new String(s.mLangCode).trim());
        // Once the scan is complete, cancel is hidden and the submit button reads OK.
        assertEquals(View.GONE, view(scan, "btn_cancel").getVisibility());
        assertEquals("OK", text(scan, "btn_submit"));

        view(scan, "btn_submit").performClick();
        Dialog name = ShadowDialog.getLatestDialog();
        EditText edit = name.findViewById(android.R.id.edit);
        assertEquals("Scan 1", edit.getText().toString());
        edit.setText("");
        // An empty name disables submit, so a scan cannot be saved without a name.
        assertFalse(view(name, "btn_submit").isEnabled());
        edit.setText("Home");
        click(name, "btn_submit");
        assertEquals("Home", engine.getScanDataList().get(0).mName);
        back(scan, Activity.RESULT_OK);
        // Of the six channels found, four are TV channels, which fill the TV tab, and the first
        // one plays.
        assertEquals(4, ((ListView) view(root, "list_view")).getAdapter().getCount());
        assertTrue(playing());
        assertEquals("TV One", text(root, "overlay_channel_name"));
    }

    @Test
    public void cancelRollsBackAndStopKeepsWhatWasFound() throws Exception {
        Activity list = start();
        // The character set is remembered so the rollback can be checked against it.
        String cs = charset();
        ChannelScanActivity scan = country(list, "Germany");
        AutoChannelScanFragment f = fragment(scan);
        // Polls up to 99 times at 50 ms, about 5 s, until the first channel is found.
        for (int i = 0; f.found == 0 && i < 99; i++) idle(50);
        // cancel, then "no": the scan goes on
        view(scan, "btn_cancel").performClick();
        // Read while the confirmation dialog is open; answering no must let the count grow again.
        int found = f.found;
        click(ShadowDialog.getLatestDialog(), "btn_cancel");
        idle(1000);
        assertTrue(f.found > found);
        // cancel, "yes": rolled back, country and character set as before
        view(scan, "btn_cancel").performClick();
        click(ShadowDialog.getLatestDialog(), "btn_submit");
        idle(100);
        back(scan, Activity.RESULT_CANCELED);
        // A rollback leaves no scan data, an empty country and the old character set.
        assertEquals(0, engine.getNumOfScanData());
        assertEquals("", app.getSelectedCountryCode());
        assertEquals(cs, charset());
        assertFalse(playing());

        shadowOf(root).clickMenuItem(0);
        scan = country(next(SelectCountryActivity.class), "Germany");
        f = fragment(scan);
        for (int i = 0; f.found == 0 && i < 99; i++) idle(50);
        view(scan, "btn_submit").performClick();
        // Submit during a scan asks whether to stop it; confirming keeps what has been found so
        // far.
        assertTrue(text(ShadowDialog.getLatestDialog(), "text_message").startsWith("Stop the scan?"));
        click(ShadowDialog.getLatestDialog(), "btn_submit");
        idle(100);
        Dialog name = ShadowDialog.getLatestDialog();
        assertEquals("Scan 1", ((EditText) name.findViewById(android.R.id.edit)).getText().toString());
        click(name, "btn_submit");
        back(scan, Activity.RESULT_OK);
        assertEquals(1, engine.getNumOfScanData());
        // The engine holds exactly the channels the fragment counted, fewer than the six of a full
        // scan.
        assertEquals(f.found, engine.getNumOfScanChannel());
        assertTrue(f.found < 6);
        assertEquals("DE", app.getSelectedCountryCode());
        assertEquals("Radio Classic", app.getEntireChannelList().get(0).getName());
    }

    /** The scan screen built again (the phone turned): cancel still ends the scan and restores the country. */
    @Test
    public void recreatedScanScreenCancels() throws Exception {
        ChannelScanActivity scan = country(start(), "Germany");
        idle(300);
        // The old reference belongs to a destroyed activity, so the new instance is used from here
        // on.
        scan = (ChannelScanActivity) phone.recreate(scan);
        view(scan, "btn_cancel").performClick();
        click(ShadowDialog.getLatestDialog(), "btn_submit");
        idle(100);
        back(scan, Activity.RESULT_CANCELED);
        assertEquals("", app.getSelectedCountryCode());
    }

    @Test
    public void noResultAsksToScanAgain() throws Exception {
        // A receiver with a device and no services, so the scan never finds a channel.
        File r = tmp.newFile(); // no services
        Files.writeString(r.toPath(), "device.1=TVNB-1234,1,127.0.0.1,9961\nplatform=308\nfirmware=1.0.0\n");
        System.setProperty("brengine.receiver", r.getPath());
        ChannelScanActivity scan = country(start(), "United Kingdom");
        AutoChannelScanFragment f = fragment(scan);
        idle(300);
        // stop with nothing found yet: scan again? "no" goes on
        view(scan, "btn_submit").performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("No channels were found. Scan again?", text(d, "text_message"));
        click(d, "btn_cancel");
        idle(5000);
        assertEquals(100, ((ProgressBar) view(scan, "progress_bar")).getProgress());
        // finished with nothing: scan again from the start
        d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        click(d, "btn_submit");
        assertFalse(d.isShowing());
        // Scanning again restarts the progress bar at 1.
        assertEquals(1, ((ProgressBar) view(scan, "progress_bar")).getProgress());
        idle(5000);
        assertTrue(d.isShowing());
        assertEquals(0, f.found);
        click(d, "btn_cancel");
        // Declining leaves with CANCELED, and everything is rolled back as in a cancel.
        back(scan, Activity.RESULT_CANCELED);
        assertEquals(0, engine.getNumOfScanData());
        assertEquals("", app.getSelectedCountryCode());
    }

    @Test
    public void storedScanIsSelectedWithItsCountry() throws Exception {
        fullScan(start(), "Greece");
        // the scan menu item now asks: new scan or an earlier one
        shadowOf(root).clickMenuItem(0);
        // With a stored scan, the scan item first asks whether to run a new scan or use a stored
        // one; submit picks a new scan.
        Dialog d = ShadowDialog.getLatestDialog();
        click(d, "btn_submit");
        fullScan(next(SelectCountryActivity.class), "United Kingdom");
        assertEquals(2, engine.getNumOfScanData());
        // The UK scan finds 5 channels, so the list now holds only that scan's channels.
        assertEquals(5, app.getEntireChannelList().size());
        assertEquals("ISO-8859-1", charset());

        shadowOf(root).clickMenuItem(0);
        d = ShadowDialog.getLatestDialog();
        ((RadioGroup) view(d, "group")).check(android.R.id.button2);
        ListView lv = d.findViewById(android.R.id.list);
        assertEquals(2, lv.getAdapter().getCount());
        // The newest scan is listed first, so row 1 is the Greek scan.
        assertEquals("Scan 2", ((T1ScanDataInfo) lv.getAdapter().getItem(0)).mName);
        assertFalse(view(d, "btn_submit").isEnabled());
        lv.performItemClick(null, 1, 1);
        assertTrue(view(d, "btn_submit").isEnabled());
        // The engine is stopped first, so playing() afterwards shows that applying the stored scan
        // restarted playback.
        engine.stop();
        click(d, "btn_submit");
        assertNull(shadowOf(root).peekNextStartedActivityForResult());
        // The chosen scan moves to the front of the engine's list, and its country, character set
        // and six channels come back.
        assertEquals("Scan 1", engine.getScanDataList().get(0).mName);
        assertEquals("GR", app.getSelectedCountryCode());
        assertEquals("ISO-8859-7", charset());
        assertEquals(6, app.getEntireChannelList().size());
        assertEquals(4, ((ListView) view(root, "list_view")).getAdapter().getCount());
        assertTrue(playing());
    }
}
