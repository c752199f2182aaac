/*
 * Runs an automatic channel scan through the shared engine, shows its progress, and returns a
 * result to the hosting ChannelScanActivity. prepareToLoad waits until playback has stopped,
 * registers the handler, resets state and starts the first scan group. The handler then receives
 * engine messages: 3000 updates the progress bar and appends new channels to the list, and 3001
 * either starts the next group or finishes. The stop, cancel and rescan dialogs set the isJustDone
 * and isJustDoneNAgain flags before they stop, pause or resume the engine. The next 3001 message
 * reads those flags to choose between naming the result, rolling it back, or scanning again.
 */
package kr.co.brivivex.tivizen.DvbtEuPhoneWifi.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valups.brengine.BREngine;
import com.valups.brengine.T1Status;
import com.valups.brengine.channellist.T1ChannelInfo;
import com.valups.brengine.scanlist.T1ScanDataInfo;
import com.valups.brengine.scanlist.T1ScanDataProperty;

import java.util.ArrayList;
import java.util.List;

import kr.co.brivivex.baristar.listview.BNBaseAdapter;
import kr.co.brivivex.baristar.ui.BNFragment;
import kr.co.brivivex.baristar.util.BNLogger;
import kr.co.brivivex.baristar.util.BNResourceManager;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.AppDelegate;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.brengine.BREngineAdapter;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.data.TvnbChannel;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.localization.ChracterSetManager;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.localization.CountryChannelListInfo;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.ui.phone.ChannelScanActivity;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.util.ThemeAlertDialog;

/**
 * Fragment that drives the scan and owns its dialogs. Its public counters and flags are shared
 * between the engine handler, the dialog listeners and the scan routines, and all of them run on
 * the main looper.
 */
public class AutoChannelScanFragment extends BNFragment {
	private final static String TAG = AutoChannelScanFragment.class.getSimpleName();
    /**
     * Id that openDialog accepts for the dialog where the user names the scan.
     */
    public final static int DLG_SET_NAME = 0;

    /**
     * Group passed to the engine scan string. It starts at 1, or at 2 when getIsMeron is set.
     * scanNextGroup moves it 1→2, or 1→3→4→2 for Australia, and group 2 is the last.
     */
    public int nCurrentScanGroup = 1;
    /**
     * Sum of the slot counts of the groups already finished. It is added to the in-group index so
     * that the percentage keeps rising across groups.
     */
    public int nScanFinished = 0;
    /**
     * Denominator of the progress percentage. It is recomputed in setInitScanValue and reduced by
     * the VHF band count for getIsMeron.
     */
    public int nTotalChannelCount;
    private ProgressBar mProgressBar;
    private TextView channelScanStatus;
    private TextView mStatusLabel;
    private ListView mListView;
    private BREngine engine;

	private ThemeAlertDialog showStopDialog;
    private ThemeAlertDialog showCancelDialog;
    private ThemeAlertDialog showRescanDialog;

    private ChannelListAdapter mListAdapter;
    /**
     * Low 16 bits of arg1 from the latest 3000 message. It is added to nScanFinished when a group
     * ends.
     */
    public int nGroupChannel = 0;
    /**
     * Running count of channels found. It is the sum of the low halves of arg2 from every 3000
     * message whose high half is non-zero.
     */
    public int found;
    /**
     * Value of found when the list was last updated. Engine list entries from preFound up to found
     * are the ones not yet shown.
     */
    public int preFound;
    private View mRootView;
    private AppDelegate appDelegate;
    /**
     * Passed to getEngineScanString. It is true for the first group of a scan and set false by
     * scanNextGroup for every later group.
     */
    public boolean isClearStorage = true;
    /**
     * Set by showNoScanResultConfirmDialog after it pauses the scan. handleRescanCancel reads it
     * to resume instead of stopping, and the 3001 handler reads it to restart the scan.
     */
    public boolean isJustDoneNAgain = false;
    /**
     * True after a confirmed stop and false after a confirmed cancel. It decides whether the final
     * 3001 message opens the naming dialog or rolls back.
     */
    public boolean isChannelInfoChanged = false;
    /**
     * True once the user has confirmed stop or cancel. The 3001 handler then takes the user-ended
     * branch and no longer advances groups.
     */
    public boolean isJustDone = false;
    /**
     * Channels shown in the list, in the order they were found. It is cleared by setInitScanValue.
     */
    public List<TvnbChannel> channeListData = new ArrayList<>();
    private ChannelScanActivity mParentActivity;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

