/*
 * Singleton that keeps the ad configuration in static fields, loads it lazily through
 * AdsConfig.load and refreshes it with an UpdateConfTask that reports back through onResponseCode
 * and onConfigReceived. A received JSON response is copied into the config, saved to "ABZ-cfg.abz"
 * as Base64 of the config's JSON, and then the ad file cache is pruned and prepared. getStatus
 * combines manifest permission, publisher key, the last HTTP status and the config's age into an
 * error code, or null when ready. Every instance method is synchronized on the one instance.
 */
package unnamed;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConfigManager implements UpdateConfCallback
{
    private static ConfigManager instance;
    private static AdsConfig config;
    /**
     * Null until the task reports a code; -1 is read by getStatus as no network and 403 as an
     * invalid publisher key.
     */
    private static Integer statusCode;
    
    private ConfigManager() {
    }
    
    public static synchronized ConfigManager getInstance() {
        if (ConfigManager.instance == null) {
            ConfigManager.instance = new ConfigManager();
        }
        return ConfigManager.instance;
    }
    
    /**
     * Copies server JSON into the existing config object field by field. A missing key throws
     * JSONException partway, with earlier fields already replaced; updateTimestamp is set only
     * once every field is read, so such a config still counts as stale.
     */
    private synchronized void updateConfig(final String received) throws JSONException {
        // getConfig first tries the saved copy, so a blank AdsConfig is created only when nothing
        // was saved.
        if (getConfig() == null) {
            ConfigManager.config = new AdsConfig();
        }
        final long currentTimeMillis = System.currentTimeMillis();
        final JSONObject jsonObject = new JSONObject(received);
        // The server sends seconds and they are stored as milliseconds: "uf" of 3600 becomes
        // 3,600,000.
        ConfigManager.config.updateFrequency = 1000L * jsonObject.getLong("uf");
        ConfigManager.config.cacheExpiration = 1000L * jsonObject.getLong("ce");
        ConfigManager.config.nbAdsToCache = jsonObject.getInt("a2c");
        ConfigManager.config.minDiagForTablet = jsonObject.getDouble("mdft");
        ConfigManager.config.publisherId = jsonObject.getLong("pi");
        ConfigManager.config.downloadAdBaseUrl = jsonObject.getString("bu");
        ConfigManager.config.byAdBuddizLinkUrl = jsonObject.getString("ba");
        // Both lists are cleared before refilling, so entries absent from the new response are
        // dropped.
        ConfigManager.config.inactivePlacementIds.clear();
        final JSONArray inactiveIds = jsonObject.getJSONArray("ip");
        for (int i = 0; i < inactiveIds.length(); ++i) {
            final String placementId = inactiveIds.getString(i);
            ConfigManager.config.inactivePlacementIds.add(placementId);
        }
        ConfigManager.config.availableAds.clear();
        final JSONArray ads = jsonObject.getJSONArray("a");
        for (int j = 0; j < ads.length(); ++j) {
            final JSONObject jsonAd = ads.getJSONObject(j);
            final AvailableAd availableAd = new AvailableAd();
            availableAd.adId = jsonAd.getLong("i");
            availableAd.creativeId = jsonAd.getLong("c");
            availableAd.hasTabletAssets = jsonAd.getBoolean("t");
            availableAd.appPackage = jsonAd.getString("p");
            availableAd.linkUrl = jsonAd.getString("l");
            availableAd.orientation = DisplayType.valueOf(jsonAd.getString("o"));
            // Ads whose package is already installed on the device are left out, which also
            // removes them from the order list below.
            if (!PackageUtils.isPackageInstalled(AdManager.getContext(), availableAd.appPackage)) {
                ConfigManager.config.availableAds.add(availableAd);
            }
        }
        ConfigManager.config.nbMaxDisplayTotal = jsonObject.getInt("mdt");
        ConfigManager.config.nbMaxDisplayTotalToday = jsonObject.getInt("mdtt");
        ConfigManager.config.nbMaxDisplayPerAdPerDay = jsonObject.getInt("mdpapd");
        ConfigManager.config.nbMaxDisplayListTotal = jsonObject.getInt("mdlt");
        ConfigManager.config.nbMaxDisplayListPerDay = jsonObject.getInt("mdlpd");
        // isNull is true both for a JSON null and a missing key; either one clears the order list.
        if (!jsonObject.isNull("aol")) {
            final JSONArray order = jsonObject.getJSONArray("aol");
            final List<Long> adsOrder = new ArrayList<Long>();
            // Only ids of ads kept above survive, in the server's order.
            for (int k = 0; k < order.length(); ++k) {
                final long adId = order.getLong(k);
                if (ConfigManager.config.hasAvailableAd(adId)) {
                    adsOrder.add(adId);
                }
            }
            // A changed order resets the rotation counters in StatsStore so the position restarts
            // from zero.
            if (!ConfigManager.config.matchesAdsOrder(adsOrder)) {
                StatsStore.resetCounters();
            }
            ConfigManager.config.adsOrderList = adsOrder;
        }
        else {
            ConfigManager.config.adsOrderList = null;
        }
        // The timestamp was taken before parsing, and it is written only after every field has
        // been read.
        ConfigManager.config.updateTimestamp = currentTimeMillis;
        final String encoded = Base64Util.encodeString(AdsConfigJson.toJson(ConfigManager.config).toString());
        final Context context = AdManager.getContext();
        try (final OutputStream output = context.openFileOutput("ABZ-cfg.abz", Context.MODE_PRIVATE)) {
            output.flush();
            output.write(encoded.getBytes());
        }
        catch (IOException ex) {
            Logger.logError();
        }
    }
    
    private synchronized boolean isConfigExpired() {
        // Stale when there is no config, when it is older than updateFrequency, or when its
        // timestamp lies in the future; with timestamp 1000, frequency 60000 and now 62000, 61000
        // > 60000 so it is expired.
        return getConfig() == null || new Date().getTime() - getConfig().updateTimestamp > getConfig().updateFrequency || getConfig().updateTimestamp > System.currentTimeMillis();
    }
    
    private synchronized void fetchConfig() {
        final UpdateConfTask updateConfTask = new UpdateConfTask();
        updateConfTask.callback = this;
        // The result comes back later through the two callback methods below, with this object as
        // the callback.
        updateConfTask.execute();
    }
    
    @Override
    public final synchronized void onResponseCode(final int code) {
        ConfigManager.statusCode = code;
    }
    
    @Override
    public final synchronized void onConfigReceived(final String received) throws JSONException {
        // If parsing throws, the cache steps are skipped and the exception propagates to the task.
        updateConfig(received);
        AdFileCache.removeExpired();
        AdFileCache.prepare();
    }
    
    public final synchronized AdsConfig getConfig() {
        if (ConfigManager.config == null) {
            ConfigManager.config = AdsConfig.load();
        }
        return ConfigManager.config;
    }
    
    public final synchronized boolean isIpListed(final String placeId) {
        return getConfig().inactivePlacementIds.contains(placeId);
    }
    
    /**
     * Checks run in order and the first match wins; null means ads can be served.
     */
    public final synchronized AdErrorCode getStatus() {
        AdErrorCode adErrorCode = null;
        if (!ManifestReader.hasPermission(AdManager.getContext(), "INTERNET")) {
            adErrorCode = AdErrorCode.MISSING_INTERNET_PERMISSION_IN_MANIFEST;
        }
        else if (PublisherKeyHolder.getPublisherKey(AdManager.getContext()) == null) {
            adErrorCode = AdErrorCode.MISSING_PUBLISHER_KEY;
        }
        else if (ConfigManager.statusCode != null && ConfigManager.statusCode == -1) {
            adErrorCode = AdErrorCode.NO_NETWORK_AVAILABLE;
        }
        else if (ConfigManager.statusCode != null && ConfigManager.statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
            adErrorCode = AdErrorCode.INVALID_PUBLISHER_KEY;
        }
        else {
            final AdsConfig config = getConfig();
            if (config == null) {
                adErrorCode = AdErrorCode.CONFIG_NOT_READY;
            }
            else {
                // Uses cacheExpiration rather than updateFrequency, so a config due for refresh
                // stays usable until then: timestamp 0 with cacheExpiration 86,400,000 is accepted
                // up to that millisecond.
                if (!(config.updateTimestamp + config.cacheExpiration >= System.currentTimeMillis() && config.updateTimestamp <= System.currentTimeMillis())) {
                    adErrorCode = AdErrorCode.CONFIG_EXPIRED;
                }
            }
        }
        return adErrorCode;
    }
    
    /**
     * When fresh, the cache is prepared at once; otherwise preparation runs from onConfigReceived
     * after the new config arrives.
     */
    public final synchronized void refreshIfExpired() {
        if (isConfigExpired()) {
            fetchConfig();
        }
        else {
            AdFileCache.prepare();
        }
    }
    
    public final synchronized void forceFetchConfig() {
        fetchConfig();
    }
}
