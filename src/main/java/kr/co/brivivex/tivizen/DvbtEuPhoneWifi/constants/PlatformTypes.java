/*
 * Integer codes for two device kinds, each written as a sum.
 */
package kr.co.brivivex.tivizen.DvbtEuPhoneWifi.constants;

public class PlatformTypes {
	
	public static final int DEVICE_VE		= (304 + 4);
	public static final int DEVICE_IPLUG	= (304 + 6);		// IPlug

}
