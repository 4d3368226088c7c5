/*
 * Presenter that turns the install splash into an ad-style card for a cross-promotion push
 * message. The ad markers are shown, the continue image is hidden, and the icon, screenshot, text
 * and call-to-action come from the message. Taps on the root view or install button open the
 * message through reportClick and log a splash_button event. The close button appears after a
 * delay and runs closeAndOpenTarget, which builds a new-task intent from the host's extras, routes
 * ApplyActivity hosts to TabThemeActivity and other hosts to InstallActivity, logs a close event
 * for that route, and finishes the host. onCreate returns early when the view, context or message
 * is null.
 */
package app.splash.push;

import app.base.analytics.EventTracker;
import app.base.ui.mvp.presenter.Presenter;
import app.plugin.tracking.EventData;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.ikeyboard.theme.glitter_marble.R;
import com.bralerix.plugin.activity.ApplyActivity;
import com.bralerix.plugin.activity.InstallActivity;
import com.bralerix.plugin.themestore.activity.TabThemeActivity;
import com.bralerix.plugin.view.SplashInstallView;
import com.smartcross.app.CrossPushHelper;
import com.smartcross.app.model.PushMsgContentSmartCrossList;

public class PushSplashPresenter implements Presenter {

    private SplashInstallView view;
    private Context context;
    private PushMsgContentSmartCrossList pushMessage;
    /**
     * When true, reportClick ignores the message's referrer and uses keyboard_not_install_push.
     */
    private final boolean keyboardNotInstalled;

    public PushSplashPresenter(Context context, SplashInstallView view, PushMsgContentSmartCrossList pushMessage, boolean keyboardNotInstalled) {
        this.context = context;
        this.view = view;
        this.pushMessage = pushMessage;
        this.keyboardNotInstalled = keyboardNotInstalled;
    }

    @Override
    public void onCreate() {
        if (null == view || null == context || null == pushMessage) {
            return;
        }
        view.findViewById(R.id.adIV).setVisibility(View.VISIBLE);
        view.findViewById(R.id.ivContinue).setVisibility(View.GONE);
        view.findViewById(R.id.ivAd).setVisibility(View.VISIBLE);
        view.setLogo(pushMessage.getIcon());
        view.setKeyboardScreenshotImageUrl(pushMessage.getImpression_screenshot_url());
        view.setInstallDescription(context.getText(R.string.splash_install_theme_description_push));
        view.setCta(R.string.splash_install_theme);

        view.resetPreview();

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One tap produces two events: reportClick's tech push click, then a splash_button
                // click_to_install.
                reportClick();
                EventTracker.logEvent(context, "splash_button", "click_to_install");
            }
        };
        view.findViewById(R.id.rootView).setOnClickListener(onClickListener);
        view.setOnInstallListener(onClickListener);
        view.setOnCloseListener(this::onCloseClicked);
        View closeView = view.getCloseView();
        // The close button only appears after a short delay
        closeView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (closeView != null) {
                    closeView.setVisibility(View.VISIBLE);
                }
            }
        }, 5000);

        reportShow();
    }

    private void onCloseClicked(View v) {
        closeAndOpenTarget();
    }

    private void closeAndOpenTarget() {
        if (context == null) {
            return;
        }
        Intent intent = new Intent();
        if (context instanceof Activity) {
            try {
                // A failure copying the host's extras is swallowed, and the intent proceeds
                // without them.
                intent.putExtras(((Activity) context).getIntent());
            } catch (Exception ignored) {
            }
        }
        if (context instanceof ApplyActivity) {
            intent.setClass(context, TabThemeActivity.class);
            intent.removeExtra("data");
            intent.removeExtra("openType");
            EventTracker.logEvent(context.getApplicationContext(), "push_close", "button_click");
        } else {
            // On the InstallActivity route the event depends on the copied extras: a data extra
            // logs push_close_kbni, otherwise splash_close. No apply_wallpaper extra is added on
            // this route.
            if (intent.hasExtra("data")) {
                EventTracker.logEvent(context.getApplicationContext(), "push_close_kbni", "button_click");
            } else {
                EventTracker.logEvent(context.getApplicationContext(), "splash_close", "button_click");
            }
            intent.setClass(context, InstallActivity.class);
        }
        // NEW_TASK is required because the start uses the application context. The host is
        // finished afterwards, so the splash leaves the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.getApplicationContext().startActivity(intent);
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    private void reportShow() {
        EventData.EventParams params = new EventData.EventParams();
        params.put("scenario", "keyboard_install");
        if (pushMessage != null) {
            params.put("push_id", String.valueOf(pushMessage.getSmart_cross_id()));
        }
        EventTracker.logEventWithExtras(context.getApplicationContext(), "push", "show", "tech", params);
    }

    /**
     * The referrer is keyboard_not_install_push when keyboardNotInstalled is true, otherwise the
     * message's own, with CrossPush for a null or empty value. The message is opened before the
     * click event is logged.
     */
    public void reportClick() {
        String refer;
        if (keyboardNotInstalled) {
            refer = "keyboard_not_install_push";
        } else {
            refer = pushMessage.getReferrer();
        }
        if (TextUtils.isEmpty(refer)) {
            refer = "CrossPush";
        }
        CrossPushHelper.open(context.getApplicationContext(), pushMessage, refer);
        EventData.EventParams params = new EventData.EventParams();
        params.put("push_id", String.valueOf(pushMessage.getSmart_cross_id()));
        params.put("app", String.valueOf(pushMessage.getTitle()));
        params.put("scenario", "keyboard_install");
        EventTracker.logEventWithExtras(context.getApplicationContext(), "push", "click", "tech", params);
    }

    @Override
    public void onPause() {
        // Stopping the preview on pause pairs with restartAnimation in onResume, so the animation
        // runs only while the screen is in front.
        view.stopPreview();

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onResume() {
        view.restartAnimation();
    }
}
