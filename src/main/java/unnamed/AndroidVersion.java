package unnamed;

import android.os.Build;

public final class AndroidVersion {
    public static boolean isAtLeastEclair() {
        return AndroidVersion.getSdkLevel() >= 5;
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
