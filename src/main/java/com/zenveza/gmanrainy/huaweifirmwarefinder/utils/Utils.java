/*
 * Static helpers used across the app: UI feedback (snackbars, toasts, dialogs, expand and collapse
 * animations), device identification, blocking network fetches, Base64 and RSA encoding of
 * identifiers, size formatting and one shared preferences store. Most methods catch their own
 * exceptions and report failure through a return value instead: null, an empty string or list,
 * false or -1. getModel chains getListFromLink into getDeviceModel, matching a downloaded model
 * list against Build.DISPLAY. detectDeviceModel builds a model code from system properties read by
 * getPropValue. The prefWrite and prefRead overloads all share the "FFSettings" file, so a key
 * written as one type must be read back with the matching reader.
 */
package com.zenveza.gmanrainy.huaweifirmwarefinder.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every method except get_update_subpath is static, so callers use the class without an instance.
 */
public class Utils extends AppCompatActivity {
    /**
     * Posting to the view's message queue puts the snackbar on the UI thread, so worker threads
     * can call this. A failure to show it is logged, not thrown.
     */
    public static void snackbarView(View v, final String msg) {
        v.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Snackbar.make(v, msg, Snackbar.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Log.e("snackbarView()", e.getMessage());
                }
            }
        });
    }

    /**
     * runOnUiThread runs the toast at once when already on the UI thread and queues it otherwise.
     */
    public static void toastView(final Activity ctx, final String msg) {
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Log.e("toastView()", e.getMessage());
                }
            }
        });
    }

    /**
     * Returns null only when the reflective lookup or call throws. Otherwise it returns whatever
     * SystemProperties.get gives for the key.
     */
    public static String getPropValue(String key) {
        try {
            // SystemProperties is a hidden API, so it is reached through reflection
            Class<?> systemClass = Class.forName("android.os.SystemProperties");
            Method getProperty = systemClass.getMethod("get", String.class);
            return (String) getProperty.invoke(null, key);
        } catch (Exception e) {
            Log.e("getPropValue", e.getMessage());
            return null;
        }
    }

    /**
     * Flag 0 asks for no extra package details, only the basic info that holds versionName. A
     * package that isn't installed is logged and gives null.
     */
    public static String getPackageVersion(Context ctx, String name) {
        try {
            return ctx.getPackageManager().getPackageInfo(name, 0).versionName;
        } catch (Exception e) {
            Log.e("package_version()", e.getMessage());
            return null;
        }
    }

    /**
     * This build display string is what getModel and getModelFromServer match or send.
     */
    public static String getFullDeviceModel() {
        return Build.DISPLAY;
    }

    /**
     * The first list entry whose trimmed, uppercased form occurs in fullModel wins, so list order
     * matters. Only the entry is uppercased, not fullModel. Example: entries ["vtr-l09 \r"] and
     * fullModel "VTR-L09C432" give "VTR-L09". No match, or a null argument, gives "".
     */
    public static String getDeviceModel(List<String> fullList, String fullModel) {
        if (fullList != null && fullModel != null) {
            for (String s : fullList) {
                if (fullModel.contains(s.trim().toUpperCase())) {
                    return s.trim().toUpperCase();
                }
            }
            return "";
        } else {
            return "";
        }
    }

    public static List<String> getListFromLink(String link) {
        List<String> list = new ArrayList<>();
        HttpURLConnection urlConnection = null;

        try {
            urlConnection = (HttpURLConnection) new URL(link).openConnection();
            BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());

            try {
                // The "\A" delimiter makes the whole stream a single token. No charset is given,
                // so the platform default decodes it. An empty body reads as "".
                Scanner s = new Scanner(in).useDelimiter("\\A");
                String str = s.hasNext() ? s.next() : "";

                for (String item : str.split("\n")) {
                    // Blank lines (a lone "\r" too) and separator lines containing "---" are skipped.
                    // Any "\r" stays on the item, which getDeviceModel trims.
                    if (!item.trim().isEmpty() && !item.contains("---")) {
                        list.add(item);
                    }
                }
            } catch (Exception readError) {
                // After a failure here or below, the error is logged and the list is returned as
                // far as it was built.
                Log.e("get_models_list()", readError.getMessage());
            }
        } catch (Exception connectError) {
            Log.e("get_models_list()", connectError.getMessage());
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }

        }

        return list;
    }

    /**
     * All three properties must be present. Example: model "VTR-L09", CustCVersion "C432" and
     * display id "VTR-L09C432B160" give "VTR-L09C432". If either value is missing from the display
     * id, the result is null.
     */
    public static String detectDeviceModel() {
        String model = getPropValue("ro.product.model");
        String modelCode = getPropValue("ro.product.CustCVersion");
        String version = getPropValue("ro.build.display.id");
        return model != null && modelCode != null && version != null?(!version.contains(modelCode) || !version.contains(model)?null:model + modelCode):null;
    }

    public static String getModelFromServer() {
        // Spaces become "+", the form encoding of a space in a query. No other character is
        // escaped.
        return NetworkHelper.getContentFromUrl("http://ff-server.example/projects/hwff/info/ff_get_model.php?model=" + getFullDeviceModel().replace(" ", "+"));
    }

    public static String getModel() {
        // An empty string here means the list download failed or no entry matched Build.DISPLAY.
        return getDeviceModel(getListFromLink("http://ff-server.example/projects/hwff/models.list"), getFullDeviceModel());
    }

    public static String getSerialInRsa() {
        try {
            // The serial is turned into UTF-8 bytes and passed to RSACryptUtils.rsaEncrypt, and
            // the result is Base64-encoded.
            byte[] data = new RSACryptUtils().rsaEncrypt(Build.SERIAL.getBytes(Charset.forName("UTF-8")));
            // Base64.DEFAULT output contains line breaks and ends with one. Any failure returns
            // null.
            return new String(Base64.encode(data, Base64.DEFAULT));
        } catch (Exception ex) {
            return null;
        }
    }

    public static String getSerialInBase64() {
        try {
            // Unlike getSerialInRsa, the serial is only Base64-encoded and not encrypted. The
            // output has the same line-broken DEFAULT form.
            byte[] data = Build.SERIAL.getBytes(Charset.forName("UTF-8"));
            return new String(Base64.encode(data, Base64.DEFAULT));
        } catch (Exception ex) {
            return null;
        }
    }

    public static String getStringInBase64(String text) {
        try {
            // A null text throws inside the try, so it gives null.
            byte[] data = text.getBytes(Charset.forName("UTF-8"));
            return new String(Base64.encode(data, Base64.DEFAULT));
        } catch (Exception ex) {
            return null;
        }
    }

    public static String getStringInBase64(byte[] bytes) {
        try {
            return new String(Base64.encode(bytes, Base64.DEFAULT));
        } catch (Exception ex) {
            return null;
        }
    }

    public static String getSerialInRsa(String text) {
        try {
            // The same encrypt-then-Base64 steps as the no-argument overload, but applied to the
            // given text and not to Build.SERIAL.
            byte[] data = new RSACryptUtils().rsaEncrypt(text.getBytes(Charset.forName("UTF-8")));
            return new String(Base64.encode(data, Base64.DEFAULT));
        } catch (Exception ex) {
            return null;
        }
    }

    public static String executer(String command) {
        StringBuffer output = new StringBuffer();

        try {
            // exec(String) splits the command on whitespace and runs it without a shell. Pipes,
            // redirection and quoting are therefore not interpreted.
            Process process = Runtime.getRuntime().exec(command);
            // stdout is read to its end before the process is waited for, so a full pipe can't
            // stall it. Only stdout is collected; stderr is ignored.
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line;
            while ((line = reader.readLine()) != null) {
                // Each line gets "\n" appended. On an exception, the output read so far (possibly
                // empty) is returned.
                output.append(line + "\n");
            }
            process.waitFor();
            process.destroy(); // closes the process's streams
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return output.toString();
    }

    public static void alertSomethingWrong(Context context) {
        // The OK listener is empty because AlertDialog buttons dismiss the dialog on their own.
        // The context must be able to host a window, such as an Activity.
        new AlertDialog.Builder(context)
                .setTitle("Something went wrong!").setMessage("Sorry, try later... ( ͡° ͜ʖ ͡°)").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }

    public static void viewAlert(Context context, String title, String message) {
        // Same dialog as alertSomethingWrong, but with the caller's title and message.
        new AlertDialog.Builder(context)
                .setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }

    public static String convertToMegabytes(long bytes) {
        // Divides by 1024 three times, giving binary gigabytes. Example: 1610612736 bytes becomes
        // 1.5, formatted "1.500", which yields "1.500GB".
        float mem = bytes / 1024.0F / 1024.0F / 1024.0F;
        // The default locale's decimal separator is used, either "." or ",". substring(2) below
        // skips it either way.
        String s = String.format("%.3f", mem);
        // sizes below 1 GB are shown as MB, using the fractional digits
        char dec = s.toCharArray()[0];
        // When the value is below 1, the integer digit and separator are dropped and the three
        // fractional digits are shown as MB. For example, 0.500 becomes "500MB" and 0.050 becomes
        // "50MB".
        if(dec == '0') {
            // Rounding can push a value into the GB branch: 1073741823 bytes is 0.99999…, which
            // formats as "1.000" and gives "1.000GB".
            s = s.substring(2, s.length()) + "MB";
            char mb = s.toCharArray()[0];
            if(mb == '0') {
                s = s.substring(1, s.length());
            }
        } else {
            s = s + "GB";
        }

        return s;
    }

    public static boolean isAppAvailable(Context ctx, String package_name) {
        PackageManager pm = ctx.getPackageManager();

        try {
            // Only whether getPackageInfo throws NameNotFoundException decides the answer. The
            // fetched info is discarded.
            pm.getPackageInfo(package_name, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException ex) {
            return false;
        }
    }

    public static void prefWrite(Context context, String key, boolean value) {
        // "FFSettings" is the one preferences file shared by all prefWrite and prefRead overloads.
        SharedPreferences.Editor editor = context.getSharedPreferences("FFSettings", Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so an immediate prefRead already sees the value.
        editor.apply();
    }

    public static void prefWrite(Context context, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("FFSettings", Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void prefWrite(Context context, String key, long value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("FFSettings", Context.MODE_PRIVATE).edit();
        // The long is stored as a string, so 1500 is read back as "1500" through prefRead.
        // prefReadBoolean on this key hits a ClassCastException and returns false.
        editor.putString(key, value + "");
        editor.apply();
    }

    public static String getIMEI(Activity activity) {
        TelephonyManager telephonyManager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
        // getDeviceId needs the READ_PHONE_STATE permission and throws SecurityException without
        // it. This method doesn't catch that.
        return telephonyManager.getDeviceId();
    }

    public static String getDeviceUniqueID(Context context) {
        // ANDROID_ID is a hex string kept by Settings.Secure. This method reads it with no caching
        // or fallback.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }


    public static String listToString(List<String> stringList, String delimeter) {
        // Covers the whole list. Example: ["a","b"] with "," gives "a,b". A null list throws on
        // size().
        return listToString(stringList, delimeter, 0, stringList.size());
    }

    public static String listToString(List<String> stringList, String delimeter, int start, int end) {
        StringBuilder builder = new StringBuilder();

        // start is inclusive and end exclusive. Indices outside the list throw
        // IndexOutOfBoundsException.
        for(int i = start; i < end; ++i) {
            builder.append(stringList.get(i) + delimeter);
        }

        // This drops only the last character, which assumes a one-character delimiter. An empty
        // range (end equal to start) gives "".
        if (builder.length() > 0)
            builder.deleteCharAt(builder.length() - 1);
        return builder.toString();
    }

    public static String prefRead(Context context, String key) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("FFSettings", Context.MODE_PRIVATE);
            // An unset key reads as the string "false", not null. A key stored with the boolean
            // prefWrite throws ClassCastException, which gives null.
            return prefs.getString(key, "false");
        } catch (Exception ex) {
            return null;
        }
    }

    public static String prefRead(Context context, String key, String defValue) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("FFSettings", Context.MODE_PRIVATE);
            // Same as the two-argument form, but the caller supplies the default for an unset key.
            return prefs.getString(key, defValue);
        } catch (Exception ex) {
            return null;
        }
    }

    public static boolean prefReadBoolean(Context context, String key, boolean defValue) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("FFSettings", Context.MODE_PRIVATE);
            // A key stored as a string, including the long overload's values, throws
            // ClassCastException and gives false whatever defValue is.
            return prefs.getBoolean(key, defValue);
        } catch (Exception ex) {
            return false;
        }
    }

    public static String downloadStringFromUrl(String url) {
        try (Scanner scanner = new Scanner((new URL(url)).openStream(), "UTF-8")) {
            // An empty body makes next() throw NoSuchElementException, which the IOException catch
            // does not cover. A malformed URL is an IOException and gives null.
            return scanner.useDelimiter("\\A").next();

        } catch (IOException e) {
            Log.e("download_string", e.getMessage());
        }

        return null;
    }

    public static String getText(String url) {
        Log.i("getText", url);

        try {
            URL website = new URL(url);
            URLConnection connection = website.openConnection();
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(
                            connection.getInputStream()));

            StringBuilder response = new StringBuilder();
            String inputLine;

            try {
                // readLine strips line terminators and none are appended, so a body of "a\nb"
                // comes back as "ab".
                while ((inputLine = in.readLine()) != null)
                    response.append(inputLine);
            } finally {
                in.close();
            }

            return response.toString();
        } catch (Exception e) {
            Log.e("getText", e.getMessage());
            return null;
        }
    }

    public static String removeFirstChar(String str) {
        // "abc" gives "bc". An empty string throws StringIndexOutOfBoundsException.
        return str.substring(1);
    }

    public static String get_update_folder_name(String url) {
        Log.i("get_update_folder_name", url);

        try {
            for (String s : url.split("/")) {
                if (s.length() > 0 && Character.toString(s.charAt(0)).equals("v")) {
                    return s.replace("v", "");
                }
            }
        } catch (Exception err) {
            Log.e("getUpdateFolderName", err.toString());
        }

        return null;
    }

    public static String getUpdateFilename(String url) {
        String[] tmp = url.split("/");
        // "…/full/update.zip" gives "update.zip". split drops trailing empty strings, so "…/full/"
        // gives "full".
        return tmp[tmp.length - 1];
    }

    public String get_update_subpath(String url) {
        String[] tmp = url.split("/");
        // The segment before the last: "…/full/update.zip" gives "full". A URL with no "/" throws
        // ArrayIndexOutOfBoundsException.
        return tmp[tmp.length - 2];
    }

    public static long getFileSize(String link) {
        HttpURLConnection con = null;
        try {
            URL url = new URL(link);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("HEAD");
            // getInputStream sends the request. An error status such as 404 throws an IOException,
            // which ends in -1.
            con.getInputStream();
            // A HEAD request fetches only headers. The result is -1 on I/O failure and also when
            // the length is unknown (or, before Android 7.0, above Integer.MAX_VALUE).
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? con.getContentLengthLong() : con.getContentLength();
        } catch (IOException ex) {
            return -1L;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    public static String getExternalPath() {
        // Primary shared storage, as a path string.
        return Environment.getExternalStorageDirectory().toString();
    }

    public static boolean deleteFiles(String filelist) {
        File f = new File(filelist);
        if (f.exists()) {
            // Passing an argument array keeps a path with spaces as one argument to rm.
            String[] command = {"rm", "-r", filelist};
            Runtime runtime = Runtime.getRuntime();
            try {
                // exec returns without waiting, so true means rm was started, not that the
                // deletion finished. A path that doesn't exist gives false.
                runtime.exec(command);
                return true;
            } catch (IOException e) {
                return false;
            }
        } else {
            return false;
        }


    }

    public static void expand(final View v) {
        v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int targetHeight = v.getMeasuredHeight();
        // The height is set to 1 before the view is made visible, so the animation starts almost
        // collapsed, not at full size.
        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the final frame the height becomes WRAP_CONTENT, so the view can resize
                // afterwards instead of staying at targetHeight.
                v.getLayoutParams().height = interpolatedTime == 1.0F ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (targetHeight * interpolatedTime);
                v.requestLayout();
            }

            public boolean willChangeBounds() {
                return true;
            }
        };
        // The duration is one millisecond per dp of height: 300 px at density 2 animates for 150
        // ms.
        a.setDuration((int) (targetHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

    public static void collapse(final View v) {
        // The height comes from the last measurement, so the view must already have been laid out.
        // An unmeasured view gives 0 and a zero-length animation.
        final int initialHeight = v.getMeasuredHeight();
        Animation a = new Animation() {
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1.0F) {
                    v.setVisibility(View.GONE);
                } else {
                    // The height shrinks linearly. Once it is GONE, the layout height stays at the
                    // last value set here.
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }

            }

            public boolean willChangeBounds() {
                return true;
            }
        };
        // The duration follows the same one-millisecond-per-dp rule as expand.
        a.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

    public static int dpToPx(Context context, int dp) {
        Resources r = context.getResources();
        DisplayMetrics metrics = r.getDisplayMetrics();
        // Density is metrics.density, the one layouts use for dp. For example, with density 2,
        // 10 dp is 20 px.
        float density = metrics.density;
        // Rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, which becomes 5.
        return Math.round(dp * density);
    }

    public static int pxToDp(Context context, int px) {
        Resources r = context.getResources();
        DisplayMetrics metrics = r.getDisplayMetrics();
        float density = metrics.density;
        // 5 px at density 2 is 2.5, which rounds to 3.
        return Math.round(px / density);
    }

    public static String replaceChars(String myString) {
        // An optional minus sign followed by digits. A hyphen directly before digits is taken as a
        // sign.
        Pattern pattern = Pattern.compile("-?\\d+");
        Matcher matcher = pattern.matcher(myString);
        String newString = "";

        // Each match overwrites the previous one, so only the last number survives. "abc12def-34"
        // gives "-34", "v1.2.3" gives "3", and text with no digits gives "".
        while (matcher.find()) {
            newString = matcher.group();
        }

        return newString;
    }

    public static Long getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        // Both factors are longs before multiplying, so large volumes don't overflow: 4096 ×
        // 1000000 is 4096000000 bytes.
        return availableBlocks * blockSize;
    }

    public static void killApp(Activity activity, String app_name) {
        ActivityManager activityManager = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
        // Takes a package name and needs the KILL_BACKGROUND_PROCESSES permission.
        activityManager.killBackgroundProcesses(app_name);
    }

    public static boolean isDonate(Context ctx) {
        // Any package name containing "donate" anywhere counts.
        return ctx.getPackageName().contains("donate");
    }

    public static void openPageInBrowser(Context context, String url) {
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, which
        // isn't set here. If no app handles the URL, ActivityNotFoundException is thrown.
        context.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)));
    }
}
