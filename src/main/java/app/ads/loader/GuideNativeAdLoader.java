/*
 * Requests three native ad unit ids through AdManager for the guide page and keeps each loaded ad
 * object under keys "1" to "3". Only failures count down pendingCount. When all three have failed,
 * it retries once with a remote-config id under key "3"; that retry's failure drives the count
 * below zero, so no further retry follows. takeNextAd hands out and removes ads in key order.
 */
package app.ads.loader;

import android.util.Log;

import com.ikeyboard.theme.glitter_marble.R;
import com.bralerix.plugin.manager.App;
import com.bralerix.plugin.manager.RemoteConfig;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Loads the guide native ads.
 */
public class GuideNativeAdLoader {

    private String allAdId;
    private String mediumAdId;

    private String highAdId;

    /**
     * Holds the ad objects that AdManager's onLoaded delivers, not unit ids, so takeNextAd returns
     * something that can be passed straight to inflateNativeAd.
     */
    private HashMap<String, Object> loadedAds = new HashMap<>();

    private AtomicInteger pendingCount = new AtomicInteger(3);

    public static GuideNativeAdLoader getInstance() {
        return GuideNativeAdLoaderHolder.instance;
    }

    private void requestAd(String index, String adId) {
        requestAdWithCallback(index, adId, null);
    }

    /**
     * Wraps the caller's callback. A loaded ad is stored before forwarding, and a failure first
     * updates the retry count. callback may be null, which is what requestAd passes.
     */
    private void requestAdWithCallback(final String index, final String adId,
                                       final AdManager.AdCallback callback) {
        AdManager.getInstance().loadNativeAd(App.getAppContext(), "guide_native",
                adId, new AdManager.AdCallback() {
                    @Override
                    public void onClosed() {
                        if (callback != null) {
                            callback.onClosed();
                        }
                    }

                    @Override
                    public void onFailed(String errorMsg) {
                        onLoadFailed();
                        if (callback != null) {
                            callback.onFailed(errorMsg);
                        }
                    }

                    @Override
                    public void onLoadStarted() {
                        if (callback != null) {
                            callback.onLoadStarted();
                        }
                    }

                    @Override
                    public void onLoaded(Object ad) {
                        loadedAds.put(index, ad);
                        if (callback != null) {
                            callback.onLoaded(ad);
                        }
                    }
                });
    }

    /**
     * Example: high fails (3 to 2), medium fails (2 to 1), all fails (1 to 0), and the fallback
     * runs. If high had loaded instead, the count stays at 1 and no fallback runs.
     */
    private void onLoadFailed() {
        int errorCount = pendingCount.decrementAndGet();
        Log.d("guideNativeAdLoader", "errorCount = " + errorCount);
        if (errorCount == 0) {
            String adId = RemoteConfig.getConfig()
                    .getRemoteValue(AdPlacement.Native_Theme_Apply.ordinal());
            requestAd("3", adId);
        }
    }

    private GuideNativeAdLoader() {
        highAdId = App.getAppContext().getString(R.string.admob_native_page_banner_high);
        mediumAdId = App.getAppContext().getString(R.string.admob_native_page_banner_medium);
        allAdId = App.getAppContext().getString(R.string.admob_native_page_banner_all);
    }

    /**
     * Returns null when nothing is stored; each hit is removed as it is returned.
     */
    public Object takeNextAd() {
        if (loadedAds.containsKey("1")) {
            Log.d("guideNativeAdLoader", "applyAdType = 1");
            return loadedAds.remove("1");
        } else if (loadedAds.containsKey("2")) {
            Log.d("guideNativeAdLoader", "applyAdType = 2");
            return loadedAds.remove("2");
        } else if (loadedAds.containsKey("3")) {
            Log.d("guideNativeAdLoader", "applyAdType = 3");
            return loadedAds.remove("3");
        }
        return null;
    }

    public void loadAll() {
        // Initialize pend count
        pendingCount.set(3);

        // The keys follow priority, with "1" for high, "2" for medium and "3" for all, so
        // takeNextAd prefers ads in that order.
        requestAd("1", highAdId);
        requestAd("2", mediumAdId);
        requestAd("3", allAdId);
    }

    private static class GuideNativeAdLoaderHolder {
        private static final GuideNativeAdLoader instance = new GuideNativeAdLoader();
    }

}
