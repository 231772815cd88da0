package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;

public final class ConnectivityUtils {
    /**
     * Returns null, not false, when ACCESS_NETWORK_STATE is not declared or no ConnectivityManager
     * is available. Callers must handle three states.
     */
    public static Boolean isWifiConnected(Context context) {
        boolean result = ManifestReader.hasPermission(AdManager.getContext(), "ACCESS_NETWORK_STATE");
        if (!result) {
            return null;
        }
        ConnectivityManager connectivityManager =
            (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return  (connectivityManager != null) ?
            Boolean.valueOf(connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected())
            : null;
    }
}
