/*
 * Presenter for the install splash screen. onCreate fills the SplashInstallView with a screenshot,
 * call-to-action text and close/install listeners, and starts a request whose response saves a
 * download list and picks a logo by channel. Both install listeners and the close listener go
 * through openTargetActivity, which builds a new-task intent from the hosting activity's extras,
 * sends ApplyActivity hosts to TabThemeActivity and all other hosts to InstallActivity, and then
 * finishes the host. onResume restarts the animation and bumps a persisted visit counter on a
 * worker thread, and onPause stops the preview. onDestroy schedules an install notification when
 * AppUtils reports the channel as not installed.
 */
package app.install.presenter;

import app.base.analytics.EventTracker;
import app.base.ui.mvp.presenter.Presenter;
import app.base.util.AppUtils;
import app.base.util.PrefsProvider;
import app.plugin.feature.AdConfig;
import app.plugin.feature.network.callback.RequestCallbacks;
import app.plugin.feature.request.RequestExecutor;
import app.splash.config.SplashConfigManager;
import app.data.config.model.constants.ThemeIds;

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

public class SplashInstallPresenter2 implements Presenter {

    private SplashInstallView installView;
    private Context context;
    private boolean resumed;
    /**
     * Read from ChannelUtils in the constructor and read again in the logo response, so onDestroy
     * checks whichever value was read last.
     */
    private String channel;

    public SplashInstallPresenter2(SplashInstallView view, Context context) {
        this.installView = view;
        this.context = context;
        channel = ChannelUtils.getChannel(this.context);
    }

    private void loadLogo() {
        // A usable response sets its own logo. If it arrives after the synchronous calls in
        // onCreate, it replaces the fallback logo that onCreate sets when AdConfig.enabled is
        // false.
        RequestExecutor.execute(new RequestCallbacks.ResponseCallback<ResultData<DownloadList>>() {
            @Override
            public void onResponse(Response<ResultData<DownloadList>> response, ResultData<DownloadList> resultData) {
                // A null result, null data or null list leaves everything untouched: nothing is
                // saved and no logo is set.
                if (resultData == null || resultData.getData() == null || resultData.getData().downloadList == null) {
                    return;
                }
                SplashConfigManager.getInstance().saveDownloadList(context.getApplicationContext(), resultData.getData().downloadList);
                channel = ChannelUtils.getChannel(context.getApplicationContext());
                int logoRes;
                // ID_A and ID_B share one drawable, ID_C gets a second, and any other channel
                // falls to the third. equals is called on the constants, so a null channel takes
                // the last branch instead of throwing.
                if (ThemeIds.ID_A.equals(channel) || ThemeIds.ID_B.equals(channel)) {
                    logoRes = R.drawable.ic_logo_kika_without_word;
                } else if (ThemeIds.ID_C.equals(channel)) {
                    logoRes = R.drawable.ic_logo_ikey;
                } else {
                    logoRes = R.drawable.ic_logo_pro;
                }
                installView.setLogo(logoRes);
            }
        });
    }

    private void onCloseClicked(View v) {
        openTargetActivity(false);
    }

    /**
     * applyAsLockScreen only reaches the new screen as the apply_wallpaper extra on the
     * InstallActivity route; the TabThemeActivity route drops it.
     */
    public void openTargetActivity(boolean applyAsLockScreen) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent();
        // The host's launch extras are carried forward. Any exception while copying them is
        // swallowed, and the intent goes on without them.
        if (context instanceof Activity) {
            try {
                intent.putExtras(((Activity) context).getIntent());
            } catch (Exception ignored) {
            }
        }
        if (context instanceof ApplyActivity) {
            intent.setClass(context, TabThemeActivity.class);
            // The copied data and openType extras are stripped, so ApplyActivity's payload is not
            // forwarded to TabThemeActivity.
            intent.removeExtra("data");
            intent.removeExtra("openType");
        } else {
            intent.setClass(context, InstallActivity.class);
            intent.putExtra("apply_wallpaper", applyAsLockScreen);
        }
        // NEW_TASK is required because the start goes through the application context, which is
        // not an activity. The host is finished afterwards, so the splash leaves the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.getApplicationContext().startActivity(intent);
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    @Override
    public void onCreate() {
        loadLogo();
        // With ads disabled the logo is set right away and the description is cleared to an empty
        // string.
        if (!AdConfig.enabled) {
            installView.setLogo(R.drawable.ic_logo_ikey);
            installView.setInstallDescription("");
        }
        installView.setKeyboardScreenshotRes(R.drawable.keyboard_preview_screenshot);
        installView.setCta(R.string.set_as_wallpaper_install);
        installView.setOnCloseListener(this::onCloseClicked);
        installView.getCloseView().setVisibility(View.VISIBLE);
        installView.setOnPreviewInstallListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTargetActivity(true);
                // Both install listeners pass true and log click_to_apply instead of
                // click_to_install inside ApplyActivity. They differ only in the splash_preview
                // versus splash_button category.
                String event = "click_to_install";
                if (context instanceof ApplyActivity) {
                    event = "click_to_apply";
                }
                EventTracker.logEvent(context, "splash_preview", event);
            }
        });
        installView.setOnInstallListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTargetActivity(true);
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
        // The channel string is used as the app identifier here, so the notification depends on
        // the last channel read.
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
        // The prefs update is posted to App's worker handler because commit() writes
        // synchronously. Each resume adds one to install_page_count, starting from 0 when the key
        // is absent; for example, the third resume stores 3.
        App.getWorkerHandler().post(new Runnable() {
            @Override
            public void run() {
                if (App.getAppContext() != null) {
                    SharedPreferences pref = PrefsProvider.getPrefs(App.getAppContext());
                    if (pref != null) {
                        int count = pref.getInt("install_page_count", 0);
                        pref.edit().putInt("install_page_count", ++count).commit();
                    }
                }
            }
        });
        resumed = true;
    }
}
