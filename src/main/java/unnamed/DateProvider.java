/*
 * Gives a day boundary: the current local date with the time fields zeroed, so any two calls on
 * the same local day return equal dates.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

public final class DateProvider {
    /**
     * Today at midnight, local time.
     */
    public static Date now() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
