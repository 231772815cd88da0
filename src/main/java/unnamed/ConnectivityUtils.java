package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class ConnectivityUtils {
    /**
     * Returns null, not false, when ACCESS_NETWORK_STATE is not declared or no ConnectivityManager
     * is available. Callers must handle three states. A device without Wi-Fi gives false.
     */
    public static Boolean isWifiConnected(Context context) {
        boolean result = ManifestReader.hasPermission(AdManager.getContext(), "ACCESS_NETWORK_STATE");
        if (!result) {
            return null;
        }
        ConnectivityManager connectivityManager =
            (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return null;
        }
        NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return Boolean.valueOf(wifi != null && wifi.isConnected());
    }
}
