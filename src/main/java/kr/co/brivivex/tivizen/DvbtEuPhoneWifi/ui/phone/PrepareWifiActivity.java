/*
 * Gets a Wi-Fi TV receiver connected before the main screen opens. A state machine held in opState
 * is polled on the main thread every 100 ms by schedulerTimer. Each schproc step either moves to
 * another state through goNextState or parks the machine in WaitAsyncResult until a dialog, an
 * activity result, the WifiStateReceiver broadcast or the engine's event handler moves it on.
 * Wi-Fi is switched on and joined to a stored or chosen SSID, then SearchDeviceAsyncThread looks
 * for receivers and posts back to handler, which connects to one device or lists several. After
 * the engine confirms the connection and any firmware notice is confirmed, schprocFinish starts
 * RootFragmentActivity and closes this screen.
 */
package kr.co.brivivex.tivizen.DvbtEuPhoneWifi.ui.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valups.brengine.BREngine;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kr.co.brivivex.baristar.ui.BNPrepareActivity;
import kr.co.brivivex.baristar.util.BNLogger;
import kr.co.brivivex.baristar.util.BNResourceManager;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.AppDelegate;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.DeviceConnect.DeviceSelectActivity;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.DeviceConnect.WifiProxy;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.brengine.BREngineAdapter;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.constants.ReceiverType;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.finish_activity.ActivityToFinishListManager;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.finish_activity.CentralizedActivityFinish;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.firmware.FirmwareUpdate;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.localization.ChracterSetManager;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.util.ThemeAlertDialog;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.util.Util;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.util.WifiUtil;
import kr.co.brivivex.v7.nano.R;

public class PrepareWifiActivity extends BNPrepareActivity implements CentralizedActivityFinish {
	private static final String TAG = PrepareWifiActivity.class.getSimpleName();
	/**
	 * Extra key under which the SSID picker returns the typed Wi-Fi password; onActivityResult
	 * reads it into userTypedPassword.
	 */
	public static final String EXTRA_PASSWORD = "extra_sweet_sauce";
	private static final String PREFS_KEY_PAIRED_SSID = "PairedSSID";
	private enum State { Start, WifiOn, WifiOff, BluetoothWarningNotified, Paired, WaitConnectSSID, NotPaired, WaitScanSSID, WaitFirmwareVerCheck, Finish, ErrorOut, WaitAsyncResult };
	/**
	 * Current step of the polled state machine; operationScheduler reads it on each tick, and
	 * WifiStateReceiver acts only while it is WaitConnectSSID.
	 */
	private State opState = State.Start;

	private ImageView imageView;
	private ThemeAlertDialog themeAlertDialog;
	private ThemeAlertDialog turnOnWiFiConfirmDlg;

	private WifiProxy wifiProxy;
	private SearchDeviceAsyncThread searchDeviceAsyncThread;


	private AppDelegate appDelegate;

	private BREngine engine;
	private boolean needDestroyEngine;

	/**
	 * Request code for the SSID picker, compared in onActivityResult. The three constants share
	 * the value 0 but belong to different spaces (activity requests, openDialog ids, handler
	 * message codes), so they do not collide.
	 */
	private static final int REQ_SSID = 0;	
	private static final int DLG_SEARCH_LIST = 0;
	private static final int UID_DEVICE_SEARCH_DONE = 0;

	private FirmwareUpdate mFirmwareUpdater;
	private TextView connectingTextView;

	/**
	 * Uptime in ms of the last state change. isSSIDConnectionTimeout measures from it, so each
	 * goNextState or goAsyncWaitState restarts the connection timeout.
	 */
	private long lastActionAt;
	/**
	 * SSID treated as the receiver's network; loaded from or saved to the delegate's preference,
	 * and also set from the picker result.
	 */
	private String pairedSSID;
	/**
	 * Password typed in the SSID picker, passed to acquireConnectSSID when joining pairedSSID; it
	 * stays null until the picker returns OK.
	 */
	private String userTypedPassword;
	private WifiStateReceiver wifiStateReceiver;

	private DeviceSelectActivity selectSSIDDlg;

	/**
	 * Counts device searches started by startFindDevices; the search-done handler shows the
	 * failure dialog once it reaches 2.
	 */
	private int searchTryCount;

