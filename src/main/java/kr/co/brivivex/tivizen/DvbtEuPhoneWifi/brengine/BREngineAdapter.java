/*
 * Builds the semicolon-separated key=value strings the engine needs to start up, connect and scan
 * for a DVB-T receiver. The choice depends on a process-wide unit type held in static fields.
 * setUnitType and switchToFileMode change that type, so any string built earlier still describes
 * the old unit and must be rebuilt after a switch. File playback overrides the receiver in every
 * init string and empties the connect string. A connect string prefers a discovered device and
 * falls back to a fixed address on the port of the current unit type.
 */
package kr.co.brivivex.tivizen.DvbtEuPhoneWifi.brengine;

import android.net.wifi.ScanResult;

import com.valups.brengine.BREngine;

import java.util.ArrayList;
import java.util.List;

import kr.co.brivivex.baristar.util.BNLogger;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.constants.ReceiverType;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.localization.CountryChannelListInfo;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.ui.phone.PrepareWifiActivity;

public final class BREngineAdapter {
    /**
     * Picks the connection path: two Wi-Fi ports, a USB receiver, or playback from a file.
     */
    public enum UNIT_TYPE {
        DVBT_WIFI_PORT9961,
        DVBT_WIFI_PORT9981,
        DVBT_USB_GLAD_GM,
        DVBT_FILE,
    };
    public enum UNIT_MODE {
        DVBT,
    };
    /**
     * Shared static state with no synchronization; its default is the Wi-Fi unit on port 9961.
     */
    public static UNIT_TYPE unitType = UNIT_TYPE.DVBT_WIFI_PORT9961;
    public static boolean skipFirmwareCheck = false;
    /**
     * 30 * 1000 = 30000 ms, i.e. thirty seconds.
     */
    public static int wifiConnectionTimeoutMilli = 30*1000;
    public static String selectedSSID = null;
    public static List<ScanResult> scanResultList = new ArrayList<>();
    public static boolean isFoundOthers = false;
    public static final UNIT_TYPE getUnitType() { return unitType; }
    /**
     * Only the 9981 type sets skipFirmwareCheck. No type ever clears it back to false here, so the
     * flag stays true after switching away.
     */
    public static final void setUnitType(UNIT_TYPE _unitType) {
        unitType = _unitType;
        if (unitType == UNIT_TYPE.DVBT_WIFI_PORT9981)
            skipFirmwareCheck = true;
    }
    public static final UNIT_MODE getUnitMode() { return UNIT_MODE.DVBT; }
    public static final boolean isFilePlay() { return unitType == UNIT_TYPE.DVBT_FILE; }
    /**
     * After this call isFilePlay() is true, so the init strings use the "file" receiver and
     * getEnginePortString throws.
     */
    public static final void switchToFileMode() {
        BNLogger.i("BREngineAdapter", "Switch to file mode...");
        unitType = UNIT_TYPE.DVBT_FILE;
        skipFirmwareCheck = true;
    }
    
    public static final BREngine.JCFG_STANDARD getEngineStandard() {
        return BREngine.JCFG_STANDARD.DVBT;
    }
    
    public static final int getChannelListStandard() {
        return 1;
    }
    
    public static final String getStorageFilename() throws Exception{
        return "chinfo_DVBT.dat";
    }
    
    public static final String getDebugFilePath()
            throws Exception {
        return "file=/sdcard/dvbt; multi=1; ";
    }
    
    /**
     * The three branches differ only in the receiver value, and file playback replaces that value
     * in all of them. For example, SATIP_DVBT outside file mode yields "storage=file;
     * standard=dvb-t; receiver=sat-ip; ..." with a trailing "; ".
     */
    public static final String getWifiEngineInitString(ReceiverType receiverType) {
        String str;

        switch (receiverType) {
            case MERON:
                str = String.format( "storage=%s; standard=%s; receiver=%s; demuxer=%s; decoder=%s; supportrecording=%d; ",
                        "file", "dvb-t", isFilePlay() ? "file" : "siano-udp", "dvb-t", "mgffmpeg-android", 1
                );
                break;

            case SATIP_DVBS:
            case SATIP_DVBT:
                str = String.format( "storage=%s; standard=%s; receiver=%s; demuxer=%s; decoder=%s; supportrecording=%d; ",
                        "file", "dvb-t", isFilePlay() ? "file" : "sat-ip", "dvb-t", "mgffmpeg-android", 1
                );
                break;

            default:
                str = String.format( "storage=%s; standard=%s; receiver=%s; demuxer=%s; decoder=%s; supportrecording=%d; ",
                        "file", "dvb-t", isFilePlay() ? "file" : "tivizen", "dvb-t", "mgffmpeg-android", 1
                );
                break;
        }

        BNLogger.i("PrepareActivity", "Engine init string: %s", str);
        return str;
    }
    
