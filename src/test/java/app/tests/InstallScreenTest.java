/*
 * Robolectric tests of InstallActivity, the screen that sends users to the store for the keyboard.
 * They cover its store and promotion clicks, the events and preference counts those clicks record,
 * moving on to the splash once the keyboard is installed, the finger hint, and the apply_wallpaper
 * extra. Each test starts with isAgree set. fromSplash obtains the real intent by tapping install
 * on a SplashActivity, and install builds the activity with a given intent and runs Host for 500
 * ms. Clicks are checked through Host.nextStarted for the started intent and Host.events for the
 * logged event lines.
 */
package app.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.view.View;

import app.data.config.model.constants.ThemeIds;

import com.bralerix.plugin.activity.InstallActivity;
import com.bralerix.plugin.activity.SplashActivity;
import com.ikeyboard.theme.glitter_marble.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWallpaperManager;


import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
public class InstallScreenTest {
    /**
     * The wallpaper promotion's package, never installed here, so its click must lead to a store
     * page.
     */
    private static final String WALLPAPER_APP = "com.anime.girly.pink.cute.kawaii.wallpapers.backgrounds.uhd4k";
    /**
     * The launcher promotion's package, installed in
     * promotionOpensItsAppWhenInstalledElseItsStorePage together with a launcher activity.
     */
    private static final String LAUNCHER_APP =
            "com.call.flash.theme.emoji.wallpaper.lock.screen.security.smooth.efficiency.color.phone.launcher";

    @Before
    public void agreed() {
        // commit writes synchronously, so the flag is stored before any activity reads it.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("isAgree", true).commit();
    }

    /** The InstallActivity intent the splash screen's install tap sends. */
    private static Intent fromSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Host.run(500);
        splash.findViewById(R.id.install).performClick();
        Intent intent = Host.nextStarted();
        // Fails early if the splash's install tap did not lead to InstallActivity.
        assertEquals(InstallActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static ActivityController<InstallActivity> install(Intent intent) {
        ActivityController<InstallActivity> c = Robolectric.buildActivity(InstallActivity.class, intent).setup();
        Host.run(500);
        return c;
    }

    private static String lastEvent() {
        // List.get(-1) throws when no event has been logged yet.
        return Host.events().get(Host.events().size() - 1);
    }

    @Test
    public void installTapOpensTheChannelsStorePageWithCounts() {
        InstallActivity activity = install(fromSplash()).get();
        // Waits until install_page_count reaches 2: once from the splash and once from this
        // screen.
        Host.await(() -> PreferenceManager.getDefaultSharedPreferences(Host.app()).getInt("install_page_count", 0) == 2);

        activity.findViewById(R.id.install).performClick();
        Intent store = Host.nextStarted();
        // The keyboard is not installed, so the tap opens the ID_C market page.
        assertEquals("market://details?id=" + ThemeIds.ID_C, store.getDataString());
        assertTrue(lastEvent(), lastEvent().contains("category=keyboard_button action=install_click"));
        // resumed once as the splash's install view, once here
        assertTrue(lastEvent(), lastEvent().contains("splash_install_resume_count=2, splash_install_click_count=1"));

        activity.findViewById(R.id.rlPreview).performClick();
        assertEquals("market://details?id=" + ThemeIds.ID_C, Host.nextStarted().getDataString());
        assertTrue(lastEvent(), lastEvent().contains("category=keyboard_preview action=install_click"));
        // The preview tap raises the click count from 1 to 2.
        assertTrue(lastEvent(), lastEvent().contains("splash_install_click_count=2"));
    }

    @Test
    public void promotionOpensItsAppWhenInstalledElseItsStorePage() {
        Host.install(LAUNCHER_APP, 100);
        // A launcher ResolveInfo for that package, so a MAIN/LAUNCHER intent limited to it can
        // resolve to an activity.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = LAUNCHER_APP;
        info.activityInfo.name = "Main";
        shadowOf(Host.app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(LAUNCHER_APP), info);
        InstallActivity activity = install(new Intent()).get();

        // With the launcher installed, the wallpaper promotion's ad tag is shown and the
        // launcher's is hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wallpaperPromotionAdTagTV).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.launcherAdTV).getVisibility());

        activity.findViewById(R.id.wallpaperPromotionLayout).performClick();
        Intent store = Host.nextStarted();
        // Only the prefix is fixed; the referrer value after it is not checked.
        assertTrue(store.getDataString(), store.getDataString().startsWith("market://details?id=" + WALLPAPER_APP + "&referrer="));
        assertTrue(lastEvent(), lastEvent().contains("category=wallpaper_button action=install_click"));

        activity.findViewById(R.id.launcherLayout).performClick();
        // The installed launcher is started directly rather than through the store.
        assertEquals(LAUNCHER_APP, Host.nextStarted().getComponent().getPackageName());
        // Any event is searched, not only the last one, since other events may follow the click.
        assertTrue(Host.events().toString(), Host.events().stream().anyMatch(
                e -> e.contains("category=launcher_button action=start_click")));
    }

    @Test
    public void resumeWithTheKeyboardInstalledGoesOnToSplash() {
        ActivityController<InstallActivity> c = install(new Intent().putExtra("source", "push"));
        // The keyboard is missing, so nothing opens, and back does not finish the screen.
        assertNull(Host.nextStarted());
        c.get().onBackPressed();
        assertFalse(c.get().isFinishing());

        Host.install(ThemeIds.ID_C, 1300);
        // A pause and resume after installing makes the screen move on to the splash, passing the
        // source extra along.
        c.pause().resume();
        Intent next = Host.nextStarted();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("push", next.getStringExtra("source"));
    }

    @Test
    public void fingerHintKeepsOneListenerThroughResumesAndReattach() throws Exception {
        ActivityController<InstallActivity> c = install(new Intent());
        Host.checkFingerHint(c, c.get().findViewById(R.id.splash_install_view));
    }

    @Test
    public void applyWallpaperExtraSetsTheThemeWallpaper() {
        ShadowWallpaperManager wallpapers = shadowOf(WallpaperManager.getInstance(Host.app()));
        install(new Intent().putExtra("apply_wallpaper", false));
        Host.run(1000);
        // With false, no system wallpaper is set even after 1000 ms.
        assertNull(wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM));
        install(new Intent().putExtra("apply_wallpaper", true));
        // With true, the wallpaper is set in the background, so the test waits for the bitmap.
        Host.await(() -> wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM) != null);
        assertNotNull(wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM));
    }
}
