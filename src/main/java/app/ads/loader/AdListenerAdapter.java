/*
 * Turns each Google Mobile Ads listener callback into an analytics event whose category is "ad_"
 * plus the source given at construction and whose action names the callback. Most callbacks go
 * through the log helper. A load failure adds the error code as a parameter.
 */
package app.ads.loader;

import app.base.analytics.EventTracker;
import app.plugin.tracking.EventData;

import com.bralerix.plugin.manager.App;
import com.google.android.gms.ads.AdListener;

/**
 * Logs each ad event under "ad_" + the source of the ad.
 */
public class AdListenerAdapter extends AdListener {
    /**
     * Category suffix: a source of "theme" gives category "ad_theme".
     */
    private final String from;

    public AdListenerAdapter(String from) {
        this.from = from;
    }

    private void log(String event) {
        // EventTracker keeps this line in memory rather than logging it until the default prefs'
        // "isAgree" flag is true.
        EventTracker.logEvent(App.getAppContext(), "ad_" + from, event);
    }

    @Override
    public void onAdLoaded() {
        log("loaded");
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        EventData.EventParams params = new EventData.EventParams();
        // The params map holds only strings, so the code is turned into text. This path calls the
        // four-argument logEvent because log() takes no params.
        params.put("error_code", errorCode + "");
        EventTracker.logEvent(App.getAppContext(), "ad_" + from, "failed", params);
    }

    @Override
    public void onAdClosed() {
        log("closed");
    }

    @Override
    public void onAdOpened() {
        log("opened");
    }

    @Override
    public void onAdClicked() {
        log("clicked");
    }

    @Override
    public void onAdLeftApplication() {
        log("left_application");
    }

    @Override
    public void onAdImpression() {
        log("impression");
    }
}
