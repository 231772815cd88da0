/*
 * Keeps display counters in the "ABZ-stats" SharedPreferences, with a static in-memory map in
 * front so each key is read from preferences at most once until it is written or cleared. Counters
 * cover per-ad daily and total displays, a global count and a rotation position through the
 * config's ad order with cycle counts. rollOverDay zeroes the daily counters whenever the stored
 * day differs from DateProvider.now(). The same preferences also hold an id, the time of the last
 * setAdId call, and the last test-mode flag and publisher key so callers can detect changes. Every
 * method except those taking a Context relies on AdManager.getContext().
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class StatsStore
{
    /**
     * Null until first use, when it is loaded from the "today" preference.
     */
    private static Date currentDay;
    /**
     * Values here can be stale only if preferences change outside this class; resetStats clears
     * the map.
     */
    private static Map<String, Integer> cache = new HashMap<String, Integer>();
    
    public static int getTotal() {
        rollOverDay();
        return getStat("toto");
    }
    
    private static int getAdCounter(final AvailableAd availableAd, final String prefix) {
        return getStat(prefix + availableAd.adId);
    }
    
    public static String getStoredAdId(final Context context) {
        return context.getSharedPreferences("ABZ-stats", Context.MODE_PRIVATE).getString("ai", null);
    }
    
    /**
     * Writes the cache and the editor together; commit on every call persists each counter
     * immediately.
     */
    private static void putStat(final SharedPreferences.Editor editor, final String key, final int value) {
        StatsStore.cache.put(key, value);
        editor.putInt(key, value);
        editor.commit();
    }
    
    public static void setAdId(final String adId) {
        final SharedPreferences sharedPreferences = AdManager.getContext().getSharedPreferences("ABZ-stats", Context.MODE_PRIVATE);
        final String storedId = sharedPreferences.getString("ai", null);
        final SharedPreferences.Editor edit = sharedPreferences.edit();
        // The id is written only when it differs from the stored one, null included.
        if ((storedId == null && adId != null) || (storedId != null && !storedId.equals(adId))) {
            edit.putString("ai", adId);
        }
        // Refreshed on every call; hasRecordedStart and isStatsExpired read this time.
        edit.putLong("aif", new Date().getTime());
        edit.commit();
    }
    
    @SuppressLint({ "NewApi" })
    public static void recordImpression(final AvailableAd availableAd) {
        // Rolling over first makes a new day's first impression count from zero.
        rollOverDay();
        final SharedPreferences.Editor edit = AdManager.getContext().getSharedPreferences("ABZ-stats", Context.MODE_PRIVATE).edit();
        putStat(edit, "todi_" + availableAd.adId, getTodayCount(availableAd) + 1);
        putStat(edit, "toti_" + availableAd.adId, getAdCounter(availableAd, "toti_") + 1);
        putStat(edit, "toto", getTotal() + 1);
        final AdsConfig config = ConfigManager.getInstance().getConfig();
        if (config.hasAdsOrderList()) {
            // The position runs through the order list and wraps to 1 once it reaches the list
            // size, adding one to both cycle counts: with three ads, c goes 1, 2, 3, then back to
            // 1.
            if (getStat("c") >= config.adsOrderList.size()) {
                putStat(edit, "c", 1);
                putStat(edit, "crto", getStat("crto") + 1);
                putStat(edit, "cr", getStat("cr") + 1);
            }
            else {
                putStat(edit, "c", getStat("c") + 1);
            }
        }
        edit.commit();
    }
    
    public static int getCurrentCount() {
        return getStat("c");
    }
    
    private static int getStat(final String key) {
        Integer value = StatsStore.cache.get(key);
        if (value == null) {
            // A key never written reads as 0.
            value = AdManager.getContext().getSharedPreferences("ABZ-stats", Context.MODE_PRIVATE).getInt(key, 0);
            StatsStore.cache.put(key, value);
        }
        return value;
    }
    
    public static int getTodayCount(final AvailableAd availableAd) {
        rollOverDay();
        return getAdCounter(availableAd, "todi_");
    }
    
    public static boolean hasRecordedStart(final Context context) {
        // -1 marks a timestamp that was never stored.
        return context.getSharedPreferences("ABZ-stats", Context.MODE_PRIVATE).getLong("aif", -1L) != -1L;
    }
    
    public static int getTotalCountForAd(final AvailableAd availableAd) {
        return getAdCounter(availableAd, "toti_");
    }
    
    public static void resetCounters() {
        final SharedPreferences.Editor edit = AdManager.getContext().getSharedPreferences("ABZ-stats", Context.MODE_PRIVATE).edit();
        putStat(edit, "c", 0);
        putStat(edit, "cr", 0);
        putStat(edit, "crto", 0);
        edit.commit();
    }
    
    public static boolean isStatsExpired(final Context context) {
        final long value = context.getSharedPreferences("ABZ-stats", Context.MODE_PRIVATE).getLong("aif", -1L);
        // Expired when "aif" was never set, is more than 24 hours old, or lies in the future.
        return value == -1L || new Date().getTime() - value > DateUtils.DAY_IN_MILLIS || new Date().getTime() < value;
    }
    
    public static int getCrCount() {
        return getStat("cr");
    }
    
    public static int getCrTotal() {
        return getStat("crto");
    }
    
    /**
     * Returns true only when a stored flag exists and differs from the current one; the first call
     * just stores the flag and returns false.
     */
    public static boolean updateTrackingFlag() {
        final boolean testMode = TestModeChecker.isTestMode(AdManager.getContext());
        final SharedPreferences sharedPreferences = AdManager.getContext().getSharedPreferences("ABZ-stats", Context.MODE_PRIVATE);
        if (sharedPreferences.contains("tm")) {
            if (sharedPreferences.getBoolean("tm", false) != testMode) {
                final SharedPreferences.Editor edit = sharedPreferences.edit();
                edit.putBoolean("tm", testMode);
                edit.commit();
                return true;
            }
        }
        else {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putBoolean("tm", testMode);
            edit.commit();
        }
        return false;
    }
    
    /**
     * Same pattern as updateTrackingFlag: true only when a previously stored key differs from the
     * current one.
     */
    public static boolean updatePublisherKey() {
        final String publisherKey = PublisherKeyHolder.getPublisherKey(AdManager.getContext());
        final SharedPreferences sharedPreferences = AdManager.getContext().getSharedPreferences("ABZ-stats", Context.MODE_PRIVATE);
        if (sharedPreferences.contains("LAST_PUBLISHER_KEY")) {
            if (!publisherKey.equals(sharedPreferences.getString("LAST_PUBLISHER_KEY", null))) {
                final SharedPreferences.Editor edit = sharedPreferences.edit();
                edit.putString("LAST_PUBLISHER_KEY", publisherKey);
                edit.commit();
                return true;
            }
        }
        else {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putString("LAST_PUBLISHER_KEY", publisherKey);
            edit.commit();
        }
        return false;
    }
    
    public static void resetStats() {
        final SharedPreferences.Editor edit = AdManager.getContext().getSharedPreferences("ABZ-stats", Context.MODE_PRIVATE).edit();
        edit.clear();
        // The key and test flag are restored after clear so the change checks above do not report
        // a change right after a reset.
        edit.putString("LAST_PUBLISHER_KEY", PublisherKeyHolder.getPublisherKey(AdManager.getContext()));
        edit.putBoolean("tm", TestModeChecker.isTestMode(AdManager.getContext()));
        edit.commit();
        StatsStore.cache.clear();
    }
    
    private static void rollOverDay() {
        if (StatsStore.currentDay == null) {
            final SharedPreferences sharedPreferences = AdManager.getContext().getSharedPreferences("ABZ-stats", Context.MODE_PRIVATE);
            if (!sharedPreferences.contains("today")) {
                final SharedPreferences.Editor edit = sharedPreferences.edit();
                edit.putLong("today", DateProvider.now().getTime());
                edit.commit();
            }
            StatsStore.currentDay = new Date(sharedPreferences.getLong("today", 0L));
        }
        // Any difference between the stored time and DateProvider.now() counts as a new day and
        // triggers the reset.
        if (StatsStore.currentDay.getTime() != DateProvider.now().getTime()) {
            clearYesterdayCounts();
            StatsStore.currentDay = DateProvider.now();
            final SharedPreferences.Editor edit = AdManager.getContext().getSharedPreferences("ABZ-stats", Context.MODE_PRIVATE).edit();
            edit.putLong("today", StatsStore.currentDay.getTime());
            edit.commit();
        }
    }
    
    /**
     * Zeroes every per-ad daily key plus "toto" and "crto" in both preferences and cache; per-ad
     * totals, the position and "cr" keep their values.
     */
    private static void clearYesterdayCounts() {
        final SharedPreferences sharedPreferences = AdManager.getContext().getSharedPreferences("ABZ-stats", Context.MODE_PRIVATE);
        final SharedPreferences.Editor edit = sharedPreferences.edit();
        for (final Map.Entry<String, ?> entry : sharedPreferences.getAll().entrySet()) {
            if (entry.getKey().startsWith("todi_")) {
                edit.putInt(entry.getKey(), 0);
                StatsStore.cache.put(entry.getKey(), 0);
            }
        }
        edit.putInt("toto", 0);
        StatsStore.cache.put("toto", 0);
        edit.putInt("crto", 0);
        StatsStore.cache.put("crto", 0);
        edit.commit();
    }
}
