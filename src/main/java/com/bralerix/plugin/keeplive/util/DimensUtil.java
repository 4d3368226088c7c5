/*
 * Converts dp to pixels using the display density.
 */
package com.bralerix.plugin.keeplive.util;

import android.content.Context;
import android.content.res.Resources;

import com.bralerix.plugin.manager.App;

public class DimensUtil {

    public static int dpToPx(int dp) {
        Context context = App.getAppContext();
        // Falls back to the system resources while there is no app context.
        Resources res = context != null ? context.getResources() : Resources.getSystem();
        // At density 2.75, 3 dp gives 8.25, which rounds to 8 px.
        return Math.round(dp * res.getDisplayMetrics().density);
    }
}
