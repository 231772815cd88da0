/*
 * Holds the ad configuration: timings, display limits, inactive placements, available ads and an
 * optional ad order. load reads the stored text, Base64-decodes it and parses it through
 * AdsConfigJson. It returns null when nothing is stored or the JSON is invalid. The helpers check
 * ad ids and the ad order against the loaded lists.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdsConfig {
    public long updateTimestamp;
    public long updateFrequency;
    public long cacheExpiration;
    public int nbAdsToCache;
    public double minDiagForTablet;
    public long publisherId;
    public String downloadAdBaseUrl;
    public String byAdBuddizLinkUrl;

    // inactive placements
    public List<String> inactivePlacementIds = new ArrayList<String>();

    // limits
    public int nbMaxDisplayTotal;
    public int nbMaxDisplayTotalToday;
    public int nbMaxDisplayPerAdPerDay;
    public int nbMaxDisplayListTotal;
    public int nbMaxDisplayListPerDay;

    // available ads
    public List<AvailableAd> availableAds = new ArrayList<AvailableAd>();

    /**
     * Null means the JSON had no adsOrderList key, which is different from an empty list.
     */
    public List<Long> adsOrderList = null;

    public static AdsConfig load() {
        try {
            String filename = AdImageStore.loadConfigText(AdManager.getContext());
            if (filename != null) {
                // fromJson also returns null when a required key is missing, so load then returns
                // null as well.
                return AdsConfigJson.fromJson(new JSONObject(Base64Util.decodeString(filename)));
            }
        } catch (JSONException ignored) {
        }
        return null;
    }

    public boolean hasAvailableAd(Long adId) {
        boolean found = false;
        for (AvailableAd ad : availableAds) {
            // Compares by unboxed value, so a null adId throws NullPointerException. An empty
            // availableAds list gives false.
            if (ad.adId == adId.longValue()) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * True only when the first getCurrentCount() entries of list equal adsOrderList by value; a
     * null order list, or either list shorter than the count, always fails. E.g. count 2 with order
     * [5, 7] matches [5, 7, 9] but not [5].
     */
    public boolean matchesAdsOrder(List<Long> list) {
        if (adsOrderList == null) {
            return false;
        }
        // With a count of 0 the loop never runs, so any list matches as long as adsOrderList is
        // non-null.
        int count = StatsStore.getCurrentCount();
        if (list.size() < count || adsOrderList.size() < count) {
            return false;
        }
        for (int i = 0; i < count; i++) {
            if (list.get(i).longValue() != adsOrderList.get(i).longValue()) {
                return false;
            }
        }
        return true;
    }

    public boolean hasAdsOrderList() {
        return adsOrderList != null;
    }
}
