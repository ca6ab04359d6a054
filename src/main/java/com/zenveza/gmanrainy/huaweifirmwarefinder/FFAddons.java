/*
 * Checks whether an add-on app, named by its package, is installed, compares it with a server-side
 * add-on list, and queues the add-on's APK for download. The constructor reads the remote list
 * once and keeps the last line containing the package name in addon_info. The server getters split
 * that line on commas: field 0 is the name, 1 the package, 2 the version. checkUpdateExist
 * compares field 2 with the installed versionName from PackageManager. downloadAddon builds the
 * APK URL from the package name and hands it to DownloadManager.
 */
package com.zenveza.gmanrainy.huaweifirmwarefinder;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

public class FFAddons {

    /**
     * Cached comma-separated server line for this add-on, or null when the fetch failed or no line
     * matched.
     */
    private String addon_info = null;
    Context context = null;
    private String addon_package = null;
    private static final String TAG = "FFAddons";

    private static final String DOWNLOAD_ADDON_URL = "http://firmware-addons.example/oth/HWFF/android_addons/";
    private static final String APK_NAME = "app-release.apk";
    private DownloadManager downloadManager;
    private long downloadReference;

    FFAddons(Context context, String AddonPackage) {
        this.context = context;
        this.addon_package = AddonPackage;
        // The network read happens once, here, so every server getter works from the same
        // snapshot.
        this.addon_info = getAddonInfoFromServer();
    }

    /**
     * getPackageInfo throws when the package is not installed, and the catch turns that into
     * false.
     */
    public boolean checkAddonExist() {
        boolean addonExist = false;
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    addon_package, 0);
            if (info != null) {
                addonExist = true;
            }
        } catch (Exception e) {
            addonExist = false;
        }
        return addonExist;
    }

    /**
     * Returns null when the add-on is not installed, because lookup failure is caught.
     */
    public String getAddonVersionName() {
        String versionName = null;
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    addon_package, 0);
            versionName = info.versionName;
        } catch (Exception e) {
            versionName = null;
        }
        return versionName;
    }

    /**
     * Matching uses contains, so a line naming the package anywhere counts, and when several lines
     * match the last one wins.
     */
    public String getAddonInfoFromServer() {
        String addon_info = null;
        try {
            final String addonsInfoFile = "http://firmware-addons.example/oth/HWFF/android_addons/addons_list";
            URL url = new URL(addonsInfoFile);
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(url.openStream()));
            String inputLine;
            String line = null;
            try {
                while ((inputLine = in.readLine()) != null) {
                    System.out.println(inputLine);
                    if (inputLine.contains(addon_package)) {
                        line = inputLine;
                    }
                }
            } finally {
                // The finally block closes the reader even when readLine throws.
                in.close();
            }
            addon_info = line;
        } catch (Exception e) {
            // Any failure, such as a bad URL or an I/O error, is logged and yields null.
            Log.e(TAG, e.getMessage());
            addon_info = null;
        }
        return addon_info;
    }

    public String getAddonVersionNameFromServer() {
        // Takes comma field 2, so "Proxy,com.example.p,1.3" gives "1.3".
        return addon_info == null ? null : addon_info.split(",")[2];
    }

    public String getAddonNameFromServer() {
        return addon_info == null ? null : addon_info.split(",")[0];
    }

    public boolean checkUpdateExist() {
        boolean status = true;
        // If the add-on is not installed, the local version is null, equals returns false, and
        // status stays true.
        if (addon_info == null || getAddonVersionNameFromServer().equals(getAddonVersionName())) {
            status = false;
        }
        return status;
    }

    public String getAddonPackageFormServer() {
        return addon_info == null ? null : addon_info.split(",")[1];
    }

    public void downloadAddon() {
        // The URL is the base folder, then the package name, "/" and the fixed APK file name.
        Uri uri = Uri.parse(DOWNLOAD_ADDON_URL +
                addon_package +
                "/" +
                APK_NAME);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        // Every add-on is saved under the same file name in the public Downloads folder.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, APK_NAME);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setTitle(getAddonNameFromServer());

        downloadManager = (DownloadManager)context.getSystemService(context.DOWNLOAD_SERVICE);
        // enqueue returns the id that DownloadManager uses to query or cancel this download.
        downloadReference = downloadManager.enqueue(request);

    }
}
