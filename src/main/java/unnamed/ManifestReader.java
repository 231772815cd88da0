/*
 * Reads the app's own manifest: its requested permissions and the application meta-data keys with
 * the unnamed. prefix.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.Arrays;

public final class ManifestReader {
    /**
     * True when the manifest requests "android.permission." + permission.
     */
    public static boolean hasPermission(Context context, String permission) {
        try {
            // This checks requested permissions, not granted ones, so a permission denied at
            // runtime still gives true.
            String[] requested = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            return requested != null && Arrays.asList(requested).contains("android.permission." + permission);
        } catch (PackageManager.NameNotFoundException e) {
            // Failing to look up the app's own package gives false.
            return false;
        }
    }

    public static String getPublisherKey(Context context) {
        return metaData(context).getString("unnamed.PUBLISHER_KEY");
    }

    public static boolean isTestModeEnabled(Context context) {
        return metaData(context).getBoolean("unnamed.TEST_MODE");
    }

    /**
     * The server the requests go to instead of the built-in one; null keeps the built-in one.
     */
    static String getServerUrl(Context context) {
        return metaData(context).getString("unnamed.SERVER_URL");
    }

    private static Bundle metaData(Context context) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // Missing meta-data and a failed lookup both give Bundle.EMPTY, so the getters return
            // null for the strings and false for the test-mode flag instead of throwing.
            return metaData != null ? metaData : Bundle.EMPTY;
        } catch (PackageManager.NameNotFoundException e) {
            return Bundle.EMPTY;
        }
    }
}
