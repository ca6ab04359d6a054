/*
 * Wraps a Notification.Builder for one notification id whose tap opens MainActivity. Each
 * constructor builds the PendingIntent and builder, then sets the icon, title and text.
 * setContentText changes the text later. viewNotification builds and posts the notification only
 * when the "view_notifications" preference reads "true". playSoundNotification plays the default
 * notification ringtone, gated by "sound_notification". closeNotification cancels by the same id.
 * The class extends Activity but is created with new, and it uses the passed context for all
 * system services.
 */
package com.zenveza.gmanrainy.huaweifirmwarefinder;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import com.zenveza.gmanrainy.huaweifirmwarefinder.activity.MainActivity;

@SuppressWarnings("deprecation")
public class FFNotification extends Activity {
    private final String TAG = "FFNotification";
    private Notification notification;
    private NotificationManager notificationManager;
    private Notification.Builder builder;
    private Context context;
    private PendingIntent contentIntent;
    private Intent notificationIntent;
    private Resources res;
    private int notification_id;
    private FFUtils utils;

    /**
     * Uses request code 0 with FLAG_CANCEL_CURRENT, so a newer instance cancels the PendingIntent
     * of an earlier one with that code. The icon is the launcher icon.
     */
    FFNotification(Context context, String title, String contentText, int notification_id) {
        this.context = context;
        this.notification_id = notification_id;
        utils = new FFUtils();
        notificationIntent = new Intent(context, MainActivity.class);
        contentIntent = PendingIntent.getActivity(context, 0,
                notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        res = context.getResources();
        builder = new Notification.Builder(context);
        setContent(R.mipmap.ic_launcher, title, contentText);
    }


    /**
     * The request code is the notification id with FLAG_UPDATE_CURRENT, so different ids keep
     * separate PendingIntents. run() is called directly, so the setup runs synchronously on the
     * calling thread. If setup throws, the exception is logged and the fields may stay null.
     */
    FFNotification(final Context context, final String title, final String contentText, final int ic_notification, final int notification_id) {
        this.context = context;
        this.notification_id = notification_id;
        new Runnable() {
            @Override
            public void run() {
                try {
                    utils = new FFUtils();
                    notificationIntent = new Intent(context, MainActivity.class);
                    contentIntent = PendingIntent.getActivity(context, notification_id,
                            notificationIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    res = context.getResources();
                    builder = new Notification.Builder(context);
                    setContent(ic_notification, title, contentText);
                } catch (Exception e) {
                    Log.e("nitify", e.getMessage());
                }
            }
        }.run();
    }

    /**
     * The content intent is set again on each call, so the builder always carries the current one.
     */
    public void setContent(int mipmap, String title, String content_text) {
        builder.setContentIntent(contentIntent)
                .setSmallIcon(mipmap)
                .setContentTitle(title)
                .setContentText(content_text);
    }

    public void setContentText(String content_text) {
        builder.setContentIntent(contentIntent)
                .setContentText(content_text);
    }

    public void viewNotification() {
        // Any preference value other than "true" suppresses posting. notify with an id already
        // shown replaces that notification.
        if (utils.prefRead(context, "view_notifications").equals("true")) {
            notification = builder.build();
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notification_id, notification);
        }
    }

    /**
     * Exceptions, such as a missing ringtone, are printed and swallowed.
     */
    public void playSoundNotification() {
        try {
            if (utils.prefRead(context, "sound_notification").equals("true")) {
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(context, notification);
                r.play();
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }
    public void closeNotification() {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notification_id);
    }
}
