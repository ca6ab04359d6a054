/*
 * Holds the string constants for the app's settings. The PREF_ keys are the names SettingsActivity
 * passes to prefWrite and prefRead, each holding a string such as "true", "false" or a number.
 */
package com.zenveza.gmanrainy.huaweifirmwarefinder;

public final class SettingsEnum {
    //настройки приложения
    public final static String APP_PREFERENCES = "FFSettings";
    public final static String APP_VOTE = "FFVote";
    public static final String PREF_MODEL = "firmware_model";
    /**
     * Holds the language spinner position as a decimal string.
     */
    public static final String PREF_LANGUAGE = "language";
    public static final String PREF_SEARCH_BASED_ON_LOCALE = "search_based_on_locale";
    public static final String PREF_USE_THREADED_DOWNLOAD = "use_threaded_download";
    public static final String PREF_VIEW_OTA_UPDATES = "view_ota";
    public static final String PREF_VIEW_NOTIFICATIONS = "view_notifications";
    public static final String PREF_VIEW_LAST_FIRMWARE = "view_last_firmware";
    public static final String PREF_USE_SD_CARD = "use_sd_card";
    /**
     * Holds the thread count itself, which is one more than the seek bar progress, or reads
     * "false" when no count has been chosen.
     */
    public static final String PREF_THREADS_COUNT = "threads_count";
    public static final String PREF_SOUND_NOTIFICATION = "sound_notification";
    public static final String PREF_USE_PROXY_FOR_INSTALL = "use_proxy_for_install";

}
