package com.bralerix.plugin.receiver;

import app.base.util.KeyboardUtils;
import app.theme.main.tracking.UpdateTracker;

import android.content.Context;

import com.bralerix.plugin.keyboard.KeyboardManager;
import com.bralerix.plugin.manager.ChannelUtils;

/**
 * Checks whether the installed keyboard is new enough for this theme.
 */
public class VersionChecker {
    private final Context context;

    public VersionChecker(Context context) {
        this.context = context;
    }

    /**
     * A keyboard's level is its version code / 100. A missing keyboard (code 0) has no level to
     * compare.
     */
    public void check() {
        String channel = ChannelUtils.getChannel(context);
        int versionCode = KeyboardUtils.getVersionCode(context, channel);
        KeyboardManager.KeyboardInfo info = KeyboardManager.getInstance(context).getKeyboardInfo(channel);
        // Example: code 1250 gives level 12, so a required level of 13 tracks the update. Integer
        // division drops the last two digits.
        if (versionCode > 0 && versionCode / 100 < info.getLevel()) {
            // This only records the event; nothing is shown here.
            UpdateTracker.trackShow("update", "version_check", channel);
        }
    }
}
