package com.bralerix.plugin.receiver;

import app.base.util.AppUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bralerix.plugin.manager.ChannelUtils;
import com.bralerix.plugin.service.KeyboardInstallNotificationService;

/**
 * Schedules the install reminder again when the device wakes up or is unlocked, while the
 * channel's keyboard is missing. Boot itself can't reach a receiver registered at run time.
 */
public class BootReceiver extends BroadcastReceiver {

    public static void register(Context context) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        // Registered at run time, it only hears these broadcasts while the process lives.
        context.registerReceiver(new BootReceiver(), filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!AppUtils.isAppInstalled(context, ChannelUtils.getChannel(context))) {
            // The same PendingIntent replaces the pending alarm, so repeated unlocks push the
            // single reminder later rather than adding more.
            KeyboardInstallNotificationService.scheduleNotification();
        }
    }
}
