/*
 * Finds a country code by trying telephony sources first and the default locale last.
 */
package app.plugin.sdk.common.device;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

public class CountryUtils {

    /**
     * The SIM's country, else the network's, else the locale's; upper case.
     */
    public static String getCountryCode(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String code = tm.getSimCountryIso();
        // An empty ISO string, as with no SIM, falls through to the network's country.
        if (TextUtils.isEmpty(code)) {
            code = tm.getNetworkCountryIso();
        }
        if (TextUtils.isEmpty(code)) {
            code = Locale.getDefault().getCountry();
        }
        // Telephony gives lower case such as "us". Upper-casing with Locale.US avoids
        // locale-specific case rules. If every source is empty, the result is "".
        return code.toUpperCase(Locale.US);
    }
}
