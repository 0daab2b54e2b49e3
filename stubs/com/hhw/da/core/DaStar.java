package com.hhw.da.core;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the ad SDK, which is not rebuilt here: a banner request shows no ad, fails nothing
 * and only notes in the log which banner was asked for.
 */
public class DaStar {
    private static final DaStar INSTANCE = new DaStar();

    public static DaStar get() {
        return INSTANCE;
    }

    public void getDaBlsAd(Activity activity, String sizeKey, int size, String containerKey, String containerId) {
        Log.i("DaStar", "no ad for " + containerId);
    }
}
