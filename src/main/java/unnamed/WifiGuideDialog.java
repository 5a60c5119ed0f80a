package unnamed;

import android.content.Context;

import com.explorer.file.manager.exfileexplorer.R;

/** The guide asking to turn on Wi-Fi and location, which the scan for receivers needs. */
public final class WifiGuideDialog extends PromptDialog {
    /**
     * Only the title, message and button texts are set here.
     */
    public WifiGuideDialog(Context context) {
        super(context, R.string.tdlg_wifi_guide_title, R.string.tdlg_wifi_guide_message, R.string.tdlg_wifi_guide_ok);
    }
}