    public static final String getEngineConnectString(int microcode_resid)
            throws Exception {
        return getEngineConnectString(null, microcode_resid);
    }
    public static final String getEngineConnectString(PrepareWifiActivity.SearchedDevice searchedDevice, int microcode_resid)
            throws Exception {
        String s;
        switch (getUnitType()) {
            case DVBT_WIFI_PORT9961:
            case DVBT_WIFI_PORT9981:
                if (searchedDevice != null) {
                    switch (searchedDevice.type) {
                        case 1:
                            return String.format("standard=dvb-t; deviceUrl=http://%s:%d/tvnb;", searchedDevice.ipAddr, searchedDevice.portNumber);
                        case 2:
                        case 3:
                            return String.format("standard=dvb-t; serverIp=%s;", searchedDevice.ipAddr);
                    }
                }

                // This fallback takes its port from the unit type: 9961 or 9981.
                s = "standard=dvb-t; deviceUrl=" + "http://" + "192.168.16.30" + ":" + getEnginePortString() + "/tvnb";
                break;

            // A microcode id of -1 means none, so the key is left out and only "standard=dvb-t; "
            // remains.
            case DVBT_USB_GLAD_GM:
                if (microcode_resid != -1)
                    s = "standard=dvb-t; microcodeResId=" + microcode_resid;
                else
                    s = "standard=dvb-t; ";

                break;

            // File playback needs no connection, so an empty string is returned.
            case DVBT_FILE:
                s = "";
                break;

            default:
                throw new Exception("Unknwon Unit Type");
        }
        return s;
    }

    /**
     * Same layout as the Wi-Fi init strings, but with the USB receiver value outside file mode.
     */
    public static final String getUsbEngineInitString() {
        return String.format( "storage=%s; standard=%s; receiver=%s; demuxer=%s; decoder=%s; supportrecording=%d; ",
                "file", "dvb-t", isFilePlay() ? "file" : "android-usb-siano", "dvb-t", "mgffmpeg-android", 1
        );
    }

    /** Returns port number string of current unit type */
    public static final String getEnginePortString() throws Exception {
        // Only the two Wi-Fi types have ports. USB and file types reach the throw.
        String s;
        switch (getUnitType()) {
            case DVBT_WIFI_PORT9961: {
                s = "9961";
                break;
            }
            case DVBT_WIFI_PORT9981: {
                s = "9981";
                break;
            }
            default:
                throw new Exception("Unknwon Unit Type");
        }
        return s;
    }

    /** Returns the channel scan command string of "SATELLITE mode" */
    public static final String getEngineScanStringSatellite(int selectedSatelliteIndex, boolean isClearStorage) throws Exception {
        // Index 2 with clearing gives
        // "standard=dvb-t;type=satellite;satIndex=2;timeout=40000;clearstorage=1". The last pair
        // has no trailing semicolon.
        StringBuffer sb = new StringBuffer();
        sb.append(String.format("standard=dvb-t;"));
        sb.append(String.format("type=satellite;"));
        sb.append(String.format("satIndex=%d;", selectedSatelliteIndex));
        sb.append(String.format("timeout=40000;"));
        sb.append(String.format("clearstorage=%d",isClearStorage ? 1 : 0));
        return sb.toString();
    }

    /** Returns the channel scan command string */
    public static final String getEngineScanString(boolean isClearStorage, int selectedCountryIndex) throws Exception {
        // Both variants come from the country channel data, chosen by whether the current unit
        // type is file playback.
        String scanParamStr = "";
        if (isFilePlay())
            scanParamStr = CountryChannelListInfo.getScanParamForFile(isClearStorage, selectedCountryIndex);
        else
            scanParamStr = CountryChannelListInfo.getScanParam(isClearStorage, selectedCountryIndex);

        return scanParamStr;
    }
}
