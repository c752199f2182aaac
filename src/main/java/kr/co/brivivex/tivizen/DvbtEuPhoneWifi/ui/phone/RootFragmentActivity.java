/*
 * Runs the main TV screen: it hosts the player, channel/content and, on large screens, iplate
 * fragments, and drives playback, the options menu, channel scanning and home-network setup around
 * them. onCreate finishes at once unless the matching prepare activity is registered; otherwise it
 * wires the engine event handler and detach handler, builds the layout, and requests EPG data for
 * every channel. The lifecycle callbacks start and stop playback through startPlayFromAndroidEvent
 * and stopPlayFromAndroidEvent, and background-play mode keeps it running across onStop. Scans go
 * from the select-country activity to the channel-scan activity, and onActivityResult resumes
 * playback afterwards. Home-network setup is a chain of dialogs built in openDialog, and
 * engineHandler opens the access-point list when the engine's scan reply arrives. The large-screen
 * orientation mode and the player size mode are saved as enum ordinals in one shared-preferences
 * file.
 */
package kr.co.brivivex.tivizen.DvbtEuPhoneWifi.ui.phone;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.valups.brengine.BREngine;
import com.valups.brengine.TvnbAPInfo;
import com.valups.brengine.TvnbAPList;
import com.valups.brengine.channellist.DVBTChannelKey;
import com.valups.brengine.multisound.MultiSoundLangInfo;
import com.valups.brengine.scanlist.T1ScanDataInfo;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kr.co.brivivex.baristar.ui.BNFragment;
import kr.co.brivivex.baristar.ui.BNFragmentActivity;
import kr.co.brivivex.baristar.util.BNLogger;
import kr.co.brivivex.baristar.util.BNResourceManager;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.AppDelegate;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.DeviceConnect.DeviceDetachHandler;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.constants.Constants;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.data.TvnbChannel;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.finish_activity.ActivityToFinishListManager;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.finish_activity.CentralizedActivityFinish;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.localization.ChracterSetManager;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.localization.SelectCountryActivity;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.ui.IplateFragment;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.ui.MainFragment;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.ui.MoviePlayerFragment;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.ui.UI;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.util.HomeNetworkModeUtil;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.util.MultiAudio;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.util.StringUtil;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.util.ThemeAlertDialog;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.util.Util;
import kr.co.brivivex.v7.nano.R;

/**
 * Activity contains all fragments(main) Current Fragments : player,
 * content(include airplayer and file player)
 * 
 */
public class RootFragmentActivity extends BNFragmentActivity implements CentralizedActivityFinish {
    /**
     * Name of the shared-preferences file that holds both the orientation mode and the size mode,
     * each stored as an enum ordinal under its own key.
     */
    private static final String PREF_NAME = "pref_name_for_various_purpose";
    /**
     * The key text must match what is already stored on the device; if it changes,
     * getSavedOrientationMode finds no saved mode and returns null.
     */
    private static final String PREF_KEY_OREINTATION = "orienatationmode";
    private static final String PREF_KEY_SIZEMODE = "sizemode";

    private static final String TAG = RootFragmentActivity.class.getSimpleName();
    /**
     * Item ids for the small-screen options menu, which onCreateOptionsMenu builds in code and
     * onOptionsItemSelected matches. The large-screen menu uses resource ids instead.
     */
    private final int MENU_SCAN_CHANNELS = 0;
    private final int MENU_DETAIL_SETTINGS = 1;
    private final int MENU_EDIT = 2;

    private MoviePlayerFragment mMoviePlayerFragment;
    private MainFragment mContentView;
    private IplateFragment mIplateView;

    private AppDelegate appDelegate;
    private BREngine engine;
    private DeviceDetachHandler deviceDetachHandler;

    private MenuItem menuScanChannels;
    private MenuItem menuSettings;
    private MenuItem menuEdit;
    /**
     * Stays true until the first startPlayFromAndroidEvent call. That first call alone checks for
     * an empty channel list, which sends the user to country selection, and reloads the content
     * fragment once.
     */
    private boolean isFirstLoad = true;

    /**
     * Ids for openDialog. Home-network setup runs DLG_LOADING_APLIST, then DLG_APLIST from the
     * engine reply, then DLG_PASSWORD for an encrypted AP, then DLG_SENDING_CHMODE, then
     * DLG_CHMODE_COMPLETED; an open AP skips straight to the last step.
     */
    private static final int DLG_LOADING_APLIST = 0;
    private static final int DLG_APLIST = 1;
    private static final int DLG_PASSWORD = 2;
    private static final int DLG_SENDING_CHMODE = 3;
    private static final int DLG_CHMODE_COMPLETED = 4;
    private static final int DLG_SELECT_CHANNEL_SCAN_TYPE = 5;
    private static final int DLG_HOMENETWORK_NOTAVAILABLE = 6;

    /**
     * The dialog most recently opened in single mode. openDialog shows the new dialog first and
     * then dismisses this one if it is still showing, so one setup step replaces the step before
     * it.
     */
    private ThemeAlertDialog singleDlg;

    /**
     * The ordinal of this enum is saved and is also used to index values() when read back, so
     * reordering or inserting constants changes what saved values mean.
     */
    private enum SCREEN_ORIENTATION_MODE {
        PORTRAIT,
        LANDSCAPE,
        AUTO
    };
    /**
     * Read by onPrepareOptionsMenu to tick the matching screen-mode item and pick the action-bar
     * icon. It stays AUTO until setOrientationMode is called.
     */
    private SCREEN_ORIENTATION_MODE orientationMode = SCREEN_ORIENTATION_MODE.AUTO;

    /* Large Screen Properties */

    /*
     * Views are used for 2-pane view.
     */
    private LinearLayout rootLayout;
    private LinearLayout playerAndIplate;
    private FrameLayout moviePlayerView;
    private FrameLayout iplateView;
    private FrameLayout contentView;
    
    /**
     * The value of paddingTop is copied from rootLayout. This value is used for
     * exiting from full screen mode.
     */
    private int paddingTop;

    /**
     * true if the player is in full screen mode. (Only for large screen)
     */
    private boolean fullscreen;
    
    /**
     * Holds the flags from the previous system-UI visibility callback, so the listener in onCreate
     * can XOR old and new flags and react only to bits that changed.
     */
    private int lastSystemUiVisibility;

    /**
     * Created in onCreate after the layout is built. APInfoAdapter reads it for row backgrounds,
     * so AP list rows must not be bound before onCreate has run.
     */
    private ResourceIDCache rcache;

    /**
     * Resolves the two drawable ids once, when it is built, so APInfoAdapter.getView can choose a
     * row background without a resource lookup for every row.
     */
    public class ResourceIDCache {
	public int resDrawableDlgBgList = BNResourceManager.getDrawable("dlg_bg_list");
	public int resDrawableChannelListviewCellBackground = BNResourceManager.getDrawable("channel_listview_cell_background");
    }

    public MoviePlayerFragment getMoviePlayerFragment() {
	return this.mMoviePlayerFragment;
    }

    public FrameLayout getMoviePlayerView() {
	return this.moviePlayerView;
    }

    /**
     * Acts only on the small-screen menu item. On large screens menuScanChannels is never
     * assigned, so this does nothing; a hidden item is also left as it is.
     */
    public void setMenuScanChannelsEnable() {
	if (menuScanChannels != null && menuScanChannels.isVisible()) {
	    menuScanChannels.setEnabled(true);
	}
    }

    public void onCreate(Bundle savedInstanceState) {
	BNLogger.i(TAG, "[%s]", new Throwable().getStackTrace()[0].getMethodName());
	super.onCreate(savedInstanceState);

	// Without a registered prepare activity (the Wi-Fi one for the EU_DVBT_WIFI package, the USB
	// one otherwise), the activity finishes before appDelegate is set. onDestroy treats a null
	// appDelegate as this case and kills the process.
	if (Constants.getPackageId() == Constants.PACKAGE_ID.EU_DVBT_WIFI) {
	    if (!ActivityToFinishListManager.hasActivity(PrepareWifiActivity.class)) {
		BNLogger.w("DEBUG", "PrepareActivity is not started... app will be closed");
		finish();
		return;
	    }
	} else {
	    if (!ActivityToFinishListManager.hasActivity(PrepareUsbActivity.class)) {
		BNLogger.w("DEBUG", "PrepareActivity is not started... app will be closed");
		finish();
		return;
	    }
	}

	// The application context is cast to AppDelegate, which owns the engine. engineHandler is
	// registered here so the access-point scan reply requested by openDialog reaches this
	// activity; onDestroy unregisters it.
	appDelegate = (AppDelegate) this.getApplicationContext();
	engine = appDelegate.getTvnbEngine();
	appDelegate.registerEngineEventHandler(engineHandler);

	// The detach handler is registered on the engine for the whole life of the activity and is
	// unregistered in onDestroy before the engine handler.
	deviceDetachHandler = new DeviceDetachHandler(appDelegate);
	deviceDetachHandler.registerDisconnectionHandler(engine);

	/* check screen size */
	if (!appDelegate.isLargeScreen(this)) {
	    // On small screens the layout is locked to portrait with no title bar and a fullscreen
	    // window. requestWindowFeature only takes effect before setContentView, so this must stay
	    // above it.
	    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/* configure window */
	this.getWindow().setFormat(PixelFormat.RGBA_8888);
	// Keeps the display on during viewing and turns the screen on when the window is shown.
	this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DITHER | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

	// Hardware volume keys adjust the music stream; the large-screen volume menu item also works
	// on STREAM_MUSIC.
	this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

	this.setContentView(BNResourceManager.getLayout("activity_root_fragment"));

	// Registration lets ActivityToFinishListManager finish this activity through finishActivity.
	// onDestroy removes it again.
	ActivityToFinishListManager.registerActivityToFinishList(this);

	/* Init layouts */
	initLayout();

	/* Store the initial padding-top */
	paddingTop = rootLayout.getPaddingTop();

	// initLayout runs after setContentView because it looks up views, and the top padding is
	// copied before any layout change so fullscreen exit can restore it. Small screens get fixed
	// weights. Large screens lay out by the current orientation, apply any saved orientation mode
	// without saving it again, and install a UI event handler that refreshes the action bar;
	// onDestroy clears that handler.
	if (!appDelegate.isLargeScreen(RootFragmentActivity.this))
	    setPortraitViewSize();
	else {
	    this.layoutLargeScreenByOrientation(this.getResources().getConfiguration().orientation);
	    SCREEN_ORIENTATION_MODE mode = getSavedOrientationMode();
	    if (mode != null)
		setOrientationMode(mode, false);
	    appDelegate.uiEventHandler = new AppDelegate.UIEventHandler() {
		@Override
		public void onEngineModeChanged(int engineMode) {
		    RootFragmentActivity.this.refreshActionBar();
		}

		@Override
		public void onEditModeChanged() {
		    RootFragmentActivity.this.refreshActionBar();
		}
	    };
	}

	// On API 16 and later, the system-UI listener computes changed bits by XOR. Example: last 0x2
	// (HIDE_NAVIGATION) and new 0x0 give a diff of 0x2 with the bit now clear, so the navigation
	// bar has reappeared. If the player is fullscreen, the OSD is shown for a while so it appears
	// together with the bar.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
	    View decorView = this.getWindow().getDecorView();
	    decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
		@Override
		public void onSystemUiVisibilityChange(int visibility) {
		    BNLogger.i(TAG, "lastSystemUiVisibility=0x%x,visibility=0x%x", lastSystemUiVisibility, visibility);
		    int diff = lastSystemUiVisibility ^ visibility;
		    lastSystemUiVisibility = visibility;
		    
		    if ((diff & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0) {
			if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {// the navigation bar is visible
			    if (isFullscreen()) {
				BNLogger.i(TAG, "Syncing OSD");
			        mMoviePlayerFragment.showOSDForAWhile();
			    }
			}
		    }
		}
	    });
	}
	
