// Stand-in for the support library's AppCompatActivity (appcompat-v7 is not served as a jar): a FragmentActivity.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

/**
 * No AppCompat delegate, unlike the library.
 */
public class AppCompatActivity extends FragmentActivity {
}
