/*
 * Looks up the advertising id and stores it through StatsStore, swallowing any failure in either
 * step.
 */
package unnamed;

import android.content.Context;

public final class AdvertisingIdLoader implements Runnable
{
    final Context context;

    public AdvertisingIdLoader(Context context)
    {
        this.context = context;
    }

    public final void run()
    {
        String advertisingId = null;
        try
        {
            advertisingId = AdvertisingIdProvider.getAdvertisingIdInfo(context).advertisingId;
        }
        catch (Throwable t)
        {
        }
        // A separate try means the store still runs when the lookup failed, in which case null is
        // stored.
        try
        {
            StatsStore.setAdId(advertisingId);
        }
        catch (Throwable t)
        {
        }
    }
}