	// The service is started only on a fresh launch; recreation from saved state leaves the
	// running service alone.
	if (savedInstanceState == null) {
	    appDelegate.startTivizenService();
	}

	/* set multiaudio language setting */
	int langCode = MultiAudio.loadLangCode(this);
	// A stored code of -1 means none was saved. Any other code goes to the engine without being
	// saved again, because it was read from storage.
	BNLogger.w("DEBUG", "lang code : %d", langCode);
	if (langCode != -1)
	    setMultiAudioCode(langCode, false);

	// The engine's home-network state is cached on appDelegate. The large-screen menu handler and
	// the settings result read it to choose between the AP-list dialog and the not-available
	// dialog.
	appDelegate.isHomeNetworkMode = engine.getHomeNetworkMode();
	BNLogger.w("DEBUG", "isHomeNetworkMode: %s", appDelegate.isHomeNetworkMode);
	BNLogger.w("DEBUG", "isIplugDevice: %s", appDelegate.isIplugDevice());

	rcache = new ResourceIDCache();
	
	BNLogger.w("DEBUG", "appDelegate.isRecodedFileOnly() : %s", appDelegate.isRecodedFileOnly());
	
	/* Request EPG to engine */
	if (!appDelegate.isRecodedFileOnly()) {
	    // Unless only recorded files are in use, an EPG update is requested for every channel,
	    // keyed by the program number of its DVB-T key. This depends on every channel key being a
	    // DVBTChannelKey.
	    List<TvnbChannel> list = appDelegate.getEntireChannelList();

	    for (TvnbChannel item : list) {
		int serviceId = ((DVBTChannelKey)item.getKey()).programNumber;
		mMoviePlayerFragment.requestEPGUpdate(serviceId);
		BNLogger.w("DEBUG", "requestEPGUpdate/[%s] service id: %d, name: %s", item.isAudioOnly() ? "RADIO" : "VIDEO", serviceId, item.getName());
	    }
	}
    }

    //
    // Fragment Life Cycle
    //
    protected void onStart() {
	// While the scan popup flag is set, playback is not started here; the scan and country
	// activity results restart it. With background play on, playback is restarted only if no
	// channel is still playing, because onStop left it running.
	BNLogger.i(TAG, "[%s]", new Throwable().getStackTrace()[0].getMethodName());
	super.onStart();

	if (!appDelegate.isScanChannelActivityPopup()) {
	    if (appDelegate.getBackgroundPlayMode()) {
		if (!getMoviePlayerFragment().isChannelPlaying())
		    this.startPlayFromAndroidEvent();
	    } else
		this.startPlayFromAndroidEvent();
	}
    }

    /**
     * Records the current orientation on appDelegate so toggleScreenOrientation and the dialogs
     * size themselves correctly.
     */
    protected void onResume() {
	BNLogger.i(TAG, "[%s]", new Throwable().getStackTrace()[0].getMethodName());
	super.onResume();

	Configuration c = this.getResources().getConfiguration();
	appDelegate.setScreenOrientation(c.orientation);

	// Small screens follow the sensor when auto-rotate is enabled and are held in portrait
	// otherwise.
	if (!appDelegate.isLargeScreen(this)) {
	    if (appDelegate.getAutoRotate())
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	    else
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/* Large Screen Properties */
	if (!appDelegate.isLargeScreen(this)) {
	    // On small screens, landscape hides the content pane and counts as fullscreen, and
	    // portrait shows it; both fragments are then laid out for that orientation. Large screens
	    // keep their own fullscreen flag and only pass it to the player.
	    if (c.orientation == Configuration.ORIENTATION_LANDSCAPE)
		contentView.setVisibility(View.GONE);
	    else if (c.orientation == Configuration.ORIENTATION_PORTRAIT)
		contentView.setVisibility(View.VISIBLE);
	    mMoviePlayerFragment.applyOrientationLayout(c.orientation);
	    mContentView.applyOrientationLayout(c.orientation);
	    fullscreen = c.orientation == Configuration.ORIENTATION_LANDSCAPE;
	} else {
	    mMoviePlayerFragment.applyOrientationLayout(fullscreen);
	}
	// Requests a media scan on both resume and pause.
	AppDelegate.forceMediaScanToPhone(this);
    }


    protected void onStop() {
	BNLogger.i(TAG, "[%s]", new Throwable().getStackTrace()[0].getMethodName());
	// Playback is stopped only when background play is off; with background play on it keeps
	// running while the activity is hidden.
	super.onStop();
	if (!appDelegate.getBackgroundPlayMode())
	    stopPlayFromAndroidEvent();
    }

    protected void onPause() {
	BNLogger.i(TAG, "[%s]", new Throwable().getStackTrace()[0].getMethodName());
	super.onPause();
	AppDelegate.forceMediaScanToPhone(this);
    }

    protected void onDestroy() {
	BNLogger.i("DEBUG", "onDestroy");

	// appDelegate is null only when onCreate finished early, so the process is killed instead of
	// running the normal teardown.
	if (appDelegate == null) {
	    android.os.Process.killProcess(android.os.Process.myPid());
	    super.onDestroy();
	    return;
	}

	// Notifications 0 and 1 are cancelled; stopNotify does this only on large screens, the only
	// place startNotify posts them.
	stopNotify(0);
	stopNotify(1);

	appDelegate.uiEventHandler = null;
	BNLogger.i(TAG, "[%s]", new Throwable().getStackTrace()[0].getMethodName());
	// The player's event handler and info receiver are released before the engine handlers are
	// unregistered. exitProgramNormally then runs before super.onDestroy.
	mMoviePlayerFragment.removePlayerEventHandler();
	mMoviePlayerFragment.unRegisterInfoReceiver();
	this.moveTaskToBack(true);
	ActivityToFinishListManager.unregisterActivityFromFinishList(this);

	deviceDetachHandler.unregisterDisconnectionHandler(engine);
	appDelegate.unregisterEngineEventHandler();

	BNLogger.i("DEBUG", "onDestroy/almost done");

	appDelegate.exitProgramNormally();
	super.onDestroy();
    }

    /**
     * In the mode where isSBMain is true, an active recording goes through the stop-record dialog
     * instead of stopping the engine directly; otherwise the engine is stopped. In the other mode
     * the recorded-file playback is stopped.
     */
    public void stopPlayFromAndroidEvent() {
	if (appDelegate.isSBMain()) {
	    if (mMoviePlayerFragment.isRecording()) {
		mMoviePlayerFragment.showStopRecordDlg(null, true, null, false, false);
	    } else {
		mMoviePlayerFragment.engineStop(false);
	    }
	} else {
	    mMoviePlayerFragment.stopRecordedFilePlay();
	}
	
	// The player's event handler is removed so stopped playback raises no events here;
	// startPlayFromAndroidEvent adds it back.
	mMoviePlayerFragment.removePlayerEventHandler(); // remove player
						  // event handler

	if (!appDelegate.isSBMain() && appDelegate.getSelectedPlayType() == 3) {
	    // Undoes what startPlayFromAndroidEvent does for play type 3, which clears isSBMain and
	    // switches to stream mode 2: SB main is set back to true and stream mode 1 is selected.
	    appDelegate.setIsSBMain(true);
	    engine.switchStreamMode(1);
	}
    }

    public void startPlayFromAndroidEvent() {
	// The scan channel count is read on every call but checked for emptiness only on the first
	// one.
	int channelCount = engine.getNumOfScanChannel();
	BNLogger.i(TAG, "number of scan channel: " + channelCount);

	// First call only: with channels expected but a count of 0, country selection opens and the
	// method returns before any handler is added or playback starts. A count of 3 instead reloads
	// the content fragment and continues.
	if (isFirstLoad) {
	    isFirstLoad = false;

	    if (!appDelegate.isRecodedFileOnly() && channelCount == 0) {
		BNLogger.i(TAG, "start new channel scan");

		popUpSelectCountryActivity();

		return;
	    }

	    if (!appDelegate.isRecodedFileOnly() && channelCount >= 0)
		mContentView.reloadData();
	}

	// Play type 3 switches the engine to stream mode 2 and clears SB main, so the branch below
	// takes the file-playback path; stopPlayFromAndroidEvent reverses this.
	if (appDelegate.getSelectedPlayType() == 3) {
	    appDelegate.setIsSBMain(false);
	    engine.switchStreamMode(2);
	}

	// The handler added here is removed again by stopPlayFromAndroidEvent and onDestroy, so starts
	// and stops must stay paired.
	mMoviePlayerFragment.addPlayEventHandler(); // add player event handler

	if (appDelegate.isSBMain()) {
	    mMoviePlayerFragment.setAirModeVisibility();

	    // Tuning happens only when channels exist and the current index is not -1.
	    // refreshChannelList sets -1 when the list is empty, so nothing starts playing then.
	    if (channelCount > 0 && appDelegate.getCurrentChIndex() > -1) {
		appDelegate.setSwipeTune(true);
		mMoviePlayerFragment.startPlay(appDelegate.getCurrentChIndex());
	    }
	} else {
	    mMoviePlayerFragment.setFileModeVisibility();
	    mMoviePlayerFragment.setFileInitUI();
	}
    }

    //
    // Layout
    //
    public void initLayout() {

	// Each fragment is taken from the fragment manager when one already exists, as after
	// recreation, and created and placed in its container otherwise. The iplate fragment exists
	// only on large screens, so mIplateView stays null on small ones.
	FragmentManager fm = this.getSupportFragmentManager();
	BNFragment playerFragment = (BNFragment) fm.findFragmentById(BNResourceManager.getId("movie_player_view"));
	if (playerFragment == null) {
	    mMoviePlayerFragment = new MoviePlayerFragment();

	    FragmentTransaction ft = fm.beginTransaction();
	    ft.replace(BNResourceManager.getId("movie_player_view"), mMoviePlayerFragment, mMoviePlayerFragment.getTag());
	    ft.addToBackStack(null);
	    ft.commit();
	} else {
	    mMoviePlayerFragment = (MoviePlayerFragment) playerFragment;
	}

	/* Content view fragment's initiation */
	BNFragment contentFragment = (BNFragment) fm.findFragmentById(BNResourceManager.getId("content_view"));
	if (contentFragment == null) {
	    mContentView = new MainFragment();

	    FragmentTransaction ft = fm.beginTransaction();
	    ft.replace(BNResourceManager.getId("content_view"), mContentView, mContentView.getTag());
	    ft.addToBackStack(null);
	    ft.commit();
	} else {
	    mContentView = (MainFragment) contentFragment;
	}
	
	/* Large Screen Properties */
	if (appDelegate.isLargeScreen(this)) {
	    BNFragment iplateFragment = (BNFragment) fm.findFragmentById(BNResourceManager.getId("iplate_view"));
	    if (iplateFragment == null) {
		mIplateView = new IplateFragment();

		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(BNResourceManager.getId("iplate_view"), mIplateView, mIplateView.getTag());
		ft.addToBackStack(null);
		ft.commit();
	    } else {
		mIplateView = (IplateFragment) iplateFragment;
	    }
	}

	// These containers are looked up after the fragment transactions and are used by the layout,
	// fullscreen and system-bar methods; on small screens the iplate container is never changed.
	rootLayout = (LinearLayout) this.findViewById(BNResourceManager.getId("rootLayout"));
	playerAndIplate = (LinearLayout) this.findViewById(BNResourceManager.getId("player_and_iplate"));
	moviePlayerView = (FrameLayout) this.findViewById(BNResourceManager.getId("movie_player_view"));
	iplateView = (FrameLayout) this.findViewById(BNResourceManager.getId("iplate_view"));
	contentView = (FrameLayout) this.findViewById(BNResourceManager.getId("content_view"));
    }

    /**
     * Sets layout weights from two screen values in Util: the player gets the landscape width
     * minus the portrait height and the content gets the portrait height. Example: 800 and 480
     * give weights of 320 and 480.
     */
    public void setPortraitViewSize() {
	LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
	    Util.getLandscapeScreenWidth() - Util.getPortraitScreenHeight());
	LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Util.getPortraitScreenHeight());

	moviePlayerView.setLayoutParams(param);
	contentView.setLayoutParams(param1);

    }

    /**
     * Reloads whichever tab fragment MainFragment currently has selected.
     */
    public void reloadData() {
	BNFragment fragment = mContentView.getSelectedFragment();
	fragment.reloadData();
    }

    public MainFragment getMContentView() {
	return mContentView;
    }

    public void setChannelListFocusTop() {
	mContentView.getChannelListFragment().setChannelListFocusTop();
    }

    /**
     * Restarts the channel at appDelegate's current index, with no check that the index is valid.
     */
    public void resumePlay() {
	BNLogger.i(TAG, "[%s]", new Throwable().getStackTrace()[0].getMethodName());

	int chIndex = appDelegate.getCurrentChIndex();
	mMoviePlayerFragment.startPlay(chIndex);
    }

    /**
     * The fullscreen flag is changed at once, before the orientation request takes effect. On
     * small screens onConfigurationChanged later sets it again from the real orientation.
     */
    public void screenOrientationPortrait() {
	fullscreen = false;
	BNLogger.i(TAG, "[%s]", new Throwable().getStackTrace()[0].getMethodName());
	appDelegate.setScreenOrientation(Configuration.ORIENTATION_PORTRAIT);
	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Sensor landscape lets the device use either landscape side while the flag marks the player
     * as fullscreen.
     */
    public void screenOrientationLandscape() {
	fullscreen = true;
	BNLogger.i(TAG, "[%s]", new Throwable().getStackTrace()[0].getMethodName());
	appDelegate.setScreenOrientation(Configuration.ORIENTATION_LANDSCAPE);
	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    //
    // Large screen properties
    //
    public boolean isFullscreenPlayer() {
	// Worked out from whether the content pane is visible, not from the fullscreen field.
	if (contentView.getVisibility() == View.VISIBLE)
	    return false;
	return true;
    }

    /**
     * Only valid on large screens; anything else throws IllegalStateException. The field is set
     * first because layoutLargeScreenByOrientation reads isFullscreen. Entering fullscreen hides
     * the action bar, padding, content and iplate and fills the parent with the player. Leaving
     * restores the saved top padding and the panes, cancels the OSD, and lays out again for the
     * current orientation.
     */
    public void setFullscreenPlayer(boolean fullscreen) {
	if (!appDelegate.isLargeScreen(this))
	    throw new IllegalStateException("This method must be run in large screen.");
	
	this.fullscreen = fullscreen;
	if (fullscreen) {
	    this.getActionBar().hide();

	    rootLayout.setPadding(0, 0, 0, 0);
	    playerAndIplate.setPadding(0, 0, 0, 0);

	    contentView.setVisibility(View.GONE);
	    iplateView.setVisibility(View.GONE);

	    moviePlayerView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	} else {
	    this.getActionBar().show();

	    rootLayout.setPadding(0, paddingTop, 0, 0);
	    playerAndIplate.setPadding(0, 0, 0, 0);

	    contentView.setVisibility(View.VISIBLE);
	    iplateView.setVisibility(View.VISIBLE);

	    mMoviePlayerFragment.cancelShowingOSD();

	    layoutLargeScreenByOrientation(this.getResources().getConfiguration().orientation);
	}
	mMoviePlayerFragment.applyOrientationLayout(fullscreen);
    }

    public boolean isFullscreen() {
	return this.fullscreen;
    }

    //
    // menu
    //
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	// Small screens build three items in code, and the edit item's title is set later in
	// onPrepareOptionsMenu. Large screens inflate several menu resources, with the file or channel
	// edit menu chosen by whether the selected tab type is 3.
	BNLogger.i(TAG, "MENU: onCreateOptionsMenu.");

	boolean result;

	if (!appDelegate.isLargeScreen(this)) {
	    result = super.onCreateOptionsMenu(menu);

	    menuScanChannels = menu.add(0, MENU_SCAN_CHANNELS, 0, this.getString(BNResourceManager.getString("caption_channel_scan")));
	    menuScanChannels.setIcon(BNResourceManager.getDrawable("options_menu_scan_channels"));

	    menuSettings = menu.add(0, MENU_DETAIL_SETTINGS, 0, this.getString(BNResourceManager.getString("caption_option")));
	    menuSettings.setIcon(BNResourceManager.getDrawable("options_menu_settings"));

	    menuEdit = menu.add(0, MENU_EDIT, 0, "");
	} else {
	    this.getMenuInflater().inflate(BNResourceManager.getMenu("overflow_menu"), menu);

	    this.getMenuInflater().inflate(BNResourceManager.getMenu("volume_bar_menu"), menu);
	    this.getMenuInflater().inflate(BNResourceManager.getMenu("multiaudiomode_menu"), menu);
	    this.getMenuInflater().inflate(BNResourceManager.getMenu("size_mode_menu"), menu);

	    if (appDelegate.getSelectedTabType() != 3)
		this.getMenuInflater().inflate(BNResourceManager.getMenu("channel_edit_menu"), menu);
	    else
		this.getMenuInflater().inflate(BNResourceManager.getMenu("file_edit_menu"), menu);

	    this.getMenuInflater().inflate(BNResourceManager.getMenu("screenmode_menu"), menu);

	    // On the EU_DVBT_WIFI package, an iplug device shows only power off and other devices show
	    // auto sleep and main USB mode. Every other package hides all three items.
	    if (Constants.getPackageId() == Constants.PACKAGE_ID.EU_DVBT_WIFI) {
		if (appDelegate.isIplugDevice()) {
		    menu.findItem(BNResourceManager.getId("menuitem_auto_sleep")).setVisible(false);
		    menu.findItem(BNResourceManager.getId("menuitem_main_usb_mode")).setVisible(false);
		    menu.findItem(BNResourceManager.getId("menuitem_power_off")).setVisible(true);
		} else {
		    menu.findItem(BNResourceManager.getId("menuitem_auto_sleep")).setVisible(true);
		    menu.findItem(BNResourceManager.getId("menuitem_main_usb_mode")).setVisible(true);
		    menu.findItem(BNResourceManager.getId("menuitem_power_off")).setVisible(false);
		}
	    } else {
		menu.findItem(BNResourceManager.getId("menuitem_auto_sleep")).setVisible(false);
		menu.findItem(BNResourceManager.getId("menuitem_main_usb_mode")).setVisible(false);
		menu.findItem(BNResourceManager.getId("menuitem_power_off")).setVisible(false);
	    }
	    menu.findItem(BNResourceManager.getId("menuitem_background_playback")).setVisible(true);
	    
	    // The home-network item is shown only on devices that appDelegate reports as supporting
	    // it.
	    MenuItem homeNetworkItem = menu.findItem(BNResourceManager.getId("menuitem_home_network_mode"));
	    BNLogger.w("DEBUG", "is HN mode: %s, HN mode supported: %s", appDelegate.isHomeNetworkMode, appDelegate.isHomeNetworkModeSupportDevice());
	    homeNetworkItem.setVisible(appDelegate.isHomeNetworkModeSupportDevice());

	    result = true;
	}

	return result;
    }

    /**
     * Returning false hides the menu, which is what the small-screen fullscreen early returns rely
     * on. On small screens the result of super is returned; on large screens super is called last,
     * after every item has been updated.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
	boolean res = false;
	
	if (!appDelegate.isLargeScreen(RootFragmentActivity.this)) {
	    boolean result = super.onPrepareOptionsMenu(menu);

	    if (!appDelegate.isRecodedFileOnly()) {
		if(isFullscreen()) return res;
		
		// The scan item is titled for viewing channels when the engine already has scan data, and
		// for starting a scan otherwise.
		int num = engine.getNumOfScanData();
		menuScanChannels.setTitle(this.getStringFromResId(num > 0 ? BNResourceManager.getString("uid_caption_channels") : BNResourceManager.getString("caption_channel_scan")));

		// Outside edit mode and not on the EPG back path, every item is enabled and visible before
		// the rules below disable some of them. On the EPG back path all three are hidden. In edit
		// mode all are shown but disabled.
		if (!appDelegate.isEditMode()) {
		    if (!appDelegate.isEpgBack()) {
			menuScanChannels.setEnabled(true);
			menuSettings.setEnabled(true);
			menuEdit.setEnabled(true);
			menuScanChannels.setVisible(true);
			menuSettings.setVisible(true);

			// For play type 3, scanning is disabled while the player is still preparing.
			if (appDelegate.getSelectedPlayType() == 3)
			    if (mMoviePlayerFragment.isPreparingPlay())
				menuScanChannels.setEnabled(false);

			/* refresh the title and enable */
			if (appDelegate.getSelectedTabType() == 3) {
			    // Tab type 3 turns the edit item into a delete-files action that is disabled when
			    // there are no files. Other tabs get show/hide, which is disabled when the tab's
			    // editable channel list is empty.
			    menuEdit.setTitle(this.getString(BNResourceManager.getString("caption_delete_files")));
			    menuEdit.setIcon(BNResourceManager.getDrawable("options_menu_delete"));
			    if (appDelegate.getFileList().size() <= 0) {
				menuEdit.setEnabled(false);
			    }
			} else {
			    menuEdit.setTitle(this.getString(BNResourceManager.getString("caption_show_hide")));
			    menuEdit.setIcon(BNResourceManager.getDrawable("options_menu_show_hide"));
			    if (appDelegate.getChannelListForEdit(appDelegate.getSelectedTabType()).size() <= 0) {
				menuEdit.setEnabled(false);
			    }
			}
			menuEdit.setVisible(true);
		    } else {
			menuScanChannels.setVisible(false);
			menuSettings.setVisible(false);
			menuEdit.setVisible(false);
		    }
		} else if (appDelegate.isEditMode()) {
		    BNLogger.i(TAG, "FILE: Edit mode...");

		    menuScanChannels.setEnabled(false);
		    menuSettings.setEnabled(false);
		    menuEdit.setEnabled(false);
		    menuScanChannels.setVisible(true);
		    menuSettings.setVisible(true);
		    menuEdit.setVisible(true);
		}
	    } else {
		if(isFullscreen()) return res;
		
		// With recorded files only, scanning is hidden and the edit item always offers file
		// deletion.
		menuScanChannels.setVisible(false);
		menuSettings.setVisible(true);
		menuEdit.setTitle(this.getString(BNResourceManager.getString("caption_delete_files")));
		menuEdit.setIcon(BNResourceManager.getDrawable("options_menu_delete"));
		menuEdit.setVisible(true);
	    }
	    res = result;
	} else { // Large Screen
	    // On large screens, scanning needs both edit mode off and live channels available. Auto
	    // sleep or power off, and main USB mode, are enabled only when isSBMain is true and not in
	    // recorded-only mode.
	    boolean isAirPlay = appDelegate.isSBMain();
	    boolean isRecordOnly = appDelegate.isRecodedFileOnly();

	    MenuItem itm;
	    itm = menu.findItem(BNResourceManager.getId("menuitem_scan"));
	    itm.setEnabled(!appDelegate.isEditMode() && !isRecordOnly);
	    int num = engine.getNumOfScanData();
	    itm.setTitle(this.getStringFromResId((num > 0) ? BNResourceManager.getString("uid_caption_channels") : BNResourceManager.getString("caption_channel_scan")));

	    itm = menu.findItem(BNResourceManager.getId("menuitem_about"));
	    itm.setEnabled(!isRecordOnly);
	    menu.findItem(BNResourceManager.getId("menuitem_background_playback")).setEnabled(true);
	    
	    if (!appDelegate.isIplugDevice()) 
		itm = menu.findItem(BNResourceManager.getId("menuitem_auto_sleep"));
	    else
		itm = menu.findItem(BNResourceManager.getId("menuitem_power_off"));
	    itm.setEnabled(isAirPlay && !isRecordOnly);
	    
	    if (!appDelegate.isIplugDevice()) {
		itm = menu.findItem(BNResourceManager.getId("menuitem_main_usb_mode"));
		itm.setEnabled(isAirPlay && !isRecordOnly);
	    }

	    MenuItem menuStrip = menu.findItem(BNResourceManager.getId("menuitem_channel_edit"));
	    if (menuStrip != null) {
		menuStrip.setEnabled(!appDelegate.isEpgBack());
	    }
	    
	    menu.findItem(BNResourceManager.getId("menuitem_multiaudio"));
	    // The size-mode icon shows SCREEN_FIT or the fill icon from the player's current mode.
	    menu.findItem(BNResourceManager.getId("menuitem_sizemode")).setIcon(mMoviePlayerFragment.getSizeMode() == MoviePlayerFragment.SIZE_MODE.SCREEN_FIT ? BNResourceManager
		.getDrawable("icon_aspect_fit_selector") : BNResourceManager.getDrawable("icon_screen_fill_selector"));

	    menuStrip = menu.findItem(BNResourceManager.getId("menu_screenmode"));
	    int iconId = 0;
	    // The radio item that matches orientationMode is ticked, and the same mode's icon goes on
	    // the screen-mode parent item.
	    switch (orientationMode) {
		case PORTRAIT:
		    itm = menu.findItem(BNResourceManager.getId("menuitem_screenmode_portrait"));
		    iconId = BNResourceManager.getDrawable("icon_rotate_portrait");
		    break;
		case LANDSCAPE:
		    itm = menu.findItem(BNResourceManager.getId("menuitem_screenmode_landscape"));
		    iconId = BNResourceManager.getDrawable("icon_rotate_landscape");
		    break;
		case AUTO:
		    itm = menu.findItem(BNResourceManager.getId("menuitem_screenmode_auto"));
		    iconId = BNResourceManager.getDrawable("icon_rotate_auto");
		    break;
		default:
		    break;
	    }
	    itm.setChecked(true);
	    menuStrip.setIcon(iconId);

	    if (!appDelegate.isIplugDevice()) {
		/* for auto sleep timer */
		switch (BREngine.getInstance().getAutoShutdownTime()) {
		// Shutdown times of 5, 10, 30 and 60 tick their own items; any other value ticks the never
		// item, which covers the one-year value that the never item writes.
		case 5:
		    itm = menu.findItem(BNResourceManager.getId("menuitem_auto_sleep_5"));
		    break;
		case 10:
		    itm = menu.findItem(BNResourceManager.getId("menuitem_auto_sleep_10"));
		    break;
		case 30:
		    itm = menu.findItem(BNResourceManager.getId("menuitem_auto_sleep_30"));
		    break;
		case 60:
		    itm = menu.findItem(BNResourceManager.getId("menuitem_auto_sleep_60"));
		    break;
		default:
		    itm = menu.findItem(BNResourceManager.getId("menuitem_auto_sleep_never"));
		    break;
		}
		itm.setChecked(true);
	    }

	    if (!appDelegate.isIplugDevice()) {
		/* for main usb mode */
		menuStrip = menu.findItem(BNResourceManager.getId("menuitem_main_usb_mode"));
		// A USB mode of 1 from the engine ticks the item, and any other value clears it.
		if (BREngine.getInstance().getUsbMode() == 1) // usb mode is currently ON
		{
		    BNLogger.w(TAG, "Device currently USB MODE ON");
		    menuStrip.setChecked(true);
		} else {
		    BNLogger.w(TAG, "Device currently USB MODE OFF");
		    menuStrip.setChecked(false);
		}
	    }

	    // The background playback tick is redrawn from appDelegate, so a tap handled in
	    // onOptionsItemSelected shows up the next time the menu is prepared.
	    menuStrip = menu.findItem(BNResourceManager.getId("menuitem_background_playback"));
	    if (appDelegate.getBackgroundPlayMode())
		menuStrip.setChecked(true);
	    else
		menuStrip.setChecked(false);

	    res = super.onPrepareOptionsMenu(menu);
	}
	
	return res;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	// The small-screen branch returns false even after it has handled an item. The large-screen
	// branch returns true for its own items and passes anything else to super.
	boolean handled;

	if (!appDelegate.isLargeScreen(this)) {
	    final int itemId = item.getItemId();
	    BNLogger.i(TAG, "options item selected=" + itemId);

	    switch (itemId) {
		case MENU_SCAN_CHANNELS:
		    // With no stored scan data a new scan starts through country selection; otherwise the
		    // user chooses between a new scan and a stored one.
		    int num = engine.getNumOfScanData();
		    if (num <= 0) {
			popUpSelectCountryActivity();
		    } else {
			openDialog(DLG_SELECT_CHANNEL_SCAN_TYPE, true, null);
		    }
		    break;
		case MENU_DETAIL_SETTINGS:
		    popUpSettingActivity();
		    break;
		case MENU_EDIT:
		    /* edit mode */
		    if (mMoviePlayerFragment.isRecording()) {
			mMoviePlayerFragment.showStopRecordDlg(null, false, null, true, false);
		    } else
			channelEditProc();
		    break;
	    }
	    handled = false;
	} else { /* Large screen */
	    final int groupId = item.getGroupId();
	    final int itemId = item.getItemId();
	    BNLogger.i("DEBUG", "group id : %d, item id : %d", groupId, itemId);

	    // Items in the audio group carry the language code as their id, as the submenu below adds
	    // them, so the id is applied and saved directly.
	    if (groupId == BNResourceManager.getId("audio_group")) {
		setMultiAudioCode(itemId, true);
		handled = true;
	    } else if (itemId == BNResourceManager.getId("menuitem_volume_bar")) {
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
		handled = true;
	    } else if (itemId == BNResourceManager.getId("menuitem_multiaudio")) {
		BNLogger.w("DEBUG", "menuitem_multiaudio");

		// The submenu is rebuilt on every open: the old audio group is removed and one item is
		// added per language, with the language code as item id, and the engine's current language
		// is ticked. The group is exclusive, so only one item shows as ticked.
		MultiSoundLangInfo msli = engine.getMultiSoundLangInfo();

		SubMenu sm = item.getSubMenu();
		int audioGroupId = BNResourceManager.getId("audio_group");
		sm.removeGroup(audioGroupId);
		sm.setGroupCheckable(audioGroupId, true, true);

		if (msli != null) {
		    // multiaudio submemu load
		    int[] list = msli.mLangCodeList;
		    for (int i = 0; i < msli.mNumberOfLang; i++) {
			int x = list[i];

			String name = MultiAudio.getEncodeDisplayName(this, MultiAudio.getAudioEnc(x));
			MenuItem smi = sm.add(audioGroupId, x, 0, String.format("%s", name));

			if (x == engine.getMultiSoundLang())
			    smi.setChecked(true);
		    }
		}

		sm.setGroupCheckable(audioGroupId, true, true);
		handled = true;
	    } else if (itemId == BNResourceManager.getId("menuitem_sizemode")) {
		mMoviePlayerFragment.toggleSizeMode();
		handled = true;
	    } else if (itemId == BNResourceManager.getId("menuitem_scan")) {
		// Same choice as the small-screen scan item: a new scan when there is no data, otherwise
		// the scan-type dialog.
		int num = engine.getNumOfScanData();
		if (num <= 0) {
		    popUpSelectCountryActivity();
		} else {
		    openDialog(DLG_SELECT_CHANNEL_SCAN_TYPE, true, null);
		}
		handled = true;
	    } else if (itemId == BNResourceManager.getId("menuitem_channel_edit") || itemId == BNResourceManager.getId("menuitem_file_edit")) {
		if (mMoviePlayerFragment.isRecording()) {
		    mMoviePlayerFragment.showStopRecordDlg(null, false, null, true, false);
		} else
		    channelEditProc();
		handled = true;
	    } else if (itemId == BNResourceManager.getId("menuitem_screenmode_landscape")) {
		// After saving the new orientation mode, the menu is invalidated so the ticked item and
		// icon match.
		this.setOrientationMode(SCREEN_ORIENTATION_MODE.LANDSCAPE, true);
		this.refreshActionBar();
		handled = true;
	    } else if (itemId == BNResourceManager.getId("menuitem_screenmode_portrait")) {
		this.setOrientationMode(SCREEN_ORIENTATION_MODE.PORTRAIT, true);
		this.refreshActionBar();
		handled = true;
	    } else if (itemId == BNResourceManager.getId("menuitem_screenmode_auto")) {
		this.setOrientationMode(SCREEN_ORIENTATION_MODE.AUTO, true);
		this.refreshActionBar();
		handled = true;
	    } else if (itemId == BNResourceManager.getId("menuitem_background_playback")) {
		// The stored mode is flipped using the item's check state from before the tap. The tick is
		// not changed here; onPrepareOptionsMenu redraws it from appDelegate.
		if (item.isChecked()) {
		    BNLogger.v(TAG, "Background Playback OFF");
		    appDelegate.setBackgroundPlayMode(false);
		} else {
		    BNLogger.v(TAG, "Background Playback ON");
		    appDelegate.setBackgroundPlayMode(true);
		}
		handled = true;
	    } else if (itemId == BNResourceManager.getId("menuitem_main_usb_mode")) {
		// The engine's USB mode is toggled between 0 and 1 and the tick is updated at once.
		if (item.isChecked()) {
		    BNLogger.w(TAG, "Device will be set USB MODE OFF");
		    BREngine.getInstance().setUsbMode(0);
		    item.setChecked(false);
		} else {
		    BNLogger.w(TAG, "Device will be set USB MODE ON");
		    BREngine.getInstance().setUsbMode(1);
		    item.setChecked(true);
		}
		handled = true;
	    } else if (itemId == BNResourceManager.getId("menuitem_home_network_mode")) {
		// Setup starts only when the device is not already in home-network mode; otherwise a
		// not-available notice is shown.
		if (!appDelegate.isHomeNetworkMode) {
		    openDialog(DLG_LOADING_APLIST, true, null);
		} else {
		    openDialog(DLG_HOMENETWORK_NOTAVAILABLE, true, null);
		}
		handled = true;
	    } else if (itemId == BNResourceManager.getId("menuitem_about")) {
		showAboutDialog();
		handled = true;
	    } else if (itemId == BNResourceManager.getId("menuitem_auto_sleep_5")) {
		// Any exception from the engine is ignored, and the item still counts as handled.
		try {
		    BREngine.getInstance().setAutoShutdownTime(5);
		} catch (Exception e) {
		}
		handled = true;
	    } else if (itemId == BNResourceManager.getId("menuitem_auto_sleep_10")) {
		try {
		    BREngine.getInstance().setAutoShutdownTime(10);
		} catch (Exception e) {
		}
		handled = true;
	    } else if (itemId == BNResourceManager.getId("menuitem_auto_sleep_30")) {
		try {
		    BREngine.getInstance().setAutoShutdownTime(30);
		} catch (Exception e) {
		}
		handled = true;
	    } else if (itemId == BNResourceManager.getId("menuitem_auto_sleep_60")) {
		try {
		    BREngine.getInstance().setAutoShutdownTime(60);
		} catch (Exception e) {
		}
		handled = true;
	    } else if (itemId == BNResourceManager.getId("menuitem_auto_sleep_never")) {
		// The never choice writes 60 × 24 × 365 = 525600 minutes. It matches none of the listed
		// cases, so onPrepareOptionsMenu ticks the never item.
		try {
		    // 1year
		    BREngine.getInstance().setAutoShutdownTime(60 * 24 * 365);
		} catch (Exception e) {
		}
		handled = true;
	    } else if (itemId == BNResourceManager.getId("menuitem_power_off")) {
		showPowerOffDialog();
		handled = true;
	    } else {
		BNLogger.w(TAG, "menuitem selected with default");

		handled = super.onOptionsItemSelected(item);
	    }
	}
	
	return handled;
    }

    /**
     * Request codes are DialogActivityType ordinals, which onActivityResult matches to tell the
     * scan, country and settings results apart.
     */
    public void popUpAutoChannelScanActivity() {
	BNLogger.i(TAG, "[%s]", new Throwable().getStackTrace()[0].getMethodName());
	
	Intent intent = new Intent(this, ChannelScanActivity.class);
	startActivityForResult(intent, Constants.DialogActivityType.AUTO_CHANNEL_SCAN.ordinal());
    }

    public void popUpSelectCountryActivity() {
	BNLogger.i(TAG, "[%s]", new Throwable().getStackTrace()[0].getMethodName());
	// While recording, the stop-record dialog runs first instead of opening country selection
	// directly.
	if (mMoviePlayerFragment.isRecording()) {
	    mMoviePlayerFragment.showStopRecordDlg(null, false, null, false, true);
	} else {
	    popUpSelectCountryActivityProc();
	}
    }

    public void popUpSelectCountryActivityProc() {
	// The popup flag keeps onStart from restarting playback while the scan activities are in
	// front, and playback is stopped before they open.
	appDelegate.setScanChannelActivityPopup(true);

	this.stopPlayFromAndroidEvent(); // pause play -> open channel
					  // scan activiy
	if (isFullscreen()) {
	    mMoviePlayerFragment.setOverlayInfoViewVisible();
	}
	Intent intent = new Intent(this, SelectCountryActivity.class);
	startActivityForResult(intent, Constants.DialogActivityType.SELECT_COUNTRY_TYPE.ordinal());
    }

    /**
     * A settings result of 1 starts home-network setup; any other result only restores the
     * requested orientation.
     */
    public void popUpSettingActivity() {
	Intent intent = new Intent(this, SettingsActivity.class);
	startActivityForResult(intent, Constants.DialogActivityType.DETAIL_SETTINGS.ordinal());
    }

    public void toggleScreenOrientation(boolean isAbnormal) {
	// Applies only when auto-rotate is off, and switches based on the orientation recorded on
	// appDelegate rather than the live configuration.
	if (!appDelegate.getAutoRotate()) {
	    if (appDelegate.getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
		BNLogger.i(TAG, "[%s] screen orientation=PORTRAIT", new Throwable().getStackTrace()[0].getMethodName());
		this.screenOrientationPortrait();
	    } else if (appDelegate.getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT) {
		BNLogger.i(TAG, "[%s] screen orientation=LANDSCAPE", new Throwable().getStackTrace()[0].getMethodName());
		this.screenOrientationLandscape();
	    }
	}
    }

    @Override
    public void onBackPressed() {
	// Back is handled in priority order: pop the EPG fragment, leave fullscreen, leave edit mode,
	// and otherwise ask whether to exit the app.
	if (appDelegate.isEpgBack()) {
	    BNFragment frag = mContentView.getSelectedFragment();
	    frag.navigationFragment.popFragment(true);
	} else if ((appDelegate.isLargeScreen(RootFragmentActivity.this) && isFullscreen()) || (!appDelegate.getAutoRotate() && this.isFullscreen())) {
	    // Fullscreen counts on large screens, or on small screens with auto-rotate off, where
	    // fullscreen means landscape. Small screens leave it by turning back to portrait; large
	    // screens restore the two-pane layout.
	    if (!appDelegate.isLargeScreen(this))
		toggleScreenOrientation(false);
	    else
		this.setFullscreenPlayer(false);
	} else if (appDelegate.isEditMode()) {
	    if (appDelegate.getSelectedTabType() == 3)
		mContentView.getChannelListFragment().setFileEdit(false);
	    else
		mContentView.getChannelListFragment().setChannelEdit(false);
	} else {
	    // The exit dialog cannot be dismissed by back. On small screens it follows the orientation
	    // width; on large screens it uses the portrait screen width. Confirming stops the service,
	    // clears both notifications and terminates.
	    final ThemeAlertDialog alertDialog = new ThemeAlertDialog(this, BNResourceManager.getStyle("Theme.Dialog"));
	    
	    if (!appDelegate.isLargeScreen(RootFragmentActivity.this))
		alertDialog.setAdjustLayoutWidth(appDelegate.getScreenOrientation());
	    else
		alertDialog.getWindow().setLayout(Util.getPortraitScreenWidth(), LayoutParams.WRAP_CONTENT);
	    alertDialog.setThemeTitle(getString(BNResourceManager.getString("caption_exit_app")));
	    alertDialog.setThemeMessage(getString(BNResourceManager.getString("message_query_exit_app")));

	    alertDialog.setThemeCancelBtnVisible(true);
	    alertDialog.setCancelable(false);
	    alertDialog.setOKButtonListener(new android.view.View.OnClickListener() {
		public void onClick(View v) {
		    appDelegate.stopTivizenService();

		    stopNotify(0);
		    stopNotify(1);
		    terminate();
		}
	    });
	    alertDialog.setCancelButtonListener(new android.view.View.OnClickListener() {
		public void onClick(View v) {
		    alertDialog.dismiss();
		    if (!appDelegate.isLargeScreen(RootFragmentActivity.this)) {
			if (appDelegate.getAutoRotate()) {
			    RootFragmentActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}
		    }
		}
	    });

	    alertDialog.show();

	    // With auto-rotate on, orientation is held at its current value while the dialog is open;
	    // Cancel puts the sensor back.
	    if (!appDelegate.isLargeScreen(RootFragmentActivity.this)) {
		if (appDelegate.getAutoRotate()) {
		    if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		    else
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	    }
	}
    }

    public void showLocaleChange() {
	// Shown on whichever activity is on top, not necessarily this one. OK finishes every
	// registered activity through the finish manager.
	final ThemeAlertDialog alertDialog = new ThemeAlertDialog(ActivityToFinishListManager.getCurrentTopActivity(), BNResourceManager.getStyle("Theme.Dialog"));
	alertDialog.setAdjustLayoutWidth(appDelegate.getScreenOrientation());
	alertDialog.setThemeTitle(getString(BNResourceManager.getString("caption_exit_app")));
	alertDialog.setThemeMessage("LOCALE CHANGE");

	alertDialog.setThemeCancelBtnVisible(false);
	alertDialog.setOKButtonListener(new android.view.View.OnClickListener() {
	    public void onClick(View v) {
		ActivityToFinishListManager.CentralizedActivityFinish(0);
	    }
	});

	alertDialog.show();
    }

    /**
     * Repeats onResume's orientation handling for a change in a running activity. Small screens
     * hide the content pane and count landscape as fullscreen; large screens lay out the panes
     * again and keep their own flag.
     */
    public void onConfigurationChanged(Configuration newConfig) {
	BNLogger.i(TAG, "onConfigurationChanged() Call");

	super.onConfigurationChanged(newConfig);

	BNLogger.w("DEBUG", "onConfigurationChanged/requested orientation:%d", getRequestedOrientation());
	appDelegate.setScreenOrientation(newConfig.orientation);

	if (!appDelegate.isLargeScreen(RootFragmentActivity.this)) {
	    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		contentView.setVisibility(View.GONE);
	    else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		contentView.setVisibility(View.VISIBLE);

	    fullscreen = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
	    mMoviePlayerFragment.applyOrientationLayout(newConfig.orientation);
	    mContentView.applyOrientationLayout(newConfig.orientation);
	} else {
	    layoutLargeScreenByOrientation(newConfig.orientation);
	    mMoviePlayerFragment.applyOrientationLayout(isFullscreen());
	}
	BNLogger.i(TAG, "onConfigurationChanged() End");
    }

    public void layoutLargeScreenByOrientation(int orientation) {
	// Padding and margins drop to 0 in fullscreen, and the player then fills its parent.
	int topPadding = isFullscreen() ? 0 : paddingTop;

	if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
	    // Landscape puts the panes side by side with equal weights and sizes the player to half
	    // the width minus the margin, at a 0.5625 height ratio. Example: 1280 px wide at density 1
	    // gives a 20 px margin, w = 640 − 20 = 620 and h = (int)(620 × 0.5625) = 348.
	    final int sideMargin = isFullscreen() ? 0 : (int) getDp(20);

	    rootLayout.setOrientation(LinearLayout.HORIZONTAL);
	    rootLayout.setPadding(0, topPadding, 0, 0);

	    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
	    playerAndIplate.setLayoutParams(params);
	    playerAndIplate.setPadding(0, 0, sideMargin, 0);

	    iplateView.setPadding(sideMargin, 0, 0, 0);
	    contentView.setLayoutParams(params);
	    contentView.setPadding(sideMargin, 0, 0, 0);

	    LinearLayout.LayoutParams param;
	    int w = LayoutParams.MATCH_PARENT;
	    int h = LayoutParams.MATCH_PARENT;
	    if (!isFullscreen()) {
		w = getResources().getDisplayMetrics().widthPixels / 2 - sideMargin;
		h = (int) (w * 0.5625f);
	    }
	    param = new LinearLayout.LayoutParams(w, h);
	    moviePlayerView.setLayoutParams(param);
	} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
	    // Portrait stacks the panes in a 0.55 / 0.45 split, with 40 dp on each side of the root
	    // and of the player. Example: 800 px wide at density 1 gives w = 800 − 80 − 80 = 640 and h
	    // = 360.
	    final int sideMargin = (int) getDp(40);
	    final int playerPadding = isFullscreen() ? 0 : (int) getDp(40);

	    rootLayout.setOrientation(LinearLayout.VERTICAL);
	    rootLayout.setPadding(isFullscreen() ? 0 : sideMargin, topPadding, isFullscreen() ? 0 : sideMargin, 0);

	    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0.55f);
	    playerAndIplate.setLayoutParams(params);
	    playerAndIplate.setPadding(playerPadding, 0, playerPadding, 0);

	    iplateView.setPadding(0, 0, 0, 0);

	    params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0.45f);
	    contentView.setLayoutParams(params);
	    contentView.setPadding(0, 0, 0, 0);

	    LinearLayout.LayoutParams param;
	    int w = LayoutParams.MATCH_PARENT;
	    int h = LayoutParams.MATCH_PARENT;
	    if (!isFullscreen()) {
		w = getResources().getDisplayMetrics().widthPixels - sideMargin * 2 - playerPadding * 2;
		h = (int) (w * 0.5625f);
	    }
	    param = new LinearLayout.LayoutParams(w, h);
	    moviePlayerView.setLayoutParams(param);

	}
    }

    public void refreshChannelList() {
	BNLogger.i(TAG, "[%s] refresh channel list", new Throwable().getStackTrace()[0].getMethodName());

	// Resets selection to play type 1, tab 1, channel 0 and air play mode, then reloads
	// appDelegate's data before any view reads it.
	appDelegate.setSelectedPlayType(1);
	appDelegate.setSelectedTabType(1);
	appDelegate.setCurrentChInfo(0);
	appDelegate.setAirPlaymode(true);
	appDelegate.reloadData();

	// After reloading, an empty type-1 list sets the index to -1, so startPlayFromAndroidEvent
	// skips tuning.
	if (appDelegate.getChannelList(1).size() == 0) { // channel list size is 0
	    // if current channel list size is 0, current ch index is -1
	    appDelegate.setCurrentChInfo(-1);
	}

	reloadData();
	mContentView.getChannelListFragment().reloadData(1);

	this.setChannelListFocusTop();
    }

    /**
     * Activity result callback
     * 
     * @see android.support.v4.app.FragmentActivity#onActivityResult(int, int,
     *      android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

	// Only the three request codes sent from this class are handled; anything else just reaches
	// super.
	BNLogger.i(TAG, "[%s]", new Throwable().getStackTrace()[0].getMethodName());

	super.onActivityResult(requestCode, resultCode, data);

	if (requestCode == Constants.DialogActivityType.AUTO_CHANNEL_SCAN.ordinal()) {
	    // A successful scan refreshes the channel list. A cancelled one, in SB main with play type
	    // 3, moves the engine to stream mode 2 as startPlayFromAndroidEvent would. Playback
	    // restarts either way.
	    if (resultCode == Activity.RESULT_OK) {
		this.refreshChannelList();
	    } else {
		if (appDelegate.isSBMain() && appDelegate.getSelectedPlayType() == 3) {
		    appDelegate.setIsSBMain(false);
		    engine.switchStreamMode(2);
		}
	    }

	    this.startPlayFromAndroidEvent();
	} else if (requestCode == Constants.DialogActivityType.SELECT_COUNTRY_TYPE.ordinal()) {

	    BNLogger.i(TAG, "[%s]", new Throwable().getStackTrace()[0].getMethodName());

	    // Choosing a country leads straight on to the channel scan, and playback waits for that
	    // scan's result. Cancelling restarts playback here.
	    if (resultCode == Activity.RESULT_OK) {
		this.popUpAutoChannelScanActivity();
	    } else {
		if (appDelegate.isSBMain() && appDelegate.getSelectedPlayType() == 3) {
		    appDelegate.setIsSBMain(false);
		    engine.switchStreamMode(2);
		}

		this.startPlayFromAndroidEvent();
	    }

	} else if (requestCode == Constants.DialogActivityType.DETAIL_SETTINGS.ordinal()) {
	    BNLogger.i(TAG, "[%s]", new Throwable().getStackTrace()[0].getMethodName());
	    
	    // A settings result of 1 opens home-network setup the same way the large-screen menu item
	    // does.
	    switch (resultCode) {
	        case 1:
		    if (!appDelegate.isHomeNetworkMode) {
		        openDialog(DLG_LOADING_APLIST, true, null);
		    } else {
		        openDialog(DLG_HOMENETWORK_NOTAVAILABLE, true, null);
		    }
		    break;

	        default:
	    }
	    
	    // Settings may change auto-rotate, so the requested orientation is read again from
	    // appDelegate.
	    this.setRequestedOrientation(appDelegate.getAutoRotate() ? ActivityInfo.SCREEN_ORIENTATION_SENSOR : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
    }

    public void channelEditProc() {
	// Tab type 3 enters file editing and every other tab enters channel editing.
	if (appDelegate.getSelectedTabType() == 3)
	    mContentView.getChannelListFragment().setFileEdit(true);
	else
	    mContentView.getChannelListFragment().setChannelEditMode();
    }

    @Override
    public void finishActivity() {

	// Called by the finish manager to close this activity as part of a group finish.
	BNLogger.i(TAG, "[%s]", new Throwable().getStackTrace()[0].getMethodName());
	finish();
    }

    /**
     * Converts dp to pixels with the current display metrics; for example, 20 dp at density 2.0
     * gives 40 px. The int version truncates the result.
     */
    public float getDp(float dp) {
	return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, this.getResources().getDisplayMetrics());
    }

    public int getDp(int dp) {
	return (int) getDp((float) dp);
    }

    private void showAboutDialog() {
	final ThemeAlertDialog alertDialog = new ThemeAlertDialog(this, BNResourceManager.getStyle("Theme.Dialog"));
	alertDialog.setThemeTitle(this.getString(BNResourceManager.getString("caption_about")));

	// The firmware row is hidden when appDelegate says firmware should not be shown; the app
	// version is always filled in.
	final ViewGroup view = (ViewGroup) this.getLayoutInflater().inflate(BNResourceManager.getLayout("dlg_about"), null);

	TextView firmwareVersion = (TextView) view.findViewById(BNResourceManager.getId("firmwareVersionValue"));
	TextView appVersion = (TextView) view.findViewById(BNResourceManager.getId("appVersionValue"));

	if (!appDelegate.shouldFirmwareVisible()) {
	    view.findViewById(BNResourceManager.getId("firmwareLine")).setVisibility(View.GONE);
	} else {
	    firmwareVersion.setText(appDelegate.firmwareVersion);
	}

	appVersion.setText(appDelegate.getAppVersionName());

	alertDialog.setView(view);
	alertDialog.setOKButtonListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		alertDialog.dismiss();
	    }
	});
	alertDialog.removeCancelButton();
	alertDialog.show();
    }

    private void showPowerOffDialog() {
	final ThemeAlertDialog alertDialog = new ThemeAlertDialog(this, BNResourceManager.getStyle("Theme.Dialog"));
	alertDialog.setAdjustLayoutWidth(appDelegate.getScreenOrientation());
	alertDialog.setThemeTitle(getString(BNResourceManager.getString("caption_acc_poweroff")));
	alertDialog.setThemeMessage(getString(BNResourceManager.getString("message_acc_poweroff")));
	alertDialog.setBtn_submitText(getString(BNResourceManager.getString("caption_poweroff")));
	alertDialog.setThemeCancelBtnVisible(true);

	// Confirming sends a remote power-off to the engine and then finishes with RESULT_CANCELED.
	alertDialog.setOKButtonListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
	    	engine.setRemotePowerOff();
	    	setResult(RESULT_CANCELED, new Intent());
	    	finish();
	    }
	});

	alertDialog.setCancelButtonListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		alertDialog.dismiss();
	    }
	});

	alertDialog.show();
    }

    public SCREEN_ORIENTATION_MODE getSavedOrientationMode() {
	// A stored -1, meaning no entry, gives null; any other value is used as an index into
	// values().
	SharedPreferences pref = this.getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);
	int v = pref.getInt(PREF_KEY_OREINTATION, -1);
	return (v >= 0) ? SCREEN_ORIENTATION_MODE.values()[v] : null;
    }

    /**
     * PORTRAIT and LANDSCAPE use the sensor variants so either side of that orientation is
     * allowed. Only menu choices save the mode; onCreate passes false when restoring it.
     */
    public void setOrientationMode(SCREEN_ORIENTATION_MODE mode, boolean save) {
	orientationMode = mode;

	switch (orientationMode) {
	case PORTRAIT:
	    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	    break;
	case LANDSCAPE:
	    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	    break;
	case AUTO:
	    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	    break;
	default:
	    break;
	}

	if (save) {
	    SharedPreferences pref = this.getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);
	    SharedPreferences.Editor editor = pref.edit();
	    editor.putInt(PREF_KEY_OREINTATION, mode.ordinal());
	    editor.commit();
	}
    }

    public void startNotify(int nid, int icon, String title, String text) {
	BNLogger.i("DEBUG", "[notify id: %d]", nid);
	
	// Posts only on large screens. FLAG_NO_CLEAR keeps the notification in place when
	// notifications are cleared, and there is no content intent, so tapping it opens nothing.
	if (appDelegate.isLargeScreen(RootFragmentActivity.this)) {
	    Notification n = new NotificationCompat.Builder(this).setContentTitle(title).setContentText(text).setSmallIcon(icon).setContentIntent(null).build();
	    n.flags |= Notification.FLAG_NO_CLEAR;
	    n.tickerView = null;
	    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	    nm.notify(nid, n);
	}
    }

    public void stopNotify(int nid) {
	// Cancels only on large screens, matching startNotify.
	if (appDelegate.isLargeScreen(RootFragmentActivity.this)) {
	    BNLogger.w("DEBUG", "stopNotification");

	    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	    nm.cancel(nid);
	}
    }

    /**
     * Stored as an ordinal under its own key in the same file as the orientation mode.
     */
    public void saveSizeMode(MoviePlayerFragment.SIZE_MODE mode) {
	SharedPreferences pref = getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);
	SharedPreferences.Editor editor = pref.edit();
	editor.putInt(PREF_KEY_SIZEMODE, mode.ordinal());
	editor.commit();
    }

    public MoviePlayerFragment.SIZE_MODE loadSizeMode() {
	SharedPreferences pref = getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);
	// -1 means nothing is stored and gives null; any other value indexes SIZE_MODE.values().
	int x = pref.getInt(PREF_KEY_SIZEMODE, -1);

	return x < 0 ? null : MoviePlayerFragment.SIZE_MODE.values()[x];
    }

    public void refreshActionBar() {
	// On small screens the menu is refreshed by the framework's own prepare calls, so invalidation
	// happens only on large screens.
	if (appDelegate.isLargeScreen(RootFragmentActivity.this))
	    this.invalidateOptionsMenu();
    }

    public void setSystemBarVisibility(boolean visible) {
	if (appDelegate.isLargeScreen(this)) {
	    // Bars are hidden only when the player is fullscreen and visible is false. Large screens
	    // on API 16 and later hide navigation and the status bar, and API 11 to 15 only dim.
	    // Clearing the hide-navigation flag later triggers the onCreate listener, which shows the
	    // OSD again.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { // API 16
		moviePlayerView.setSystemUiVisibility(isFullscreen() && !visible ? (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN) : 0);
	    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { // API
										  // 11,
										  // 12
		moviePlayerView.setSystemUiVisibility(isFullscreen() && !visible ? View.SYSTEM_UI_FLAG_LOW_PROFILE : 0);
	    }
	} else {
	    // Small screens on API 16 and later hide only the navigation bar, and API 14 and 15 dim
	    // it. Below API 14 nothing changes.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { // API 16
		moviePlayerView.setSystemUiVisibility(isFullscreen() && !visible ? (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) : 0);
	    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) { // API
										  // 14,
										  // 15
		moviePlayerView.setSystemUiVisibility(isFullscreen() && !visible ? View.SYSTEM_UI_FLAG_LOW_PROFILE : View.SYSTEM_UI_FLAG_VISIBLE);
	    }
	}
    }

    /*--------------------------------------------------------------------
     * Multiaudio
     *--------------------------------------------------------------------*/
    public void setMultiAudioCode(int code, boolean save) {
	// The engine gets the code as both the current and the preferred language. Only user choices
	// save it; the startup restore passes false.
	engine.setMultiSoundLang(code);
	engine.setPreferMultiSoundLang(code);

	if (save)
	    MultiAudio.saveLangCode(this, code);
    }

    /*--------------------------------------------------------------------
     * Dialog related fields/methods
     *--------------------------------------------------------------------*/
    public ThemeAlertDialog createUncancelableThemeAlertDialog() {
	// Base for every openDialog dialog, so none of them can be dismissed with the back key.
	ThemeAlertDialog dlg = new ThemeAlertDialog(this, BNResourceManager.getStyle("Theme.Dialog"));
	dlg.setCancelable(false);

	return dlg;
    }
    
    /**
     * Builds and shows the dialog for the id, then records it as singleDlg when singleMode is set,
     * which every call here does. An unknown id still records a dialog that was never shown.
     */
    public void openDialog(final int id, boolean singleMode, final Object arg) {
	final ThemeAlertDialog dlg = createUncancelableThemeAlertDialog();

	switch (id) {
	case DLG_LOADING_APLIST:
	    BNLogger.w("DEBUG", "engine.setScanAPList()");
	    // Playback stops while the engine scans for access points. The reply reaches
	    // engineHandler, which opens DLG_APLIST and so replaces this spinner; Cancel restores
	    // playback.
	    this.stopPlayFromAndroidEvent();
	    engine.setScanAPList();

	    dlg.setThemeTitle(getLocalizedString("msg_ap_title"));

	    View view = this.getLayoutInflater().inflate(BNResourceManager.getLayout("dlg_apsearching"), null);
	    ImageView iv = (ImageView) view.findViewById(BNResourceManager.getId("circle_icon"));
	    Animation rotation = AnimationUtils.loadAnimation(this, R.anim.clockwise_rotation);
	    rotation.setRepeatCount(Animation.INFINITE);
	    iv.startAnimation(rotation);

	    dlg.setView(view);
	    dlg.removeSubmitButton();
	    dlg.setCancelButtonListener(new android.view.View.OnClickListener() {
		public void onClick(View v) {
		    dlg.dismiss();
		    RootFragmentActivity.this.startPlayFromAndroidEvent();
		}
	    });
	    dlg.show();

	    break;
	case DLG_APLIST:
	    dlg.setThemeTitle(getLocalizedString("msg_ap_title"));

	    // arg must be the TvnbAPList that engineHandler has already sorted. Submit stays disabled
	    // until a row is checked.
	    final TvnbAPList list = (TvnbAPList) arg;

	    long startTime = SystemClock.uptimeMillis();

	    final ViewGroup apListLayout = (ViewGroup) this.getLayoutInflater().inflate(BNResourceManager.getLayout("dlg_aplist"), null);
	    TextView apFoundLabel = (TextView) apListLayout.findViewById(android.R.id.text1);
	    apFoundLabel.setText(this.getString(BNResourceManager.getString("msg_ap_found"), list.apInfoList.size()));

	    final ListView apListView = (ListView) apListLayout.findViewById(android.R.id.list);
	    apListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	    apListView.setAdapter(new APInfoAdapter(this, list.apInfoList, apListView));

	    BNLogger.w("DEBUG", "DLG_APLIST: %d ms.", SystemClock.uptimeMillis() - startTime);

	    apListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    BNLogger.w("DEBUG", "onClick/%d", position);

		    // Checking a row enables submit, and notifyDataSetChanged redraws every row's radio
		    // and background from the list's checked position.
		    if (apListView.getCheckedItemPosition() >= 0) {
			dlg.getSubmitButton().setEnabled(true);
		    }
		    ((APInfoAdapter) apListView.getAdapter()).notifyDataSetChanged();
		}
	    });

	    dlg.setView(apListLayout);

	    dlg.getSubmitButton().setEnabled(false);
	    dlg.setOKButtonListener(new android.view.View.OnClickListener() {
		public void onClick(View v) {
		    ListView lv = (ListView) dlg.findViewById(android.R.id.list);
		    int p = lv.getCheckedItemPosition();
		    BNLogger.w("DEBUG", "checked position: %d", p);
		    TvnbAPInfo info = list.apInfoList.get(p);
		    BNLogger.w("DEBUG", "ssid:%s, encryption:%d, type:%d", info.Ssid, info.Encryption, info.Type);

		    // An encrypted AP (non-zero Encryption) goes to the password dialog. An open AP is
		    // switched over directly and the completed dialog opens on success.
		    if (info.Encryption != 0) {
			openDialog(DLG_PASSWORD, true, info);
		    } else {
			if (changemode(HomeNetworkModeUtil.MODE.LOCF, info.Ssid, convertToEncType(info.Encryption), null)) {
			    openDialog(DLG_CHMODE_COMPLETED, true, info);
			} else {
			    toast("Error : failed to change mode...", Toast.LENGTH_SHORT);
			}
		    }

		    dlg.dismiss();
		}
	    });
	    dlg.setCancelButtonListener(new android.view.View.OnClickListener() {
		public void onClick(View v) {
		    dlg.dismiss();
		    RootFragmentActivity.this.startPlayFromAndroidEvent();
		}
	    });

	    BNLogger.i("DEBUG", "show dialog");
	    dlg.show();

	    break;
	case DLG_PASSWORD:
	    // arg must be the chosen TvnbAPInfo. Submit is enabled only while validatePassword returns
	    // OK for the typed text and this AP's encryption type.
	    final TvnbAPInfo info = (TvnbAPInfo) arg;
	    dlg.setThemeTitle(getString(BNResourceManager.getString("msg_ap_title")));

	    final ViewGroup passwordLayout = (ViewGroup) this.getLayoutInflater().inflate(BNResourceManager.getLayout("dlg_appassword"), null);
	    TextView passwordPrompt = (TextView) passwordLayout.findViewById(android.R.id.text1);
	    passwordPrompt.setText(this.getString(BNResourceManager.getString("msg_ap_enter_pw"), info.Ssid));
	    EditText et = (EditText) passwordLayout.findViewById(android.R.id.edit);
	    et.addTextChangedListener(new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		    HomeNetworkModeUtil.ERROR_TYPE error = HomeNetworkModeUtil.getInstance().validatePassword(convertToEncType(info.Encryption), s.toString());
		    dlg.getSubmitButton().setEnabled(error == HomeNetworkModeUtil.ERROR_TYPE.OK);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	    });
	    CheckBox cb = (CheckBox) passwordLayout.findViewById(android.R.id.checkbox);
	    cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    // Ticking the checkbox switches the field between showing and masking the password.
		    EditText pw = (EditText) dlg.findViewById(android.R.id.edit);
		    UI.setEditTextPassword(pw, isChecked);
		}
	    });

	    dlg.setView(passwordLayout);

	    dlg.getSubmitButton().setEnabled(false);
	    dlg.setOKButtonListener(new android.view.View.OnClickListener() {
		public void onClick(View v) {
		    EditText et = (EditText) dlg.findViewById(android.R.id.edit);
		    String pw = et.getEditableText().toString();

		    HomeNetworkModeUtil.ERROR_TYPE error = HomeNetworkModeUtil.getInstance().validatePassword(convertToEncType(info.Encryption), pw);
		    BNLogger.w("DEBUG", "error:%s", error);

		    // The password is checked again and the result logged, and the mode change is
		    // attempted regardless. Success opens the sending dialog, failure shows a toast; this
		    // dialog closes in both cases.
		    if (changemode(HomeNetworkModeUtil.MODE.LOCF, info.Ssid, convertToEncType(info.Encryption), pw)) {
			openDialog(DLG_SENDING_CHMODE, true, info);
		    } else {
			toast("Error : failed to change mode...", Toast.LENGTH_SHORT);
		    }
		    dlg.dismiss();
		}
	    });
	    dlg.setCancelButtonListener(new android.view.View.OnClickListener() {
		public void onClick(View v) {
		    dlg.dismiss();
		}
	    });
	    dlg.show();

	    break;
	case DLG_SENDING_CHMODE:
	    TvnbAPInfo sendingInfo = (TvnbAPInfo) arg;
	    dlg.setThemeTitle(getString(BNResourceManager.getString("msg_ap_title")));

	    ViewGroup sendingLayout = (ViewGroup) this.getLayoutInflater().inflate(BNResourceManager.getLayout("dlg_apchmode"), null);
	    TextView sendingLabel = (TextView) sendingLayout.findViewById(android.R.id.text1);
	    sendingLabel.setText(this.getString(BNResourceManager.getString("v7_msg_ap_sending_chmode"), sendingInfo.Ssid));

	    ImageView sendingIcon = (ImageView) sendingLayout.findViewById(BNResourceManager.getId("circle_icon"));
	    Animation sendingRotation = AnimationUtils.loadAnimation(this, R.anim.clockwise_rotation);
	    sendingRotation.setRepeatCount(Animation.INFINITE);
	    sendingIcon.startAnimation(sendingRotation);

	    dlg.setView(sendingLayout);

	    // Without buttons the dialog cannot be closed by the user. After 3000 ms the completed
	    // dialog opens with the same AP, and single mode dismisses this one.
	    dlg.removeCancelButton();
	    dlg.removeSubmitButton();
	    dlg.show();

	    sendingLayout.postDelayed(new Runnable() {
		@Override
		public void run() {
		    openDialog(DLG_CHMODE_COMPLETED, true, arg);
		}
	    }, 1000 * 3);
	    break;
	case DLG_CHMODE_COMPLETED:
	    TvnbAPInfo completedInfo = (TvnbAPInfo) arg;
	    dlg.setThemeTitle(getString(BNResourceManager.getString("msg_ap_title")));
	    dlg.setThemeMessage(this.getString(BNResourceManager.getString("v7_msg_ap_almost_done"), completedInfo.Ssid));

	    // The only button finishes the activity after setup.
	    dlg.getSubmitButton().setText(getString(BNResourceManager.getString("msg_ap_close")));

	    dlg.removeCancelButton();
	    dlg.setOKButtonListener(new android.view.View.OnClickListener() {
		public void onClick(View v) {
		    dlg.dismiss();
		    finish();
		}
	    });
	    dlg.show();

	    break;
	case DLG_SELECT_CHANNEL_SCAN_TYPE:
	    final RadioGroup group;
	    final List<T1ScanDataInfo> scanDataList;

	    // button1 starts a new scan through country selection, and button2 uses a stored scan from
	    // the list. The list stays disabled until button2 is chosen.
	    dlg.setThemeTitle(this.getLocalizedString("caption_channel_scan"));

	    ViewGroup scanTypeLayout = (ViewGroup) this.getLayoutInflater().inflate(BNResourceManager.getLayout("dlg_channelscan_select"), null);
	    group = (RadioGroup) scanTypeLayout.findViewById(BNResourceManager.getId("group"));
	    final ListView scanDataListView = (ListView) scanTypeLayout.findViewById(android.R.id.list);
	    scanDataListView.setEnabled(false);

	    group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
		    switch (checkedId) {
		    case android.R.id.button1:
			scanDataListView.setEnabled(false);
			((T1ScanDataInfoAdapter) scanDataListView.getAdapter()).notifyDataSetChanged();
			dlg.getSubmitButton().setEnabled(true);
			break;
		    case android.R.id.button2:
			scanDataListView.setEnabled(true);
			((T1ScanDataInfoAdapter) scanDataListView.getAdapter()).notifyDataSetChanged();

			// Switching to stored scans enables submit only if the checked row is after the first.
			int pos = scanDataListView.getCheckedItemPosition();
			dlg.getSubmitButton().setEnabled(pos > 0);
			break;
		    }
		}
	    });
	    scanDataListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

	    scanDataList = engine.getScanDataList();
	    scanDataListView.setAdapter(new T1ScanDataInfoAdapter(this, scanDataList, scanDataListView));
	    // Row 0 starts checked, and both the click handler and submit need a position above 0 to
	    // go ahead.
	    if (scanDataListView.getCount() > 0)
		scanDataListView.setItemChecked(0, true);

	    scanDataListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    ((T1ScanDataInfoAdapter) parent.getAdapter()).notifyDataSetChanged();
		    dlg.getSubmitButton().setEnabled(position > 0);
		}
	    });

	    dlg.setView(scanTypeLayout);
	    dlg.setOKButtonListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    dlg.dismiss();
		    final int id = group.getCheckedRadioButtonId();
		    switch (id) {
		    case android.R.id.button1:
			popUpSelectCountryActivity();
			break;
		    case android.R.id.button2:
			int position = scanDataListView.getCheckedItemPosition();
			if (position > 0) {
			    // The stored scan is selected in the engine and read back, and its language code
			    // becomes the country code and character set. The EPG fragment is then popped, or
			    // else the channel list is refreshed and playback restarted.
			    int scanId = scanDataList.get(scanDataListView.getCheckedItemPosition()).mID;
			    engine.selectScan(scanId);

			    T1ScanDataInfo info = new T1ScanDataInfo();
			    engine.getScanData(scanId, info);

			    ChracterSetManager cm = ChracterSetManager.getCharacterSetManager(RootFragmentActivity.this);
			    String code = StringUtil.smartString(info.mLangCode);
			    BNLogger.w("DEBUG", "Load lang code: %s", code);
			    appDelegate.setSelectedCountryCode(code, false);
			    cm.setCharacterSetByCountry(code);

			    if (appDelegate.isEpgBack()) {
				BNFragment frag = mContentView.getSelectedFragment();
				frag.navigationFragment.popFragment(true);
			    } else {
				RootFragmentActivity.this.refreshChannelList();
				RootFragmentActivity.this.startPlayFromAndroidEvent();
			    }
			}
			break;
		    }
		}
	    });
	    dlg.setCancelButtonListener(new android.view.View.OnClickListener() {
		public void onClick(View v) {
		    dlg.dismiss();
		}
	    });
	    dlg.show();
	    break;

	case DLG_HOMENETWORK_NOTAVAILABLE:
	    // A notice with a single OK button, shown when home-network mode is already on.
	    dlg.setThemeTitle(getLocalizedString("msg_ap_title"));
	    dlg.setThemeMessage(getLocalizedString("v7_msg_ap_not_available"));

	    dlg.setThemeCancelBtnVisible(false);
	    dlg.setOKButtonListener(new android.view.View.OnClickListener() {
		public void onClick(View v) {
		    dlg.dismiss();
		}
	    });
	    dlg.show();

	    break;
	default:
	}

	if (singleMode) {
	    // Replaces the previous single-mode dialog; the new dialog is already showing when the old
	    // one is dismissed.
	    if (singleDlg != null && singleDlg.isShowing())
		singleDlg.dismiss();

	    singleDlg = dlg;
	}
    }

    private Handler engineHandler = new Handler() {
	@Override
	public void handleMessage(Message msg) {
	    super.handleMessage(msg);
	    switch (msg.what) {
	    // This case is what the code logs as the AP list reply. A zero arg1 is logged as an error
	    // and no dialog opens; otherwise arg1 is passed to paramToObject to fill the list.
	    case 1004: {
		switch (msg.arg2) {
		case 2039: {
		    BNLogger.w("DEBUG", "BREngine.RCV_SET_SCAN_AP_LIST");

		    if (msg.arg1 == 0) {
			BNLogger.w("DEBUG", "BREngine.RCV_SET_SCAN_AP_LIST: error");
			break;
		    }
		    BNLogger.w("DEBUG", "BREngine.RCV_SET_SCAN_AP_LIST: OK / msg.arg1:%d", msg.arg1);

		    TvnbAPList list = new TvnbAPList();
		    engine.paramToObject(msg.arg1, list);

		    // SSIDs are compared in upper case so case does not affect order; for example "beta"
		    // sorts before "Gamma", while plain comparison would put "Gamma" first.
		    Collections.sort(list.apInfoList, new Comparator<TvnbAPInfo>() {
			@Override
			public int compare(TvnbAPInfo lhs, TvnbAPInfo rhs) {
			    return lhs.Ssid.toUpperCase().compareTo(rhs.Ssid.toUpperCase());
			}
		    });

		    BNLogger.w("DEBUG", "open ap list dialog");

		    openDialog(DLG_APLIST, true, list);

		    break;
		}
		}
		break;
	    }
	    }
	}
    };

    /**
     * Rows for stored scans show the name and a channel-count text, and their radios follow the
     * list's checked position. Rows share the list's enabled state, which the radio group
     * switches.
     */
    public class T1ScanDataInfoAdapter extends ArrayAdapter<T1ScanDataInfo> {
	private ListView lv;

	public T1ScanDataInfoAdapter(Context context, List<T1ScanDataInfo> list, ListView lv) {
	    super(context, BNResourceManager.getLayout("listitem_searched_device"), list);
	    this.lv = lv;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    View v = convertView;

	    if (v == null) {
		v = RootFragmentActivity.this.getLayoutInflater().inflate(BNResourceManager.getLayout("listitem_searched_device"), null);
		final Holder holder = new Holder();
		holder.name = (TextView) v.findViewById(android.R.id.text1);
		holder.ip = (TextView) v.findViewById(android.R.id.text2);
		holder.rb = (RadioButton) v.findViewById(BNResourceManager.getId("radio"));
		v.setTag(holder);
	    }

	    final Holder holder = (Holder) v.getTag();
	    final T1ScanDataInfo item = this.getItem(position);

	    // The checked state is recomputed on every bind, so notifyDataSetChanged redraws all rows
	    // after a selection.
	    boolean selected = (position == lv.getCheckedItemPosition());
	    holder.name.setText(item.mName);
	    holder.ip.setText(RootFragmentActivity.this.getFormattedStringFromResId(BNResourceManager.getString("msg_chm_channels"), item.mNumOfChannels));
	    holder.rb.setChecked(selected);

	    // keep the row's enabled state in sync with the list
	    if (v.isEnabled() != lv.isEnabled()) {
		// Recycled rows may come from a time when the list had a different enabled state, so each
		// child view is updated together with the row.
		v.setEnabled(lv.isEnabled());

		holder.name.setEnabled(lv.isEnabled());
		holder.ip.setEnabled(lv.isEnabled());
		holder.rb.setEnabled(lv.isEnabled());
	    }

	    return v;
	}

	/* an ui component holder */
	private class Holder {
	    public TextView name, ip;
	    public RadioButton rb;
	}
    }

    /**
     * Rows for found access points show the SSID, a lock for encrypted APs and a radio for the
     * checked row. The selected row is highlighted using the ids in rcache.
     */
    public class APInfoAdapter extends ArrayAdapter<TvnbAPInfo> {
	private ListView listView;

	public APInfoAdapter(Context context, List<TvnbAPInfo> list, ListView listView) {
	    super(context, BNResourceManager.getLayout("listitem_ap"), list);
	    this.listView = listView;
	}

	@Override
	public void notifyDataSetChanged() {
	    super.notifyDataSetChanged();

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    View v = convertView;

	    if (v == null) {
		v = RootFragmentActivity.this.getLayoutInflater().inflate(BNResourceManager.getLayout("listitem_ap"), null);
		final Holder holder = new Holder();
		holder.ssid = (TextView) v.findViewById(BNResourceManager.getId("ssid"));
		holder.lock = (ImageView) v.findViewById(BNResourceManager.getId("lock"));
		holder.radio = (RadioButton) v.findViewById(BNResourceManager.getId("radio"));
		v.setTag(holder);
	    }

	    final TvnbAPInfo item = this.getItem(position);

	    boolean selected = listView.getCheckedItemPosition() == position;

	    final Holder holder = (Holder) v.getTag();
	    holder.ssid.setText(item.Ssid);
	    // The lock follows the same Encryption != 0 test that sends a selection to the password
	    // dialog.
	    holder.lock.setVisibility(item.Encryption == 0 ? View.GONE : View.VISIBLE);

	    // The radio is changed only when its state differs, so recycled rows are not set again.
	    if (holder.radio.isChecked() != selected) {
		holder.radio.setChecked(selected);
	    }

	    v.setBackgroundResource(selected ? rcache.resDrawableDlgBgList : rcache.resDrawableChannelListviewCellBackground);

	    return v;
	}

	/* an ui component holder */
	public class Holder {
	    public TextView ssid;
	    public ImageView lock;
	    public RadioButton radio;
	}
    }

    /**
     * Engine codes 0 to 3 map to NONE, WEP, WPA and WPA2. Any other code falls back to NONE, so
     * changemode then sends no password.
     */
    public HomeNetworkModeUtil.ENC_TYPE convertToEncType(int type) {
	HomeNetworkModeUtil.ENC_TYPE encType;
	switch (type) {
	case 0:
	    encType = HomeNetworkModeUtil.ENC_TYPE.NONE;
	    break;
	case 1:
	    encType = HomeNetworkModeUtil.ENC_TYPE.WEP;
	    break;
	case 2:
	    encType = HomeNetworkModeUtil.ENC_TYPE.WPA;
	    break;
	case 3:
	    encType = HomeNetworkModeUtil.ENC_TYPE.WPA2;
	    break;
	default:
	    encType = HomeNetworkModeUtil.ENC_TYPE.NONE;
	    break;
	}

	return encType;
    }

    /**
     * Builds a semicolon-separated parameter: always mode, and for LOCF also a Base64 SSID, the
     * encryption type, and a Base64 password unless the encryption is NONE. For example, an open
     * LOCF AP gives mode, ssid and enc entries only. The engine's boolean result decides which
     * dialog follows.
     */
    public boolean changemode(HomeNetworkModeUtil.MODE mode, String ssid, HomeNetworkModeUtil.ENC_TYPE enc, String pw) {
	StringBuffer sb = new StringBuffer();

	sb.append(String.format("mode=%s;", mode.toString()));
	if (mode == HomeNetworkModeUtil.MODE.LOCF) {
	    sb.append(String.format("ssid=%s;", Base64.encodeToString(ssid.getBytes(), Base64.DEFAULT)));
	    sb.append(String.format("enc=%s;", enc.toString()));
	    if (enc != HomeNetworkModeUtil.ENC_TYPE.NONE) {
		sb.append(String.format("password=%s;", Base64.encodeToString(pw.getBytes(), Base64.DEFAULT)));
	    }
	}

	final String param = sb.toString();

	// the parameter may carry the password, so only the mode and encryption are logged
	BNLogger.w("DEBUG", "chmode/mode:%s, enc:%s", mode, enc);

	// A false return from the engine makes both callers show an error toast instead of moving on
	// to the next dialog.
	boolean ret = engine.setChMode(param);
	BNLogger.w("DEBUG", "chmode/ret:%s", ret);

	return ret;
    }

    /**
     * Shows a short or long message on this activity, as the duration chooses.
     */
    public void toast(CharSequence text, int duration) {
	Toast.makeText(this, text, duration).show();
    }
}
