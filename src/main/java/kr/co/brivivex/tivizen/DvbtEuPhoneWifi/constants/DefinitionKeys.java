/*
 * Collects the string names used as keys for stored settings and messages. Lookups match on the
 * string value, not the field name. Several values end in "_KEY" even though their field names do
 * not, so renaming a field is harmless, but changing a value breaks access to anything stored
 * under the old name.
 */
package kr.co.brivivex.tivizen.DvbtEuPhoneWifi.constants;

public final class DefinitionKeys {

	public final static String TVNB_DEVICE_SSID					= "TVNB_DEVICE_SSID";
	public final static String TVNB_DEVICE_PASSWORD				= "TVNB_DEVICE_PASSWORD";
	/**
	 * The trailing comments note the expected value type for each key.
	 */
	public final static String TVNB_CHANNEL_MODE 				= "TVNB_CHANNEL_MODE_KEY"; // boolean (false: TV, true: RADIO)
	public final static String TVNB_CURRENT_CHANNEL_INDEX 		= "TVNB_CURRENT_CHANNEL_INDEX_KEY"; // int
	public final static String TVNB_ENABLE_CAPTION 				= "TVNB_ENABLE_CAPTION_KEY"; // boolean (false: DISABLED, true: ENABLED)
	public final static String TVNB_MULTIPLE_AUDIO_MODE 		= "TVNB_MULTIPLE_AUDIO_MODE_KEY"; // int
	public final static String TVNB_MANUAL_CHANNEL_AREA_LEVEL1_NAME 	= "TVNB_MANUAL_CHANNEL_AREA_LEVEL1_NAME_KEY"; // string
	public final static String TVNB_MANUAL_CHANNEL_AREA_LEVEL2_NAME 	= "TVNB_MANUAL_CHANNEL_AREA_LEVEL2_NAME_KEY"; // string
	public final static String TVNB_MANUAL_CHANNEL_AREA_LEVEL3_NAME 	= "TVNB_MANUAL_CHANNEL_AREA_LEVEL3_NAME_KEY"; // string
	public final static String TVNB_CURRENT_FILE_INDEX			= "TVNB_CURRENT_FILE_INDEX";
	public final static String BACKGROUND_PLAY_MODE 			= "BACKGROUND_PLAY_MODE";
	public final static String SELECTED_PLAY_CHANNEL 			= "SELECTED_PLAY_CHANNEL";
	public final static String SELECTED_COUNTRY_CODE 			= "SELECTED_COUNTRY_CODE";
	public final static String SELECTED_COUNTRY 				= "SELECTED_COUNTRY";


	/**
	 * These two name message payloads rather than settings.
	 */
	public final static String BLUETOOTH_MSG					= "BLUETOOTH_MSG";			// 블루투스용 통신 데이터
	public final static String HDCHANNEL_MSG					= "HDCHANNEL_MSG";			// hd채널용 통신 데이터

	public final static String AUTO_ROTATE_SCREEN               = "AUTO_ROTATE_SCREEN";

    public final static String EVER_SSID_PAIRED                 = "EVER_SSID_PAIRED";

}