	/**
	 * Main-thread handler for the search thread's done message, so dialogs and the engine
	 * connection run on the UI thread.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case UID_DEVICE_SEARCH_DONE:
				// The thread has finished filling this list before it posts, so reading it here
				// does not overlap the search.
				List<SearchedDevice> devices = searchDeviceAsyncThread.searchedDeviceList;
				int size = devices.size();
				// Exactly one valid device: connect without asking the user.
				if (size == 1) {
					BNLogger.w("DEBUG", "Connect to the device because there's only one device is available");
					BNLogger.w("DEBUG", "sole device: %s", devices.get(0).toString());
					if (connectToDevice(devices.get(0))) {
						goNextState(State.WaitFirmwareVerCheck);
					}
				} else if (size > 1) { // list up
					BNLogger.w("DEBUG", "List up the searched device");
					for (SearchedDevice d : devices) {
						BNLogger.w("DEBUG", "device: %s", d.toString());
					}
					openDialog(DLG_SEARCH_LIST, devices);
				// no device found: rescan SSIDs, or show the failure dialog after repeated tries.
				} else { // fail detect devices
					// Example: the first search finds nothing, the count is 1, so an SSID scan
					// starts and the picker follows. If the next search also finds nothing, the
					// count is 2 and the failure dialog appears instead.
					if (searchTryCount >= 2) {
						BNLogger.w("DEBUG", "Cannot find accessary : connection failed");
						displayDeviceConnectFailDialog();
					} else {
						BNLogger.w("DEBUG", "Cannot find accessary : Start ssid scan");
						startSSIDScan();
			            goNextState(State.WaitScanSSID);
					}
					BNLogger.w("DEBUG", "Maybe there's no device available, if the saved ssid exists, connect to that and retry it.");
				}
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		BNLogger.i(TAG," ONCreate");
		// Activities registered from an earlier run are finished first, so older screens close
		// before this one starts.
		if(ActivityToFinishListManager.getSize()>0) {
			BNLogger.i(TAG,"Clear Previous Activity");
			ActivityToFinishListManager.CentralizedActivityFinish(0);
		}
		super.onCreate(savedInstanceState);
		Util.setPrepareActivity(this);

		try {
			{
				// The delegate owns the engine and the recordings index. Recordings are kept in
				// TivizenRecord on external storage, with ProgramMetadata.dat as the index file.
				appDelegate = (AppDelegate) getApplicationContext();
				engine = appDelegate.getTvnbEngine();
				appDelegate.initializeRecordFileInfo(new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + File.separator + "TivizenRecord"), "ProgramMetadata.dat");

				if (!appDelegate.isLargeScreen(this)) { // lock portrait unless on a large screen
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}


			}

			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

			getWindow().setFormat(PixelFormat.RGBA_8888);
			// Keeps the screen lit and switched on while the connection steps run.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_DITHER
					| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON); 


			setContentView(BNResourceManager.getLayout("activity_prepare_v7"));
			// Registered so ActivityToFinishListManager can close this screen through terminate or
			// finishActivity; onDestroy unregisters it.
			ActivityToFinishListManager.registerActivityToFinishList(this);
			// The file unit type has no Wi-Fi steps: the engine is initialized and connected at
			// once and the scheduler is not started, so wifiProxy stays null.
			if(BREngineAdapter.unitType == BREngineAdapter.UNIT_TYPE.DVBT_FILE) {
				initEngine(null);

				String connStr = buildBasicEngineConnectionString(null);
				if(engine.connect(connStr) == false) {
					Toast.makeText(this, "Splash Engine Event Handler - Engine connect failed", Toast.LENGTH_SHORT).show();
				}
			} else if (BREngineAdapter.unitType == BREngineAdapter.UNIT_TYPE.DVBT_WIFI_PORT9961 || BREngineAdapter.unitType == BREngineAdapter.UNIT_TYPE.DVBT_WIFI_PORT9981) {
				// The Wi-Fi unit types build the proxy with the localized SSID filter names and
				// start the state machine at Start.
				wifiProxy = new WifiProxy(this, BNResourceManager.localizedStringArray("SSID_FILTER_NAME"));


				// start process
				signalScheduler();
			}
			initLayout();
		} catch (Exception ex) {
			BNLogger.e(TAG, "Error : %s", ex.getMessage());
		}
	}

	

	@Override
	public void onStart() {
		BNLogger.i(TAG, "[%s]", new Throwable().getStackTrace()[0].getMethodName());
		super.onStart();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The null check keeps a repeated onResume from registering the receiver twice; onPause
		// clears the field so the next resume registers a new one.
		if (wifiStateReceiver == null) {
			wifiStateReceiver = new WifiStateReceiver();
			registerReceiver(wifiStateReceiver, wifiStateReceiver.getFilter());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (wifiStateReceiver != null) {
			unregisterReceiver(wifiStateReceiver);
			wifiStateReceiver = null;
		}
	}

	@Override
	public void onBackPressed() {
		BNLogger.FUNCTION_START(TAG);
		if (FirmwareUpdate.isNowUpgradeing()) { // if devices are updating firmware, block back key.
			BNLogger.FUNCTION_RETURN(TAG, false);
			return;
		}
		// Outside a firmware upgrade, back ends the whole app process, not just this screen.
		android.os.Process.killProcess(android.os.Process.myPid());
		finish();
		pauseScheduler();
		BNLogger.FUNCTION_RETURN(TAG);
		return;
	}

	@Override
	public void onDestroy() {
		BNLogger.i(TAG, "%s", new Throwable().getStackTrace()[0].getMethodName());
		BNLogger.FUNCTION_START(TAG);
		// Pending scheduler ticks are dropped first, so no state step runs while the activity is
		// torn down.
		schedulerTimer.removeCallbacksAndMessages(null);
		if (searchDeviceAsyncThread != null && searchDeviceAsyncThread.isAlive()) {
			searchDeviceAsyncThread.quit();
			// Waits for its done message, which is then dropped with the rest of the queue, so no
			// dialog or state step runs after destruction.
			try {
				searchDeviceAsyncThread.join();
			} catch (InterruptedException e) {
			}
		}
		handler.removeCallbacksAndMessages(null);
		if (turnOnWiFiConfirmDlg != null) {
			turnOnWiFiConfirmDlg.dismiss();
		}
		if (themeAlertDialog != null) {
			themeAlertDialog.dismiss();
		}

		ActivityToFinishListManager.unregisterActivityFromFinishList(this);

		// wifiProxy is created in onCreate only for the Wi-Fi unit types, so its receiver is
		// unregistered only for them.
		if (BREngineAdapter.unitType == BREngineAdapter.UNIT_TYPE.DVBT_WIFI_PORT9961 || BREngineAdapter.unitType == BREngineAdapter.UNIT_TYPE.DVBT_WIFI_PORT9981) {
			wifiProxy.unregisterReceiver();
		}


		// bInitiated is true while an engine initialized here has not been handed to the main
		// screen. schprocFinish clears it, so the program exits here only when startup is
		// abandoned.
		if (bInitiated) {
			appDelegate.exitProgramNormally();
		}
		BNLogger.FUNCTION_RETURN(TAG);
		super.onDestroy();
	}

	/**
	 * Creates and initializes the engine for the given device, or for the default receiver when
	 * device is null, then installs the event handler that carries the connection outcome. The
	 * init command is the adapter's init string for the receiver type, followed by the storage
	 * path.
	 */
	private void initEngine(SearchedDevice device) throws Exception {
		engine.create(getApplicationContext());

		
		String szMetaPath = "";
			// Metadata storage is on external storage or in the app's private files folder,
			// depending on the delegate's setting.
			if(appDelegate.isExternalMetadata()) {
				szMetaPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			}
			else {
				szMetaPath = getFilesDir().getAbsolutePath();
			}

			ReceiverType type;

			// The default type comes from the Meron flag. A searched device of type 1, 2 or 3 then
			// overrides it; any other type value keeps the default.
			if(appDelegate.getIsMeron()) {
				type = ReceiverType.MERON;
			} else {
				type = ReceiverType.NORMAL;
			}

			if (device != null) {
				switch (device.type) {
				case 1: type = ReceiverType.NORMAL; break;
				case 2: type = ReceiverType.SATIP_DVBS; break;
				case 3: type = ReceiverType.SATIP_DVBT; break;
				}
			}
			
			String cmd = "";
			
			// NORMAL shares its branch with default, so a type without its own case uses the
			// NORMAL init string.
			switch(type) {
			case NORMAL:
			default:
				cmd += BREngineAdapter.getWifiEngineInitString(ReceiverType.NORMAL);
				break;
			case MERON:
				cmd += BREngineAdapter.getWifiEngineInitString(ReceiverType.MERON);
				break;
			case SATIP_DVBS:
				cmd += BREngineAdapter.getWifiEngineInitString(ReceiverType.SATIP_DVBS);
				break;
			case SATIP_DVBT:
				cmd += BREngineAdapter.getWifiEngineInitString(ReceiverType.SATIP_DVBT);
				break;
			}


			// Example: with metadata path P and storage file name N, this appends
			// "storage-filepath=P/N; " to the init string.
			cmd +=	"storage-filepath=" + szMetaPath + "/"+ BREngineAdapter.getStorageFilename() +"; ";

			BNLogger.w("DEBUG", "cmd: {%s}", cmd); 
			if(engine.initialize(cmd) == false) {
				Toast.makeText(this, "Engine init failed", Toast.LENGTH_SHORT).show();
			} else {
				BNLogger.i(TAG, "Engine initialized.");
				// Marks an engine that this screen must release in onDestroy unless the startup
				// finishes.
				bInitiated = true;
				appDelegate.initPlayer(engine);
				// The engine reference is re-read from the delegate after initPlayer, so later
				// calls use whatever engine the delegate now holds.
				engine = appDelegate.getTvnbEngine();
				engine.setEventHandler(new Handler() {
					@Override
					public void handleMessage(Message msg) { 
						BNLogger.FUNCTION_START(TAG, "Splash Engine Event Handler"); 
						//////////////////////////////////////////////////////////////////////
						// Command Result
						//////////////////////////////////////////////////////////////////////
						if(msg.what == 1000) {
							if(msg.arg1 == 2 && msg.arg2 == 0) {
								BNLogger.i(TAG, "Splash Engine Event Handler - CONNECTION Message received");
								// The handler is removed once connected, so later engine events no
								// longer reach this screen.
								engine.setEventHandler(null);
								// Persists the pairedSSID field as the last used SSID, so the next
								// start can take the Paired path.
								savePairedSSID();
								// Firmware check is skipped by the global flag, when no update is
								// available, or in recorded-files-only mode. Otherwise the
								// scheduler stays paused in WaitFirmwareVerCheck until the user
								// has confirmed the firmware dialog.
								if (!BREngineAdapter.skipFirmwareCheck && !isLastestFirmwareVer() && !appDelegate.isRecodedFileOnly()) {
									goNextState(State.WaitFirmwareVerCheck);
									pauseScheduler();
									displayFirmwareUpdateDialog();
								} else {
									goNextState(State.Finish);
									signalScheduler();
								}
							} else if(msg.arg1 == 1) {
								//////////////////////////////////////////////////////////////////////////////////////
								// Engine Initialize Failure
								//////////////////////////////////////////////////////////////////////////////////////
								if(msg.arg2 == 2) { // Device not found
									BNLogger.e(TAG, "Splash Engine Event Handler - Device Not Connected Message received");
									displayDeviceConnectFailDialog();
									// Each failure parks the machine until one of the dialog's
									// buttons acts.
									goAsyncWaitState();
								} else if(msg.arg2 == 3) { // Device in use
									BNLogger.e(TAG, "Splash Engine Event Handler - Device In-Use Message received");
									displayDeviceInUseDialog();
									goAsyncWaitState();
								} else {// Initialize Failed
									displayDeviceConnectFailDialog();
									goAsyncWaitState();
								}
							}
						}

						//////////////////////////////////////////////////////////////////////
						// Caption Event (Device Detached)
						//////////////////////////////////////////////////////////////////////
						else if(msg.what == 1005) {
							if(msg.arg1 == 2) { // device detached
								BNLogger.i(TAG, "Splash Engine Event Handler - Device Detached Message received");
								// After a detach, no further engine events are handled here.
								engine.setEventHandler(null);
							}
						}
						else {
							BNLogger.w(TAG, "Splash Engine Event Handler - Unexpected message " + msg.what);
						}
					}
				});
			}
	}

