package com.bralerix.plugin.keyboard;

import android.content.Context;

/**
 * What this theme needs from the keyboard it is applied to.
 */
public class KeyboardManager {
    private static KeyboardManager instance;
    private final KeyboardModel model;

    private KeyboardManager(Context context) {
        model = KeyboardModel.load(context);
    }

    /**
     * Synchronized so that concurrent first calls create a single instance.
     */
    public static synchronized KeyboardManager getInstance(Context context) {
        if (instance == null) {
            // Uses the application context, so the singleton never holds an activity.
            instance = new KeyboardManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The theme's data file gives one style and level, the same for every keyboard channel.
     */
    public KeyboardInfo getKeyboardInfo(String channel) {
        // channel is ignored, so every keyboard gets the same info.
        return new KeyboardInfo(model.getStyle(), model.getLevel());
    }

    public static class KeyboardInfo {
        private final int style;
        private final int level;

        KeyboardInfo(int style, int level) {
            this.style = style;
            this.level = level;
        }

        /**
         * 1 gravity, 2 LED, any other value parallax 3D.
         */
        public int getStyle() {
            return style;
        }

        /**
         * The lowest keyboard level the theme needs; a keyboard's level is its version code / 100.
         */
        public int getLevel() {
            // A keyboard with version code 5210 has level 52.
            return level;
        }
    }
}