        // The cast requires the host activity to be a ChannelScanActivity and throws
        // ClassCastException otherwise. The activity is used later for results, scan counts and
        // finish.
        this.mParentActivity = (ChannelScanActivity) getActivity();
        appDelegate = (AppDelegate) mParentActivity.getApplicationContext();
        // Phones are locked to portrait during the scan, and large screens keep their orientation.
        if (!appDelegate.isLargeScreen(getActivity())) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

		this.mRootView = inflater.inflate(BNResourceManager.getLayout("fragment_auto_channel_scan"), null);
        this.engine = appDelegate.getTvnbEngine();

        // getIsMeron scans only group 2, so the first 3001 message with zero arguments completes
        // the scan.
        if(appDelegate.getIsMeron())
            nCurrentScanGroup = 2;

		// The layout must be built first, because prepareToLoad calls setInitScanValue, which
		// writes to the progress bar and labels.
		initLayout();
		prepareToLoad();
		
 		return mRootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The fragment instance is kept across activity re-creation, so the counters and list
		// survive a configuration change.
		setRetainInstance(true);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		BNLogger.i(TAG, "%s", new Throwable().getStackTrace()[0].getMethodName());
		super.onDestroyView();
        // Unregisters the handler so that engine messages arriving after the views are gone do not
        // touch them.
        engine.removeEventHandler(handler);

