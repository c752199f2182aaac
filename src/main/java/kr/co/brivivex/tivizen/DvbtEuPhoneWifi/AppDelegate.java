/*
 * Application object every screen reaches through getApplicationContext: it hands out the single
 * BREngine, keeps the in-memory screen state (play and tab type, current channel index, edit and
 * scan flags) and reads and writes settings in the default SharedPreferences. Channel lists are
 * rebuilt from the engine by reloadData, then filtered by kind and by a saved set of hidden
 * channels; initData picks the starting selection from them. Recorded files are listed from a
 * folder set by initializeRecordFileInfo. UIEventHandler receives engine-mode and edit-mode
 * changes.
 */
package kr.co.brivivex.tivizen.DvbtEuPhoneWifi;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.valups.brengine.BREngine;
import com.valups.brengine.channellist.DVBTChannelKey;
import com.valups.brengine.channellist.T1ChannelInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kr.co.brivivex.baristar.util.BNLogger;
import kr.co.brivivex.baristar.util.BNResourceManager;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.constants.Constants;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.constants.DefinitionKeys;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.constants.PlatformTypes;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.data.TvnbChannel;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.data.TvnbPreference;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.localization.ChracterSetManager;

/**
 * The application: holds the engine, the app-wide state of the screens and the saved settings.
 * Play types: 1 TV, 2 radio, 3 file. Tab types: 1 TV, 2 radio, 3 files.
 */
public class AppDelegate extends Application {
    private static final String TAG = AppDelegate.class.getSimpleName();
    /** Hidden channels, as "frequency:programNumber" entries. */
    private static final String KEY_HIDDEN_CHANNELS = "HIDDEN_CHANNELS";
    /** The engine's scan storage lives in the app's files folder, not on external storage. */
    private static final boolean EXTERNAL_METADATA = false;

    public interface UIEventHandler {
        void onEngineModeChanged(int engineMode);
        void onEditModeChanged();
    }

    public String firmwareVersion;
    /**
     * Compared with the PlatformTypes constants by isIplugDevice and
     * isHomeNetworkModeSupportDevice.
     */
    public int platformId;
    public boolean isHomeNetworkMode;
    public UIEventHandler uiEventHandler;

    /**
     * Static so the static listRecordFiles and forceMediaScanToPhone can read them; both stay null
     * until initializeRecordFileInfo runs, and the file list is empty until then.
     */
    private static File recordDir;
    private static String recordMetaFile;

    /**
     * Set in onCreate; every settings getter and setter reads it, so none of them may run before
     * the application is created.
     */
    private SharedPreferences prefs;
    private TvnbPreference tvnbPreference;
    private BREngine tvnbEngine;
    private Handler engineHandler;

    private int screenOrientation;
    private boolean isMeron;
    /**
     * When set, initData selects the files instead of channels, and shouldFirmwareVisible returns
     * false.
     */
    private boolean recodedFileOnly;
    private boolean sbMain = true;
    private boolean editMode;
    private boolean scanFlag;
    private boolean scanChannelActivityPopup;
    private boolean swipeTune;
    private boolean deviceNotconnect;

    private String selectedCountryCode;
    private String previousCountryCode;
    private String previousCS;

    /**
     * reloadData replaces it with a new list rather than changing it, so a list returned earlier
     * keeps the old channels.
     */
    private List<TvnbChannel> entireChannelList = new ArrayList<>();
    /**
     * -1 means no channel; initData and setCurrentChInfo set it.
     */
    private int currentChIndex = -1;
    private int selectedPlayType = 1;
    private int selectedTabType = 1;

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs first, since BNResourceManager has no context until this call and later name
        // lookups need it.
        BNResourceManager.initialize(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Only the country is loaded here; the other settings are read from prefs each time they
        // are asked for.
        selectedCountryCode = prefs.getString(DefinitionKeys.SELECTED_COUNTRY_CODE, "");
        // Only the starting orientation; later changes must be passed in through
        // setScreenOrientation.
        screenOrientation = getResources().getConfiguration().orientation;
    }

    //
    // Engine
    //
    public BREngine getTvnbEngine() {
        // Takes the engine's shared instance on first use, unless initPlayer has already supplied
        // one.
        if (tvnbEngine == null)
            tvnbEngine = BREngine.getInstance();
        return tvnbEngine;
    }

