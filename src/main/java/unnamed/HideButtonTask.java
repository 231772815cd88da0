package unnamed;

final class HideButtonTask implements Runnable
{
    final AdClickListener listener;

    HideButtonTask(AdClickListener listener)
    {
        this.listener = listener;
    }

    public final void run() {
        try {
            // 4 is View.INVISIBLE, which keeps the button's space in the layout.
            listener.dialog.actionButton.setVisibility(4);
        }
        catch (Throwable t)
        {
        }
    }
}
