package app.base.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class KeyboardUtils {

    /**
     * The version code of an installed package; 0 when it isn't installed.
     */
    public static int getVersionCode(Context context, String pkg) {
        try {
            return context.getPackageManager().getPackageInfo(pkg, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // 0 also means "not installed", so callers cannot tell it apart from a real version
            // code of 0.
            return 0;
        }
    }

    /**
     * The version name of an installed package; null when it isn't installed.
     */
    public static String getVersionName(Context context, String pkg) {
        try {
            return context.getPackageManager().getPackageInfo(pkg, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static int getAppVersion(Context context) {
        // This app's own package is always installed, so the not-installed 0 does not occur here.
        return getVersionCode(context, context.getPackageName());
    }
}
