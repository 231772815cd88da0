/*
 * Records an impression locally, sends an AdImpressionTask for the ad and place, then asks
 * ConfigManager to refresh if expired. Any Throwable is caught and logged instead of reaching the
 * executing thread.
 */
package unnamed;

final class SendImpressionRunnable implements Runnable {
    final AdManager adManager;
    final AvailableAd ad;
    final String placeId;

    SendImpressionRunnable(AdManager adManager, AvailableAd ad, String placeId) {
        this.adManager = adManager;
        this.ad = ad;
        this.placeId = placeId;
    }

    @Override
    public final void run() {
        try {
            StatsStore.recordImpression(this.ad);
            AdImpressionTask task = new AdImpressionTask();
            task.ad = this.ad;
            task.placeId = this.placeId;
            // If execute throws, the config refresh below is skipped and only the log entry
            // remains.
            task.execute();
            ConfigManager.getInstance().refreshIfExpired();
        } catch (Throwable t) {
            Logger.logError();
        }
    }
}
