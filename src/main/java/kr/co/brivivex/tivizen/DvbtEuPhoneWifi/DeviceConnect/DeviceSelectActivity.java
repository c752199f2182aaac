/*
 * Shows the receiver networks from the last Wi-Fi scan as a single-choice list and returns the
 * choice to PrepareWifiActivity. Tapping a row records its index and enables OK; OK either
 * finishes at once or first asks for a password, depending on the network's security and whether
 * the phone already knows the network. Refresh and the record-list button just finish with their
 * result codes, and the list adapter reads the same scanResults copy and selectedIndex that the
 * click handlers change.
 */
package kr.co.brivivex.tivizen.DvbtEuPhoneWifi.DeviceConnect;

import android.app.Activity;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kr.co.brivivex.baristar.listview.BNBaseAdapter;
import kr.co.brivivex.baristar.util.BNLogger;
import kr.co.brivivex.baristar.util.BNResourceManager;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.AppDelegate;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.brengine.BREngineAdapter;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.ui.UI;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.ui.phone.PrepareWifiActivity;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.util.HomeNetworkModeUtil;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.util.ThemeAlertDialog;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.util.WifiUtil;
import kr.co.brivivex.v7.nano.R;

/**
 * Lets the user pick the receiver's SSID from BREngineAdapter.scanResultList. Results for
 * PrepareWifiActivity: RESULT_OK (SSID in BREngineAdapter.selectedSSID, password in
 * EXTRA_PASSWORD), RESULT_REFRESH, RESULT_RECORD_LIST, or RESULT_CANCELED on back.
 */
public class DeviceSelectActivity extends Activity {
	private static final String TAG = DeviceSelectActivity.class.getSimpleName();
	public static final int RESULT_REFRESH = 1001;
	public static final int RESULT_RECORD_LIST = 2001;

	private AppDelegate appDelegate;
	private List<ScanResult> scanResults;
	/**
	 * -1 until a row is tapped; OK stays disabled until then, and the adapter checks the radio
	 * button of this row.
	 */
	private int selectedIndex = -1;
	private View okButton;
	private ScanResultAdapter adapter;
	private ThemeAlertDialog passwordDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appDelegate = (AppDelegate) getApplicationContext();
		setContentView(R.layout.activity_device_select);

