package com.zenveza.gmanrainy.huaweifirmwarefinder.utils;

import android.content.Context;

/**
 * STAND-IN for the ad service, which is not rebuilt here: no ads are loaded or shown. It only
 * records that it was initialised and how often an ad was asked for.
 */
public class AdMobHelper {
    private static boolean initialized = false;
    private static int showRequests = 0;

    public static void init(Context context) {
        initialized = true;
    }

    public static void show() {
        if (initialized)
            showRequests++;
    }
}
