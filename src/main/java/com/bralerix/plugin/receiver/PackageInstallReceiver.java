/*
 * Once registered at run time, it watches for added packages. When the added one equals the
 * current channel package, it cancels both the pending install-reminder alarm and any reminder
 * already shown.
 */
package com.bralerix.plugin.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bralerix.plugin.manager.ChannelUtils;
import com.bralerix.plugin.service.KeyboardInstallNotificationService;

/**
 * Drops the install reminder once the channel's keyboard is installed.
 */
public class PackageInstallReceiver extends BroadcastReceiver {

    public static void register(Context context) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        // Package-added broadcasts carry a package: data URI, so a filter without this scheme
        // would match none of them.
        filter.addDataScheme("package");
        context.registerReceiver(new PackageInstallReceiver(), filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String packageName = intent.getData().getSchemeSpecificPart();
        if (packageName.equals(ChannelUtils.getChannel(context))) {
            KeyboardInstallNotificationService.cancel(context);
        }
    }
}
