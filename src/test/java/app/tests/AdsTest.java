/*
 * Exercises the ad loaders under Robolectric: the launch preload through App and SplashActivity,
 * the priority order of SplashAdLoader, ApplyAdLoader and GuideNativeAdLoader, the apply loader's
 * launch state and fallback, and the ads-off path. Because the loader singletons persist across
 * tests, tests drain queues with take loops, reset static fields and reach private ones by
 * reflection. tearDown restores AdConfig.enabled and drops the splash listener.
 * InterstitialAd.shownAdUnitIds records, in order, which ad unit ids were shown.
 */
package app.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ads.loader.AdManager;
import app.ads.loader.AdPlacement;
import app.ads.loader.ApplyAdLoader;
import app.ads.loader.GuideNativeAdLoader;
import app.ads.loader.SplashAdLoader;
import app.data.config.model.constants.ThemeIds;
import app.plugin.feature.AdConfig;

import com.bralerix.plugin.activity.ApplyActivity;
import com.bralerix.plugin.activity.InstallActivity;
import com.bralerix.plugin.activity.SplashActivity;
import com.bralerix.plugin.manager.App;
import com.bralerix.plugin.manager.RemoteConfig;
import com.bralerix.plugin.themestore.activity.TabThemeActivity;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.ikeyboard.theme.glitter_marble.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import testsupport.Host;

