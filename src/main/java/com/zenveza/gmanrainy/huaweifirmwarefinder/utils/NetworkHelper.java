/*
 * Blocking HTTP and connectivity checks. Each network method opens its own HttpURLConnection, logs
 * any exception and turns it into null or false, and disconnects in finally. They must run off the
 * main thread, where Android rejects network access.
 */
package com.zenveza.gmanrainy.huaweifirmwarefinder.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class NetworkHelper {

    /**
     * The body as UTF-8 text, "" for an empty body, or null on any failure or a status other
     * than 200.
     */
    public static String getContentFromUrl(String link) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(link).openConnection();
            // A non-200 status returns before the body is read, and finally still disconnects.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;

            // The \A delimiter (start of input) makes next() return the whole stream as one token.
            Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
            // hasNext() is false for an empty body, which is why the result is "" rather than
            // null.
            return scanner.hasNext() ? scanner.next() : "";
        } catch (Exception e) {
            Log.e("getContentFromUrl", e.toString());
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * True when the link answers with status 200.
     */
    public static boolean checkUrlConnection(String link) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(link).openConnection();
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            Log.e("checkUrlConnection", e.toString());
            return false;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo() is null when no network is active, so that case gives false.
        return networkInfo != null && networkInfo.isConnected();
    }
}
