package unnamed;

import android.view.View;
import android.widget.ImageView;

/** Small view transitions of the transfer screen. */
public final class ViewAnimator {
    private ViewAnimator() {
    }

    /** Fades hide out over hideMs, and fades show in over showMs after showDelay ms. */
    public static void switchViews(final View hide, View show, int hideMs, int showDelay, int showMs) {
        hide.animate().alpha(0).setStartDelay(0).setDuration(hideMs).withEndAction(() -> {
            hide.setVisibility(View.GONE);
            // Restores full alpha so the view shows when made visible again.
            hide.setAlpha(1);
        });
        // Starts transparent so the view does not flash at full opacity before fading in.
        show.setAlpha(0);
        show.setVisibility(View.VISIBLE);
        show.animate().alpha(1).setStartDelay(showDelay).setDuration(showMs);
    }

    /** Shrinks the image away, swaps in resId and grows it back. */
    public static void swapImage(final ImageView view, final int resId) {
        view.animate().scaleX(0).scaleY(0).setDuration(100).withEndAction(() -> {
            // Swapped only at scale 0, so the change itself is never seen.
            view.setImageResource(resId);
            view.animate().scaleX(1).scaleY(1).setDuration(100);
        });
    }
}
