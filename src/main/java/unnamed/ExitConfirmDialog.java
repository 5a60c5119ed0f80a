package unnamed;

import android.content.Context;

import com.explorer.file.manager.exfileexplorer.R;

/** Shown when the hotspot failed to start; confirm opens the hotspot settings. */
public final class ExitConfirmDialog extends PromptDialog {
    /**
     * Uses the failed-hotspot title, message and confirm-button strings.
     */
    public ExitConfirmDialog(Context context) {
        super(context, R.string.tdlg_hotspot_failed_title, R.string.tdlg_hotspot_failed_message, R.string.tdlg_hotspot_failed_ok);
    }
}
