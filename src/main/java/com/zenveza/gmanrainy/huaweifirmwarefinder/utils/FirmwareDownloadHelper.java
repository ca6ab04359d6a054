/*
 * Downloads a firmware's links one by one on a background thread into a per-version folder on
 * external storage. Overall progress is posted to a ProgressBar through a Handler on the main
 * looper. addDownloaderInstance registers the downloader in a static map keyed by versionId and
 * starts its thread. updateDownloaderInstance lets a later screen attach its own bar by looking up
 * the same key. The worker thread writes progress and progressBar, and the posted runnables read
 * both.
 */
package com.zenveza.gmanrainy.huaweifirmwarefinder.utils;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One downloader per firmware (versionId). It downloads the chosen links one after another on its
 * own thread and shows the overall progress (0..100) on the progress bar of the screen that shows
 * this firmware last.
 */
public class FirmwareDownloadHelper {
    /**
     * Keyed by versionId. A second addDownloaderInstance for the same id replaces the entry, while
     * the earlier thread keeps running.
     */
    private static final Map<Integer, FirmwareDownloadHelper> downloaders = new HashMap<>();

    private final Handler handler;
    private final List<String> links;
    private final int versionId;
    private ProgressBar progressBar;
    private int progress = 0;

    private FirmwareDownloadHelper(Context context, List<String> links, int versionId, ProgressBar progressBar) {
        this.handler = new Handler(context.getMainLooper());
        // Copied, so later changes to the caller's list do not affect the loop, the percentage
        // divisor or the name-clash check.
        this.links = new ArrayList<>(links);
        this.versionId = versionId;
        this.progressBar = progressBar;
    }

    public static void addDownloaderInstance(Context context, List<String> links, int versionId, ProgressBar progressBar) {
        final FirmwareDownloadHelper downloader = new FirmwareDownloadHelper(context, links, versionId, progressBar);
        downloaders.put(versionId, downloader);
        new Thread(new Runnable() {
            @Override
            public void run() {
                downloader.download();
            }
        }).start();
    }

    /**
     * Called on the UI thread by a new screen of the same firmware: the running download shows
     * its progress on that screen's bar from now on.
     */
    public static void updateDownloaderInstance(int versionId, ProgressBar progressBar) {
        FirmwareDownloadHelper downloader = downloaders.get(versionId);
        if (downloader != null) {
            downloader.progressBar = progressBar;
            progressBar.setProgress(downloader.progress);
        }
    }

    public static File getDownloadLocation(int versionId) {
        return new File(Environment.getExternalStorageDirectory(), "HWFF/" + versionId);
    }

    private void download() {
        File location = getDownloadLocation(versionId);
        int finished = 0;
        for (int i = 0; i < links.size(); i++) {
            String link = links.get(i);
            HttpURLConnection connection = null;
            try {
                File file = getTargetFile(location, link);
                file.getParentFile().mkdirs();

                connection = (HttpURLConnection) new URL(link).openConnection();
                String contentLength = connection.getHeaderField("Content-Length");
                // This is -1 when the server sends no length. The fileSize > 0 check below then
                // skips progress inside that file, which also avoids dividing by zero.
                long fileSize = contentLength != null ? Long.parseLong(contentLength) : -1;

                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        done += count;
                        // Overall percent is (finished * 100 + this file's percent) / number of
                        // links. For example, with 2 links, the first finished and 50 of 100 bytes
                        // of the second read, the result is (100 + 50) / 2 = 75.
                        if (fileSize > 0)
                            setProgress((int) ((finished * 100 + done * 100 / fileSize) / links.size()));
                    }
                } finally {
                    out.close();
                    in.close();
                }
                finished++;
            } catch (Exception e) {
                Log.e("FirmwareDownloadHelper", e.toString());
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
            // This runs after every link, failed ones included, and sets the bar to the share of
            // links finished so far. For example, with 1 of 3 finished it sets 100 / 3 = 33.
            setProgress(finished * 100 / links.size());
        }
    }

    /**
     * Each file keeps its name. Files of the same name (the main and the region package are both
     * update.zip) go into a folder named after their link's parent segment.
     */
    private File getTargetFile(File location, String link) {
        String name = Utils.getUpdateFilename(link);
        for (String other : links) {
            // The link itself is skipped by equality, so an exact duplicate of the same link is
            // not treated as a clash.
            if (!other.equals(link) && Utils.getUpdateFilename(other).equals(name)) {
                String[] segments = link.split("/");
                // Uses the second-to-last path segment. For example, .../a/update.zip goes to
                // <location>/a/update.zip.
                return new File(new File(location, segments[segments.length - 2]), name);
            }
        }
        return new File(location, name);
    }

    private void setProgress(int newProgress) {
        // Equal values return early, so a percentage is posted once per change rather than once
        // per 8 KB buffer.
        if (newProgress == progress)
            return;
        progress = newProgress;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The runnable reads progress and progressBar only when it runs. It therefore
                // shows the newest value on whichever bar updateDownloaderInstance set last.
                if (progressBar != null)
                    progressBar.setProgress(progress);
            }
        });
    }
}