	/**
	 * Runs one step for the current state and is called from schedulerTimer. A step that neither
	 * changes state nor pauses is polled again 100 ms later. Exceptions are logged, and the next
	 * tick still happens unless the scheduler was paused.
	 */
	private void operationScheduler() {
		try {
			BNLogger.i(TAG, "***** opState = " + opState);
			switch(opState) {
			case Start:
				BNLogger.i(TAG, "***** Start *****");
				schprocStart();
				break;
			case WifiOn:
				BNLogger.i(TAG, "***** WifiOn *****");
				schprocWifiOn();
				break;
			case WifiOff:
				BNLogger.i(TAG, "***** WifiOff *****");
				schprocWifiOff();
				break;
			case BluetoothWarningNotified:
				BNLogger.i(TAG, "***** BluetoothWarningNotified *****");
				schprocBluetoothWarningNotified();
				break;
			case Paired:
				BNLogger.i(TAG, "***** Paired *****");
				schprocPaired();
				break;
			case WaitConnectSSID:
				BNLogger.i(TAG, "***** WaitConnectSSID *****");
				schprocWaitConnectSSID();
				break;
			case NotPaired:
				BNLogger.i(TAG, "***** WaitConnectSSID *****");
				schprocNotPaired();
				break;
					            	
			case WaitScanSSID:
				BNLogger.i(TAG, "***** WaitScanSSID *****");
				schprocWaitScanSSID();
				break;
			case WaitFirmwareVerCheck:
				BNLogger.i(TAG, "***** WaitFirmwareVerCheck *****");
				schprocWaitFirmwareVerCheck();
				break;
			case Finish:
				BNLogger.i(TAG, "***** Finish *****");
				schprocFinish();
				break;
			case ErrorOut:
				BNLogger.i(TAG, "***** ErrorOut *****");
				schprocErrorOut();
				break;
			case WaitAsyncResult:
				BNLogger.i(TAG, "***** WaitAsyncResult *****");
				// WaitAsyncResult stops polling; only a goNextState from a callback restarts it.
				pauseScheduler();
				break;
			default:
				BNLogger.i(TAG, "***** default ErrorOut *****");
				goNextState(State.ErrorOut);
				break;
			}
		} catch(Exception e) {
			BNLogger.e(TAG, "Exception in operationScheduler: %s", e.toString());
			e.printStackTrace();
		}
	}
	

	/**
	 * State Transition
	 */
	private void goNextState(State nextState) {
		// Signalling also restarts a paused scheduler; the new state's step runs 100 ms later.
		opState = nextState;
		lastActionAt = SystemClock.uptimeMillis();
		signalScheduler();
	}
	/**
	 * Parks the machine: ticks stop until a callback calls goNextState.
	 */
	private void goAsyncWaitState() {
		opState = State.WaitAsyncResult;
		lastActionAt = SystemClock.uptimeMillis();
		pauseScheduler();
	}



	/**
	 * Set by pauseScheduler and checked after each step, so a step that paused is not rescheduled.
	 */
	private boolean schedulerPaused = false;
	/**
	 * Replaces any pending tick with one 100 ms later, so several signals within one step yield a
	 * single tick.
	 */
	private void signalScheduler() {
		schedulerPaused = false;
		schedulerTimer.removeMessages(0);
		schedulerTimer.sendEmptyMessageDelayed(0, 100);
	}

	private void pauseScheduler() {
		schedulerPaused = true;
		schedulerTimer.removeMessages(0);
	}


