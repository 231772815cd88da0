package unnamed;

/**
 * Immutable pair of the advertising id and the limit-tracking flag.
 */
public final class AdvertisingIdInfo
{
    private final boolean limitAdTracking;
    final String advertisingId;

    AdvertisingIdInfo(String aid, boolean flag)
    {
        advertisingId = aid;
        limitAdTracking = flag;
    }
}
