/*
 * Builds the main screen's tab bar and hosts a navigation stack whose root is a single
 * ChannelListFragment, created together with this fragment. A tab click asks the channel list to
 * reload for tab type 1, 2 or 3. The list then calls setSelectedTabType, which stores the choice
 * in the AppDelegate and marks the tabs again. The selected tab lives in the application object
 * rather than here, so updateTabs reads it on every call.
 */
package kr.co.brivivex.tivizen.DvbtEuPhoneWifi.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import kr.co.brivivex.baristar.ui.BNFragment;
import kr.co.brivivex.baristar.ui.BNNavigationFragment;
import kr.co.brivivex.baristar.util.BNResourceManager;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.AppDelegate;

/**
 * Content pane of the main screen: the TV / Radio / Files tab bar over a navigation stack rooted
 * at the channel list. Every tab shows the same ChannelListFragment with the tab's data.
 */
public class MainFragment extends BNFragment {

    private AppDelegate appDelegate;

    /**
     * Created once with this fragment and reused by every tab; reloadData(tab) replaces what it
     * shows.
     */
    private final ChannelListFragment mChannelListFragment = new ChannelListFragment();
    private final BNNavigationFragment mNavigationFragment = new BNNavigationFragment();

    private View mTabBar;
    /** tab views in tab type order: 1 TV, 2 radio, 3 files */
    private View[] mTabs;

    public MainFragment() {
        // The root is set in the constructor, before any view exists, so the stack is ready when
        // onCreateView adds it.
        mNavigationFragment.initRootFragment(mChannelListFragment);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The application context is cast to AppDelegate, which holds the selected tab type and
        // the edit mode that the tab clicks read.
        appDelegate = (AppDelegate) activity.getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View root = inflater.inflate(BNResourceManager.getLayout("fragment_tabbar"), null);

        mTabBar = root.findViewById(BNResourceManager.getId("controller"));
        mTabs = new View[] { root.findViewById(BNResourceManager.getId("txt_tv")), root.findViewById(BNResourceManager.getId("txt_radio")),
            root.findViewById(BNResourceManager.getId("txt_file")) };

        for (int i = 0; i < mTabs.length; i++) {
            // The tab type is the index plus one. For example, mTabs[2] (txt_file) gives type 3.
            // It is copied into a final local so the listener can use it.
            final int tab = i + 1;
            mTabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tabs stay put while a list is being edited.
                    if (appDelegate.isEditMode() || tab == appDelegate.getSelectedTabType())
                        return;
                    mChannelListFragment.reloadData(tab);
                    mChannelListFragment.setChannelListFocusTop();
                }
            });
        }

        // Without a device only the recorded files can be shown.
        if (appDelegate.isRecodedFileOnly()) {
            mTabs[0].setVisibility(View.GONE);
            mTabs[1].setVisibility(View.GONE);
        }
        updateTabs();

        int contentId = BNResourceManager.getId("realtabcontent");
        FragmentManager fm = getChildFragmentManager();
        // The navigation stack is added only when the container is empty. A recreated view whose
        // child fragment manager already holds it does not get a second copy.
        if (fm.findFragmentById(contentId) == null) {
            fm.beginTransaction().replace(contentId, mNavigationFragment).commit();
        }

        return root;
    }

    /**
     * Makes tab type 1 (TV), 2 (radio) or 3 (files) the selected one. The list itself is loaded
     * by ChannelListFragment.reloadData(tab), which calls this.
     */
    public void setSelectedTabType(int tab) {
        appDelegate.setSelectedTabType(tab);
        updateTabs();
        // Large screens inflate a different edit menu for the Files tab.
        if (getActivity() != null)
            getActivity().supportInvalidateOptionsMenu();
    }

    private void updateTabs() {
        // setSelectedTabType can run before onCreateView has built the tabs. The choice is still
        // stored in AppDelegate and is applied when the view is built.
        if (mTabs == null)
            return;
        int selected = appDelegate.getSelectedTabType();
        for (int i = 0; i < mTabs.length; i++) {
            // The selected tab is fully opaque and the others are at half alpha. With tab type 2
            // selected, only index 1 matches and gets 1f.
            mTabs[i].setSelected(i + 1 == selected);
            mTabs[i].setAlpha(i + 1 == selected ? 1f : 0.5f);
        }
    }

    /** The fragment on top of the navigation stack (the channel list unless one was pushed). */
    public BNFragment getSelectedFragment() {
        return mNavigationFragment.navigationGroup.getLastFragment();
    }

    public ChannelListFragment getChannelListFragment() {
        return mChannelListFragment;
    }

    @Override
    public void reloadData() {
        updateTabs();
        // Reloads the channel list for the tab already stored in AppDelegate, not for a tab of its
        // own.
        mChannelListFragment.reloadData(appDelegate.getSelectedTabType());
    }

    /** Small screens: the tab bar is only shown upright. */
    public void applyOrientationLayout(int orientation) {
        if (mTabBar != null)
            mTabBar.setVisibility(orientation == Configuration.ORIENTATION_LANDSCAPE ? View.GONE : View.VISIBLE);
    }
}
