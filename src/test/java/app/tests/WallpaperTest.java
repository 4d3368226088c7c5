/*
 * Drives WallpaperActivity under Robolectric and checks four behaviours: applying the theme
 * wallpaper, the install button shown when the keyboard package is missing, the failure text when
 * external storage is unknown, and an interstitial on back and on close. Each test stores the
 * agreement flag first, then opens the screen with a source extra that decides what it starts
 * afterwards. Host steps the main looper so that background work and posted ad callbacks finish
 * before the asserts run. Events are checked by matching EventTracker log lines.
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
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.data.config.model.constants.ThemeIds;

import com.app.data.prefs.PrefUtil;
import com.bralerix.plugin.activity.InstallActivity;
import com.bralerix.plugin.activity.SplashActivity;
import com.bralerix.plugin.activity.WallpaperActivity;
import com.bralerix.plugin.keeplive.util.DimensUtil;
import com.google.android.gms.ads.InterstitialAd;
import com.ikeyboard.theme.glitter_marble.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWallpaperManager;


import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {

    /**
     * Stores isAgree=true in the default preferences before every test, and commit writes it
     * before returning, so the flag is set before any activity is built.
     */
    @Before
    public void agreed() {
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("isAgree", true).commit();
    }

    /**
     * Builds the screen with the given source extra through create, start and resume, then gives
     * it 1000 ms of app time (ten 100 ms looper steps) before the caller asserts.
     */
    private static WallpaperActivity open(String source) {
        WallpaperActivity activity = Robolectric.buildActivity(WallpaperActivity.class,
                new Intent().putExtra("source", source)).setup().get();
        Host.run(1000);
        return activity;
    }

    /**
     * Robolectric's shadow of the app's WallpaperManager, used to read back the bitmap the app set
     * for FLAG_SYSTEM or FLAG_LOCK.
     */
    private static ShadowWallpaperManager wallpapers() {
        return shadowOf(WallpaperManager.getInstance(Host.app()));
    }

    @Test
    public void setAsWallpaperSetsTheThemeWallpaperAndStoresTheFlag() {
        InstallActivity install = Robolectric.buildActivity(InstallActivity.class).setup().get();
        Host.run(500);
        install.findViewById(R.id.setAsWallpaperTV).performClick();
        Intent intent = Host.nextStarted();
        assertEquals(WallpaperActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("splash", intent.getStringExtra("source"));
        // Clicking only starts WallpaperActivity with source splash; until that activity runs, no
        // system wallpaper is set.
        assertNull(wallpapers().getBitmap(WallpaperManager.FLAG_SYSTEM));

        Robolectric.buildActivity(WallpaperActivity.class, intent).setup();
        // The stored flag is the signal that the background apply has finished.
        Host.await(() -> PrefUtil.getBoolean(Host.app(), "apply_wallpaper"));
        assertNotNull(wallpapers().getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertNotNull(wallpapers().getBitmap(WallpaperManager.FLAG_LOCK));
        // Checked again because Host.await returns without failing after 600 polls.
        assertTrue(PrefUtil.getBoolean(Host.app(), "apply_wallpaper"));
    }

    @Test
    public void fingerHintKeepsOneListenerThroughResumesAndReattach() throws Exception {
        ActivityController<WallpaperActivity> c = Robolectric.buildActivity(WallpaperActivity.class,
                new Intent().putExtra("source", "home")).setup();
        Host.await(() -> PrefUtil.getBoolean(Host.app(), "apply_wallpaper"));
        // Pauses, resumes and re-attaches installView, then asserts that each ValueAnimator field
        // of the view still has exactly one listener.
        Host.checkFingerHint(c, c.get().findViewById(R.id.installView));
    }

    @Test
    public void keyboardMissingShowsInstallButtonElseHidesItAndGoesOnToSplash() {
        WallpaperActivity missing = open("splash");
        assertEquals(View.VISIBLE, missing.findViewById(R.id.install_container).getVisibility());
        missing.findViewById(R.id.install).performClick();
        // The store link must name ThemeIds.ID_C and carry a referrer.
        assertTrue(Host.nextStarted().getDataString().startsWith("market://details?id=" + ThemeIds.ID_C + "&referrer="));
        String last = Host.events().get(Host.events().size() - 1);
        // The install click must be the last event logged, with a splash click count of 1.
        assertTrue(last, last.contains("keyboard_button_set_wall action=install_click"));
        assertTrue(last, last.contains("splash_install_click_count=1"));
        // The click starts only the store intent and nothing after it.
        assertNull(Host.nextStarted());

        // Version code 1300 is installed as version name 13.0.0, so the next screen sees the
        // keyboard as present.
        Host.install(ThemeIds.ID_C, 1300);
        WallpaperActivity installed = open("splash");
        assertEquals(View.GONE, installed.findViewById(R.id.install_container).getVisibility());
        // With the container gone, the description's top margin is expected to be 15 dp converted
        // to pixels.
        assertEquals(DimensUtil.dpToPx(15), ((ViewGroup.MarginLayoutParams)
                installed.findViewById(R.id.description).getLayoutParams()).topMargin);
        // With source splash and the keyboard present, the screen moves on to SplashActivity,
        // while the home source below starts nothing.
        assertEquals(SplashActivity.class.getName(), Host.nextStarted().getComponent().getClassName());

        open("home");
        assertNull(Host.nextStarted());
    }

    @Test
    public void noExternalDirShowsApplyFailed() {
        // The test expects that in this storage state the screen shows the failure text and writes
        // neither a wallpaper nor the flag.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        TextView description = open("home").findViewById(R.id.description);
        Host.await(() -> "Apply Failed!".contentEquals(description.getText()));
        assertEquals("Apply Failed!", description.getText().toString());
        assertNull(wallpapers().getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertFalse(PrefUtil.getBoolean(Host.app(), "apply_wallpaper"));
    }

    /**
     * Counts the EventTracker lines logged so far that contain the text, so callers can compare
     * counts before and after an action.
     */
    private static long count(String text) {
        return Host.events().stream().filter(e -> e.contains(text)).count();
    }

    @Test
    public void backAndCloseShowAnApplyInterstitialAndLogTheirEvents() {
        Host.run(1000);
        WallpaperActivity back = open("home");
        // shownAdUnitIds is static and shared by every screen, so it is cleared to count only this
        // screen's show.
        InterstitialAd.shownAdUnitIds.clear();
        // Baseline, so that after the back press exactly one more loaded event is expected.
        long loads = count("category=ad_apply action=loaded");
        back.onBackPressed();
        Host.run(1000);
        assertTrue(back.isFinishing());
        assertEquals(1, InterstitialAd.shownAdUnitIds.size());
        assertEquals(1, count("category=ad_apply action=closed"));
        assertEquals(loads + 1, count("category=ad_apply action=loaded"));
        assertEquals(1, count("action=install_back_click"));
        assertEquals(0, count("action=install_close_click"));

        WallpaperActivity close = open("home");
        InterstitialAd.shownAdUnitIds.clear();
        // ivBack logs install_close_click, so the back-click count stays at the 1 left by the
        // first screen.
        close.findViewById(R.id.ivBack).performClick();
        Host.run(1000);
        assertTrue(close.isFinishing());
        assertEquals(1, InterstitialAd.shownAdUnitIds.size());
        assertEquals(1, count("action=install_close_click"));
        assertEquals(1, count("action=install_back_click"));
    }
}
