/*
 * Wraps one engine channel entry and exposes its key, name, radio flag and logical channel number.
 */
package kr.co.brivivex.tivizen.DvbtEuPhoneWifi.data;

import com.valups.brengine.channellist.T1ChannelInfo;

/** One channel of the engine's channel list. */
public class TvnbChannel {
    private final T1ChannelInfo info;

    public TvnbChannel(T1ChannelInfo info) {
        this.info = info;
    }

    /** The engine's DVBTChannelKey. */
    public Object getKey() {
        // Returned untyped; callers cast it to DVBTChannelKey to compare channels.
        return info.key;
    }

    public String getName() {
        return info.name;
    }

    public boolean isAudioOnly() {
        return info.isAudioOnly;
    }

    public int getLogicalChannelNumber() {
        return info.lcn;
    }
}
