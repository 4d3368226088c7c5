// Stand-in for the SmartCross push SDK's CrossPushHelper: opens a pushed app, or its store page with the referrer.
package com.smartcross.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.smartcross.app.model.PushMsgContentSmartCrossList;

public class CrossPushHelper {
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /** Launches the pushed app when installed, else opens its store page carrying the referrer. */
    public static void open(Context context, PushMsgContentSmartCrossList msg, String referrer) {
        String pkg = msg.getPkg_name();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + pkg + "&referrer=" + Uri.encode(referrer)));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
