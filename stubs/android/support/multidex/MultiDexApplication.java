// Stand-in for the multidex library's MultiDexApplication (served only as an Android archive): a plain Application.
package android.support.multidex;

import android.app.Application;

/**
 * Unlike the library, attachBaseContext does not call MultiDex.install.
 */
public class MultiDexApplication extends Application {
}
