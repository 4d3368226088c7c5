/*
 * Custom RelativeLayout for a theme preview screen. After XML inflation it binds its child views
 * and click handlers; on its first layout it starts the keyboard preview and an animated pointing
 * finger; on detach it tears both down. The finger is placed under whichever step is still open,
 * judged from the description's visibility, the source string, two stored preferences and whether
 * two packages are installed. Each repeat of the finger's looping animation fires a ripple on the
 * chosen button. Screenshots load through Glide, and a blurred copy for the background is made off
 * the main thread, gated by the attached flag.
 */
package com.bralerix.plugin.view;

import app.base.analytics.EventTracker;
import app.base.util.AppUtils;
import app.base.util.InstallHelper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.blur.BlurUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ikeyboard.theme.glitter_marble.R;
import com.bralerix.plugin.activity.WallpaperActivity;
import com.bralerix.plugin.keyboard.ThemePreviewController;
import com.bralerix.plugin.manager.App;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.app.data.prefs.PrefUtil;

public class PreviewThemeView extends RelativeLayout {

    /**
     * Created lazily on the first finger restart and kept for the view's lifetime; detach cancels
     * it but does not null it.
     */
    private ValueAnimator fingerAnimator;
    private ImageView fingerView;
    private ImageView logoView;
    private ImageView screenshotView;
    private ImageView bgBlurView;
    private TextView ctaView;
    private TextView descriptionView;
    private RelativeLayout previewLayout;
    private RippleTextView installButton;
    private RippleTextView setAsWallpaperView;
    private View wallpaperPromotionView;
    private View wallpaperGpView;
    private View wallpaperAdTagView;
    private View launcherLayout;
    private View launcherGpView;
    private View launcherAdView;
    private RippleTextView launcherBgView;
    private RippleTextView wallpaperBgView;

    /**
     * Makes onLayout run refreshPreview only once, on the first layout pass.
     */
    private boolean hasLaidOut;
    /**
     * Set and cleared by window attach and detach. It is read on a worker thread and inside posted
     * runnables, so late image or blur results are dropped once the view is gone.
     */
    private boolean attached;

    /**
     * A value of "splash" changes where the finger points and is forwarded to WallpaperActivity as
     * the "source" extra.
     */
    private String source;

    /**
     * Null until the first attach of a listener, and set back to null on detach so the next
     * restart builds a new one.
     */
    private FingerListener fingerListener;
    /**
     * Null until inflatePreview runs, so every use of it below is guarded.
     */
    private ThemePreviewController previewController;

    public PreviewThemeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Ties a ripple button to the finger image: on every loop of the finger animation it starts a
     * ripple on that button at the finger's spot.
     */
    public static class FingerListener extends AnimatorListenerAdapter {

        RippleTextView rippleTarget;
        ImageView fingerView;

        public FingerListener(RippleTextView rippleTarget, ImageView fingerView) {
            this.rippleTarget = rippleTarget;
            this.fingerView = fingerView;
        }

        public void setFingerView(ImageView fingerView) {
            this.fingerView = fingerView;
        }

        /**
         * Stops the ripple on the outgoing target before replacing it, so only one button ripples
         * at a time. Passing null just stops the current ripple.
         */
        public void setRippleTarget(RippleTextView rippleTarget) {
            if (null != this.rippleTarget) {
                this.rippleTarget.stopRipple();
            }
            this.rippleTarget = rippleTarget;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            // The ripple origin is the finger's position relative to the button. For example, a
            // finger left of 810 and a button left of 40 give x = 770, in the button's own
            // coordinates.
            rippleTarget.startRipple(fingerView.getLeft() - rippleTarget.getLeft(), fingerView.getTop() - rippleTarget.getTop());
        }
    }

