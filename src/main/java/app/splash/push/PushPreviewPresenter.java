/*
 * Presenter that fills a PreviewInstallView from a cross-promotion push message and sends every
 * tap on the root view, install button or preview to CrossPushHelper.open. onCreate does nothing
 * if the view, context or message is null. Otherwise it sets the icon, screenshot URL, description
 * and call-to-action, resets the preview, wires one shared listener and logs a show event.
 * onResume and onPause only restart the animation and stop the preview.
 */
package app.splash.push;

import app.base.analytics.EventTracker;
import app.base.ui.mvp.presenter.Presenter;
import app.plugin.tracking.EventData;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.ikeyboard.theme.glitter_marble.R;
import com.bralerix.plugin.view.PreviewInstallView;
import com.smartcross.app.CrossPushHelper;
import com.smartcross.app.model.PushMsgContentSmartCrossList;

public class PushPreviewPresenter implements Presenter {

    private PreviewInstallView view;
    private Context context;
    private PushMsgContentSmartCrossList pushMessage;
    /**
     * When true, every click uses the keyboard_not_install_push referrer instead of the message's
     * own.
     */
    private final boolean keyboardNotInstalled;

    public PushPreviewPresenter(Context context, PreviewInstallView view, PushMsgContentSmartCrossList pushMessage, boolean keyboardNotInstalled) {
        this.context = context;
        this.view = view;
        this.pushMessage = pushMessage;
        this.keyboardNotInstalled = keyboardNotInstalled;
    }

    private void reportClick() {
        EventData.EventParams params = new EventData.EventParams();
        // Only called from the click listener, which exists only after onCreate has checked that
        // pushMessage is non-null.
        params.put("push_id", String.valueOf(pushMessage.getSmart_cross_id()));
        params.put("app", String.valueOf(pushMessage.getTitle()));
        params.put("scenario", "keyboard_install");
        EventTracker.logEventWithExtras(context, "push", "click", "tech", params);
    }

    private void reportShow() {
        EventData.EventParams params = new EventData.EventParams();
        params.put("scenario", "keyboard_install");
        // push_id is left out when there is no message. onCreate only calls this after its own
        // null check.
        if (pushMessage != null) {
            params.put("push_id", String.valueOf(pushMessage.getSmart_cross_id()));
        }
        EventTracker.logEventWithExtras(context, "push", "show", "tech", params);
    }

    @Override
    public void onCreate() {
        if (null == view || null == context || null == pushMessage) {
            return;
        }
        view.setLogo(pushMessage.getIcon());
        view.setKeyboardScreenshotImageUrl(pushMessage.getImpression_screenshot_url());
        view.setInstallDescription(context.getText(R.string.splash_install_theme_description_push));
        view.setCta(R.string.splash_install_theme);
        view.resetPreview();

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String refer;
                if (keyboardNotInstalled) {
                    refer = "keyboard_not_install_push";
                } else {
                    refer = pushMessage.getReferrer();
                }
                // A null or empty referrer falls back to CrossPush. For example,
                // keyboardNotInstalled false and a message without a referrer opens with
                // CrossPush.
                if (TextUtils.isEmpty(refer)) {
                    refer = "CrossPush";
                }
                CrossPushHelper.open(context, pushMessage, refer);
                reportClick();
            }
        };
        // The same listener on all three targets means a tap anywhere on the card opens the
        // message and logs one click.
        view.findViewById(R.id.rootView).setOnClickListener(onClickListener);
        view.setOnInstallListener(onClickListener);
        view.setOnPreviewInstallListener(onClickListener);

        reportShow();
    }

    @Override
    public void onResume() {
        view.restartAnimation();

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onPause() {
        view.stopPreview();
    }
}
