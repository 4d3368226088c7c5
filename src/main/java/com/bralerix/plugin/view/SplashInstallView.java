/*
 * Adds to PreviewInstallView a lookup of the child with id close, done afresh on each call, and a
 * helper that sets that child's click listener.
 */
package com.bralerix.plugin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.ikeyboard.theme.glitter_marble.R;

/**
 * The splash-style install view: a PreviewInstallView with a close button.
 */
public class SplashInstallView extends PreviewInstallView {

    public SplashInstallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public View getCloseView() {
        return findViewById(R.id.close);
    }

    public void setOnCloseListener(View.OnClickListener listener) {
        getCloseView().setOnClickListener(listener);
    }
}
