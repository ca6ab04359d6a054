/*
 * Holds the package name that identifies the proxy add-on.
 */
package com.zenveza.gmanrainy.huaweifirmwarefinder;

public class FFAddonsEnum {
    public static final String FF_PROXY_ADDON_PACKAGE = "com.example.huaweifirmwarefinderproxy";
}
