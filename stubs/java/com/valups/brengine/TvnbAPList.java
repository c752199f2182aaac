// Stand-in for the receiver's engine library (the real one is the tuner box driver).
package com.valups.brengine;

import java.util.ArrayList;
import java.util.List;

public class TvnbAPList {
    public List<TvnbAPInfo> apInfoList = new ArrayList<>();
}
