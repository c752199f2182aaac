/*
 * Its Handler is added to the engine by registerDisconnectionHandler and removed by
 * unregisterDisconnectionHandler. On the detach event it sets AppDelegate's flag, then shows a
 * single non-cancelable alert over the top activity from ActivityToFinishListManager, or finishes
 * everything at once when there is none.
 */
package kr.co.brivivex.tivizen.DvbtEuPhoneWifi.DeviceConnect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.valups.brengine.BREngine;

import kr.co.brivivex.baristar.util.BNLogger;
import kr.co.brivivex.baristar.util.BNResourceManager;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.AppDelegate;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.finish_activity.ActivityToFinishListManager;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.util.ThemeAlertDialog;

/**
 * Watches the engine for the device-detached event (1005 with arg1 2) while the main screen is
 * up: marks the device gone, tells the user on the top activity and closes the app on OK.
 */
public class DeviceDetachHandler {
	private static final String TAG = DeviceDetachHandler.class.getSimpleName();

	private final AppDelegate appDelegate;
	private ThemeAlertDialog detachedDialog;

	/**
	 * Bound to the main looper, so engine events are handled on the UI thread, where the dialog
	 * can be shown.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1005 && msg.arg1 == 2) {
				BNLogger.i(TAG, "Device detached");
				onDeviceDetached();
			}
		}
	};

	public DeviceDetachHandler(AppDelegate appDelegate) {
		this.appDelegate = appDelegate;
	}

	public void registerDisconnectionHandler(BREngine engine) {
		engine.addEventHandler(handler);
	}

	public void unregisterDisconnectionHandler(BREngine engine) {
		engine.removeEventHandler(handler);
		// Drops events already queued, so none is handled after unregistering.
		handler.removeCallbacksAndMessages(null);
	}

	private void onDeviceDetached() {
		appDelegate.setDeviceNotconnect(true);
		// Repeated detach events while the dialog is up only set the flag again; no second dialog
		// appears.
		if (detachedDialog != null && detachedDialog.isShowing())
			return;

		Context top = ActivityToFinishListManager.getCurrentTopActivity();
		// With no activity to show the dialog on, the app closes without asking.
		if (top == null) {
			ActivityToFinishListManager.CentralizedActivityFinish(0);
			return;
		}
		// The dialog style is looked up by name at run time.
		final ThemeAlertDialog dlg = new ThemeAlertDialog(top, BNResourceManager.getStyle("Theme.Dialog"));
		detachedDialog = dlg;
		dlg.setAdjustLayoutWidth(appDelegate.getScreenOrientation());
		// Not cancelable and with no cancel button, so OK is the only way out.
		dlg.setCancelable(false);
		dlg.setThemeCancelBtnVisible(false);
		dlg.setThemeTitle(top.getString(BNResourceManager.getString("caption_cannot_find_acc")));
		dlg.setThemeMessage(top.getString(BNResourceManager.getString("message_turnon_acc_again")));
		dlg.setOKButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
				// Finishing the registered activities closes the app; the main screen's
				// onDestroy unregisters this handler and exits the program.
				ActivityToFinishListManager.CentralizedActivityFinish(0);
			}
		});
		dlg.show();
	}
}
