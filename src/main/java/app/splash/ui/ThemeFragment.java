/*
 * Shows the keyboard theme preview and drives applying the keyboard from it. Either apply button
 * calls applyKeyboard. On Lollipop and later it compares the installed keyboard for the configured
 * channel against its required level and, if too old, offers a dialog to update or apply anyway.
 * Applying goes through onKeyboardApplied, which keeps the presenter and its result. On resume the
 * fragment restarts SplashActivity when the splash config type is 1; otherwise it resumes an apply
 * left in WAIT_FOR_ENABLE, shows a queued interstitial, or runs the privacy dialog and then the
 * update banner, and finally sets a channel-specific logo. sourceName and adShown carry state
 * across these steps and decide what trackSource records.
 */
package app.splash.ui;

import app.base.analytics.EventTracker;
import app.base.util.InstallHelper;
import app.base.util.KeyboardUtils;
import app.base.util.VersionUtils;
import app.splash.config.SplashConfigManager;
import app.data.config.model.constants.ThemeIds;
import app.plugin.tracking.EventData;
import app.theme.main.model.ThemeItem;
import app.theme.main.apply.ApplyPresenter;
import app.theme.main.tracking.UpdateTracker;
import app.ads.loader.AdManager;
import app.ads.loader.ApplyAdLoader;
import app.ads.loader.GuideNativeAdLoader;
import app.ads.loader.SplashAdLoader;
import app.privacy.PrivacyDialog;

import android.animation.Animator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ikeyboard.theme.glitter_marble.R;
import com.bralerix.plugin.activity.SplashActivity;
import com.bralerix.plugin.keyboard.KeyboardManager;
import com.bralerix.plugin.manager.App;
import com.bralerix.plugin.manager.ApplyPresenterFactory;
import com.bralerix.plugin.service.ActiveNotificationService;
import com.bralerix.plugin.themestore.activity.TabThemeActivity;
import com.bralerix.plugin.view.PreviewThemeView;

import com.app.data.prefs.PrefUtil;

/**
 * 设置键盘皮肤
 */
public class ThemeFragment extends Fragment {

    /**
     * The layout root itself, cast in onCreateView; every other method uses it, so it must be set
     * before them.
     */
    private PreviewThemeView themeView;
    private ApplyPresenter applyPresenter;
    /**
     * Result of the last apply call, compared with WAIT_FOR_ENABLE in onResume.
     */
    private int applyState;
    /**
     * True after an interstitial was shown on resume, which makes the next resume reset it and
     * take the banner path; setAdShown lets the host change it.
     */
    private boolean adShown = false;
    private boolean firstResume = true;
    private Animator animator;
    private View bannerView;
    /**
     * Source label for tracking. It is read from the intent, replaced by a theme's own source from
     * TabThemeActivity, set to "applied" after applying, and defaulted to "icon" when empty.
     */
    private String sourceName = null;
    private FrameLayout adContainer;

