/*
 * AdClickListener posts this to run five seconds after a click and hide the dialog's action
 * button; any failure is ignored.
 */
package unnamed;

import android.view.View;

final class HideButtonTask implements Runnable
{
    final AdClickListener listener;

    HideButtonTask(AdClickListener listener)
    {
        this.listener = listener;
    }

    public final void run() {
        try {
            // INVISIBLE keeps the button's space in the layout.
            listener.dialog.actionButton.setVisibility(View.INVISIBLE);
        }
        catch (Throwable t)
        {
        }
    }
}
