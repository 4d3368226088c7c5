/*
 * Runs the app under Robolectric from launch through at most eight screens. DeviceApp shapes the
 * shadowed device before App starts, and start() serves a ThemeBackend on the port of
 * theme_base_url. For each screen it builds the activity the last started intent names, runs the
 * main looper, prints and saves the screen and any showing dialog, applies that screen's taps
 * entry and follows the next in-app intent. Afterwards it prints tracked events, notifications,
 * alarms and the wallpaper size, and stops the backend in finally.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.gravity.view.GravityLayout;
import backend.ThemeBackend;

import com.bralerix.plugin.activity.SplashActivity;
import com.bralerix.plugin.manager.App;
import com.ikeyboard.theme.glitter_marble.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/**
 * Starts the app as its host would: App on a device set up as the settings say, the stub theme
 * backend, then the launcher SplashActivity under Robolectric. Each screen the app opens is followed, its texts printed and
 * a PNG saved under target/screens. Settings (system properties):
 * installed=pkg:versionCode,... (packages on the device), enabled=pkg (an enabled input method),
 * country=DE (SIM country), offline=true, push=JSON (launched from a push), list=file (the
 * backend's data file), tilt=x,y (an accelerometer reading sent five times on each screen with the
 * gravity preview, whose body positions are printed), taps=id,id,... (the view tapped on each screen in turn; "-" for none,
 * "back" for the back key, "resume" to pause and resume the screen; a+b taps a, then b).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", application = AppStart.DeviceApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private final Application app = RuntimeEnvironment.getApplication();

    /** App on a device already set up as the settings say, so that App's first-launch jobs see it. */
    public static class DeviceApp extends App {
        @Override
        public void onCreate() {
            // Runs before super.onCreate so that App's startup already finds the packages, input
            // method, sensor and network state.
            setUpDevice(this);
            super.onCreate();
        }
    }

    @Test
    public void start() throws Exception {
        // getPort returns -1 when the URL names no port, so theme_base_url must give one
        // explicitly.
        URI base = URI.create(app.getString(R.string.theme_base_url));
        ThemeBackend backend = ThemeBackend.start(base.getPort(),
                new File(System.getProperty("list", "stubs/backend/download_lists.json")));
        try {
            Intent intent = new Intent(app, SplashActivity.class).setAction(Intent.ACTION_MAIN);
            String push = System.getProperty("push");
            if (push != null) {
                intent.putExtra("data", push).putExtra("openType", "SmartCross").putExtra("showAlert", true);
            }
            // An empty setting splits into one empty entry, which taps nothing. taps=close,-,back
            // gives three entries, one per screen, taken from the front.
            Deque<String> taps = new ArrayDeque<>(Arrays.asList(System.getProperty("taps", "").split(",")));
            File dir = new File("target/screens");
            dir.mkdirs();
            for (File old : dir.listFiles()) {
                old.delete(); // only this run's screens stay
            }
            // Ends when a screen starts no in-app activity or after the eighth screen, so a loop
            // between screens cannot run forever.
            for (int screen = 1; intent != null && screen <= 8; screen++) {
                // asSubclass throws ClassCastException if the named class is not an Activity.
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class);
                // setup() takes the activity through create, start, post-create, resume and
                // becoming visible.
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
                Activity activity = controller.get();
                run(6);
                // Screen 3 showing SplashActivity becomes 03-SplashActivity, which also names its
                // PNG.
                String name = String.format("%02d-%s", screen, type.getSimpleName());
                tilt(activity.getWindow().getDecorView());
                show(name, activity.getWindow().getDecorView(), dir);
                // The latest dialog may already be dismissed, hence the isShowing check.
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) {
                    show(name + "-dialog", dialog.getWindow().getDecorView(), dir);
                }
                // Taken before tapping: if the screen already started an activity on its own, its
                // taps entry is used up but none of its steps run.
                intent = shadowOf(app).getNextStartedActivity();
                String tap = taps.isEmpty() ? "" : taps.poll();
                // a+b splits on the escaped plus into a and b. The steps stop at the first one
                // after which an activity has started, or at an empty or - step.
                for (String step : tap.split("\\+")) {
                    if (intent != null || step.isEmpty() || step.equals("-")) {
                        break;
                    }
                    tap(controller, dialog, step);
                    run(2);
                    dialog = ShadowDialog.getLatestDialog();
                    if (dialog != null && dialog.isShowing()) {
                        show(name + "-" + step, dialog.getWindow().getDecorView(), dir);
                    }
                    intent = shadowOf(app).getNextStartedActivity();
                }
                // Implicit intents without a component, such as ones for another app, are printed
                // and skipped.
                while (intent != null && intent.getComponent() == null) {
                    System.out.println("started outside the app: " + intent.toUri(0));
                    intent = shadowOf(app).getNextStartedActivity();
                }
                if (intent != null) {
                    // The screen goes to the back as the next one opens, and away if it finished.
                    controller.pause().stop();
                    // Only a finished screen is destroyed; others stay stopped, as in a back
                    // stack.
                    if (activity.isFinishing()) {
                        controller.destroy();
                    }
                }
            }
            // Prints every message logged under the EventTracker tag during the run.
            ShadowLog.getLogsForTag("EventTracker").forEach(l -> System.out.println("event: " + l.msg));
            for (android.app.Notification n : shadowOf(app.getSystemService(android.app.NotificationManager.class))
                    .getAllNotifications()) {
                System.out.println("notification: " + n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)
                        + " / " + n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
            }
            for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm
                    : shadowOf(app.getSystemService(android.app.AlarmManager.class)).getScheduledAlarms()) {
                // Date prints the trigger time in the JVM's default time zone.
                System.out.println("alarm at " + new java.util.Date(alarm.getTriggerAtMs()));
            }
            Bitmap wallpaper = shadowOf(android.app.WallpaperManager.getInstance(app))
                    .getBitmap(android.app.WallpaperManager.FLAG_SYSTEM);
            // Nothing is printed if no system wallpaper bitmap was recorded.
            if (wallpaper != null) {
                System.out.println("wallpaper: " + wallpaper.getWidth() + "x" + wallpaper.getHeight());
            }
        } finally {
            backend.stop();
        }
    }

    private static void setUpDevice(Application app) {
        String installed = System.getProperty("installed", "");
        // installed=a.b:1305,c.d gives a.b version 1305 and c.d version 1. Empty entries,
        // including the one from an empty setting, are skipped.
        for (String entry : installed.split(",")) {
            if (entry.isEmpty()) {
                continue;
            }
            String[] parts = entry.split(":");
            PackageInfo info = new PackageInfo();
            info.packageName = parts[0];
            // Integer.parseInt throws NumberFormatException on a non-numeric code.
            info.versionCode = parts.length > 1 ? Integer.parseInt(parts[1]) : 1;
            // Two digits of minor: 1305 becomes 13.5.0, and 1 becomes 0.1.0.
            info.versionName = info.versionCode / 100 + "." + info.versionCode % 100 + ".0";
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        String enabled = System.getProperty("enabled");
        if (enabled != null) {
            // The arguments are package, service class, label and settings activity; only the
            // package comes from the setting.
            android.view.inputmethod.InputMethodInfo ime = new android.view.inputmethod.InputMethodInfo(
                    enabled, enabled + ".Ime", "Keyboard", null);
            shadowOf(app.getSystemService(android.view.inputmethod.InputMethodManager.class))
                    .setEnabledInputMethodInfoList(java.util.List.of(ime));
        }
        // Without a tilt setting no accelerometer is registered, so the app finds no such sensor.
        if (System.getProperty("tilt") != null) {
            shadowOf(app.getSystemService(SensorManager.class))
                    .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        }
        String country = System.getProperty("country");
        if (country != null) {
            shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso(country);
        }
        // Boolean.getBoolean reads the system property offline and is true only for the text true,
        // ignoring case.
        if (Boolean.getBoolean("offline")) {
            // No active network makes the device look offline to ConnectivityManager callers.
            shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        }
    }

    /** Tilts the device as the tilt setting says and prints where the gravity bodies go. */
    private void tilt(View root) {
        String tilt = System.getProperty("tilt");
        GravityLayout layout = find(root, GravityLayout.class);
        // Nothing to do without a tilt setting, a GravityLayout on the screen or any bodies in it.
        if (tilt == null || layout == null || layout.getChildCount() == 0) {
            return;
        }
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        String[] xy = tilt.split(",");
        // createBitmap rejects a zero width or height, so a layout that is not laid out still gets
        // a 1×1 bitmap.
        Bitmap frame = Bitmap.createBitmap(Math.max(1, layout.getWidth()), Math.max(1, layout.getHeight()),
                Bitmap.Config.ARGB_8888);
        // Each pass prints the current body positions, then sends one reading and draws ten
        // frames, so the line for 0 readings shows where the bodies start.
        for (int reading = 0; reading <= 5; reading++) {
            StringBuilder places = new StringBuilder("bodies after " + reading + " readings:");
            for (int i = 0; i < layout.getChildCount(); i++) {
                places.append(String.format(" (%.0f,%.0f)", layout.getChildAt(i).getX(), layout.getChildAt(i).getY()));
            }
            System.out.println(places);
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[] {Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), 9.8f})
                    .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).setTimestamp(reading).build());
            // Ten draws into an off-screen bitmap after each reading give the layout's drawing
            // code ten frames to run.
            for (int step = 0; step < 10; step++) {
                layout.draw(new Canvas(frame));
            }
        }
    }

    private static <T> T find(View view, Class<T> type) {
        // Depth-first in child order, checking the view itself first; returns the first match, or
        // null.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Runs the main looper for the given seconds of app time, letting background work land. */
    private static void run(int seconds) throws InterruptedException {
        // Each pass moves the looper clock 100 ms after a 15 ms real sleep that gives background
        // threads time to post. run(6) makes 60 passes: six seconds of app time and about 0.9 s of
        // wall time.
        for (int i = 0; i < seconds * 10; i++) {
            Thread.sleep(15);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private void tap(ActivityController<? extends Activity> controller, Dialog dialog, String tap) {
        System.out.println("tap: " + tap);
        Activity activity = controller.get();
        // back goes to a showing dialog first and to the activity only when none shows; resume
        // pauses and resumes the same activity.
        if (tap.equals("back") && dialog != null && dialog.isShowing()) {
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            return;
        } else if (tap.equals("back")) {
            activity.onBackPressed();
            return;
        } else if (tap.equals("resume")) {
            controller.pause().resume();
            return;
        }
        // getIdentifier returns 0 for an unknown name. The view is looked for in a showing dialog
        // first, then in the activity.
        int id = app.getResources().getIdentifier(tap, "id", app.getPackageName());
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        view = view != null ? view : activity.findViewById(id);
        if (view == null) {
            System.out.println("no view " + tap + " on this screen");
        } else {
            view.performClick();
        }
    }

    private static void show(String name, View root, File dir) throws Exception {
        System.out.println("== screen " + name);
        printTexts(root);
        // At least 1×1, since createBitmap rejects zero sizes and a view may not be laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void printTexts(View view) {
        // isShown is false if this view or any ancestor is not visible, so hidden subtrees print
        // nothing.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
