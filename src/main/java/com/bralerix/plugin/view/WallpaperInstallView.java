/*
 * A keyboard-theme install screen inflated from XML that shows the keyboard screenshot over a
 * blurred copy of the bundled wallpaper, two promotion entries, and a finger hint that bounces
 * next to one button. onFinishInflate finds the child views, wires the two promotion clicks and
 * starts the wallpaper load; Glide puts the bitmap into the screenshot, and a worker thread blurs
 * it into the background. The first layout positions the finger, and one shared repeating animator
 * makes the current target ripple on every cycle through FingerAnimationListener. The attached
 * flag keeps the async work and the animation listener away from views once the screen is
 * detached.
 */
package com.bralerix.plugin.view;

import app.splash.config.SplashConfigManager;
import app.base.analytics.EventTracker;
import app.base.util.AppUtils;
import app.base.util.InstallHelper;
import app.blur.ImageSaver;
import app.blur.BlurUtils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ikeyboard.theme.glitter_marble.R;
import com.bralerix.plugin.manager.App;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Install screen with the keyboard preview, a blurred wallpaper background,
 * promotion entries and an animated finger hint.
 */
public class WallpaperInstallView extends RelativeLayout {

    /**
     * Created together with the first animator and reused afterwards; it is null before the first
     * finger placement and again after detach.
     */
    private FingerAnimationListener fingerListener;
    private ImageView blurBackground;
    private ImageView screenshotView;
    private RippleTextView installButton;
    private RippleTextView launcherBgView;
    private RippleTextView wallpaperBgView;
    private View wallpaperPromotionLayout;
    private View wallpaperPromotionGpIv;
    private View wallpaperPromotionAdTag;
    private View launcherLayout;
    private View launcherGpIv;
    private View launcherAdTv;
    private RelativeLayout previewLayout;
    private ImageView fingerView;
    private TextView ctaButton;
    private TextView descriptionView;
    /**
     * A single animator instance for the lifetime of the view; cancel and start reuse it rather
     * than building a new one.
     */
    private ValueAnimator animator;

    private boolean attached;   // 视图attach状态
    private boolean layoutDone; // layout是否完成

    /**
     * Only the XML constructor is provided, so the view has to be inflated from a layout for
     * onFinishInflate to find its children.
     */
    public WallpaperInstallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * For each promotion entry, hides its store icon and ad tag when isAppInstalled reports the
     * package and shows them otherwise, then moves the finger because its target depends on the
     * same checks.
     */
    public void updateVisibility() {
        Context ctx = getContext().getApplicationContext();
        if (AppUtils.isAppInstalled(ctx, "com.anime.girly.pink.cute.kawaii.wallpapers.backgrounds.uhd4k")) {
            wallpaperPromotionGpIv.setVisibility(View.GONE);
            wallpaperPromotionAdTag.setVisibility(View.GONE);
        } else {
            wallpaperPromotionGpIv.setVisibility(View.VISIBLE);
            wallpaperPromotionAdTag.setVisibility(View.VISIBLE);
        }

        if (AppUtils.isAppInstalled(ctx,
                "com.call.flash.theme.emoji.wallpaper.lock.screen.security.smooth.efficiency.color.phone.launcher")) {
            launcherGpIv.setVisibility(View.GONE);
            launcherAdTv.setVisibility(View.GONE);
        } else {
            launcherGpIv.setVisibility(View.VISIBLE);
            launcherAdTv.setVisibility(View.VISIBLE);
        }
        restartAnimation();
    }

