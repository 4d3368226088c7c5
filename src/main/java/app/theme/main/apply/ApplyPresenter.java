package app.theme.main.apply;

import app.ads.loader.AdManager;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.bralerix.plugin.manager.ChannelUtils;

/**
 * Applies this theme to the channel's keyboard. The keyboard has to be an enabled input method
 * first; until it is, the system input-method settings are opened and the apply waits.
 */
public class ApplyPresenter {
    /** Returned by apply while it waits for the keyboard to be enabled. */
    public static final int WAIT_FOR_ENABLE = 144;

    private Context context;
    private String adId;

    public int apply(Activity activity, String adId) {
        // Uses the application context, so the presenter holds no activity across the trip to
        // settings.
        this.context = activity.getApplicationContext();
        this.adId = adId;
        if (!isKeyboardEnabled()) {
            // The user has to enable the keyboard by hand. resumeApply() continues once they
            // return.
            activity.startActivity(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS));
            return WAIT_FOR_ENABLE;
        }
        handOver();
        return 0;
    }

    public void resumeApply() {
        // While the keyboard is still not enabled, nothing happens and no ad is shown.
        if (isKeyboardEnabled()) {
            handOver();
        }
    }

    private boolean isKeyboardEnabled() {
        String channel = ChannelUtils.getChannel(context);
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        for (InputMethodInfo info : imm.getEnabledInputMethodList()) {
            // Enabled means listed among the enabled input methods by package. It need not be the
            // current keyboard.
            if (channel.equals(info.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tells the keyboard app which theme package to load, then shows the interstitial.
     */
    private void handOver() {
        String channel = ChannelUtils.getChannel(context);
        // The action is the channel's package plus ".APPLY_THEME", and setPackage limits delivery
        // to that app.
        Intent intent = new Intent(channel + ".APPLY_THEME");
        intent.setPackage(channel);
        intent.putExtra("theme_package", context.getPackageName());
        // Needed because context is the application context, not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            // The keyboard app is gone or too old to take themes this way.
        }
        // Shown even when the keyboard app could not be started.
        AdManager.getInstance().showInterstitial(adId);
    }
}
