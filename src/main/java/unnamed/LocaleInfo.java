/*
 * Formats the configured locale with Locale.toString, joining language and country with an
 * underscore.
 */
package unnamed;

import android.content.Context;

public final class LocaleInfo {
    /**
     * The configuration's locale, e.g. "en_US".
     */
    public static String getLocale(Context context) {
        return context.getResources().getConfiguration().locale.toString();
    }
}
