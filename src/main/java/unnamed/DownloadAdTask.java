/*
 * Downloads one ad image for one display format. It fills the config's downloadAdBaseUrl template
 * with the publisher id, creative id, asset type and format name, fetches it with GET, and saves
 * the stream through AdImageStore. For ads whose orientation is BOTH, completion is posted to the
 * UI thread only once the opposite format is also cached. A listener must be registered for
 * anything to be posted. Unlike the other requests here, requiresDownload returns true. ad and
 * format must be set before the task runs.
 */
package unnamed;

import android.app.Activity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DownloadAdTask extends ApiRequest {
    public AvailableAd ad;
    public DisplayType format;

    @Override
    protected final String getName() {
        return "DownloadAd";
    }

    @Override
    protected final boolean requiresDownload() {
        return true;
    }

    @Override
    protected final void sendRequest() throws IOException, ApiException {
        HttpURLConnection connection = null;
        try {
            // The {pi} placeholder is filled with the publisher id and {ai} with the ad's
            // creativeId, before {at} and {o} are filled below.
            String pattern = StringUtils.replaceOrRemove(StringUtils.replaceOrRemove(ConfigManager.getInstance().getConfig().downloadAdBaseUrl, "{pi}", Long.toString(ConfigManager.getInstance().getConfig().publisherId)), "{ai}", Long.toString(ad.creativeId));
            // Tablet assets are used only on a tablet and only when the ad provides them.
            String urlString = StringUtils.replaceOrRemove(DeviceType.TABLET.equals(DisplayUtils.isTablet(AdManager.getActivity()) ? DeviceType.TABLET : DeviceType.PHONE) && ad.hasTabletAssets
                    ? StringUtils.replaceOrRemove(pattern, "{at}", DeviceType.TABLET.code)
                    : StringUtils.replaceOrRemove(pattern, "{at}", DeviceType.PHONE.code), "{o}", format.name());
            // The final placeholder {o} takes format.name(), so each format is fetched from its
            // own URL.
            connection = openConnection(new URL(urlString), "GET");
            int statusCode = connection.getResponseCode();
            if (statusCode == HttpURLConnection.HTTP_OK) {
                Activity activity = AdManager.getActivity();
                InputStream inputStream = connection.getInputStream();
                // A false result from saveAdImage becomes an "Invalid Bitmap" ApiException, and
                // the listener is not reached.
                if (!AdImageStore.saveAdImage(activity, inputStream, this.ad, this.format)) {
                    throw new ApiException("Invalid Bitmap");
                }
                AdDisplayListener listener = AdManager.getDisplayListener();
                boolean allCached = true;
                // With orientation BOTH, each of the two format downloads checks whether the other
                // is already cached, and only one that finds it cached posts the runnable. Any
                // other orientation counts as complete after this single save.
                boolean bothOrientations = DisplayType.BOTH.equals(this.ad.orientation);
                if (bothOrientations) {
                    allCached = AdFileCache.isCached(AdManager.getActivity(), this.ad, DisplayType.opposite(this.format));
                }
                if (listener != null && allCached) {
                    AdManager.getActivity().runOnUiThread(new DownloadCompleteRunnable(this, listener));
                }
            } else if (statusCode >= 500) {
                throw new ApiException("Server Error : " + statusCode);
            }
        } finally {
            // The finally block disconnects whenever a connection was opened, including after the
            // "Invalid Bitmap" exception.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
