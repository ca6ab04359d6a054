/*
 * Integer codes for the language setting. SYSTEM is 99, outside the 0 to 8 run that numbers the
 * specific languages.
 */
package com.zenveza.gmanrainy.huaweifirmwarefinder;

public final class LanguageEnum {
    public static final int SYSTEM = 99;
    public static final int ENGLISH = 0;
    public static final int RUSSIAN = 1;
    public static final int FRENCH = 2;
    public static final int ITALIAN = 3;
    public static final int SPANISH = 4;
    public static final int DUTCH = 5;
    public static final int PERSIAN = 6;
    public static final int TRADITIONAL_CHINESE = 7;
    public static final int POLISH = 8;
}
