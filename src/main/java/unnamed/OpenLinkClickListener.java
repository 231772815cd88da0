/*
 * Opens the link URL from the current config in a viewing activity; any Throwable is logged and
 * swallowed.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

public final class OpenLinkClickListener implements View.OnClickListener
{
    final AdDialog dialog;

    public OpenLinkClickListener(AdDialog dialog)
    {
        this.dialog = dialog;
    }

    public final void onClick(View view) {
        try {
            // Open the configured link URL
            String url = ConfigManager.getInstance().getConfig().byAdBuddizLinkUrl;

            // Start web browser
            dialog.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Throwable t) {
            Logger.logError();
        }
    }
}
