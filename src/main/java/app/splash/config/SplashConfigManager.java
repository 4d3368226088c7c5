package app.splash.config;

import android.content.Context;

import app.base.util.AppUtils;
import app.base.util.PrefsProvider;

import com.bralerix.plugin.manager.ChannelUtils;
import com.bralerix.plugin.manager.GsonProvider;

import java.util.Arrays;
import java.util.List;

/**
 * Keeps the download list the backend sent (saved as JSON in the default prefs) and gives the
 * splash config computed from it.
 */
public class SplashConfigManager {
    private static final String KEY_DOWNLOAD_LIST = "download_list";
    /**
     * Created eagerly. init() has to run before getDownloadList() returns the saved list.
     */
    private static final SplashConfigManager instance = new SplashConfigManager();

    private List<String> downloadList;

    public static SplashConfigManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        String json = PrefsProvider.getPrefs(context).getString(KEY_DOWNLOAD_LIST, null);
        // Arrays.asList gives a fixed-size list backed by the array, so callers cannot add to it.
        downloadList = json == null ? null
                : Arrays.asList(GsonProvider.getInstance().getGson().fromJson(json, String[].class));
    }

    public void saveDownloadList(Context context, List<String> list) {
        // The in-memory copy is set first, and getDownloadList() reads only that copy.
        downloadList = list;
        String json = GsonProvider.getInstance().getGson().toJson(list);
        // apply() writes in the background. The list is already readable through the field.
        PrefsProvider.getPrefs(context).edit().putString(KEY_DOWNLOAD_LIST, json).apply();
    }

    /**
     * The saved keyboard packages, best first; null when none was saved.
     */
    public List<String> getDownloadList() {
        return downloadList;
    }

    public SplashConfig getConfig(Context context) {
        String channel = ChannelUtils.getChannel(context);
        // An installed channel package gives type 2, else type 1, as SplashConfig.getType()
        // documents.
        return new SplashConfig(channel, AppUtils.isAppInstalled(context, channel) ? 2 : 1);
    }
}
