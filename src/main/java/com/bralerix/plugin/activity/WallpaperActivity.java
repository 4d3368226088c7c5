/*
 * Shows the wallpaper screen and, once onCreate has laid it out, sets the bundled wallpaper on a
 * background thread, recording success in preferences or showing a failure message. The splash
 * config read in onCreate is kept in installState. It decides whether the apply container is
 * visible and which install or apply event names are logged for page show, back and close. Both
 * exits show an interstitial from ApplyAdLoader before finishing. When the intent's "source" is
 * "splash", each onResume may redirect to SplashActivity.
 */
package com.bralerix.plugin.activity;

import app.base.analytics.EventTracker;
import app.base.util.InstallHelper;
import app.base.util.PrefsProvider;
import app.splash.config.SplashConfig;
import app.splash.config.SplashConfigManager;
import app.ads.loader.AdManager;
import app.ads.loader.ApplyAdLoader;
import app.ads.loader.GuideNativeAdLoader;
import app.ads.loader.SplashAdLoader;
import app.blur.ImageSaver;
import app.blur.WallpaperFlow;
import app.blur.WallpaperSetter;
import app.plugin.tracking.EventData;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.app.data.prefs.PrefUtil;

import com.ikeyboard.theme.glitter_marble.R;
import com.bralerix.plugin.keeplive.util.DimensUtil;
import com.bralerix.plugin.manager.App;
import com.bralerix.plugin.manager.ChannelUtils;
import com.bralerix.plugin.view.WallpaperInstallView;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WallpaperActivity extends AppCompatActivity {

    private WallpaperInstallView wallpaperView;
    private FrameLayout adContainer;
    private View backButton;
    private String source;
    //view status
    private SplashConfig installState;

    /**
     * Looks up a drawable named "wallpaper" in the given package. getIdentifier returns 0 when
     * there is none, and that result or any exception falls back to keyboard_background, the same
     * lookup WallpaperSetter uses.
     */
    private int getWallpaperResId(Resources res, String packageName) {
        int resId = R.drawable.keyboard_background;
        try {
            int id = res.getIdentifier("wallpaper", "drawable", packageName);
            if (id != 0) {
                return id;
            }
        } catch (Exception ignored) {

        }

        return resId;
    }

    /**
     * Runs on a worker thread; the result is handed back through runOnUiThread so preferences and
     * the TextView are touched on the UI thread (a view's post from here, racing the window's
     * attach, could be dropped). Success records "apply_wallpaper" as true; failure shows a
     * message instead.
     */
    private void applyWallpaper(final TextView description) {
        File file = createWallpaperFile(this);
        // The && short-circuits, so setWallpaper is skipped when no file could be written and
        // success stays false.
        final boolean success = file != null && WallpaperSetter.setWallpaper(this, file);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    PrefUtil.putBoolean(App.getAppContext(), "apply_wallpaper", true);
                } else {
                    if (description != null) {
                        description.setText("Apply Failed!");
                    }
                }
            }
        });
    }

    /**
     * Returns null when external storage has no files directory, when ImageSaver reports a failed
     * save, or when anything throws. Otherwise the decoded image is written to wallpaper.jpg in
     * that directory, the same name on every call.
     */
    private File createWallpaperFile(Context context) {
        try {
            File externalFilesDir = context.getExternalFilesDir(null);
            if (externalFilesDir == null) {
                return null;
            }

            Resources res = context.getResources();
            Bitmap bitmap = BitmapFactory.decodeResource(res, getWallpaperResId(res, context.getPackageName()));
            File file = new File(externalFilesDir, "wallpaper.jpg");

            if (ImageSaver.saveBitmap(bitmap, file)) {
                return file;
            }
        } catch (Exception e) {
            // Do nothing!
        }

        return null;
    }

    /**
     * Logs the back event and shows the pending interstitial before super finishes the activity,
     * so both happen while it is still alive.
     */
    @Override
    public void onBackPressed() {
        trackBackClick();
        flushPendingData();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallpaper);

        wallpaperView = findViewById(R.id.installView);
        adContainer = findViewById(R.id.adContainer);
        backButton = findViewById(R.id.ivBack);

        Intent intent = getIntent();
        if (intent != null) {
            source = intent.getStringExtra("source");
        }

        View apply = findViewById(R.id.install_container);
        TextView description = findViewById(R.id.description);

        // Cached for trackBackClick and trackCloseClick, which branch on the same type as the
        // visibility choice below.
        installState = SplashConfigManager.getInstance().getConfig(this);

        if (installState.getType() == 1) {
            apply.setVisibility(View.VISIBLE);
            EventTracker.logEvent(App.getAppContext(), "main_page_set_wall", "install_page_show");
        } else {
            EventTracker.logEvent(App.getAppContext(), "main_page_set_wall", "apply_page_show");
            apply.setVisibility(View.GONE);
            if (description != null) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) description.getLayoutParams();
                // With the apply container gone, the description gets a 15dp top margin and a
                // negative 5dp bottom margin, which pulls the views after it 5dp closer.
                layoutParams.setMargins(0, DimensUtil.dpToPx(15), 0, -DimensUtil.dpToPx(5));
                description.setLayoutParams(layoutParams);
            }
        }

        wallpaperView.setOnInstallListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // buildInstallStats also starts the install through InstallHelper before the click
                // event is logged with its counters.
                EventData.EventParams params = buildInstallStats();
                EventTracker.logEvent(App.getAppContext(), "keyboard_button_set_wall", "install_click", params);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Follows the same tracking-then-interstitial order as system back, but here the
                // activity is finished explicitly.
                trackCloseClick();
                flushPendingData();
                WallpaperActivity.this.finish();
            }
        });

        // Show guide native ads.
        Object nativeAd = GuideNativeAdLoader.getInstance().takeNextAd();
        AdManager.getInstance().inflateNativeAd(WallpaperActivity.this, nativeAd, adContainer);
        GuideNativeAdLoader.getInstance().loadAll();

        // Show full screen ad.
        String adId = SplashAdLoader.getInstance().takeLoadedAd();
        AdManager.getInstance().showInterstitial(adId);
        SplashAdLoader.getInstance().load();

        // Setting the wallpaper reads and writes files, so it runs on a new background thread and
        // reports back through applyWallpaper; the executor is shut down once that task is done.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // description is captured from onCreate, and applyWallpaper may change its text
                // later on the UI thread.
                applyWallpaper(description);
            }
        });
        executor.shutdown();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (wallpaperView != null) {
            wallpaperView.pauseAnimation();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (wallpaperView != null) {
            wallpaperView.updateVisibility();
        }

        // Comparing against the constant also handles a null source, which is what remains when no
        // source was given.
        if ("splash".equals(source)) {
            redirectToSplash();
        }
    }

    /**
     * Each call increments the stored click counter and reports it together with the stored resume
     * count. With "install_page_click_install_count" at 2, clickCount becomes 3, "3" is sent and 3
     * is written back through apply(), which saves asynchronously. The resume count is only read
     * here.
     */
    private EventData.EventParams buildInstallStats() {
        InstallHelper.install(ChannelUtils.getChannel(this), this, "emojitheme", "keyboard_button_set_wall");
        EventData.EventParams params = new EventData.EventParams();
        SharedPreferences preferences = PrefsProvider.getPrefs(App.getAppContext());
        int resumeCount = preferences.getInt("install_page_count", 0);
        int clickCount = preferences.getInt("install_page_click_install_count", 0) + 1;
        params.put("splash_install_resume_count", "" + resumeCount);
        params.put("splash_install_click_count", "" + clickCount);
        preferences.edit().putInt("install_page_click_install_count", clickCount).apply();
        return params;
    }

    /**
     * By pressing the system back-key.
     */
    private void trackBackClick() {
        if (installState.getType() == 1) {
            EventTracker.logEvent(App.getAppContext(), "main_page_set_wall", "install_back_click");
        } else {
            EventTracker.logEvent(App.getAppContext(), "main_page_set_wall", "apply_back_click");
        }
    }

    /**
     * By pressing explicitly close-Button.
     */
    private void trackCloseClick() {
        if (installState.getType() == 1) {
            EventTracker.logEvent(App.getAppContext(), "main_page_set_wall", "install_close_click");
        } else {
            EventTracker.logEvent(App.getAppContext(), "main_page_set_wall", "apply_close_click");
        }
    }

    /**
     * Runs on both exit paths: it shows the interstitial ApplyAdLoader has ready, then starts
     * loading another.
     */
    private void flushPendingData() {
        String interstitial = ApplyAdLoader.getInstance().takeNextAd();
        AdManager.getInstance().showInterstitial(interstitial);
        ApplyAdLoader.getInstance().load(); // 加载下一个广告
    }

    private void redirectToSplash() {
        SplashConfig config = SplashConfigManager.getInstance().getConfig(WallpaperActivity.this);
        // Only reached when source is "splash". A null config or type 1 leaves the user here.
        // Otherwise SplashActivity starts in a new task from the application context, with this
        // intent's extras copied when possible, and WallpaperFlow is reset. This activity is not
        // finished.
        if (config != null && config.getType() != 1) {
            Intent intent = new Intent();
            intent.setClass(this, SplashActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                intent.putExtras(getIntent());
            } catch (Exception ignored) {
            }
            getApplicationContext().startActivity(intent);
            WallpaperFlow.reset();
        }
    }
}
