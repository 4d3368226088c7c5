/*
 * Requests five interstitial ad unit ids for the apply page through AdManager, records which ones
 * loaded, and hands them out in a fixed priority order. pendingCount counts results down from 5.
 * When it hits zero with nothing loaded, one more request goes out with a remote-config id. For an
 * app-launch round, reaching zero also sets the static state to LOADED or FAILED. Each takeNextAd
 * call consumes one recorded key.
 */
package app.ads.loader;

import android.util.Log;

import com.ikeyboard.theme.glitter_marble.R;
import com.bralerix.plugin.manager.App;
import com.bralerix.plugin.manager.RemoteConfig;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Loads ads for the theme apply page.
 */
public class ApplyAdLoader {

    /**
     * Only LOADED and FAILED are assigned here, and isLoaded compares against LOADED.
     */
    public enum ApplyLoadState {
        UNDEFINED, LOADING, LOADED, SHOWED, FAILED
    }

    private String firstAdId;
    private String secondAdId;
    private String defaultAdId;

    private String highAdId;
    private String mediumAdId;

    /**
     * Set to 5, the number of requests loadAll makes; it counts results (success or failure)
     * down to 0.
     */
    private AtomicInteger pendingCount;

    /**
     * Maps each request key ("1", "2", "3", "a4g_high", "a4g_medium") to the ad unit id that
     * loaded. Only the value under "3" is read back, because the fallback may store a
     * remote-config id there.
     */
    private HashMap<String, String> loadedAds = new HashMap<>();

    public static ApplyLoadState state = ApplyLoadState.UNDEFINED;

    public static ApplyAdLoader getInstance() {
        return ApplyAdLoaderHolder.instance;
    }

    /**
     * Only onFailed and onLoaded count toward pendingCount. An ad already cached by AdManager
     * reports onLoaded at once and still counts as a result.
     */
    private void requestAd(final String index, final String adId, final boolean fromAppLaunch) {
        AdManager.getInstance().loadInterstitial(App.getAppContext(), "apply",
                adId, new AdManager.AdCallback() {
                    @Override
                    public void onClosed() {

                    }

                    @Override
                    public void onFailed(String errorMsg) {
                        onRequestDone(fromAppLaunch);
                    }

                    @Override
                    public void onLoadStarted() {

                    }

                    @Override
                    public void onLoaded(Object ad) {
                        loadedAds.put(index, adId);
                        onRequestDone(fromAppLaunch);
                    }
                });
    }

    private void onRequestDone(boolean fromAppLaunch) {
        // Zero is reached once all five results are in; the fallback's result goes negative, so
        // the checks below run at most once per round.
        int remaining = pendingCount.decrementAndGet();
        if (fromAppLaunch && remaining == 0) {
            if (!hasLoadedAds()) {
                state = ApplyLoadState.FAILED;
            } else {
                state = ApplyLoadState.LOADED;
            }
        }

        // Fallback: when none of the five results brought an ad, one more request uses the
        // remote-config id under key "3".
        if (remaining == 0 && !hasLoadedAds()) {
            String adId = RemoteConfig.getConfig()
                    .getRemoteValue(AdPlacement.Native_Theme_Apply.ordinal());
            requestAd("3", adId, fromAppLaunch);
        }
    }

    private ApplyAdLoader() {
        pendingCount = new AtomicInteger(5);
        highAdId = App.getAppContext().getString(R.string.a4g_apply_high);
        firstAdId = App.getAppContext().getString(R.string.admob_native_id_theme_apply_1);
        mediumAdId = App.getAppContext().getString(R.string.a4g_apply_medium);
        secondAdId = App.getAppContext().getString(R.string.admob_native_id_theme_apply_2);
        defaultAdId = App.getAppContext().getString(R.string.admob_native_id_theme_apply);
    }

    public boolean hasLoadedAds() {
        return !loadedAds.isEmpty();
    }

    /**
     * The priority differs from the request order: "1", "2", "3", then "a4g_high", then
     * "a4g_medium". Each call removes the key it returns, so repeated calls walk down the list and
     * finally return null. Key "3" returns the stored id, which is the remote-config id after a
     * fallback.
     */
    public String takeNextAd() {
        if (loadedAds.containsKey("1")) {
            Log.d("ApplyAdLoader", "applyAdType = 1");
            loadedAds.remove("1");
            return firstAdId;
        } else if (loadedAds.containsKey("2")) {
            Log.d("ApplyAdLoader", "applyAdType = 2");
            loadedAds.remove("2");
            return secondAdId;
        } else if (loadedAds.containsKey("3")) {
            Log.d("ApplyAdLoader", "applyAdType = 3");
            return loadedAds.remove("3");
        } else if (loadedAds.containsKey("a4g_high")) {
            loadedAds.remove("a4g_high");
            return highAdId;
        } else if (loadedAds.containsKey("a4g_medium")) {
            loadedAds.remove("a4g_medium");
            return mediumAdId;
        }
        return null;
    }

    public boolean isLoaded() {
        return state == ApplyLoadState.LOADED;
    }

    public void load() {
        loadAll(false);
    }

    public void loadAll(final boolean fromAppLaunch) {
        // Initialize pend count
        pendingCount.set(5);

        // Resetting the count to 5 before these five requests means that zero in onRequestDone
        // marks this round's results as all in.
        requestAd("a4g_high", highAdId, fromAppLaunch);
        requestAd("1", firstAdId, fromAppLaunch);
        requestAd("a4g_medium", mediumAdId, fromAppLaunch);
        requestAd("2", secondAdId, fromAppLaunch);
        requestAd("3", defaultAdId, fromAppLaunch);
    }

    private static class ApplyAdLoaderHolder {
        private static final ApplyAdLoader instance = new ApplyAdLoader();
    }
}