    /** Called once the engine is initialized; from then on it is the one getTvnbEngine returns. */
    public void initPlayer(BREngine engine) {
        tvnbEngine = engine;
    }

    public void registerEngineEventHandler(Handler handler) {
        // Only one handler is kept at a time: the previous one is removed first, so calling this
        // twice with different handlers leaves just the second registered.
        unregisterEngineEventHandler();
        engineHandler = handler;
        getTvnbEngine().addEventHandler(handler);
    }

    public void unregisterEngineEventHandler() {
        if (engineHandler != null) {
            getTvnbEngine().removeEventHandler(engineHandler);
            engineHandler = null;
        }
    }

    public boolean isIplugDevice() {
        return platformId == PlatformTypes.DEVICE_IPLUG;
    }

    public boolean isHomeNetworkModeSupportDevice() {
        return Constants.ENABLE_HOME_NETWORK_FEATURE && platformId == PlatformTypes.DEVICE_VE;
    }

    public boolean isExternalMetadata() {
        return EXTERNAL_METADATA;
    }

    //
    // Screen
    //
    public boolean isLargeScreen(Context context) {
        // Masks out the size bits of screenLayout; large and xlarge both pass because the size
        // constants increase with screen size.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public int getScreenOrientation() {
        return screenOrientation;
    }

    public void setScreenOrientation(int orientation) {
        screenOrientation = orientation;
    }

    //
    // Flags
    //
    public boolean getIsMeron() {
        return isMeron;
    }

    public void setIsMeron(boolean meron) {
        isMeron = meron;
    }

    public boolean isRecodedFileOnly() {
        return recodedFileOnly;
    }

    public void setRecodedFileOnly(boolean fileOnly) {
        recodedFileOnly = fileOnly;
    }

    /** True while live broadcast (engine stream mode 1) is on, false in file play (mode 2). */
    public boolean isSBMain() {
        return sbMain;
    }

    public void setIsSBMain(boolean main) {
        sbMain = main;
        // The listener is told on every call, even when the value did not change.
        if (uiEventHandler != null)
            uiEventHandler.onEngineModeChanged(main ? 1 : 2);
    }

