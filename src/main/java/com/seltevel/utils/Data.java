/*
 * Holds the SDK's process-wide settings in static fields and reads facts about the app and the
 * device. init must run at process start: it loads the hardware-codec flag from the "TutoAds"
 * preferences. It also sets first_session by checking whether an earlier init already wrote
 * session_started, and then writes that key. The platform name and production id are only held in
 * memory for as long as the process lives. The remaining methods ask the package manager,
 * resources, activity manager or /proc/meminfo on every call and store nothing.
 */
package com.seltevel.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import com.seltevel.utils.DataStructures.AppData;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

/* Stored settings, values set from Unity, and facts about the app and the device */
public class Data {
    private static final String PREFERENCES_NAME = "TutoAds";
    private static final String KEY_SESSION_STARTED = "session_started";

    /**
     * Stays true until init reads a stored value; nothing in this class writes that key.
     */
    public static boolean supports_hardware_codecs = true;

    /**
     * isFirstSession returns this field, so it reports true until init has run.
     */
    private static boolean first_session = true;
    private static String platform_name = null;
    private static String production_id = null;

    public static void init(Context _context) {
        supports_hardware_codecs = getBooleanValue(_context, "supports_hardware_codecs", true);
        // On a fresh install the key is absent, so this reads false and first_session becomes
        // true. Any later init, even one in the same process, reads true and sets it to false.
        first_session = !getBooleanValue(_context, KEY_SESSION_STARTED, false);
        setKeyValue(_context, KEY_SESSION_STARTED, true);
    }

    private static SharedPreferences getPreferences(Context _context) {
        return _context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void setKeyValue(Context _context, String _key, boolean _value) {
        // apply() writes asynchronously, so the in-memory preferences change at once and the file
        // changes later.
        getPreferences(_context).edit().putBoolean(_key, _value).apply();
    }

    public static boolean getBooleanValue(Context _context, String _key, boolean _default_value) {
        return getPreferences(_context).getBoolean(_key, _default_value);
    }

    public static void setPlatformName(String _platform_name) {
        platform_name = _platform_name;
    }

    public static String getPlatformName() {
        return platform_name;
    }

    public static void setProductionID(String _production_id) {
        production_id = _production_id;
    }

    public static String getProductionID() {
        return production_id;
    }

    // A custom platform is any platform the game names other than Android
    public static boolean isCustomPlatform() {
        // null, "", "Android" and "ANDROID" all give false; "Amazon" gives true.
        return platform_name != null && !platform_name.isEmpty() && !platform_name.equalsIgnoreCase("Android");
    }

    public static boolean isFirstSession(Context _context) {
        // The context is not used; the answer was fixed by the last init.
        return first_session;
    }

    public static String getBundleID(Context _context) {
        return _context.getPackageName();
    }

    public static String getAppVersion(Context _context) {
        try {
            // Any failure, such as the package not being found, gives ""; versionName itself may
            // also be null.
            return _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getApplicationName(Context _context) {
        return _context.getApplicationInfo().loadLabel(_context.getPackageManager()).toString();
    }

    // The apps that the user installed on the device
    public static ArrayList<AppData> getAppList(Context _context) {
        ArrayList<AppData> apps = new ArrayList<>();
        List<PackageInfo> packages = _context.getPackageManager().getInstalledPackages(0);
        for (PackageInfo info : packages) {
            // Only packages flagged as system apps are skipped; a package with no applicationInfo
            // is still listed.
            if (info.applicationInfo != null && (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                continue;
            // A missing version name is stored as "".
            apps.add(new AppData(info.packageName, info.versionName == null ? "" : info.versionName));
        }
        return apps;
    }

    // Total memory of the device in kB, 0 if unknown
    public static long getTotalRAM() {
        // A line such as "MemTotal:  3882912 kB" keeps only its digits and yields 3882912; the
        // unit carries no digits.
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("MemTotal:"))
                    return Long.parseLong(line.replaceAll("[^0-9]", ""));
            }
        } catch (Exception e) {
            // A missing file or a parse error is logged and falls through to 0, as does a file
            // with no MemTotal line.
            Logger.d("TutoAds", "Data: Failed to read total RAM");
        }
        return 0;
    }

    public static String getOpenGLVersion(Context _context) {
        ActivityManager activity_manager = (ActivityManager) _context.getSystemService(Context.ACTIVITY_SERVICE);
        return activity_manager.getDeviceConfigurationInfo().getGlEsVersion();
    }

    private static DisplayMetrics getDisplayMetrics(Context _context) {
        return _context.getResources().getDisplayMetrics();
    }

    public static int getScreenWidth(Context _context) {
        return getDisplayMetrics(_context).widthPixels;
    }

    public static int getScreenHeight(Context _context) {
        return getDisplayMetrics(_context).heightPixels;
    }

    public static int getScreenDPI(Context _context) {
        return getDisplayMetrics(_context).densityDpi;
    }

    public static boolean isTablet(Context _context) {
        // The size constants rise from small to xlarge, so both large and xlarge screens count as
        // tablets.
        int size = _context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    // Whether this app's process is in the foreground
    public static boolean inForeground(Context _context) {
        ActivityManager activity_manager = (ActivityManager) _context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activity_manager.getRunningAppProcesses();
        // A null list is treated as "not in foreground".
        if (processes == null)
            return false;
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Only the process named exactly after the package is considered; if no process has
            // that name, the result is false.
            if (process.processName.equals(_context.getPackageName()))
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        }
        return false;
    }
}
