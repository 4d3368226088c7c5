/*
 * Keeps one shared instance that requests AdMob interstitial and native ads by ad unit id, caches
 * each loaded ad in a static map keyed by that id, and later shows or renders it. Loaders call
 * loadInterstitial or loadNativeAd with an AdCallback. A cached ad is handed back at once.
 * Otherwise a request is built, passed through applyTestDevice, and the ad is stored only when the
 * SDK reports it loaded. showInterstitial plays a cached interstitial and drops it from the cache,
 * and inflateNativeAd binds a native ad into a layout. loadInterstitial, loadNativeAd, getNativeAd
 * and showInterstitial all refuse to work while AdConfig.enabled is false.
 */
package app.ads.loader;

import app.plugin.feature.AdConfig;
import app.ads.common.util.HashUtils;
import app.base.util.AppUtils;
import app.base.util.DeviceUtils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.ikeyboard.theme.glitter_marble.R;
import com.bralerix.plugin.manager.App;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads, caches and shows AdMob interstitial and native ads.
 */
public class AdManager {

    /**
     * Interstitials keyed by ad unit id. An entry is added only once the SDK reports that ad
     * loaded, and showInterstitial removes it after showing.
     */
    private static ConcurrentHashMap<String, InterstitialAd> interstitialAds = new ConcurrentHashMap<>();
    /**
     * Native ads keyed by ad unit id, put when the loader delivers one. getNativeAd reads an entry
     * without removing it, so later calls get the same ad object for that id.
     */
    private static ConcurrentHashMap<String, UnifiedNativeAd> nativeAds = new ConcurrentHashMap<>();

    /**
     * The holder class is initialized on the first getInstance call. The JVM's
     * class-initialization rules make that single construction happen once, even when several
     * threads call at the same moment.
     */
    private static class AdManagerHolder {
        private static final AdManager instance = new AdManager();
    }

    public static AdManager getInstance() {
        return AdManagerHolder.instance;
    }

    /**
     * Marks the request as coming from a test device only when the named package is installed: the
     * device id is hashed with HashUtils.hash and upper-cased before being added. An empty id or
     * any exception leaves the builder unchanged, so the request still goes out.
     */
    private void applyTestDevice(AdRequest.Builder adRequestBuilder) {
        if (AppUtils.isAppInstalled(App.getAppContext(), "com.willme.topactivity")) {
            try {
                String testDevice = DeviceUtils.getDeviceId(App.getAppContext());
                if (!TextUtils.isEmpty(testDevice)) {
                    adRequestBuilder.addTestDevice(HashUtils.hash(testDevice).toUpperCase());
                }
            } catch (Exception e) {
                // Do nothing
            }
        }
    }

    /**
     * True only when a stored ad exists for adId and the SDK still reports it loading. An empty
     * id, no entry or a null entry all give false.
     */
    private boolean isInterstitialLoading(String adId) {
        return !(TextUtils.isEmpty(adId) || !interstitialAds.containsKey(adId)
                || interstitialAds.get(adId) == null || !interstitialAds.get(adId).isLoading());
    }

    public boolean isInterstitialLoaded(String adId) {
        if (TextUtils.isEmpty(adId)) {
            return false;
        }
        return interstitialAds.containsKey(adId)
                && interstitialAds.get(adId) != null
                && interstitialAds.get(adId).isLoaded();
    }

    /**
     * Returns null when the id is empty, AdConfig.enabled is false or nothing is cached, even if
     * an ad is stored. Callers such as loadNativeAd treat null as a sign that a new load is
     * needed.
     */
    public UnifiedNativeAd getNativeAd(String adId) {
        return TextUtils.isEmpty(adId) || !AdConfig.enabled ||
                !nativeAds.containsKey(adId)
                || nativeAds.get(adId) == null ? null :
                nativeAds.get(adId);
    }

