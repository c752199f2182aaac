/*
 * Fills one list with TV channels, radio channels or recorded files, depending on the tab, and
 * plays or edits a row when it is tapped. In normal mode a tap switches the engine between live
 * and file playback through AppDelegate and the player fragment. The two edit modes share the OK
 * area. Channel edit remembers the playing channel on entry and, on exit, moves the current index
 * to where that channel now sits. The adapter reads the fragment's edit flags, checked files and
 * play state on every redraw, so each change ends with a reload.
 */
package kr.co.brivivex.tivizen.DvbtEuPhoneWifi.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.valups.brengine.channellist.DVBTChannelKey;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kr.co.brivivex.baristar.listview.BNBaseAdapter;
import kr.co.brivivex.baristar.ui.BNFragment;
import kr.co.brivivex.baristar.util.BNLogger;
import kr.co.brivivex.baristar.util.BNResourceManager;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.AppDelegate;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.data.TvnbChannel;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.ui.phone.RootFragmentActivity;

/**
 * List of the selected tab: TV channels (1), radio channels (2) or recorded files (3). A tap
 * plays the row. In channel edit mode a tap shows or hides the channel; in file edit mode it
 * checks the file for deletion.
 */
public class ChannelListFragment extends BNFragment {
    private static final String TAG = ChannelListFragment.class.getSimpleName();

    private AppDelegate appDelegate;
    private ListView mListView;
    private RowAdapter mListAdapter;
    private View mEditArea;
    private View mDeleteButton;

    /**
     * Tab numbers: 1 is TV, 2 is radio and 3 is files; the play type also uses 3 for file
     * playback.
     */
    private int mTab = 1;
    private boolean mChannelEdit;
    private boolean mFileEdit;
    private final List<Object> mItems = new ArrayList<Object>();
    /**
     * Files marked for deletion in file edit; the set is cleared whenever file edit turns on or
     * off.
     */
    private final Set<File> mCheckedFiles = new HashSet<File>();
    /** the channel playing when channel edit started */
    private TvnbChannel mEditPlaying;
    /**
     * The file last started from this list; isPlaying and deleteCheckedFiles compare against it.
     */
    private File mPlayingFile;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        appDelegate = (AppDelegate) getActivity().getApplicationContext();

        View root = inflater.inflate(BNResourceManager.getLayout("fragment_channel_list"), null);
        mListView = (ListView) root.findViewById(BNResourceManager.getId("list_view"));
        mEditArea = root.findViewById(BNResourceManager.getId("edit_ok_cancel_area"));
        mDeleteButton = root.findViewById(BNResourceManager.getId("file_edit_complete_text"));

