/*
 * Runs process-wide start-up and offers static helpers to the rest of the code. onCreate stores
 * the instance and starts one shared background HandlerThread. It initializes the analytics, push,
 * splash and remote-config helpers, logs a first launch or an ordinary start, registers two
 * receivers and records a stored version value. Each activity created afterwards is handed to
 * WallpaperFlow when it is created and detached from it when it is destroyed. System
 * memory-pressure callbacks are passed on to Glide's memory cache.
 */
package com.bralerix.plugin.manager;

import app.base.analytics.EventTracker;
import lib.core.util.LogConfig;
import app.base.util.KeyboardUtils;
import app.splash.config.SplashConfigManager;
import app.plugin.tracking.EventData;
import app.blur.WallpaperFlow;
import com.app.data.prefs.PrefUtil;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;

import com.bumptech.glide.Glide;
import com.ikeyboard.theme.glitter_marble.R;
import com.bralerix.plugin.receiver.BootReceiver;
import com.bralerix.plugin.receiver.PackageInstallReceiver;
import com.bralerix.plugin.receiver.VersionChecker;
import com.smartcross.app.CrossPushHelper;

public class App extends MultiDexApplication {
    /**
     * Set at the start of onCreate, so getAppContext returns null until then.
     */
    private static App instance;
    /**
     * Created once by getWorkerHandler and kept for the life of the process; its single looper
     * runs posted tasks one at a time, in the order they were posted.
     */
    private static HandlerThread workerThread;
    private static Handler workerHandler;

    /**
     * Queues r on the shared worker looper so it runs serially off the main thread; a plain new
     * thread is used only when no handler is available. A null runnable is ignored.
     */
    public static void runOnWorker(Runnable r) {
        if (r == null) {
            return;
        }
        Handler workerHandler = getWorkerHandler();
        if (workerHandler != null) {
            workerHandler.post(r);
        } else {
            new Thread(r).start();
        }
    }

    public static Context getAppContext() {
        return instance;
    }

    /**
     * Synchronized so that two first callers cannot start two threads: the first call starts the
     * thread and binds a Handler to its looper, and later calls return that same handler.
     */
    public static synchronized Handler getWorkerHandler() {
        if (workerThread == null) {
            workerThread = new HandlerThread("Worker");
            workerThread.start();
            workerHandler = new Handler(workerThread.getLooper());
        }
        return workerHandler;
    }

    private void registerLifecycleCallbacks() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                WallpaperFlow.prepare(activity);
                WallpaperFlow.bind(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                WallpaperFlow.detach(activity);
            }
        });
    }

    /**
     * The app_launch flag reads as true until it is written. On the first launch this logs
     * app_launch with the app name, this app's version and the version code of the channel
     * package, then clears the flag on the worker thread; later starts log app_start with no
     * parameters.
     */
    public void reportAppLaunch() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isFirstLaunch = sp.getBoolean("app_launch", true);
        if (isFirstLaunch) {
            String corePackage = ChannelUtils.getChannel(this);
            EventData.EventParams params = new EventData.EventParams();
            params.put("name", getString(R.string.app_name));
            params.put("app_version", KeyboardUtils.getAppVersion(this) + "");
            params.put("kbd_version", KeyboardUtils.getVersionCode(this, corePackage) + "");
            EventTracker.logEvent(this, "app_launch", getPackageName(), params);

            runOnWorker(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    sp.edit().putBoolean("app_launch", false).commit();
                }
            });
        } else {
            EventTracker.logEvent(this, "app_start", getPackageName(), null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        new LogConfig.Builder()
                .setEnabled(false);
        // Creates the worker thread up front so that tasks posted during start-up, such as
        // clearing the launch flag, run on it.
        getWorkerHandler();
        EventTracker.init(this, "YOUR_APP_KEY", "YOUR_APP_SECRET");
        CrossPushHelper.init(getApplicationContext());
        SplashConfigManager.getInstance().init(getApplicationContext());
        RemoteConfig.getInstance().fetch();
        reportAppLaunch();
        BootReceiver.register(this);
        PackageInstallReceiver.register(this);
        // 0 is the default when no value is stored, so the version checker runs only when this key
        // was never written; afterwards the stored value is set to 31, and it is written again
        // only if it differs.
        int lastVersion = PrefUtil.getInt(this, "last_version", 0);
        if (lastVersion == 0) {
            new VersionChecker(this).check();
        }
        if (31 != lastVersion) {
            PrefUtil.putInt(this, "last_version", 31);
        }
        registerLifecycleCallbacks();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Glide.get(this).clearMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Glide.get(this).trimMemory(level);
    }
}
