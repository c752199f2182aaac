/*
 * Drives the engine singleton for live channels and recorded files and keeps the player view in
 * step with it. startPlay and startFilePlay stop what is running, ask the engine to play, and then
 * push the name to the OSD and, when present, to the activity's IplateFragment. Play state is
 * never cached: each query reads a fresh T1Status, and playRequested marks only the gap before the
 * engine reports playing. The OSD is hidden by a Runnable on osdHandler, and every show or hide
 * first removes the pending one, so at most one hide is ever pending.
 */
package kr.co.brivivex.tivizen.DvbtEuPhoneWifi.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valups.brengine.BREngine;
import com.valups.brengine.T1Status;
import com.valups.brengine.channellist.DVBTChannelKey;

import java.io.File;
import java.util.Locale;

import kr.co.brivivex.baristar.ui.BNFragment;
import kr.co.brivivex.baristar.util.BNLogger;
import kr.co.brivivex.baristar.util.BNResourceManager;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.AppDelegate;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.data.TvnbChannel;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.ui.phone.RootFragmentActivity;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.util.ThemeAlertDialog;

/**
 * The player: live channels and recorded files through the engine, with an OSD (channel name,
 * phone battery, size mode and fullscreen buttons) that is shown for a few seconds.
 */
public class MoviePlayerFragment extends BNFragment {
    private static final String TAG = MoviePlayerFragment.class.getSimpleName();
    /**
     * The OSD hides 5000 ms after the last showOSDForAWhile call. A new call restarts the count
     * because the pending hide is removed first.
     */
    private static final int OSD_DURATION_MS = 5000;

    /** Stored by ordinal through RootFragmentActivity.saveSizeMode, so keep the order. */
    public enum SIZE_MODE {
        /**
         * Ordinal 0, and the size mode used until a saved one is loaded.
         */
        SCREEN_FIT,
        SCREEN_FILL
    }

    // Taken at construction: RootFragmentActivity requests EPG updates before this fragment is attached.
    private final BREngine engine = BREngine.getInstance();
    private AppDelegate appDelegate;

    private View mRootView;
    private View videoView;
    private View audioOnlyView;
    private View overlayInfoArea;
    private TextView channelName;
    private ImageView screenBtn;
    private ImageView sizeModeBtn;
    private ImageView phoneBattery;

    private SIZE_MODE sizeMode = SIZE_MODE.SCREEN_FIT;
    /** true from a play request until the stop; the engine status tells whether it runs yet. */
    private boolean playRequested;
    /**
     * Non-null only while a recorded file is playing. stopRecordedFilePlay uses it to do nothing
     * when no file plays.
     */
    private File playingFile;
    /** Whether the last channel started was audio only (radio picture in air mode). */
    private boolean audioOnly;

    private final Handler osdHandler = new Handler();
    /**
     * Posted by showOSDForAWhile; running it hides both the OSD and the system bars.
     */
    private final Runnable hideOSD = new Runnable() {
        @Override
        public void run() {
            cancelShowingOSD();
        }
    };

    private BroadcastReceiver infoReceiver;

    /**
     * Only logs engine events. It receives them between addPlayEventHandler and
     * removePlayerEventHandler.
     */
    private final Handler playerEventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            BNLogger.i(TAG, "engine event %d (%d, %d)", msg.what, msg.arg1, msg.arg2);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The AppDelegate is fetched here, not in onAttach, so startPlay and the dialog rely on
        // the view having been created.
        appDelegate = (AppDelegate) getActivity().getApplicationContext();

        mRootView = inflater.inflate(BNResourceManager.getLayout("fragment_movie_player"), container, false);
        videoView = mRootView.findViewById(BNResourceManager.getId("video_view"));
        audioOnlyView = mRootView.findViewById(BNResourceManager.getId("audio_only_view"));
        overlayInfoArea = mRootView.findViewById(BNResourceManager.getId("overlay_info_area"));
        channelName = (TextView) mRootView.findViewById(BNResourceManager.getId("overlay_channel_name"));
        screenBtn = (ImageView) mRootView.findViewById(BNResourceManager.getId("overlayScreenBtn"));
        sizeModeBtn = (ImageView) mRootView.findViewById(BNResourceManager.getId("overlaySizeModeBtn"));
        phoneBattery = (ImageView) mRootView.findViewById(BNResourceManager.getId("overlay_phone_battery"));

