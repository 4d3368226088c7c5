/*
 * Parses the theme's keyboard data once at construction and exposes its preview bodies. It
 * resolves their drawable ids against the context it was given.
 */
package com.bralerix.plugin.keyboard;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.List;

/**
 * The bodies of the gravity preview and their drawables.
 */
public class KeyboardLayout {
    private final Context context;
    private final KeyboardModel model;

    public KeyboardLayout(Context context) {
        this.context = context;
        // Parsing happens here, so a bad data file makes the constructor throw
        // IllegalStateException.
        model = KeyboardModel.load(context);
    }

    public List<KeyboardModel.BodySpec> getBodies() {
        return model.getBodies();
    }

    public Drawable getDrawable(int res) {
        return context.getResources().getDrawable(res);
    }
}
