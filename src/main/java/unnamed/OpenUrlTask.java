/*
 * Runs on the UI thread after a successful fetch: it reports the click through AdClickTask, closes
 * the dialog and opens the fetched URL. If no activity handles a market URL, it retries once,
 * turning details and search links into their web store form. Other market URLs are retried
 * unchanged, and other failures are logged.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

final class OpenUrlTask implements Runnable
{
    final AdDialog dialog;
    final String url;

    OpenUrlTask(AdDialog dialog, String url)
    {
        this.dialog = dialog;
        this.url = url;
    }

    public final void run() {
        try {
            AdClickTask clickTask = new AdClickTask();
            clickTask.ad = dialog.ad;
            clickTask.placeId = dialog.placementId;

            // The click is reported before the view intent starts, so it counts even when opening
            // fails.
            clickTask.execute();

            AdManager.notifyAdClosed();
            dialog.dismiss();
            dialog.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException anfe) {
            // A URL that is not a market URL and has no handler is dropped without a retry.
            if (url.startsWith("market")) {
                String newUrl = url;
                // Only the scheme prefix is swapped; the query string after the question mark is
                // kept as it is.
                if (newUrl.startsWith("market://details?"))
                    newUrl = newUrl.replace("market://details?", "https://play.google.com/store/apps/details?");
                else if (newUrl.startsWith("market://search?"))
                    newUrl = newUrl.replace("market://search?", "https://play.google.com/store/search?");
                try {
                    dialog.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(newUrl)));
                }
                catch (ActivityNotFoundException e) {}
            }
        }
        catch (Throwable t)
        {
            Logger.logError();
        }
    }
}