    /**
     * Adds the fixed test device when asked, then runs applyTestDevice, builds the AdLoader and
     * starts the load. Results arrive only through the listeners already set on builder. The
     * return value is always true.
     */
    public boolean loadNativeAdRequest(AdLoader.Builder builder, boolean addFixedTestDevice) {
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        if (addFixedTestDevice) {
            // Add a fixed test device
            adRequestBuilder.addTestDevice("B7745726C16EE042DF913A53A235FAF5");
        }
        applyTestDevice(adRequestBuilder);
        builder.build().loadAd(adRequestBuilder.build());
        return true;
    }

    /**
     * The checks run in order. Invalid input or disabled ads fail the callback. A load already
     * running for the id returns with no callback at all. An ad already cached and loaded is
     * reported through onLoaded without a new request.
     */
    public void loadInterstitial(Context context, String from, String adId, AdCallback callback) {
        if (TextUtils.isEmpty(adId) || context == null || !AdConfig.enabled) {
            if (callback != null) {
                callback.onFailed("context or admob_ad_unit_id is null");
            }
            return;
        }

        if (isInterstitialLoading(adId)) {
            return;
        }
        if (isInterstitialLoaded(adId) && callback != null) {
            callback.onLoaded(interstitialAds.get(adId));
            return;
        }

        // The ad is built from the application context, so it holds no Activity. It enters
        // interstitialAds only in onAdLoaded below.
        final InterstitialAd ad = new InterstitialAd(context.getApplicationContext());
        ad.setAdUnitId(adId);
        ad.setAdListener(new AdListenerAdapter(from) {

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                if (callback != null) {
                    callback.onClosed();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                if (callback != null) {
                    callback.onFailed("errorCode: " + errorCode);
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // The ad is cached under its unit id before the callback runs, so code inside
                // onLoaded can already find it through isInterstitialLoaded or showInterstitial.
                if (interstitialAds != null) {
                    interstitialAds.put(adId, ad);
                }
                if (callback != null) {
                    callback.onLoaded(ad);
                }
            }
        });

        // The ad was just created, so this branch starts its request and reports onLoadStarted.
        // onLoaded or onFailed then arrives later from the listener.
        if (!ad.isLoading() && !ad.isLoaded()) {
            AdRequest.Builder builder = new AdRequest.Builder();
            applyTestDevice(builder);
            ad.loadAd(builder.build());
            if (callback != null) {
                callback.onLoadStarted();
            }
        } else if (callback != null) {
            callback.onFailed("InterstitialAd is not init");
        }
    }

    /**
     * Follows the same steps as loadInterstitial. Invalid input fails, and a cached ad from
     * getNativeAd is returned at once. Otherwise an AdLoader is built: its native-ad listener
     * caches and reports the result, and its ad listener reports failures.
     */
    public void loadNativeAd(Context context, String from, String adId, AdCallback callback) {
        if (context == null || TextUtils.isEmpty(adId) || !AdConfig.enabled) {
            if (callback != null) {
                callback.onFailed("context is null or admob_ad_unit_id is't exist");
            }
            return;
        }
        UnifiedNativeAd nativeAd = getNativeAd(adId);
        if (nativeAd != null) {
            if (callback != null) {
                callback.onLoaded(nativeAd);
            }
            return;
        }

        AdLoader.Builder builder = new AdLoader.Builder(context.getApplicationContext(), adId)
                .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                        nativeAds.put(adId, unifiedNativeAd);

                        if (callback != null) {
                            callback.onLoaded(unifiedNativeAd);
                        }
                    }
                });

        builder.withAdListener(new AdListenerAdapter(from) {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                if (callback != null) {
                    callback.onFailed("admob has Failed, errorCode: " + errorCode);
                }
            }
        });

        // Places the AdChoices icon at the bottom left of the rendered ad.
        NativeAdOptions options = new NativeAdOptions.Builder()
                .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_BOTTOM_LEFT)
                .build();
        builder.withNativeAdOptions(options).build();
        loadNativeAdRequest(builder, false);
    }

    /**
     * Does nothing unless ad is a UnifiedNativeAd and context is non-null. viewGroup must be
     * non-null, because its context supplies the inflater. Title, body, button and icon are bound
     * only if the layout has them, while the container and media view are used without checks.
     */
    public void inflateNativeAd(Context context, Object ad, ViewGroup viewGroup) {
        if (!(ad instanceof UnifiedNativeAd) || context == null) {
            return;
        }

        UnifiedNativeAd unifiedNativeAd = (UnifiedNativeAd) ad;

        LayoutInflater inflater = (LayoutInflater) viewGroup.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the view is attached only at the end, after every asset is
        // bound.
        View view = inflater.inflate(R.layout.guide_native_ad_admob, null);
        UnifiedNativeAdView adView = view.findViewById(R.id.container);

        MediaView mediaView = view.findViewById(R.id.media_view);
        AppCompatImageView adIconImageView = view.findViewById(R.id.ad_icon);
        AppCompatTextView adHeadlineTextView = view.findViewById(R.id.ad_title);
        AppCompatTextView descTextView = view.findViewById(R.id.ad_desc);
        AppCompatButton adCallToActionTextView = view.findViewById(R.id.ad_button);

        if (adHeadlineTextView != null) {
            adHeadlineTextView.setText(unifiedNativeAd.getHeadline());
            adView.setHeadlineView(adHeadlineTextView);
        }

        if (descTextView != null) {
            descTextView.setText(unifiedNativeAd.getBody());
            adView.setBodyView(descTextView);
        }

        if (adCallToActionTextView != null) {
            adCallToActionTextView.setText(unifiedNativeAd.getCallToAction());
            adView.setCallToActionView(adCallToActionTextView);
        }

        // Image children that the media view adds get adjustViewBounds, so they keep their aspect
        // ratio within the view's bounds.
        mediaView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                if (child instanceof ImageView) {
                    ((ImageView) child).setAdjustViewBounds(true);
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        adView.setMediaView(mediaView);

        if (adIconImageView != null) {
            adView.setIconView(adIconImageView);
            if (unifiedNativeAd.getIcon() != null) {
                Context iconContext = adIconImageView.getContext();
                // Glide is skipped for an Activity that is finishing, or that is destroyed on API
                // 17 and up. isDestroyed exists only from JELLY_BEAN_MR1, hence the version split.
                // Non-Activity contexts load the icon directly.
                if (iconContext instanceof Activity) {
                    Activity activity = (Activity) iconContext;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        if (!activity.isFinishing() && !activity.isDestroyed()) {
                            Glide.with(adIconImageView.getContext())
                                    .load(unifiedNativeAd.getIcon().getUri())
                                    .into(adIconImageView);
                        }
                    } else {
                        if (!activity.isFinishing()) {
                            Glide.with(adIconImageView.getContext())
                                    .load(unifiedNativeAd.getIcon().getUri())
                                    .into(adIconImageView);
                        }
                    }
                } else {
                    Glide.with(adIconImageView.getContext())
                            .load(unifiedNativeAd.getIcon().getUri())
                            .into(adIconImageView);
                }
            }
        }

        // setNativeAd comes after all asset views are registered on adView. The container's
        // previous content is then replaced by this single view.
        adView.setNativeAd(unifiedNativeAd);
        viewGroup.removeAllViews();
        viewGroup.addView(view);
    }

    /**
     * Shows the cached loaded interstitial and removes it, so the same ad object is not shown
     * twice. Returns false when the id is empty, ads are disabled or none is loaded for adId.
     */
    public boolean showInterstitial(String adId) {
        if (!TextUtils.isEmpty(adId) && AdConfig.enabled && isInterstitialLoaded(adId)) {
            interstitialAds.get(adId).show();
            interstitialAds.remove(adId);
            return true;
        }
        return false;
    }

    /**
     * onLoaded receives the loaded InterstitialAd or UnifiedNativeAd as an Object. In this class,
     * onClosed fires only for interstitials.
     */
    public interface AdCallback {
        void onClosed();

        void onFailed(String errorMsg);

        void onLoadStarted();

        void onLoaded(Object ad);
    }

    /**
     * A no-op callback, so subclasses override only the events they need.
     */
    public static class EmptyAdCallback implements AdCallback {
        @Override
        public void onClosed() {

        }

        @Override
        public void onFailed(String errorMsg) {

        }

        @Override
        public void onLoadStarted() {

        }

        @Override
        public void onLoaded(Object ad) {

        }
    }

}
