// Stand-in for the receiver's engine library (the real one is the tuner box driver).
package com.valups.brengine.channellist;

/** A DVB-T service: frequency in kHz and program number (service id). */
public class DVBTChannelKey {
    public int frequency;
    public int programNumber;

    public DVBTChannelKey() {
    }

    public DVBTChannelKey(int frequency, int programNumber) {
        this.frequency = frequency;
        this.programNumber = programNumber;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DVBTChannelKey && ((DVBTChannelKey) o).frequency == frequency
                && ((DVBTChannelKey) o).programNumber == programNumber;
    }

    @Override
    public int hashCode() {
        return frequency * 31 + programNumber;
    }
}
