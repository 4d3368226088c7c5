/*
 * Hosts the theme install screen. onCreate chooses a presenter from the intent's "data" extra,
 * wires the PreviewInstallView and shows a guide native ad and an interstitial. When the
 * "apply_wallpaper" extra is true, it also starts setting the bundled wallpaper in the background.
 * Lifecycle calls are forwarded to the presenter, and every onResume checks the splash config and
 * may launch SplashActivity.
 */
package com.bralerix.plugin.activity;

import app.base.analytics.EventTracker;
import app.base.ui.mvp.presenter.Presenter;
import app.splash.config.SplashConfig;
import app.splash.config.SplashConfigManager;
import app.splash.push.PushPreviewPresenter;
import app.ads.loader.AdManager;
import app.ads.loader.ApplyAdLoader;
import app.ads.loader.GuideNativeAdLoader;
import app.blur.WallpaperFlow;
import app.blur.WallpaperSetter;
import app.install.presenter.PreviewInstallPresenter;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.ikeyboard.theme.glitter_marble.R;
import com.bralerix.plugin.manager.App;
import com.bralerix.plugin.manager.GsonProvider;
import com.bralerix.plugin.view.PreviewInstallView;
import com.smartcross.app.model.PushMsgContentSmartCrossList;

/**
 * 主题的安装界面。
 */
public class InstallActivity extends BaseActivity {

    private FrameLayout adContainer;
    private PreviewInstallView previewView;
    private Presenter presenter;

    /**
     * Uses the same selection as the splash screen, but with preview presenters built on the
     * application context. A payload that parses to a non-null object gives PushPreviewPresenter,
     * and anything else gives PreviewInstallPresenter. previewView must be looked up first, since
     * it is passed in.
     */
    private Presenter createPresenter() {
        Intent intent = getIntent();
        String info = intent.getStringExtra("data");
        if (!TextUtils.isEmpty(info)) {
            PushMsgContentSmartCrossList app = GsonProvider.getInstance().getGson().fromJson(info, PushMsgContentSmartCrossList.class);
            if (app != null) {
                // Clearing the payload also keeps it out of the extras that redirectToSplash
                // copies into the splash intent.
                intent.putExtra("data", "");
                setIntent(intent);
                return new PushPreviewPresenter(this.getApplicationContext(), previewView, app, true);
            }
            return new PreviewInstallPresenter(previewView, this.getApplicationContext());
        }
        return new PreviewInstallPresenter(previewView, this.getApplicationContext());
    }

    /**
     * The native ad is taken and inflated into adContainer before loadAll refills the guide
     * loader. The interstitial id from ApplyAdLoader is passed straight to showInterstitial, and
     * that loader is not asked to load again here.
     */
    private void loadPendingData() {
        // Show guide native ads.
        Object nativeAd = GuideNativeAdLoader.getInstance().takeNextAd();
        AdManager.getInstance().inflateNativeAd(InstallActivity.this, nativeAd, adContainer);
        GuideNativeAdLoader.getInstance().loadAll();

        // Show full screen ad.
        String interstitialId = ApplyAdLoader.getInstance().takeNextAd();
        AdManager.getInstance().showInterstitial(interstitialId);
    }

    private void redirectToSplash() {
        SplashConfig config = SplashConfigManager.getInstance().getConfig(InstallActivity.this);
        // A null config or type 1 keeps the user here, and any other type opens SplashActivity.
        // FLAG_ACTIVITY_NEW_TASK is needed because the start goes through the application context
        // rather than this activity. This activity is not finished.
        if (config != null && config.getType() != 1) {
            Intent intent = new Intent();
            intent.setClass(this, SplashActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Copies this activity's extras. Any failure is swallowed, so the redirect still
            // happens, only without them.
            try {
                intent.putExtras(getIntent());
            } catch (Exception ignored) {
            }
            getApplicationContext().startActivity(intent);
            WallpaperFlow.reset();
        }
    }

    /**
     * Only resets WallpaperFlow. super is not called, so back does not close this screen.
     */
    @Override
    public void onBackPressed() {
        WallpaperFlow.reset();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_install);
        adContainer = findViewById(R.id.adContainer);
        previewView = findViewById(R.id.splash_install_view);
        View wallpaperPromotionView = findViewById(R.id.wallpaperPromotionLayout);
        View rootView = findViewById(R.id.rlInstallContent);
        View installButton = findViewById(R.id.install);
        View setAsWallpaperButton = findViewById(R.id.setAsWallpaperTV);
        View launcherLayout = findViewById(R.id.launcherLayout);

        rootView.setVisibility(View.VISIBLE);
        installButton.setBackground(getResources().getDrawable(R.drawable.btn_install_stroke));
        setAsWallpaperButton.setBackground(getResources().getDrawable(R.drawable.btn_install_splash_radius_10dp));
        wallpaperPromotionView.setBackground(getResources().getDrawable(R.drawable.btn_install_splash));
        launcherLayout.setBackground(getResources().getDrawable(R.drawable.btn_install_splash));
        presenter = createPresenter();
        previewView.inflatePreview();
        previewView.setSource("splash");
        if (presenter != null) {
            presenter.onCreate();
        }
        EventTracker.logEvent(App.getAppContext(), "main_page", "install_page_show");
        loadPendingData();
        Intent intent = getIntent();
        // WallpaperSetter.applyWallpaper returns at once and does its work on its own thread. Its
        // result is not reported back to this screen.
        if (intent != null && intent.getBooleanExtra("apply_wallpaper", false)) {
            WallpaperSetter.applyWallpaper(getApplicationContext());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.onDestroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (presenter != null) {
            presenter.onPause();
        }
        previewView.pausePreview();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (presenter != null) {
            presenter.onResume();
        }
        previewView.updatePromotionVisibility();
        // Runs on every resume, so each return to this screen with a config type other than 1
        // launches SplashActivity again.
        redirectToSplash();
    }
}
