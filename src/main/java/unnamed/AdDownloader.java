package unnamed;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Resolves an ad's click link by following its redirects one by one. A market:// link ends the
 * chain, as does any answer that is not a redirect.
 */
public final class AdDownloader {
    Thread thread;
    volatile boolean cancelled;
    private volatile HttpURLConnection connection;

    public String download(String url) throws IOException {
        while (!cancelled && !url.startsWith("market://")) {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(false);
            int statusCode = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            if (statusCode / 100 != 3 || location == null) {
                break;
            }
            url = location;
        }
        return url;
    }

    public void cancel() {
        cancelled = true;
        thread.interrupt();
        if (connection != null) {
            connection.disconnect();
        }
    }
}
