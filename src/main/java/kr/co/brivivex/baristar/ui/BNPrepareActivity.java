/*
 * Plain Activity base whose terminate simply finishes the activity.
 */
package kr.co.brivivex.baristar.ui;

import android.app.Activity;

/** Base activity of the start screens. */
public class BNPrepareActivity extends Activity {

    public void terminate() {
        finish();
    }
}
