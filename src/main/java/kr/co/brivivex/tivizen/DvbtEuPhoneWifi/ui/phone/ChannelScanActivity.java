/*
 * Full-screen activity that hosts AutoChannelScanFragment for a channel scan and routes its two
 * buttons and the back key to the fragment's dialogs. The visibility of the cancel button records
 * the scan state: it is visible while scanning, and complete() hides it and relabels the submit
 * button as OK. The submit handler and onBackPressed both read that state. The activity registers
 * with ActivityToFinishListManager on create, so finishActivity can close it centrally, and on
 * destroy it unregisters and clears the popup flag in appDelegate. It also keeps a scan counter in
 * private SharedPreferences.
 */
package kr.co.brivivex.tivizen.DvbtEuPhoneWifi.ui.phone;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import kr.co.brivivex.baristar.ui.BNFragment;
import kr.co.brivivex.baristar.ui.BNFragmentActivity;
import kr.co.brivivex.baristar.util.BNLogger;
import kr.co.brivivex.baristar.util.BNResourceManager;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.AppDelegate;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.finish_activity.ActivityToFinishListManager;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.finish_activity.CentralizedActivityFinish;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.ui.AutoChannelScanFragment;

/**
 * 채널검색을 진행하는 엑티비티 // [PHONE UI]
 */
public class ChannelScanActivity extends BNFragmentActivity implements CentralizedActivityFinish {

    private final String TAG = ChannelScanActivity.class.getSimpleName();
    private AppDelegate appDelegate;

    private ImageView topBarBackButton;
    private TextView topBarTitle;
    private FrameLayout mContentView;

    private AutoChannelScanFragment mContentFragment;

    private Button mSubmitButton;
    private Button mCancelButton;

    /**
     * Preference file and key for the scan counter; a missing value reads as 0.
     */
    private static final String PREF_NAME = "pref_name_channelscan_";
    private static final String PREF_KEY_SCAN_COUNT = "extra_scan_count";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Logs the name of the current method, taken from element 0 of a fresh Throwable's stack
        // trace.
        BNLogger.i(TAG, "[%s]", new Throwable().getStackTrace()[0].getMethodName());
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, otherwise the framework throws
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

        this.appDelegate = (AppDelegate) this.getApplicationContext();

        setContentView(BNResourceManager.getLayout("dialog_fullscreen"));

        // register activity to finish activities
        ActivityToFinishListManager.registerActivityToFinishList(this);

        initLayout();
        prepareToLoad();

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void initLayout() {
        retrieveUIObjRefs();
        registerUIActionHandler();
    }

    public void retrieveUIObjRefs() {
        BNLogger.i(TAG, "[%s]", new Throwable().getStackTrace()[0].getMethodName());
        topBarTitle = (TextView) findViewById(BNResourceManager.getId("title"));
        topBarTitle.setText(getString(BNResourceManager.getString("caption_channel_scan")));
        topBarTitle.setTextSize(18.0f);


        topBarBackButton = (ImageView) findViewById(BNResourceManager.getId("topbar_btn_back"));
        // The top-bar back arrow is hidden; the back key is handled in onBackPressed instead.
        topBarBackButton.setVisibility(View.GONE);

        mContentView = (FrameLayout) findViewById(BNResourceManager.getId("content_view"));
        // setMinimumHeight takes a value in pixels.
        mContentView.setMinimumHeight(800);

        mSubmitButton = (Button) findViewById(BNResourceManager.getId("btn_submit"));
        // While scanning, submit is labelled as stop; complete() changes it to OK.
        mSubmitButton.setText(getString(BNResourceManager.getString("caption_stop")));

        mCancelButton = (Button) findViewById(BNResourceManager.getId("btn_cancel"));
        mCancelButton.setText(getString(BNResourceManager.getString("caption_cancel")));

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager has already restored the fragment in content_view,
        // so that fragment is reused rather than adding another.
        BNFragment fragment = (BNFragment) fm.findFragmentById(BNResourceManager.getId("content_view"));
        if (fragment == null) {
            mContentFragment = new AutoChannelScanFragment();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(BNResourceManager.getId("content_view"), mContentFragment, mContentFragment.getTag());
            ft.addToBackStack(null);
            ft.commit();
        } else {
            mContentFragment = (AutoChannelScanFragment) fragment;
        }
    }

    public void registerUIActionHandler() {
        BNLogger.i(TAG, "[%s]", new Throwable().getStackTrace()[0].getMethodName());
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel visibility marks the scan state: it is visible while scanning and hidden
                // after complete(). While scanning, this button stops the scan, confirming
                // differently depending on whether channels were found. Afterwards it acts as OK
                // and opens the naming dialog.
                if (mCancelButton.getVisibility() == View.VISIBLE) {
                    if( mContentFragment.found > 0 )
                        mContentFragment.showStopConfirmDialog();
                    else
                        mContentFragment.showNoScanResultConfirmDialog();
                } else if (mCancelButton.getVisibility() == View.GONE) {
                    mContentFragment.openDialog(AutoChannelScanFragment.DLG_SET_NAME, null);
                }
            }
        });
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mContentFragment.showCancelConfirmDialog();
            }
        });
    }


    public void prepareToLoad() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // appdelegate에서 popup이 종료되었음을 알린다.
        appDelegate.setScanChannelActivityPopup(false);

        // unregister this activity from the finish activity list.
        ActivityToFinishListManager.unregisterActivityFromFinishList(this);
    }

    /**
     * Switches to the finished state that the submit handler and onBackPressed check: submit
     * becomes OK and cancel is hidden.
     */
    public void complete() {
        mSubmitButton.setText(getString(BNResourceManager.getString("caption_ok")));
        mCancelButton.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Once the scan is complete, back ends it through the fragment. While scanning, back asks
        // for cancel confirmation, just as the cancel button does.
        if (mCancelButton.getVisibility() == View.GONE) {
            mContentFragment.finishChannelScan();
        } else {
            mContentFragment.showCancelConfirmDialog();
        }
    }

    /**
     * finish activity from ActivityToFinishListManager.
     */
    @Override
    public void finishActivity() {

        finish();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();

        // Outside touches are consumed here so they never reach Activity.onTouchEvent, which can
        // finish the activity when it is set to finish on an outside touch.
        if (MotionEvent.ACTION_OUTSIDE == action) {
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    public int getCurrentScanCount() {

        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        int scanCount = prefs.getInt(PREF_KEY_SCAN_COUNT, 0);

        return scanCount;
    }

    /**
     * Returns the stored count plus one and saves it only when bUpdate is true. Example: with 4
     * stored, the call returns 5; with bUpdate false, a second call still returns 5.
     */
    public int getNextScanCount(boolean bUpdate) {
        int current_scan_count = getCurrentScanCount();
        int next_scan_count = current_scan_count + 1;

        BNLogger.w("DEBUG", "current:%d / next:%d", current_scan_count, next_scan_count);

        if (bUpdate) {
            SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            Editor edit = prefs.edit();
            edit.putInt(PREF_KEY_SCAN_COUNT, next_scan_count);
            // commit writes synchronously, so a getCurrentScanCount right after this sees the new
            // value.
            edit.commit();
        }
        return next_scan_count;
    }

    /**
     * Overwrites the counter with count exactly as given, with no range check; the next
     * getNextScanCount then returns count + 1.
     */
    public void resetScanCount(int count) {

        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        Editor edit = prefs.edit();
        edit.putInt(PREF_KEY_SCAN_COUNT, count);
        edit.commit();
    }

}
