package com.bralerix.plugin.manager;

import app.ads.loader.ApplyAdLoader;
import app.ads.loader.SplashAdLoader;

import com.ikeyboard.theme.glitter_marble.R;

/**
 * Per-placement values (ad unit ids indexed by AdPlacement ordinal). The remote config service
 * can't be reached here, so its defaults ship in res (R.array.remote_config_defaults).
 */
public class RemoteConfig {

    public enum Status {
        LOADED, FAILED, SHOWED
    }

    /**
     * The state of the launch splash ad; null until a result comes.
     */
    public static Status status;

    private static final RemoteConfig instance = new RemoteConfig();

    private String[] values;

    public static RemoteConfig getInstance() {
        return instance;
    }

    /**
     * The loaded config.
     */
    public static RemoteConfig getConfig() {
        return instance;
    }

    /**
     * Loads the values, then starts the launch preload of the splash and apply ads.
     */
    public void fetch() {
        // Call this before getRemoteValue; until then values is null.
        values = App.getAppContext().getResources().getStringArray(R.array.remote_config_defaults);
        SplashAdLoader.getInstance().loadAll(true);
        ApplyAdLoader.getInstance().loadAll(true);
    }

    public boolean isEnabled() {
        // Only LOADED counts; null, FAILED and SHOWED all read as disabled.
        return status == Status.LOADED;
    }

    /**
     * placement is an AdPlacement ordinal; one past the array's end throws
     * ArrayIndexOutOfBoundsException.
     */
    public String getRemoteValue(int placement) {
        return values[placement];
    }
}
