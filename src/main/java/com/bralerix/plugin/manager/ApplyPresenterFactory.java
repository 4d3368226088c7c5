/*
 * Returns a newly constructed ApplyPresenter on every call; nothing is cached or shared.
 */
package com.bralerix.plugin.manager;

import app.theme.main.apply.ApplyPresenter;

public class ApplyPresenterFactory {

    public static ApplyPresenter create() {
        return new ApplyPresenter();
    }
}
