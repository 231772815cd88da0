/*
 * Estimates the screen diagonal in inches and treats the device as a tablet at or above the
 * configured minimum.
 */
package unnamed;

import android.content.Context;
import android.util.DisplayMetrics;

public final class DisplayUtils {
    public static float getScreenDiagonal(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Both axes are divided by densityDpi. For example, 1080x1920 at 480 dpi gives 2.25 by 4
        // inches, a diagonal of about 4.59.
        double x = (double) metrics.widthPixels / metrics.densityDpi;
        double y = (double) metrics.heightPixels / metrics.densityDpi;
        return (float) Math.sqrt(x * x + y * y);
    }

    public static boolean isTablet(Context context) {
        return getScreenDiagonal(context) >= ConfigManager.getInstance().getConfig().minDiagForTablet;
    }
}
