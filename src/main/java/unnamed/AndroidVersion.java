/*
 * Reads the platform SDK level, with fallbacks for the oldest releases.
 */
package unnamed;

import android.os.Build;

public final class AndroidVersion {
    public static boolean isAtLeastEclair() {
        return AndroidVersion.getSdkLevel() >= Build.VERSION_CODES.ECLAIR;
    }

    public static int getSdkLevel() {
        int level = Build.VERSION_CODES.CUPCAKE;
        // A release string starting with "1.5" gives level 3 (CUPCAKE) without reading SDK_INT. A
        // VerifyError on the read also keeps that value.
        if (!Build.VERSION.RELEASE.startsWith("1.5")) {
            try {
                level = Build.VERSION.SDK_INT;
            }
            catch (VerifyError e) {}
        }
        return level;
    }
}
