/*
 * Tells whether a package is installed by asking the package manager for its application info.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;

public final class PackageUtils
{
    public static boolean isPackageInstalled(Context context, String packageName) {
        // A null name, or a NameNotFoundException, gives false.
        if (packageName != null) {
            try {
                context
                    .getPackageManager().getApplicationInfo(packageName, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {}
        }
        return false;
    }
}
