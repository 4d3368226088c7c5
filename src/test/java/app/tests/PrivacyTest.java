/*
 * Robolectric tests of the privacy consent dialog. Each test opens it through
 * PrivacyDialog.showWithCallback or through the theme screen, then taps its buttons, sends back
 * keys or clicks its policy link. It then checks the stored "isAgree" preference,
 * UserSettings.privacyAccepted, the toasts, how often the callback ran and the event lines in
 * Host.events. The dialog is held in a static field, so setUp clears it and sets a SIM country
 * before each test; that country picks the EU or non-EU variant.
 */
package app.tests;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import app.ads.loader.ApplyAdLoader;
import app.data.config.model.constants.ThemeIds;
import app.plugin.sdk.common.settings.UserSettings;
import app.privacy.PrivacyDialog;

import com.bralerix.plugin.themestore.activity.TabThemeActivity;
import com.ikeyboard.theme.glitter_marble.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
public class PrivacyTest {
    /**
     * Default preferences of the test application; the dialog reads and writes its "isAgree"
     * answer here.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());
    /**
     * Runs of the callback passed by show; show resets it to 0 and the tests read it after each
     * answer.
     */
    private int calls;

    @Before
    public void setUp() throws Exception {
        // A dialog an earlier test left showing would turn every show into a skip.
        java.lang.reflect.Field f = PrivacyDialog.class.getDeclaredField("privacyDialog");
        f.setAccessible(true);
        // The field is static, so set(null, null) clears it on the class itself.
        f.set(null, null);
        // A non-EU country by default, so the dialog has its "no" button unless a test changes the
        // country.
        country("US");
    }

    private static void country(String iso) {
        // PrivacyDialog.isEuUser is decided from this SIM country code.
        shadowOf(Host.app().getSystemService(TelephonyManager.class)).setSimCountryIso(iso);
    }

    /** Shows the dialog unanswered, counting the callback's runs from 0. */
    private Dialog show(Activity a) {
        // Forces the unanswered state; commit writes it synchronously, before the dialog reads it.
        prefs.edit().putBoolean("isAgree", false).commit();
        calls = 0;
        PrivacyDialog.showWithCallback(a, () -> calls++);
        // Robolectric's most recent dialog; this is the privacy dialog unless the show was
        // skipped.
        return ShadowDialog.getLatestDialog();
    }

