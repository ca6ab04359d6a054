/*
 * Requests whichever external-storage read and write permissions are still missing. The list is
 * built lazily by init and filtered through checkPermission. The remaining permissions are then
 * requested together, on the UI thread, with request code 1.
 */
package com.zenveza.gmanrainy.huaweifirmwarefinder.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {
    private static final int PERMISSION_REQUEST_CODE = 1;
    /**
     * Null until init runs, and requestPermissions builds it on first use. Calling init again
     * replaces it with a fresh list holding the same two entries.
     */
    private static List<String> storagePermissions = null;

    public static void init() {
        storagePermissions = new ArrayList<>();
        storagePermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        storagePermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Asks for the storage permissions not granted yet.
     */
    public static void requestPermissions(Activity activity) {
        if (storagePermissions == null)
            init();

        List<String> notGranted = new ArrayList<>();
        for (String permission : storagePermissions) {
            if (!checkPermission(activity, permission))
                notGranted.add(permission);
        }
        // Nothing is requested when every permission is already granted, so no permission result
        // arrives in that case.
        if (!notGranted.isEmpty())
            requestPermissions(activity, notGranted.toArray(new String[0]));
    }

    /**
     * Callers may be on a worker thread: the request is made on the activity's UI thread.
     */
    public static void requestPermissions(final Activity activity, final String[] permissions) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActivityCompat.requestPermissions(activity, permissions, PERMISSION_REQUEST_CODE);
            }
        });
    }

    public static boolean checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
