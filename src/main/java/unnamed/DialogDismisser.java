package unnamed;

import android.animation.Animator;
import android.app.Dialog;

/** Drops the listeners a dialog or an animator holds, so neither keeps its owner alive. */
public final class DialogDismisser {
    private DialogDismisser() {
    }

    public static void release(Dialog dialog) {
        if (dialog != null) {
            // Only listeners are cleared; the dialog is not dismissed here.
            dialog.setOnDismissListener(null);
            dialog.setOnCancelListener(null);
            dialog.setOnShowListener(null);
        }
    }

    public static void release(Animator animator) {
        if (animator != null) {
            // Removed first, so cancel fires no end or cancel callbacks.
            animator.removeAllListeners();
            animator.cancel();
        }
    }
}
