/*
 * Reports an ad click to the server. sendRequest builds a JSON body from the place id, the ad's
 * id, its total count from StatsStore, and device, locale, network and SDK details. It sends the
 * body with the inherited sendJson to a URL ending in the publisher id, and raises ApiException
 * only for a 5xx status. Both ad and placeId must be set before the request runs, because a null
 * ad fails when the payload is built.
 */
package unnamed;

import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdClickTask extends ApiRequest {
    public AvailableAd ad;
    public String placeId;

    @Override
    protected final String getName() {
        return "AdClick";
    }

    @Override
    protected final boolean requiresDownload() {
        return false;
    }

    @Override
    protected final void sendRequest() throws IOException, JSONException, ApiException {
        HttpURLConnection connection = null;
        try {
            // The publisher id is read from the config singleton when the request is sent, not
            // when the task is created.
            long publisherId = ConfigManager.getInstance().getConfig().publisherId;
            URL url = new URL("https://sdk.adserver.example/sdk/v1/adClick/" + publisherId);
            Context context = AdManager.getActivity();
            JSONObject payload = new JSONObject();
            payload.put("p", this.placeId);
            payload.put("i", this.ad.adId);
            payload.put("vc", StatsStore.getTotalCountForAd(this.ad));
            payload.put("pa", context.getPackageName());
            payload.put("a", DeviceInfo.getAdvertisingId(context));
            payload.put("ai", StatsStore.getStoredAdId(context));
            payload.put("w", DeviceInfo.getWidth(context));
            payload.put("uw", ConnectivityUtils.isWifiConnected(context));
            payload.put("im", DeviceInfo.getImei(context));
            payload.put("c", CountryUtils.getCountryCode(context));
            payload.put("l", LocaleInfo.getLocale(context));
            payload.put("v", AndroidVersion.getSdkLevel());
            payload.put("s", DisplayUtils.getScreenDiagonal(context));
            payload.put("ma", Build.MANUFACTURER);
            payload.put("mo", Build.MODEL);
            payload.put("cp", Build.CPU_ABI);
            payload.put("sv", AdManager.getSdkVersion());
            payload.put("st", AdManager.getSdkType());
            // The response body is never read; only the status code decides the outcome.
            connection = sendJson(url, payload.toString());
            int statusCode = connection.getResponseCode();
            // Only codes of 500 and above fail, so for example a 404 returns normally, as if the
            // click had been accepted.
            if (statusCode >= 500) {
                throw new ApiException("Server Error : " + statusCode);
            }
        } finally {
            // connection is still null if sendJson threw, so the finally block disconnects only a
            // connection that was actually obtained, on success and on every exception alike.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
