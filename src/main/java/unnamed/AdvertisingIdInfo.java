package unnamed;

/**
 * Pairs an advertising id with its limit-ad-tracking flag; only the id is readable outside this
 * class.
 */
public final class AdvertisingIdInfo
{
    private final boolean limitAdTracking;
    final String advertisingId;

    AdvertisingIdInfo(String advertisingId, boolean limitAdTracking)
    {
        this.advertisingId = advertisingId;
        this.limitAdTracking = limitAdTracking;
    }
}
