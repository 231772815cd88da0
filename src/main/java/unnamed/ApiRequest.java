/*
 * Subclasses give a name, say whether they are a download and implement sendRequest with the
 * helpers below. openConnection applies the server override and timeouts, and sendJson posts a
 * UTF-8 JSON body on it.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

/**
 * Base of the server calls. execute() runs sendRequest off the main thread; downloads wait for
 * one another on a single thread, other requests get a thread each.
 */
public abstract class ApiRequest {
    private static final String SERVER = "https://sdk.adserver.example";
    private static final ExecutorService downloads = Executors.newSingleThreadExecutor();

    protected abstract String getName();

    protected abstract boolean requiresDownload();

    protected abstract void sendRequest() throws IOException, JSONException, ApiException;

    public final void execute() {
        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    sendRequest();
                } catch (Throwable t) {
                    Logger.logError();
                }
            }
        };
        if (requiresDownload()) {
            downloads.execute(runnable);
        } else {
            // The thread takes getName as its name, which identifies the request in thread dumps.
            new Thread(runnable, getName()).start();
        }
    }

    /**
     * The manifest's "unnamed.SERVER_URL", when set, replaces the server part of the URL.
     */
    protected final HttpURLConnection openConnection(URL url, String method) throws IOException {
        String serverUrl = ManifestReader.getServerUrl(AdManager.getContext());
        // Only URLs that begin with the built-in server prefix are rewritten, and the path after
        // the prefix is kept: prefix + "/config" becomes serverUrl + "/config".
        if (serverUrl != null && url.toString().startsWith(SERVER)) {
            url = new URL(serverUrl + url.toString().substring(SERVER.length()));
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Connect and read each have 10 seconds; exceeding either raises SocketTimeoutException,
        // an IOException.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setRequestMethod(method);
        return connection;
    }

    protected final HttpURLConnection sendJson(URL url, String body) throws IOException {
        HttpURLConnection connection = openConnection(url, "POST");
        writeBody(connection, body);
        return connection;
    }

    protected final void writeBody(HttpURLConnection connection, String body) throws IOException {
        // Output mode and the content type must be set before getOutputStream opens the request,
        // because headers cannot change after that.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        OutputStream stream = connection.getOutputStream();
        stream.write(body.getBytes("UTF-8"));
        // Closing ends the body only; the caller reads the response from the returned connection.
        stream.close();
    }
}
