package unnamed;

import android.content.Context;

/**
 * The ad images that AdImageStore keeps as files, named ABZ-Ad_<adId>_<PORT|LAND>.jpg.
 */
public final class AdFileCache {
    /**
     * Downloads, for each of the first nbAdsToCache available ads, the image of each orientation
     * it needs (BOTH needs PORT and LAND) that is not cached yet.
     */
    public static void prepare() {
        AdsConfig config = ConfigManager.getInstance().getConfig();
        for (int i = 0; i < config.availableAds.size() && i < config.nbAdsToCache; i++) {
            AvailableAd ad = config.availableAds.get(i);
            DisplayType[] orientations = DisplayType.BOTH.equals(ad.orientation)
                ? new DisplayType[] { DisplayType.PORT, DisplayType.LAND }
                : new DisplayType[] { ad.orientation };
            for (DisplayType orientation : orientations) {
                if (!isCached(AdManager.getContext(), ad, orientation)) {
                    DownloadAdTask task = new DownloadAdTask();
                    task.ad = ad;
                    task.format = orientation;
                    task.execute();
                }
            }
        }
    }

    /**
     * Deletes the files of ads that the config no longer lists.
     */
    public static void removeExpired() {
        Context context = AdManager.getContext();
        AdsConfig config = ConfigManager.getInstance().getConfig();
        for (String name : context.fileList()) {
            if (name.startsWith("ABZ-Ad_") && !config.hasAvailableAd(Long.valueOf(name.split("_")[1]))) {
                context.deleteFile(name);
            }
        }
    }

    public static boolean isCached(Context context, AvailableAd ad, DisplayType orientation) {
        return context.getFileStreamPath(AdImageStore.adFileName(ad, orientation)).isFile();
    }
}