        // A tap on the picture toggles the OSD.
        mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (overlayInfoArea.getVisibility() == View.VISIBLE)
                    cancelShowingOSD();
                else
                    showOSDForAWhile();
            }
        });
        screenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RootFragmentActivity act = (RootFragmentActivity) getActivity();
                if (!appDelegate.isLargeScreen(act))
                    act.toggleScreenOrientation(false);
                else
                    act.setFullscreenPlayer(!act.isFullscreenPlayer());
            }
        });
        sizeModeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSizeMode();
                showOSDForAWhile();
            }
        });
        // The fit size depends on the view size, so it is worked out again when that changes.
        mRootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                // Only a change in width or height reruns the size mode; a move at the same size
                // is ignored. The work is posted so the new layout params are set after the
                // current layout pass rather than during it.
                if (r - l != or - ol || b - t != ob - ot) {
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            applySizeMode();
                        }
                    });
                }
            }
        });

        // loadSizeMode may return null, in which case the fit default stays.
        SIZE_MODE saved = ((RootFragmentActivity) getActivity()).loadSizeMode();
        if (saved != null)
            sizeMode = saved;
        // Runs once now even though the view has no size yet. With zero width or height, fit falls
        // back to match-parent, and the layout listener corrects it once the view is sized. It
        // also sets the size mode button's icon.
        applySizeMode();
        // The OSD starts hidden and appears on the first play or tap.
        overlayInfoArea.setVisibility(View.GONE);
        registerInfoReceiver();
        return mRootView;
    }

    @Override
    public void onDestroyView() {
        // Removes the pending hide so it does not run against the views of a destroyed layout.
        osdHandler.removeCallbacks(hideOSD);
        super.onDestroyView();
    }

    //
    // Playback
    //
    /** Plays entry index of the channel list of the selected play type (1 TV, 2 radio). */
    public void startPlay(int index) {
        BNLogger.i(TAG, "startPlay(%d)", index);
        // The caller must pass an index within the list for the selected play type, which is read
        // separately from the selected tab type.
        TvnbChannel ch = appDelegate.getChannelList(appDelegate.getSelectedPlayType()).get(index);
        // Stops with retune true, so clearPlayingInfo is skipped and the old name stays until it
        // is overwritten below.
        engineStop(true);
        playRequested = true;
        // A failed play is only logged. The name, the radio picture and the OSD are still updated,
        // and playRequested stays true, so isPreparingPlay reports true.
        if (!engine.play((DVBTChannelKey) ch.getKey()))
            BNLogger.w(TAG, "play failed: %s", ch.getName());

        channelName.setText(ch.getName());
        // Kept so that setAirModeVisibility can restore the radio picture after file mode.
        audioOnly = ch.isAudioOnly();
        showAudioOnly(audioOnly);
        IplateFragment iplate = getIplate();
        if (iplate != null)
            iplate.showChannel(ch);
        showOSDForAWhile();
    }

    /** Plays a recorded file; the caller has switched the engine to file mode (stream mode 2). */
    public void startFilePlay(File file) {
        BNLogger.i(TAG, "startFilePlay(%s)", file.getPath());
        // Stops only a previous file. With playingFile null this does nothing, so any other stop
        // is left to the caller.
        stopRecordedFilePlay();
        playRequested = true;
        if (!engine.playFile(file.getPath()))
            BNLogger.w(TAG, "file play failed: %s", file.getPath());
        // Set even when playFile fails, so a later stopRecordedFilePlay still stops the engine.
        playingFile = file;

        channelName.setText(file.getName());
        IplateFragment iplate = getIplate();
        if (iplate != null)
            iplate.showFile(file);
        showOSDForAWhile();
    }

    /**
     * Stops the engine. retune is true when another channel follows at once, so the shown channel
     * stays until it is replaced; otherwise the channel info is cleared.
     */
    public void engineStop(boolean retune) {
        engine.stop();
        // Cleared on every stop, so isPreparingPlay is false until the next play request.
        playRequested = false;
        if (!retune)
            clearPlayingInfo();
    }

    public void stopRecordedFilePlay() {
        if (playingFile == null)
            return;
        // Cleared first. engineStop(false) then stops the engine and clears the channel name and
        // the iplate.
        playingFile = null;
        engineStop(false);
    }

    public boolean isChannelPlaying() {
        return readStatus().isPlaying;
    }

    /** A play was requested but the engine does not report it playing yet. */
    public boolean isPreparingPlay() {
        // Example: right after startPlay, playRequested is true and a status without isPlaying
        // gives true. Once the engine reports playing, or after any stop, it gives false.
        return playRequested && !readStatus().isPlaying;
    }

    public boolean isRecording() {
        return readStatus().isRecording;
    }

    private T1Status readStatus() {
        // A new T1Status is filled on each call, so each query costs one engine getStatus and
        // reflects the engine at that moment.
        T1Status st = new T1Status();
        engine.getStatus(st);
        return st;
    }

    public void requestEPGUpdate(int serviceId) {
        engine.requestEPG(serviceId);
    }

    public void addPlayEventHandler() {
        engine.addEventHandler(playerEventHandler);
    }

    public void removePlayerEventHandler() {
        engine.removeEventHandler(playerEventHandler);
    }

    /**
     * Asks whether to stop the recording. On OK the engine stops (the recording ends with the
     * stream), then: nextChIndex or nextFile is played when given; with stopPlay the player stays
     * stopped, otherwise the current channel plays again; edit opens the edit mode of the tab;
     * selectCountry goes on to country selection.
     */
    public void showStopRecordDlg(final Integer nextChIndex, final boolean stopPlay, final File nextFile, final boolean edit,
        final boolean selectCountry) {
        final RootFragmentActivity act = (RootFragmentActivity) getActivity();
        final ThemeAlertDialog dlg = new ThemeAlertDialog(act, BNResourceManager.getStyle("Theme.Dialog"));
        // On small screens the dialog width is adjusted to the current orientation; large screens
        // keep the theme's width.
        if (!appDelegate.isLargeScreen(act))
            dlg.setAdjustLayoutWidth(appDelegate.getScreenOrientation());
        dlg.setThemeTitle(getString(BNResourceManager.getString("caption_stop_record")));
        dlg.setThemeMessage(getString(BNResourceManager.getString("message_stop_record")));
        dlg.setOKButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
                // Stopping with retune false clears the channel info first. A following startPlay
                // or startFilePlay then sets it again.
                engineStop(false);
                // Only one of next channel, next file or resume runs, checked in that order, and
                // selectCountry also suppresses the resume. For example, nextChIndex 3 together
                // with a nextFile plays channel 3 and ignores the file.
                if (nextChIndex != null)
                    startPlay(nextChIndex);
                else if (nextFile != null)
                    startFilePlay(nextFile);
                else if (!stopPlay && !selectCountry)
                    act.resumePlay();

                // edit and selectCountry are checked separately from the play choice, so either
                // can follow a play or a resume.
                if (edit)
                    act.channelEditProc();
                if (selectCountry)
                    act.popUpSelectCountryActivityProc();
            }
        });
        // Cancel just closes the dialog (its default).
        dlg.show();
    }

    private void clearPlayingInfo() {
        channelName.setText("");
        IplateFragment iplate = getIplate();
        if (iplate != null)
            iplate.showChannel(null);
    }

    /** The iplate only exists on large screens. */
    private IplateFragment getIplate() {
        // Looks in the activity's fragment manager rather than the child one, because the iplate
        // is an activity-level fragment. This needs the fragment attached.
        Fragment f = getActivity().getSupportFragmentManager().findFragmentById(BNResourceManager.getId("iplate_view"));
        return f instanceof IplateFragment ? (IplateFragment) f : null;
    }

    //
    // Modes
    //
    /** Live broadcast: the picture, or the radio picture while an audio-only channel is on. */
    public void setAirModeVisibility() {
        showAudioOnly(audioOnly);
    }

    /** Recorded files: always the picture area. */
    public void setFileModeVisibility() {
        showAudioOnly(false);
    }

    private void showAudioOnly(boolean show) {
        // The picture is made INVISIBLE rather than GONE, so it keeps its place and size in the
        // layout while the radio view is shown.
        videoView.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        audioOnlyView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /** File mode before a file is chosen: nothing playing, the OSD offers the buttons. */
    public void setFileInitUI() {
        // Drops the file reference without calling the engine, so a later stopRecordedFilePlay
        // does nothing.
        playingFile = null;
        clearPlayingInfo();
        showOSDForAWhile();
    }

    //
    // Size mode
    //
    public SIZE_MODE getSizeMode() {
        return sizeMode;
    }

    public void toggleSizeMode() {
        // The new mode is applied at once, then saved through the activity so that onCreateView
        // restores it next time, and the action bar is refreshed.
        sizeMode = sizeMode == SIZE_MODE.SCREEN_FIT ? SIZE_MODE.SCREEN_FILL : SIZE_MODE.SCREEN_FIT;
        applySizeMode();
        RootFragmentActivity act = (RootFragmentActivity) getActivity();
        act.saveSizeMode(sizeMode);
        act.refreshActionBar();
    }

    private void applySizeMode() {
        int w = mRootView.getWidth();
        int h = mRootView.getHeight();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
            Gravity.CENTER);
        // Fit keeps the whole 16:9 picture inside the view; fill covers the view.
        if (sizeMode == SIZE_MODE.SCREEN_FIT && w > 0 && h > 0) {
            // Example: a 1920x1200 view is taller than 16:9 (17280 < 19200), so height becomes
            // 1920*9/16 = 1080. A 2000x900 view is wider (18000 > 14400), so width becomes
            // 900*16/9 = 1600. The other side stays match-parent, and CENTER gravity centres the
            // picture.
            if (w * 9 > h * 16)
                lp.width = h * 16 / 9;
            else
                lp.height = w * 9 / 16;
        }
        videoView.setLayoutParams(lp);
        sizeModeBtn.setImageResource(BNResourceManager.getDrawable(sizeMode == SIZE_MODE.SCREEN_FIT ? "btn_aspect_fit" : "btn_aspect_fill"));
    }

    //
    // Orientation and OSD
    //
    /** Small screens: landscape is the fullscreen player. */
    public void applyOrientationLayout(int orientation) {
        // Landscape maps to fullscreen true and every other orientation to false.
        applyOrientationLayout(orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    /** Large screens: fullscreen as set by RootFragmentActivity.setFullscreenPlayer. */
    public void applyOrientationLayout(boolean fullscreen) {
        screenBtn.setImageResource(BNResourceManager.getDrawable(fullscreen ? "btn_return_from_fullscreen" : "btn_fullscreen"));
        // Entering fullscreen shows the OSD briefly. Leaving it hides the OSD and, through
        // cancelShowingOSD, the system bars.
        if (fullscreen)
            showOSDForAWhile();
        else
            cancelShowingOSD();
    }

    public void showOSDForAWhile() {
        setOverlayInfoViewVisible();
        // Posted after setOverlayInfoViewVisible has removed any earlier hide, so the OSD stays a
        // full OSD_DURATION_MS from this call.
        osdHandler.postDelayed(hideOSD, OSD_DURATION_MS);
    }

    /** Hides the OSD now (and the system bars when fullscreen). */
    public void cancelShowingOSD() {
        osdHandler.removeCallbacks(hideOSD);
        overlayInfoArea.setVisibility(View.GONE);
        ((RootFragmentActivity) getActivity()).setSystemBarVisibility(false);
    }

    /** Shows the OSD and the system bars until the next OSD change. */
    public void setOverlayInfoViewVisible() {
        osdHandler.removeCallbacks(hideOSD);
        overlayInfoArea.setVisibility(View.VISIBLE);
        ((RootFragmentActivity) getActivity()).setSystemBarVisibility(true);
    }

    //
    // Phone battery
    //
    private void registerInfoReceiver() {
        // Prevents a second registration when the view is created again, since the receiver field
        // survives view recreation.
        if (infoReceiver != null)
            return;
        infoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Level and scale default to 0 and 100 when the extras are missing, which gives
                // the 00 icon.
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
                // A full battery counts as charging, so it is shown with the charge icons.
                boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
                // battery_phone_00 .. _10 (and the charge_ set) in steps of 10 %.
                String name = String.format(Locale.US, "battery_phone_%s%02d", charging ? "charge_" : "", level * 10 / scale);
                // Example: level 57 of scale 100 gives 570/100 = 5, so battery_phone_05, or
                // battery_phone_charge_05 while charging. Integer division rounds down.
                phoneBattery.setImageResource(BNResourceManager.getDrawable(name));
            }
        };
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the current state arrives right after
        // registration and the icon is set at once.
        getActivity().registerReceiver(infoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    public void unRegisterInfoReceiver() {
        if (infoReceiver == null)
            return;
        getActivity().unregisterReceiver(infoReceiver);
        // Cleared so that registerInfoReceiver can register again later.
        infoReceiver = null;
    }
}
