/*
 * Static lookups of device details: fields of android.os.Build, lines read from /proc/cpuinfo and
 * /proc/version, and system properties read through Utils. The methods share no state and can be
 * called in any order. The file readers return null when a file is absent or a read fails.
 * getTrebleSupport and getEmuiVersion fall back to the fixed strings "false" and "Unknown" instead
 * of returning null.
 */
package com.zenveza.gmanrainy.huaweifirmwarefinder;

import android.os.Build;
import android.util.Log;

import com.zenveza.gmanrainy.huaweifirmwarefinder.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PhoneInfo {
    public static String getBuild() {
        return Build.DISPLAY;
    }

    public static String getBoard() {
        return Build.BOARD;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getSerial() {
        return Build.SERIAL;
    }

    public static String getCpuAbi() {
        return Build.CPU_ABI;
    }

    /**
     * Returns every line of /proc/cpuinfo in order, or null when the file is missing. An
     * IOException also returns null rather than the lines read so far.
     */
    public static List<String> getCpuInfo() {
        File file = new File("/proc/cpuinfo");

        List<String> arr = null;
        if (file.exists()) {
            try {
                BufferedReader br = new BufferedReader(new FileReader(file));
                String line;
                arr = new ArrayList<>();
                while ((line = br.readLine()) != null) {
                    arr.add(line);
                }
                br.close();
            } catch (IOException ex) {
                Log.e("getCpuInfo", ex.getMessage());
                return null;
            }
            return arr;
        }
        return null;
    }

    /**
     * Reads only the first line of /proc/version. Returns null if the file is missing, empty or
     * unreadable.
     */
    public static String getLinuxVersionInfo() {
        String version = null;
        File file = new File("/proc/version");
        if (file.exists()) {
            try {
                BufferedReader br = new BufferedReader(new FileReader(file));
                version = br.readLine();
                br.close();
            } catch (IOException ex) {
                Log.e("getLinuxVersionInfo", ex.getMessage());
                return null;
            }
            return version;
        }
        return null;
    }

    /**
     * Builds a vendor/country string. On Android 7 and later it runs getprop for ro.hw.vendor and
     * ro.hw.country and joins them as vendor/country. If either result is null it uses
     * ro.hw.custPath with "/cust/" removed. Earlier versions read the first line of
     * /data/custom.bin. Returns null when no source yields a value.
     */
    public static String getVendorCountry() {
        Utils utils = new Utils();
        String line = null;

        //TO SUPPORT ANDROID >= 7
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String vendor_country;
            String vendor_id;

            vendor_country = utils.executer("getprop ro.hw.country");
            vendor_id = utils.executer("getprop ro.hw.vendor");

            if (vendor_country != null && vendor_id != null) {
                vendor_country = vendor_id + File.separator + vendor_country;
                // Removes control characters such as newlines from the joined text, so "v\n/c\n"
                // becomes "v/c".
                line = vendor_country.replaceAll("\\p{Cntrl}", "");
            } else {
                String custPath = utils.executer("getprop ro.hw.custPath");
                if (custPath != null && custPath.length() > 0) {
                    line = custPath.replace("/cust/", "");
                    line = line.replaceAll("\\p{Cntrl}", "");
                }
            }
        } else {
            File file = new File("/data/custom.bin");
            if (file.exists()) {
                try {
                    BufferedReader br = new BufferedReader(new FileReader(file));
                    line = br.readLine();
                    br.close();
                } catch (IOException ex) {
                    Log.e("getVendorCountry", ex.getMessage());
                    return null;
                }
            }
        }

        return line;
    }

    public static String getTrebleSupport() {
        try {
            // An empty value or any exception leads to "false", so callers always get a non-null
            // string.
            String trebleSupport = Utils.getPropValue("ro.treble.enabled");
            if (trebleSupport != null && trebleSupport.length() > 0) {
                return trebleSupport;
            }
        } catch (Exception e) {
        }
        return "false";
    }

    public static String getEmuiVersion() {
        String emui_version = "Unknown";
        String prop = Utils.getPropValue("ro.build.version.emui");
        // Only null falls back to "Unknown"; an empty property value is returned as it is.
        if (prop != null) {
            emui_version = prop;
        }
        return emui_version;
    }

}
