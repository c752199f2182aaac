/*
 * Two-row option list for the engine's USB mode. Row 0 stands for mode value 1, and row 1 for any
 * other value. Reading maps every value except 1 to row 1, and writing stores 1 or 0.
 */
package kr.co.brivivex.tivizen.DvbtEuPhoneWifi.ui;

import com.valups.brengine.BREngine;

/** Settings: the device's USB mode on / off. */
public class UsbModeFragment extends OptionListFragment {

    @Override
    protected String[] getOptionNames() {
        return new String[] { "caption_usbmode_on", "caption_usbmode_off" };
    }

    @Override
    protected int getSelectedOption() {
        return BREngine.getInstance().getUsbMode() == 1 ? 0 : 1;
    }

    @Override
    protected void selectOption(int position) {
        BREngine.getInstance().setUsbMode(position == 0 ? 1 : 0);
    }
}
