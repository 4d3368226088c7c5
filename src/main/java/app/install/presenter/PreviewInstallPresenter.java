/*
 * Drives a preview install screen. onCreate sets the screenshot, a fallback logo and two install
 * click handlers, then requests a download list; when a full response arrives it saves the list
 * and picks a logo by channel. Each install click calls InstallHelper.install for the current
 * channel and logs an event carrying the page's resume and click counts, both kept in shared
 * preferences. onResume restarts the view's animation and bumps the resume count on a worker
 * thread, and onPause stops the preview. onDestroy schedules the install notification when the
 * channel's app is not installed.
 */
package app.install.presenter;

import app.base.analytics.EventTracker;
import app.base.ui.mvp.presenter.Presenter;
import app.base.util.AppUtils;
import app.base.util.InstallHelper;
import app.base.util.PrefsProvider;
import app.splash.config.SplashConfigManager;
import app.data.config.model.constants.ThemeIds;
import app.plugin.feature.AdConfig;
import app.plugin.feature.network.callback.RequestCallbacks;
import app.plugin.feature.request.RequestExecutor;
import app.plugin.tracking.EventData;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.ikeyboard.theme.glitter_marble.R;
import com.kikatech.theme.core.config.model.DownloadList;
import com.bralerix.plugin.manager.App;
import com.bralerix.plugin.manager.ChannelUtils;
import com.bralerix.plugin.request.model.ResultData;
import com.bralerix.plugin.service.KeyboardInstallNotificationService;
import com.bralerix.plugin.view.PreviewInstallView;

import retrofit2.Response;

public class PreviewInstallPresenter implements Presenter {
    private PreviewInstallView installView;
    private Context context;
    /**
     * Read again after the download list is saved, so the logo, install call and installed check
     * use the channel as it stands afterwards.
     */
    private String channel;

    public PreviewInstallPresenter(PreviewInstallView installView, Context context) {
        this.installView = installView;
        this.context = context;
        this.channel = ChannelUtils.getChannel(context);
    }

    private void loadDownloadList() {
        RequestExecutor.execute(new RequestCallbacks.ResponseCallback<ResultData<DownloadList>>() {
            @Override
            public void onResponse(Response<ResultData<DownloadList>> response, ResultData<DownloadList> downloadListResultData) {
                // Any missing level of the response leaves the logo set in onCreate in place.
                if (downloadListResultData == null) {
                    return;
                }
                if (downloadListResultData.getData() == null) {
                    return;
                }
                if (downloadListResultData.getData().downloadList == null) {
                    return;
                }
                SplashConfigManager.getInstance().saveDownloadList(context, downloadListResultData.getData().downloadList);
                channel = ChannelUtils.getChannel(context);
                context.getString(R.string.splash_install_theme_description_theme);
                // This default logo is kept unless the channel equals one of the listed theme ids;
                // a channel equal to ID_C gets the same logo that onCreate shows when ads are off.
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

    /**
     * Calls InstallHelper.install first, then reads the resume count and the incremented click
     * count and stores the new click count. E.g. after 3 resumes and 1 earlier click, the event
     * carries "3" and "2".
     */
    private EventData.EventParams buildInstallClickParams() {
        InstallHelper.install(channel, context);
        EventData.EventParams params = new EventData.EventParams();
        SharedPreferences prefs = PrefsProvider.getPrefs(App.getAppContext());
        int resumeCount = prefs.getInt("install_page_count", 0);
        int clickCount = prefs.getInt("install_page_click_install_count", 0) + 1;
        params.put("splash_install_resume_count", resumeCount + "");
        params.put("splash_install_click_count", clickCount + "");
        prefs.edit().putInt("install_page_click_install_count", clickCount).apply();
        return params;
    }

    @Override
    public void onCreate() {
        loadDownloadList();
        // With ads off, this logo shows at once; a full download list response can still replace
        // it later.
        if (!AdConfig.enabled) {
            installView.setLogo(R.drawable.ic_logo_ikey);
        }
        installView.setKeyboardScreenshotRes(R.drawable.keyboard_preview_screenshot);
        installView.setOnInstallListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventData.EventParams params = buildInstallClickParams();
                // Both handlers build the same parameters and differ only in the event category.
                EventTracker.logEvent(context, "keyboard_button", "install_click", params);
            }
        });
        installView.setOnPreviewInstallListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventData.EventParams params = buildInstallClickParams();
                EventTracker.logEvent(context, "keyboard_preview", "install_click", params);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Uses the channel as last read, which the download list response may have updated.
        if (!AppUtils.isAppInstalled(context, channel)) {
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
        // The count is read and committed on the worker thread; with no app context or no
        // preferences, nothing is counted.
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
    }
}
