/*
 * Drives the app under Robolectric from a WiFi start to its main screen and checks playback by
 * tab, the options and action-bar menus, the edit modes, fullscreen, exit and device power-off.
 * Each test builds the app through Phone, which runs the main looper and starts whatever the app
 * asks for. Results from finished screens are handed back to the RootFragmentActivity by hand, and
 * then those screens are closed. The BREngine singleton and the "brengine.receiver" property
 * outlive a test, so reset and restore put them back on both sides. Most tests begin with
 * mainWithChannels, after which the TV tab lists four channels and the radio tab lists two.
 */
package kr.co.brivivex.tivizen.DvbtEuPhoneWifi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import com.valups.brengine.BREngine;
import com.valups.brengine.T1Status;

import kr.co.brivivex.baristar.util.BNResourceManager;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.brengine.BREngineAdapter;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.constants.Constants;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.finish_activity.ActivityToFinishListManager;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.ui.MoviePlayerFragment;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.ui.phone.PrepareWifiActivity;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.ui.phone.RootFragmentActivity;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.ui.phone.SettingsActivity;

/** The main screen, reached by a WiFi start and a first scan. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Each test gets its own folder for receiver files, and JUnit deletes it after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * JUnit builds a new test instance for every test, so each test starts with a new Phone and an
     * empty activity list.
     */
    private final Phone phone = new Phone();
    private final BREngine engine = BREngine.getInstance();
    /**
     * Set by run() to the last RootFragmentActivity that is not finishing; it stays null until
     * startApp has run.
     */
    private RootFragmentActivity root;
    private AppDelegate app;

    @Before
    public void reset() {
        // These static settings stay from one test to the next, so every test sets the WiFi
        // package and unit type again before the app starts.
        ActivityToFinishListManager.CentralizedActivityFinish(0);
        Constants.setPackageId(Constants.PACKAGE_ID.EU_DVBT_WIFI);
        BREngineAdapter.setUnitType(BREngineAdapter.UNIT_TYPE.DVBT_WIFI_PORT9961);
        // restore() runs before the test as well as after it, so the engine starts from zeros
        // whatever ran earlier in the same JVM.
        restore();
        // The cast is needed because the tests call AppDelegate's own methods, such as
        // getChannelList and isEditMode.
        app = (AppDelegate) RuntimeEnvironment.getApplication();
    }

    /** The engine singleton keeps its settings from one test to the next. */
    @After
    public void restore() {
        // Without this, a receiver file written by one test would still be read by the next test.
        System.clearProperty("brengine.receiver");
        engine.setAutoShutdownTime(0);
        engine.setUsbMode(0);
        engine.setPreferMultiSoundLang(0);
    }

    private static int id(String name) {
        return BNResourceManager.getId(name);
    }

    /**
     * The resource is looked up by its name, and its text is returned in the app's current
     * configuration.
     */
    private String str(String name) {
        return app.getString(BNResourceManager.getString(name));
    }

    /** The shipped receiver with the given keys changed. */
    private void receiver(String keys) throws Exception {
        // newFile makes a new, uniquely named empty file under tmp.
        File f = tmp.newFile();
        // The stub's whole content comes first, then a newline, then the given keys, so the stub's
        // last line cannot run into them.
        Files.write(f.toPath(), (new String(Files.readAllBytes(Paths.get("stubs/receiver.properties"))) + "\n" + keys + "\n").getBytes());
        // The engine is pointed at the new file through this property, and restore() clears it
        // again.
        System.setProperty("brengine.receiver", f.getPath());
    }

    private File recording() throws Exception {
        // The file tab is expected to list this file as its first item, so it must exist before
        // the app starts.
        File dir = new File(Environment.getExternalStorageDirectory(), "TivizenRecord");
        // mkdirs returns false when the folder already exists; the result is ignored because only
        // the folder's presence matters.
        dir.mkdirs();
        File f = new File(dir, "rec1.ts");
        Files.write(f.toPath(), new byte[] { 0x47 });
        return f;
    }

    private Activity startApp() throws Exception {
        // The phone is joined to the one network in range.
        Phone.wifi("TVNB-1234", "TVNB-1234");
        // The app is launched as from the launcher, and run() then follows every screen it starts.
        phone.start(new Intent(Intent.ACTION_MAIN).setClass(app, PrepareWifiActivity.class));
        return run();
    }

    /** Runs the app until it is quiet; finished screens are closed. */
    private Activity run() throws Exception {
        // Runs for up to 60 s of looper time and returns the activity on top once the app is
        // quiet.
        Activity last = phone.run(60);
        // Finished roots stay in phone.activities, so the isFinishing check makes sure the root
        // picked after a restart is the new one.
        for (Activity a : phone.activities) {
            if (!a.isFinishing() && a instanceof RootFragmentActivity)
                root = (RootFragmentActivity) a;
        }
        return last;
    }

    /** The app is closed and started again. */
    private void restart() throws Exception {
        // The root is finished first so that close drives it through pause, stop and destroy, as
        // happens when the app is left.
        root.finish();
        phone.close(root);
        // The log is cleared so that the EPG count taken after a restart only sees the second
        // start.
        ShadowLog.clear();
        startApp();
    }

    /** A finished screen's result goes back to the main screen, then the screen is closed. */
    private void back(Activity from) {
        // receiveResult matches from's starting intent to the request that root made, then calls
        // root's onActivityResult with from's result code and data.
        shadowOf(root).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        // The screen is closed after the result is delivered, in the same order Android uses.
        phone.close(from);
    }

    /** First start: the country list answered, the scan run to its end and returned. */
    private void mainWithChannels() throws Exception {
        // On a first start, with no stored scan, the country screen is on top.
        Activity country = startApp();
        // Submits whichever country is checked by default.
        country.findViewById(id("btn_submit")).performClick();
        back(country);
        // After the result, the root asks for the scan screen; run starts it and lets the scan
        // reach its end.
        Activity scan = phone.run(60);
        // Back from a finished scan leaves it with RESULT_OK, which makes the root load and play
        // the channels.
        scan.onBackPressed();
        back(scan);
    }

    private ListView list() {
        return root.findViewById(id("list_view"));
    }

    private void tap(int row) {
        ListView l = list();
        // A fresh row view from the adapter stands in for the on-screen child; the id is passed as
        // the position.
        l.performItemClick(l.getAdapter().getView(row, null, l), row, row);
    }

    private String playingName() {
        return ((TextView) root.findViewById(id("overlay_channel_name"))).getText().toString();
    }

    private boolean playing() {
        T1Status st = new T1Status();
        // getStatus fills the given struct, and only its isPlaying flag is read.
        engine.getStatus(st);
        return st.isPlaying;
    }

    private void click(String view) {
        root.findViewById(id(view)).performClick();
        // Idling after the click runs the work the click posted, so a list or overlay read next
        // shows the new state.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The options menu as the window builds it. */
    private Menu menu() {
        // The PopupMenu is never shown; it only supplies an empty Menu tied to root, so the anchor
        // can be null.
        Menu m = new PopupMenu(root, null).getMenu();
        // Create, then prepare, as the window does, so the visibility, enabled and checked states
        // are set; callers must build the menu again to see later changes.
        root.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
        root.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m);
        return m;
    }

    private void select(Menu m, int itemId) {
        // findItem returns null for an id the menu does not hold, and that null would be passed
        // on.
        MenuItem item = m.findItem(itemId);
        root.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
    }

    private Dialog dialog(String title) {
        Dialog d = ShadowDialog.getLatestDialog();
        // The title is checked so that a test fails when a different dialog is the latest one.
        assertEquals(str(title), ((TextView) d.findViewById(id("text_title"))).getText().toString());
        return d;
    }

    @Test
    public void job3_channelsPlayByTabAndCurrentOneReturnsOnNextStart() throws Exception {
        // The recording is written before the app starts so that the file tab finds it.
        File rec = recording();
        mainWithChannels();
        // After the first scan, the TV tab is shown and its first channel plays.
        assertEquals(4, list().getCount()); // TV channels
        assertEquals("TV One", playingName());
        assertTrue(playing());

        click("txt_radio");
        assertEquals(2, list().getCount());
        // Row 1 of the two radio rows; the tap switches playback to it.
        tap(1);
        assertEquals(app.getChannelList(2).get(1).getName(), playingName());
        assertTrue(playing());

        click("txt_file");
        assertEquals(rec, list().getAdapter().getItem(0));

        // next start: EPG asked for every channel, the radio channel plays again
        restart();
        // Counts the BREngine log lines that begin "EPG requested"; 4 TV plus 2 radio channels
        // gives the expected 6.
        int epg = 0;
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("BREngine"))
            epg += l.msg.startsWith("EPG requested") ? 1 : 0;
        assertEquals(6, epg);
        // On the next start the radio tab is shown again, with the channel tapped before playing.
        assertEquals(2, list().getCount());
        assertEquals(app.getChannelList(2).get(1).getName(), playingName());
        assertTrue(playing());
    }

    @Test
    public void job3_recordedFilesOnlyListsAndPlaysFiles() throws Exception {
        // With in.use=true in the receiver file, the start shows a device-in-use dialog instead of
        // the channels.
        receiver("in.use=true");
        File rec = recording();
        startApp();
        // the device is in use; the dialog's File button goes on with the recordings
        ShadowDialog.getLatestDialog().findViewById(id("btn_cancel")).performClick();
        run();
        // Only the file tab remains, with its one recording.
        assertEquals(View.GONE, root.findViewById(id("txt_tv")).getVisibility());
        assertEquals(View.GONE, root.findViewById(id("txt_radio")).getVisibility());
        assertEquals(1, list().getCount());
        tap(0);
        assertEquals(rec.getName(), playingName());
        assertTrue(playing());
    }

    @Test
    public void job8_optionsMenuScanSettingsAndEdit() throws Exception {
        File rec = recording();
        mainWithChannels();
        Menu m = menu();
        // Items 0, 1 and 2 are looked up by number: the scan item, Settings, and the tab's edit
        // item.
        assertEquals(str("uid_caption_channels"), m.findItem(0).getTitle().toString());
        select(m, 0);
        // The scan item shows the choice between a stored scan and a new one; dismissing it starts
        // nothing.
        dialog("caption_channel_scan").dismiss(); // stored scan or a new one
        select(m, 1);
        // getNextStartedActivity pops the Settings intent, and no run follows, so Settings is
        // never built here.
        assertEquals(SettingsActivity.class.getName(), shadowOf(root).getNextStartedActivity().getComponent().getClassName());

        assertEquals(str("caption_show_hide"), m.findItem(2).getTitle().toString());
        select(m, 2);
        // A newly built menu is needed, because the edit item is disabled only while edit mode is
        // on.
        assertFalse(menu().findItem(2).isEnabled());
        tap(0); // hides TV One, which plays
        root.onBackPressed(); // back leaves the edit mode
        assertFalse(app.isEditMode());
        // Hiding the playing TV One takes list 1 from 4 channels to 3.
        assertEquals(3, app.getChannelList(1).size());
        assertEquals(3, list().getCount());
        assertEquals("TV Two", playingName()); // the first shown channel plays instead

        click("txt_file");
        m = menu();
        assertEquals(str("caption_delete_files"), m.findItem(2).getTitle().toString());
        select(m, 2);
        // Marks the only recording, and the complete button then deletes it and leaves edit mode.
        tap(0);
        click("file_edit_complete_text");
        assertFalse(rec.exists());
        assertEquals(0, list().getCount());
        assertFalse(app.isEditMode());
    }

    @Test
    @Config(qualifiers = "large")
    public void job9_actionBarItemsAndCheckMarks() throws Exception {
        mainWithChannels();
        Menu m = menu();
        // With the stub's own platform, power off is hidden; the next test changes the platform
        // and it shows.
        assertFalse(m.findItem(id("menuitem_power_off")).isVisible());
        assertTrue(m.findItem(id("menuitem_home_network_mode")).isVisible());
        select(m, id("menuitem_auto_sleep_30"));
        assertEquals(30, engine.getAutoShutdownTime());
        select(m, id("menuitem_background_playback"));
        assertTrue(app.getBackgroundPlayMode());
        select(m, id("menuitem_main_usb_mode"));
        // Each selection changes the engine directly, and restore() sets these values back to 0
        // after the test.
        assertEquals(1, engine.getUsbMode());
        // The menu is built again so that the check marks reflect the three selections above.
        m = menu();
        assertTrue(m.findItem(id("menuitem_auto_sleep_30")).isChecked());
        assertTrue(m.findItem(id("menuitem_background_playback")).isChecked());
        assertTrue(m.findItem(id("menuitem_main_usb_mode")).isChecked());
        select(m, id("menuitem_scan"));
        dialog("caption_channel_scan").dismiss();

        select(m, id("menuitem_about"));
        assertEquals(app.getAppVersionName(), ((TextView) dialog("caption_about").findViewById(id("appVersionValue"))).getText().toString());

        select(m, id("menuitem_channel_edit"));
        assertTrue(app.isEditMode());
        // While edit mode is on, the scan item is disabled.
        assertFalse(menu().findItem(id("menuitem_scan")).isEnabled());
        click("channel_edit_ok_text");
        click("txt_file");
        m = menu();
        // On the file tab the channel edit item is absent, so findItem returns null.
        assertNull(m.findItem(id("menuitem_channel_edit")));
        select(m, id("menuitem_file_edit"));
        assertTrue(app.isEditMode());
        click("channel_edit_ok_text");

        // fullscreen player; back leaves it
        click("overlayScreenBtn");
        // In fullscreen, content_view is gone, and one back brings it back.
        assertEquals(View.GONE, root.findViewById(id("content_view")).getVisibility());
        root.onBackPressed();
        assertEquals(View.VISIBLE, root.findViewById(id("content_view")).getVisibility());
    }

    @Test
    @Config(qualifiers = "large")
    public void job9_iplugPowersOffFromTheActionBar() throws Exception {
        // platform=310 in the receiver file hides auto sleep and USB mode, and shows power off.
        receiver("platform=310");
        mainWithChannels();
        Menu m = menu();
        assertFalse(m.findItem(id("menuitem_auto_sleep")).isVisible());
        assertFalse(m.findItem(id("menuitem_main_usb_mode")).isVisible());
        select(m, id("menuitem_power_off"));
        dialog("caption_acc_poweroff").findViewById(id("btn_submit")).performClick();
        // Confirming finishes the root at once; the idle then runs the posted work, after which
        // the app reports the device as not connected.
        assertTrue(root.isFinishing());
        idle();
        assertTrue(app.isDeviceNotconnect()); // the box went off
    }

    @Test
    public void job11_backLeavesFullscreenThenExitStopsService() throws Exception {
        mainWithChannels();
        // With auto rotate off, fullscreen is expected to ask for sensor landscape, and leaving it
        // to ask for portrait.
        app.setAutoRotate(false);
        click("overlayScreenBtn"); // fullscreen player
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, root.getRequestedOrientation());
        root.onBackPressed();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, root.getRequestedOrientation());
        assertFalse(root.isFullscreen());
        // The second back, no longer in fullscreen, asks whether to exit.
        root.onBackPressed();
        dialog("caption_exit_app").findViewById(id("btn_submit")).performClick();
        // getNextStoppedService pops the intent of the last service the app stopped.
        assertEquals(BackgroundPlayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(root.isFinishing());
    }

    @Test
    @Config(qualifiers = "large")
    public void job12_audioLanguageSizeAndScreenModeRestoredOnNextStart() throws Exception {
        // Packs the three letters into one int, one byte each: 0x65 << 16 | 0x6E << 8 | 0x67 =
        // 0x656E67 = 6647399.
        final int eng = ('e' << 16) | ('n' << 8) | 'g';
        mainWithChannels(); // TV One: deu, eng
        Menu m = menu();
        // The parent item is selected first, as when a user opens its submenu, before the
        // languages are read.
        select(m, id("menuitem_multiaudio"));
        SubMenu langs = m.findItem(id("menuitem_multiaudio")).getSubMenu();
        assertEquals(2, langs.size());
        // TV One has deu and eng; the first language is checked at the start.
        assertTrue(langs.getItem(0).isChecked());
        assertEquals("English", langs.getItem(1).getTitle().toString());
        root.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, langs.getItem(1));
        assertEquals(eng, engine.getMultiSoundLang());
        // Selected once, the size mode is expected to be SCREEN_FILL after the restart.
        select(m, id("menuitem_sizemode"));
        select(m, id("menuitem_screenmode_landscape"));

        // The preference is cleared, so the language found after the restart must come from the
        // app's own saved state.
        engine.setPreferMultiSoundLang(0); // a new process: the engine holds no preference
        restart();
        assertEquals(eng, engine.getMultiSoundLang());
        assertEquals(MoviePlayerFragment.SIZE_MODE.SCREEN_FILL, root.getMoviePlayerFragment().getSizeMode());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, root.getRequestedOrientation());
        assertTrue(menu().findItem(id("menuitem_screenmode_landscape")).isChecked());
    }

    @Test
    public void job13_detachedDeviceIsReportedAndAppCloses() throws Exception {
        mainWithChannels();
        // Simulates the box switching itself off while the main screen plays.
        engine.setRemotePowerOff(); // the box switches off
        idle();
        assertTrue(app.isDeviceNotconnect());
        dialog("caption_cannot_find_acc").findViewById(id("btn_submit")).performClick();
        assertTrue(root.isFinishing());
    }

    /** iplug on a phone: Settings' power-off closes Settings; the message shows on the main screen and closes the app. */
    @Test
    public void job13_powerOffFromSettingsIsReportedOnTheMainScreen() throws Exception {
        // Same iplug platform as the action-bar power-off test, but at phone size, where power off
        // is found in Settings.
        receiver("platform=310");
        mainWithChannels();
        // Item 1 is Settings; its intent stays queued, so run() starts it.
        select(menu(), 1);
        Activity settings = run();
        ListView items = settings.findViewById(id("list_view"));
        // Row 2 is power off, going by the row order noted in the trailing comment.
        items.performItemClick(items.getAdapter().getView(2, null, items), 2, 2); // rotate, background, power off, about
        idle();
        dialog("caption_acc_poweroff").findViewById(id("btn_submit")).performClick();
        assertTrue(settings.isFinishing());
        idle();
        Dialog off = dialog("caption_cannot_find_acc");
        // The dialog's base context is root, so the message sits on the main screen and not on the
        // finished Settings screen.
        assertSame(root, ((ContextWrapper) off.getContext()).getBaseContext());
        // Settings is closed only after the message is already showing on the root.
        phone.close(settings);
        off.findViewById(id("btn_submit")).performClick();
        assertTrue(root.isFinishing());
    }
}