    public void setAirPlaymode(boolean airPlay) {
        setIsSBMain(airPlay);
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setEditMode(boolean edit) {
        editMode = edit;
        // The callback carries no value, so the listener has to read isEditMode itself.
        if (uiEventHandler != null)
            uiEventHandler.onEditModeChanged();
    }

    /** True while an EPG screen is over the channel list; no screen of this app pushes one. */
    public boolean isEpgBack() {
        return false;
    }

    /** True while a channel scan runs. */
    public void setScanFlag(boolean scanning) {
        scanFlag = scanning;
    }

    /** True while country selection or the scan screen is up over the main screen. */
    public boolean isScanChannelActivityPopup() {
        return scanChannelActivityPopup;
    }

    public void setScanChannelActivityPopup(boolean popup) {
        scanChannelActivityPopup = popup;
    }

    public void setSwipeTune(boolean swipe) {
        swipeTune = swipe;
    }

    /** True once the receiver has been detached. */
    public boolean isDeviceNotconnect() {
        return deviceNotconnect;
    }

    public void setDeviceNotconnect(boolean notConnected) {
        deviceNotconnect = notConnected;
    }

    //
    // Saved settings
    //
    public TvnbPreference getTvnbPreference() {
        // Created on first use and kept for the life of the application.
        if (tvnbPreference == null)
            tvnbPreference = new TvnbPreference(this);
        return tvnbPreference;
    }

    public boolean getAutoRotate() {
        return prefs.getBoolean(DefinitionKeys.AUTO_ROTATE_SCREEN, true);
    }

    public void setAutoRotate(boolean autoRotate) {
        // apply writes to disk in the background, but later reads from prefs see the new value at
        // once.
        prefs.edit().putBoolean(DefinitionKeys.AUTO_ROTATE_SCREEN, autoRotate).apply();
    }

    public boolean getBackgroundPlayMode() {
        return prefs.getBoolean(DefinitionKeys.BACKGROUND_PLAY_MODE, false);
    }

    public void setBackgroundPlayMode(boolean background) {
        prefs.edit().putBoolean(DefinitionKeys.BACKGROUND_PLAY_MODE, background).apply();
    }

    /** Whether the Bluetooth warning is shown at start ("don't show again" clears it). */
    public boolean isBluetoothMsgShow() {
        return prefs.getBoolean(DefinitionKeys.BLUETOOTH_MSG, true);
    }

    public void setIsBluetoothShow(boolean show) {
        prefs.edit().putBoolean(DefinitionKeys.BLUETOOTH_MSG, show).apply();
    }

    //
    // Country and character set
    //
    /** ISO 3166 alpha-2 code of the selected country, "" before any is chosen. */
    public String getSelectedCountryCode() {
        return selectedCountryCode;
    }

    /**
     * Saves the country. With rememberPrevious the current country and character set are kept
     * first, so a cancelled scan can go back to them (restoreSelectedCountryCode, getPreviousCS).
     */
    public void setSelectedCountryCode(String code, boolean rememberPrevious) {
        // Without rememberPrevious the stored previous values stay as they were, so
        // restoreSelectedCountryCode goes back to the country held before the last remembering
        // call.
        if (rememberPrevious) {
            previousCountryCode = selectedCountryCode;
            previousCS = ChracterSetManager.getCharacterSetManager(this).getCharacterSet();
        }
        selectedCountryCode = code;
        prefs.edit().putString(DefinitionKeys.SELECTED_COUNTRY_CODE, code).apply();
    }

    public void restoreSelectedCountryCode() {
        // Restores with rememberPrevious false so the country being dropped does not overwrite the
        // previous values; nothing happens if no country was ever remembered.
        if (previousCountryCode != null)
            setSelectedCountryCode(previousCountryCode, false);
    }

    public String getPreviousCS() {
        return previousCS;
    }

    //
    // Channels
    //
    /** Re-reads the channels of the engine's selected scan. */
    public void reloadData() {
        List<TvnbChannel> list = new ArrayList<>();
        // Converts each engine record into a TvnbChannel in the engine's order; the list is built
        // fully before it is swapped in.
        for (T1ChannelInfo info : getTvnbEngine().getDVBTChannelList())
            list.add(new TvnbChannel(info));
        entireChannelList = list;
        BNLogger.i(TAG, "channels: %d", list.size());
    }

    public List<TvnbChannel> getEntireChannelList() {
        return entireChannelList;
    }

    /** The TV (1) or radio (2) channels, hidden ones left out. */
    public List<TvnbChannel> getChannelList(int type) {
        return channels(type, false);
    }

    /** The TV (1) or radio (2) channels, hidden ones included. */
    public List<TvnbChannel> getChannelListForEdit(int type) {
        return channels(type, true);
    }

    private List<TvnbChannel> channels(int type, boolean withHidden) {
        // The saved set is read on every call, so a change made by setChannelHidden shows in the
        // next list.
        Set<String> hidden = prefs.getStringSet(KEY_HIDDEN_CHANNELS, Collections.<String>emptySet());
        List<TvnbChannel> list = new ArrayList<>();
        for (TvnbChannel ch : entireChannelList) {
            // A channel counts as radio when it is audio only: type 2 keeps audio-only channels
            // and any other type keeps the rest. Example: with hidden {"474000:1"}, the channel at
            // frequency 474000 and program 1 is left out unless withHidden is true.
            if (ch.isAudioOnly() == (type == 2) && (withHidden || !hidden.contains(hiddenKey(ch))))
                list.add(ch);
        }
        return list;
    }

    private static String hiddenKey(TvnbChannel ch) {
        // The key is built from frequency and programNumber only, so two channels sharing both are
        // hidden or shown together.
        DVBTChannelKey key = (DVBTChannelKey) ch.getKey();
        return key.frequency + ":" + key.programNumber;
    }

    public boolean isChannelHidden(TvnbChannel ch) {
        return prefs.getStringSet(KEY_HIDDEN_CHANNELS, Collections.<String>emptySet()).contains(hiddenKey(ch));
    }

    public void setChannelHidden(TvnbChannel ch, boolean hide) {
        // Copied into a new HashSet because the set returned by getStringSet must not be modified
        // in place.
        Set<String> hidden = new HashSet<>(prefs.getStringSet(KEY_HIDDEN_CHANNELS, Collections.<String>emptySet()));
        if (hide)
            hidden.add(hiddenKey(ch));
        else
            hidden.remove(hiddenKey(ch));
        prefs.edit().putStringSet(KEY_HIDDEN_CHANNELS, hidden).apply();
    }

    /** Index into getChannelList(getSelectedPlayType()), -1 for none. */
    public int getCurrentChIndex() {
        return currentChIndex;
    }

    public void setCurrentChInfo(int index) {
        currentChIndex = index;
        // Saved so initData can restore it at the next start; it is a position in the current
        // filtered list, not a channel key.
        prefs.edit().putInt(DefinitionKeys.TVNB_CURRENT_CHANNEL_INDEX, index).apply();
    }

    public int getSelectedPlayType() {
        return selectedPlayType;
    }

    public void setSelectedPlayType(int type) {
        selectedPlayType = type;
        // File play (3) leaves the saved mode untouched, so the next start returns to the last TV
        // or radio choice.
        if (type != 3)
            prefs.edit().putBoolean(DefinitionKeys.TVNB_CHANNEL_MODE, type == 2).apply();
    }

    public int getSelectedTabType() {
        return selectedTabType;
    }

    public void setSelectedTabType(int type) {
        selectedTabType = type;
    }

    /**
     * Initial selection after reloadData: the files in recorded-files-only mode, otherwise the
     * saved channel of the saved kind (TV when there is no radio channel).
     */
    public void initData() {
        editMode = false;
        if (recodedFileOnly) {
            selectedPlayType = 3;
            selectedTabType = 3;
            return;
        }
        // Radio is chosen only when radio was saved and at least one visible radio channel exists;
        // otherwise TV.
        int type = prefs.getBoolean(DefinitionKeys.TVNB_CHANNEL_MODE, false) && getChannelList(2).size() > 0 ? 2 : 1;
        selectedPlayType = type;
        selectedTabType = type;
        int size = getChannelList(type).size();
        int index = prefs.getInt(DefinitionKeys.TVNB_CURRENT_CHANNEL_INDEX, 0);
        // An out-of-range saved index falls back to 0, or to -1 if the list is empty. Example:
        // saved 7 with 5 channels gives 0; saved 2 with no channels gives -1.
        if (index < 0 || index >= size)
            index = size > 0 ? 0 : -1;
        currentChIndex = index;
    }

    //
    // Recorded files
    //
    /** Sets the record folder and the name of its metadata file (not a recording). */
    public void initializeRecordFileInfo(File dir, String metaFile) {
        recordDir = dir;
        recordMetaFile = metaFile;
    }

    /** The recorded files in the record folder, by name. */
    public List<File> getRecordFileList() {
        return listRecordFiles();
    }

    public List<File> getFileList() {
        // Returns the same list as getRecordFileList.
        return listRecordFiles();
    }

    private static List<File> listRecordFiles() {
        List<File> list = new ArrayList<>();
        File[] files = recordDir != null ? recordDir.listFiles() : null;
        if (files != null) {
            for (File f : files) {
                // Skips folders, the metadata file and names starting with a dot, so only
                // recordings are listed.
                if (f.isFile() && !f.getName().equals(recordMetaFile) && !f.getName().startsWith("."))
                    list.add(f);
            }
        }
        // File ordering compares paths, which here comes down to names because all files share one
        // folder.
        Collections.sort(list);
        return list;
    }

    /** Lets the phone's media library see the recorded files. */
    public static void forceMediaScanToPhone(Context context) {
        List<File> files = listRecordFiles();
        if (files.isEmpty())
            return;
        String[] paths = new String[files.size()];
        for (int i = 0; i < paths.length; i++)
            paths[i] = files.get(i).getAbsolutePath();
        // Uses the application context so the scan is not tied to the caller's lifetime; the null
        // types and callback let the scanner work out the types and report nothing back.
        MediaScannerConnection.scanFile(context.getApplicationContext(), paths, null, null);
    }

    //
    // Application
    //
    public String getAppVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty name is returned if the package cannot be found.
            return "";
        }
    }

    /** The firmware line of About is shown only when a receiver reported its version. */
    public boolean shouldFirmwareVisible() {
        // Hidden in recorded-files-only mode even when a version is known.
        return !recodedFileOnly && firmwareVersion != null && firmwareVersion.length() > 0;
    }

    public void startTivizenService() {
        startService(new Intent(this, BackgroundPlayService.class));
    }

    public void stopTivizenService() {
        stopService(new Intent(this, BackgroundPlayService.class));
    }

    /** Stops playback and the service and ends the process. */
    public void exitProgramNormally() {
        BNLogger.i(TAG, "exit program");
        stopTivizenService();
        getTvnbEngine().stop();
        // The service and the engine are stopped first because killing the process runs none of
        // their lifecycle callbacks.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
