package unnamed;

import android.content.Context;
import android.view.View;

import com.explorer.file.manager.exfileexplorer.R;

/**
 * A confirm/cancel prompt of the transfer screen. It stays up when tapped: the listener decides
 * when it goes (the screen keeps it while the user is away in a settings page).
 */
public class PromptDialog extends AlertDialogBuilder {
    public Listener listener;

    PromptDialog(Context context, int title, int message, int confirmText) {
        super(context);
        // Buttons get no listener of their own. Taps reach onClick below.
        setTitleRes(title).setMessage(message).setPositiveButton(confirmText, null)
                .setNegativeButton(R.string.tdlg_cancel, null);
        // Back does not close it. Only the listener decides.
        setCancelable(false);
    }

    @Override
    public final void onClick(View v) {
        // Any view other than the positive button counts as cancel.
        if (v.getId() == R.id.btnDialogPositive) {
            // The listener must be set before a button can be tapped.
            this.listener.onConfirm();
        } else {
            this.listener.onCancel();
        }
    }

    public interface Listener {
        void onConfirm();

        void onCancel();
    }
}
