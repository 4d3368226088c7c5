/*
 * Drives the splash install screen. Three targets (the root view, the preview and the install
 * button) each open the next screen and log an event under their own category. openInstallScreen
 * copies the current activity's extras into an intent and picks the theme tab screen when hosted
 * in ApplyActivity, or the install screen otherwise. It starts that screen in a new task and
 * finishes the current activity. With ads off, the logo is fixed and the description cleared,
 * though a full download list response may still set a channel-based logo. Resume counting, pause
 * and destroy follow the same preference and notification steps as the preview presenter.
 */
package app.install.presenter;

import app.base.analytics.EventTracker;
import app.base.ui.mvp.presenter.Presenter;
import app.base.util.AppUtils;
import app.base.util.PrefsProvider;
import app.splash.config.SplashConfigManager;
import app.data.config.model.constants.ThemeIds;
import app.plugin.feature.AdConfig;
import app.plugin.feature.network.callback.RequestCallbacks;
import app.plugin.feature.request.RequestExecutor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.ikeyboard.theme.glitter_marble.R;
import com.kikatech.theme.core.config.model.DownloadList;
import com.bralerix.plugin.activity.ApplyActivity;
import com.bralerix.plugin.activity.InstallActivity;
import com.bralerix.plugin.manager.App;
import com.bralerix.plugin.manager.ChannelUtils;
import com.bralerix.plugin.request.model.ResultData;
import com.bralerix.plugin.service.KeyboardInstallNotificationService;
import com.bralerix.plugin.themestore.activity.TabThemeActivity;
import com.bralerix.plugin.view.SplashInstallView;

import retrofit2.Response;

public class SplashInstallPresenter implements Presenter {
    private SplashInstallView installView;
    private Context context;
    private String channel;
    private boolean resumed;

    public SplashInstallPresenter(SplashInstallView installView, Context context) {
        this.installView = installView;
        this.context = context;
        this.channel = ChannelUtils.getChannel(context);
    }

    private void loadDownloadList() {
        RequestExecutor.execute(new RequestCallbacks.ResponseCallback<ResultData<DownloadList>>() {
            @Override
            public void onResponse(Response<ResultData<DownloadList>> response, ResultData<DownloadList> downloadListResultData) {
                // Returns early on any missing level of the response, keeping whatever logo
                // onCreate set.
                if (downloadListResultData == null) {
                    return;
                }
                if (downloadListResultData.getData() == null) {
                    return;
                }
                if (downloadListResultData.getData().downloadList == null) {
                    return;
                }
                SplashConfigManager.getInstance().saveDownloadList(context.getApplicationContext(), downloadListResultData.getData().downloadList);
                channel = ChannelUtils.getChannel(context.getApplicationContext());
                // Default logo unless the re-read channel matches one of the listed theme ids.
                int logoRes = R.drawable.ic_logo_pro;
                if (ThemeIds.ID_A.equals(channel) || ThemeIds.ID_B.equals(channel)) {
                    logoRes = R.drawable.ic_logo_kika_without_word;
                } else if (ThemeIds.ID_C.equals(channel)) {
                    logoRes = R.drawable.ic_logo_ikey;
                }
                installView.setLogo(logoRes);
            }
        });
    }

    public void openInstallScreen() {
        // Without a context, nothing is started or finished.
        if (context == null) {
            return;
        }
        Intent intent = new Intent();
        if (context instanceof Activity) {
            try {
                // Copies the launching intent's extras; if that throws, the error is ignored and
                // the intent goes out without them.
                intent.putExtras(((Activity) context).getIntent());
            } catch (Exception e) {
            }
        }

        // From ApplyActivity, the "data" and "openType" extras are dropped before opening the
        // theme tab screen; any other host goes to InstallActivity with all copied extras.
        if (context instanceof ApplyActivity) {
            intent.setClass(context, TabThemeActivity.class);
            intent.removeExtra("data");
            intent.removeExtra("openType");
        } else {
            intent.setClass(context, InstallActivity.class);
        }
        // NEW_TASK is required because the activity is started from the application context, not
        // from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.getApplicationContext().startActivity(intent);
        // Finishing the host removes the splash screen from the back stack once the next screen
        // starts.
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    @Override
    public void onCreate() {
        loadDownloadList();
        if (!AdConfig.enabled) {
            installView.setLogo(R.drawable.ic_logo_ikey);
            installView.setInstallDescription("");
        }
        installView.setKeyboardScreenshotRes(R.drawable.keyboard_preview_screenshot);
        installView.findViewById(R.id.rootView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The screen opens before the event is logged. The event is "click_to_apply" when
                // the host is ApplyActivity and "click_to_install" otherwise.
                openInstallScreen();
                String event = "click_to_install";
                if (context instanceof ApplyActivity) {
                    event = "click_to_apply";
                }
                EventTracker.logEvent(context, "splash_page", event);
            }
        });

        installView.setOnPreviewInstallListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openInstallScreen();
                String event = "click_to_install";
                if (context instanceof ApplyActivity) {
                    event = "click_to_apply";
                }
                EventTracker.logEvent(context, "splash_preview", event);
            }
        });

        installView.setOnInstallListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openInstallScreen();
                String event = "click_to_install";
                if (context instanceof ApplyActivity) {
                    event = "click_to_apply";
                }
                EventTracker.logEvent(context, "splash_button", event);
            }
        });
    }

    @Override
    public void onDestroy() {
        // The notification is scheduled only while the app for the current channel is absent.
        if (!AppUtils.isAppInstalled(context.getApplicationContext(), channel)) {
            KeyboardInstallNotificationService.scheduleNotification();
        }
    }

    @Override
    public void onPause() {
        installView.stopPreview();
    }

    @Override
    public void onResume() {
        installView.restartAnimation();
        // The preference read and commit run on the worker thread and are skipped when there is no
        // app context or no preferences.
        App.getWorkerHandler().post(new Runnable() {
            @Override
            public void run() {
                if (App.getAppContext() != null) {
                    SharedPreferences prefs = PrefsProvider.getPrefs(App.getAppContext());
                    if (prefs != null) {
                        int resumeCount = prefs.getInt("install_page_count", 0);
                        prefs.edit().putInt("install_page_count", resumeCount + 1).commit();
                    }
                }
            }
        });
        resumed = true;
    }
}
