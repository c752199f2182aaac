// Stand-in for the receiver's engine library (the real one is the tuner box driver).
package com.valups.brengine;

public class T1Status {
    public boolean isPlaying;
    public boolean isRecording;
}
