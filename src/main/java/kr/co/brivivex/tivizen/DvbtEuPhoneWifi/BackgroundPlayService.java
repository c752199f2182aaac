/*
 * Does nothing but exist as a started service; AppDelegate's startTivizenService and
 * stopTivizenService start and stop it, and it logs each start.
 */
package kr.co.brivivex.tivizen.DvbtEuPhoneWifi;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import kr.co.brivivex.baristar.util.BNLogger;

/**
 * Started while the main screen runs so that the process keeps running (and playing, in
 * background play mode) when the screen goes to the background. It holds no state.
 */
public class BackgroundPlayService extends Service {
    private static final String TAG = BackgroundPlayService.class.getSimpleName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        BNLogger.i(TAG, "started");
        // Not restarted after the process dies: the engine connection is gone with it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding; it is used as a started service.
        return null;
    }
}