    private static void tap(Dialog d, int id) {
        // Clicks the view and then drains the main looper, so dismissal, toasts and queued event
        // writes finish before the assertions.
        d.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean back(Dialog d) {
        // Sends a full back press, down then up, and returns whether the down event was handled;
        // idles the looper like tap.
        boolean handled = d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    private static boolean logged(String category, String action) {
        // Matches by the "category=… action=…" prefix followed by a space, so extra and params can
        // be anything, while a longer action name such as "pop_show_x" does not match "pop_show".
        return Host.events().stream().anyMatch(e -> e.startsWith("category=" + category + " action=" + action + " "));
    }

    @Test
    public void dialogOnTheApplyScreenStoresAgreeAndRunsTheCallback() {
        Host.install(ThemeIds.ID_C, 1100); // too old: the callback shows the update banner
        Host.run(1000);
        // A failed apply-ad load means no interstitial takes the resume, so the privacy dialog
        // appears instead.
        ApplyAdLoader.state = ApplyAdLoader.ApplyLoadState.FAILED;
        TabThemeActivity a = Robolectric.buildActivity(TabThemeActivity.class).setup().get();
        Host.run(300);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertTrue(((TextView) d.findViewById(R.id.tv_content)).getText().toString().contains(a.getString(R.string.app_name)));
        assertNull("the banner waits for the answer", a.findViewById(R.id.contentTV));
        assertFalse("events are held", logged("privacy_pop", "pop_show"));

        // Agreeing releases the held events and runs the callback, which then adds the update
        // banner.
        tap(d, R.id.btn_agree);
        assertFalse(d.isShowing());
        assertTrue(prefs.getBoolean("isAgree", false));
        assertTrue(UserSettings.privacyAccepted);
        assertEquals(a.getString(R.string.privacy_agree_toast), ShadowToast.getTextOfLatestToast());
        assertNotNull(a.findViewById(R.id.contentTV));
        assertTrue("then written", logged("privacy_pop", "pop_show") && logged("privacy_pop", "button_click"));
    }

    @Test
    public void outsideTheEuNoAndBackDeclineAndThePolicyLinkOpens() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog d = show(a);
        TextView content = d.findViewById(R.id.tv_content);
        Spanned text = (Spanned) content.getText();
        // The first clickable span must start where the policy phrase starts in the dialog text.
        ClickableSpan link = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        assertEquals(text.toString().indexOf(a.getString(R.string.privacy_policy)), text.getSpanStart(link));
        // The span starts a view intent for the policy page, which Host.nextStarted returns.
        link.onClick(content);
        assertEquals("https://www.policy-host.example/privacy_emoji_theme_keyboard.html", Host.nextStarted().getDataString());

        UserSettings.privacyAccepted = true; // "no" must set it, not leave it
        tap(d, R.id.btn_no);
        assertFalse(d.isShowing());
        // "No" still stores isAgree true: the dialog counts as answered, and privacyAccepted holds
        // the choice itself.
        assertTrue(prefs.getBoolean("isAgree", false));
        assertFalse(UserSettings.privacyAccepted);
        assertEquals(a.getString(R.string.privacy_no_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(1, calls);
        // The link click is logged under eu_privacy_pop even for this non-EU user.
        assertTrue(logged("eu_privacy_pop", "privacy_clause_click"));

        // A fresh unanswered dialog; show resets calls to 0.
        d = show(a);
        // Outside the EU, back is handled: it closes the dialog, stores the answer and runs the
        // callback once (calls goes from 0 to 1).
        assertTrue(back(d));
        assertFalse(d.isShowing());
        assertTrue(prefs.getBoolean("isAgree", false));
        assertEquals(1, calls);
    }

    @Test
    public void inTheEuThereIsNoNoAndBackKeepsTheDialog() {
        country("CI");
        // CI does not count as an EU country; HR below gets the EU variant.
        assertFalse(PrivacyDialog.isEuUser(Host.app()));
        country("HR");
        Dialog d = show(Robolectric.buildActivity(Activity.class).setup().get());
        // The EU variant hides "no" and swallows back: the dialog stays open, no answer is stored
        // and the callback does not run.
        assertEquals(View.GONE, d.findViewById(R.id.btn_no).getVisibility());
        back(d);
        assertTrue(d.isShowing());
        assertFalse(prefs.getBoolean("isAgree", false));
        assertEquals(0, calls);

        tap(d, R.id.btn_agree);
        assertEquals(1, calls);
        // The back press is logged under privacy_pop, the agree tap under eu_privacy_pop.
        assertTrue(logged("privacy_pop", "back_click") && logged("eu_privacy_pop", "button_click"));
    }

    @Test
    public void skippedShowsRunTheCallbackOnceRightAway() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog first = show(a);
        int[] skipped = {0};
        // While first is still showing, a second show opens nothing and runs its callback at once.
        PrivacyDialog.showWithCallback(a, () -> skipped[0]++);
        assertEquals("already showing", 1, skipped[0]);
        tap(first, R.id.btn_agree);
        // Once the dialog is answered, show skips and runs the callback straight away.
        PrivacyDialog.showWithCallback(a, () -> skipped[0]++);
        assertEquals("already answered", 2, skipped[0]);

        prefs.edit().putBoolean("isAgree", false).commit();
        a.finish();
        // Even with the answer reset, a finishing activity makes show skip.
        PrivacyDialog.showWithCallback(a, () -> skipped[0]++);
        assertEquals("finishing", 3, skipped[0]);
        // None of the three skipped calls made a dialog, and calls is still 1 from the agree tap
        // on first.
        assertSame("no other dialog", first, ShadowDialog.getLatestDialog());
        assertEquals(1, calls);
    }
}
