/*
 * Runnable that stores an AdManager, an activity and a place id, and when run calls showAd with
 * them, so the call can be handed to whatever executes the Runnable.
 */
package unnamed;

import android.app.Activity;

final class ActivityLaunchTask implements Runnable {
    final AdManager adManager;
    final Activity activity;
    final String placeId;

    ActivityLaunchTask(AdManager adManager, Activity activity, String placeId) {
        this.adManager = adManager;
        this.activity = activity;
        this.placeId = placeId;
    }

    @Override
    public final void run() {
        this.adManager.showAd(this.activity, this.placeId);
    }
}
