/*
 * Finds nearby WiFi networks whose SSIDs start with one of the given prefixes, and joins one of
 * them. startSSIDScan clears scanFinished and asks the system for a scan. The broadcast receiver,
 * or a refused scan, then calls onScanFinished, which rewrites BREngineAdapter.scanResultList and
 * sets the flag again, so callers poll isScanSSIDFinished. acquireConnectSSID starts joining an
 * entry from that list, and isConnectedSSID tells when the join has completed. The receiver
 * registered by the constructor stays registered until unregisterReceiver is called.
 */
package kr.co.brivivex.tivizen.DvbtEuPhoneWifi.DeviceConnect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

import kr.co.brivivex.baristar.util.BNLogger;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.brengine.BREngineAdapter;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.util.WifiUtil;

/**
 * The phone's WiFi side of the receiver connection: interface state, SSID scan into
 * BREngineAdapter.scanResultList (receiver SSIDs only) and joining a receiver's network.
 */
public class WifiProxy {
	private static final String TAG = WifiProxy.class.getSimpleName();

	public enum FILTER_TYPE { NONE };

	private final Context context;
	private final WifiManager wifiManager;
	private final String[] ssidPrefixes;
	private BroadcastReceiver scanReceiver;
	/**
	 * Starts true, so scan broadcasts that arrive before any startSSIDScan leave scanResultList
	 * untouched.
	 */
	private boolean scanFinished = true;

