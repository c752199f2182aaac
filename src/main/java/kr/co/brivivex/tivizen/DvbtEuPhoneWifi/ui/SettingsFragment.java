/*
 * Builds the settings menu list and sends each tap to the matching settings screen or action.
 * onCreateView locks small screens to portrait, inflates the layout, fetches the engine and wires
 * up the ListView and adapter. onActivityCreated then runs prepareToLoad, which fills listData
 * according to device and package checks and hands the list to the adapter. listData is both the
 * adapter's data and the click handler's lookup, so list positions and row indexes stay in step.
 * Enabled rows either push a sub-fragment or finish the parent SettingsActivity with a result code
 * that tells the caller what happened.
 */
package kr.co.brivivex.tivizen.DvbtEuPhoneWifi.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.valups.brengine.BREngine;

import java.util.ArrayList;
import java.util.List;

import kr.co.brivivex.baristar.listview.BNBaseAdapter;
import kr.co.brivivex.baristar.ui.BNFragment;
import kr.co.brivivex.baristar.util.BNResourceManager;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.AppDelegate;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.constants.Constants;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.ui.phone.SettingsActivity;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.util.ThemeAlertDialog;

public class SettingsFragment extends BNFragment {

    private final static String TAG = SettingsFragment.class.getSimpleName();
    private AppDelegate appDelegate;

    /**
     * Activity Common Member
     */
    private View mRootView;
    private ListView mListView;
    private DefaultListAdapter mListAdapter;

    private BREngine engine;
    private SettingsActivity mParentActivity;

    /**
     * List Data
     */
    List<SettingsCell> listData = new ArrayList<SettingsCell>();

    /**
     * Each SettingsCell stores one of these ids, and the click switch matches on it. Positions
     * can't be used because the set of rows changes with the device.
     */
    private final int MENU_AUTO_ROTATE = 1;
    private final int MENU_AUTO_POWEROFF = 2;
    private final int MENU_USB_MODE = 3;
    private final int MENU_HOME_NETWORK_MODE = 4;
    private final int MENU_BACKGROUND_PLAY = 5;
    private final int MENU_ABOUT = 9;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The cast assumes the host is SettingsActivity; any other host throws ClassCastException
        // here.
        mParentActivity = (SettingsActivity) getActivity();
        appDelegate = (AppDelegate) mParentActivity.getApplicationContext();

        // Large screens keep whatever orientation they had; only smaller screens are forced to
        // portrait.
        if (!appDelegate.isLargeScreen(getActivity())) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Inflated with no parent; the framework attaches the returned view once onCreateView
        // returns.
        mRootView = inflater.inflate(BNResourceManager.getLayout("fragment_settings"), null);

        // In this class the engine is used only by the OK action of the power-off dialog.
        this.engine = appDelegate.getTvnbEngine();

        initLayout();

        return mRootView;

    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A retained fragment survives configuration changes, and prepareToLoad runs again on each
        // activity creation. It clears listData first so rows are not added twice.
        this.setRetainInstance(true);