		// A copy, so a later scan cannot change the rows under the list view.
		scanResults = new ArrayList<>(BREngineAdapter.scanResultList);
		ListView listView = (ListView) findViewById(R.id.list_ssid);
		TextView noDeviceText = (TextView) findViewById(R.id.no_device_found_text);
		adapter = new ScanResultAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectedIndex = position;
				okButton.setEnabled(true);
				// Redraws every row so the previously checked radio button clears and the new one
				// is checked.
				adapter.reloadData();
			}
		});
		// With no scan results the list is replaced by a message, and OK can never be enabled
		// because there is no row to tap.
		if (scanResults.isEmpty()) {
			listView.setVisibility(View.GONE);
			noDeviceText.setText(getString(BNResourceManager.getString("v7_no_wifi_device_detected")));
			noDeviceText.setVisibility(View.VISIBLE);
		} else {
			noDeviceText.setVisibility(View.GONE);
		}

		// Assigned after the item click listener that uses it, which works because clicks cannot
		// arrive before onCreate returns.
		okButton = findViewById(R.id.btn_select_ssid_ok);
		okButton.setEnabled(false);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selectedIndex >= 0)
					connect(scanResults.get(selectedIndex));
			}
		});
		findViewById(R.id.btn_select_ssid_refresh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_REFRESH);
				finish();
			}
		});
		View recordButton = findViewById(R.id.btn_go_record_fileList);
		// Shown only when the record folder holds at least one recording.
		recordButton.setVisibility(appDelegate.getRecordFileList().size() > 0 ? View.VISIBLE : View.GONE);
		recordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_RECORD_LIST);
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Dismisses a still-open password dialog so it does not outlive the activity's window.
		if (passwordDialog != null)
			passwordDialog.dismiss();
		super.onDestroy();
	}

	private static HomeNetworkModeUtil.ENC_TYPE getEncType(ScanResult result) {
		// Checks run from WEP to WPA2/RSN to plain WPA, and "WPA2" also contains "WPA", so the
		// order matters. Example: "[WPA-PSK-CCMP][WPA2-PSK-CCMP][ESS]" gives WPA2 and "[ESS]"
		// gives NONE.
		String caps = result.capabilities != null ? result.capabilities : "";
		if (caps.contains("WEP"))
			return HomeNetworkModeUtil.ENC_TYPE.WEP;
		if (caps.contains("WPA2") || caps.contains("RSN"))
			return HomeNetworkModeUtil.ENC_TYPE.WPA2;
		if (caps.contains("WPA"))
			return HomeNetworkModeUtil.ENC_TYPE.WPA;
		return HomeNetworkModeUtil.ENC_TYPE.NONE;
	}

	/** A secured network the phone has no saved configuration for asks for the password first. */
	private void connect(ScanResult result) {
		// Set before either path, so the SSID is in place whether the result is sent now or after
		// the password dialog.
		BREngineAdapter.selectedSSID = result.SSID;
		HomeNetworkModeUtil.ENC_TYPE enc = getEncType(result);
		WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
		// An open network, or one the phone already has a saved configuration for, needs no
		// password, so the extra is sent as null.
		if (enc == HomeNetworkModeUtil.ENC_TYPE.NONE
				|| WifiUtil.getInstance().findWifiConfiguration(wifi, result.SSID) != null) {
			finishWithPassword(null);
		} else {
			showPasswordDialog(result.SSID, enc);
		}
	}

	private void finishWithPassword(String password) {
		BNLogger.i(TAG, "Selected SSID: %s", BREngineAdapter.selectedSSID);
		Intent data = new Intent();
		// A null password means none was entered.
		data.putExtra(PrepareWifiActivity.EXTRA_PASSWORD, password);
		setResult(RESULT_OK, data);
		finish();
	}

	private void showPasswordDialog(String ssid, final HomeNetworkModeUtil.ENC_TYPE enc) {
		final ThemeAlertDialog dlg = new ThemeAlertDialog(this, BNResourceManager.getStyle("Theme.Dialog"));
		passwordDialog = dlg;
		dlg.setAdjustLayoutWidth(appDelegate.getScreenOrientation());
		dlg.setThemeTitle(getString(BNResourceManager.getString("msg_ap_password")));

		View view = getLayoutInflater().inflate(R.layout.dlg_appassword, null);
		((TextView) view.findViewById(android.R.id.text1)).setText(getString(BNResourceManager.getString("msg_ap_enter_pw"), ssid));
		final EditText edit = (EditText) view.findViewById(android.R.id.edit);
		edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Re-validated on every change against the network's security type; the submit
				// button is enabled only while the check returns OK.
				dlg.getSubmitButton().setEnabled(HomeNetworkModeUtil.getInstance().validatePassword(enc, s.toString()) == HomeNetworkModeUtil.ERROR_TYPE.OK);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		((CheckBox) view.findViewById(android.R.id.checkbox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				UI.setEditTextPassword(edit, isChecked);
			}
		});
		dlg.setView(view);
		// Disabled at first because an empty field has not passed validation yet.
		dlg.getSubmitButton().setEnabled(false);
		dlg.setOKButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed before finishing so it is not left attached to the
				// finishing activity.
				dlg.dismiss();
				finishWithPassword(edit.getText().toString());
			}
		});
		dlg.show();
	}

	private class ScanResultAdapter extends BNBaseAdapter<ScanResult> {
		ScanResultAdapter() {
			super(DeviceSelectActivity.this, R.layout.listitem_scanresult);
			// The same list object the activity holds, so selectedIndex and the row positions
			// refer to the same entries.
			setArrayList(scanResults);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused as they are; every view in the row is set again below, so
			// nothing from an earlier row remains.
			if (convertView == null)
				convertView = mInflater.inflate(mLayout, parent, false);
			ScanResult result = getItem(position);
			((TextView) convertView.findViewById(R.id.ssid)).setText(result.SSID);
			// INVISIBLE keeps the lock icon's space in the row for open networks.
			convertView.findViewById(R.id.lock).setVisibility(getEncType(result) == HomeNetworkModeUtil.ENC_TYPE.NONE ? View.INVISIBLE : View.VISIBLE);
			((RadioButton) convertView.findViewById(R.id.radio)).setChecked(position == selectedIndex);
			return convertView;
		}
	}
}
