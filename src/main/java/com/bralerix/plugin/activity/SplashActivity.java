package com.bralerix.plugin.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import app.splash.config.SplashConfigManager;
import app.splash.ui.InstallFragment;
import app.splash.ui.SplashFragment;

import com.ikeyboard.theme.glitter_marble.R;

/**
 * The launcher: the install screen while the channel's keyboard is missing, else the splash.
 * The launching intent (push extras) stays this activity's intent for the fragments to read.
 */
public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // On recreation the fragment manager restores the shown fragment, so adding it again would
        // stack a second one.
        if (savedInstanceState == null) {
            Fragment fragment;
            // Type 1 means the channel's keyboard is not installed.
            if (SplashConfigManager.getInstance().getConfig(this).getType() == 1) {
                fragment = new InstallFragment();
            } else {
                fragment = SplashFragment.newInstance();
            }
            // Uses replace, so the container holds only one fragment.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .commit();
        }
    }
}
