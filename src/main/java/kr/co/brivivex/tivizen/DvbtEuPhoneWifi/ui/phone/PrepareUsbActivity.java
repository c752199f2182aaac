/*
 * Splash screen that prepares the TV engine for the USB unit, connects to the device and hands
 * over to RootFragmentActivity. onCreate configures the package and unit type and calls
 * initEngine, which creates and initializes the engine, installs an event handler and sets
 * bInitiated. onCreate then sends the connect command. A connection event from the engine posts a
 * delayed UID_START_MAIN message, and handler turns it into schprocFinish, which loads data,
 * starts the main screen and finishes. A failure opens a dialog where the user can quit or, if
 * recordings exist, continue in recorded-file-only mode. bInitiated decides whether onDestroy
 * shuts the program down, and the hand-off clears it.
 */
package kr.co.brivivex.tivizen.DvbtEuPhoneWifi.ui.phone;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.valups.brengine.BREngine;

import java.io.File;

import kr.co.brivivex.baristar.ui.BNPrepareActivity;
import kr.co.brivivex.baristar.util.BNLogger;
import kr.co.brivivex.baristar.util.BNResourceManager;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.AppDelegate;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.brengine.BREngineAdapter;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.constants.Constants;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.finish_activity.ActivityToFinishListManager;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.finish_activity.CentralizedActivityFinish;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.localization.ChracterSetManager;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.util.ThemeAlertDialog;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.util.Util;
import kr.co.brivivex.v7.nano.R;

/**
 * Phone Engine Init 과 ERROR 처리를 담당 함.
 */
public class PrepareUsbActivity extends BNPrepareActivity implements CentralizedActivityFinish {
    private static final String TAG = PrepareUsbActivity.class.getSimpleName();

    /**
     * Message code for the hand-off to the main screen. The engine event handler and the
     * connect-fail dialog's cancel button both post it with a 1000 ms delay.
     */
    private static final int UID_START_MAIN = 0;

    private AppDelegate appDelegate;
    private BREngine engine;
    private ImageView imageView = null;

    private ThemeAlertDialog themeAlertDialog;
    private ThemeAlertDialog turnOnWiFiConfirmDlg;

    /**
     * True only after initEngine has installed the event handler. schprocFinish clears it before
     * launching the main screen, so onDestroy does not call exitProgramNormally during the
     * hand-off.
     */
    private boolean bInitiated;
    /**
     * Static, so it outlives this instance. schprocFinish sets it and nothing here resets it, so
     * once the hand-off has happened isNormallyActivityFinished keeps returning true.
     */
    public static boolean nomallyActivityFinished = false;

    /**
     * Consumes only the BACK key-down and finishes the activity. It returns false for other keys
     * and for BACK key-up, so the dialog handles those.
     */
    public DialogInterface.OnKeyListener dlgBackKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

