/*
 * Settings screen that shows SettingsFragment as the root of a BNNavigationFragment inside
 * content_view. After onCreate sets the window and content, initLayout looks up the top-bar and
 * button views, places or reuses the navigation fragment and wires the buttons. updateDisplay
 * keeps the top-bar title and back button in step with the navigation group's level and last
 * fragment. Back presses, from the hardware key or the top-bar button, are handed to that last
 * fragment. Submit ends the screen with RESULT_OK.
 */
package kr.co.brivivex.tivizen.DvbtEuPhoneWifi.ui.phone;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import kr.co.brivivex.baristar.ui.BNFragment;
import kr.co.brivivex.baristar.ui.BNFragmentActivity;
import kr.co.brivivex.baristar.ui.BNNavigationFragment;
import kr.co.brivivex.baristar.util.BNLogger;
import kr.co.brivivex.baristar.util.BNResourceManager;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.AppDelegate;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.finish_activity.ActivityToFinishListManager;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.finish_activity.CentralizedActivityFinish;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.ui.AboutFragment;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.ui.AutoRotateFragment;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.ui.AutoSleepFragment;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.ui.BackgroundPlayModeFragment;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.ui.SettingsFragment;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.ui.UsbModeFragment;

public class SettingsActivity extends BNFragmentActivity implements CentralizedActivityFinish {

    private final String TAG = ChannelScanActivity.class.getSimpleName();

    private AppDelegate appDelegate;

    private FrameLayout mContentView;
    private BNNavigationFragment mContentFragment;

    private Button mSubmitButton;
    private Button mCancelButton;
    private ImageView topBarBackButton;
    private TextView topBarTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        appDelegate = (AppDelegate) getApplicationContext();

        // requestWindowFeature must come before setContentView, since Android rejects it once
        // content is added. The title bar is removed only when the delegate does not report a
        // large screen.
        if (!appDelegate.isLargeScreen(this)) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
        setContentView(BNResourceManager.getLayout("dialog_fullscreen"));

        // Joins the central finish list; onDestroy removes it again.
        ActivityToFinishListManager.registerActivityToFinishList(this);

        initLayout();
        prepareToLoad();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        ActivityToFinishListManager.unregisterActivityFromFinishList(this);

        BNLogger.i(TAG, "%s", new Throwable().getStackTrace()[0].getMethodName());
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public void initLayout() {
        // retrieveUIObjRefs must run first because registerUIActionHandler attaches listeners to
        // the fields it fills.
        retrieveUIObjRefs();
        registerUIActionHandler();
    }

    public void retrieveUIObjRefs() {
        topBarTitle = (TextView) findViewById(BNResourceManager.getId("title"));
        topBarTitle.setText(getString(BNResourceManager.getString("caption_option")));
        // The one-argument setTextSize uses scaled pixels, while the max height and minimum height
        // below are raw pixels.
        topBarTitle.setTextSize(18);

        topBarBackButton = (ImageView) findViewById(BNResourceManager.getId("topbar_btn_back"));
        topBarBackButton.setMaxHeight(44);
        topBarBackButton.setVisibility(View.GONE);

        mContentView = (FrameLayout) findViewById(BNResourceManager.getId("content_view"));
        mContentView.setMinimumHeight(240);

        mSubmitButton = (Button) findViewById(BNResourceManager.getId("btn_submit"));
        mCancelButton = (Button) findViewById(BNResourceManager.getId("btn_cancel"));
        mCancelButton.setVisibility(View.GONE);

        FragmentManager fm = getSupportFragmentManager();
        BNFragment fragment;

        // After a recreation the fragment manager restores the navigation fragment into
        // content_view. It is reused rather than stacking a second one.
        fragment = (BNFragment) fm.findFragmentById(BNResourceManager.getId("content_view"));

        if (fragment == null) {
            fragment = new SettingsFragment();

            mContentFragment = new BNNavigationFragment();
            // SettingsFragment becomes level 0 of the navigation group that updateDisplay and
            // onBackPressed inspect.
            mContentFragment.initRootFragment(fragment);

            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(BNResourceManager.getId("content_view"), mContentFragment, mContentFragment.getTag());
            ft.addToBackStack(null);
            ft.commit();
        } else {
            mContentFragment = (BNNavigationFragment) fragment;
        }
    }

    public void registerUIActionHandler() {

        topBarBackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The top-bar button goes through the same routing as the hardware back key.
                SettingsActivity.this.onBackPressed();
            }
        });

        mSubmitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Returns RESULT_OK with an empty intent; nothing is read from the fragments here.
                setResult(RESULT_OK, intent);

                finish();
            }
        });
    }

    public void prepareToLoad() {
    }

    public void updateDisplay() {
        // The back button shows only below the root level.
        if (mContentFragment.navigationGroup.getLevel() == 0) {
            topBarBackButton.setVisibility(View.GONE);
        }
        else {
            topBarBackButton.setVisibility(View.VISIBLE);
        }

        BNFragment frag = mContentFragment.navigationGroup.getLastFragment();
        // The branches are checked in order and the first match sets the title. isAssignableFrom
        // is true when the listed class equals the fragment's class or extends it. A fragment
        // matching none leaves the title unchanged.
        if (frag.getClass().isAssignableFrom(SettingsFragment.class)) {
            topBarTitle.setText(getString(BNResourceManager.getString("caption_option")));
        }
        else if (frag.getClass().isAssignableFrom(AutoRotateFragment.class)) {
            topBarTitle.setText(getString(BNResourceManager.getString("caption_auto_rotate")));
        }
        else if (frag.getClass().isAssignableFrom(BackgroundPlayModeFragment.class)) {
            topBarTitle.setText(getString(BNResourceManager.getString("caption_background_play")));
        }
        else if (frag.getClass().isAssignableFrom(AboutFragment.class)) {
            topBarTitle.setText(getString(BNResourceManager.getString("caption_about")));
        }
        else if (frag.getClass().isAssignableFrom(UsbModeFragment.class)) {
            topBarTitle.setText(getString(BNResourceManager.getString("caption_usb_mode")));
        }
        else if (frag.getClass().isAssignableFrom(AutoSleepFragment.class)) {
            topBarTitle.setText(getString(BNResourceManager.getString("caption_auto_poweroff")));
        }
    }

    @Override
    public void onBackPressed() {

        // Back goes to the top fragment's own onBackPressed. super is never called, so a fragment
        // matching none of the branches makes back do nothing.
        BNFragment frag = mContentFragment.navigationGroup.getLastFragment();
        if (frag.getClass().isAssignableFrom(SettingsFragment.class)) {
            ((SettingsFragment) frag).onBackPressed();
        }
        else if (frag.getClass().isAssignableFrom(AutoRotateFragment.class)) {
            ((AutoRotateFragment) frag).onBackPressed();
        }
        else if (frag.getClass().isAssignableFrom(BackgroundPlayModeFragment.class)) {
            ((BackgroundPlayModeFragment) frag).onBackPressed();
        }
        else if (frag.getClass().isAssignableFrom(AboutFragment.class)) {
            ((AboutFragment) frag).onBackPressed();
        }
        else if (frag.getClass().isAssignableFrom(AutoSleepFragment.class)) {
            ((AutoSleepFragment) frag).onBackPressed();
        }
        else if (frag.getClass().isAssignableFrom(UsbModeFragment.class)) {
            ((UsbModeFragment) frag).onBackPressed();
        }
    }

    @Override
    public void finishActivity() {
        // Called through the central finish list joined in onCreate.
        finish();
    }
}
