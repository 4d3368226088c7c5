/*
 * Reminds about the missing keyboard through a one-shot alarm. scheduleNotification sets it thirty
 * minutes ahead and the alarm starts this service. The service posts a notification opening
 * SplashActivity only if the channel package is still not installed, then stops. Schedule and
 * cancel both build their PendingIntent through alarmIntent, so they refer to the same alarm;
 * cancel also clears a reminder already on screen.
 */
package com.bralerix.plugin.service;

import app.base.util.AppUtils;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.ikeyboard.theme.glitter_marble.R;
import com.bralerix.plugin.activity.SplashActivity;
import com.bralerix.plugin.manager.App;
import com.bralerix.plugin.manager.ChannelUtils;

/**
 * Reminds the user, some time after the install screen, to install the keyboard the theme needs.
 */
public class KeyboardInstallNotificationService extends Service {
    private static final String CHANNEL_ID = "keyboard_install";
    private static final int NOTIFICATION_ID = 1002;
    /**
     * 30 × 60 × 1000 = 1,800,000 ms, thirty minutes.
     */
    private static final long DELAY = 30 * 60 * 1000L;

    /**
     * Same component, request code 0 and no extras each time, so every call yields an equal
     * PendingIntent; AlarmManager replaces or cancels by that equality.
     */
    private static PendingIntent alarmIntent(Context context) {
        return PendingIntent.getService(context, 0,
                new Intent(context, KeyboardInstallNotificationService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * A new schedule replaces the pending one, so there is one reminder at most.
     */
    public static void scheduleNotification() {
        Context context = App.getAppContext();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        // RTC does not wake the device, so on a sleeping device the alarm goes off once it wakes.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + DELAY, alarmIntent(context));
    }

    public static void cancel(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        alarmManager.cancel(alarmIntent(context));
        NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        manager.cancel(NOTIFICATION_ID);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Checked again when the alarm fires, since the keyboard may have been installed meanwhile
        // without the install receiver cancelling the alarm.
        if (!AppUtils.isAppInstalled(this, ChannelUtils.getChannel(this))) {
            notifyInstall();
        }
        stopSelf();
        // After each run the service stops itself, and NOT_STICKY keeps the system from recreating
        // it if the process dies.
        return START_NOT_STICKY;
    }

    private void notifyInstall() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.install_notification_channel),
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        Intent intent = new Intent(this, SplashActivity.class);
        intent.putExtra("source", "notification");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        builder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.install_notification_title))
                .setContentText(getString(R.string.install_notification_text))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