        // 데이터 및 레이아웃 구성
        prepareToLoad();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the parent on every resume, as well as at the end of prepareToLoad.
        mParentActivity.updateDisplay();
    }

    /**
     * Layout 초기화 작업 시작//
     */
    public void initLayout() {
        retrieveUIObjRefs();
        registerUIActionHandler();
    }

    public void retrieveUIObjRefs() {
        mListView = (ListView) mRootView.findViewById(BNResourceManager.getId("list_view"));
        mListAdapter = new DefaultListAdapter(mParentActivity, BNResourceManager.getLayout("cell_default"));

        mListView.setAdapter(mListAdapter);
        // At this point the adapter has no rows yet; prepareToLoad supplies the real list later
        // with setArrayList.
        mListAdapter.reloadData();

        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    public void registerUIActionHandler() {
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions past the end of listData are ignored, so the lookup cannot throw
                // IndexOutOfBoundsException.
                if (position < listData.size()) {
                    SettingsCell item = listData.get(position);
                    // Disabled rows are still shown, only dimmed, but tapping them does nothing.
                    if (item.enabled) {
                        switch (item.menuId) {
                            case MENU_AUTO_ROTATE: {
                                AutoRotateFragment frag = new AutoRotateFragment();
                                navigationFragment.pushFragment(frag, true);
                            }
                            break;

                            case MENU_AUTO_POWEROFF: {
                                // The same menu id acts differently by device. On iplug devices
                                // the row carries the acc power-off caption set in prepareToLoad
                                // and opens a confirmation dialog instead of a sub-screen.
                                if (appDelegate.isIplugDevice()) {
                                    showPowerOffDialog();
                                } else {
                                    AutoSleepFragment frag = new AutoSleepFragment();
                                    navigationFragment.pushFragment(frag, true);
                                }
                            }
                            break;
                            case MENU_USB_MODE: {
                                UsbModeFragment frag = new UsbModeFragment();
                                navigationFragment.pushFragment(frag, true);
                            }
                            break;
                            case MENU_HOME_NETWORK_MODE: {
                                // Result code 1 is distinct from the RESULT_CANCELED (0) used by the power-off path
                                // and the RESULT_OK (-1) used by onBackPressed, so the caller can
                                // tell this choice apart.
                                mParentActivity.setResult(1);
                                mParentActivity.finish();
                            }
                            break;
                            case MENU_BACKGROUND_PLAY: {
                                BackgroundPlayModeFragment frag = new BackgroundPlayModeFragment();
                                navigationFragment.pushFragment(frag, true);
                            }
                            break;
                            case MENU_ABOUT:
                                AboutFragment frag = new AboutFragment();
                                navigationFragment.pushFragment(frag, true);
                                break;

                            default:
                                break;
                        }
                    }
                }
            }
        });
    }

    public void prepareToLoad() {
        listData.clear();

        // This flag only affects the power-off and USB rows; every other row uses the
        // three-argument constructor, which defaults to enabled.
        boolean enabled = appDelegate.isSBMain();

        SettingsCell cellAutoRotate = new SettingsCell(getString(BNResourceManager.getString("caption_auto_rotate")), "", MENU_AUTO_ROTATE);
        listData.add(cellAutoRotate);

        SettingsCell cellBGPlay = new SettingsCell(getString(BNResourceManager.getString("caption_background_play")), "", MENU_BACKGROUND_PLAY);
        listData.add(cellBGPlay);

        // Example row sets: a device that is not recorded-file-only, runs the EU_DVBT_WIFI
        // package, is not iplug and supports home network mode gets six rows: auto-rotate,
        // background play, auto power-off, USB mode, home network, about. A recorded-file-only
        // device gets three rows: auto-rotate, background play, about.
        if (!appDelegate.isRecodedFileOnly()) {
            if (Constants.getPackageId() == Constants.PACKAGE_ID.EU_DVBT_WIFI) {

                // Iplug devices get the acc power-off row only, with no USB mode row.
                if (appDelegate.isIplugDevice()) {
                    SettingsCell cellPowerOff = new SettingsCell(getString(BNResourceManager.getString("caption_acc_poweroff")), "", MENU_AUTO_POWEROFF, enabled);
                    listData.add(cellPowerOff);
                } else {
                    SettingsCell cellPowerOff = new SettingsCell(getString(BNResourceManager.getString("caption_auto_poweroff")), "", MENU_AUTO_POWEROFF, enabled);
                    listData.add(cellPowerOff);

                    SettingsCell cellUsbMode = new SettingsCell(getString(BNResourceManager.getString("caption_usb_mode")), "", MENU_USB_MODE, enabled);
                    listData.add(cellUsbMode);
                }

                if ( appDelegate.isHomeNetworkModeSupportDevice() ) {
                    listData.add(new SettingsCell(getString(BNResourceManager.getString("msg_ap_title")), "", MENU_HOME_NETWORK_MODE));
                }
            }
        }

        SettingsCell cellAbout = new SettingsCell(getString(BNResourceManager.getString("caption_about")), "", MENU_ABOUT);
        listData.add(cellAbout);

        if (null != listData) {
            // The adapter receives the same list object the click handler indexes, so a row's
            // position is also its index in listData.
            mListAdapter.setArrayList(listData);
            mListAdapter.reloadData();
        }

        // 데이터를 모두 구성했을 때, 아래 함수를 호출하거나, 애니메이션이 끝난 직후 호출
        mParentActivity.updateDisplay();
    }

    public void onBackPressed() {
        // Back reports RESULT_OK with an empty Intent, which the caller can tell apart from the
        // home network and power-off results.
        mParentActivity.setResult(Activity.RESULT_OK, new Intent());
        mParentActivity.finish();
    }

    /**
     * Confirmation for remote power-off. OK sends the command through engine, then finishes with
     * RESULT_CANCELED; Cancel only closes the dialog.
     */
    private void showPowerOffDialog() {
        final ThemeAlertDialog alertDialog = new ThemeAlertDialog(mParentActivity, BNResourceManager.getStyle("Theme.Dialog"));

        // The dialog width is adjusted to the current screen orientation reported by appDelegate.
        alertDialog.setAdjustLayoutWidth(appDelegate.getScreenOrientation());
        alertDialog.setThemeTitle(getString(BNResourceManager.getString("caption_acc_poweroff")));
        alertDialog.setThemeMessage(getString(BNResourceManager.getString("message_acc_poweroff")));
        alertDialog.setBtn_submitText(getString(BNResourceManager.getString("caption_poweroff")));
        alertDialog.setThemeCancelBtnVisible(true);
        alertDialog.setOKButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The power-off command is sent before the activity closes, so it goes out even
                // though the screen disappears at once.
                engine.setRemotePowerOff();
                mParentActivity.setResult(Activity.RESULT_CANCELED, new Intent());
                mParentActivity.finish();
            }
        });
        alertDialog.setCancelButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Cell Class
     */
    public final class SettingsCell {
        /**
         * One row of the list. In this fragment the subtitle is always empty, and enabled both
         * dims the labels and blocks the click action.
         */
        public String title;
        public String subtitle;
        public int menuId;
        public boolean enabled;

        public SettingsCell(String title, String subtitle, int menuId) {
            // Rows built with this constructor are always enabled.
            this(title, subtitle, menuId, true);
        }

        public SettingsCell(String title, String subtitle, int menuId, boolean enabled) {
            this.title = title;
            this.subtitle = subtitle;
            this.menuId = menuId;
            this.enabled = enabled;
        }
    }

    /**
     * Adapter : 기본 타입
     */
    public final class DefaultListAdapter extends BNBaseAdapter<SettingsCell> {
        /**
         * layout is the row resource that getView inflates for each new row.
         */
        public DefaultListAdapter(Context context, int layout) {
            super(context, layout);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BNBaseAdapter<SettingsCell>.ViewHolder holder;

            // Holder pattern: a new row caches its TextViews in the view tag, and recycled rows
            // read them back instead of calling findViewById again.
            if (convertView == null) {
                convertView = mInflater.inflate(mLayout, parent, false);
                holder = new ViewHolder();
                holder.text = (TextView) convertView.findViewById(BNResourceManager.getId("text_label"));
                holder.subtext = (TextView) convertView.findViewById(BNResourceManager.getId("subtext_label"));
                convertView.setTag(holder);
            } else {
                holder = (BNBaseAdapter<SettingsCell>.ViewHolder) convertView.getTag();
            }

            SettingsCell item = getItem(position);

            holder.text.setText(item.title);
            // setEnabled here only changes how the labels look; the item.enabled check in the
            // click listener is what actually blocks the action.
            holder.text.setEnabled(item.enabled);
            holder.subtext.setText(item.subtitle);
            holder.subtext.setEnabled(item.enabled);

            return convertView;
        }
    }

}
