/*
 * One ad entry from the configuration, filled by AdsConfigJson.fromJson and read through
 * AdDialog.ad.
 */
package unnamed;

public final class AvailableAd {
    public long adId;
    public long creativeId;
    public boolean hasTabletAssets;
    public String appPackage;
    public String linkUrl;
    public DisplayType orientation;

    public AvailableAd() {
    }
}
