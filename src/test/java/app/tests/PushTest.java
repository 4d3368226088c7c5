/*
 * Robolectric tests of the promoted-app push. Each screen is started with a JSON "data" extra,
 * openType "SmartCross" and showAlert. The tests check the splash texts and icon padding, the
 * store intent built from the payload, the close button that appears after a delay, and exact
 * event lines in Host.events. setUp marks privacy as answered so no dialog gets in the way. Data
 * of "" or "null", and a push already used, fall back to the usual flow.
 */
package app.tests;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import app.data.config.model.constants.ThemeIds;

import com.bralerix.plugin.activity.ApplyActivity;
import com.bralerix.plugin.activity.InstallActivity;
import com.bralerix.plugin.activity.SplashActivity;
import com.bralerix.plugin.themestore.activity.TabThemeActivity;
import com.ikeyboard.theme.glitter_marble.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Push payload: smart_cross_id and title come back as push_id=42 and app=Puzzle in the click
     * event, and pkg_name becomes the store link id.
     */
    private static final String PUSH = "{\"smart_cross_id\":42,\"title\":\"Puzzle\",\"icon\":\"file:///none/icon.png\","
            + "\"impression_screenshot_url\":\"file:///none/shot.png\",\"referrer\":\"push_ref\",\"pkg_name\":\"com.example.puzzle\"}";
    /**
     * The referrer in the store link is a fixed value, not the payload's "push_ref".
     */
    private static final String STORE = "market://details?id=com.example.puzzle&referrer=keyboard_not_install_push";
    /**
     * Exact event lines; count and contains compare whole strings, so any change in field order or
     * values breaks them.
     */
    private static final String CLICK = "category=push action=click extra=tech params={push_id=42, app=Puzzle, scenario=keyboard_install}";
    private static final String APPLY = "category=splash_page action=show_to_apply extra=null params=null";
    private static final String SHOW = "category=push action=show extra=tech params={scenario=keyboard_install, push_id=42}";

    @Before
    public void setUp() {
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("isAgree", true).commit();
    }

    @Test
    public void pushedAppIsShownAndItsTapOpensTheStorePage() {
        Activity activity = start(SplashActivity.class, PUSH).get();
        // Lets posted work and image loads finish before the texts and padding are read.
        Host.run(1000);
        assertEquals(Host.app().getString(R.string.splash_install_theme_description_push), text(activity, R.id.description));
        assertEquals(Host.app().getString(R.string.splash_install_theme), text(activity, R.id.ctaBtn));
        assertEquals(Host.app().getResources().getDimensionPixelOffset(R.dimen.push_icon_padding),
                activity.findViewById(R.id.ic_icon).getPaddingTop());

        // With a push, the install tap opens the pushed app's store page instead of the install
        // screen.
        activity.findViewById(R.id.install).performClick();
        Intent store = Host.nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE, store.getDataString());
        assertTrue(Host.events().contains(CLICK));
        // The show event is written once per started screen.
        assertEquals(1, count(SHOW));
    }

    @Test
    public void closeAppearsAfterFiveSecondsAndLeadsOn() {
        // Read before setup so the wait below is measured from creation.
        long created = SystemClock.uptimeMillis();
        Activity apply = start(ApplyActivity.class, PUSH).get();
        View close = apply.findViewById(R.id.close);
        // setup() lets app time pass; the close view is due 5 s after creation.
        Host.run(created + 4800 - SystemClock.uptimeMillis());
        assertEquals(View.GONE, close.getVisibility());
        Host.run(400);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        Intent next = Host.nextStarted();
        assertEquals(TabThemeActivity.class.getName(), next.getComponent().getClassName());
        // The close drops the push extras, so the theme screen does not handle the push again.
        assertFalse(next.hasExtra("data") || next.hasExtra("openType"));
        assertTrue(apply.isFinishing());
        assertTrue(Host.events().contains("category=push_close action=button_click extra=null params=null"));

        Activity splash = start(SplashActivity.class, PUSH).get();
        splash.findViewById(R.id.close).performClick();
        assertEquals(InstallActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
        // The splash screen's close goes to the install screen and logs under the _kbni category.
        assertTrue(Host.events().contains("category=push_close_kbni action=button_click extra=null params=null"));
    }

    @Test
    public void installScreenPushOpensTheStorePageOnceThenFallsBack() {
        ActivityController<InstallActivity> controller = start(InstallActivity.class, PUSH);
        controller.get().findViewById(R.id.rlPreview).performClick();
        assertEquals(STORE, Host.nextStarted().getDataString());
        assertTrue(Host.events().contains(CLICK));
        // Using the push empties the "data" extra, so the push is acted on once.
        assertEquals("", controller.get().getIntent().getStringExtra("data"));

        // Recreating reuses that emptied intent, so the same tap now opens the keyboard's own
        // store page.
        controller.recreate();
        controller.get().findViewById(R.id.rlPreview).performClick();
        assertTrue(Host.nextStarted().getDataString().startsWith("market://details?id=" + ThemeIds.ID_C));
    }

    @Test
    public void applyScreenFallsBackWithoutAUsablePush() {
        start(ApplyActivity.class, "");
        start(ApplyActivity.class, "null");
        start(ApplyActivity.class, PUSH).recreate();
        // Three normal apply shows: the "" data, the "null" data and the recreated pushed screen;
        // the push is shown only once.
        assertEquals(3, count(APPLY));
        assertEquals(1, count(SHOW));
    }

    private static <T extends Activity> ActivityController<T> start(Class<T> type, String data) {
        Intent intent = new Intent(Host.app(), type).putExtra("data", data)
                .putExtra("openType", "SmartCross").putExtra("showAlert", true);
        // setup() runs the activity through create, start and resume, so views and events exist on
        // return.
        return Robolectric.buildActivity(type, intent).setup();
    }

    private static long count(String event) {
        // Counts exact matches, so a repeated event line is caught.
        return Host.events().stream().filter(event::equals).count();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
