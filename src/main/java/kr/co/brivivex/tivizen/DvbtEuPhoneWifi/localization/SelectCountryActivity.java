/*
 * Lets the user pick the scan country from CountryChannelListInfo's table, listed in table order,
 * with the saved country checked and scrolled into view. The activity stays registered with
 * ActivityToFinishListManager for its whole life, so it can be closed from elsewhere.
 */
package kr.co.brivivex.tivizen.DvbtEuPhoneWifi.localization;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import kr.co.brivivex.baristar.util.BNLogger;
import kr.co.brivivex.baristar.util.BNResourceManager;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.AppDelegate;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.finish_activity.ActivityToFinishListManager;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.finish_activity.CentralizedActivityFinish;

/**
 * Country selection before a channel scan: OK → RESULT_OK with the country and its character set
 * applied (the previous ones kept in AppDelegate for a cancelled scan), back → RESULT_CANCELED.
 */
public class SelectCountryActivity extends Activity implements CentralizedActivityFinish {
    private static final String TAG = SelectCountryActivity.class.getSimpleName();

    private AppDelegate appDelegate;
    private ListView mListView;
    /**
     * Set only on the OK path; onDestroy reads it to tell a choice from a cancel.
     */
    private boolean isSelected = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        appDelegate = (AppDelegate) getApplicationContext();
        setContentView(BNResourceManager.getLayout("activity_select_country"));

        // Unregistered again in onDestroy.
        ActivityToFinishListManager.registerActivityToFinishList(this);

        String[] names = new String[CountryChannelListInfo.COUNTRIES.length];
        for (int i = 0; i < names.length; i++)
            names[i] = getString(BNResourceManager.getString(CountryChannelListInfo.COUNTRIES[i].caption));

        mListView = (ListView) findViewById(BNResourceManager.getId("list_view"));
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, names));
        int current = CountryChannelListInfo.indexOf(appDelegate.getSelectedCountryCode());
        // Checking the saved country up front means getCheckedItemPosition always has a row when
        // OK is pressed; an unknown saved code checks Worldwide.
        mListView.setItemChecked(current, true);
        mListView.setSelection(current);

        Button okButton = (Button) findViewById(BNResourceManager.getId("btn_submit"));
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectCountry(CountryChannelListInfo.COUNTRIES[mListView.getCheckedItemPosition()].code);
            }
        });
    }

    private void selectCountry(String code) {
        BNLogger.i(TAG, "selected country=%s", code);
        // keeps the previous country and character set for a cancelled scan (restoreCharacterSet)
        appDelegate.setSelectedCountryCode(code, true);
        // Applied at once, before the scan starts, so the engine decodes the scan's text with the
        // new set.
        ChracterSetManager.getCharacterSetManager(this).setCharacterSetByCountry(code);

        isSelected = true;
        // The result is set before finish so that the caller receives it.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Set before super, which finishes the activity.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // A recreation for a configuration change, such as a rotation, does not count as leaving
        // the screen.
        super.onDestroy();
        // Without a scan to follow, the scan flow ends here (ChannelScanActivity clears it otherwise).
        if (!isSelected && !isChangingConfigurations())
            appDelegate.setScanChannelActivityPopup(false);
        ActivityToFinishListManager.unregisterActivityFromFinishList(this);
    }

    @Override
    public void finishActivity() {
        // Called by ActivityToFinishListManager after it has already dropped this entry.
        finish();
    }
}