	/**
	 * Each tick runs one step, then posts the next tick unless that step paused the scheduler.
	 */
	private Handler schedulerTimer = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			operationScheduler();
			if (!schedulerPaused) {
				signalScheduler();
			}
		}

	};


	/**
	 * Warns first if the device has Bluetooth, it is on, and the warning is not disabled;
	 * otherwise it branches on whether the Wi-Fi interface is enabled.
	 */
	private void schprocStart() {
	    PackageManager pm = getPackageManager();
	    
	    // check bluetooth warning msg
	    if (pm != null) {
		    boolean hasBluetooth = pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
		    if (hasBluetooth && Util.isBluetoothAdapterEnabled() && appDelegate.isBluetoothMsgShow()) {
		    	displayBluetoothWarningNotifyDialog();
		    	goAsyncWaitState();
		    	return;
		    }
	    }
	    
		// check connection
	    if (wifiProxy.isInterfaceEnabled()) {
	    	goNextState(State.WifiOn);
	    } else {
	    	goNextState(State.WifiOff);
	    }
	}
	
	/**
	 * Reached after the warning dialog's OK; runs the same Wi-Fi check as Start, without the
	 * Bluetooth test.
	 */
	private void schprocBluetoothWarningNotified() {
	    // check connection
	    if (wifiProxy.isInterfaceEnabled()) {
	    	goNextState(State.WifiOn);
	    } else {
	    	goNextState(State.WifiOff);
	    }
	}

	/**
	 * If the phone is already on an SSID that passes the proxy's filter, that SSID is saved as
	 * paired and the device search starts directly. Otherwise the stored SSID decides between
	 * Paired and NotPaired.
	 */
	private void schprocWifiOn() {
		try {
			String ssid = "";
			{
	            WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
	            WifiInfo wi = wifi.getConnectionInfo();
	            if (wi != null) {
	            	ssid = wi.getSSID();
	            }

	            BNLogger.i(TAG, "Connected ssid: %s", ssid);
	            if (wifiProxy.isFilteredSSID(WifiProxy.FILTER_TYPE.NONE, ssid)) {
	            	BNLogger.i(TAG, "Save ssid: %s", ssid);
	            	savePairedSSID(ssid);
	            	startFindDevices();
	            	goAsyncWaitState();
	            	return;
	            }
            }
		} catch (Exception e) { /* do nothing */ }
            
		// Reached when the current SSID did not match the filter, or an exception fell through
		// from the block above.
		loadPairedSSID();
        if (isPaired()) {
        goNextState(State.Paired);
        } else {
        goNextState(State.NotPaired);
        }
	}
	
	private void loadPairedSSID() {
		pairedSSID = appDelegate.getTvnbPreference().getLastDeviceSSID();
		BNLogger.w("DEBUG", "loadPairedSSID : %s", pairedSSID);
	}
	/**
	 * Writes the current field value, which may have been set by the picker or by the scan path.
	 */
	private void savePairedSSID() {
		BNLogger.w("DEBUG", "savePairedSSID2 : %s", pairedSSID);
		appDelegate.getTvnbPreference().setLastDeviceSSID(pairedSSID);
	}
	
	private void savePairedSSID(String ssid) {
		BNLogger.w("DEBUG", "savePairedSSID : %s", ssid);
		pairedSSID = ssid;
		appDelegate.getTvnbPreference().setLastDeviceSSID(pairedSSID);
	}
	
	/**
	 * Paired means a stored SSID that is non-null and non-empty.
	 */
	private boolean isPaired() {
		return (pairedSSID != null && pairedSSID.length() != 0);
	}

	/**
	 * The dialog's OK turns Wi-Fi on and goes to WifiOn; until then the machine stays parked.
	 */
	private void schprocWifiOff() {
		displayWifiTurnOnConfirmDialog();
		goAsyncWaitState();
	}

	/**
	 * Shared back-key handling for the dialogs: a back key-down finishes the activity and is
	 * consumed, while key-ups and other keys pass through.
	 */
	public DialogInterface.OnKeyListener dlgBackKeyListener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			boolean result = false; 
			if((keyCode == KeyEvent.KEYCODE_BACK)  
					&& (event.getAction()==KeyEvent.ACTION_DOWN)) {   
				finish();
				result = true;
			}
			return result;
		}
	};


	private void displayBluetoothWarningNotifyDialog() {
		// The dialog object is reused across dialogs, so each display call resets its title,
		// message, buttons and listeners.
		if (themeAlertDialog == null) {
			themeAlertDialog = new ThemeAlertDialog(this, 
					BNResourceManager.getStyle("Theme.Dialog"));
		}
		themeAlertDialog.setAdjustLayoutWidth(appDelegate.getScreenOrientation());
		themeAlertDialog.setThemeCancelBtnVisible(false);
		themeAlertDialog.setThemeTitle(getString(BNResourceManager.getString("caption_bluetooth")));
		themeAlertDialog.setThemeMessage(getString(BNResourceManager.getString("message_bluetooth_warn")));
		themeAlertDialog.setVisibleShowAgainOption(View.VISIBLE);
		themeAlertDialog.setOnKeyListener(dlgBackKeyListener);
		themeAlertDialog.setOKButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A checked "don't show again" option stores false, so schprocStart skips the
				// warning on later starts.
				if(themeAlertDialog.isShowAgainOptionChecked()){
					appDelegate.setIsBluetoothShow(false);
				}else{
					appDelegate.setIsBluetoothShow(true);	
				}
				themeAlertDialog.dismiss();
				// Hides the option again, because the reused dialog would otherwise show it in the
				// other dialogs.
				themeAlertDialog.setVisibleShowAgainOption(View.GONE);
				goNextState(State.BluetoothWarningNotified);
			}
		});
		themeAlertDialog.show();

	}

	private void displayFirmwareUpdateDialog() {
		if (themeAlertDialog == null) {
			themeAlertDialog = new ThemeAlertDialog(this, 
					BNResourceManager.getStyle("Theme.Dialog"));
		}
		themeAlertDialog.setAdjustLayoutWidth(appDelegate.getScreenOrientation());
		themeAlertDialog.setThemeCancelBtnVisible(false);
		themeAlertDialog.setThemeTitle(getString(BNResourceManager.getString("caption_firmware_update")));
		// The message is filled with the connected receiver's firmware version and the version
		// string resource.
		themeAlertDialog.setThemeMessage(getString(BNResourceManager.getString("message_firmware_outdated"),
				engine.getFirmwareVersion(), getString(BNResourceManager.getString("firmware_version_icube_wifi"))));
		themeAlertDialog.setOnKeyListener(dlgBackKeyListener);
		themeAlertDialog.setOKButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				themeAlertDialog.dismiss();
				// Confirming this notice is what moves WaitFirmwareVerCheck on to Finish.
				goNextState(State.Finish);
			}
		});
		themeAlertDialog.show();
	}

	private void displayWifiTurnOnConfirmDialog() {
		if (turnOnWiFiConfirmDlg == null) {
			turnOnWiFiConfirmDlg = new ThemeAlertDialog(this, 
					BNResourceManager.getStyle("Theme.Dialog"));
		}
		turnOnWiFiConfirmDlg.setAdjustLayoutWidth(appDelegate.getScreenOrientation());
		// Not cancelable, so only OK or the back-key listener leaves it.
		turnOnWiFiConfirmDlg.setCanceledOnTouchOutside(false);
		turnOnWiFiConfirmDlg.setCancelable(false);
		turnOnWiFiConfirmDlg.setThemeCancelBtnVisible(false);
		turnOnWiFiConfirmDlg.setThemeTitle(getString(BNResourceManager.getString("caption_turnon_wifi")));
		turnOnWiFiConfirmDlg.setThemeMessage(getString(BNResourceManager.getString("message_turnon_wifi")));
		turnOnWiFiConfirmDlg.setOnKeyListener(dlgBackKeyListener);
		turnOnWiFiConfirmDlg.setOKButtonListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				turnOnWiFiConfirmDlg.dismiss();
				// Enabling is requested from the proxy without waiting; WifiOn then reads whatever
				// connection exists at its next tick.
				turnOnWifi();
				goNextState(State.WifiOn);
			}
		});
		turnOnWiFiConfirmDlg.show();

	}

	private void turnOnWifi() {
		wifiProxy.setInterfaceEnabled(true);
	}

	/**
	 * True when more than wifiConnectionTimeoutMilli ms have passed since the last state change.
	 * For example, a 10000 ms limit with lastActionAt at 50000 turns true once uptime exceeds
	 * 60000.
	 */
	private boolean isSSIDConnectionTimeout() {
		return BREngineAdapter.wifiConnectionTimeoutMilli < SystemClock.uptimeMillis() - lastActionAt;
	}

	/**
	 * Joins the stored SSID step by step. Branches that neither change state nor pause are polled
	 * again every 100 ms, until the timeout sends the flow to a fresh scan and the SSID picker.
	 */
	private void schprocPaired() {
		// 1. already connected? -> device select dialog
		// 2. connect to the saved instance
		// 3. if saved ssid is not available, ssid select dialog
		{
            WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            String ssid;
            if (info != null) {
            	ssid = info.getSSID();
            } else {
            	ssid = "";
            }
            BNLogger.w("DEBUG", "ssid:%s / pairedSSID:%s", ssid, pairedSSID);
            // Already associated with the stored SSID and the supplicant handshake is complete:
            // search for devices right away.
            if (ssid != null && ssid.equals(pairedSSID) && info != null && info.getSupplicantState() == SupplicantState.COMPLETED) {
    			startFindDevices();
    			goAsyncWaitState();
            } else {
    			ScanResult pairedSSIDScanResult = wifiProxy.getScanResultOfSSID(pairedSSID);
    			if (pairedSSIDScanResult == null) {
    				// The SSID is not in the scan results yet, so a new scan is requested on every
    				// tick until it appears or the timeout falls back to the picker.
    				wifiProxy.startSSIDScan(); // start needs more time for scan results.
    				if (isSSIDConnectionTimeout()) {
    					BNLogger.w("DEBUG", "Connect SSID Timeout - find prev ssid");
    					startSSIDScan();
    		            goNextState(State.WaitScanSSID);
    				}
    			} else if (wifiProxy.isConnectedSSID(pairedSSIDScanResult)) {
    				BNLogger.i("DEBUG", "SSID was already connected... skip the connection steps.");
    				startFindDevices();
    				goAsyncWaitState();
    			} else if (!wifiProxy.acquireConnectSSID(pairedSSIDScanResult, userTypedPassword)) {
    				if (isSSIDConnectionTimeout()) {
    					BNLogger.e("DEBUG", "Connect SSID - acquire failed and timeout");
    					startSSIDScan();
    					goNextState(State.WaitScanSSID);
    				}
    				BNLogger.e("DEBUG", "Connect SSID - acquire failed");
    			} else {
    				BNLogger.i("DEBUG", "SSID connect acquired");
    				// The connection has been requested; WaitConnectSSID and WifiStateReceiver
    				// watch for the association.
    				goNextState(State.WaitConnectSSID);
    			}
            }
		}
	}
	
	/**
	 * Any exception leaves the placeholder text as the result, and that text is what
	 * engine.connect then receives. Normal form: the adapter's connect string followed by
	 * "clientId=<wifi MAC>; " where a Wi-Fi proxy exists (not for the file unit type).
	 */
	private String buildBasicEngineConnectionString(SearchedDevice device) {
		String s = "ERROR ON BUILD ENGINE CONNECTION STRING";
		try {
			s = BREngineAdapter.getEngineConnectString(device, 0) + (wifiProxy == null ? "" : "clientId=" + wifiProxy.getWifiMacAddress() + "; ");
		} catch(Exception e) {
		}
		return s;
	}
	
	/**
	 * Polls the current SSID until it matches pairedSSID, then searches for devices. Past the
	 * timeout it falls back to a fresh scan and the picker.
	 */
	private void schprocWaitConnectSSID() {
		BNLogger.FUNCTION_CALL(TAG);
		if (!wifiProxy.getCurrentSSID().equals(pairedSSID)) {
			if (isSSIDConnectionTimeout()) {
				BNLogger.w(TAG, "Connect SSID Timeout - wait after acquire");
				startSSIDScan();
	            goNextState(State.WaitScanSSID);
			}
			return;
		} else {
	    	savePairedSSID(pairedSSID);
			startFindDevices();
			goAsyncWaitState();
		}
	}

	/**
	 * Waits for any running scan to finish before starting a fresh one and moving to WaitScanSSID.
	 */
	private void schprocNotPaired() {
		BNLogger.FUNCTION_CALL(TAG);
		if (wifiProxy.isScanSSIDFinished()) {
			startSSIDScan();
            goNextState(State.WaitScanSSID);
			return;
		}
	}
    
    private void startSSIDScan() {
			wifiProxy.startSSIDScan();
    }

	/**
	 * Once the scan results are in, opens the picker and parks until onActivityResult.
	 */
	private void schprocWaitScanSSID() {
		BNLogger.FUNCTION_CALL(TAG);
		BNLogger.w("DEBUG", "schprocWaitScanSSID() elapsed: %d ms.", SystemClock.uptimeMillis() - lastActionAt);
		if (wifiProxy.isScanSSIDFinished()) {
			popupSelectSSIDDlg();
			goAsyncWaitState();
		}
	}

	private void popupSelectSSIDDlg() {
		// The picker reports back through onActivityResult with REQ_SSID.
		Intent intent = new Intent(this, DeviceSelectActivity.class);
		startActivityForResult(intent, REQ_SSID);
	}
	@Override
	public void terminate()
	{
		finish();
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		BNLogger.i(TAG, "[%s]", new Throwable().getStackTrace()[0].getMethodName());
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == REQ_SSID) {
			switch(resultCode) {
			// Cancelling the picker closes this screen.
			case RESULT_CANCELED:
				terminate();
				break;
			case RESULT_OK:
				// The picker leaves its choice in the adapter's static selectedSSID and the
				// password in the intent extra; the Paired step then joins that SSID.
				pairedSSID = BREngineAdapter.selectedSSID;
				userTypedPassword = data.getStringExtra(EXTRA_PASSWORD);
				goNextState(State.Paired);
				break;
			case DeviceSelectActivity.RESULT_REFRESH:
				// A refresh is honored only while parked and when no scan is running, so a second
				// scan is not started over one in progress.
				if (opState == State.WaitAsyncResult) {
					BNLogger.FUNCTION_CALL(TAG, "selectSSIDDlg - refresh ssid");
					if (wifiProxy.isScanSSIDFinished()) {
						startSSIDScan();
						goNextState(State.WaitScanSSID);
					}
				}
				break;
			case DeviceSelectActivity.RESULT_RECORD_LIST:
				// The record-list choice skips the receiver: the engine is initialized for the
				// default type and the app opens with recordings only. If init throws, the state
				// stays parked.
				try {
					initEngine(null);
				} catch(Exception e) {
					break;
				}
				appDelegate.setRecodedFileOnly(true);
				goNextState(State.Finish);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Sets receiver flags from the device name, initializes the engine for its type and asks it to
	 * connect. True means the connect call was accepted; the actual result arrives later in the
	 * engine event handler. If the connect is refused, the failure dialog is shown and the machine
	 * parks.
	 */
	private boolean connectToDevice(SearchedDevice device) {
		boolean result = false;
		BNLogger.i(TAG, "pairedSSID = " + pairedSSID);
		
		if (connectingTextView != null) {
			connectingTextView.setText(getString(BNResourceManager.getString("msg_ap_connecting_to"), device.name));
			connectingTextView.setVisibility(View.VISIBLE);
		}
		
		// A name starting with "Meron" sets the Meron flag, and a "tivizenSS" name switches the
		// unit type to the 9981 port variant before the engine is set up.
		appDelegate.setIsMeron(device.name.startsWith("Meron"));
		if(device.name.startsWith("tivizenSS"))
		{
			BREngineAdapter.setUnitType(BREngineAdapter.UNIT_TYPE.DVBT_WIFI_PORT9981);
		}
		try {
			initEngine(device);
		} catch (Exception e) {
			return result;
		}

		String connStr = buildBasicEngineConnectionString(device);
		BNLogger.w("DEBUG", "connection string : %s", connStr);
		if (engine.connect(connStr) == false) {
			BNLogger.FUNCTION_RETURN(TAG, "Engine connection failed");

			displayDeviceConnectFailDialog();
			goAsyncWaitState();
		} else {
			BNLogger.i(TAG, "Engine connected.");
			result = true;
		}
		
		return result;
	}

	@Deprecated
	private boolean connectToDevice() {
		boolean result = false;
		BNLogger.i(TAG, "pairedSSID = " + pairedSSID);
		
		appDelegate.setIsMeron(pairedSSID.startsWith("Meron"));
		if (pairedSSID.startsWith("tivizenSS")) {
			BREngineAdapter.setUnitType(BREngineAdapter.UNIT_TYPE.DVBT_WIFI_PORT9981);
		}
		try {
			initEngine(null);
		} catch (Exception e) {
			return result;
		}

		String connStr = buildBasicEngineConnectionString(null);
		if (engine.connect(connStr) == false) {
			BNLogger.FUNCTION_RETURN(TAG, "Engine connection failed");

			displayDeviceConnectFailDialog();
			goAsyncWaitState();
		} else {
			BNLogger.i(TAG, "Engine connected.");
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Stays in WaitFirmwareVerCheck, re-stamping lastActionAt on each tick, until the engine's
	 * connection event moves to Finish or pauses for the firmware dialog.
	 */
	private void schprocWaitFirmwareVerCheck() {
		BNLogger.FUNCTION_CALL(TAG);
		goNextState(State.WaitFirmwareVerCheck);
	}

	private void schprocWaitNewPassword() {
		BNLogger.FUNCTION_CALL(TAG);
		goNextState(State.WifiOn);
	}

	private void schprocWaitPrevPassword() {
		BNLogger.FUNCTION_CALL(TAG);
		goNextState(State.WifiOn);
	}

	/**
	 * Hands off to the main screen. bInitiated is cleared first so onDestroy does not exit the
	 * program; then app data is rebuilt and the engine's platform id and firmware version are
	 * copied to the delegate.
	 */
	private void schprocFinish() {
		BNLogger.FUNCTION_CALL(TAG);
		
		bInitiated = false;
	    ChracterSetManager  locale = ChracterSetManager.getCharacterSetManager(this);
	    locale.setCharacterSetByDefault();
		
		BNLogger.i(TAG, "call allDelegate.reloadData()");
		appDelegate.reloadData();
		
		BNLogger.i(TAG, "call allDelegate.initData()");
		appDelegate.initData();

		appDelegate.platformId = engine.getPlatformId();
		appDelegate.firmwareVersion = engine.getFirmwareVersion();

		BNLogger.w("DEBUG", "platform id : %d, firmware version : %s",appDelegate.platformId, appDelegate.firmwareVersion);
		
		Intent intent = new Intent(this, RootFragmentActivity.class);
		// CLEAR_TOP reuses a root activity already on the stack and closes the activities above
		// it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        overridePendingTransition(R.anim.push_left_out, R.anim.push_left_in);
		startActivity(intent);
		finish();
		// Pausing ensures no further tick runs after finish.
		pauseScheduler();
		BNLogger.i(TAG, "scheduler finished.");
	}

	/**
	 * Error recovery restarts from the Wi-Fi check.
	 */
	private void schprocErrorOut() {
		BNLogger.FUNCTION_CALL(TAG);
		goNextState(State.WifiOn);
	}
	
	
	//////////////////////////////////////////////////////////////////////////
	///////////////////////// UI Related Dialog //////////////////////////////
	//////////////////////////////////////////////////////////////////////////

	private boolean bInitiated;
	
	
	public void initLayout() {
		// Called at the end of onCreate. The connecting text stays hidden until connectToDevice
		// fills in the device name, and the spinner rotates endlessly while the screen is up.
		connectingTextView = (TextView)findViewById(BNResourceManager.getId("connecting"));
		if (connectingTextView != null) {
			connectingTextView.setVisibility(View.GONE);
		}
		imageView = (ImageView) findViewById(BNResourceManager.getId("img_loading_spinner"));
		if (imageView != null) {
			Animation rotation = AnimationUtils.loadAnimation(this, R.anim.clockwise_rotation);		
			rotation.setRepeatCount(Animation.INFINITE);
			imageView.startAnimation(rotation);
		}
		handleOrientation(getResources().getConfiguration().orientation);
	}

	
	private void displayDeviceInUseDialog() {
		if (themeAlertDialog == null) {
			themeAlertDialog = new ThemeAlertDialog(this, 
					BNResourceManager.getStyle("Theme.Dialog"));
		}

		themeAlertDialog.setThemeCancelBtnVisible(false);
		// The cancel button is offered, labelled with the file caption, only when recordings
		// exist; it opens the app in recorded-files-only mode.
		if (appDelegate.getRecordFileList().size() > 0) {
			themeAlertDialog.setThemeCancelBtnVisible(true);
			themeAlertDialog.setThemeCancelBtnSettext(getString(BNResourceManager.getString("caption_file")));
		}
		
		themeAlertDialog.setAdjustLayoutWidth(appDelegate.getScreenOrientation());
		String title, message;

		title = getString(BNResourceManager.getString("caption_acc_in_use"));
		message = getString(BNResourceManager.getString("message_acc_in_use"));
		themeAlertDialog.setThemeTitle(title);
		themeAlertDialog.setThemeMessage(message);
		
		themeAlertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean result = false; 
				if((keyCode == KeyEvent.KEYCODE_BACK) 
						&& (event.getAction() == KeyEvent.ACTION_DOWN)) {   
					dialog.dismiss();
					// Removing the engine handler before finishing keeps late engine events from
					// acting on a closing screen.
					engine.setEventHandler(null);
					finish();
					result = true;
				}
				return result;
			}
		});
		themeAlertDialog.setOKButtonListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				themeAlertDialog.dismiss();
				engine.setEventHandler(null);

				finish();
			}
		});
		themeAlertDialog.setCancelButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The engine is initialized here only if this screen has not already done so.
				if(!bInitiated) {
					try { initEngine(null); } catch(Exception e) { 
						BNLogger.w("DEBUG", "Error/initEngine(null): %s", e);
					}
				}
				appDelegate.setRecodedFileOnly(true);
				goNextState(State.Finish);
				themeAlertDialog.dismiss();
			}
		});
		themeAlertDialog.show();
	}

	private boolean isLastestFirmwareVer() {
		FirmwareUpdate firmwareUpdater = 
			FirmwareUpdate.getFirmwareUpdater(this, 1);
		// True when the updater reports no available update.
		return !(firmwareUpdater.isFirmwareUpdateAvailable());
	}
	private void displayDeviceConnectFailDialog() {
		// Unlike the other dialogs, this one builds a fresh instance each time and replaces the
		// shared field.
		themeAlertDialog = new ThemeAlertDialog(this, BNResourceManager.getStyle("Theme.Dialog"));

		themeAlertDialog.setThemeCancelBtnVisible(false);
		if (appDelegate.getRecordFileList().size() > 0) {
			themeAlertDialog.setThemeCancelBtnVisible(true);
			themeAlertDialog.setThemeCancelBtnSettext(getString(BNResourceManager.getString("caption_file")));
		}
		
		themeAlertDialog.setAdjustLayoutWidth(appDelegate.getScreenOrientation());


		String title, message;

		title = getString(BNResourceManager.getString("caption_cannot_find_acc"));
		message = String.format(getString(BNResourceManager.getString("message_tivizen_connection_failed")),
				getString(BNResourceManager.getString("properties_broadcast_standard")));
		message = getString(BNResourceManager.getString("v7_connection_failed"));
		themeAlertDialog.setThemeTitle(title);
		themeAlertDialog.setThemeMessage(message);

		themeAlertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean result = false; 
				if((keyCode == KeyEvent.KEYCODE_BACK) 
						&& (event.getAction() == KeyEvent.ACTION_DOWN)) {   
					dialog.dismiss();
					engine.setEventHandler(null);
					finish();
					result = true;
				}
				return result;
			}
		});
		themeAlertDialog.setOKButtonListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				themeAlertDialog.dismiss();
				engine.setEventHandler(null);

				finish();
			}
		});
		themeAlertDialog.setCancelButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!bInitiated) {
					try { initEngine(null); } catch(Exception e) { 
						BNLogger.w("DEBUG", "Error/initEngine(null): %s", e);
					}
				}
				appDelegate.setRecodedFileOnly(true);
				goNextState(State.Finish);
				themeAlertDialog.dismiss();
			}
		});
		themeAlertDialog.show();
	}
	///////////////////////////////////////////////////////////////////

	@Override
	public void finishActivity() {
		finish();
	}

	/**
	 * Runs one search thread at a time. It returns false while a search is running; otherwise it
	 * counts the attempt and starts a thread with the current engine.
	 */
	public boolean startFindDevices() {
		boolean result;
		if (searchDeviceAsyncThread != null && searchDeviceAsyncThread.isAlive()) {
			result = false;
		} else {
			searchTryCount++;
			searchDeviceAsyncThread = new SearchDeviceAsyncThread(engine);
			searchDeviceAsyncThread.start();
			result = true;
		}
		return result;
	}
	public void stopFindDevice() {
		if (searchDeviceAsyncThread != null && searchDeviceAsyncThread.isAlive()) {
			searchDeviceAsyncThread.quit();
		}
	}

	/**
	 * Background device search using the engine's device finder. Results go to searchedDeviceList,
	 * and completion is signalled by a UID_DEVICE_SEARCH_DONE message to handler.
	 */
	public class SearchDeviceAsyncThread extends Thread {
		public List<SearchedDevice> searchedDeviceList = new ArrayList<PrepareWifiActivity.SearchedDevice>();
		public boolean done;
		public BREngine engine;

		public SearchDeviceAsyncThread(BREngine engine) {
			this.engine = engine;
		}
		public void quit() {
			// Interrupting wakes a sleeping thread with an exception. done keeps needFinish true
			// after Thread.interrupted has cleared the flag.
			interrupt();
			done = true;
		}
		public boolean needFinish() {
			return Thread.interrupted() || done;
		}
		@Override
		public void run() {
			super.run();

			try {
				BNLogger.w("DEBUG", "start search devices!");

				// wait until network connection finishes.
				{
					long t = SystemClock.uptimeMillis();
					boolean timeout = false;
					ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					BNLogger.w("DEBUG", "Network status : %s", ni);
					// Waits, checking every 10 ms, until Wi-Fi reports connected or more than 5000
					// ms have passed; the search then starts either way.
					while (ni == null || !ni.isConnected()) {
						timeout = SystemClock.uptimeMillis() - t <= 5000;
						if (!timeout) {
							break;
						}
						sleep(10);
						ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					}
					BNLogger.w("DEBUG", "timeout? : %s", timeout);
				}

				searchedDeviceList.clear();

				// The first pass uses a 2000 ms finder timeout.
				engine.setDeviceFinderTimeout(2000); 
				int option = 5;
				engine.setDeviceFinderOption(option);				
				engine.setDeviceFinderStart();	// Search Server

				int retry = 0;

				BNLogger.w("DEBUG", "DeviceFinderStart!!!");
				
				while(needFinish() == false)
				{
					if(engine.isDeviceFinderSearchCompleted()==true )
					{
						final int c = engine.getDeviceFinderSearchedCount();
						// An empty result gets one retry with a 5000 ms timeout. Trace: the first
						// empty result makes retry 1, which is below 2, so the finder restarts; a
						// second empty result makes retry 2 and ends the search with an empty
						// list.
						if (c == 0) {
							if (++retry < 2) {
								BNLogger.w("DEBUG", "retry:%d/again with timeout 5000 ms.", retry);
								engine.setDeviceFinderTimeout(5000); 
								engine.setDeviceFinderOption(option);				
								engine.setDeviceFinderStart();	// Search Server
								continue;
							} else {
								BNLogger.w("DEBUG", "retry:%d/stop", retry);
								break;
							}
						} else {
							for (int i = 0; i < c; i++) {
								// Each index is selected before the SearchedDevice is built,
								// because its constructor reads the finder's current device.
								engine.setDeviceFinderDeviceIndex(i);
								SearchedDevice device = new SearchedDevice(engine);
								if (isValidDevice(device)) {
									BNLogger.w("DEBUG", "[VALID]device:%s", device);
									searchedDeviceList.add(device);
								} else {
									BNLogger.w("DEBUG", "[INVALID]device:%s", device);
								}
							}
							
							// Sorted by upper-cased name, so the list dialog is case-insensitively
							// alphabetical; for example, "alpha" comes before "Beta".
							Collections.sort(searchedDeviceList, new Comparator<SearchedDevice>() {
								@Override
								public int compare(SearchedDevice lhs, SearchedDevice rhs) {
									return lhs.name.toUpperCase().compareTo(rhs.name.toUpperCase());
								}
							});
							break;
						}
					}
				  	sleep(10);
				}
			} catch (Exception e) {
				BNLogger.e("DEBUG", "%s", Arrays.toString(e.getStackTrace()));
			} finally {
				// Always posted, also after an exception or quit(), so the UI handler sees every
				// search end, with the list possibly empty. onDestroy drops the one its quit() ends.
				handler.sendEmptyMessage(UID_DEVICE_SEARCH_DONE);
			}
		}
		
		public boolean isValidDevice(SearchedDevice device) {
			// Keeps type 1 receivers on port 9961 or 9981; for example, type 1 on 9981 passes,
			// while type 2 on 9961 does not.
			return device != null  && device.type == 1 && (device.portNumber == 9961 || device.portNumber == 9981);
		}
	}
	
	public class SearchedDevice  {
		public SearchedDevice(String name, int type, String ipAddr, int portNumber) {
			this.name = name;
			this.type = type;
			this.ipAddr = ipAddr;
			this.portNumber = portNumber;
		}
		public SearchedDevice(BREngine engine) {
			// Reads whichever device the finder's index currently points to.
			this(engine.getDeviceFinderDeviceName(), engine.getDeviceFinderDeviceType(), engine.getDeviceFinderDeviceIPAddress(), engine.getDeviceFinderDevicePortNumber());
		}
		@Override
		public String toString() {
			return "SearchedDevice [name=" + name + ", type=" + type + ", ipAddr=" + ipAddr + ", portNumber=" + portNumber + "]";
		}
		public String name;
		public int type;
		public String ipAddr;
		public int portNumber;
	}


	/**
	 * This is background state changed receiver
	 *
	 */
	public class WifiStateReceiver extends BroadcastReceiver {

		public WifiStateReceiver() {
		}

		/**
		 * Listens for supplicant state and network state changes; registered in onResume and
		 * unregistered in onPause.
		 */
		public IntentFilter getFilter() {
			IntentFilter filter = new IntentFilter();
			filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
			filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			return filter;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Both broadcasts are ignored unless the machine is in WaitConnectSSID.
			String action = intent.getAction();
			if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
				BNLogger.w("DEBUG", "{SUPPLICANT_STATE_CHANGED_ACTION/state:%s}", opState);
				SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
				int error = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
				BNLogger.w("DEBUG", "state:%s, error:%d", state, error);
				if (opState != State.WaitConnectSSID) {
					BNLogger.w("DEBUG", "ignore [SUPPLICANT_STATE_CHANGED_ACTION]");
					return;
				}
				
				// An authentication error removes the saved network for pairedSSID so its password
				// is not reused, then a new scan leads to the picker.
				if (error == 1) { // wrong passwd
					BNLogger.w("DEBUG", "paired ssid: %s need to be removed from the list", pairedSSID);
					// need to be removed
					if (!TextUtils.isEmpty(pairedSSID)) {
						WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
						WifiConfiguration config = WifiUtil.getInstance().findWifiConfiguration(wifi, pairedSSID);
						if (config != null) 
							wifi.removeNetwork(config.networkId);
					}

					startSSIDScan();
		            goNextState(State.WaitScanSSID);
					return;
				}
				
			} else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				
				{
					if (opState != State.WaitConnectSSID) {
						BNLogger.w("DEBUG", "ignore [NETWORK_STATE_CHANGED_ACTION]");
						return;
					}
					NetworkInfo ni = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
					if (ni == null || ni.getType() != ConnectivityManager.TYPE_WIFI) { return; }

					// A Wi-Fi connection to the paired SSID sends the machine back to Paired,
					// whose next tick sees the completed connection and starts the device search.
					if (ni.isConnected()) {
						WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
						WifiInfo info = wifi.getConnectionInfo();
						BNLogger.w("DEBUG", "[NETWORK_STATE_CHANGED_ACTION]connection info : [SSID:%s] %s", info.getSSID(), info);
						
						BNLogger.w("DEBUG", "[NETWORK_STATE_CHANGED_ACTION]paired ssid: %s / found ssid: %s", pairedSSID, info.getSSID());
						if (info != null) {
							String ssid = info.getSSID();
							if (ssid != null && ssid.equals(pairedSSID)) {
								BNLogger.i("DEBUG", "Go next state! Paired!");
								goNextState(State.Paired);
								return;
							}
						}
					}

				}
			}
		}

	}

	public void openDialog(int id, Object arg) {
		// Builds the device list dialog for DLG_SEARCH_LIST; other ids do nothing. arg must be the
		// List of SearchedDevice produced by the search.
		BNLogger.w("DEBUG", "openDialog(%d)", id);

		if (themeAlertDialog == null) {
			themeAlertDialog = new ThemeAlertDialog(this, BNResourceManager.getStyle("Theme.Dialog"));
		}
		
		switch (id) {
		case DLG_SEARCH_LIST:
			themeAlertDialog.setCancelable(false);
			themeAlertDialog.setThemeTitle(getString(BNResourceManager.getString("msg_ap_title_select_deivce")));

			View view = getLayoutInflater().inflate(BNResourceManager.getLayout("dlg_aplist"), null);
			TextView aplistview = (TextView) view.findViewById(android.R.id.text1);
			aplistview.setVisibility(View.GONE);
			final ListView listView = (ListView) view.findViewById(android.R.id.list);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listView.setAdapter(new SearchedDeviceAdapter(this, (List<SearchedDevice>)arg, listView));
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					((SearchedDeviceAdapter)parent.getAdapter()).notifyDataSetChanged();
					
					// Submit stays disabled until a row is chosen, so the checked position read on
					// OK is a valid index.
					themeAlertDialog.getSubmitButton().setEnabled(true);
				}
			});
			themeAlertDialog.setView(view);
			themeAlertDialog.getSubmitButton().setEnabled(false);
			themeAlertDialog.setOKButtonListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					themeAlertDialog.dismiss();
					int pos = listView.getCheckedItemPosition();
					SearchedDevice device = (SearchedDevice)((List)arg).get(pos);
					BNLogger.w("DEBUG", "device:%s", device);
					// The connect outcome itself arrives later through the engine event handler.
					if (connectToDevice(device)) {
						goNextState(State.WaitFirmwareVerCheck);
					}
				}
			});
			themeAlertDialog.setCancelButtonListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					themeAlertDialog.dismiss();
			        // Cancelling the device list ends the whole process.
			        android.os.Process.killProcess(android.os.Process.myPid());
			        finish();
				}
			});

			themeAlertDialog.show();
			
			break;
		default: break;
		}
	}

	/**
	 * Draws each device with a radio button and a highlight tied to the list's checked position.
	 * The item click handler re-renders all rows, so the mark follows the latest choice.
	 */
	public class SearchedDeviceAdapter extends ArrayAdapter<SearchedDevice> {
		private ListView listView;
		public SearchedDeviceAdapter(Context context, List<SearchedDevice> list, ListView listView) {
			super(context, BNResourceManager.getLayout("listitem_searched_device"), list);
			this.listView = listView;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Rows are reused through convertView and inflated only when none is given.
			if (v == null) {
				v = getLayoutInflater().inflate(BNResourceManager.getLayout("listitem_searched_device"), null);
			}

			SearchedDevice item = getItem(position);
			boolean isChecked = position == listView.getCheckedItemPosition();
			TextView name = (TextView)v.findViewById(android.R.id.text1);
			TextView ip = (TextView)v.findViewById(android.R.id.text2);
			RadioButton rb = (RadioButton)v.findViewById(BNResourceManager.getId("radio"));
			

			name.setText(item.name);
			ip.setText(String.format("(%s)", item.ipAddr));
			rb.setChecked(isChecked);
			v.setBackgroundResource(BNResourceManager.getDrawable(isChecked ? "dlg_bg_list" : "channel_listview_cell_background"));

			return v;
		}
	}
			
	/**
	 * Landscape moves the logo and URL image to the right and pins the product name to the
	 * top-left; portrait centers all three. Adding a rule with 0 removes it. The 50 dp right
	 * margin is the same in both; at a density of 2 it becomes 100 px.
	 */
	public void handleOrientation(int orientation) {
		ImageView logo = (ImageView)findViewById(BNResourceManager.getId("logo"));
		ImageView productName = (ImageView)findViewById(BNResourceManager.getId("product_name"));
		ImageView url = (ImageView)findViewById(BNResourceManager.getId("url"));
	
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			LinearLayout.LayoutParams logoParams = (LinearLayout.LayoutParams)logo.getLayoutParams();
			logoParams.gravity = Gravity.RIGHT;
			logo.setLayoutParams(logoParams);

			RelativeLayout.LayoutParams productNameParams = (RelativeLayout.LayoutParams)productName.getLayoutParams();
			float right = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
			productNameParams.setMargins(0,0,(int)right, 0);
			productNameParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			productNameParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			productNameParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
			productName.setLayoutParams(productNameParams);
			
			LinearLayout.LayoutParams urlParams = (LinearLayout.LayoutParams)url.getLayoutParams();
			urlParams.gravity = Gravity.RIGHT;
			url.setLayoutParams(urlParams);
		} else {
			LinearLayout.LayoutParams logoParams = (LinearLayout.LayoutParams)logo.getLayoutParams();
			logoParams.gravity = Gravity.CENTER_HORIZONTAL;
			logo.setLayoutParams(logoParams);

			RelativeLayout.LayoutParams productNameParams = (RelativeLayout.LayoutParams)productName.getLayoutParams();
			float right = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
			productNameParams.setMargins(0,0,(int)right, 0);
			productNameParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			productNameParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
			productNameParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			productName.setLayoutParams(productNameParams);
			
			LinearLayout.LayoutParams urlParams = (LinearLayout.LayoutParams)url.getLayoutParams();
			urlParams.gravity = Gravity.CENTER_HORIZONTAL;
			url.setLayoutParams(urlParams);

		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-applies the orientation layout for the new configuration.
		handleOrientation(newConfig.orientation);
	}
}