        mListAdapter = new RowAdapter(getActivity(), BNResourceManager.getLayout("cell_channel"));
        mListView.setAdapter(mListAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions past the loaded items are ignored.
                if (position < mItems.size())
                    onRowClicked(position, mItems.get(position));
            }
        });
        root.findViewById(BNResourceManager.getId("channel_edit_ok_text")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shared OK button ends whichever edit mode is on; file edit wins if both
                // flags are set.
                if (mFileEdit)
                    setFileEdit(false);
                else
                    setChannelEdit(false);
            }
        });
        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteCheckedFiles();
            }
        });

        // Hides the edit area before the first load, since both edit flags start false.
        updateEditArea();
        reloadData(appDelegate.getSelectedTabType());
        return root;
    }

    @Override
    public void reloadData() {
        if (appDelegate != null)
            reloadData(appDelegate.getSelectedTabType());
    }

    /** Shows the channels of tab 1 (TV) or 2 (radio), or the recorded files for tab 3. */
    public void reloadData(int tab) {
        // Stored even without a view, so that the later reloads in setChannelEdit and setFileEdit
        // use the right tab.
        mTab = tab;
        // Before the view exists onCreateView loads the tab.
        if (mListView == null)
            return;
        ((RootFragmentActivity) getActivity()).getMContentView().setSelectedTabType(tab);

        mItems.clear();
        // Tab 3 shows files. In channel edit the edit list is shown, which also holds hidden
        // channels so they can be shown again.
        if (tab == 3)
            mItems.addAll(appDelegate.getFileList());
        else if (mChannelEdit)
            mItems.addAll(appDelegate.getChannelListForEdit(tab));
        else
            mItems.addAll(appDelegate.getChannelList(tab));
        mListAdapter.setArrayList(mItems);
        mListAdapter.reloadData();
    }

    public void setChannelListFocusTop() {
        if (mListView != null)
            mListView.setSelection(0);
    }

    public void setChannelEditMode() {
        setChannelEdit(true);
    }

    /** Channel show/hide mode of the TV or radio tab: every channel with a check box (checked = shown). */
    public void setChannelEdit(boolean edit) {
        BNLogger.i(TAG, "channel edit: %s", edit);
        if (edit) {
            // Cleared first, so an edit started while no live channel plays leaves no stale
            // channel behind.
            mEditPlaying = null;
            int index = appDelegate.getCurrentChIndex();
            int type = appDelegate.getSelectedPlayType();
            // A channel is remembered only during live playback of a channel tab with a valid
            // index; file playback (type 3) remembers nothing.
            if (appDelegate.isSBMain() && type != 3 && index >= 0) {
                List<TvnbChannel> list = appDelegate.getChannelList(type);
                if (index < list.size())
                    mEditPlaying = list.get(index);
            }
        }
        // The flag is set before reloadData so that the edit list is loaded.
        mChannelEdit = edit;
        appDelegate.setEditMode(edit);
        updateEditArea();
        // Runs before the reload so the row highlight uses the corrected index.
        if (!edit)
            followPlayingChannel();
        reloadData(mTab);
    }

    /** File delete mode of the Files tab: files get check boxes and the Delete button removes the checked ones. */
    public void setFileEdit(boolean edit) {
        BNLogger.i(TAG, "file edit: %s", edit);
        mFileEdit = edit;
        // Entering or leaving file edit always starts with nothing checked, which also disables
        // Delete.
        mCheckedFiles.clear();
        appDelegate.setEditMode(edit);
        updateEditArea();
        reloadData(mTab);
    }

    private void updateEditArea() {
        if (mEditArea == null)
            return;
        mEditArea.setVisibility(mChannelEdit || mFileEdit ? View.VISIBLE : View.GONE);
        mDeleteButton.setVisibility(mFileEdit ? View.VISIBLE : View.GONE);
        // Delete is usable only while at least one file is checked.
        mDeleteButton.setEnabled(!mCheckedFiles.isEmpty());
    }

    /**
     * Hiding channels moves the others in the list the current index points into: the index is
     * set to the channel that played before the edit, or, when that one is hidden now, to the
     * first channel, which is played.
     */
    private void followPlayingChannel() {
        if (mEditPlaying == null)
            return;
        TvnbChannel playing = mEditPlaying;
        mEditPlaying = null;

        List<TvnbChannel> list = appDelegate.getChannelList(appDelegate.getSelectedPlayType());
        // Channels are matched by frequency and program number, not by object. Example: the
        // channel was at index 5 and two channels before it were hidden, so it is found at 3 and
        // the index becomes 3 without restarting playback.
        DVBTChannelKey key = (DVBTChannelKey) playing.getKey();
        for (int i = 0; i < list.size(); i++) {
            DVBTChannelKey k = (DVBTChannelKey) list.get(i).getKey();
            if (k.frequency == key.frequency && k.programNumber == key.programNumber) {
                appDelegate.setCurrentChInfo(i);
                return;
            }
        }

        RootFragmentActivity activity = (RootFragmentActivity) getActivity();
        // The playing channel was hidden: play the first visible channel, or, when none is left,
        // stop and set the index to -1.
        if (list.size() > 0) {
            appDelegate.setCurrentChInfo(0);
            activity.resumePlay();
        } else {
            appDelegate.setCurrentChInfo(-1);
            activity.getMoviePlayerFragment().engineStop(false);
        }
    }

    private void onRowClicked(int position, Object item) {
        if (mChannelEdit) {
            TvnbChannel ch = (TvnbChannel) item;
            // Toggles the hidden flag; the list is only redrawn, not rebuilt, so the row stays in
            // place with its check box changed.
            appDelegate.setChannelHidden(ch, !appDelegate.isChannelHidden(ch));
            mListAdapter.reloadData();
            return;
        }
        if (mFileEdit) {
            File file = (File) item;
            // remove returns false for an unchecked file, which is then added, so one tap checks a
            // file and the next unchecks it.
            if (!mCheckedFiles.remove(file))
                mCheckedFiles.add(file);
            updateEditArea();
            mListAdapter.reloadData();
            return;
        }

        RootFragmentActivity activity = (RootFragmentActivity) getActivity();
        MoviePlayerFragment player = activity.getMoviePlayerFragment();
        if (item instanceof File) {
            // Leave the live broadcast for file playback.
            if (appDelegate.isSBMain()) {
                // The stream switch happens only when coming from live playback; the engine goes
                // to mode 2 for files.
                player.engineStop(false);
                appDelegate.setIsSBMain(false);
                appDelegate.getTvnbEngine().switchStreamMode(2);
                player.setFileModeVisibility();
            }
            // Play type 3 makes isPlaying and setChannelEdit treat no channel as playing.
            appDelegate.setSelectedPlayType(3);
            mPlayingFile = (File) item;
            player.startFilePlay(mPlayingFile);
        } else {
            // Coming back from file playback: the file stops and the engine returns to mode 1
            // before the channel plays.
            if (!appDelegate.isSBMain()) {
                player.stopRecordedFilePlay();
                appDelegate.setIsSBMain(true);
                appDelegate.getTvnbEngine().switchStreamMode(1);
                player.setAirModeVisibility();
            }
            // The position indexes this tab's list, so the play type is set to the same tab.
            appDelegate.setCurrentChInfo(position);
            appDelegate.setSelectedPlayType(mTab);
            activity.resumePlay();
        }
        // Redraws the list to move the playing highlight to the tapped row.
        mListAdapter.reloadData();
    }

    private void deleteCheckedFiles() {
        for (File file : mCheckedFiles) {
            // Stops a file before deleting it only while that file is playing in file mode.
            if (file.equals(mPlayingFile) && !appDelegate.isSBMain()) {
                ((RootFragmentActivity) getActivity()).getMoviePlayerFragment().stopRecordedFilePlay();
                mPlayingFile = null;
            }
            // The log records whether File.delete succeeded; a failed delete is not retried.
            BNLogger.i(TAG, "delete %s: %s", file.getName(), file.delete());
        }
        // Leaving file edit clears the checks and reloads the tab.
        setFileEdit(false);
    }

    /** whether the row is what plays now */
    private boolean isPlaying(int position, Object item) {
        if (item instanceof File)
            return !appDelegate.isSBMain() && item.equals(mPlayingFile);
        // Channel rows are never highlighted in channel edit, because positions in the edit list,
        // which also holds hidden channels, need not match the current index.
        return !mChannelEdit && appDelegate.isSBMain() && appDelegate.getSelectedPlayType() == mTab && appDelegate.getCurrentChIndex() == position;
    }

    private final class RowAdapter extends BNBaseAdapter<Object> {
        /**
         * The drawable ids are looked up once per adapter.
         */
        private final int bgSelected = BNResourceManager.getDrawable("dlg_bg_list");
        private final int bgNormal = BNResourceManager.getDrawable("channel_listview_cell_background");

        RowAdapter(Context context, int layout) {
            super(context, layout);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            // The list reuses row views; the holder saves the findViewById lookups on each redraw.
            if (convertView == null) {
                convertView = mInflater.inflate(mLayout, parent, false);
                holder = new Holder();
                holder.number = (TextView) convertView.findViewById(BNResourceManager.getId("channel_number"));
                holder.name = (TextView) convertView.findViewById(BNResourceManager.getId("channel_name"));
                holder.type = (TextView) convertView.findViewById(BNResourceManager.getId("channel_type"));
                holder.check = (CheckBox) convertView.findViewById(BNResourceManager.getId("ShowHideButton"));
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            Object item = getItem(position);
            if (item instanceof File) {
                File file = (File) item;
                holder.number.setText("");
                holder.name.setText(file.getName());
                holder.type.setText("");
                holder.check.setChecked(mCheckedFiles.contains(file));
            } else {
                TvnbChannel ch = (TvnbChannel) item;
                holder.number.setText(String.valueOf(ch.getLogicalChannelNumber()));
                holder.name.setText(ch.getName());
                holder.type.setText(BNResourceManager.getString(ch.isAudioOnly() ? "caption_radio" : "caption_tv"));
                // For channels the check box shows visibility: checked means shown.
                holder.check.setChecked(!appDelegate.isChannelHidden(ch));
            }
            // Check boxes appear only in an edit mode, but their state is set every time because
            // views are reused.
            holder.check.setVisibility(mChannelEdit || mFileEdit ? View.VISIBLE : View.GONE);
            // The background is set in both cases because a reused view may still carry the other
            // one.
            convertView.setBackgroundResource(isPlaying(position, item) ? bgSelected : bgNormal);
            return convertView;
        }
    }

    /**
     * Holds a row's views and is attached to the row as its tag.
     */
    private static final class Holder {
        TextView number, name, type;
        CheckBox check;
    }
}
