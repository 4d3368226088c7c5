package app.base.util;

import android.support.v4.app.Fragment;
import android.view.View;

public class ThemeUtils {

    /**
     * Sets the drawable res as the view's background.
     */
    public static void applyBackground(Fragment fragment, int res, View view) {
        // getActivity() is null once the fragment is detached, so call this only while it is
        // attached.
        view.setBackground(fragment.getActivity().getDrawable(res));
    }
}
