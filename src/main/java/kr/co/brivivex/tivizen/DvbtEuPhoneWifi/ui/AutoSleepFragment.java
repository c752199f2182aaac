/*
 * Shows the receiver's auto power-off choices and reads and writes the engine's shutdown time in
 * minutes.
 */
package kr.co.brivivex.tivizen.DvbtEuPhoneWifi.ui;

import com.valups.brengine.BREngine;

/** Settings: the device's auto power-off timer. */
public class AutoSleepFragment extends OptionListFragment {

    /** minutes per choice; "never" is one year, as in the main screen's menu */
    private static final int[] MINUTES = { 5, 10, 30, 60, 60 * 24 * 365 };

    @Override
    protected String[] getOptionNames() {
        return new String[] { "caption_5min", "caption_10min", "caption_30min", "caption_60min", "caption_never" };
    }

    @Override
    protected int getSelectedOption() {
        int time = BREngine.getInstance().getAutoShutdownTime();
        // The last entry is left out of the search, so any time not in the list, such as 45,
        // selects "never"; 30 selects row 2.
        for (int i = 0; i < MINUTES.length - 1; i++) {
            if (MINUTES[i] == time)
                return i;
        }
        return MINUTES.length - 1;
    }

    @Override
    protected void selectOption(int position) {
        BREngine.getInstance().setAutoShutdownTime(MINUTES[position]);
    }
}
