/*
 * Robolectric tests of the keyboard-install reminder and the ongoing "active" notification. Alarms
 * are read from the shadow alarm manager. A reminder is fired by starting its service with the
 * intent saved in the alarm's PendingIntent, and notifications are found by id. themeScreen clears
 * the static privacy dialog, installs the keyboard and resumes twice so the privacy dialog, not an
 * interstitial, is on screen.
 */
package app.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import app.data.config.model.constants.ThemeIds;
import app.privacy.PrivacyDialog;

import com.bralerix.plugin.activity.InstallActivity;
import com.bralerix.plugin.activity.SplashActivity;
import com.bralerix.plugin.service.ActiveNotificationService;
import com.bralerix.plugin.service.KeyboardInstallNotificationService;
import com.bralerix.plugin.themestore.activity.TabThemeActivity;
import com.ikeyboard.theme.glitter_marble.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;

import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    /**
     * Notification ids of the reminder and the ongoing active notification.
     */
    private static final int REMINDER = 1002;
    private static final int ACTIVE = 1001;

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE));
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Starts the service as the system would for this intent (the alarm's, or startService's). */
    private static void startService(Class<? extends Service> service, Intent intent) {
        // Creates the service, then calls onStartCommand with no flags and start id 1.
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    private static void fireReminder() {
        // Uses the earliest scheduled alarm; the tests call this only where one is expected.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        startService(KeyboardInstallNotificationService.class, shadowOf(alarm.operation).getSavedIntent());
    }

    private static void broadcast(Intent intent) {
        Host.app().sendBroadcast(intent);
        // Broadcasts reach their receivers on the main looper, so it is drained before checking
        // the effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TabThemeActivity themeScreen() throws Exception {
        Field shown = PrivacyDialog.class.getDeclaredField("privacyDialog"); // a left-over one blocks a new one
        shown.setAccessible(true);
        shown.set(null, null);
        // Version 1300 is new enough that no update banner appears.
        Host.install(ThemeIds.ID_C, 1300);
        ActivityController<TabThemeActivity> c = Robolectric.buildActivity(TabThemeActivity.class).setup();
        Host.run(500);
        c.pause().resume(); // the first resume may show an interstitial instead of the privacy check
        Host.run(500);
        return c.get();
    }

    private static String activeText() {
        // Body text of the active notification, which changes once the theme is applied.
        return notifications().getNotification(ACTIVE).extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void leavingInstallScreenWithKeyboardMissingPostsReminderAfterDelay() {
        ActivityController<InstallActivity> c = Robolectric.buildActivity(InstallActivity.class).setup();
        Host.run(500);
        // No reminder is scheduled while the install screen is open.
        assertNull(alarms().peekNextScheduledAlarm());
        // Leaving the screen with the keyboard still missing schedules the reminder.
        c.pause().stop().destroy();

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // The delay must be between 29 and 30 minutes; this leaves room for the time spent between
        // scheduling and this read.
        long delay = alarm.triggerAtTime - System.currentTimeMillis();
        assertTrue("delay " + delay, delay > 29 * 60_000L && delay <= 30 * 60_000L);
        // Nothing is posted until the alarm fires.
        assertEquals(0, notifications().size());

        fireReminder();
        Notification reminder = notifications().getNotification(REMINDER);
        // Tapping the reminder opens the splash screen.
        assertEquals(SplashActivity.class.getName(),
                shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void installCancelsTheReminderAndBootReschedulesOnlyWhileMissing() {
        // An unlock while the keyboard is missing schedules exactly one alarm.
        broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertEquals(1, alarms().getScheduledAlarms().size());
        fireReminder();
        assertNotNull(notifications().getNotification(REMINDER));

        Host.install(ThemeIds.ID_C, 1300);
        // Installing the keyboard and announcing it cancels the alarm and removes the posted
        // reminder.
        broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + ThemeIds.ID_C)));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertNull(notifications().getNotification(REMINDER));

        // With the keyboard installed, an unlock schedules nothing.
        broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        // Even a forced alarm posts no reminder when it fires while the keyboard is installed.
        KeyboardInstallNotificationService.scheduleNotification();
        fireReminder();
        assertNull(notifications().getNotification(REMINDER));
    }

    @Test
    public void themeScreenHoldsEventsUntilPrivacyAnswerAndPostsActiveNotification() throws Exception {
        TabThemeActivity activity = themeScreen();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Events stay held while the privacy dialog is unanswered.
        assertFalse(Host.events().toString().contains("action=pop_show"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_agree).performClick();
        String events = Host.events().toString();
        assertTrue(events, events.contains("action=pop_show") && events.contains("action=button_click"));

        // Agreeing starts the active notification service; starting it by hand posts the
        // notification.
        Intent started = shadowOf(Host.app()).getNextStartedService();
        assertEquals(ActiveNotificationService.class.getName(), started.getComponent().getClassName());
        startService(ActiveNotificationService.class, started);
        Notification active = notifications().getNotification(ACTIVE);
        // The active notification is ongoing and opens the theme screen.
        assertTrue((active.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(TabThemeActivity.class.getName(),
                shadowOf(active.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(Host.app().getString(R.string.active_notification_text), activeText());

        // Applying switches the text to the applied version and logs active_click as the latest
        // event.
        activity.findViewById(R.id.install).performClick();
        assertEquals(Host.app().getString(R.string.active_notification_text_applied), activeText());
        assertTrue(Host.events().get(Host.events().size() - 1).contains("category=active_click action=item_button"));
    }
}
