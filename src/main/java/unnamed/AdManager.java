package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public final class AdManager {
    /**
     * Set by ActivityHub only: the started activity, and its application context, which stays
     * for the work still running after the activity stops.
     */
    static Activity activity;
    static Context context;

    public static Activity getActivity() {
        return activity;
    }

    public static Context getContext() {
        return context;
    }

    public static String getSdkVersion() {
        return "1.0";
    }

    public static String getSdkType() {
        return "android";
    }

    /**
     * No listener is ever registered, so downloads post nothing.
     */
    public static AdDisplayListener getDisplayListener() {
        return null;
    }

    public static void notifyAdClosed() {
    }

    /**
     * Shows a cached ad within the config's limits as the activity's screen. The activity just
     * finishes when ads can't be served, the placement is inactive, the call comes within 500 ms
     * of the last one, or no ad fits.
     */
    public final void showAd(Activity activity, String placeId) {
        ConfigManager configManager = ConfigManager.getInstance();
        if (configManager.getStatus() != null || configManager.isIpListed(placeId) || AdDialog.isShowCallTooSoon()) {
            activity.finish();
            return;
        }
        AdDialog.recordShowCall();
        AvailableAd ad = pickAd(activity, configManager.getConfig());
        Bitmap bitmap = ad == null ? null : AdImageStore.loadBitmap(activity, ad);
        if (bitmap == null) {
            activity.finish();
            return;
        }
        AdDialog dialog = new AdDialog(activity, ad, placeId);
        ImageView image = new ImageView(activity);
        image.setImageBitmap(bitmap);
        image.setOnClickListener(new AdClickListener(dialog));
        // Shown over the ad while a click's link is resolved.
        dialog.loadingLayout = new RelativeLayout(activity);
        dialog.loadingLayout.setBackgroundColor(0x80000000);
        dialog.loadingLayout.setVisibility(View.GONE);
        dialog.loadingLayout.addView(new ProgressBar(activity), layoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.CENTER_IN_PARENT));
        dialog.actionButton = new Button(activity);
        dialog.actionButton.setText("X");
        dialog.actionButton.setTextColor(Color.WHITE);
        dialog.actionButton.setBackground(AdDialog.createRoundedBackground(activity, Color.BLACK));
        dialog.actionButton.setOnClickListener(new ReloadClickListener(dialog, dialog.actionButton));
        TextView info = new TextView(activity);
        info.setText("Ad info");
        info.setTextColor(Color.WHITE);
        info.setOnClickListener(new OpenLinkClickListener(dialog));
        dialog.rootLayout = new RelativeLayout(activity);
        dialog.rootLayout.addView(image, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        dialog.rootLayout.addView(dialog.loadingLayout, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        dialog.rootLayout.addView(dialog.actionButton, layoutParams(DensityUtils.dpToPx(activity, 40), RelativeLayout.ALIGN_PARENT_RIGHT));
        dialog.rootLayout.addView(info, layoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.ALIGN_PARENT_BOTTOM));
        activity.setContentView(dialog.rootLayout);
        new Thread(new SendImpressionRunnable(this, ad, placeId)).start();
    }

    /**
     * The first ad cached for the current orientation that is within the limits; with an order
     * list, the first such ad of the list from the rotation position "c" on, wrapping round once.
     * "toto", "crto" and "todi_" count today's impressions, "toti_" and "cr" all of them.
     */
    private static AvailableAd pickAd(Context context, AdsConfig config) {
        // getTotal rolls the day over first, so the other counters are today's.
        if (StatsStore.getTotal() >= config.nbMaxDisplayTotalToday) {
            return null;
        }
        List<Long> order = config.adsOrderList;
        if (config.hasAdsOrderList()) {
            if (StatsStore.getCrCount() >= config.nbMaxDisplayListTotal || StatsStore.getCrTotal() >= config.nbMaxDisplayListPerDay) {
                return null;
            }
        }
        for (int i = 0; i < (order == null ? 1 : order.size()); i++) {
            Long orderedAdId = order == null ? null : order.get((StatsStore.getCurrentCount() + i) % order.size());
            for (AvailableAd ad : config.availableAds) {
                if ((orderedAdId == null || orderedAdId == ad.adId)
                        && StatsStore.getTotalCountForAd(ad) < config.nbMaxDisplayTotal
                        && StatsStore.getTodayCount(ad) < config.nbMaxDisplayPerAdPerDay
                        && AdFileCache.isCached(context, ad, OrientationUtils.getOrientation())) {
                    return ad;
                }
            }
        }
        return null;
    }

    private static RelativeLayout.LayoutParams layoutParams(int size, int rule) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
        params.addRule(rule);
        return params;
    }
}
