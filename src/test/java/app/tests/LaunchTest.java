package app.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.ProgressBar;

import app.ads.loader.ApplyAdLoader;
import app.ads.loader.SplashAdLoader;
import app.base.analytics.EventTracker;
import app.data.config.model.constants.ThemeIds;
import app.plugin.feature.AdConfig;
import app.splash.ui.InstallFragment;
import app.splash.ui.SplashFragment;

import com.bralerix.plugin.activity.ApplyActivity;
import com.bralerix.plugin.activity.InstallActivity;
import com.bralerix.plugin.activity.SplashActivity;
import com.bralerix.plugin.manager.App;
import com.bralerix.plugin.manager.RemoteConfig;
import com.ikeyboard.theme.glitter_marble.R;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import testsupport.Host;

/** Issues 2 and 3: App start, the launcher SplashActivity and the screen it leads on to. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private final Application app = Host.app();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** Animation frames run only as the tests advance the clock, so setup() takes no app time. */
    @Before
    public void setUp() {
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void tearDown() {
        // AdConfig.enabled is static, so it must be restored for later tests.
        AdConfig.enabled = true;
    }

    /** Issue 2: the app starts; with no keyboard the launcher shows the install screen, which leads on. */
    @Test
    public void appStartsAndLauncherLeadsOnToTheNextScreen() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Host.run(1000);
        // With no keyboard installed, the splash holds the install fragment.
        assertTrue(fragment(splash) instanceof InstallFragment);
        splash.findViewById(R.id.install).performClick();
        Intent next = Host.nextStarted();
        assertEquals(InstallActivity.class.getName(), next.getComponent().getClassName());
        InstallActivity install = Robolectric.buildActivity(InstallActivity.class, next).setup().get();
        assertTrue(install.findViewById(R.id.splash_install_view).isShown());
        // The intent asks for the wallpaper: its worker ends here, not in the next test.
        Host.await(() -> shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM) != null);
    }

    /** Issue 3: App's launch jobs, then the splash leads to ApplyActivity once the preload has an ad. */
    @Test
    public void launchPreloadsAndSplashOpensApply() {
        Host.install(ThemeIds.ID_C, 1300);
        // The sandbox has already run App.onCreate once. Resetting these statics makes the checks
        // below see what this call loads.
        RemoteConfig.status = null;
        ApplyAdLoader.state = ApplyAdLoader.ApplyLoadState.UNDEFINED;
        ((App) app).onCreate();
        Host.run(200);
        assertEquals(RemoteConfig.Status.LOADED, RemoteConfig.status);
        assertEquals(ApplyAdLoader.ApplyLoadState.LOADED, ApplyAdLoader.state);
        // This matches app_version=31 in the launch event.
        assertEquals(31, prefs.getInt("last_version", 0));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(fragment(splash) instanceof SplashFragment);
        // A preloaded ad leaves after 1 s, so 1100 ms is enough.
        Host.run(1100);
        assertEquals(ApplyActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
    }

    /** The first launch (the sandbox's own App start) logs app_launch with versions; a later one app_start. */
    @Test
    public void firstLaunchLogsAppLaunchLaterOnesAppStart() {
        // This lets the sandbox start's launch jobs finish; flush then records their events.
        Host.run(1000);
        EventTracker.flush();
        String launch = last("category=app_launch");
        assertTrue(launch, launch.contains("name=" + app.getString(R.string.app_name)));
        assertTrue(launch, launch.contains("app_version=31") && launch.contains("kbd_version=0"));
        // The default is true, so a missing key would fail; the first launch must store false.
        assertFalse(prefs.getBoolean("app_launch", true));

        prefs.edit().putBoolean("isAgree", true).commit();
        // Only events logged after this count are checked, so earlier ones cannot match.
        int before = Host.events().size();
        ((App) app).onCreate();
        String later = String.join("\n", Host.events().subList(before, Host.events().size()));
        assertTrue(later, later.contains("category=app_start"));
        assertFalse(later, later.contains("category=app_launch"));
    }

    /**
     * Preloaded ad: 1 s; an ad through the listener: 1 s after it, with ad_id; none: 7 s, skip_splash.
     * Home (the system closes dialogs) ends the splash and opens nothing.
     */
    @Test
    public void splashLeavesByAdState() {
        Host.install(ThemeIds.ID_C, 1300);
        Host.run(200);
        RemoteConfig.status = RemoteConfig.Status.LOADED;
        Intent push = new Intent(app, SplashActivity.class).putExtra("data", "{}")
                .putExtra("openType", "push").putExtra("showAlert", false);
        // With a preloaded ad the splash leaves between 0.9 and 1.1 s.
        Intent next = leave(push, 900, 200);
        assertEquals("{}", next.getStringExtra("data"));
        // openType is rewritten to SmartCross, while the other extras pass through.
        assertEquals("SmartCross", next.getStringExtra("openType"));
        assertFalse(next.getBooleanExtra("showAlert", true));
        assertFalse(next.hasExtra("skip_splash") || next.hasExtra("ad_id"));

        // A null status makes the splash load again; the ad then arrives through the listener and
        // brings its ad_id.
        RemoteConfig.status = null;
        next = leave(new Intent(app, SplashActivity.class), 900, 200);
        assertEquals(app.getString(R.string.a4g_splash_high), next.getStringExtra("ad_id"));
        assertEquals(RemoteConfig.Status.LOADED, RemoteConfig.status);

        RemoteConfig.status = null;
        // The loop takes ads until the call returns empty, so no preloaded ad is left.
        while (!SplashAdLoader.getInstance().takeLoadedAd().isEmpty()) {
        }
        AdConfig.enabled = false;
        // With no ad and ads off, the splash waits out 7 s: 6900 ms quiet, then opens within 200
        // ms more.
        next = leave(new Intent(app, SplashActivity.class), 6900, 200);
        assertTrue(next.getBooleanExtra("skip_splash", false));
        assertFalse(next.hasExtra("ad_id"));

        RemoteConfig.status = RemoteConfig.Status.LOADED;
        SplashActivity closed = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // This broadcast stands for Home.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        // This is longer than the 1 s preload wait, yet nothing opens.
        Host.run(1200);
        assertTrue(closed.isFinishing());
        assertNull(Host.nextStarted());
    }

    /** Offline: the out_of_network toast, 30 ms progress steps and ApplyActivity after 3 s. */
    @Test
    public void offlineShowsToastAndLeavesAfterThreeSeconds() {
        Host.install(ThemeIds.ID_C, 1300);
        RemoteConfig.status = RemoteConfig.Status.LOADED;
        // Null network info makes the device offline.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(app.getString(R.string.out_of_network), ShadowToast.getTextOfLatestToast());
        for (int t = 0; t < 1500; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // After 1500 ms at one step per 30 ms, progress is 50.
        assertEquals(50, ((ProgressBar) splash.findViewById(R.id.pb_loading)).getProgress());
        Host.run(1400);
        // At 2900 ms nothing has opened; by 3100 ms ApplyActivity has, with skip_splash.
        assertNull(Host.nextStarted());
        Host.run(200);
        assertTrue(Host.nextStarted().getBooleanExtra("skip_splash", false));
    }

    /**
     * Starts the splash with that intent; nothing opens within {@code early} ms, ApplyActivity by then + late.
     * The finished splash then goes away as Android would take it (its pause drops its ad listener).
     */
    private static Intent leave(Intent launch, long early, long late) {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        Host.run(early);
        assertNull(Host.nextStarted());
        Host.run(late);
        Intent next = Host.nextStarted();
        assertEquals(ApplyActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
        splash.pause().stop().destroy();
        return next;
    }

    private static Fragment fragment(SplashActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The latest event line with that start (events held from earlier tests' launches come first). */
    private static String last(String prefix) {
        List<String> lines = Host.events().stream().filter(l -> l.startsWith(prefix)).collect(Collectors.toList());
        assertFalse("no event " + prefix, lines.isEmpty());
        return lines.get(lines.size() - 1);
    }
}
