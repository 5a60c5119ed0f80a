package unnamed;

import android.animation.ValueAnimator;

/** Fades the name tip in while its board slides under it. */
final class TipUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    private final EditNameDialog dialog;

    /**
     * The dialog whose tipView the animator fades.
     */
    TipUpdateListener(EditNameDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Alpha follows the animated fraction, from 0 to 1, so the tip is opaque when the slide
        // ends.
        dialog.tipView.setAlpha(animation.getAnimatedFraction());
    }
}
