/*
 * Runs on the downloader's thread: it downloads the ad link and, unless the download was cancelled
 * or returned null, hands the resulting URL to OpenUrlTask on the UI thread.
 */
package unnamed;

final class AdFetchTask implements Runnable
{
    final AdDownloader downloader;
    final String url;
    final AdDialog dialog;

    AdFetchTask(AdDownloader downloader, String url, AdDialog dialog) {
        this.downloader = downloader;
        this.url = url;
        this.dialog = dialog;
    }

    public final void run() {
        try {
            String appUrl = downloader.download(url);
            // Cancellation is checked after download returns, so a cancel that arrives during the
            // download still stops the URL from opening.
            if (!downloader.cancelled && appUrl != null)
                dialog.activity.runOnUiThread(new OpenUrlTask(dialog, appUrl));
        }
        catch (Throwable t)
        {
            Logger.logError();
        }
    }
}
