package com.zenveza.gmanrainy.huaweifirmwarefinder;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.zenveza.gmanrainy.huaweifirmwarefinder.utils.NetworkHelper;
import com.zenveza.gmanrainy.huaweifirmwarefinder.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The older screens' helpers. Everything Utils already has is inherited; this holds only the
 * rest. All members are static, so both utils.x(...) and FFUtils.x(...) work.
 */
public class FFUtils extends Utils {
    private static final String URI_STRING_NAME = "uriSring";
    private static final String FILELIST_NAME = "filelist.xml";
    private static final String FIRMWARE_RATING_LINK = "http://firmware-host.example/oth/HWFF/info/getFirmwareRating.php?link_changelog=";

    public static void viewToast(final Context context, final String text) {
        // Posted to the main looper, so services and worker threads may call it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void viewToast(final Context context, final String text, final int ms) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                final Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
                toast.show();
                // A toast knows only two lengths, so this one is cancelled after ms.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        toast.cancel();
                    }
                }, ms);
            }
        });
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("", text));
    }

    public static void universalSetText(final TextView textView, final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                textView.setText(text);
            }
        });
    }

    public static boolean createDirIfNotExists(String path, String name) {
        File dir = new File(path, name);
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e("createDirIfNotExists", "cannot create " + dir.getAbsolutePath());
            return false;
        }
        return true;
    }

    /**
     * The zip's name without ".zip": the folder UPDATE.APP is unpacked into.
     */
    public static String getUpdateFolderName(String link) {
        return getUpdateFilename(link).replace(".zip", "");
    }

    /**
     * The digest of the whole file as lowercase hex.
     */
    public static String getFileChecksum(MessageDigest digest, File file) throws IOException {
        FileInputStream fis = new FileInputStream(file);
        byte[] buffer = new byte[4096];
        int count;
        while ((count = fis.read(buffer)) != -1) {
            digest.update(buffer, 0, count);
        }
        fis.close();

        StringBuilder sb = new StringBuilder();
        for (byte b : digest.digest()) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * The file list lies beside the file; each entry names a file by subpath and package and
     * gives its md5. True when the entry of link has md5 (case ignored).
     */
    public static boolean compareMD5(String link, String md5) {
        String folder = link.substring(0, link.lastIndexOf("/") + 1);
        String fileList = NetworkHelper.getContentFromUrl(folder + FILELIST_NAME);
        if (fileList == null) {
            return false;
        }
        try {
            XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
            xpp.setInput(new StringReader(fileList));
            while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (xpp.getEventType() == XmlPullParser.START_TAG && xpp.getAttributeValue(null, "md5") != null) {
                    String subpath = xpp.getAttributeValue(null, "subpath");
                    String file = xpp.getAttributeValue(null, "package");
                    if (subpath != null && !subpath.equals("")) {
                        file = subpath + "/" + file;
                    }
                    if ((folder + file).equals(link)) {
                        return md5.equalsIgnoreCase(xpp.getAttributeValue(null, "md5"));
                    }
                }
                xpp.next();
            }
        } catch (Exception e) {
            Log.e("compareMD5", e.getMessage());
        }
        return false;
    }

    /**
     * "2017-05-12" (a time after it is ignored) becomes "12.05.2017"; other text is returned as
     * it is.
     */
    public static String changeDateFormat(String date) {
        try {
            Date parsed = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date);
            return new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(parsed);
        } catch (Exception e) {
            Log.e("changeDateFormat", e.getMessage());
            return date;
        }
    }

    /**
     * The server's answer for the firmware of a changelog link: "name|type|link|size|lastmod",
     * or null without an answer.
     */
    public static String getFirmwareInfo(Context context, String url, String link) {
        String info = NetworkHelper.getContentFromUrl(url + link);
        return info == null ? null : info.trim();
    }

    /**
     * The sum of the votes the server holds for the firmware; 0 without an answer.
     */
    public static int getFirmwareRating(String changelogLink) {
        String rating = NetworkHelper.getContentFromUrl(FIRMWARE_RATING_LINK + changelogLink);
        return rating == null ? 0 : Integer.parseInt(rating.trim());
    }

    public static String replaceUpdateToChangelog(String link) {
        return link.substring(0, link.lastIndexOf("/") + 1) + "changelog.xml";
    }

    public static void prefDeleteSettings(Context context, String key) {
        context.getSharedPreferences(SettingsEnum.APP_PREFERENCES, Context.MODE_PRIVATE).edit().remove(key).apply();
    }

    /**
     * Like prefRead, a missing key reads as "false".
     */
    public static String prefReadVote(Context context, String key) {
        return context.getSharedPreferences(SettingsEnum.APP_VOTE, Context.MODE_PRIVATE).getString(key, "false");
    }

    public static void prefWriteVote(Context context, String key, String value) {
        context.getSharedPreferences(SettingsEnum.APP_VOTE, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    /**
     * The SD card tree Uri SettingsActivity saved, or null when none was saved.
     */
    public static String readUriStringToFilesDir(Context context) {
        try {
            Scanner scanner = new Scanner(new File(context.getFilesDir(), URI_STRING_NAME), "UTF-8").useDelimiter("\\A");
            String uri = scanner.hasNext() ? scanner.next() : "";
            scanner.close();
            return uri;
        } catch (Exception e) {
            Log.e("readUriStringToFilesDir", e.getMessage());
            return null;
        }
    }

    public static void writeUriStringToFilesDir(Context context, String uri) {
        try {
            FileOutputStream fos = new FileOutputStream(new File(context.getFilesDir(), URI_STRING_NAME));
            fos.write(uri.getBytes("UTF-8"));
            fos.close();
        } catch (Exception e) {
            Log.e("writeUriStringToFilesDir", e.getMessage());
        }
    }
}
