package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/** Leaves the name tip fully shown when its slide ends or is cancelled, and the animator holding no view. */
final class TipAnimatorListener extends AnimatorListenerAdapter {
    /**
     * The dialog whose tipView the animation drives.
     */
    private final EditNameDialog dialog;

    TipAnimatorListener(EditNameDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Full alpha even when the animation is cut short, so the tip is never left half faded.
        dialog.tipView.setAlpha(1f);
        // Drops the view reference so the animator does not keep the dialog alive.
        animation.setTarget(null);
    }
}
