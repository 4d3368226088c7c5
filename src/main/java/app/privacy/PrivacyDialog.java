/*
 * Shows a one-time privacy consent dialog and records the answer in default shared preferences
 * under isAgree. showWithCallback returns early, calling the callback at once, when the activity
 * is null or finishing, when a dialog is already showing, or when consent was stored earlier.
 * Otherwise it builds a non-cancelable dialog whose body links the privacy policy phrase to a
 * browser page. isEuUser picks the variant: EU users get no decline button and Back does not close
 * the dialog, while other users may decline or press Back, and both of those paths still set
 * isAgree. The single static privacyDialog is shared across calls, and on the shown path its
 * dismissal fires the callback.
 */
package app.privacy;

import app.base.analytics.EventTracker;
import app.plugin.sdk.common.device.CountryUtils;
import app.plugin.sdk.common.settings.UserSettings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ikeyboard.theme.glitter_marble.R;
import com.bralerix.plugin.manager.App;

public class PrivacyDialog {

    /**
     * Country codes compared case-insensitively in isEuUser. Each entry also serves as a log tag
     * for the debug override.
     */
    public static String[] euCountryCodes = {
            "AT",
            "BE",

            "BG",
            "HR",

            "CY",
            "CZ",

            "DK",
            "EE",

            "FI",
            "FR",

            "DE",
            "GR",

            "HU",
            "IE",

            "IT",
            "LV",

            "LT",
            "LU",

            "MT",
            "NL",

            "PL",
            "PT",

            "RO",
            "SK",

            "SI",
            "ES",
            "SE",
            "GB",
    };

    /**
     * Holds the last dialog built. It blocks a second dialog while one is showing and is what
     * agreePrivacy dismisses.
     */
    private static Dialog privacyDialog;

    public static boolean isEuUser(Context context) {
        // Debug override: enabling the "privacy" log tag plus any country code tag forces EU mode
        if (Log.isLoggable("privacy", Log.DEBUG)) {
            for (String code : euCountryCodes) {
                if (Log.isLoggable(code, Log.DEBUG)) {
                    return true;
                }
            }
        }
        // Without the override the answer comes from CountryUtils. For example, "fr" matches "FR"
        // and returns true, while a null or unlisted code falls through to false.
        String countryCode = CountryUtils.getCountryCode(context);
        for (String code : euCountryCodes) {
            if (code.equalsIgnoreCase(countryCode)) return true;
        }
        return false;
    }

    /**
     * Reached from agree, decline and non-EU Back alike, so isAgree becomes true after any answer
     * and the dialog is not shown again.
     */
    private static void agreePrivacy(final Activity activity) {
        if (privacyDialog != null) {
            privacyDialog.dismiss();
        }
        PreferenceManager.getDefaultSharedPreferences(activity)
                .edit().putBoolean("isAgree", true).apply();
        EventTracker.flush();
    }

    public static void show(Activity activity) {
        showWithCallback(activity, null);
    }

    public static void showWithCallback(final Activity activity, final AgreeCallback callback) {

        if (activity == null || activity.isFinishing()) {
            if (callback != null) {
                callback.onFinished();
            }
            return;
        }

        // Prevents stacking a second dialog. The caller is told to continue right away instead of
        // waiting on the visible one.
        if (privacyDialog != null && privacyDialog.isShowing()) {
            if (callback != null) {
                callback.onFinished();
            }
            return;
        }

        // Defaults to false, so the dialog shows until an answer has been stored.
        boolean isAgree = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("isAgree", false);
        if (isAgree) {
            if (callback != null) {
                callback.onFinished();
            }
            return;
        }
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_privacy, null);
        TextView tvContent = view.findViewById(R.id.tv_content);
        String appName = activity.getString(R.string.app_name);
        String content = String.format(activity.getString(R.string.privacy_policy_content), appName);
        SpannableString spannableString = new SpannableString(content);
        String privacyPolicy = activity.getString(R.string.privacy_policy);
        // The clickable, coloured range is the first occurrence of the privacy_policy string
        // inside the formatted text. For example, content "Read our Privacy Policy" with the
        // phrase "Privacy Policy" gives start 9 and end 23.
        int start = content.indexOf(privacyPolicy);
        int end = content.indexOf(privacyPolicy) + privacyPolicy.length();
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                openPrivacyPolicy(activity);
            }
        }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#1B9AE7")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvContent.setText(spannableString);
        // LinkMovementMethod is what makes the ClickableSpan respond to taps.
        tvContent.setMovementMethod(LinkMovementMethod.getInstance());
        TextView btnAgree = view.findViewById(R.id.btn_agree);
        TextView btnNo = view.findViewById(R.id.btn_no);

        // The country lookup uses the application context. The result fixes the decline button's
        // visibility, the Back behaviour and which event names are logged.
        final boolean euUser = isEuUser(App.getAppContext());
        btnNo.setVisibility(euUser ? View.GONE : View.VISIBLE);
        btnAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // privacyAccepted carries the real choice (true here, false on decline), whereas
                // isAgree is set to true either way.
                UserSettings.privacyAccepted = true;
                if (euUser) {
                    EventTracker.logEvent(App.getAppContext(), "eu_privacy_pop", "button_click");
                } else {
                    EventTracker.logEvent(App.getAppContext(), "privacy_pop", "button_click");
                }
                Toast.makeText(activity, activity.getString(R.string.privacy_agree_toast), Toast.LENGTH_SHORT).show();
                agreePrivacy(activity);
            }
        });
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserSettings.privacyAccepted = false;
                EventTracker.logEvent(App.getAppContext(), "privacy_pop", "no_button_click");
                agreePrivacy(activity);
                Toast.makeText(activity, activity.getString(R.string.privacy_no_toast), Toast.LENGTH_SHORT).show();
            }
        });
        // setCancelable(false) stops outside touches and default Back handling from closing the
        // dialog, so it closes through agreePrivacy.
        privacyDialog = new Dialog(activity, R.style.MyDialog);
        privacyDialog.setCancelable(false);
        privacyDialog.setContentView(view);
        privacyDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // For non-EU users Back counts as an answer and is consumed. For EU users the
                // method returns false, and the non-cancelable dialog stays open.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    EventTracker.logEvent(App.getAppContext(), "privacy_pop", "back_click");
                    if (!euUser) {
                        agreePrivacy(activity);
                        Toast.makeText(activity, activity.getString(R.string.privacy_no_toast), Toast.LENGTH_SHORT).show();
                        return true;
                    }
                }
                return false;
            }
        });
        // On the shown path the callback fires here, once agreePrivacy dismisses the dialog.
        privacyDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (callback != null) {
                    callback.onFinished();
                }
            }
        });
        if (privacyDialog.getWindow() != null) {
            privacyDialog.getWindow().setDimAmount(.5f);
        }
        if (euUser) {
            EventTracker.logEvent(activity, "eu_privacy_pop", "pop_show");
        } else {
            EventTracker.logEvent(activity, "privacy_pop", "pop_show");
        }
        privacyDialog.show();
    }

    /**
     * Logs under eu_privacy_pop for every user. It then opens the page with NEW_TASK, so any
     * Context can start it.
     */
    private static void openPrivacyPolicy(final Context context) {
        EventTracker.logEvent(context, "eu_privacy_pop", "privacy_clause_click");
        Uri uri = Uri.parse("https://www.policy-host.example/privacy_emoji_theme_keyboard.html");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Signals that the caller may continue: immediately on an early return, or on dismissal once
     * the dialog was shown.
     */
    public interface AgreeCallback {
        void onFinished();
    }
}
