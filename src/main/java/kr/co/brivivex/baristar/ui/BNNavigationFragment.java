/*
 * Keeps a stack of BNFragments inside one FrameLayout that this fragment creates: pushFragment
 * hides the top fragment and adds the new one, and popFragment removes the top and shows the one
 * beneath. initRootFragment sets the bottom entry, which onActivityCreated adds to the container
 * the first time. onSaveInstanceState and onCreate carry the stack through the fragment manager,
 * and every fragment on the stack gets navigationFragment pointing back here.
 */
package kr.co.brivivex.baristar.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * A stack of fragments shown one at a time in this fragment's own container. The fragments go into
 * the same fragment manager as this one (not a child manager), so they may retain their instance.
 * The container id and the stack are saved with the state, so a recreated activity gets them back.
 */
public class BNNavigationFragment extends BNFragment {

    /**
     * Final and shared with callers: mFragments is the stack, with index 0 the root and the last
     * entry the visible fragment.
     */
    public final NavigationGroup navigationGroup = new NavigationGroup();

    /**
     * Generated at construction so each instance has its own container id; onCreate overwrites it
     * on restore so the restored fragments find the same container again.
     */
    private int mContainerId = View.generateViewId();

    public static class NavigationGroup {
        private final ArrayList<BNFragment> mFragments = new ArrayList<BNFragment>();

        /** 0 while only the root fragment is on the stack. */
        public int getLevel() {
            return mFragments.size() - 1;
        }

        public BNFragment getLastFragment() {
            return mFragments.isEmpty() ? null : mFragments.get(mFragments.size() - 1);
        }
    }

    /**
     * Call before the fragment is attached; it replaces any existing stack, and the root is only
     * added to the container later, in onActivityCreated.
     */
    public void initRootFragment(BNFragment fragment) {
        navigationGroup.mFragments.clear();
        navigationGroup.mFragments.add(fragment);
        fragment.navigationFragment = this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mContainerId = savedInstanceState.getInt("containerId");
            navigationGroup.mFragments.clear();
            // Keys "fragment0" to "fragmentN-1" match what onSaveInstanceState wrote, so the order
            // comes back unchanged; a saved count of 3 restores the root plus two pushed
            // fragments.
            for (int i = 0; i < savedInstanceState.getInt("count"); i++) {
                BNFragment fragment = (BNFragment) getFragmentManager().getFragment(savedInstanceState, "fragment" + i);
                fragment.navigationFragment = this;
                navigationGroup.mFragments.add(fragment);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("containerId", mContainerId);
        outState.putInt("count", navigationGroup.mFragments.size());
        for (int i = 0; i < navigationGroup.mFragments.size(); i++)
            getFragmentManager().putFragment(outState, "fragment" + i, navigationGroup.mFragments.get(i));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(getActivity());
        layout.setId(mContainerId);
        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        BNFragment root = navigationGroup.mFragments.isEmpty() ? null : navigationGroup.mFragments.get(0);
        // isAdded is false only the first time; after a restore the manager has already re-added
        // the root, so adding it again is skipped.
        if (root != null && !root.isAdded()) {
            getFragmentManager().beginTransaction().add(mContainerId, root).commit();
        }
    }

    public void pushFragment(BNFragment fragment, boolean animated) {
        fragment.navigationFragment = this;
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (animated)
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        BNFragment top = navigationGroup.getLastFragment();
        // Hidden, not removed, so the lower fragment keeps its views and state until popFragment
        // shows it again.
        if (top != null)
            ft.hide(top);
        ft.add(mContainerId, fragment);
        ft.commit();
        navigationGroup.mFragments.add(fragment);
    }

    /** Removes the top fragment and shows the one below it; the root stays. */
    public void popFragment(boolean animated) {
        // Not animated: a removal with an animation only completes when the animation ends.
        if (navigationGroup.getLevel() < 1)
            return;
        BNFragment top = navigationGroup.mFragments.remove(navigationGroup.mFragments.size() - 1);
        getFragmentManager().beginTransaction().remove(top).show(navigationGroup.getLastFragment()).commit();
    }
}
