/*
 * Keeps the name and kind text of the current play in two string fields and copies them into two
 * text views whenever the view exists. showChannel and showFile set the fields from a channel or a
 * file and then call reloadData, which also runs at the end of onCreateView. The fields outlive
 * the view, while onDestroyView drops only the view references.
 */
package kr.co.brivivex.tivizen.DvbtEuPhoneWifi.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import kr.co.brivivex.baristar.ui.BNFragment;
import kr.co.brivivex.baristar.util.BNResourceManager;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.data.TvnbChannel;

/**
 * Large screens: the name and kind (TV / Radio / File) of what the player is playing, next to the
 * player. MoviePlayerFragment hands it each play.
 */
public class IplateFragment extends BNFragment {
    private TextView nameText;
    private TextView kindText;
    /**
     * Starts empty, so a newly created view shows blank texts until a play is reported.
     */
    private String name = "";
    private String kind = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(BNResourceManager.getLayout("fragment_iplate"), container, false);
        nameText = (TextView) v.findViewById(BNResourceManager.getId("text_IPlateChName"));
        kindText = (TextView) v.findViewById(BNResourceManager.getId("channel_type"));
        reloadData();
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that reloadData skips the text update while no view exists; the name and kind
        // fields are kept.
        nameText = null;
        kindText = null;
    }

    @Override
    public void reloadData() {
        // The texts are kept, so a play that starts before the view exists is shown once it does.
        if (nameText == null)
            return;
        nameText.setText(name);
        kindText.setText(kind);
    }

    /** The channel playing; null when nothing plays. */
    public void showChannel(TvnbChannel ch) {
        name = ch == null ? "" : ch.getName();
        // The kind comes from a string resource: caption_radio for audio-only channels and
        // caption_tv otherwise. Resolving it with getString needs the fragment attached to a
        // context.
        kind = ch == null ? "" : getString(BNResourceManager.getString(ch.isAudioOnly() ? "caption_radio" : "caption_tv"));
        reloadData();
    }

    /** The recorded file playing. */
    public void showFile(File file) {
        name = file.getName();
        kind = getString(BNResourceManager.getString("caption_file"));
        reloadData();
    }
}