            if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                finish();
                return true;
            }
            return false;
        }
    };

    public static boolean isNormallyActivityFinished() {
        return nomallyActivityFinished;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        BNLogger.i(TAG, " ONCreate");
        // These are set before super.onCreate and before initEngine reads BREngineAdapter's init
        // and connect strings below.
        Constants.setPackageId(Constants.PACKAGE_ID.EU_DVBT_USB);
        BREngineAdapter.setUnitType(BREngineAdapter.UNIT_TYPE.DVBT_USB_GLAD_GM);
        super.onCreate(savedInstanceState);

        Util.setPrepareActivity(this);

        // Any exception here is logged and the remaining steps, including layout setup and the
        // connect call, are skipped. The connect-fail dialog then offers the way out.
        try {
            appDelegate = (AppDelegate) getApplicationContext();
            engine = appDelegate.getTvnbEngine();

            // displayDeviceConnectFailDialog later checks the delegate's record file list to
            // decide whether continuing with recordings is offered.
            appDelegate.initializeRecordFileInfo(new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                    + File.separator + "TivizentRecord"), "ProgramMetadata.dat");
            // If initialize returns false, only a toast is shown. onCreate still reaches the
            // connect call, with no event handler installed and bInitiated left false.
            initEngine();

            getWindow().setFormat(PixelFormat.RGBA_8888);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DITHER
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

            setContentView(BNResourceManager.getLayout("activity_prepare_v7"));

            ImageView productName = (ImageView) findViewById(BNResourceManager.getId("product_name"));

            productName.setImageDrawable(getResources().getDrawable(
                    BNResourceManager.getDrawable("splash_v7_pico_product_name")));

            // Registration comes after setContentView, so if an earlier step throws, the activity
            // never joins the finish list.
            ActivityToFinishListManager.registerActivityToFinishList(this);

            initLayout();

            int resId = BNResourceManager.getRaw("dvb_rio_v7_3_1");
            String command = BREngineAdapter.getEngineConnectString(resId);

            BNLogger.w(TAG, "resId:%d, command:%s", resId, command);

            // A false result only logs and toasts. The activity stays on the spinner until an
            // engine event arrives or the user leaves.
            if (engine.connect(command) == false) {
                BNLogger.e(TAG, "engine.connect error!!!");

                Toast.makeText(this, "Splash Engine Event Handler - Engine connect failed", Toast.LENGTH_SHORT).show();
                BNLogger.FUNCTION_RETURN(TAG, "connection failed");
            }
        }
        catch (Exception e)

        {
            BNLogger.e(TAG, "Error : %s", e.getMessage());
            displayDeviceConnectFailDialog();
        }

    }

    @Override
    public void onStart() {
        // Element 0 of a fresh Throwable's stack trace is the current method, so the log shows the
        // lifecycle method's name.
        BNLogger.i(TAG, "[%s]", new Throwable().getStackTrace()[0].getMethodName());
        super.onStart();
    }

    @Override
    protected void onResume() {
        BNLogger.i(TAG, "[%s]", new Throwable().getStackTrace()[0].getMethodName());
        super.onResume();
    }

    @Override
    protected void onPause() {
        BNLogger.i(TAG, "[%s]", new Throwable().getStackTrace()[0].getMethodName());
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        BNLogger.FUNCTION_START(TAG);
        // Back goes to the base class's terminate() instead of the default finish.
        terminate();
        BNLogger.FUNCTION_RETURN(TAG);
    }

    @Override
    public void onDestroy() {

        BNLogger.i(TAG, "%s", new Throwable().getStackTrace()[0].getMethodName());

        BNLogger.FUNCTION_START(TAG);
        // Removes a pending UID_START_MAIN so a delayed hand-off cannot start the main screen
        // after this activity is gone.
        handler.removeCallbacksAndMessages(null);

        if (turnOnWiFiConfirmDlg != null)
            turnOnWiFiConfirmDlg.dismiss();

        if (themeAlertDialog != null)
            themeAlertDialog.dismiss();


        ActivityToFinishListManager.unregisterActivityFromFinishList(this);

        // Only an activity that initialised the engine and did not hand off exits the program
        // here, for example when the user backs out after a good initialisation.
        if (bInitiated)
            appDelegate.exitProgramNormally();


        BNLogger.FUNCTION_RETURN(TAG);
        super.onDestroy();
    }

    /**
     * Created on the UI thread, so the posted hand-off runs schprocFinish on the main thread.
     * Other codes are ignored.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UID_START_MAIN:
                    schprocFinish();
                    break;
                default:
                    break;
            }
        }
    };

    private void initEngine() throws Exception {

        String szMetaPath;

        engine.create(getApplicationContext());

        // Example: with the private files dir <files> and storage filename <name>, the init string
        // ends in "storage-filepath=<files>/<name>; ".
        if (appDelegate.isExternalMetadata()) {
            szMetaPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        else {
            szMetaPath = getFilesDir().getAbsolutePath();
        }

        String initStr = BREngineAdapter.getUsbEngineInitString() + "storage-filepath=" + szMetaPath + "/"
                + BREngineAdapter.getStorageFilename() + "; ";

        BNLogger.i(TAG, "INIT STRING: %s", initStr);
        if (engine.initialize(initStr) == false) {
            Toast.makeText(PrepareUsbActivity.this, "Engine init failed", Toast.LENGTH_SHORT).show();
        }
        else {
            appDelegate.initPlayer(engine);
            // Re-reads the engine from the delegate after initPlayer, so the handler below and
            // later calls use the instance the delegate now holds.
            engine = appDelegate.getTvnbEngine();

            engine.setEventHandler(new Handler() {

                public void handleMessage(Message msg) {
                    BNLogger.FUNCTION_START(TAG, "Splash Engine Event Handler");

                    // what 1000 carries status in arg1 and arg2. arg1 2 with arg2 0 starts the
                    // hand-off. arg1 1 opens the fail dialog for every arg2 except 3, which is
                    // only logged. Any other arg1 is only logged.
                    if (msg.what == 1000) {
                        BNLogger.i(TAG, "Device connected.");

                        if (msg.arg1 == 2) {
                            if (msg.arg2 == 0) {
                                BNLogger.i(TAG, "Splash Engine Event Handler - CONNECTION Message received");
                                // Detaching first means no later event can raise the fail dialog
                                // during the one-second wait before schprocFinish.
                                engine.setEventHandler(null);
                                handler.sendEmptyMessageDelayed(UID_START_MAIN, 1000);
                            }
                        }
                        else if (msg.arg1 == 1) {
                            if (msg.arg2 == 2) {
                                BNLogger.e(TAG, "Splash Engine Event Handler - Device Not Connected Message received");
                                displayDeviceConnectFailDialog();
                            }
                            else if (msg.arg2 == 3) {
                                BNLogger.e(TAG, "Splash Engine Event Handler - Device In-Use Message received");
                            }
                            else {

                                displayDeviceConnectFailDialog();
                            }
                        }
                    }
                    else if (msg.what == 1005) {
                        BNLogger.i(TAG, "Device event.");
                        if (msg.arg1 == 2) {
                            BNLogger.i(TAG, "Splash Engine Event Handler - Device Detached Message received");

                            // A detach event only removes the handler: no dialog appears and the
                            // splash stays up.
                            engine.setEventHandler(null);
                        }
                    }
                    else {
                        BNLogger.w(TAG, "Splash Engine Event Handler - Unexpected message " + msg.what);
                    }

                }
            });

            // Set last, so it is true only when initialize succeeded and the handler is in place.
            bInitiated = true;

        }

    }

    private void schprocFinish() {
        BNLogger.FUNCTION_CALL(TAG);
        // Cleared before finish() so onDestroy skips exitProgramNormally while
        // RootFragmentActivity takes over.
        bInitiated = false;

        nomallyActivityFinished = true;

        ChracterSetManager locale = ChracterSetManager.getCharacterSetManager(this);
        locale.setCharacterSetByDefault();

        appDelegate.reloadData();
        appDelegate.initData();

        Intent intent = new Intent(this, RootFragmentActivity.class);
        startActivity(intent);

        finish();
    }

    // init UI
    public void initLayout() {
        // The spinner view may be absent from the layout. When present, it rotates with
        // clockwise_rotation repeated without end.
        imageView = (ImageView) findViewById(BNResourceManager.getId("img_loading_spinner"));
        if (imageView != null) {
            Animation rotateImage = AnimationUtils.loadAnimation(this, R.anim.clockwise_rotation);
            rotateImage.setRepeatCount(Animation.INFINITE);
            imageView.startAnimation(rotateImage);
        }

        // Applies the placement once at startup; onConfigurationChanged repeats it on later
        // rotations.
        handleOrientation(getResources().getConfiguration().orientation);
    }

    private void deviceNotSupportDialog() {

        // The dialog instance is shared with displayDeviceConnectFailDialog, so each method sets
        // its own title, message and cancel visibility before showing.
        if (themeAlertDialog == null)
            themeAlertDialog = new ThemeAlertDialog(this, BNResourceManager.getStyle("Theme.Dialog"));

        themeAlertDialog.setAdjustLayoutWidth(appDelegate.getScreenOrientation());
        themeAlertDialog.setThemeTitle(getString(BNResourceManager.getString("message_not_supported_device")));
        themeAlertDialog.setThemeMessage(getString(BNResourceManager.getString("message_jailbroken_device")));
        themeAlertDialog.setThemeCancelBtnVisible(false);

        themeAlertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    dialog.dismiss();

                    // Back and OK both detach the engine handler before finishing, so no later
                    // engine event reaches this activity.
                    engine.setEventHandler(null);

                    finish();

                    return true;
                }
                return false;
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

        themeAlertDialog.show();
    }

    private void displayDeviceConnectFailDialog() {

        if (themeAlertDialog == null)
            themeAlertDialog = new ThemeAlertDialog(this, BNResourceManager.getStyle("Theme.Dialog"));

        themeAlertDialog.setAdjustLayoutWidth(appDelegate.getScreenOrientation());

        // Hidden first because the instance is reused. It becomes visible, relabelled with
        // caption_file, only when at least one recording is listed; a null or empty list keeps it
        // hidden.
        themeAlertDialog.setThemeCancelBtnVisible(false);
        if (appDelegate.getRecordFileList() != null && appDelegate.getRecordFileList().size() > 0) {
            themeAlertDialog.setThemeCancelBtnVisible(true);
            themeAlertDialog.setThemeCancelBtnSettext(getString(BNResourceManager.getString("caption_file")));
        }

        themeAlertDialog.setThemeTitle(getString(BNResourceManager.getString("caption_cannot_find_acc")));
        themeAlertDialog.setThemeMessage(getString(BNResourceManager.getString("message_connect_acc_again")));
        themeAlertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    dialog.dismiss();

                    engine.setEventHandler(null);
                    finish();
                    return true;
                }
                return false;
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

                // Retries initEngine only if it has not succeeded; a failure is just logged and
                // the hand-off still goes ahead.
                if (!bInitiated) {
                    try {
                        initEngine();
                    }
                    catch (Exception e) {

                        BNLogger.e("DEBUG", "Error/initEngine(): %s", e.getMessage());
                    }
                }
                appDelegate.setRecodedFileOnly(true);
                themeAlertDialog.dismiss();
                // Same delayed hand-off as a successful connection. schprocFinish clears
                // bInitiated, so a successful retry does not exit the program here either.
                handler.sendEmptyMessageDelayed(UID_START_MAIN, 1000);
            }
        });

        themeAlertDialog.show();
    }

    @Override
    public void finishActivity() {
        // Called through the central finish list this activity joined in onCreate.
        finish();
    }

    public void handleOrientation(int orientation) {

        ImageView logo = (ImageView) findViewById(BNResourceManager.getId("logo"));
        ImageView productName = (ImageView) findViewById(BNResourceManager.getId("product_name"));
        ImageView url = (ImageView) findViewById(BNResourceManager.getId("url"));

        // Landscape moves the logo and URL right and pins the product name top-left. Every other
        // orientation centres all three.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            LinearLayout.LayoutParams logolparam = (LinearLayout.LayoutParams) logo.getLayoutParams();
            logolparam.gravity = Gravity.RIGHT;
            logo.setLayoutParams(logolparam);

            RelativeLayout.LayoutParams productNamelparam = (RelativeLayout.LayoutParams) productName
                    .getLayoutParams();
            // 50 dp becomes the right margin in pixels, e.g. 100 px at density 2.0, in both
            // orientations.
            float marginXDP = 50;
            float marginX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginXDP, getResources()
                    .getDisplayMetrics());
            productNamelparam.setMargins(0, 0, (int) marginX, 0);
            productNamelparam.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            productNamelparam.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            // Passing 0 removes a rule. The params object persists across calls, so the other
            // orientation's rule must be cleared or both would apply.
            productNamelparam.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
            productName.setLayoutParams(productNamelparam);

            LinearLayout.LayoutParams urlparam = (LinearLayout.LayoutParams) url.getLayoutParams();
            urlparam.gravity = Gravity.RIGHT;
            url.setLayoutParams(urlparam);

        }
        else {
            LinearLayout.LayoutParams logolparam = (LinearLayout.LayoutParams) logo.getLayoutParams();
            logolparam.gravity = Gravity.CENTER_HORIZONTAL;
            logo.setLayoutParams(logolparam);

            RelativeLayout.LayoutParams productNamelparam = (RelativeLayout.LayoutParams) productName
                    .getLayoutParams();
            float marginXDP = 50;
            float marginX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginXDP, getResources()
                    .getDisplayMetrics());
            productNamelparam.setMargins(0, 0, (int) marginX, 0);
            // Clears the landscape corner rules for the same reason.
            productNamelparam.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            productNamelparam.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            productNamelparam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            productName.setLayoutParams(productNamelparam);

            LinearLayout.LayoutParams urlparam = (LinearLayout.LayoutParams) url.getLayoutParams();
            urlparam.gravity = Gravity.CENTER_HORIZONTAL;
            url.setLayoutParams(urlparam);
        }
    }

    // 시스템에 의해 설정이 변경되면 호출
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // This callback runs instead of recreating the activity, so only the placement is redone,
        // not the engine setup in onCreate.
        handleOrientation(newConfig.orientation);
    }

}
