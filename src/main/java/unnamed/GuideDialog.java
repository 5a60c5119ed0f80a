package unnamed;

import android.content.Context;

import com.explorer.file.manager.exfileexplorer.R;

/** The guide asking for the write-settings permission the hotspot needs. */
public final class GuideDialog extends PromptDialog {
    /**
     * Uses the write-settings title, message and confirm-button strings.
     */
    public GuideDialog(Context context) {
        super(context, R.string.tdlg_write_settings_title, R.string.tdlg_write_settings_message, R.string.tdlg_write_settings_ok);
    }
}
