/*
 * Notification ids for download, unpack and moving notices. Distinct values keep each notice
 * separate.
 */
package com.zenveza.gmanrainy.huaweifirmwarefinder;

public final class NotificationEnum {
    public static final int NOTIFICATION_DOWNLOAD_INFO = 0;
    public static final int NOTIFICATION_UNPACK_INFO = 1;
    public static final int NOTIFICATION_MOVING_INFO = 2;
}
