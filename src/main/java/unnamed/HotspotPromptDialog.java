package unnamed;

import android.content.Context;

import com.explorer.file.manager.exfileexplorer.R;

/** The prompt to turn on the hotspot by hand in the system settings. */
public final class HotspotPromptDialog extends PromptDialog {
    public HotspotPromptDialog(Context context) {
        // Uses the hotspot-prompt title, message and confirm-button strings.
        super(context, R.string.tdlg_hotspot_prompt_title, R.string.tdlg_hotspot_prompt_message, R.string.tdlg_hotspot_prompt_ok);
    }
}
