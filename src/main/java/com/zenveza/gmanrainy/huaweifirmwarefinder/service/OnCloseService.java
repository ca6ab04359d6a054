/*
 * A started, never-bound service whose only job is to shut the app's proxy down and stop itself
 * once the user swipes the app's task away.
 */
package com.zenveza.gmanrainy.huaweifirmwarefinder.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zenveza.gmanrainy.huaweifirmwarefinder.proxyserver.ProxyHolder;

public class OnCloseService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not recreate the service after killing it. It
        // waits for a new start instead.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // the app's task is gone: stop the in-app proxy and its notification
        ProxyHolder.stopProxyServer();
        stopSelf();
    }
}
