// Stand-in for the receiver's engine library (the real one is the tuner box driver).
package com.valups.brengine.scanlist;

/** A stored scan. mDateUsed: when it was last selected (ms); mLangCode: its country code, '\0'-padded. */
public class T1ScanDataInfo {
    public int mID;
    public String mName;
    public int mNumOfChannels;
    public long mDateUsed;
    public char[] mLangCode;
}
