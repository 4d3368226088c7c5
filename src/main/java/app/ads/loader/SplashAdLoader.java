/*
 * Races five interstitial ad unit ids for a splash screen and reports one loaded id to a
 * SplashListener. Each result updates pendingCount and the loadedAds or failedAds sparse arrays,
 * indexed 0 to 4, then calls onLoadFinished. Within 3 seconds of loadAll, it prefers index 0 or 1
 * and waits on them. Otherwise it takes the lowest loaded index, and it reports failure once
 * nothing is pending and nothing loaded. An app-boot round also sets RemoteConfig.status.
 */
package app.ads.loader;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;

import com.ikeyboard.theme.glitter_marble.R;
import com.bralerix.plugin.manager.App;
import com.bralerix.plugin.manager.RemoteConfig;

public class SplashAdLoader {

    private final String adType = "splash";

    private long requestStartMillis;
    /**
     * Raised per request and lowered per result, so zero means no result is still outstanding.
     */
    private int pendingCount;

    private SplashListener listener;

    /**
     * The index is request priority, with 0 highest, and the value is the ad unit id. failedAds is
     * cleared each round, but loadedAds is not.
     */
    private final SparseArray<String> loadedAds = new SparseArray<>();
    private final SparseArray<String> failedAds = new SparseArray<>();

    private static class SplashAdLoaderHolder {
        private static final SplashAdLoader instance = new SplashAdLoader();
    }

    private void onLoadFinished(boolean fromAppBoot) {
        long now = SystemClock.elapsedRealtime();
        long delta = now - requestStartMillis;
        // The time limit in milliseconds to load splash ad
        final long thresholdTimeInMs = 3000L;
        // Example within the window: index 0 is pending and index 1 has loaded, so at i=0 the slot
        // is neither loaded nor failed and the method returns to wait. If index 0 then fails, i=0
        // passes, i=1 is loaded, and id 1 is reported. If both 0 and 1 failed, control falls
        // through to the scan below.
        if (delta <= thresholdTimeInMs) {
            boolean isHighest = false;
            for (int i = 0; i <= 1; i++) {
                String v = loadedAds.get(i);
                if (v != null) {
                    isHighest = true;
                    break;
                } else if (failedAds.get(i) == null) {
                    return;
                }
            }
            if (isHighest) {
                String v = loadedAds.get(0);
                if (v == null) {
                    v = loadedAds.get(1);
                }
                if (fromAppBoot) {
                    RemoteConfig.status = RemoteConfig.Status.LOADED;
                }
                if (listener != null) {
                    listener.onLoaded(v);
                }
                return;
            }
        }
        // After the window, or once both top indices have failed, the lowest loaded index wins,
        // even if other requests are still pending.
        for (int i = 0; i <= 4; i++) {
            String v = loadedAds.get(i);
            if (v != null) {
                if (fromAppBoot) {
                    RemoteConfig.status = RemoteConfig.Status.LOADED;
                }
                if (listener != null) {
                    listener.onLoaded(v);
                }
                return;
            }
        }
        // Failure is reported only when every request has returned and none loaded.
        if (pendingCount == 0) {
            if (fromAppBoot) {
                RemoteConfig.status = RemoteConfig.Status.FAILED;
            }
            if (listener != null) {
                listener.onFailed();
            }
        }
    }

    public static SplashAdLoader getInstance() {
        return SplashAdLoaderHolder.instance;
    }

    private void requestAd(final int index, final String id, final boolean fromAppBoot) {
        // The count rises before the request, so a result that loadInterstitial reports at once
        // cannot make onLoadFinished see zero while this request is still counted as out.
        pendingCount++;
        AdManager.getInstance().loadInterstitial(App.getAppContext(), adType,
                id, new AdManager.EmptyAdCallback() {
                    @Override
                    public void onFailed(String errorMsg) {
                        pendingCount--;
                        failedAds.put(index, id);
                        onLoadFinished(fromAppBoot);
                    }

                    @Override
                    public void onLoaded(Object ad) {
                        pendingCount--;
                        loadedAds.put(index, id);
                        onLoadFinished(fromAppBoot);
                    }
                });
    }

    /**
     * Returns and removes the id at the lowest loaded index, or an empty string when none is
     * stored.
     */
    public String takeLoadedAd() {
        String ad;
        if (!TextUtils.isEmpty(loadedAds.get(0))) {
            ad = loadedAds.get(0);
            loadedAds.remove(0);
            return ad;
        }
        if (!TextUtils.isEmpty(loadedAds.get(1))) {
            ad = loadedAds.get(1);
            loadedAds.remove(1);
            return ad;
        }
        if (!TextUtils.isEmpty(loadedAds.get(2))) {
            ad = loadedAds.get(2);
            loadedAds.remove(2);
            return ad;
        }
        if (!TextUtils.isEmpty(loadedAds.get(3))) {
            ad = loadedAds.get(3);
            loadedAds.remove(3);
            return ad;
        }
        if (!TextUtils.isEmpty(loadedAds.get(4))) {
            ad = loadedAds.get(4);
            loadedAds.remove(4);
            return ad;
        }
        return "";
    }

    public void load() {
        loadAll(false);
    }

    /**
     * The time window starts here. Failures from earlier rounds are cleared; ids loaded in earlier
     * rounds stay in loadedAds until taken.
     */
    public void loadAll(boolean fromAppBoot) {
        requestStartMillis = SystemClock.elapsedRealtime();
        failedAds.clear();

        String id = App.getAppContext().getString(R.string.a4g_splash_high);
        requestAd(0, id, fromAppBoot);

        id = App.getAppContext().getString(R.string.banner_ad_unit_id_1);
        requestAd(1, id, fromAppBoot);

        id = App.getAppContext().getString(R.string.a4g_splash_medium);
        requestAd(2, id, fromAppBoot);

        id = App.getAppContext().getString(R.string.banner_ad_unit_id_2);
        requestAd(3, id, fromAppBoot);

        id = App.getAppContext().getString(R.string.banner_ad_unit_id);
        requestAd(4, id, fromAppBoot);
    }

    /**
     * With no listener, onLoadFinished still runs on each result but reports nothing. The arrays
     * and the RemoteConfig status keep updating.
     */
    public void clearListener() {
        this.listener = null;
    }

    public void setListener(SplashListener listener) {
        this.listener = listener;
    }

    private SplashAdLoader() {
    }

    public interface SplashListener {
        void onFailed();

        void onLoaded(String ad);
    }
}
