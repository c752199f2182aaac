// Stand-in for the receiver's engine library (the real one is the tuner box driver).
package com.valups.brengine;

/** An access point the box sees. Encryption: 0 none, 1 WEP, 2 WPA, 3 WPA2. */
public class TvnbAPInfo {
    public String Ssid;
    public int Encryption;
    public int Type;
}
