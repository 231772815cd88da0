/*
 * Closes the ad dialog on click unless an ad click happened within the last 5 seconds. It also
 * cancels any running download, so AdFetchTask will not open its result.
 */
package unnamed;

import android.view.View;
import android.widget.Button;

public final class ReloadClickListener implements View.OnClickListener
{
    final AdDialog dialog;
    final Button button;

    public ReloadClickListener(AdDialog dialog, Button button)
    {
        this.dialog = dialog;
        this.button = button;
    }

    public final void onClick(View view)
    {
        try
        {
            // For example, an ad click at time t followed by a reload at t+3000 does nothing,
            // while a reload at t+6000 closes the dialog.
            if (dialog.lastClickTime == null || System.currentTimeMillis() - dialog.lastClickTime > 5000L)
            {
                // Disabling the button first makes further taps do nothing while the dialog
                // closes.
                button.setEnabled(false);
                dialog.dismiss();
                if (dialog.downloader != null)
                    dialog.downloader.cancel();
            }
        }
        catch (Throwable t)
        {
            Logger.logError();
        }
    }
}
