/*
 * Robolectric tests of the package list the app reads from its theme backend, checking which
 * package is saved as the splash channel (and with what type), the list kept under "download_list"
 * in the default preferences, and the logo drawable shown in R.id.ic_icon. startWithList serves a
 * JSON object keyed by the app's own package, starts an activity, waits until the list is stored
 * and then stops the backend. serve instead stands up a bare HTTP server on the port of the theme
 * base URL, for replies that carry no usable list. AdConfig.enabled is static state that one test
 * turns off and tearDown turns back on.
 */
package app.tests;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import app.data.config.model.constants.ThemeIds;
import app.plugin.feature.AdConfig;
import app.splash.config.SplashConfig;
import app.splash.config.SplashConfigManager;

import backend.ThemeBackend;

import com.bralerix.plugin.activity.ApplyActivity;
import com.bralerix.plugin.activity.InstallActivity;
import com.bralerix.plugin.activity.SplashActivity;
import com.ikeyboard.theme.glitter_marble.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
public class DownloadListTest {
    /**
     * A package that is never installed here, used as a filler entry in front of or behind a theme
     * id.
     */
    private static final String OTHER = "com.example.keyboard.other";

    @After
    public void tearDown() {
        // Restored after every test because emptyRepliesAndABackendDownLeaveTheLogo sets this
        // static flag to false, and later tests expect ads on.
        AdConfig.enabled = true;
    }

    @Test
    public void applyScreenSavesTheInstalledChannelAndShowsItsLogo() throws Exception {
        Host.install(ThemeIds.ID_A, 1300);
        // Only ID_A is installed, and it is second in the list, so the saved channel comes from
        // the installed entry rather than the list's head.
        Activity activity = startWithList(ApplyActivity.class, "[\"" + OTHER + "\", \"" + ThemeIds.ID_A + "\"]");

        SplashConfig config = SplashConfigManager.getInstance().getConfig(Host.app());
        assertEquals(ThemeIds.ID_A, config.getChannel());
        // Type 2 here against 1 in the next test, where no listed package is installed.
        assertEquals(2, config.getType());
        // The stored JSON has no space after the comma, unlike the list that was served.
        assertEquals("[\"" + OTHER + "\",\"" + ThemeIds.ID_A + "\"]",
                PreferenceManager.getDefaultSharedPreferences(Host.app()).getString("download_list", null));
        assertEquals(R.drawable.ic_logo_kika_without_word, logo(activity));
    }

    @Test
    public void eachPresenterPicksTheLogoOfTheListsChannel() throws Exception {
        // None installed: the list's first package wins, and its keyboard is missing.
        Activity install = startWithList(SplashActivity.class, "[\"" + ThemeIds.ID_B + "\", \"" + ThemeIds.ID_C + "\"]");
        SplashConfig config = SplashConfigManager.getInstance().getConfig(Host.app());
        assertEquals(R.drawable.ic_logo_kika_without_word, logo(install));
        assertEquals(ThemeIds.ID_B, config.getChannel());
        assertEquals(1, config.getType());

        // These two calls check only the logo: ID_C then OTHER on the install screen, OTHER then
        // ID_A on the apply screen.
        assertEquals(R.drawable.ic_logo_ikey, logo(startWithList(InstallActivity.class, "[\"" + ThemeIds.ID_C + "\", \"" + OTHER + "\"]")));
        assertEquals(R.drawable.ic_logo_pro, logo(startWithList(ApplyActivity.class, "[\"" + OTHER + "\", \"" + ThemeIds.ID_A + "\"]")));
    }

    @Test
    public void emptyRepliesAndABackendDownLeaveTheLogo() throws Exception {
        // Three replies with no usable list: a 204 with an empty body, a 200 whose envelope has
        // code 404, and a 200 with code 0 and empty data.
        String[][] replies = {{"204", ""}, {"200", "{\"code\":404,\"message\":\"x\",\"data\":null}"},
                {"200", "{\"code\":0,\"message\":\"ok\",\"data\":{}}"}};
        for (String[] reply : replies) {
            HttpServer server = serve(Integer.parseInt(reply[0]), reply[1]);
            try {
                Activity activity = start(ApplyActivity.class);
                // The reply body is the assertion message, so a failure names its case.
                assertEquals(reply[1], R.drawable.ic_logo_pro, logo(activity));
            } finally {
                server.stop(0);
            }
        }
        // None of the replies stored anything, so the preference is still unset.
        assertNull(PreferenceManager.getDefaultSharedPreferences(Host.app()).getString("download_list", null));

        // Backend down, ads off: the ad-free logo stays.
        AdConfig.enabled = false;
        assertEquals(R.drawable.ic_logo_ikey, logo(start(SplashActivity.class)));
        assertEquals(R.drawable.ic_logo_ikey, logo(start(ApplyActivity.class)));
        assertEquals(ThemeIds.ID_C, SplashConfigManager.getInstance().getConfig(Host.app()).getChannel());
    }

    private static Activity startWithList(Class<? extends Activity> type, String list) throws Exception {
        ThemeBackend backend = Host.backend("{\"" + Host.app().getPackageName() + "\": " + list + "}");
        try {
            Activity activity = start(type);
            // Spaces are stripped because the saved form is compact, e.g. "[\"a\", \"b\"]" is
            // saved as "[\"a\",\"b\"]". The default "" keeps an unset value from matching.
            Host.await(() -> list.replace(" ", "").equals(
                    PreferenceManager.getDefaultSharedPreferences(Host.app()).getString("download_list", "")));
            return activity;
        } finally {
            // Runs even when the wait fails, so the backend never stays up into the next call.
            backend.stop();
        }
    }

    private static Activity start(Class<? extends Activity> type) {
        Activity activity = Robolectric.buildActivity(type, new Intent(Host.app(), type)).setup().get();
        Host.run(3000);
        return activity;
    }

    private static int logo(Activity activity) {
        // The shadow reports the resource id the icon's drawable was created from, which is
        // compared with R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(R.id.ic_icon)).getDrawable()).getCreatedFromResId();
    }

    /** A backend at the app's base URL that answers every request with this status and body. */
    private static HttpServer serve(int status, String body) throws Exception {
        // Only the port is taken from the base URL; the server always binds 127.0.0.1.
        int port = URI.create(Host.app().getString(R.string.theme_base_url)).getPort();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body, as the 204 case needs; otherwise
            // the exact byte count is sent.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }
}
