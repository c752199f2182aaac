/*
 * Maps a two-row option list onto AppDelegate's background play flag: row 0 turns it on and row 1
 * turns it off.
 */
package kr.co.brivivex.tivizen.DvbtEuPhoneWifi.ui;

/** Settings: background playback on / off. */
public class BackgroundPlayModeFragment extends OptionListFragment {

    @Override
    protected String[] getOptionNames() {
        return new String[] { "caption_background_play_on", "caption_background_play_off" };
    }

    @Override
    protected int getSelectedOption() {
        // The row order must match getOptionNames.
        return appDelegate.getBackgroundPlayMode() ? 0 : 1;
    }

    @Override
    protected void selectOption(int position) {
        appDelegate.setBackgroundPlayMode(position == 0);
    }
}
