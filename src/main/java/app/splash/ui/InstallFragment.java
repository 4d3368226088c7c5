/*
 * Builds the install screen's view and picks one of two presenters for it. When the host
 * activity's intent carries a non-empty "data" extra that Gson parses into push content, a
 * PushSplashPresenter drives the screen and the extra is blanked so the same push is not parsed
 * again from this intent. Otherwise SplashInstallPresenter2 drives it, and only in that case is
 * the preview inflated. The fragment then forwards its lifecycle to the chosen presenter: onCreate
 * once the view exists, plus pause, resume and destroy.
 */
package app.splash.ui;

import app.base.analytics.EventTracker;
import app.base.ui.mvp.presenter.Presenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.install.presenter.SplashInstallPresenter2;
import app.splash.push.PushSplashPresenter;

import com.ikeyboard.theme.glitter_marble.R;
import com.bralerix.plugin.manager.App;
import com.bralerix.plugin.manager.GsonProvider;
import com.bralerix.plugin.view.SplashInstallView;
import com.smartcross.app.model.PushMsgContentSmartCrossList;

public class InstallFragment extends Fragment {
    private Presenter presenter;
    private SplashInstallView installView;

    /**
     * 根据 intent 中的推送数据创建 presenter
     */
    private Presenter createPresenter() {
        Activity activity = getActivity();
        if (activity == null) {
            // Without an attached activity there is no intent to read, so the install presenter
            // gets the application context instead.
            return new SplashInstallPresenter2(installView, App.getAppContext());
        }
        Intent intent = activity.getIntent();
        String data = intent.getStringExtra("data");
        if (!TextUtils.isEmpty(data)) {
            PushMsgContentSmartCrossList pushMsgContent = GsonProvider.getInstance().getGson().fromJson(data, PushMsgContentSmartCrossList.class);
            if (pushMsgContent != null) {
                // Blanking the extra and handing the intent back through setIntent makes later
                // getIntent calls see an empty "data", which sends them to the install branch.
                intent.putExtra("data", "");
                activity.setIntent(intent);
                return new PushSplashPresenter(activity, installView, pushMsgContent, true);
            } else {
                return new SplashInstallPresenter2(installView, activity);
            }
        } else {
            return new SplashInstallPresenter2(installView, activity);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        installView = (SplashInstallView) inflater.inflate(R.layout.splash_install_view, container, false);
        // Runs after the inflate because both presenters are built with installView.
        presenter = createPresenter();
        if (presenter instanceof SplashInstallPresenter2) {
            installView.inflatePreview();
        }
        return installView;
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

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (presenter != null) {
            // The presenter's onCreate waits until the view hierarchy exists.
            presenter.onCreate();
        }
        EventTracker.logEvent(getActivity(), "splash_page", "show_to_install");
    }
}