/** Issue 11: ads through the AdMob stand-in, from the launch preload to the screens. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Before
    public void setUp() {
        ShadowChoreographer.setPaused(true);
        // The shown-id list is static, so it is emptied for each test to hold only that test's
        // shows.
        InterstitialAd.shownAdUnitIds.clear();
    }

    @After
    public void tearDown() {
        // Restores the ads switch the ads-off test turns off, so later tests load ads again.
        AdConfig.enabled = true;
        SplashAdLoader.getInstance().clearListener();
    }

    /** The app starts; its preload's splash ad shows on ApplyActivity, its apply ad on the theme screen. */
    @Test
    public void launchPreloadLeavesInterstitialsTheNextScreensShow() {
        Host.install(ThemeIds.ID_C, 1300);
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("isAgree", true).commit();
        // Clears the splash status and apply state and empties both queues, so what the screens
        // show must come from the preload started by rerunning App.onCreate below.
        RemoteConfig.status = null;
        ApplyAdLoader.state = ApplyAdLoader.ApplyLoadState.UNDEFINED;
        // Each take removes one ad; the loops end once the queue reports nothing left.
        while (!SplashAdLoader.getInstance().takeLoadedAd().isEmpty()) {
        }
        while (ApplyAdLoader.getInstance().takeNextAd() != null) {
        }
        ((App) Host.app()).onCreate();
        Host.run(200);
        Robolectric.buildActivity(SplashActivity.class).setup();
        Host.run(1100);
        Intent next = Host.nextStarted();
        // No ad id travels in the intent; the assertion below shows the splash high unit still
        // gets shown on ApplyActivity.
        assertFalse(next.hasExtra("ad_id"));
        Activity apply = open(ApplyActivity.class, next);
        Host.run(100);
        assertEquals(List.of(id(R.string.a4g_splash_high)), InterstitialAd.shownAdUnitIds);
        assertTrue(Host.events().contains("category=ad_splash action=closed extra=null params=null"));
        apply.findViewById(R.id.rootView).performClick();
        open(TabThemeActivity.class, Host.nextStarted());
        // Tapping rootView leads to the theme screen, which adds the first apply unit to the shown
        // list.
        assertEquals(List.of(id(R.string.a4g_splash_high), id(R.string.admob_native_id_theme_apply_1)),
                InterstitialAd.shownAdUnitIds);
    }

    /** Within 3 s only priority 0 or 1 ends the wait; takeLoadedAd gives the best and removes it. */
    @Test
    public void splashLoaderWaitsForTopPrioritiesInItsWindow() throws Exception {
        Host.run(100);
        SplashAdLoader loader = freshSplashLoader();
        String[] ids = {id(R.string.a4g_splash_high), id(R.string.banner_ad_unit_id_1),
                id(R.string.a4g_splash_medium), id(R.string.banner_ad_unit_id_2), id(R.string.banner_ad_unit_id)};
        // The same id shows only once; a second show of it fails while a different id still shows.
        assertTrue(AdManager.getInstance().showInterstitial(ids[0]));
        assertFalse(AdManager.getInstance().showInterstitial(ids[0]));
        assertTrue(AdManager.getInstance().showInterstitial(ids[1]));
        List<String> got = record(loader);
        loader.load();
        // load reports nothing synchronously; the first callback, after the run, carries the
        // priority 0 id.
        assertTrue(got.toString(), got.isEmpty());
        Host.run(100);
        assertEquals(ids[0], got.get(0));
        // takeLoadedAd hands the five back in priority order, removing each.
        for (String id : ids) {
            assertEquals(id, loader.takeLoadedAd());
        }
        assertEquals("", loader.takeLoadedAd());
    }

    /** Keys "1", "2", "3", then the a4g ones; the state is set only by the launch round. */
    @Test
    public void applyLoaderOrderAndLaunchState() {
        ApplyAdLoader loader = ApplyAdLoader.getInstance();
        Host.run(100);
        while (loader.takeNextAd() != null) {
        }
        ApplyAdLoader.state = ApplyAdLoader.ApplyLoadState.UNDEFINED;
        // A plain load fills the queue but leaves the launch state alone; only loadAll(true) sets
        // it to LOADED.
        loader.load();
        Host.run(100);
        assertEquals(ApplyAdLoader.ApplyLoadState.UNDEFINED, ApplyAdLoader.state);
        // Takes come back in key order: apply_1, apply_2, apply, then the high and medium a4g ids.
        for (int res : new int[] {R.string.admob_native_id_theme_apply_1, R.string.admob_native_id_theme_apply_2,
                R.string.admob_native_id_theme_apply, R.string.a4g_apply_high, R.string.a4g_apply_medium}) {
            assertEquals(id(res), loader.takeNextAd());
        }
        assertNull(loader.takeNextAd());
        loader.loadAll(true);
        Host.run(100);
        assertEquals(ApplyAdLoader.ApplyLoadState.LOADED, ApplyAdLoader.state);
    }

    /** The launch state waits for all five results; when none brings an ad, the fallback's own id is taken. */
    @Test
    public void applyLoaderCountsAllFiveResultsAndTakesTheFallbacksId() throws Exception {
        ApplyAdLoader loader = ApplyAdLoader.getInstance();
        Host.run(100);
        String[] names = {"highAdId", "firstAdId", "mediumAdId", "secondAdId", "defaultAdId"};
        String[] ids = new String[5];
        Field[] fields = new Field[5];
        // The five request ids are read by field name before being blanked, so renaming those
        // private fields breaks the test with NoSuchFieldException.
        for (int i = 0; i < 5; i++) {
            fields[i] = ApplyAdLoader.class.getDeclaredField(names[i]);
            fields[i].setAccessible(true);
            ids[i] = (String) fields[i].get(loader);
        }
        try {
            // Blanking 3 of 5 leaves two good requests and the loader loaded. Blanking all 5
            // leaves it unloaded and the launch state FAILED.
            for (int failing : new int[] {3, 5}) {
                while (loader.takeNextAd() != null) {
                }
                for (int i = 0; i < failing; i++) {
                    fields[i].set(loader, ""); // this request fails
                }
                loader.loadAll(true);
                Host.run(100);
                assertEquals(failing == 3, loader.isLoaded());
            }
            assertEquals(ApplyAdLoader.ApplyLoadState.FAILED, ApplyAdLoader.state);
            // With every request failed, the next take gives the Native_Theme_Apply value from
            // RemoteConfig, and that id still shows.
            String fallback = RemoteConfig.getConfig().getRemoteValue(AdPlacement.Native_Theme_Apply.ordinal());
            assertEquals(fallback, loader.takeNextAd());
            assertTrue(AdManager.getInstance().showInterstitial(fallback));
        } finally {
            // Restored in finally so later tests in the same sandbox get working ids even after a
            // failed assertion.
            for (int i = 0; i < 5; i++) {
                fields[i].set(loader, ids[i]);
            }
        }
    }

    /** A screen shows the best guide native ad in guide_native_ad_admob and refills; takes go in order. */
    @Test
    public void guideNativeAdsFillTheScreenInOrder() {
        GuideNativeAdLoader loader = GuideNativeAdLoader.getInstance();
        while (loader.takeNextAd() != null) {
        }
        // The first screen finds an empty queue and shows no ad; after the run, the next screen
        // finds the high unit.
        ViewGroup first = open(InstallActivity.class, null).findViewById(R.id.adContainer);
        assertEquals(0, first.getChildCount());
        Host.run(100);
        Activity next = open(InstallActivity.class, null);
        assertEquals("Ad: " + id(R.string.admob_native_page_banner_high), text(next, R.id.ad_title));
        assertFalse(text(next, R.id.ad_desc).isEmpty() || text(next, R.id.ad_button).isEmpty());
        assertTrue(next.findViewById(R.id.ad_title).isShown());
        for (int res : new int[] {R.string.admob_native_page_banner_high, R.string.admob_native_page_banner_medium,
                R.string.admob_native_page_banner_all}) {
            // The queue still gives high, medium and all in that order, then null.
            assertEquals("Ad: " + id(res), ((UnifiedNativeAd) loader.takeNextAd()).getHeadline());
        }
        assertNull(loader.takeNextAd());
    }

    /** Ads off: nothing loads (not even from the cache) or shows; the loaders report failure. */
    @Test
    public void adsOffLoadNothingAndReportFailure() throws Exception {
        Host.run(100);
        SplashAdLoader splash = freshSplashLoader();
        while (ApplyAdLoader.getInstance().takeNextAd() != null || GuideNativeAdLoader.getInstance().takeNextAd() != null) {
        }
        RemoteConfig.status = null;
        // Status cleared and ads switched off; the three loaders then run their launch loads.
        AdConfig.enabled = false;
        List<String> got = record(splash);
        splash.loadAll(true);
        ApplyAdLoader.getInstance().loadAll(true);
        GuideNativeAdLoader.getInstance().loadAll();
        Host.run(100);
        // Every splash callback is a failure, possibly several; the set compares only which kinds
        // arrived.
        assertEquals(Set.of("failed"), new HashSet<>(got));
        assertEquals(RemoteConfig.Status.FAILED, RemoteConfig.status);
        assertEquals(ApplyAdLoader.ApplyLoadState.FAILED, ApplyAdLoader.state);
        assertFalse(ApplyAdLoader.getInstance().hasLoadedAds());
        assertNull(GuideNativeAdLoader.getInstance().takeNextAd());
        assertFalse(AdManager.getInstance().showInterstitial(id(R.string.a4g_splash_medium)));
        assertTrue(InterstitialAd.shownAdUnitIds.isEmpty());
    }

    /** Opens the screen; a started intent must name it. */
    private static Activity open(Class<? extends Activity> type, Intent started) {
        // A null intent skips the check, and buildActivity then uses a default intent.
        if (started != null) {
            assertEquals(type.getName(), started.getComponent().getClassName());
        }
        return Robolectric.buildActivity(type, started).setup().get();
    }

    private static String id(int res) {
        return Host.app().getString(res);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Collects callbacks in arrival order, each loaded ad id or the word failed; the list fills as
     * the looper runs.
     */
    private static List<String> record(SplashAdLoader loader) {
        List<String> got = new ArrayList<>();
        loader.setListener(new SplashAdLoader.SplashListener() {
            @Override
            public void onFailed() {
                got.add("failed");
            }

            @Override
            public void onLoaded(String ad) {
                got.add(ad);
            }
        });
        return got;
    }

    /** The splash loader as a new process has it (the sandbox keeps the singleton between tests). */
    private static SplashAdLoader freshSplashLoader() throws Exception {
        // Clears the loaded and failed SparseArrays and zeroes pendingCount by reflection; these
        // names must match SplashAdLoader's private fields.
        SplashAdLoader loader = SplashAdLoader.getInstance();
        for (String name : new String[] {"loadedAds", "failedAds"}) {
            Field field = SplashAdLoader.class.getDeclaredField(name);
            field.setAccessible(true);
            ((SparseArray<?>) field.get(loader)).clear();
        }
        Field count = SplashAdLoader.class.getDeclaredField("pendingCount");
        count.setAccessible(true);
        count.setInt(loader, 0);
        return loader;
    }
}
