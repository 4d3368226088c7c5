package com.bralerix.plugin.manager;

import android.content.Context;

import app.base.util.AppUtils;
import app.data.config.model.constants.ThemeIds;
import app.splash.config.SplashConfigManager;

import java.util.List;

public class ChannelUtils {

    /**
     * The keyboard package the theme targets: the first installed package of the saved download
     * list, else the list's first, else the ikey keyboard.
     */
    public static String getChannel(Context context) {
        List<String> list = SplashConfigManager.getInstance().getDownloadList();
        if (list == null || list.isEmpty()) {
            return ThemeIds.ID_C;
        }
        for (String pkg : list) {
            // List order is the preference: an earlier installed package wins over a later one.
            if (AppUtils.isAppInstalled(context, pkg)) {
                return pkg;
            }
        }
        // With nothing installed, the first entry stays the target, which the receivers then find
        // missing.
        return list.get(0);
    }
}
