/*
 * Robolectric tests of the splash (install) and apply screens without a push. They check which
 * screen each tap opens, which extras are passed on and which events are logged. They also cover
 * the blurred screenshot background, the preloaded splash interstitial, and install_page_count
 * going up on resume. Last, they check that a reminder alarm is set on leaving only while the
 * keyboard is missing. setUp marks privacy as answered.
 */
package app.tests;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.ads.loader.SplashAdLoader;
import app.data.config.model.constants.ThemeIds;

import com.bralerix.plugin.activity.ApplyActivity;
import com.bralerix.plugin.activity.InstallActivity;
import com.bralerix.plugin.activity.SplashActivity;
import com.bralerix.plugin.manager.App;
import com.bralerix.plugin.manager.RemoteConfig;
import com.bralerix.plugin.themestore.activity.TabThemeActivity;
import com.google.android.gms.ads.InterstitialAd;
import com.ikeyboard.theme.glitter_marble.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
public class SplashScreensTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());
        // commit writes synchronously, so the answer is in place before any screen starts.
        prefs.edit().putBoolean("isAgree", true).commit();
    }

    @Test
    public void applyScreenTapOpensTheThemeScreen() {
        Intent launch = new Intent(Host.app(), ApplyActivity.class)
                .putExtra("data", "").putExtra("openType", "SmartCross").putExtra("ad_id", "ad");
        Activity activity = Robolectric.buildActivity(ApplyActivity.class, launch).setup().get();
        activity.findViewById(R.id.rootView).performClick();

        Intent next = Host.nextStarted();
        assertEquals(TabThemeActivity.class.getName(), next.getComponent().getClassName());
        // The push extras are dropped while ad_id is kept.
        assertFalse(next.hasExtra("data") || next.hasExtra("openType"));
        assertEquals("ad", next.getStringExtra("ad_id"));
        assertTrue(activity.isFinishing());
        assertTrue(logged("splash_page", "click_to_apply"));
    }

    @Test
    public void installFragmentTapOpensTheInstallScreen() {
        Activity activity = start(SplashActivity.class);
        ImageView blur = activity.findViewById(R.id.iv_bg_blur);
        // Waits until the blurred screenshot replaces the layout's default background.
        Host.await(() -> blurRes(blur) != R.drawable.keyboard_background);
        assertEquals(Host.app().getString(R.string.set_as_wallpaper_install), ((TextView) activity.findViewById(R.id.ctaBtn)).getText().toString());
        // The finger hint is shown on the install call to action.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.finger).getVisibility());
        // The screenshot loaded and its blurred copy replaced the layout's background.
        assertNotEquals(R.drawable.keyboard_background, blurRes(blur));
        activity.findViewById(R.id.install).performClick();

        Intent next = Host.nextStarted();
        assertEquals(InstallActivity.class.getName(), next.getComponent().getClassName());
        // The install tap asks the install screen to apply the wallpaper.
        assertTrue(next.getBooleanExtra("apply_wallpaper", false));
        assertTrue(activity.isFinishing());
        assertTrue(logged("splash_button", "click_to_install"));
    }

    @Test
    public void eachElementNamesItsCategoryAndCloseSkipsTheWallpaper() {
        Activity apply = start(ApplyActivity.class);
        apply.findViewById(R.id.rlPreview).performClick();
        assertEquals(TabThemeActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
        // The preview area logs splash_preview, while the root view logs splash_page and the
        // install button logs splash_button.
        assertTrue(logged("splash_preview", "click_to_apply"));

        Activity splash = start(SplashActivity.class);
        splash.findViewById(R.id.rlPreview).performClick();
        assertTrue(Host.nextStarted().getBooleanExtra("apply_wallpaper", false));
        assertTrue(logged("splash_preview", "click_to_install"));

        splash = start(SplashActivity.class);
        View close = splash.findViewById(R.id.close);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        Intent next = Host.nextStarted();
        assertEquals(InstallActivity.class.getName(), next.getComponent().getClassName());
        // A default of true makes this fail if the extra is missing, so close must pass false
        // explicitly.
        assertFalse(next.getBooleanExtra("apply_wallpaper", true));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void applyScreenShowsAPreloadedSplashAdOnceAndIgnoresBack() {
        // Lets the splash ad preload finish before the screen starts.
        Host.run(500);
        // Resets the status and the list of shown ad units so only this screen's show is counted.
        RemoteConfig.status = null;
        InterstitialAd.shownAdUnitIds.clear();
        Activity activity = start(ApplyActivity.class);
        // The splash ad unit expected to be shown first.
        String first = Host.app().getString(R.string.a4g_splash_high);
        assertEquals(RemoteConfig.Status.SHOWED, RemoteConfig.status);
        assertEquals(java.util.List.of(first), InterstitialAd.shownAdUnitIds);
        assertTrue(logged("splash_page", "show_to_apply"));
        // Back is ignored, and the screen does not finish.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        Host.run(500);
        // Another 500 ms reloads the same unit, so it can be taken again.
        assertEquals(first, SplashAdLoader.getInstance().takeLoadedAd());

        // Nothing preloaded: no show, the status stays.
        while (!SplashAdLoader.getInstance().takeLoadedAd().isEmpty()) { }
        RemoteConfig.status = null;
        Robolectric.buildActivity(ApplyActivity.class).setup();
        // With nothing preloaded no ad is shown: the status stays null and there is still one
        // shown unit.
        assertNull(RemoteConfig.status);
        assertEquals(1, InterstitialAd.shownAdUnitIds.size());
    }

    @Test
    public void resumesAreCountedAndLeavingRemindsOnlyWhileTheKeyboardIsMissing() {
        AlarmManager alarms = Host.app().getSystemService(AlarmManager.class);
        Host.install(ThemeIds.ID_C, 1300);
        ActivityController<ApplyActivity> controller = Robolectric.buildActivity(ApplyActivity.class).setup();
        // The count is written on the worker handler's looper, so that looper is drained before
        // the preference is read.
        shadowOf(App.getWorkerHandler().getLooper()).idle();
        assertEquals(1, prefs.getInt("install_page_count", 0));
        controller.pause().resume();
        shadowOf(App.getWorkerHandler().getLooper()).idle();
        // Each resume adds one: setup's resume gives 1, and pause then resume gives 2.
        assertEquals(2, prefs.getInt("install_page_count", 0));
        controller.pause().stop().destroy();
        // With the keyboard installed, leaving schedules no reminder.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());

        shadowOf(Host.app().getPackageManager()).deletePackage(ThemeIds.ID_C);
        Robolectric.buildActivity(ApplyActivity.class).setup().pause().stop().destroy();
        // After the package is removed, leaving the screen schedules one.
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    private static Activity start(Class<? extends Activity> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    private static int blurRes(ImageView blur) {
        // Resource id the drawable was inflated from, as recorded by Robolectric's shadow.
        return shadowOf(blur.getDrawable()).getCreatedFromResId();
    }

    private static boolean logged(String category, String action) {
        // An exact match that needs extra and params to be null, unlike PrivacyTest's prefix
        // match.
        return Host.events().contains("category=" + category + " action=" + action + " extra=null params=null");
    }
}
