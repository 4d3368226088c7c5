/*
 * Shows a keyboard theme preview card with a screenshot, a blurred copy of it as background, an
 * install button and two rows that launch or install another app. onFinishInflate binds the views
 * and click handlers, the first onLayout starts the preview, and onDetachedFromWindow tears down
 * the animator, its listener and the preview controller. A looping finger animation moves a hand
 * image, and on each cycle FingerAnimatorListener ripples the install button at the finger's
 * position. The controller exists only after inflatePreview, and every use of it checks for null.
 */
package com.bralerix.plugin.view;

import app.base.analytics.EventTracker;
import app.base.util.AppUtils;
import app.base.util.InstallHelper;
import app.blur.BlurUtils;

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
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ikeyboard.theme.glitter_marble.R;
import com.bralerix.plugin.activity.WallpaperActivity;
import com.bralerix.plugin.keyboard.ThemePreviewController;
import com.bralerix.plugin.manager.App;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PreviewInstallView extends RelativeLayout {
    private ImageView keyboardScreenshot;
    private ImageView finger;
    private ImageView icon;
    private TextView description;
    private TextView ctaButton;
    private ImageView blurredBackground;
    private ValueAnimator fingerAnimator;
    private ThemePreviewController themePreview;
    private RippleTextView installButton;
    private RelativeLayout previewLayout;
    /**
     * Lets onLayout start the preview only on the first layout pass, once the view's width is
     * known.
     */
    private boolean laidOut;
    /**
     * Written by the attach and detach callbacks on the UI thread and read by the blur worker and
     * the Glide callbacks, so they skip work for a detached view.
     */
    private boolean attached;
    /**
     * Null until startFingerAnimation first runs, and null again after detach.
     */
    private FingerAnimatorListener fingerListener;
    private View wallpaperPromotionLayout;
    private View wallpaperPromotionIcon;
    private View wallpaperPromotionTag;
    private View launcherLayout;
    private View launcherIcon;
    private View launcherTag;
    private RippleTextView setAsWallpaperButton;
    private RippleTextView launcherBgButton;
    private RippleTextView wallpaperBgButton;
    /**
     * Passed unchanged as the source extra to WallpaperActivity; it stays null until setSource is
     * called.
     */
    private String source;

    public PreviewInstallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * One listener object is reused. Retargeting stops the old button's ripple first. It is added
     * to the animator once, when it is created.
     */
    private void attachFingerListener(RippleTextView button) {
        if (fingerListener != null) {
            fingerListener.setTargetButton(button);
        } else {
            fingerListener = new FingerAnimatorListener(button, finger);
            fingerAnimator.addListener(fingerListener);
        }
    }

    /**
     * Blurs with radius 25 on a new single-thread executor so the UI thread is not blocked.
     * attached is checked before posting and again inside the posted runnable, because the view
     * can detach while the blur runs or while the post waits. shutdown lets the one queued task
     * finish and then ends the thread. Any exception leaves the background as it was.
     */
    private void showBlurredBitmap(final Bitmap bitmap) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap blurredBitmap = BlurUtils.blur(bitmap, 25);
                    if (attached) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (attached) {
                                    blurredBackground.setImageBitmap(blurredBitmap);
                                }
                            }
                        });
                    }
                } catch (Exception ignored) {

                }
            }
        });
        executor.shutdown();
    }

    /**
     * Cancels the finger animation and stops the controller but keeps both objects, unlike
     * onDetachedFromWindow, which also releases the controller.
     */
    public void stopPreview() {
        if (null != fingerAnimator) {
            fingerAnimator.cancel();
        }
        if (themePreview != null) {
            themePreview.stop();
        }
    }

    /**
     * Leaves the finger animation running; only the controller is stopped and reset.
     */
    public void resetPreview() {
        if (themePreview != null) {
            themePreview.stop();
            themePreview.reset();
        }
    }

    /**
     * A ViewStub can inflate only once and is replaced in the hierarchy, so the null check keeps a
     * second call from looking the stub up again.
     */
    public void inflatePreview() {
        if (themePreview == null) {
            ViewStub stub = findViewById(R.id.theme_preview);
            themePreview = new ThemePreviewController(stub.inflate());
        }
    }

    /**
     * The controller is prepared before the finger animation is started or retargeted, and played
     * after it.
     */
    public void startPreview() {
        if (themePreview != null) {
            themePreview.prepare();
        }
        startFingerAnimation();
        if (themePreview != null) {
            themePreview.play();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    /**
     * The listener is taken off the animator and its view and button references are cleared
     * before it is dropped. The animator is cancelled, and the preview is stopped and then
     * released.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cleared first so that blur results still queued by showBlurredBitmap are dropped.
        attached = false;
        // Clearing the target button through setTargetButton also stops the ripple on the current
        // button.
        if (fingerListener != null) {
            fingerAnimator.removeListener(fingerListener);
            fingerListener.setFingerView(null);
            fingerListener.setTargetButton(null);
            fingerListener = null;
        }
        if (null != finger) {
            finger.clearAnimation();
        }
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
        }
        if (themePreview != null) {
            themePreview.stop();
            themePreview.release();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        blurredBackground = findViewById(R.id.iv_bg_blur);
        description = findViewById(R.id.description);
        keyboardScreenshot = findViewById(R.id.keyboard_screenshot);
        installButton = findViewById(R.id.install);
        previewLayout = findViewById(R.id.rlPreview);
        icon = findViewById(R.id.ic_icon);
        ctaButton = findViewById(R.id.ctaBtn);
        finger = findViewById(R.id.finger);
        wallpaperPromotionLayout = findViewById(R.id.wallpaperPromotionLayout);
        wallpaperPromotionIcon = findViewById(R.id.wallpaperPromotionGpIV);
        wallpaperPromotionTag = findViewById(R.id.wallpaperPromotionAdTagTV);
        launcherLayout = findViewById(R.id.launcherLayout);
        launcherIcon = findViewById(R.id.launcherGpIV);
        launcherTag = findViewById(R.id.launcherAdTV);
        // An empty listener makes this view consume clicks so they do not reach the views beneath
        // it.
        findViewById(R.id.blockView).setOnClickListener(v -> {
            //block click
        });
        setAsWallpaperButton = findViewById(R.id.setAsWallpaperTV);
        launcherBgButton = findViewById(R.id.rtLauncherBg);
        wallpaperBgButton = findViewById(R.id.rtWallpaperBg);
        setAsWallpaperButton.setOnClickListener((view ->
                onSetWallpaperClick(view)
        ));
        // If the promoted app is installed it is launched; otherwise the install helper is asked
        // to install it. In both cases an event records which path was taken, and the launcher row
        // below follows the same pattern.
        wallpaperPromotionLayout.setOnClickListener(v -> {
            Context context = v.getContext().getApplicationContext();
            String packageName = "com.anime.girly.pink.cute.kawaii.wallpapers.backgrounds.uhd4k";
            if (AppUtils.isAppInstalled(context, packageName)) {
                AppUtils.launchApp(context, packageName);
                EventTracker.logEvent(App.getAppContext(),"wallpaper_button","start_click");
            } else {
                InstallHelper.install(packageName, context, "emojitheme", "wallpaper_button");
                EventTracker.logEvent(App.getAppContext(),"wallpaper_button","install_click");
            }
        });
        launcherLayout.setOnClickListener(v -> {
            Context context = v.getContext().getApplicationContext();
            String packageName = "com.call.flash.theme.emoji.wallpaper.lock.screen.security.smooth.efficiency.color.phone.launcher";
            if (AppUtils.isAppInstalled(context, packageName)) {
                EventTracker.logEvent(App.getAppContext(),"launcher_button","start_click");
                AppUtils.launchApp(context, packageName);
            } else {
                InstallHelper.install(packageName, context, "emojitheme", "launcher_button");
                EventTracker.logEvent(App.getAppContext(),"launcher_button","install_click");
            }
        });
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // startFingerAnimation positions the finger from getWidth(), which is 0 before layout, so
        // the preview starts after super.onLayout and only on the first pass.
        if (!laidOut) {
            startPreview();
            laidOut = true;
        }
    }

    public void pausePreview() {
        if (themePreview != null) {
            themePreview.pause();
        }
    }

    /**
     * Refreshes the controller, then hides each promotion row's icon and tag when its app is
     * installed and shows them otherwise, so calling it again after an install or uninstall
     * updates both rows.
     */
    public void updatePromotionVisibility() {
        if (themePreview != null) {
            themePreview.refresh();
        }
        Context context = getContext().getApplicationContext();
        String wallpaperPackage = "com.anime.girly.pink.cute.kawaii.wallpapers.backgrounds.uhd4k";
        if (AppUtils.isAppInstalled(context, wallpaperPackage)) {
            wallpaperPromotionIcon.setVisibility(GONE);
            wallpaperPromotionTag.setVisibility(GONE);
        } else {
            wallpaperPromotionIcon.setVisibility(VISIBLE);
            wallpaperPromotionTag.setVisibility(VISIBLE);
        }
        String launcherPackage = "com.call.flash.theme.emoji.wallpaper.lock.screen.security.smooth.efficiency.color.phone.launcher";
        if (AppUtils.isAppInstalled(context, launcherPackage)) {
            launcherIcon.setVisibility(GONE);
            launcherTag.setVisibility(GONE);
        } else {
            launcherIcon.setVisibility(VISIBLE);
            launcherTag.setVisibility(VISIBLE);
        }
    }

    /**
     * startFingerAnimation creates and starts the animator if it does not exist and retargets the
     * listener; cancelling and then starting it makes the cycle begin again from translation 0.
     */
    public void restartAnimation() {
        startFingerAnimation();
        if (null != fingerAnimator) {
            fingerAnimator.cancel();
            fingerAnimator.start();
        }
        if (themePreview != null) {
            themePreview.play();
        }
    }

    /**
     * Places the finger's left margin at three quarters of the view width, for example 1080 * 3 /
     * 4 = 810 px, and keeps the top margin.
     */
    private void startFingerAnimation() {
        RelativeLayout.LayoutParams layoutParams = (LayoutParams) finger.getLayoutParams();
        layoutParams.setMargins(getWidth() * 3 / 4, layoutParams.topMargin, 0, 0);
        finger.setLayoutParams(layoutParams);
        finger.setVisibility(VISIBLE);
        if (null == fingerAnimator) {
            // The travel distance scales with screen height against a 1080 px base: a 1920 px high
            // screen gives 1920 * 8 / 1080 = 14 px after integer division.
            int distance = getResources().getDisplayMetrics().heightPixels * 8 / 1080;
            fingerAnimator = createFingerAnimator(finger, distance, 1000);
            attachFingerListener(installButton);
            fingerAnimator.start();
        } else {
            attachFingerListener(installButton);
        }
    }

    /**
     * Moves the target diagonally up and left by distance pixels, over the given duration,
     * repeating forever and restarting from 0 each cycle. Each repeat fires onAnimationRepeat.
     */
    private ValueAnimator createFingerAnimator(View target, int distance, int duration) {
        ValueAnimator animator = ObjectAnimator.ofPropertyValuesHolder(
                target,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0, -distance),
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0, -distance)
        );
        animator.setDuration(duration);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        return animator;
    }

    public void setCta(int resId) {
        if (ctaButton != null) {
            ctaButton.setText(resId);
        }
    }

    public void setCta(String cta) {
        if (ctaButton != null) {
            ctaButton.setText(cta);
        }
    }

    public void setInstallDescription(CharSequence des) {
        // A null or empty description leaves the text and its visibility as they were.
        if (description != null && !TextUtils.isEmpty(des)) {
            description.setText(des);
            description.setVisibility(VISIBLE);
        }
    }

    public void setKeyboardScreenshotImageUrl(String url) {
        Glide.with(getContext())
                .load(url)
                .asBitmap()
                .listener(new RequestListener<String, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<Bitmap> target,
                                               boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, String model,
                                                   Target<Bitmap> target,
                                                   boolean isFromMemoryCache,
                                                   boolean isFirstResource) {
                        if (attached) {
                            showBlurredBitmap(resource);
                        }
                        return false;
                    }
                }).into(keyboardScreenshot);
    }

    public void setKeyboardScreenshotRes(int resId) {
        Glide.with(getContext())
                .load(resId)
                .asBitmap()
                .listener(new RequestListener<Integer, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, Integer model, Target<Bitmap> target,
                                               boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Integer model,
                                                   Target<Bitmap> target,
                                                   boolean isFromMemoryCache,
                                                   boolean isFirstResource) {
                        if (attached) {
                            showBlurredBitmap(resource);
                        }
                        return false;
                    }
                }).into(keyboardScreenshot);
    }

    public void setLogo(int resId) {
        icon.setImageResource(resId);
    }

    public void setLogo(String url) {
        // Logos loaded from a URL get padding on all sides; setLogo(int) does not change the
        // padding, so any padding set here stays.
        int padding = getResources().getDimensionPixelOffset(R.dimen.push_icon_padding);
        icon.setPadding(padding, padding, padding, padding);
        Glide.with(getContext())
                .load(url)
                .into(icon);
    }

    public void setOnInstallListener(OnClickListener listener) {
        // A null listener is ignored rather than clearing the current one.
        if (listener == null) {
            return;
        }
        if (installButton != null) {
            installButton.setOnClickListener(listener);
        }
    }

    public void setOnPreviewInstallListener(OnClickListener listener) {
        if (listener == null) {
            return;
        }
        if (previewLayout != null) {
            previewLayout.setOnClickListener(listener);
        }
    }

    private void onSetWallpaperClick(View v) {
        // The click is logged even when the view is detached or hidden; the activity opens only
        // while the view is attached and shown.
        EventTracker.logEvent(App.getAppContext(),"set_wallpaper_button","set_click");
        if (attached && isShown()) {
            try {
                Intent intent = new Intent();
                intent.setClass(getContext(), WallpaperActivity.class);
                intent.putExtra("source", source);
                // NEW_TASK is required because the activity is started from the application
                // context rather than from an activity; any failure to start it is ignored.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Context context = getContext().getApplicationContext();
                context.startActivity(intent);
            } catch (Exception ignored) {

            }
            // Returns the finger animation to the install button after the click.
            startFingerAnimation();
        }
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Static, so it holds no implicit reference to the enclosing view, only the button and finger
     * it is given, which onDetachedFromWindow clears.
     */
    public static class FingerAnimatorListener extends AnimatorListenerAdapter {
        RippleTextView button;
        ImageView finger;

        public FingerAnimatorListener(RippleTextView button, ImageView finger) {
            this.button = button;
            this.finger = finger;
        }

        public void setFingerView(ImageView finger) {
            this.finger = finger;
        }

        public void setTargetButton(RippleTextView button) {
            if (this.button != null) {
                this.button.stopRipple();
            }
            this.button = button;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            button.startRipple(finger.getLeft() - button.getLeft(),
                    finger.getTop() - button.getTop());
        }
    }
}
