package unnamed;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

public final class CountryUtils {
    /**
     * Tries the SIM country first, then the network country except on CDMA phones, then
     * the locale. The result is upper-cased and cut to two letters.
     */
    public static String getCountryCode(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String countryCode = manager.getSimCountryIso();
        if ((countryCode == null || countryCode.length() == 0) && manager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
            countryCode = manager.getNetworkCountryIso();
        }
        if (countryCode == null || countryCode.length() == 0) {
            countryCode = context.getResources().getConfiguration().locale.getCountry();
        }
        if (countryCode != null) {
            countryCode = countryCode.toUpperCase(Locale.US);
        }
        if (countryCode != null && countryCode.length() > 2) {
            countryCode = countryCode.substring(0, 2);
        }
        return countryCode;
    }
}
