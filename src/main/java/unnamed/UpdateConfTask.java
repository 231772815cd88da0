/*
 * Fetches publisher configuration from the server. sendRequest builds a JSON body with the
 * test-mode flag, package, publisher key, and device, locale and SDK details, then sends it with
 * PUT to the updateConf endpoint. Every received status code is passed to the callback. On 200,
 * the body is read, decompressed if gzip-encoded, and handed to onConfigReceived when it is
 * non-empty. Unknown host, refused connection and timeout errors report -1 to the callback and are
 * then rethrown. A 5xx status throws ApiException after the callback has already seen the code.
 * callback must be set before the request runs.
 */
package unnamed;

import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateConfTask extends ApiRequest {
    public UpdateConfCallback callback;

    @Override
    protected final String getName() {
        return "UpdateConf";
    }

    @Override
    protected final boolean requiresDownload() {
        return false;
    }

    @Override
    protected final void sendRequest() throws IOException, JSONException, ApiException {
        HttpURLConnection connection = null;
        try {
            URL url = new URL("https://sdk.adserver.example/sdk/v1/updateConf");
            // The body is built before the connection is opened, so the wait of up to one second
            // in buildConfigJson does not hold a connection open.
            String body = buildConfigJson();
            HttpURLConnection openedConnection = openConnection(url, "PUT");
            connection = openedConnection;
            writeBody(openedConnection, body);
            int statusCode = connection.getResponseCode();
            // Reported before branching, so the callback sees 200, 4xx and 5xx codes alike.
            this.callback.onResponseCode(statusCode);
            if (statusCode == HttpURLConnection.HTTP_OK) {
                InputStream stream = connection.getInputStream();
                String encoding = connection.getContentEncoding();
                // Only an exact "gzip" Content-Encoding triggers decompression, and any other
                // value is read as-is.
                if ("gzip".equals(encoding)) {
                    stream = new GZIPInputStream(stream);
                }
                String receivedConf = StreamUtil.readStreamToString(stream);
                // A null or empty body is skipped, so onConfigReceived is never passed an empty
                // string.
                if (!(receivedConf == null || receivedConf.length() <= 0)) {
                    this.callback.onConfigReceived(receivedConf);
                }
            } else if (statusCode >= 500) {
                throw new ApiException("Server Error : " + statusCode);
            }
        } catch (UnknownHostException e) {
            this.callback.onResponseCode(-1);
            throw e;
        } catch (ConnectException e) {
            this.callback.onResponseCode(-1);
            throw e;
        } catch (SocketTimeoutException e) {
            this.callback.onResponseCode(-1);
            throw e;
        } finally {
            // Null if openConnection threw, so nothing is disconnected then.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Collects the request fields from the activity returned by AdManager.getActivity and returns
     * them as a JSON string. It may block the calling thread for up to about one second while it
     * waits for StatsStore to record a start.
     */
    private static String buildConfigJson() throws JSONException {
        Context context = AdManager.getActivity();
        JSONObject payload = new JSONObject();
        payload.put("tm", TestModeChecker.isTestMode(context));
        // Wait up to one second for the start to be recorded.
        int counter = 0;
        // Polls every 10 ms. After 100 polls the counter reaches 1000 and the body is built
        // anyway; an interrupt ends the wait and stays set.
        while (!StatsStore.hasRecordedStart(context) && counter < 1000) {
            try {
                Thread.sleep(10);
                counter += 10;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        payload.put("p", context.getPackageName());
        // "pk" is sent only in this request, and the click and impression payloads carry no
        // publisher key.
        payload.put("pk", PublisherKeyHolder.getPublisherKey(context));
        payload.put("a", DeviceInfo.getAdvertisingId(context));
        payload.put("ai", StatsStore.getStoredAdId(context));
        payload.put("w", DeviceInfo.getWidth(context));
        payload.put("uw", ConnectivityUtils.isWifiConnected(context));
        // The IMEI goes under "i" here, while the click and impression payloads use "im" for it
        // and keep "i" for the ad id.
        payload.put("i", DeviceInfo.getImei(context));
        payload.put("c", CountryUtils.getCountryCode(context));
        payload.put("l", LocaleInfo.getLocale(context));
        payload.put("v", AndroidVersion.getSdkLevel());
        payload.put("s", DisplayUtils.getScreenDiagonal(context));
        payload.put("ma", Build.MANUFACTURER);
        payload.put("mo", Build.MODEL);
        payload.put("cp", Build.CPU_ABI);
        payload.put("sv", AdManager.getSdkVersion());
        payload.put("st", AdManager.getSdkType());
        return payload.toString();
    }
}