    private void applyKeyboard(final String tag) {
        // Below Lollipop the version check is skipped and the keyboard is applied at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            EventTracker.logEvent(App.getAppContext(), tag, "apply_click");
            onKeyboardApplied();
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        String channel = SplashConfigManager.getInstance().getConfig(activity).getChannel();
        KeyboardManager.KeyboardInfo info = KeyboardManager.getInstance(
                activity.getApplicationContext()).getKeyboardInfo(channel);
        int versionCode = KeyboardUtils.getVersionCode(activity.getApplicationContext(), channel);
        boolean needUpdate = needsUpdate(info, versionCode);

        if (!needUpdate) {
            EventTracker.logEvent(App.getAppContext(), tag, "apply_click");
            onKeyboardApplied();
            return;
        }

        final Dialog dialog = new Dialog(activity, R.style.MyDialog);
        View v = View.inflate(activity, R.layout.dialog_guide_update_ime, null);
        TextView contentTV = v.findViewById(R.id.contentTV);
        String type;
        // Style 1 names the gravity keyboard, 2 the LED keyboard, and any other value the parallax
        // 3D one; the name fills two slots of the warning text.
        if (info.getStyle() == 1) {
            type = getString(R.string.gravity_keyboard);
        } else if (info.getStyle() == 2) {
            type = getString(R.string.led_keyboard);
        } else {
            type = getString(R.string.parallax_3d_keyboard);
        }
        contentTV.setText(getString(R.string.keyboard_low_version_warning,
                type,
                VersionUtils.format(KeyboardUtils.getVersionName(activity, channel)),
                type));
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Update only installs the newer keyboard and does not apply, while apply anyway
                // logs the same click as the direct path and applies the old one.
                switch (v.getId()) {
                    case R.id.updateBtn:
                        UpdateTracker.trackClick("update", "popup", channel);
                        dialog.dismiss();
                        InstallHelper.install(channel, activity);
                        break;
                    case R.id.applyAnywayBtn:
                        UpdateTracker.trackApplyAnyway("update", channel);
                        dialog.dismiss();
                        EventTracker.logEvent(App.getAppContext(), tag, "apply_click");
                        onKeyboardApplied();
                        break;
                }
            }
        };
        v.findViewById(R.id.updateBtn).setOnClickListener(onClickListener);
        v.findViewById(R.id.applyAnywayBtn).setOnClickListener(onClickListener);
        dialog.setContentView(v);
        dialog.show();
        UpdateTracker.trackShow("update", "popup", channel);
    }

    private boolean needsUpdate(KeyboardManager.KeyboardInfo info, int versionCode) {
        // Integer division drops the last two digits of the version code: code 1205 gives 12, so
        // level 13 needs an update and level 12 does not.
        return info.getLevel() > versionCode / 100;
    }

    private void onKeyboardApplied() {
        PrefUtil.putBoolean(App.getAppContext(), "apply_kb", true);
        sourceName = "applied";

        // A new presenter on each apply replaces the previous one; the splash ad taken from the
        // loader goes with it, and the load below fetches a replacement.
        applyPresenter = ApplyPresenterFactory.create();
        // The result code is kept so onResume can resume applying when it is WAIT_FOR_ENABLE.
        applyState = applyPresenter.apply(getActivity(),
                SplashAdLoader.getInstance().takeLoadedAd());
        ActiveNotificationService.setActive(true);

        SplashAdLoader.getInstance().load();

        EventTracker.logEvent(App.getAppContext(), "active_click", "item_button");
    }

    private void trackSource() {
        // Skips only the first resume after an interstitial was shown; the intent's source is read
        // only on the first call that gets past this, and firstResume is cleared at the end.
        if (firstResume && adShown) {
            return;
        }

        // 首次进入时从 intent 读取来源
        if (firstResume && getActivity() != null) {
            sourceName = getActivity().getIntent().getStringExtra("source");
        }

        if (TextUtils.isEmpty(sourceName)) {
            sourceName = "icon";
        }

        new EventData.EventParams().put("source", sourceName);

        firstResume = false;
    }

    private void bindPreviewListeners() {
        themeView.setKeyboardScreenshotRes(R.drawable.keyboard_preview_screenshot);
        themeView.inflatePreview();
        themeView.setCta("Step1：Apply keyboard");

        // Both buttons apply the keyboard and differ only in the tag logged with the click.
        themeView.setOnInstallListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyKeyboard("keyboard_button");
            }
        });
        themeView.setOnPreviewInstallListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyKeyboard("keyboard_preview");
            }
        });
    }

    private void showAdSequence() {
        // Takes one prepared native ad into adContainer, then asks the loader to refill;
        // adContainer is looked up in onViewCreated just before this runs.
        Object nativeAd = GuideNativeAdLoader.getInstance().takeNextAd();
        AdManager.getInstance().inflateNativeAd(getActivity(), nativeAd, adContainer);
        GuideNativeAdLoader.getInstance().loadAll();
    }

    private void scheduleAdRequest() {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // The 200 ms post runs on the view, and isAdded guards against the fragment having been
        // removed meanwhile; the banner is only updated once the privacy dialog reports it has
        // finished.
        themeView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }

                PrivacyDialog.showWithCallback(activity, new PrivacyDialog.AgreeCallback() {
                    @Override
                    public void onFinished() {
                        updateBanner();
                    }
                });
            }
        }, 200);
    }

    /**
     * Applies the same version rule as applyKeyboard to the banner. When no update is needed an
     * existing banner is removed; when one is needed and no banner exists, one is added. An
     * existing banner is left as it is, so repeat calls never stack banners.
     */
    private void updateBanner() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        Context context = getActivity();
        if (context == null) {
            return;
        }

        Context appContext = context.getApplicationContext();
        final String channel = SplashConfigManager.getInstance().getConfig(appContext).getChannel();
        KeyboardManager.KeyboardInfo info = KeyboardManager.getInstance(appContext).getKeyboardInfo(channel);
        int versionCode = KeyboardUtils.getVersionCode(appContext, channel);
        boolean needUpdate = needsUpdate(info, versionCode);

        if (!needUpdate) {
            if (bannerView != null) {
                themeView.removeView(bannerView);
                bannerView = null;
            }
        } else {
            if (bannerView == null) {
                bannerView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.banner_update_ime_guide,
                        themeView, false);
                TextView contentTV = bannerView.findViewById(R.id.contentTV);
                String type = getString(info.getStyle() == 1 ?
                        R.string.gravity_keyboard :
                        info.getStyle() == 2 ?
                                R.string.led_keyboard :
                                R.string.parallax_3d_keyboard);
                contentTV.setText(getString(R.string.update_content,
                        VersionUtils.format(KeyboardUtils.getVersionName(context, channel)),
                        type));
                bannerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UpdateTracker.trackClick("update", "banner", channel);
                        InstallHelper.install(channel, getActivity());
                    }
                });
                themeView.addView(bannerView);

                // The banner stays hidden until laid out because its height is only known after
                // layout; it then starts one full height above and animates down to its place.
                bannerView.setVisibility(View.INVISIBLE);
                bannerView.post(new Runnable() {
                    @Override
                    public void run() {
                        bannerView.setTranslationY(-bannerView.getHeight());
                        bannerView.setVisibility(View.VISIBLE);
                        bannerView.animate().translationY(0).start();
                    }
                });

                UpdateTracker.trackShow("update", "banner", channel);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.theme_fragment, container, false);

        themeView = (PreviewThemeView) view;
        // A new view has no banner yet, so updateBanner adds one to it.
        bannerView = null;

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (animator != null) {
            animator = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (animator != null) {
            animator.cancel();
        }
        // Preview animations stop on pause and onResume restarts them through restartAnimation.
        themeView.stopAnimations();
        themeView.pausePreview();
    }


    @Override
    public void onResume() {
        super.onResume();

        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Splash config type 1 sends the user back to SplashActivity with source "applied" and
        // finishes this activity, skipping the rest of resume.
        if (SplashConfigManager.getInstance().getConfig(
                activity.getApplicationContext()).getType() == 1) {
            sourceName = "applied";

            Intent intent = new Intent(activity, SplashActivity.class);
            intent.putExtra("source", "applied");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            activity.finish();
            return;
        }

        boolean isFromDetail = false;
        // From TabThemeActivity, a non-empty source on the current theme overrides sourceName, and
        // coming back from theme detail suppresses source tracking below.
        if (activity instanceof TabThemeActivity) {
            TabThemeActivity tabThemeActivity = (TabThemeActivity) activity;

            ThemeItem themeItem = tabThemeActivity.getCurrentTheme();
            if (themeItem != null && !TextUtils.isEmpty(themeItem.getSourceName())) {
                sourceName = themeItem.getSourceName();
            }
            isFromDetail = tabThemeActivity.isFromThemeDetail();
        }

        // WAIT_FOR_ENABLE marks an apply waiting to be resumed; after resuming the state becomes
        // 146 so it is not resumed again.
        if (applyPresenter != null && applyState == ApplyPresenter.WAIT_FOR_ENABLE) {
            applyPresenter.resumeApply();
            applyState = 146;
            sourceName = "applied";
        } else {
            // An interstitial is tried only when none was shown last time and the loader has ads;
            // the state is set to SHOWED before showing, and adShown takes the result of the show.
            // Example: the first resume shows an ad, so trackSource skips; the next resume finds
            // adShown true, resets it, schedules the privacy dialog and banner, and trackSource
            // then reads the intent's source.
            if (!adShown && ApplyAdLoader.getInstance().isLoaded() && ApplyAdLoader.getInstance().hasLoadedAds()) {
                String adId = ApplyAdLoader.getInstance().takeNextAd();
                if (!TextUtils.isEmpty(adId)) {
                    ApplyAdLoader.state = ApplyAdLoader.ApplyLoadState.SHOWED;
                    adShown = AdManager.getInstance().showInterstitial(adId);
                }
            } else {
                adShown = false;
                scheduleAdRequest();
            }

            // 非详情页返回或者tab页直接resume
            if (!isFromDetail) {
                trackSource();
            }
        }

        themeView.restartAnimation();

        String channel = SplashConfigManager.getInstance().getConfig(activity).getChannel();
        int logoRes;
        // Channels ID_A and ID_B share one logo, ID_C has its own, and any other channel gets the
        // default.
        if (ThemeIds.ID_A.equals(channel) || ThemeIds.ID_B.equals(channel)) {
            logoRes = R.drawable.ic_logo_kika_without_word;
        } else if (ThemeIds.ID_C.equals(channel)) {
            logoRes = R.drawable.ic_logo_ikey;
        } else {
            logoRes = R.drawable.ic_logo_pro;
        }
        themeView.setLogo(logoRes);
        themeView.updatePromotionVisibility();
    }

    /**
     * Lets the host record whether an interstitial was shown, which the next resume reads.
     */
    public void setAdShown(boolean isAdShown) {
        adShown = isAdShown;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Intent intent = getActivity().getIntent();
        themeView.setSource("home");
        bindPreviewListeners();
        adContainer = themeView.findViewById(R.id.adContainer);
        // The intent's source replaces sourceName, and an empty or missing one falls back to
        // "icon".
        if (TextUtils.isEmpty(sourceName = intent.getStringExtra("source"))) {
            sourceName = "icon";
        }
        try {
            // A SecurityException from starting the notification service is only printed, so the
            // native ad below still loads.
            ActiveNotificationService.start();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        showAdSequence();
    }
}
