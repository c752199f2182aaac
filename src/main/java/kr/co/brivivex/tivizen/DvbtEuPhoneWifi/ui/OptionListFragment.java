/*
 * Shows the choices of one setting as a single-choice list and keeps the checked row matched to
 * the value the subclass stores. onCreateView turns each name from getOptionNames into a localized
 * label, fills the adapter and checks the row that getSelectedOption reports. A tap passes the
 * row's position to selectOption and then checks whatever getSelectedOption reports next. The list
 * therefore always shows the stored state, even when a change is not taken. Positions index into
 * the names array, so subclasses must keep the three abstract methods consistent with one another.
 */
package kr.co.brivivex.tivizen.DvbtEuPhoneWifi.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kr.co.brivivex.baristar.listview.BNBaseAdapter;
import kr.co.brivivex.baristar.util.BNResourceManager;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.AppDelegate;

/**
 * A settings sub-screen that lists the choices of one setting with the current one checked. A tap
 * applies the choice.
 */
abstract class OptionListFragment extends SettingsPageFragment {

    /**
     * Set in onCreateView from the application context, so it is null until the view has been
     * created.
     */
    protected AppDelegate appDelegate;
    private ListView mListView;

    /** string resource names of the choices */
    protected abstract String[] getOptionNames();

    /** position of the current choice */
    protected abstract int getSelectedOption();

    /**
     * Applies the choice at the tapped position. The row checked afterwards comes from
     * getSelectedOption, not from this position.
     */
    protected abstract void selectOption(int position);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        appDelegate = (AppDelegate) getActivity().getApplicationContext();

        // Inflated without a parent, so container supplies no layout parameters to the root view.
        View root = inflater.inflate(BNResourceManager.getLayout("fragment_default_list"), null);
        mListView = (ListView) root.findViewById(BNResourceManager.getId("list_view"));

        List<String> labels = new ArrayList<String>();
        for (String name : getOptionNames())
            labels.add(getString(BNResourceManager.getString(name)));

        OptionAdapter adapter = new OptionAdapter(getActivity(), BNResourceManager.getLayout("cell_default_checkable"));
        adapter.setArrayList(labels);
        mListView.setAdapter(adapter);
        adapter.reloadData();

        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Must follow setChoiceMode, because in the default no-choice mode setItemChecked has no
        // effect.
        mListView.setItemChecked(getSelectedOption(), true);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectOption(position);
                // Re-read rather than using position, so a refused change still leaves the stored
                // value checked.
                mListView.setItemChecked(getSelectedOption(), true);
            }
        });
        return root;
    }

    private final class OptionAdapter extends BNBaseAdapter<String> {
        OptionAdapter(Context context, int layout) {
            super(context, layout);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row only when no recycled view is passed in; mInflater and mLayout come
            // from BNBaseAdapter.
            if (convertView == null)
                convertView = mInflater.inflate(mLayout, parent, false);
            ((TextView) convertView.findViewById(BNResourceManager.getId("text_label"))).setText(getItem(position));
            return convertView;
        }
    }
}