    /**
     * The same listener instance is reused across calls and only has its target swapped; it is
     * added to the animator once, when it is created.
     */
    private void attachFingerListener(RippleTextView rippleTarget) {
        if (null != fingerListener) {
            fingerListener.setRippleTarget(rippleTarget);
        } else {
            fingerListener = new FingerListener(rippleTarget, fingerView);
            fingerAnimator.addListener(fingerListener);
        }
    }

    /**
     * Moves the target from its place up and to the left by distance pixels on both axes, then
     * jumps back and repeats forever. RESTART makes each loop begin at 0, and each loop fires
     * onAnimationRepeat.
     */
    private ValueAnimator createFingerAnimator(View target, int distance, int duration) {
        ValueAnimator animator = ObjectAnimator.ofPropertyValuesHolder(
                target,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0f, -distance),
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0f, -distance));
        animator.setDuration(duration);
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        animator.setRepeatMode(ObjectAnimator.RESTART);
        return animator;
    }

    private void restartFingerAnimation() {
        RippleTextView rippleTarget = installButton;
        ViewGroup.MarginLayoutParams targetLayoutParams = (ViewGroup.MarginLayoutParams) installButton.getLayoutParams();
        // The rules are added to the finger's existing params object. Each branch sets the same
        // BELOW verb, which overwrites the one from an earlier call rather than stacking.
        RelativeLayout.LayoutParams flp = (LayoutParams) fingerView.getLayoutParams();
        // point the finger at the first step the user has not completed yet
        if (View.VISIBLE == descriptionView.getVisibility()) {
            flp.addRule(RelativeLayout.BELOW, R.id.description);
        } else if ("splash".equals(source)) {
            rippleTarget = installButton;
            flp.addRule(RelativeLayout.BELOW, R.id.ic_icon);
            targetLayoutParams = (ViewGroup.MarginLayoutParams) installButton.getLayoutParams();
        } else if (!PrefUtil.getBoolean(App.getAppContext(), "apply_kb")) {
            flp.addRule(RelativeLayout.BELOW, R.id.ic_icon);
            rippleTarget = installButton;
            targetLayoutParams = (ViewGroup.MarginLayoutParams) installButton.getLayoutParams();
        } else if (!PrefUtil.getBoolean(App.getAppContext(), "apply_wallpaper")) {
            rippleTarget = setAsWallpaperView;
            targetLayoutParams = (ViewGroup.MarginLayoutParams) rippleTarget.getLayoutParams();
            flp.addRule(RelativeLayout.BELOW, R.id.install_container);
        } else if (!AppUtils.isAppInstalled(App.getAppContext(), "com.anime.girly.pink.cute.kawaii.wallpapers.backgrounds.uhd4k")) {
            rippleTarget = wallpaperBgView;
            flp.addRule(RelativeLayout.BELOW, R.id.tvStep3);
            targetLayoutParams = (ViewGroup.MarginLayoutParams) wallpaperPromotionView.getLayoutParams();
        } else if (!AppUtils.isAppInstalled(App.getAppContext(), "com.call.flash.theme.emoji.wallpaper.lock.screen.security.smooth.efficiency.color.phone.launcher")) {
            rippleTarget = launcherBgView;
            flp.addRule(RelativeLayout.BELOW, R.id.wallpaperPromotionLayout);
            targetLayoutParams = (ViewGroup.MarginLayoutParams) launcherLayout.getLayoutParams();
        } else {
            PrefUtil.putBoolean(App.getAppContext(), "apply_wallpaper", false);
            flp.addRule(RelativeLayout.BELOW, R.id.ic_icon);
            rippleTarget = installButton;
            targetLayoutParams = (ViewGroup.MarginLayoutParams) installButton.getLayoutParams();
        }
        // The finger sits three quarters of the way across this view and halfway down the target.
        // For a 1080 px wide view and a target 120 px high with a 20 px top margin, that gives
        // margins of 810 and 80. It relies on getWidth, which is 0 before the first layout.
        flp.setMargins(getWidth() * 3 / 4, targetLayoutParams.height / 2 + targetLayoutParams.topMargin, 0, 0);
        fingerView.setLayoutParams(flp);
        fingerView.setVisibility(View.VISIBLE);
        // The animator is built and started only once. Later calls just move the finger and swap
        // the ripple target, so the running loop is not reset; restartAnimation does that.
        if (null == fingerAnimator) {
            int height = getResources().getDisplayMetrics().heightPixels;
            // The travel scales with screen height: 2160 px gives 2160 * 8 / 1080 = 16 px per
            // one-second loop.
            fingerAnimator = createFingerAnimator(fingerView, height * 8 / 1080, 1000);
            // Must follow creation because attachFingerListener adds the listener to
            // fingerAnimator.
            attachFingerListener(rippleTarget);
            fingerAnimator.start();
        } else {
            attachFingerListener(rippleTarget);
        }
    }

    public void inflatePreview() {
        // The guard is needed because a ViewStub can be inflated only once; afterwards it leaves
        // the hierarchy and the lookup would find nothing.
        if (null == previewController) {
            ViewStub viewStub = findViewById(R.id.theme_preview);
            View keyboardView = viewStub.inflate();
            previewController = new ThemePreviewController(keyboardView);
        }
    }

    /**
     * Does nothing for the keyboard preview until inflatePreview has run, but the finger is always
     * repositioned. The controller is prepared before the finger moves and played after.
     */
    public void refreshPreview() {
        if (null != previewController) {
            previewController.prepare();
        }

        restartFingerAnimation();
        if (null != previewController) {
            previewController.play();
        }
    }

    public void pausePreview() {
        if (null != previewController) {
            previewController.pause();
        }
    }

    /**
     * Cancelling leaves the animator and its listener in place, so a later restartAnimation can
     * start it again.
     */
    public void stopAnimations() {
        if (null != fingerAnimator) {
            fingerAnimator.cancel();
        }

        if (null != previewController) {
            previewController.stop();
        }
    }

    private void blurAndShow(final Bitmap originBitmap) {
        // Each call creates its own single-thread executor, shut down once its one task is done.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Blurs with radius 25 on the worker thread. Any exception is swallowed, which
                    // leaves the blurred background as it was.
                    final Bitmap blurred = BlurUtils.blur(originBitmap, 25);
                    // Checked twice: here, to skip posting for a detached view, and again on the
                    // UI thread, because detach can happen between the post and its run.
                    if (attached) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (attached) {
                                    bgBlurView.setImageBitmap(blurred);
                                }
                            }
                        });
                    }
                } catch (Exception ignored) {
                }
            }
        });
        // Lets the already-queued blur finish and then ends the thread, so no idle executor is
        // left behind.
        executor.shutdown();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        // The listener is taken off the animator, and clearing its references stops any ripple in
        // progress and drops its hold on the finger view. Nulling the field makes the next restart
        // build a fresh listener.
        if (null != fingerListener) {
            // Removal comes first so the animator can no longer call a listener whose views are
            // about to be nulled.
            fingerAnimator.removeListener(fingerListener);
            fingerListener.setFingerView(null);
            fingerListener.setRippleTarget(null);
            fingerListener = null;
        }
        if (null != fingerView) {
            fingerView.clearAnimation();
        }
        if (null != fingerAnimator) {
            fingerAnimator.cancel();
        }
        if (null != previewController) {
            previewController.stop();
            // The controller is released but the field is kept, so inflatePreview will not create
            // a new one for this view.
            previewController.release();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs once the XML children exist; every view field used elsewhere is looked up here.
        bgBlurView = findViewById(R.id.iv_bg_blur);
        descriptionView = findViewById(R.id.description);
        screenshotView = findViewById(R.id.keyboard_screenshot);
        installButton = findViewById(R.id.install);
        previewLayout = findViewById(R.id.rlPreview);
        logoView = findViewById(R.id.ic_icon);
        ctaView = findViewById(R.id.ctaBtn);
        fingerView = findViewById(R.id.finger);
        wallpaperPromotionView = findViewById(R.id.wallpaperPromotionLayout);
        wallpaperGpView = findViewById(R.id.wallpaperPromotionGpIV);
        wallpaperAdTagView = findViewById(R.id.wallpaperPromotionAdTagTV);
        launcherLayout = findViewById(R.id.launcherLayout);
        launcherGpView = findViewById(R.id.launcherGpIV);
        launcherAdView = findViewById(R.id.launcherAdTV);
        // blockView gets a listener that does nothing, so taps on it are consumed.
        findViewById(R.id.blockView).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // swallow clicks so they do not reach the views below
            }
        });
        setAsWallpaperView = findViewById(R.id.setAsWallpaperTV);
        launcherBgView = findViewById(R.id.rtLauncherBg);
        wallpaperBgView = findViewById(R.id.rtWallpaperBg);
        setAsWallpaperView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onWallpaperClick(v);
            }
        });
        // If the promoted package is installed, it is launched and logged as start_click;
        // otherwise InstallHelper gets the package with the "emojitheme" and "wallpaper_button"
        // tags, and the tap is logged as install_click.
        wallpaperPromotionView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext().getApplicationContext();
                if (AppUtils.isAppInstalled(context, "com.anime.girly.pink.cute.kawaii.wallpapers.backgrounds.uhd4k")) {
                    AppUtils.launchApp(context, "com.anime.girly.pink.cute.kawaii.wallpapers.backgrounds.uhd4k");
                    EventTracker.logEvent(App.getAppContext(), "wallpaper_button", "start_click");
                } else {
                    InstallHelper.install("com.anime.girly.pink.cute.kawaii.wallpapers.backgrounds.uhd4k",
                            context,
                            "emojitheme",
                            "wallpaper_button");
                    EventTracker.logEvent(App.getAppContext(), "wallpaper_button", "install_click");
                }
            }
        });
        // Same launch-or-install pattern as the wallpaper promotion, using the "launcher_button"
        // tag and event name.
        launcherLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext().getApplicationContext();
                if (AppUtils.isAppInstalled(context, "com.call.flash.theme.emoji.wallpaper.lock.screen.security.smooth.efficiency.color.phone.launcher")) {
                    EventTracker.logEvent(App.getAppContext(), "launcher_button", "start_click");
                    AppUtils.launchApp(context, "com.call.flash.theme.emoji.wallpaper.lock.screen.security.smooth.efficiency.color.phone.launcher");
                } else {
                    InstallHelper.install("com.call.flash.theme.emoji.wallpaper.lock.screen.security.smooth.efficiency.color.phone.launcher",
                            context,
                            "emojitheme",
                            "launcher_button");
                    EventTracker.logEvent(App.getAppContext(), "launcher_button", "install_click");
                }
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Later layouts skip this, so the finger and preview are not restarted on every relayout.
        // The first pass is used because the finger margin needs the measured width.
        if (!hasLaidOut) {
            refreshPreview();
            hasLaidOut = true;
        }
    }

    private void onWallpaperClick(View v) {
        // Logged before the attached and shown check, so clicks that are then ignored are still
        // counted.
        EventTracker.logEvent(App.getAppContext(), "set_wallpaper_button", "set_click");
        // 自身已detach，或者不可见时，不做处理
        if (attached && isShown()) {
            try {
                Intent intent = new Intent();
                intent.setClass(getContext(), WallpaperActivity.class);
                intent.putExtra("source", source);
                // NEW_TASK is needed because the activity is started from the application context
                // rather than an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().getApplicationContext().startActivity(intent);
            } catch (Exception ignored) {
            }

            // Runs even if the start threw, so the finger is re-placed using the current
            // preferences and install state.
            restartFingerAnimation();
        }
    }

    /**
     * For each promoted package, its store icon and ad tag are hidden when the package is
     * installed and shown otherwise.
     */
    public void updatePromotionVisibility() {
        if (null != previewController) {
            previewController.refresh();
        }

        Context context = getContext().getApplicationContext();
        if (AppUtils.isAppInstalled(context, "com.anime.girly.pink.cute.kawaii.wallpapers.backgrounds.uhd4k")) {
            wallpaperGpView.setVisibility(GONE);
            wallpaperAdTagView.setVisibility(GONE);
        } else {
            wallpaperGpView.setVisibility(VISIBLE);
            wallpaperAdTagView.setVisibility(VISIBLE);
        }
        if (AppUtils.isAppInstalled(context, "com.call.flash.theme.emoji.wallpaper.lock.screen.security.smooth.efficiency.color.phone.launcher")) {
            launcherGpView.setVisibility(GONE);
            launcherAdView.setVisibility(GONE);
        } else {
            launcherGpView.setVisibility(VISIBLE);
            launcherAdView.setVisibility(VISIBLE);
        }
    }

    /**
     * Unlike refreshPreview, this resets the finger loop: cancel then start begins it again from
     * its first frame. On the first call the animator was just created and started, and it is
     * restarted immediately.
     */
    public void restartAnimation() {
        restartFingerAnimation();

        if (null != fingerAnimator) {
            fingerAnimator.cancel();
            fingerAnimator.start();
        }

        if (null != previewController) {
            previewController.play();
        }
    }

    /**
     * Both setCta overloads quietly do nothing if the layout has no CTA view.
     */
    public void setCta(int resId) {
        if (null != ctaView) {
            ctaView.setText(resId);
        }
    }

    public void setCta(String text) {

        if (null != ctaView) {
            ctaView.setText(text);
        }
    }

    /**
     * Null or empty text is ignored and leaves the description as it was. Showing it makes the
     * next finger restart point below the description.
     */
    public void setInstallDescription(CharSequence text) {
        if ((null == descriptionView) || TextUtils.isEmpty(text)) {
            return;
        }

        descriptionView.setText(text);
        descriptionView.setVisibility(View.VISIBLE);
    }

    public void setKeyboardScreenshotImageUrl(String url) {
        // Returning false from both callbacks lets Glide still put the bitmap into screenshotView.
        // On success, a blurred copy is also made for the background.
        RequestListener requestListener = new RequestListener<String, Bitmap>() {
            @Override
            public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(final Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                if (attached) {
                    blurAndShow(resource);
                }
                return false;
            }
        };
        Glide.with(getContext()).load(url).asBitmap().listener(requestListener).into(screenshotView);
    }

    public void setKeyboardScreenshotRes(int res) {
        // Same flow as the URL version, but the model is a resource id.
        RequestListener requestListener = new RequestListener<Integer, Bitmap>() {
            @Override
            public boolean onException(Exception e, Integer model, Target<Bitmap> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(final Bitmap resource, Integer model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                if (attached) {
                    blurAndShow(resource);
                }
                return false;
            }
        };
        Glide.with(getContext()).load(res).asBitmap().listener(requestListener).into(screenshotView);
    }

    public void setLogo(int res) {
        logoView.setImageResource(res);
    }

    /**
     * A null listener is ignored, so this cannot clear an existing click handler.
     */
    public void setOnInstallListener(OnClickListener listener) {
        if (null == listener) return;
        if (null != installButton) {
            installButton.setOnClickListener(listener);
        }
    }

    /**
     * Same null rule as setOnInstallListener, applied to the whole preview area.
     */
    public void setOnPreviewInstallListener(OnClickListener listener) {
        if (null == listener) return;
        if (null != previewLayout) {
            previewLayout.setOnClickListener(listener);
        }
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Only the URL variant adds padding. It stays on logoView, so a later setLogo(int) keeps that
     * inset.
     */
    public void setLogo(String url) {
        int padding = getResources().getDimensionPixelOffset(R.dimen.push_icon_padding);
        logoView.setPadding(padding, padding, padding, padding);
        Glide.with(getContext()).load(url).into(logoView);
    }
}
