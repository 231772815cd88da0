/*
 * Only the end callback acts, so the ad screen closes after the fade finishes instead of cutting
 * it short; start and repeat do nothing.
 */
package unnamed;

import android.view.animation.Animation;

/**
 * The end of the dismiss fade finishes the ad's activity.
 */
final class AnimationEndListener implements Animation.AnimationListener {
    final AdDialog dialog;

    AnimationEndListener(AdDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        dialog.finishActivity();
    }
}
