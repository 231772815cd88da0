/*
 * Converts AdsConfig to JSON and back, using the same keys in both directions, so a config written
 * by toJson reads back through fromJson. Keys such as idAd, idCreative and availablesAds differ
 * from the field names and must stay as they are for stored data to load. Each direction returns
 * null on JSONException rather than a partial result. adsOrderList is written only when non-null
 * and read only when present, which keeps null distinct from empty.
 */
package unnamed;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdsConfigJson
{
    public static JSONObject toJson(AdsConfig config) {
        // Stays null if the JSONException branch runs, so callers get null, never a half-built
        // object.
        JSONObject obj = null;
        try {
            obj = new JSONObject();

            // metadata
            obj.put("updateTimestamp", config.updateTimestamp);
            obj.put("updateFrequency", config.updateFrequency);
            obj.put("cacheExpiration", config.cacheExpiration);
            obj.put("nbAdsToCache", config.nbAdsToCache);
            // JSONObject rejects NaN and infinite doubles with JSONException, which makes the
            // whole result null.
            obj.put("minDiagForTablet", config.minDiagForTablet);
            obj.put("publisherId", config.publisherId);
            // put with a null String removes the key, so fromJson's getString on this key would
            // later fail and the whole config would read back as null.
            obj.put("downloadAdBaseUrl", config.downloadAdBaseUrl);
            obj.put("byAdBuddizLinkUrl", config.byAdBuddizLinkUrl);

            // inactive placements
            JSONArray inactivePlacementIds = new JSONArray();
            for (String placement : config.inactivePlacementIds) {
                inactivePlacementIds.put(placement);
            }
            obj.put("inactivePlacementIds", inactivePlacementIds);

            // available ads
            JSONArray availablesAds = new JSONArray();
            for (AvailableAd ad : config.availableAds) {
                JSONObject jsonAd = new JSONObject();
                jsonAd.put("idAd", ad.adId);
                jsonAd.put("idCreative", ad.creativeId);
                jsonAd.put("hasTabletAssets", ad.hasTabletAssets);
                jsonAd.put("appPackage", ad.appPackage);
                jsonAd.put("linkUrl", ad.linkUrl);
                // Stored by enum name so that DisplayType.valueOf in fromJson can restore it.
                jsonAd.put("supportedOrientation", ad.orientation.name());
                availablesAds.put(jsonAd);
            }
            obj.put("availablesAds", availablesAds);

            // limits
            obj.put("nbMaxDisplayTotal", config.nbMaxDisplayTotal);
            obj.put("nbMaxDisplayTotalToday", config.nbMaxDisplayTotalToday);
            obj.put("nbMaxDisplayPerAdPerDay", config.nbMaxDisplayPerAdPerDay);
            obj.put("nbMaxDisplayListTotal", config.nbMaxDisplayListTotal);
            obj.put("nbMaxDisplayListPerDay", config.nbMaxDisplayListPerDay);

            // Omitting the key, rather than writing an empty array, is what lets fromJson restore
            // null.
            if (config.adsOrderList != null) {
                JSONArray adsOrderList = new JSONArray();
                for (Long adId : config.adsOrderList) {
                    adsOrderList.put(adId);
                }
                obj.put("adsOrderList", adsOrderList);
            }
        }
        catch (JSONException ignored)
        {
            obj = null;
        }
        return obj;
    }

    public static AdsConfig fromJson(JSONObject obj) {
        AdsConfig config = null;
        try {
            config = new AdsConfig();

            // metadata
            config.updateTimestamp = obj.getLong("updateTimestamp");
            config.updateFrequency = obj.getLong("updateFrequency");
            config.cacheExpiration = obj.getLong("cacheExpiration");
            config.nbAdsToCache = obj.getInt("nbAdsToCache");
            config.minDiagForTablet = obj.getDouble("minDiagForTablet");
            config.publisherId = obj.getLong("publisherId");
            config.downloadAdBaseUrl = obj.getString("downloadAdBaseUrl");
            config.byAdBuddizLinkUrl = obj.getString("byAdBuddizLinkUrl");

            // inactive placements
            JSONArray inactivePlacementIds = obj.getJSONArray("inactivePlacementIds");
            for (int i = 0; i < inactivePlacementIds.length(); i++) {
                config.inactivePlacementIds.add(inactivePlacementIds.getString(i));
            }

            // available ads
            JSONArray availablesAds = obj.getJSONArray("availablesAds");
            for (int i = 0; i < availablesAds.length(); i++) {
                AvailableAd ad = new AvailableAd();
                JSONObject jsonAd = availablesAds.getJSONObject(i);
                ad.adId = jsonAd.getLong("idAd");
                ad.creativeId = jsonAd.getLong("idCreative");
                ad.hasTabletAssets = jsonAd.getBoolean("hasTabletAssets");
                ad.appPackage = jsonAd.getString("appPackage");
                ad.linkUrl = jsonAd.getString("linkUrl");
                // valueOf accepts only PORT, LAND or BOTH exactly. Any other text throws
                // IllegalArgumentException, which the JSONException catch does not handle.
                ad.orientation = DisplayType.valueOf(jsonAd.getString("supportedOrientation"));

                config.availableAds.add(ad);
            }

            // limits
            config.nbMaxDisplayTotal = obj.getInt("nbMaxDisplayTotal");
            config.nbMaxDisplayTotalToday = obj.getInt("nbMaxDisplayTotalToday");
            config.nbMaxDisplayPerAdPerDay = obj.getInt("nbMaxDisplayPerAdPerDay");
            config.nbMaxDisplayListTotal = obj.getInt("nbMaxDisplayListTotal");
            config.nbMaxDisplayListPerDay = obj.getInt("nbMaxDisplayListPerDay");

            // Only a present key creates the list. A present but empty array yields an empty list,
            // not null.
            if (obj.has("adsOrderList")) {
                JSONArray jsonAdsOrderList = obj.getJSONArray("adsOrderList");
                config.adsOrderList = new ArrayList<Long>();

                for (int i = 0; i < jsonAdsOrderList.length(); i++) {
                    long adId = jsonAdsOrderList.getLong(i);
                    config.adsOrderList.add(adId);
                }
            }

        }
        catch (JSONException e)
        {
            config = null;
        }
        return config;
    }
}
