// Stand-in for the receiver's engine library (the real one is the tuner box driver).
package com.valups.brengine.scanlist;

public class T1ScanDataProperty {
    public String mName;
    public char[] mLangCode;

    public T1ScanDataProperty(String name, char[] countryCode) {
        mName = name;
        mLangCode = countryCode;
    }
}
