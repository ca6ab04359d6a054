/*
 * Manages an optional companion app named by its package. It checks whether the app is installed
 * and at what version, compares that with a version listed on a server, launches the app with a
 * text extra, or queues a download of its APK. The constructor fetches the server's addon list
 * once and keeps the first line mentioning the package in addon_info. The server getters split
 * that line on commas, taking field 0 as the name, field 1 as the package and field 2 as the
 * version.
 */
package com.zenveza.gmanrainy.huaweifirmwarefinder;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.zenveza.gmanrainy.huaweifirmwarefinder.utils.NetworkHelper;
import com.zenveza.gmanrainy.huaweifirmwarefinder.utils.PermissionHelper;

public class ProxyAddon {
    private static final String DOWNLOAD_ADDON_URL = "http://firmware-host.example/projects/hwff/android_addons/";
    private static final String TAG = "FFAddons";
    private static final String APK_NAME = "app-release.apk";
    private static final String ADDON_LIST="addons_list";
    private DownloadManager downloadManager;
    private long downloadReference;
    /**
     * Null when the request failed or no line mentions the package; every server getter then
     * returns null.
     */
    private String addon_info=null;

    Context context = null;
    private String addon_package = null;

    public ProxyAddon(Context context, String addon_package) {
        this.context = context;
        this.addon_package = addon_package;
        this.addon_info=getAddonInfoFromServer();
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed; the catch
     * turns that into false.
     */
    public boolean checkAddonExist() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(addon_package, 0);
            if (info != null)
                return true;
        } catch (Exception x) {
            return false;
        }
        return false;
    }

    public String getAddonVersionName() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(addon_package, 0);
            return info.versionName;
        } catch (Exception x) {
            return null;
        }
    }

    /**
     * Matches by substring: the first line containing the package name anywhere is returned, not
     * only a line whose second field equals it.
     */
    public String getAddonInfoFromServer() {
        try {
            String response = NetworkHelper.getContentFromUrl(DOWNLOAD_ADDON_URL + ADDON_LIST);

            if (response == null) {
                return null;
            }

            String[] lines = response.split("\n");
            for (String line : lines) {
                if (line.contains(addon_package)) {
                    return line;
                }
            }
            return null;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return null;
    }

    public String getAddonVersionNameFromServer() {
        // A line "Name,pkg,1.2" gives "1.2"; a line with fewer than three fields throws
        // ArrayIndexOutOfBoundsException.
        return addon_info == null ? null : addon_info.split(",")[2];
    }

    public String getAddonNameFromServer() {
        return addon_info == null ? null : addon_info.split(",")[0];
    }

    public boolean checkUpdateExist() {
        // Reports an update whenever the server version string differs from the installed one.
        // That includes an addon that is not installed, whose installed version is null.
        if (addon_info == null || getAddonVersionNameFromServer().equals(getAddonVersionName())) {
            return false;
        } else
            return true;
    }

    public String getAddonPackageFormServer() {
        return addon_info == null ? null : addon_info.split(",")[1];
    }

    public boolean openApp(Activity activity, String addon_text) {
        PackageManager manager = activity.getPackageManager();
        try {
            // Null when the package is not installed or has no launchable activity.
            Intent i = manager.getLaunchIntentForPackage(addon_package);
            if (i == null) {
                return false;
            }
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            // Passes the caller's text to the addon as EXTRA_TEXT.
            i.putExtra(Intent.EXTRA_TEXT, addon_text);
            activity.startActivity(i);
            return true;
        } catch (Exception e) {
            Log.e("openApp", e.getMessage());
            return false;
        }
    }

    /**
     * Requests permissions, then enqueues a download of <base URL><package>/app-release.apk into
     * the public Downloads folder under that file name. context must be an Activity because of the
     * cast. The id returned by enqueue is kept in downloadReference.
     */
    public void downloadAddon() {
        PermissionHelper.requestPermissions((Activity) context);

        Uri uri = Uri.parse(DOWNLOAD_ADDON_URL + addon_package + "/" + APK_NAME);
        DownloadManager.Request request = new DownloadManager.Request(uri);

        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, APK_NAME);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The title comes from field 0 of the server line, or null when addon_info is null.
        request.setTitle(getAddonNameFromServer());

        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        downloadReference = downloadManager.enqueue(request);

    }


}
