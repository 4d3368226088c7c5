/*
 * Hosts the splash-style install/apply screen. onCreate picks a presenter from the intent's "data"
 * extra: a JSON push payload parsed with Gson gives a PushSplashPresenter, and anything else gives
 * a SplashInstallPresenter. It then shows a ready splash interstitial and forwards onCreate,
 * onPause, onResume and onDestroy to that presenter alongside the SplashInstallView. Which
 * presenter was picked decides the analytics event logged on creation.
 */
package com.bralerix.plugin.activity;

import app.base.analytics.EventTracker;
import app.base.ui.mvp.presenter.Presenter;
import app.install.presenter.SplashInstallPresenter;
import app.splash.push.PushSplashPresenter;
import app.ads.loader.AdManager;
import app.ads.loader.SplashAdLoader;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.ikeyboard.theme.glitter_marble.R;
import com.bralerix.plugin.manager.GsonProvider;
import com.bralerix.plugin.manager.RemoteConfig;
import com.bralerix.plugin.view.SplashInstallView;
import com.smartcross.app.model.PushMsgContentSmartCrossList;

/**
 * 启动页样式的安装/应用界面。
 */
public class ApplyActivity extends BaseActivity {

    private SplashInstallView installView;
    private Presenter presenter;

    /**
     * installView must already be set when this runs, because both presenters receive it. Parsing
     * only happens for a non-empty payload, and a null parse result falls back to the install
     * presenter.
     */
    private Presenter createPresenter() {
        Intent intent = getIntent();
        String info = intent.getStringExtra("data");
        if (!TextUtils.isEmpty(info)) {
            PushMsgContentSmartCrossList app = GsonProvider.getInstance().getGson().fromJson(info, PushMsgContentSmartCrossList.class);
            if (app != null) {
                // The payload is blanked and stored back with setIntent, so later getIntent reads
                // in this activity no longer carry it.
                intent.putExtra("data", "");
                setIntent(intent);
                return new PushSplashPresenter(this, installView, app, true);
            }
            return new SplashInstallPresenter(installView, this);
        }
        return new SplashInstallPresenter(installView, this);
    }

    /**
     * 检查是否有真正要展示的数据
     */
    private void loadPendingData() {
        // An empty id means no splash interstitial is ready: nothing is shown, the status is left
        // alone and no new load starts. Otherwise the status is marked SHOWED, the ad is shown and
        // the loader is asked to load again.
        String interstitialId = SplashAdLoader.getInstance().takeLoadedAd();
        if (!TextUtils.isEmpty(interstitialId)) {
            RemoteConfig.status = RemoteConfig.Status.SHOWED;
            AdManager.getInstance().showInterstitial(interstitialId);
            SplashAdLoader.getInstance().load();
        }
    }

    @Override
    public void onBackPressed() {
        // Empty super method to avoid the finishing of this activity.
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_install_view);
        installView = findViewById(R.id.splash_install_view);
        presenter = createPresenter();

        loadPendingData();
        installView.updatePromotionVisibility();
        if (presenter != null) {
            presenter.onCreate();
        }

        if (presenter instanceof PushSplashPresenter) {
            EventTracker.logEvent(this, "splash_page", "show_to_install");
        } else {
            EventTracker.logEvent(this, "splash_page", "show_to_apply");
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
        installView.pausePreview();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (presenter != null) {
            presenter.onResume();
        }
        installView.updatePromotionVisibility();
    }
}