        if (showStopDialog != null) {
            showStopDialog.dismiss();
            showStopDialog = null;
        }
        if (showCancelDialog != null) {
            showCancelDialog.dismiss();
            showCancelDialog = null;
        }
        if (showRescanDialog != null) {
            showRescanDialog.dismiss();
            showRescanDialog = null;
        }
        // Clears the scan flag whenever the view is torn down, including mid-scan.
        appDelegate.setScanFlag(false);
	}
	
	public void initLayout() {
		retrieveUIObjRefs();
		registerUIActionHandler();
	}

	public void retrieveUIObjRefs() {
        mProgressBar = (ProgressBar) mRootView.findViewById(BNResourceManager.getId("progress_bar"));
        mStatusLabel = (TextView) mRootView.findViewById(BNResourceManager.getId("lbl_progress_status"));
        channelScanStatus = (TextView) mRootView.findViewById(BNResourceManager.getId("channelScanStatus"));
        mListView = (ListView) mRootView.findViewById(BNResourceManager.getId("list_view"));

		// The adapter starts empty. The 3000 handler fills it through setArrayList and reloadData.
		mListAdapter = new ChannelListAdapter(getActivity(), BNResourceManager.getLayout("cell_auto_channel_scan"));
		mListView.setAdapter(mListAdapter);
		mListAdapter.reloadData();
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}

	public void registerUIActionHandler() {
	}
	
	/**
	 * Blocks the calling thread until the engine reports no playback. It then subscribes to engine
	 * events and starts the first group.
	 */
	public void prepareToLoad() {
        /** wait until playback has stopped before scanning */
        T1Status st = new T1Status();
        // The do-while reads the status at least once and re-polls every 50 ms while isPlaying
        // stays true. An interrupt is only logged, and polling continues.
        do {
            engine.getStatus(st);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                BNLogger.e(TAG, "error=%s", e.getMessage());
            }
        }while (st.isPlaying);

        // The handler is registered before startScan, so the first progress message cannot be
        // missed.
        engine.addEventHandler(handler);

        int nChannelCount = CountryChannelListInfo.getTotalChannelCount(appDelegate);
        BNLogger.i(TAG, "nChannelCount = %d", nChannelCount);
        /** Meron devices scan without the VHF band */
        if(appDelegate.getIsMeron())
            nChannelCount -= CountryChannelListInfo.getVhfBandCount();

        BNLogger.i(TAG, "nChannelCount = %d", nChannelCount);
        // The state must be reset before the routine builds the scan string, because that string
        // depends on isClearStorage and nCurrentScanGroup.
        setInitScanValue();
        doAutoChannelScanRoutine();
	}

	@Override
	public void reloadData() {
	}
	
	/**
	 * Receives engine events on the main looper. Every value it reads from the message is packed
	 * as two 16-bit halves.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
	        switch (msg.what) {
	        	case 3000:
	        	{
                    // The message splits each argument into two halves. For example, arg1
                    // 0x00050020 gives index 5 and slot 32.
                    int index = (msg.arg1 & 0xffff0000) >> 16;
                    int slot = (msg.arg1 & 0x0000ffff);
                    int detected = (msg.arg2 & 0xffff0000) >> 16;
                    int found = (msg.arg2 & 0x0000ffff);
                    BNLogger.w("DEBUG", "msg.arg1:0x%08x(%d/%d), msg.arg2:0x%08x(%d/%d)",
                            msg.arg1, index & 0xffff, slot,
                            msg.arg2, detected & 0xffff, found
                    );

	        		// This value is the same as slot. It is kept so that the end of the group can
	        		// add it to nScanFinished.
	        		nGroupChannel = (msg.arg1 & 0x0000ffff);
                    int nTotalPercent = (nScanFinished + index);
                    // Example: nScanFinished 40, index 10 and nTotalChannelCount 100 give (50 ×
                    // 100) / 100 = 50 percent.
                    int nPercent = (int) ((float)(nTotalPercent * 100) / nTotalChannelCount);

                    // Only values strictly between 0 and 100 are applied. setInitScanValue sets 1
                    // and finishChannelScanned sets 100, so the bar never hits either end
                    // mid-scan.
                    if(nPercent > 0 && nPercent < 100)
                        mProgressBar.setProgress(nPercent);

                    // The found count is only increased when the high half of arg2 is non-zero. A
                    // message with a zero high half changes progress only.
                    if((msg.arg2 & 0xffff0000) != 0) {
                        //set list;
                        AutoChannelScanFragment.this.found += (msg.arg2 & 0x0000ffff);
                        // The label and list are rebuilt only when the total has actually grown.
                        if(preFound != AutoChannelScanFragment.this.found) {
                            String channels = Integer.toString(AutoChannelScanFragment.this.found);
                            mStatusLabel.setText(channels + " " + getString(BNResourceManager.getString("caption_channel_found")));

                            /** get lastest item from channel list */
                            List<T1ChannelInfo> chList = engine.getDVBTChannelList();
                            T1ChannelInfo channelInfo;
                            // Copies the new engine entries at indices preFound to found-1. The
                            // engine list therefore needs at least found entries, or get throws
                            // IndexOutOfBoundsException.
                            for(int i=preFound; i<AutoChannelScanFragment.this.found; i++) {
                                channelInfo = chList.get(i);
                                channeListData.add(new TvnbChannel(channelInfo));
                            }

                            mListAdapter.setArrayList(channeListData);
                            mListAdapter.reloadData();
                            // Advances the mark so that the next message copies only later
                            // entries.
                            preFound = AutoChannelScanFragment.this.found;
					    }
                    }
	        		break;
	        	}
	        	case 3001:
	        	{
                    BNLogger.v(TAG, "SCAN_DONE..............");
                    BNLogger.w("DEBUG", "[SCAN_DONE]isJustDone:%s, isJustDoneNAgain:%s", isJustDone, isJustDoneNAgain);
                    // A scan that ended on its own arrives here. Only zero arguments on both act,
                    // and any other values are ignored.
                    if(!isJustDone) {
                        if (msg.arg1 == 0 && msg.arg2 == 0) {
                            // Group 2 is the last group, so its end finishes the scan.
                            if (nCurrentScanGroup == 2) {
                                if (msg.arg1 == 0 && msg.arg2 == 0) {
									channelScanStatus.setText(getString(BNResourceManager.getString("caption_scan_done")));
                                    finishChannelScanned();
                                }
                            } else {
                                BNLogger.w("DEBUG", "scan next group");
                                // Example: group 1 reported slot 40, so progress in the next group
                                // starts from 40 out of nTotalChannelCount.
                                nScanFinished += nGroupChannel;
                                scanNextGroup();
                            }
                        }
                    }else {
                        // After a user stop or cancel, only the message with arg1 1 and arg2 0
                        // acts.
                        if(msg.arg1 == 1 && msg.arg2 == 0) {
                            // This path is reached when the flags leave both set. It resets
                            // everything and starts a fresh scan from the first group.
                            if(isJustDoneNAgain) {
                                isJustDoneNAgain = false;
                                isJustDone = false;
                                setInitScanValue();
                                doAutoChannelScanRoutine();
                            }else{
                                // A stop keeps the results and asks for a name. A cancel rolls the
                                // storage back and returns RESULT_CANCELED.
                                if (isChannelInfoChanged) {
                                    String name = getString(BNResourceManager.getString("msg_chm_unknown"), mParentActivity.getNextScanCount(true));
                                    setFirstChannelScanName(appDelegate.getSelectedCountryCode(), name);
                                    openDialog(DLG_SET_NAME, null);
                                } else {
                                    Intent data = new Intent();
                                    engine.rollbackDataStorage();
                                    mParentActivity.setResult(Activity.RESULT_CANCELED, data);
                                    mParentActivity.finish();
                                }
                            }
                        }
                    }
	        		break;
	        	}
	        }
		}
	};

        /**
         * Completes a scan that ended naturally. If nothing was found it offers a rescan,
         * otherwise it notifies the activity and saves the scan under a generated name.
         */
        public void finishChannelScanned() {
            BNLogger.w("DEBUG", "finishChannelScanned");
            mProgressBar.setProgress(100);

            // The result is handled only while the device is connected. When it is not, the bar
            // shows 100 and nothing else happens.
            if(!appDelegate.isDeviceNotconnect()) {
                if (found == 0) {
                    showRescanConfirmDialog();
                } else {
                    mParentActivity.complete();

                    // The generated name uses the activity's next scan count.
                    // setFirstChannelScanName then writes it to the first scan data entry and
                    // clears the scan flag.
                    String name = getString(BNResourceManager.getString("msg_chm_unknown"), mParentActivity.getNextScanCount(true));
                    BNLogger.w("DEBUG", "setFirstChannelScanName/auto save:%s", name);
                    setFirstChannelScanName(appDelegate.getSelectedCountryCode(), name);
                }
            }
        }

        /**
         * Resets counters, flags, list and labels for a fresh scan from the first group. Because
         * it touches views, it must run after retrieveUIObjRefs.
         */
        public void setInitScanValue() {
            isJustDone = false;
            isJustDoneNAgain = false;

            found = 0;
            preFound = 0;
            mProgressBar.setProgress(1);
            if(appDelegate.getIsMeron())
                nCurrentScanGroup = 2;
            else
                nCurrentScanGroup = 1;

            nScanFinished = 0;
            // Recomputed here so that a rescan uses the currently selected country.
            nTotalChannelCount = CountryChannelListInfo.getTotalChannelCount(appDelegate);
            if(appDelegate.getIsMeron())
                nTotalChannelCount -= CountryChannelListInfo.getVhfBandCount();

            // Resetting to true marks the next startScan as the first group of a new scan.
            isClearStorage = true;
            channeListData.clear();
            mStatusLabel.setText("0 " + getString(BNResourceManager.getString("caption_channel_found")));
            channelScanStatus.setText(getString(BNResourceManager.getString("message_scanning_channels")));
        }

        /** group 2 is the last group; Australia passes through groups 3 and 4 before it */
        public void scanNextGroup() {
            // Groups after the first run with isClearStorage false, so their results add to the
            // first group's results.
            isClearStorage = false;
            switch (nCurrentScanGroup) {
                case 1:
                    if (!CountryChannelListInfo.isScanningAustralia())
                        nCurrentScanGroup = 2;
                    else
                        nCurrentScanGroup = 3;
                    break;
                case 2:
                    // Group 2 is final, and a call in that state returns without starting another
                    // scan.
                    return;
                case 3:
                    nCurrentScanGroup = 4;
                    break;
                case 4:
                    nCurrentScanGroup = 2;
                    break;
            }
            doAutoChannelScanRoutine();
        }

        /**
         * Builds the engine scan string from isClearStorage and nCurrentScanGroup, then starts the
         * scan. Results come back through the handler.
         */
        public void doAutoChannelScanRoutine() {
            try {
                int retryCnt = 0;
                String strScan = BREngineAdapter.getEngineScanString(isClearStorage, nCurrentScanGroup);
                BNLogger.w("DEBUG", "getEngineScanStringSatellite/info:%s", strScan);
                // Makes up to 10 attempts, sleeping 100 ms after each failure, so it can block for
                // about a second.
                while (retryCnt++ < 10) {
                    if (engine.startScan(strScan)){
                        break;
                    }
                    Thread.sleep(100);
                }
                // The scan flag is set once the loop ends, whether or not startScan succeeded.
                appDelegate.setScanFlag(true);
            } catch (Exception e) {
                BNLogger.e(TAG, "error=" + e.getMessage());
            }
        }


        /**
         * Handles cancel or back on the rescan dialog. The result depends on which flags led to
         * that dialog.
         */
        public void handleRescanCancel() {
            BNLogger.w("DEBUG", "handleRescanCancel/isJustDone:%s/isJustDoneNAgain:%s",
                    isJustDone, isJustDoneNAgain
                    );
            // The previous character set and country are restored in every case except the resume
            // case below.
            if(isJustDone || !isJustDoneNAgain) {
                restoreCharacterSet();
            }
            // This is the showNoScanResultConfirmDialog path. The scan was only paused, so it
            // resumes and the flag is cleared.
            if(!isJustDone && isJustDoneNAgain) {
                engine.resumeScan();
                isJustDoneNAgain = false;
            } else{
                // No user stop preceded this, which means the scan ended with zero channels. It
                // rolls back and closes the activity with RESULT_CANCELED.
                if(!isJustDone && !isJustDoneNAgain) {
                    BNLogger.w("DEBUG", "!isJustDone && !isJustDoneNAgain");
                    engine.rollbackDataStorage();
                    Intent data = new Intent();
                    mParentActivity.setResult(Activity.RESULT_CANCELED, data);
                    showRescanDialog.dismiss();
                    mParentActivity.finish();
                }else {
                    // Otherwise the branch acts like a confirmed cancel. The next 3001 message,
                    // with arg1 1 and arg2 0, then rolls back because isChannelInfoChanged is
                    // false.
                    isJustDone = true;
                    isJustDoneNAgain = false;
                    isChannelInfoChanged = false;
                    engine.stopScan(true);
                }
            }
        }
	
	/**
	 * Shows the no-channels dialog and lazily creates a single reused instance.
	 * setCancelable(false) leaves the buttons and back key as the only exits.
	 */
	public void showRescanConfirmDialog() {
        BNLogger.w("DEBUG", "showRescanConfirmDialog");
        String title = this.getString(BNResourceManager.getString("caption_channel_scan"));
        String message = this.getString(BNResourceManager.getString("message_no_channel_scaned"));

        if (showRescanDialog == null) {
            showRescanDialog = new ThemeAlertDialog(this.mParentActivity, BNResourceManager.getStyle("Theme.Dialog"));
        }
        showRescanDialog.setCancelable(false);
        showRescanDialog.setAdjustLayoutWidth(appDelegate.getScreenOrientation());
        showRescanDialog.setThemeTitle(title);
        showRescanDialog.setThemeMessage(message);
        showRescanDialog.setThemeCancelBtnVisible(true);

        // OK discards the stored data, resets all state and starts again from the first group.
        showRescanDialog.setOKButtonListener(v -> {
            BNLogger.w("DEBUG", "isJustDoneNAgain : %s", isJustDoneNAgain);
            engine.rollbackDataStorage();
            setInitScanValue();
            doAutoChannelScanRoutine();
            showRescanDialog.dismiss();
        });
        showRescanDialog.setCancelButtonListener(v -> {
            handleRescanCancel();
            showRescanDialog.dismiss();
        });
        // Back on key-down acts like the cancel button. Other keys are passed on by returning
        // false.
        showRescanDialog.setOnKeyListener((dialog, keyCode, event) -> {
            boolean bResult = false;
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                handleRescanCancel();
                showRescanDialog.dismiss();
                bResult = true;
            }
            return bResult;
        });
        showRescanDialog.show();
	}
	
	/**
	 * Pauses the scan while the user decides whether to cancel it.
	 */
	public void showCancelConfirmDialog() {
        BNLogger.w("DEBUG", "showCancelConfirmDialog");
	    engine.pauseScan();
        String title = this.getString(BNResourceManager.getString("caption_channel_scan"));
        String message = this.getString(BNResourceManager.getString("message_cancel_scan"));

        if (showCancelDialog == null) {
            showCancelDialog = new ThemeAlertDialog(this.mParentActivity, BNResourceManager.getStyle("Theme.Dialog"));
        }
        showCancelDialog.setCancelable(false);
        showCancelDialog.setAdjustLayoutWidth(appDelegate.getScreenOrientation());
        showCancelDialog.setThemeTitle(title);
        showCancelDialog.setThemeMessage(message);
        showCancelDialog.setThemeCancelBtnVisible(true);

        // Confirming cancel restores the character set and stops the engine with true. The
        // following 3001 message then rolls back and finishes with RESULT_CANCELED.
        showCancelDialog.setOKButtonListener(v -> {
            restoreCharacterSet();
            isJustDone = true;
            isChannelInfoChanged = false;
            engine.stopScan(true);
            showCancelDialog.dismiss();
        });
        // Declining, by button or by back key, only resumes the paused scan, and all flags stay as
        // they were.
        showCancelDialog.setCancelButtonListener(v -> {
            engine.resumeScan();
            showCancelDialog.dismiss();
        });
        showCancelDialog.setOnKeyListener((dialog, keyCode, event) -> {
            boolean bResult = false;
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                engine.resumeScan();
                showCancelDialog.dismiss();
                bResult = true;
            }
            return bResult;
        });
        showCancelDialog.show();
	}
	
	/**
	 * Pauses the scan while the user decides whether to stop early and keep what was found.
	 */
	public void showStopConfirmDialog() {
        BNLogger.w("DEBUG", "showStopConfirmDialog");
        engine.pauseScan();
        String title = this.getString(BNResourceManager.getString("caption_channel_scan"));
        String message = this.getString(BNResourceManager.getString("message_stopscan"));

        if (showStopDialog == null) {
            showStopDialog = new ThemeAlertDialog(this.mParentActivity, BNResourceManager.getStyle("Theme.Dialog"));
        }
        showStopDialog.setCancelable(false);
        showStopDialog.setAdjustLayoutWidth(appDelegate.getScreenOrientation());
        showStopDialog.setThemeTitle(title);
        showStopDialog.setThemeMessage(message);
        showStopDialog.setThemeCancelBtnVisible(true);

        // Confirming stop sets isChannelInfoChanged, so the following 3001 message opens the
        // naming dialog.
        showStopDialog.setOKButtonListener(v -> {
            isJustDone = true;
            isChannelInfoChanged = true;
            engine.stopScan(false);
            showStopDialog.dismiss();
        });
        showStopDialog.setCancelButtonListener(v -> {
            engine.resumeScan();
            showStopDialog.dismiss();
        });
        showStopDialog.setOnKeyListener((dialog, keyCode, event) -> {
            boolean bResult = false;
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                engine.resumeScan();
                showStopDialog.dismiss();
                bResult = true;
            }
            return bResult;
        });
        showStopDialog.show();
	}
	
	/**
	 * Pauses the scan and marks the rescan dialog as opened mid-scan. Because of that mark, its
	 * cancel resumes the scan instead of ending it.
	 */
	public void showNoScanResultConfirmDialog() {
        engine.pauseScan();
	    isJustDoneNAgain = true;
		showRescanConfirmDialog();
	}
	
	/**
	 * Returns RESULT_OK to the host and closes it.
	 */
	public void finishChannelScan() {	
		BNLogger.i(TAG, "@@ AUTO_CHANNEL_SCAN_RESULT SEND");

        Intent data = new Intent();
        mParentActivity.setResult(Activity.RESULT_OK, data);
        mParentActivity.finish();
	}

	/**
	 * Puts back the character set from appDelegate.getPreviousCS and the previously selected
	 * country code.
	 */
	private void restoreCharacterSet() {
        BNLogger.i(TAG, "RESTORE RESTORE RESTORE CHARACTER SET !!!!!!!!!!!!!!!!!!!!!!!!!!!");
		ChracterSetManager csManager = ChracterSetManager.getCharacterSetManager(mParentActivity);
		csManager.setCharacterSet(appDelegate.getPreviousCS());
		appDelegate.restoreSelectedCountryCode();
	}

    /**
     * Only DLG_SET_NAME builds a dialog, and any other id does nothing.
     */
    public void openDialog(int id, Object arg) {
        BNLogger.w("DEBUG", "openDialog:%d", id);
        switch (id) {
            case DLG_SET_NAME:
                ThemeAlertDialog dlg = UI.createThemeAlertDialog(getActivity());
                dlg.setCancelable(false);
                dlg.setThemeTitle(BNResourceManager.getString("caption_channel_scan"));
                dlg.removeCancelButton();
                View v = getActivity().getLayoutInflater().inflate(BNResourceManager.getLayout("dlg_channelscan_name"), null);
                EditText name = v.findViewById(android.R.id.edit);
                name.addTextChangedListener(new TextWatcher() {
                    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                        // OK is enabled only while the field holds at least one character.
                        dlg.getSubmitButton().setEnabled(!TextUtils.isEmpty(s) && s.length() > 0);
                    }

                    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                    }

                    public void afterTextChanged(final Editable s) {
                    }
                });
                // The default text uses the current scan count and is fully selected so that
                // typing replaces it.
                String defaultName = getString(BNResourceManager.getString("msg_chm_unknown"), mParentActivity.getCurrentScanCount());
                name.setText(defaultName);
                name.selectAll();
                dlg.setView(v);
                dlg.setOKButtonListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The name is written only when the engine has scan data, but
                        // finishChannelScan returns RESULT_OK in either case.
                        dlg.dismiss();
                        List<T1ScanDataInfo> list = engine.getScanDataList();
                        if(list != null && list.size() > 0) {
                            for(T1ScanDataInfo item : list) {
                                BNLogger.i("DEBUG", "[%d] %s (%d channels) {used:%s}", item.mID, item.mName, item.mNumOfChannels, item.mDateUsed);
                            }
                            setFirstChannelScanName(appDelegate.getSelectedCountryCode(), name.getEditableText().toString());
                        }
                        finishChannelScan();
                    }
                });
                dlg.show();
                break;
            default:
                break;
        }
    }

    /**
     * Writes the name and country code to entry 0 of the engine's scan data list. The scan flag is
     * cleared even when the list is null or empty.
     */
    public void setFirstChannelScanName(String code, String name) {
        BNLogger.w("DEBUG", "setFirstChannelScanName/code:%s, name:%s", code, name);
        List<T1ScanDataInfo> list = engine.getScanDataList();
        if(list != null && list.size() > 0) {
            int nEditID = list.get(0).mID;
            char[] countryCode = new char[4];
            System.arraycopy(code.toCharArray(), 0, countryCode, 0, code.toCharArray().length);
            T1ScanDataProperty prop = new T1ScanDataProperty(name, countryCode);
            engine.setScanDataProperty(nEditID, prop);
        }
        appDelegate.setScanFlag(false);
    }
	/** Inner class define */

	public class ChannelListAdapter extends BNBaseAdapter<TvnbChannel> {
		public ChannelListAdapter(Context context, int layout) {
			super(context, layout);
		}

		/**
		 * Reuses row views through a ViewHolder stored in the tag, so findViewById runs only when
		 * a row is first inflated.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
        	ViewHolder holder;
        	if (convertView == null) {
        		convertView = mInflater.inflate(mLayout, parent, false);
        		holder = new ViewHolder();

                holder.text = (TextView) convertView.findViewById(BNResourceManager.getId("text_label"));
                holder.subtext = (TextView) convertView.findViewById(BNResourceManager.getId("subtext_label"));
                convertView.setTag(holder);
        	} else {
        		holder = (ViewHolder)convertView.getTag();
        	}
			
            // Outside DVB-T mode a row shows the logical channel number before the name. In DVB-T
            // mode it shows the name, with "Radio" or "TV" as the subtext.
            if(BREngineAdapter.getUnitMode() != BREngineAdapter.UNIT_MODE.DVBT) {
                holder.text.setText(new StringBuilder().append(getItem(position).getLogicalChannelNumber()).append(" ").append(getItem(position).getName()).toString());
            }else {
                holder.text.setText(getItem(position).getName());
                if (getItem(position).isAudioOnly()) {
                    holder.subtext.setText("Radio");
                } else {
                    holder.subtext.setText("TV");
                }
            }
			return convertView;
		}
	}
	
}
