/*
 * Inflates the invite layout into a wrap-content popup and exposes its invite button, so the
 * caller can attach the click handler and show the popup.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.explorer.file.manager.exfileexplorer.R;

/** The popup under the transfer screen's title bar inviting friends who lack the app. */
public final class ChatInputPopup extends PopupWindow {
    public final View inviteButton;

    public ChatInputPopup(Activity activity) {
        super(View.inflate(activity, R.layout.tdlg_chat_popup, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.inviteButton = getContentView().findViewById(R.id.btnInvite);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Unlike BasePopWindow it is not made focusable; a touch outside still closes it.
        setOutsideTouchable(true);
    }
}
