/*
 * Gives every screen fragment a link back to its navigation stack and a reloadData hook that does
 * nothing by default.
 */
package kr.co.brivivex.baristar.ui;

import android.support.v4.app.Fragment;

/** Base fragment. navigationFragment is the stack the fragment was put on, if any. */
public class BNFragment extends Fragment {

    public BNNavigationFragment navigationFragment;

    /** Refreshes the fragment's data; subclasses that show data override it. */
    public void reloadData() {
    }
}
