package com.zenveza.gmanrainy.huaweifirmwarefinder.utils;

/**
 * STAND-IN for a native library of the device, which is not present here: there are no update
 * authorisation parameters, so callers go on without deviceId and updateToken.
 */
public class JNIUtil {

    /**
     * Would give a JSON object with "deviceId" and "updateToken"; null means none.
     */
    public static String getUpdateAuthParams() {
        return null;
    }
}
