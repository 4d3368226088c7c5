package app.base.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefsProvider {

    /**
     * The default shared preferences, the same ones App and PrivacyDialog use.
     */
    public static SharedPreferences getPrefs(Context context) {
        // Every caller shares this one file, so all their keys share one namespace.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
