/*
 * Runnable that DownloadAdTask posts to the UI thread, holding the finished task and the display
 * listener it captured.
 */
package unnamed;

final class DownloadCompleteRunnable implements Runnable {
    final DownloadAdTask task;
    final AdDisplayListener listener;

    DownloadCompleteRunnable(DownloadAdTask task, AdDisplayListener listener) {
        this.task = task;
        this.listener = listener;
    }

    @Override
    public final void run() {
        // The listener is not notified.
    }
}
