/*
 * Reads and writes single int and boolean values in the default shared preferences that
 * PrefsProvider returns.
 */
package com.app.data.prefs;

import android.content.Context;

import app.base.util.PrefsProvider;

public class PrefUtil {

    public static int getInt(Context context, String key, int defValue) {
        return PrefsProvider.getPrefs(context).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        // apply writes to disk asynchronously, but the new value can be read back at once.
        PrefsProvider.getPrefs(context).edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key) {
        // A missing key reads as false.
        return PrefsProvider.getPrefs(context).getBoolean(key, false);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        PrefsProvider.getPrefs(context).edit().putBoolean(key, value).apply();
    }
}
