package com.bralerix.plugin.keyboard;

import android.content.Context;
import android.view.View;

import app.gravity.view.GravityLayout;
import app.gravity.view.GravitySensorHelper;

/**
 * Drives the gravity preview inflated from the theme_preview stub.
 */
public class ThemePreviewController {
    private GravityLayout gravityLayout;
    private GravitySensorHelper sensorHelper = new GravitySensorHelper();
    private boolean filled;

    public ThemePreviewController(View view) {
        // The view has to be a GravityLayout. Anything else throws ClassCastException here.
        gravityLayout = (GravityLayout) view;
    }

    /**
     * Fills the layout with the theme's bodies, once, then shows it: the layout, gone until now,
     * gets its first bounds and so builds a body for each of them. A reset preview stays empty.
     */
    public void prepare() {
        if (gravityLayout != null && !filled) {
            // Set first, so calls after this one never add the bodies again.
            filled = true;
            Context context = gravityLayout.getContext();
            sensorHelper.initialize(context, new KeyboardLayout(context), gravityLayout);
            // Shown only after initialize(), so the first layout pass already has the bodies to
            // build.
            gravityLayout.setVisibility(View.VISIBLE);
        }
    }

    public void play() {
        if (sensorHelper != null) {
            sensorHelper.startListening();
        }
    }

    public void refresh() {
        play();
    }

    public void stop() {
        if (sensorHelper != null) {
            sensorHelper.stopListening();
        }
    }

    public void pause() {
        stop();
    }

    /**
     * Removes the bodies; the push presenters show another app in their place.
     */
    public void reset() {
        if (gravityLayout != null) {
            // Marked filled so that a later prepare() does not refill the layout.
            filled = true;
            gravityLayout.removeAllViews();
        }
    }

    public void release() {
        stop();
        // Nulled so that play() and stop() do nothing after release. prepare() also stops on the
        // null gravityLayout.
        sensorHelper = null;
        gravityLayout = null;
    }
}
