package app.base.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the store page of a package.
 */
public class InstallHelper {

    /**
     * The referrer names where the install came from: utm_source and utm_medium.
     */
    public static void install(String pkg, Context context, String source, String medium) {
        // Encoded as one value, so its = and & stay inside the referrer parameter: "s" and "m"
        // give "utm_source%3Ds%26utm_medium%3Dm".
        String referrer = Uri.encode("utm_source=" + source + "&utm_medium=" + medium);
        openStore(context, "market://details?id=" + pkg + "&referrer=" + referrer);
    }

    public static void install(String pkg, Context context) {
        openStore(context, "market://details?id=" + pkg);
    }

    private static void openStore(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Callers may pass a non-activity context, which cannot start an activity without a new
        // task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
