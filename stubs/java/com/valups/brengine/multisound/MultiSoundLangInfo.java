// Stand-in for the receiver's engine library (the real one is the tuner box driver).
package com.valups.brengine.multisound;

/** Audio languages of a service; each code packs three ISO 639-2 letters, first letter highest. */
public class MultiSoundLangInfo {
    public int mNumberOfLang;
    public int[] mLangCodeList;
}
