/*
 * Lists the kinds of WiFi receiver this app tells apart.
 */
package kr.co.brivivex.tivizen.DvbtEuPhoneWifi.constants;

/** Kind of WiFi receiver, chosen by the device type the finder reports. */
public enum ReceiverType {
    NORMAL, MERON, SATIP_DVBS, SATIP_DVBT
}
