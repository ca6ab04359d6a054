/*
 * Keeps the running proxy and its notification manager in static fields shared across the app, and
 * shows an ongoing notification whose stop action ends that proxy. initProxyReceiver registers one
 * receiver on the application context for a private stop action. updateProxyNotification creates
 * the channel and posts the notification on the main thread. stopProxyServer stops and clears the
 * proxy and cancels the notification. The stop action works only after initProxyReceiver has run
 * in this process, and the cancel only after updateProxyNotification has stored the manager.
 */
package com.zenveza.gmanrainy.huaweifirmwarefinder.proxyserver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.zenveza.gmanrainy.huaweifirmwarefinder.R;

public class ProxyHolder {
    public static ProxyServer proxyServer;
    public static NotificationManager notificationManager;
    /**
     * notify and cancel share this id, so each update replaces the earlier notification instead of
     * adding another.
     */
    public static int proxyNotificationId = 3;

    // stops the in-app proxy and removes its notification (notification stop action, OnCloseService)
    public static void stopProxyServer() {
        if (proxyServer != null) {
            proxyServer.stop();
            // Cleared after stopping, so a second call skips the stop.
            proxyServer = null;
        }
        if (notificationManager != null)
            notificationManager.cancel(proxyNotificationId);
    }

    public static class ProxyNotification {
        private static final String ACTION_STOP_PROXY = "com.zenveza.gmanrainy.huaweifirmwarefinder.STOP_PROXY";
        private static final String CHANNEL_ID = "proxy_server";
        private static BroadcastReceiver proxyReceiver;

        public static void initProxyReceiver(Context context) {
            // Registers at most once per process, so repeated calls do not add duplicate
            // receivers.
            if (proxyReceiver != null)
                return;

            proxyReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    stopProxyServer();
                }
            };
            IntentFilter filter = new IntentFilter(ACTION_STOP_PROXY);
            Context appContext = context.getApplicationContext();
            // The export flag exists from API 33; RECEIVER_NOT_EXPORTED keeps broadcasts from
            // other apps away from this receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                appContext.registerReceiver(proxyReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            else
                appContext.registerReceiver(proxyReceiver, filter);
        }

        public static void updateProxyNotification(final Context context, final String firmware) {
            final Context appContext = context.getApplicationContext();
            final NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // Stored for stopProxyServer, which can cancel the notification only after this has
            // been set.
            notificationManager = manager;

            // called from a worker thread after the caller posted the cancel of the old notification
            // to the UI thread: notify there too, so the new notification comes after that cancel
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Channels exist from API 26; creating one whose id already exists only
                    // updates its name, so doing this on every update is harmless.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                                context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_LOW));
                    }

                    // FLAG_UPDATE_CURRENT reuses the one PendingIntent for request code 0 and this
                    // action; FLAG_IMMUTABLE is available from API 23 and is needed on newer
                    // targets.
                    int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        flags |= PendingIntent.FLAG_IMMUTABLE;
                    // setPackage limits the broadcast to this app, so the receiver registered
                    // above gets it.
                    Intent stopIntent = new Intent(ACTION_STOP_PROXY).setPackage(appContext.getPackageName());
                    PendingIntent stopPendingIntent = PendingIntent.getBroadcast(appContext, 0, stopIntent, flags);

                    // Ongoing, so the user cannot swipe it away while the proxy runs; the action
                    // with icon 0 is the way to stop it, and firmware fills the format argument of
                    // the text.
                    Notification notification = new NotificationCompat.Builder(appContext, CHANNEL_ID)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle(context.getString(R.string.proxy_notification_title))
                            .setContentText(context.getString(R.string.proxy_notification_text, firmware))
                            .setOngoing(true)
                            .addAction(0, context.getString(R.string.proxy_notification_stop), stopPendingIntent)
                            .build();
                    manager.notify(proxyNotificationId, notification);
                }
            });
        }
    }
}
