/*
 * Holds the state of one ad display, which the click listeners and tasks read and write, and ends
 * that display. When the root layout is attached, dismiss fades it out over 350 ms; otherwise it
 * finishes the activity at once. In both cases it reports the close and records the dismiss time.
 * The static helpers time show and dismiss calls against a 500 ms window, and those times are
 * shared by every instance.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.RelativeLayout;

public final class AdDialog {
    public Activity activity;
    public AvailableAd ad;
    public AdDownloader downloader;
    public RelativeLayout rootLayout;
    public RelativeLayout loadingLayout;
    public Button actionButton;
    /**
     * A boxed Long so that null can mean "not clicked yet". AdClickListener sets it and
     * ReloadClickListener compares it against a 5-second window.
     */
    public Long lastClickTime;
    String placementId;
    /**
     * Static, so one show time and one dismiss time are shared across all dialogs.
     */
    private static Long lastShowCallTime;
    private static Long lastDismissTime;

    public AdDialog(Activity activity, AvailableAd ad, String placementId) {
        this.activity = activity;
        this.ad = ad;
        this.placementId = placementId;
    }

    public static Drawable createRoundedBackground(Context context, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        drawable.setColor(color);
        drawable.setStroke(DensityUtils.dpToPx(context, 2), Color.WHITE);
        // The 15 dp radius fills all eight slots, an x and a y radius for each of the four
        // corners.
        float radius = DensityUtils.dpToPx(context, 15);
        drawable.setCornerRadii(new float[] {
            radius, radius, radius, radius, radius, radius, radius, radius
        });
        return drawable;
    }

    public static void recordShowCall() {
        AdDialog.lastShowCallTime = System.currentTimeMillis();
    }

    public static boolean isShowCallTooSoon() {
        // True only within 500 ms after recordShowCall. For example, stored 1000 and now 1300
        // gives true, while now 1600 gives false. The last clause rejects a stored time that lies
        // ahead of the current clock.
        return lastShowCallTime != null
            && System.currentTimeMillis() - AdDialog.lastShowCallTime.longValue() < 500L
            && lastShowCallTime.longValue() <= System.currentTimeMillis();
    }

    public static boolean isDismissTooSoon() {
        return lastDismissTime != null
            && System.currentTimeMillis() - AdDialog.lastDismissTime.longValue() < 500L
            && lastDismissTime.longValue() <= System.currentTimeMillis();
    }

    @SuppressLint({"NewApi"})
    final void finishActivity() {
        activity.finish();
        // Passing zero for both animations closes the activity without a transition.
        activity.overridePendingTransition(0, 0);
    }

    public final void dismiss() {
        if (rootLayout != null && rootLayout.getParent() != null) {
            Animation animation = new AlphaAnimation(1.0F, 0.0F);
            animation.setDuration(350L);
            // Fill-after keeps the faded view transparent once the animation ends, until
            // AnimationEndListener acts.
            animation.setFillAfter(true);
            animation.setAnimationListener(new AnimationEndListener(this));
            rootLayout.startAnimation(animation);
        } else {
            finishActivity();
        }
        AdManager.notifyAdClosed();

        // Recorded after the close is reported, for isDismissTooSoon.
        lastDismissTime = System.currentTimeMillis();
    }
}
