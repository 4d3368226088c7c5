/*
 * Robolectric tests of applying the theme from the theme screen. open installs the keyboard at a
 * version code and can enable it as an input method. It then makes the apply ad load fail and
 * reaches the theme screen through the apply screen's tap, the way users do. An applied theme is
 * handed to the keyboard by an APPLY_THEME intent that sets "apply_kb". A version below 1200
 * brings an update banner and a warning dialog, and a disabled keyboard first sends the user to
 * input settings, with the hand-over on the next resume. setUp turns ads on and marks privacy as
 * answered.
 */
package app.tests;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ads.loader.ApplyAdLoader;
import app.data.config.model.constants.ThemeIds;
import app.plugin.feature.AdConfig;

import com.bralerix.plugin.activity.ApplyActivity;
import com.bralerix.plugin.activity.SplashActivity;
import com.bralerix.plugin.themestore.activity.TabThemeActivity;
import com.bralerix.plugin.view.PreviewThemeView;
import com.google.android.gms.ads.InterstitialAd;
import com.ikeyboard.theme.glitter_marble.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
public class ThemeApplyTest {
    /**
     * Package of the keyboard that receives the theme.
     */
    private static final String KB = ThemeIds.ID_C;
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());

    @Before
    public void setUp() {
        // Ads on, so the interstitial counts below mean something.
        AdConfig.enabled = true;
        prefs.edit().putBoolean("isAgree", true).commit(); // privacy answered: no dialog
    }

    /** The keyboard at that version; the apply screen as the splash apply screen opens it. */
    private ActivityController<TabThemeActivity> open(int version, boolean enabled) {
        Host.install(KB, version);
        if (enabled) {
            enable();
        }
        Host.run(1000);
        // A failed apply-ad load keeps an interstitial off the theme screen's resume.
        ApplyAdLoader.state = ApplyAdLoader.ApplyLoadState.FAILED;
        // Takes the intent the apply screen started, so the theme screen gets the same extras.
        Robolectric.buildActivity(ApplyActivity.class).setup().get().findViewById(R.id.rootView).performClick();
        Intent intent = Host.nextStarted();
        assertEquals(TabThemeActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<TabThemeActivity> c = Robolectric.buildActivity(TabThemeActivity.class, intent).setup();
        Host.run(500);
        return c;
    }

    private static void enable() {
        shadowOf(Host.app().getSystemService(InputMethodManager.class)).setEnabledInputMethodInfoList(
                List.of(new InputMethodInfo(KB, KB + ".Ime", "Keyboard", null)));
    }

    private void assertHandOver() {
        Intent i = Host.nextStarted();
        // The action is the keyboard package plus ".APPLY_THEME", sent to that package with this
        // app's package as theme_package.
        assertEquals(KB + ".APPLY_THEME", i.getAction());
        assertEquals(KB, i.getPackage());
        assertEquals(Host.app().getPackageName(), i.getStringExtra("theme_package"));
        assertTrue(prefs.getBoolean("apply_kb", false));
    }

    private static int fingerBelow(TabThemeActivity a) {
        // Id of the view the finger hint sits below, taken from its BELOW layout rule.
        return ((RelativeLayout.LayoutParams) a.findViewById(R.id.finger).getLayoutParams()).getRule(RelativeLayout.BELOW);
    }

    @Test
    public void applyHandsTheThemeToAnUpToDateEnabledKeyboard() {
        ActivityController<TabThemeActivity> c = open(1200, true);
        TabThemeActivity a = c.get();
        // Version 1200 is the first without the banner; 1199 is treated as too old.
        assertNull("no update banner at level 12", a.findViewById(R.id.contentTV));
        assertEquals(R.drawable.ic_logo_ikey,
                shadowOf(((ImageView) a.findViewById(R.id.ic_icon)).getDrawable()).getCreatedFromResId());
        // Before applying, the finger points below the keyboard icon.
        assertEquals(R.id.ic_icon, fingerBelow(a));
        InterstitialAd.shownAdUnitIds.clear();

        a.findViewById(R.id.install).performClick();
        Host.run(500);
        // An up-to-date, enabled keyboard gets no dialog.
        assertNull(ShadowDialog.getLatestDialog());
        assertHandOver();
        // Applying shows one interstitial and sets the active notification to its applied text.
        assertEquals(1, InterstitialAd.shownAdUnitIds.size());
        Notification n = shadowOf(Host.app().getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals(a.getString(R.string.active_notification_text_applied), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(Host.events().stream().anyMatch(e -> e.startsWith("category=active_click ")));
        c.pause().resume();
        // After an apply, a resume moves the finger hint to the wallpaper container.
        assertEquals("the finger moves on to the wallpaper", R.id.install_container, fingerBelow(a));
    }

    @Test
    public void tooOldKeyboardAsksToUpdateAndShowsTheBanner() {
        TabThemeActivity a = open(1199, true).get();
        // Version code 1199 is shown as "11.99.0" in the banner and warning texts.
        String version = "11.99.0", type = a.getString(R.string.gravity_keyboard), store = "market://details?id=" + KB;
        TextView text = a.findViewById(R.id.contentTV);
        View banner = (View) text.getParent();
        assertEquals(a.getString(R.string.update_content, version, type), text.getText().toString());
        assertEquals(View.VISIBLE, banner.getVisibility());
        // A translation of 0 means the banner has fully slid in.
        assertEquals("slid in", 0f, banner.getTranslationY(), 0.01f);
        banner.performClick();
        assertEquals(store, Host.nextStarted().getDataString());

        a.findViewById(R.id.install).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.keyboard_low_version_warning, type, version, type),
                ((TextView) dialog.findViewById(R.id.contentTV)).getText().toString());
        // The update button closes the dialog and starts only the store page, nothing more.
        dialog.findViewById(R.id.updateBtn).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(store, Host.nextStarted().getDataString());
        assertNull(Host.nextStarted());

        a.findViewById(R.id.rlPreview).performClick();
        // "Apply anyway" hands the theme over despite the old version.
        ShadowDialog.getLatestDialog().findViewById(R.id.applyAnywayBtn).performClick();
        assertHandOver();
    }

    @Test
    public void fingerHintKeepsOneListenerThroughResumesAndReattach() throws Exception {
        ActivityController<TabThemeActivity> c = open(1300, true);
        View view = c.get().findViewById(R.id.install);
        // Walks up from the install button to the enclosing PreviewThemeView.
        while (!(view instanceof PreviewThemeView)) {
            view = (View) view.getParent();
        }
        Host.checkFingerHint(c, view);
    }

    @Test
    public void notEnabledOpensInputSettingsThenHandsOverOnResume() {
        ActivityController<TabThemeActivity> c = open(1300, false);
        c.get().findViewById(R.id.install).performClick();
        // A disabled keyboard only opens input method settings; no hand-over yet.
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, Host.nextStarted().getAction());
        assertNull(Host.nextStarted());

        enable();
        // Once enabled, the next resume hands over.
        c.pause().resume();
        assertHandOver();
        c.pause().resume();
        // A later resume does not hand over again.
        assertNull("handed over once", Host.nextStarted());
    }

    @Test
    public void resumeShowsThePreloadedInterstitialOnceAndRedirectsWithoutKeyboard() {
        Host.install(KB, 1300);
        Host.run(1000);
        // After 1000 ms the apply ad has loaded, so the next resume can show it.
        assertEquals(ApplyAdLoader.ApplyLoadState.LOADED, ApplyAdLoader.state);
        InterstitialAd.shownAdUnitIds.clear();
        // Privacy unanswered, yet the first resume shows the interstitial and no dialog.
        prefs.edit().putBoolean("isAgree", false).commit();
        ActivityController<TabThemeActivity> c = Robolectric.buildActivity(TabThemeActivity.class).setup();
        Host.run(500);
        assertEquals(1, InterstitialAd.shownAdUnitIds.size());
        assertNull("no privacy dialog on that resume", ShadowDialog.getLatestDialog());
        // The second resume shows the privacy dialog and no second interstitial.
        c.pause().resume();
        Host.run(500);
        assertEquals(1, InterstitialAd.shownAdUnitIds.size());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_agree).performClick();

        // With the keyboard removed, the theme screen sends the user to the splash screen with
        // source "applied" and finishes.
        shadowOf(Host.app().getPackageManager()).deletePackage(KB);
        TabThemeActivity gone = Robolectric.buildActivity(TabThemeActivity.class).setup().get();
        Intent i = Host.nextStarted();
        assertEquals(SplashActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("applied", i.getStringExtra("source"));
        assertTrue(gone.isFinishing());
    }
}
