/*
 * Sends debug messages to Android's log only while the static print_debug_logs flag is true,
 * trimming each tag first.
 */
package com.seltevel.utils;

import android.util.Log;

public class Logger {
    public static final String DEBUG_TAG = "TutoAds";
    public static boolean print_debug_logs = false;

    public static void d(String _tag, String _message) {
        if(!print_debug_logs) return;

        Log.d(getCorrectTag(_tag), _message);
    }

    // This tag can't be longer than 23 characters long
    private static String getCorrectTag(String _tag) {
        if (_tag.length() > 23) {
            // A 30-character tag keeps characters 0 through 22.
            _tag = _tag.substring(0, 23);
        }
        return _tag;
    }

}
