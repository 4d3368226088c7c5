package com.bralerix.plugin.themestore.activity;

import app.splash.ui.ThemeFragment;
import app.theme.main.model.ThemeItem;

import android.os.Bundle;

import com.ikeyboard.theme.glitter_marble.R;
import com.bralerix.plugin.activity.BaseActivity;

/**
 * The theme screen: hosts ThemeFragment, which applies this theme to the keyboard.
 */
public class TabThemeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_theme);
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new ThemeFragment())
                    .commit();
        }
    }

    public ThemeItem getCurrentTheme() {
        // The source extra is "notification" when opened from the ongoing notification, and null
        // if the launcher set none.
        return new ThemeItem(getIntent().getStringExtra("source"));
    }

    public boolean isFromThemeDetail() {
        // False when the intent lacks the extra.
        return getIntent().getBooleanExtra("from_theme_detail", false);
    }
}
