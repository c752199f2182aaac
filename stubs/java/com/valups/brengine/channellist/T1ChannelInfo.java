// Stand-in for the receiver's engine library (the real one is the tuner box driver).
package com.valups.brengine.channellist;

public class T1ChannelInfo {
    public DVBTChannelKey key;
    public String name;
    public boolean isAudioOnly;
    public int lcn;
}
