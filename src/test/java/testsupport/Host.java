package testsupport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import backend.ThemeBackend;

import com.ikeyboard.theme.glitter_marble.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** The device and services the tests set up around the app: packages, the backend, time. */
public final class Host {

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Installs a package with the given version code (version name "code/100.code%100.0"). */
    public static void install(String packageName, int versionCode) {
        // Integer division and remainder: 1300 gives 13.0.0, and 1305 gives 13.5.0, not 13.05.0.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.versionName = versionCode / 100 + "." + versionCode % 100 + ".0";
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** Runs the main looper for that much app time, letting background threads' results land. */
    public static void run(long millis) {
        // Each step advances the looper 100 ms, so millis rounds up: run(150) advances 200 ms,
        // run(0) nothing. The 10 ms real sleep lets background threads post.
        for (long t = 0; t < millis; t += 100) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Runs the app until background work's result has landed, or some seconds have passed. */
    public static void await(BooleanSupplier landed) {
        // At most 600 rounds of run(100), which is 60 s of app time and about 6 s of real sleep.
        // It returns quietly on timeout, so callers assert afterwards.
        for (int i = 0; i < 600 && !landed.getAsBoolean(); i++) {
            run(100);
        }
    }

    /** Starts the stub backend at the app's base-URL setting, serving the given data file JSON. */
    public static ThemeBackend backend(String json) throws Exception {
        File data = File.createTempFile("download_lists", ".json");
        data.deleteOnExit();
        Files.writeString(data.toPath(), json);
        // Only the port of the base URL is used, so the URL must name one; getPort gives -1
        // otherwise.
        int port = URI.create(app().getString(R.string.theme_base_url)).getPort();
        return ThemeBackend.start(port, data);
    }

    /** The events EventTracker has written so far, one line each. */
    public static List<String> events() {
        return ShadowLog.getLogsForTag("EventTracker").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    public static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /**
     * Resumes the screen twice, takes the finger-hint view off the window and back (as a pager
     * does), resumes again and runs past finger cycles: its animator keeps a single listener.
     */
    public static void checkFingerHint(ActivityController<?> screen, View view) throws Exception {
        screen.pause().resume().pause().resume();
        ViewGroup parent = (ViewGroup) view.getParent();
        // Re-adding at the same index keeps the sibling order.
        int index = parent.indexOfChild(view);
        parent.removeView(view);
        parent.addView(view, index);
        screen.pause().resume();
        run(1500);
        // Only ValueAnimator fields declared on the view's own class are checked; a null one fails
        // with NullPointerException.
        for (Field field : view.getClass().getDeclaredFields()) {
            if (field.getType() == ValueAnimator.class) {
                field.setAccessible(true);
                assertEquals(1, ((ValueAnimator) field.get(view)).getListeners().size());
            }
        }
    }
}