    /**
     * The wallpaper file is decoded and written synchronously on the calling thread before Glide
     * is given it.
     */
    public void loadBackground() {
        Glide.with(getContext())
                .load(saveWallpaperFile(getContext()))
                .asBitmap()
                .listener(new RequestListener<File, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, File model,
                                               Target<Bitmap> target,
                                               boolean isFirstResource) {

                        // Returning false lets Glide run its default failure handling on
                        // screenshotView.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(final Bitmap resource, File model,
                                                   Target<Bitmap> target,
                                                   boolean isFromMemoryCache,
                                                   boolean isFirstResource) {
                        // Glide can deliver after the view has gone; the blur is only started
                        // while attached, and returning false still lets Glide set the bitmap into
                        // screenshotView.
                        if (attached) {
                            blurWallpaper(resource);
                        }
                        return false;
                    }
                })
                .into(screenshotView);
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
        // Takes the listener off the animator and drops its view references so it no longer
        // touches views after detach. The next updateFingerPosition creates a fresh listener.
        if (fingerListener != null) {
            // The listener is removed before its references are cleared, so a repeat callback
            // cannot run against a null finger. It is only created after the animator exists, so
            // animator is non-null here.
            animator.removeListener(fingerListener);
            fingerListener.setFinger(null);
            fingerListener.setTarget(null);
            fingerListener = null;
        }
        if (fingerView != null) {
            fingerView.clearAnimation();
        }
        if (animator != null) {
            animator.cancel();
        }
    }

    @Override
    protected void onFinishInflate() {
        // Every child lookup has to finish before the click wiring and loadBackground below, which
        // use these fields.
        super.onFinishInflate();
        blurBackground = findViewById(R.id.iv_bg_blur);
        descriptionView = findViewById(R.id.description);
        screenshotView = findViewById(R.id.keyboard_screenshot);
        installButton = findViewById(R.id.install);
        previewLayout = findViewById(R.id.rlPreview);
        ctaButton = findViewById(R.id.ctaBtn);
        fingerView = findViewById(R.id.finger);

        wallpaperPromotionLayout = findViewById(R.id.wallpaperPromotionLayout);
        wallpaperPromotionGpIv = findViewById(R.id.wallpaperPromotionGpIV);
        wallpaperPromotionAdTag = findViewById(R.id.wallpaperPromotionAdTagTV);

        launcherLayout = findViewById(R.id.launcherLayout);
        launcherGpIv = findViewById(R.id.launcherGpIV);
        launcherAdTv = findViewById(R.id.launcherAdTV);

        launcherBgView = findViewById(R.id.rtLauncherBg);
        wallpaperBgView = findViewById(R.id.rtWallpaperBg);
        // Opens the wallpaper app if isAppInstalled reports it, otherwise starts the install flow;
        // each branch logs its own click label under the same event name.
        wallpaperPromotionLayout.setOnClickListener(view -> {
            Context ctx = view.getContext().getApplicationContext();
            if (AppUtils.isAppInstalled(ctx, "com.anime.girly.pink.cute.kawaii.wallpapers.backgrounds.uhd4k")) {
                AppUtils.launchApp(ctx, "com.anime.girly.pink.cute.kawaii.wallpapers.backgrounds.uhd4k");
                EventTracker.logEvent(App.getAppContext(), "wallpaper_button_set_wall", "start_click");
            } else {
                InstallHelper.install("com.anime.girly.pink.cute.kawaii.wallpapers.backgrounds.uhd4k", ctx,
                        "emojitheme", "keyboard_button_set_wall");
                EventTracker.logEvent(App.getAppContext(), "wallpaper_button_set_wall", "install_click");
            }
        });
        // Same launch-or-install choice for the launcher entry, logged under its own event name.
        launcherLayout.setOnClickListener(view -> {
            Context ctx = view.getContext().getApplicationContext();
            if (AppUtils.isAppInstalled(ctx,
                    "com.call.flash.theme.emoji.wallpaper.lock.screen.security.smooth.efficiency.color.phone.launcher")) {
                EventTracker.logEvent(App.getAppContext(), "launcher_button_set_wall", "start_click");
                AppUtils.launchApp(ctx,
                        "com.call.flash.theme.emoji.wallpaper.lock.screen.security.smooth.efficiency.color.phone.launcher");
            } else {
                InstallHelper.install(
                        "com.call.flash.theme.emoji.wallpaper.lock.screen.security.smooth.efficiency.color.phone.launcher",
                        ctx, "emojitheme", "keyboard_button_set_wall");
                EventTracker.logEvent(App.getAppContext(), "launcher_button_set_wall", "install_click");
            }
        });
        loadBackground();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // getWidth is zero until the first layout, so the finger is placed here, once, when the
        // horizontal margin can be computed.
        if (!layoutDone) {
            showFinger();
            layoutDone = true;
        }
    }

    /**
     * Null or empty text is ignored; the view is never hidden here, so an earlier description
     * stays visible.
     */
    public void setInstallDescription(CharSequence text) {
        if (descriptionView != null && !TextUtils.isEmpty(text)) {
            descriptionView.setText(text);
            descriptionView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null listener is ignored, so this cannot clear a listener that is already set.
     */
    public void setOnPreviewInstallListener(OnClickListener onInstallListener) {
        if (onInstallListener == null) {
            return;
        }
        if (previewLayout != null) {
            previewLayout.setOnClickListener(onInstallListener);
        }
    }


    public void setOnInstallListener(OnClickListener onInstallListener) {
        if (onInstallListener == null) {
            return;
        }
        if (installButton != null) {
            installButton.setOnClickListener(onInstallListener);
        }
    }

    /**
     * Only places and binds the finger; the animator is started in updateFingerPosition only the
     * first time.
     */
    public void showFinger() {
        updateFingerPosition();
    }

    /**
     * Radius 25 is passed to BlurUtils.blur. Any exception is swallowed, so blurBackground keeps
     * whatever image it already had.
     */
    private void blurWallpaper(Bitmap wallpaper) {
        // A new single-thread executor per call; shutdown below still lets the submitted task run,
        // and the thread ends after it.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap bitmap = BlurUtils.blur(wallpaper, 25);
                    // Checked before posting to skip the hop, and again inside because detach can
                    // happen between posting and running.
                    if (attached) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (attached) {
                                    blurBackground.setImageBitmap(bitmap);
                                }
                            }
                        });
                    }

                } catch (Exception e) {
                    // do nothing
                }
            }
        });
        // Accepts no more tasks; the blur task already queued still completes.
        executor.shutdown();
    }

    // Places the finger hint next to the current call-to-action and lets it point at that button.
    private void updateFingerPosition() {
        RippleTextView target;
        RelativeLayout.LayoutParams fingerParams;
        ViewGroup.MarginLayoutParams targetParams;
        // A config type of 1 points the finger at the install button; any other type picks a
        // promotion entry based on which apps isAppInstalled reports.
        int mode = SplashConfigManager.getInstance().getConfig(getContext()).getType();
        if (mode == 1) {
            target = installButton;
            fingerParams = (RelativeLayout.LayoutParams) fingerView.getLayoutParams();
            fingerParams.addRule(RelativeLayout.BELOW, R.id.description);
            targetParams = (ViewGroup.MarginLayoutParams) target.getLayoutParams();
        } else if (!AppUtils.isAppInstalled(App.getAppContext(),
                "com.anime.girly.pink.cute.kawaii.wallpapers.backgrounds.uhd4k")) {
            target = wallpaperBgView;
            fingerParams = (RelativeLayout.LayoutParams) fingerView.getLayoutParams();
            fingerParams.addRule(RelativeLayout.BELOW, R.id.tvStep3);
            targetParams = (ViewGroup.MarginLayoutParams) wallpaperPromotionLayout.getLayoutParams();
        } else if (!AppUtils.isAppInstalled(App.getAppContext(),
                "com.call.flash.theme.emoji.wallpaper.lock.screen.security.smooth.efficiency.color.phone.launcher")) {
            target = launcherBgView;
            fingerParams = (RelativeLayout.LayoutParams) fingerView.getLayoutParams();
            fingerParams.addRule(RelativeLayout.BELOW, R.id.wallpaperPromotionLayout);
            targetParams = (ViewGroup.MarginLayoutParams) launcherLayout.getLayoutParams();
        } else {
            // When both promotion apps are reported installed, the finger falls back to the
            // wallpaper entry.
            target = wallpaperBgView;
            fingerParams = (RelativeLayout.LayoutParams) fingerView.getLayoutParams();
            fingerParams.addRule(RelativeLayout.BELOW, R.id.tvStep3);
            targetParams = (ViewGroup.MarginLayoutParams) wallpaperPromotionLayout.getLayoutParams();
        }

        // The left margin is three quarters of the width and the top margin the target's top
        // margin plus half its declared height; width 1080, topMargin 40 and height 120 give
        // margins of 810 and 100.
        fingerParams.setMargins(3 * getWidth() / 4, targetParams.topMargin + (targetParams.height / 2), 0, 0);
        fingerView.setLayoutParams(fingerParams);

        fingerView.setVisibility(View.VISIBLE);

        if (animator == null) {
            // Scales the bounce with screen height: 2160 px gives 2160*8/1080 = 16 px, while 1920
            // px gives 15360/1080 = 14 with integer division.
            int distance = getResources().getDisplayMetrics().heightPixels * 8 / 1080;
            animator = createTranslateAnimator(fingerView, distance, 1000);
            bindFingerListener(target);
            animator.start();
        } else {
            // The animator already exists, so it is left in its current state and only the ripple
            // target changes.
            bindFingerListener(target);
        }
    }

    /**
     * Repositions first, then cancel and start so the cycle begins again from zero offset against
     * the new target.
     */
    public void restartAnimation() {
        updateFingerPosition();
        if (animator != null) {
            animator.cancel();
            animator.start();
        }
    }

    public void cancelAnimator() {
        if (animator != null) {
            animator.cancel();
        }
    }

    /**
     * Cancelling does not keep the animation's place; resuming means calling restartAnimation,
     * which starts over.
     */
    public void pauseAnimation() {
        cancelAnimator();
    }

    /**
     * Calling setTarget stops the ripple on the previous target before switching.
     */
    private void bindFingerListener(RippleTextView target) {
        if (fingerListener != null) {
            fingerListener.setTarget(target);
        } else {
            fingerListener = new FingerAnimationListener(target, fingerView);
            // The listener is added once, when it is created; later calls only retarget it.
            animator.addListener(fingerListener);
        }
    }

    /**
     * Looks up a drawable named "wallpaper" in the given package; a zero id or a lookup exception
     * falls back to the bundled keyboard_background.
     */
    private int getWallpaperResId(Resources res, String pkgName) {
        try {
            int resId = res.getIdentifier("wallpaper", "drawable", pkgName);
            if (resId != 0) {
                return resId;
            }
        } catch (Exception e) {
            // do nothing
        }

        return R.drawable.keyboard_background;
    }

    /**
     * Returns null when there is no external files directory, when ImageSaver.saveBitmap reports
     * failure, or on any exception; otherwise it returns wallpaper.jpg in that directory.
     */
    private File saveWallpaperFile(Context context) {
        try {
            File externalFilesDir = context.getExternalFilesDir(null);
            if (externalFilesDir == null) {
                return null;
            }
            Resources res = context.getResources();
            // Always decodes from this app's own resources, using the id picked by
            // getWallpaperResId.
            Bitmap bm = BitmapFactory.decodeResource(res, getWallpaperResId(res, context.getPackageName()));
            File file = new File(externalFilesDir, "wallpaper.jpg");
            return ImageSaver.saveBitmap(bm, file) ? file : null;
        } catch (Exception e) {
            // do nothing
        }
        return null;
    }

    /**
     * The local animator shadows the field; the caller stores the result.
     */
    private ValueAnimator createTranslateAnimator(View view, int translation, int duration) {
        // Both axes go from 0 to -translation, so the finger slides diagonally up and left, then
        // jumps back when the cycle restarts.
        PropertyValuesHolder xPvh = PropertyValuesHolder.ofFloat(TRANSLATION_X, 0, -translation);
        PropertyValuesHolder yPvh = PropertyValuesHolder.ofFloat(TRANSLATION_Y, 0, -translation);
        ValueAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view, xPvh, yPvh);
        animator.setDuration(duration);
        // Infinite restart makes onAnimationRepeat fire once per duration, which is what drives
        // the ripple.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        return animator;
    }

    /**
     * Being static, it holds no reference to the outer view, only the two views it is given, and
     * those are cleared on detach.
     */
    public static class FingerAnimationListener extends AnimatorListenerAdapter {
        RippleTextView target;
        ImageView finger;

        public FingerAnimationListener(RippleTextView target, ImageView finger) {
            this.target = target;
            this.finger = finger;
        }

        public void setFinger(ImageView finger) {
            this.finger = finger;
        }

        /**
         * Stops the old target's ripple first, so switching targets leaves no ripple running on
         * the previous button.
         */
        public void setTarget(RippleTextView target) {
            if (this.target != null) {
                this.target.stopRipple();
            }
            this.target = target;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            // The ripple origin is the finger's offset from the target's left and top edges:
            // finger left 810 and target left 60 give x = 750.
            int x = finger.getLeft() - target.getLeft();
            int y = finger.getTop() - target.getTop();
            target.startRipple(x, y);
        }
    }
}
