/*
 * Maps a two-row option list onto AppDelegate's auto-rotate flag: row 0 is on and row 1 is off.
 */
package kr.co.brivivex.tivizen.DvbtEuPhoneWifi.ui;

/** Settings: auto rotate on / off. */
public class AutoRotateFragment extends OptionListFragment {

    @Override
    protected String[] getOptionNames() {
        return new String[] { "caption_auto_rotate_on", "caption_auto_rotate_off" };
    }

    @Override
    protected int getSelectedOption() {
        // The row order must match getOptionNames.
        return appDelegate.getAutoRotate() ? 0 : 1;
    }

    @Override
    protected void selectOption(int position) {
        appDelegate.setAutoRotate(position == 0);
    }
}
