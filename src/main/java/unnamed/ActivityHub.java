package unnamed;

import android.app.Activity;
import android.content.Context;

/**
 * The app hands its current activity to the library only here: call activityStart(activity) from
 * onStart and activityStop() from onStop.
 */
public final class ActivityHub {
    private static ActivityHub instance;
    private int started;

    private ActivityHub() {
    }

    public static synchronized ActivityHub getInstance(Context context) {
        AdManager.context = context.getApplicationContext();
        if (instance == null) {
            instance = new ActivityHub();
        }
        return instance;
    }

    /**
     * The started activity becomes the library's current one. A changed publisher key or test
     * mode resets the stats and fetches the config at once; otherwise the config is refreshed when
     * it has expired. The advertising id is read when the recorded start has expired.
     */
    public synchronized void activityStart(Activity activity) {
        started++;
        AdManager.activity = activity;
        boolean changed = StatsStore.updatePublisherKey() | StatsStore.updateTrackingFlag();
        if (changed) {
            StatsStore.resetStats();
        }
        if (StatsStore.isStatsExpired(activity)) {
            new Thread(new AdvertisingIdLoader(activity.getApplicationContext())).start();
        }
        if (changed) {
            ConfigManager.getInstance().forceFetchConfig();
        } else {
            ConfigManager.getInstance().refreshIfExpired();
        }
    }

    /**
     * The next activity starts before the previous one stops, so the activity is let go only when
     * no started activity is left.
     */
    public synchronized void activityStop() {
        started--;
        if (started == 0) {
            AdManager.activity = null;
        }
    }
}
