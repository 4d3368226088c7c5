/*
 * Posts an ongoing, low-importance notification whose text depends on a flag kept in shared
 * preferences and whose tap opens TabThemeActivity with source=notification. start() runs the
 * service, whose onStartCommand posts it and asks to be restarted. setActive() saves the flag and
 * posts straight away, without needing the service. Both paths go through post, which reads the
 * flag back from prefs rather than taking it as an argument.
 */
package com.bralerix.plugin.service;

import app.base.util.PrefsProvider;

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
import com.bralerix.plugin.manager.App;
import com.bralerix.plugin.themestore.activity.TabThemeActivity;

/**
 * Keeps an ongoing notification that opens the theme screen and says whether the theme was
 * applied.
 */
public class ActiveNotificationService extends Service {
    private static final String CHANNEL_ID = "theme_active";
    /**
     * A fixed id, so each post replaces the previous notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1001;
    private static final String KEY_ACTIVE = "theme_active";

    public static void start() {
        Context context = App.getAppContext();
        context.startService(new Intent(context, ActiveNotificationService.class));
    }

    public static void setActive(boolean active) {
        Context context = App.getAppContext();
        // apply() updates the in-memory preferences at once and writes to disk later, so post
        // below already reads the new value.
        PrefsProvider.getPrefs(context).edit().putBoolean(KEY_ACTIVE, active).apply();
        post(context);
    }

    private static void post(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 a builder must name a channel; creating an existing channel again keeps
            // the settings it has, so doing it on each post changes nothing.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.active_notification_channel),
                    NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        Intent intent = new Intent(context, TabThemeActivity.class);
        intent.putExtra("source", "notification");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Defaults to false, so before any setActive call the not-applied text is shown.
        boolean active = PrefsProvider.getPrefs(context).getBoolean(KEY_ACTIVE, false);
        builder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.active_notification_title))
                .setContentText(context.getString(active ? R.string.active_notification_text_applied
                        : R.string.active_notification_text))
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        post(this);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
