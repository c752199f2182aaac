/*
 * Drives a full app start under Robolectric and records where it stopped. When the start property
 * is "usb", a USB-attach intent goes to PrepareUsbActivity. Otherwise the phone's WiFi is set to
 * the first device in the receiver properties file, and a launcher intent goes to
 * PrepareWifiActivity. Phone runs the activity chain with a limit of 60. The last activity's
 * window is then drawn, with any showing dialog centred over it, into target/start.png.
 */
package kr.co.brivivex.tivizen.DvbtEuPhoneWifi;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.UsbManager;
import android.view.View;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.ui.phone.PrepareUsbActivity;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.ui.phone.PrepareWifiActivity;

/**
 * The app's start under Robolectric: {@code mvn test -Dtest=AppStart} (add {@code -Dstart=usb} for a
 * USB attach, {@code -Dbrengine.receiver=PATH} for another receiver). Prints the activities it went
 * through and saves the last screen as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Phone phone = new Phone();
        Intent intent;
        if ("usb".equals(System.getProperty("start"))) {
            intent = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            intent.setClass(RuntimeEnvironment.getApplication(), PrepareUsbActivity.class);
        } else {
            Properties receiver = new Properties();
            try (FileInputStream in = new FileInputStream(System.getProperty("brengine.receiver", "stubs/receiver.properties"))) {
                receiver.load(in);
            }
            // device.1 holds comma-separated fields and the first one is used as the SSID; without
            // the key the SSID is "none".
            String ssid = receiver.getProperty("device.1", "none").split(",")[0];
            Phone.wifi(ssid, ssid);
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setClass(RuntimeEnvironment.getApplication(), PrepareWifiActivity.class);
        }
        phone.start(intent);
        // The loop below prints every activity in phone.activities and marks those already
        // finishing.
        Activity last = phone.run(60);
        for (Activity a : phone.activities) {
            System.out.println("START: " + a.getClass().getSimpleName() + (a.isFinishing() ? " (finished)" : ""));
        }
        View root = last.getWindow().getDecorView();
        // At least 1 by 1, because createBitmap throws on a zero size when the decor view was
        // never laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) { // a dialog waiting for the user, drawn on top
            View d = dialog.getWindow().getDecorView();
            // Moves the canvas by half the size difference; e.g. a 1080-wide screen and a 900-wide
            // dialog give a shift of 90.
            canvas.translate((bitmap.getWidth() - d.getWidth()) / 2f, (bitmap.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        // The target directory must already exist, as it does in a Maven build, or opening the
        // file fails.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("START: last screen saved as target/start.png");
    }
}
