package unnamed;

import android.os.Build;

public final class VersionInfo {
    public static boolean isAtLeastEclair() {
        return VersionInfo.getSdkLevel() >= 7;
    }

    /**
     * Reports 3 for any 1.5 release without reading SDK_INT, and also when reading it raises
     * VerifyError.
     */
    public static int getSdkLevel() {
        int level = 3;
        if (!Build.VERSION.RELEASE.startsWith("1.5")) {
            try {
                level = Build.VERSION.SDK_INT;
            }
            catch (VerifyError e) {}
        }
        return level;
    }
}
