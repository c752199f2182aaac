/*
 * Starts PrepareUsbActivity with a USB attach intent while the system property brengine.receiver
 * points at a temporary file that describes the receiver. The Phone helper then runs the app, and
 * the test checks the activities, dialogs and engine state that follow. The lines in that file
 * (device entries, platform, in.use) choose between a normal connect, the device-in-use case and
 * the no-device case. A USB start switches the package id and the engine unit type to their USB
 * variants, so tearDown restores the WiFi defaults and clears the property.
 */
package kr.co.brivivex.tivizen.DvbtEuPhoneWifi;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.view.View;
import android.widget.*;

import com.valups.brengine.BREngine;

import java.io.File;
import java.nio.file.Files;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

import kr.co.brivivex.baristar.util.BNResourceManager;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.brengine.BREngineAdapter;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.constants.Constants;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.localization.SelectCountryActivity;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.ui.phone.PrepareUsbActivity;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.ui.phone.RootFragmentActivity;

/** The start by a USB attach. */
@RunWith(RobolectricTestRunner.class)
public class UsbStartTest {
    /**
     * One device entry plus platform 308, which the connect test later reads back from the engine.
     */
    private static final String DEVICE = "device.1=USB-1,1,127.0.0.1,9961\nplatform=308\n";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final AppDelegate app = (AppDelegate) RuntimeEnvironment.getApplication();
    private Phone phone;

    @After
    public void tearDown() {
        System.clearProperty("brengine.receiver");
        Constants.setPackageId(Constants.PACKAGE_ID.EU_DVBT_WIFI);
        BREngineAdapter.setUnitType(BREngineAdapter.UNIT_TYPE.DVBT_WIFI_PORT9961);
    }

    /** The box (receiver file) is plugged in; the app runs until quiet. */
    private Activity attach(String receiver) throws Exception {
        // Every call writes a new file and builds a new Phone, so an earlier start's activities
        // stay in the previous Phone's list.
        File f = tmp.newFile();
        Files.writeString(f.toPath(), receiver);
        System.setProperty("brengine.receiver", f.getPath());
        phone = new Phone();
        Activity a = phone.start(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).setClass(app, PrepareUsbActivity.class));
        phone.run(20);
        return a;
    }

    private static View view(Dialog d, String id) {
        return d.findViewById(BNResourceManager.getId(id));
    }

    @Test
    public void connectsAndHandsOffToMainScreen() throws Exception {
        Activity usb = attach(DEVICE);
        assertEquals(Constants.PACKAGE_ID.EU_DVBT_USB, Constants.getPackageId());
        assertEquals(BREngineAdapter.UNIT_TYPE.DVBT_USB_GLAD_GM, BREngineAdapter.getUnitType());
        assertTrue(usb.isFinishing());
        assertEquals(308, BREngine.getInstance().getPlatformId());
        // Index 0 is the USB splash; index 1 is the activity it hands off to.
        assertTrue(phone.activities.get(1) instanceof RootFragmentActivity);
        // no stored scan yet: the main screen asks for a country
        assertTrue(phone.top() instanceof SelectCountryActivity);
    }

    @Test
    public void connectFailOffersRecordedFiles() throws Exception {
        // device in use: only logged, the splash stays; a detach after it shows nothing either
        Activity usb = attach(DEVICE + "in.use=true\n");
        // Fires the engine's remote power-off after the in-use case; no dialog may follow, and the
        // splash must stay open with nothing else started.
        BREngine.getInstance().setRemotePowerOff();
        phone.run(5);
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(usb.isFinishing());
        assertEquals(1, phone.activities.size());

        // no device: "cannot find", OK closes; no recordings, so no "File" button
        usb = attach("platform=308\n");
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Cannot find the receiver", ((TextView) view(d, "text_title")).getText().toString());
        // btn_cancel carries the File action and stays hidden while no recording exists.
        assertEquals(View.GONE, view(d, "btn_cancel").getVisibility());
        view(d, "btn_submit").performClick();
        assertTrue(usb.isFinishing());

        // with a recording in the record folder: "File" goes on with the recorded files only
        File dir = new File(Environment.getExternalStorageDirectory(), "TivizentRecord");
        assertTrue(dir.mkdirs());
        // A single non-empty file in the record folder is enough for the File button to appear.
        Files.write(new File(dir, "rec1.ts").toPath(), new byte[188]);
        usb = attach("platform=308\n");
        d = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, view(d, "btn_cancel").getVisibility());
        assertEquals("File", ((TextView) view(d, "btn_cancel")).getText().toString());
        view(d, "btn_cancel").performClick();
        // run returns an activity; here it is the main screen opened by the File choice.
        Activity root = phone.run(10);
        assertTrue(usb.isFinishing());
        assertTrue(root instanceof RootFragmentActivity);
        assertTrue(app.isRecodedFileOnly());
        // The selected tab is 3, and the list has exactly one row, matching the single file
        // written above.
        assertEquals(3, app.getSelectedTabType());
        assertEquals(1, ((ListView) root.findViewById(BNResourceManager.getId("list_view"))).getAdapter().getCount());
    }
}
