/*
 * Checks the engine configuration strings that BREngineAdapter builds: init strings per receiver
 * type, connect and port strings per unit type and searched device, and scan strings. Static state
 * carries over between calls, because setUnitType and switchToFileMode change later results and
 * the skipFirmwareCheck flag. Each test therefore begins by assigning the unit type field directly
 * and clearing that flag.
 */
package kr.co.brivivex.tivizen.DvbtEuPhoneWifi.brengine;

import static kr.co.brivivex.tivizen.DvbtEuPhoneWifi.brengine.BREngineAdapter.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.constants.ReceiverType;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.ui.phone.PrepareWifiActivity;

/** The engine strings per receiver, unit type, device and file mode. */
@RunWith(RobolectricTestRunner.class)
public class BREngineAdapterTest {
    @Before
    public void setUp() {
        unitType = UNIT_TYPE.DVBT_WIFI_PORT9961;
        skipFirmwareCheck = false;
    }

    /**
     * Pulls out the receiver value, e.g. "...; receiver=tivizen; demuxer=..." gives "tivizen"; a
     * string without "receiver=" comes back whole, so a missing field fails the comparison.
     */
    private static String receiver(String init) {
        return init.replaceAll(".*receiver=([^;]*);.*", "$1");
    }

    @Test
    public void initStringsPerReceiverAndFileMode() {
        assertEquals("storage=file; standard=dvb-t; receiver=tivizen; demuxer=dvb-t; decoder=mgffmpeg-android; supportrecording=1; ",
                getWifiEngineInitString(ReceiverType.NORMAL));
        assertEquals("siano-udp", receiver(getWifiEngineInitString(ReceiverType.MERON)));
        assertEquals("sat-ip", receiver(getWifiEngineInitString(ReceiverType.SATIP_DVBT)));
        assertEquals("android-usb-siano", receiver(getUsbEngineInitString()));
        // File mode replaces the receiver for every type, USB included, and turns the firmware
        // skip on.
        switchToFileMode();
        assertTrue(isFilePlay() && skipFirmwareCheck);
        for (ReceiverType t : ReceiverType.values())
            assertEquals("file", receiver(getWifiEngineInitString(t)));
        assertEquals("file", receiver(getUsbEngineInitString()));
    }

    @Test
    public void connectAndPortStringsPerUnitTypeAndDevice() throws Exception {
        // Built but not created; it is needed only to construct the inner class SearchedDevice.
        PrepareWifiActivity a = Robolectric.buildActivity(PrepareWifiActivity.class).get();
        assertEquals("standard=dvb-t; deviceUrl=http://127.0.0.1:9961/tvnb;",
                getEngineConnectString(a.new SearchedDevice("TVNB-1", 1, "127.0.0.1", 9961), -1));
        assertEquals("standard=dvb-t; serverIp=127.0.0.1;",
                getEngineConnectString(a.new SearchedDevice("TVNB-2", 3, "127.0.0.1", 9961), -1));
        // An unknown type 7 with port 1 gives the same string as no device, with the unit type's
        // port 9961 in place of 1.
        String fallback = getEngineConnectString(a.new SearchedDevice("X", 7, "127.0.0.1", 1), -1);
        assertEquals(fallback, getEngineConnectString(-1));
        assertTrue(fallback, fallback.matches("standard=dvb-t; deviceUrl=http://[\\d.]+:9961/tvnb"));
        assertEquals("9961", getEnginePortString());

        setUnitType(UNIT_TYPE.DVBT_WIFI_PORT9981);
        assertTrue(skipFirmwareCheck);
        assertEquals("9981", getEnginePortString());
        assertTrue(getEngineConnectString(-1).endsWith(":9981/tvnb"));
        // Switching back keeps the flag set, which is why setUp clears it by hand.
        setUnitType(UNIT_TYPE.DVBT_WIFI_PORT9961);
        assertTrue("stays on", skipFirmwareCheck);

        setUnitType(UNIT_TYPE.DVBT_USB_GLAD_GM);
        // The USB connect string carries the microcode resource id when one is given; with -1,
        // nothing follows the standard.
        assertEquals("standard=dvb-t; microcodeResId=42", getEngineConnectString(42));
        assertEquals("standard=dvb-t; ", getEngineConnectString(-1));
        try {
            getEnginePortString();
            fail("USB has no port");
        } catch (Exception expected) {
        }
        switchToFileMode();
        // In file mode the connect string is empty, whatever device or id is passed.
        assertEquals("", getEngineConnectString(a.new SearchedDevice("TVNB-1", 1, "127.0.0.1", 9961), 42));
    }

    @Test
    public void scanStringsFollowFileMode() throws Exception {
        // The boolean chooses clearstorage=1 or 0; file mode replaces the terrestrial type with
        // type=file.
        assertTrue(getEngineScanString(true, 2).matches("standard=dvb-t;type=terrestrial;bandwidth=\\d+;freq=[\\d,]+;clearstorage=1"));
        assertTrue(getEngineScanString(false, 2).endsWith(";clearstorage=0"));
        switchToFileMode();
        assertTrue(getEngineScanString(true, 2).startsWith("standard=dvb-t;type=file;"));
    }
}