	public WifiProxy(Context context, String[] ssidPrefixes) {
		this.context = context;
		// A null array becomes empty, so isFilteredSSID then matches no SSID at all.
		this.ssidPrefixes = ssidPrefixes != null ? ssidPrefixes : new String[0];
		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		scanReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				// Only the scans started here; the system's own scans leave the list as it is.
				if (!scanFinished)
					onScanFinished();
			}
		};
		// Registered for the object's whole lifetime; the owner must call unregisterReceiver
		// before its context goes away.
		context.registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
	}

	public boolean isInterfaceEnabled() {
		return wifiManager.isWifiEnabled();
	}

	public void setInterfaceEnabled(boolean enabled) {
		wifiManager.setWifiEnabled(enabled);
	}

	/** True when the SSID starts with one of the receivers' SSID prefixes. */
	public boolean isFilteredSSID(FILTER_TYPE type, String ssid) {
		ssid = WifiUtil.unquote(ssid);
		if (ssid == null || ssid.length() == 0)
			return false;
		for (String prefix : ssidPrefixes) {
			// Empty prefixes are skipped because startsWith("") would accept every SSID.
			if (prefix != null && prefix.length() > 0 && ssid.startsWith(prefix))
				return true;
		}
		return false;
	}

	public void startSSIDScan() {
		// Cleared before startScan so that the result broadcast of this scan is not ignored.
		scanFinished = false;
		if (!wifiManager.startScan()) {
			// No scan was started (e.g. throttled): the last results are all there will be.
			BNLogger.w(TAG, "startScan refused, using the last scan results");
			onScanFinished();
		}
	}

	public boolean isScanSSIDFinished() {
		return scanFinished;
	}

	private void onScanFinished() {
		List<ScanResult> found = new ArrayList<>();
		List<String> names = new ArrayList<>();
		List<ScanResult> results = wifiManager.getScanResults();
		if (results != null) {
			for (ScanResult r : results) {
				// Several access points can share one SSID; only the first result per SSID is
				// kept, so each receiver shows up once. Example: two results named X give one
				// entry.
				if (isFilteredSSID(FILTER_TYPE.NONE, r.SSID) && !names.contains(r.SSID)) {
					names.add(r.SSID);
					found.add(r);
				}
			}
		}
		// The list is replaced, not merged: a receiver missing from this scan drops out, and a
		// null result list leaves it empty.
		BREngineAdapter.scanResultList.clear();
		BREngineAdapter.scanResultList.addAll(found);
		BNLogger.i(TAG, "SSID scan finished: %d receiver(s)", found.size());
		// Set last, so a caller polling isScanSSIDFinished finds the list already filled.
		scanFinished = true;
	}

	/** The last scan's entry for this SSID, or null when it was not seen. */
	public ScanResult getScanResultOfSSID(String ssid) {
		ssid = WifiUtil.unquote(ssid);
		if (ssid == null)
			return null;
		List<ScanResult> results = wifiManager.getScanResults();
		if (results != null) {
			for (ScanResult r : results) {
				// The first result with this SSID wins, and all networks are searched, not just
				// the receivers.
				if (ssid.equals(r.SSID))
					return r;
			}
		}
		return null;
	}

	public boolean isConnectedSSID(ScanResult result) {
		WifiInfo info = wifiManager.getConnectionInfo();
		// COMPLETED means the supplicant has finished association and authentication; an IP
		// address may still be pending.
		return info != null && result != null && result.SSID.equals(WifiUtil.unquote(info.getSSID()))
				&& info.getSupplicantState() == SupplicantState.COMPLETED;
	}

	/**
	 * Starts joining the network of the scan result, with a saved configuration when there is
	 * one, else a new one built from its security and the password.
	 */
	public boolean acquireConnectSSID(ScanResult result, String password) {
		if (result == null)
			return false;
		int networkId;
		WifiConfiguration config = WifiUtil.getInstance().findWifiConfiguration(wifiManager, result.SSID);
		if (config != null) {
			// A saved network is reused as it is, so the password is ignored in this case.
			networkId = config.networkId;
		} else {
			config = new WifiConfiguration();
			// WifiConfiguration expects the SSID in double quotes.
			config.SSID = "\"" + result.SSID + "\"";
			String caps = result.capabilities != null ? result.capabilities : "";
			// WEP is tested before PSK; capabilities with neither give an open network.
			if (caps.contains("WEP")) {
				config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
				config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
				// A hex key of 10 or 26 digits (a 40- or 104-bit WEP key) is passed raw, and
				// anything else is quoted as an ASCII key. A null password leaves the key unset.
				if (password != null)
					config.wepKeys[0] = isHex(password) && (password.length() == 10 || password.length() == 26)
							? password : "\"" + password + "\"";
				config.wepTxKeyIndex = 0;
			} else if (caps.contains("PSK")) {
				config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
				// Exactly 64 hex digits are taken as the raw pre-shared key; any other password is
				// quoted as a passphrase.
				if (password != null)
					config.preSharedKey = isHex(password) && password.length() == 64
							? password : "\"" + password + "\"";
			} else {
				config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			}
			// addNetwork returns -1 when the system rejects the configuration.
			networkId = wifiManager.addNetwork(config);
		}
		BNLogger.i(TAG, "acquireConnectSSID %s: network id %d", result.SSID, networkId);
		if (networkId == -1)
			return false;
		// With true, the other networks are disabled so the phone moves to this one; the join
		// itself finishes later, which isConnectedSSID reports.
		return wifiManager.enableNetwork(networkId, true);
	}

	private static boolean isHex(String s) {
		return s.matches("[0-9A-Fa-f]+");
	}

	/** The SSID the phone is on, without quotes; "" when none. */
	public String getCurrentSSID() {
		WifiInfo info = wifiManager.getConnectionInfo();
		String ssid = info != null ? WifiUtil.unquote(info.getSSID()) : null;
		return ssid != null ? ssid : "";
	}

	public String getWifiMacAddress() {
		WifiInfo info = wifiManager.getConnectionInfo();
		String mac = info != null ? info.getMacAddress() : null;
		return mac != null ? mac : "";
	}

	public void unregisterReceiver() {
		// The null check makes a second call do nothing.
		if (scanReceiver != null) {
			context.unregisterReceiver(scanReceiver);
			scanReceiver = null;
		}
	}
}
