/*
 * A key listener that dismisses its popup on back while it is showing.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;

/** Closes the menu when back is pressed. */
public final class MoreMenuKeyListener implements View.OnKeyListener {
    private final PopupWindow menu;

    public MoreMenuKeyListener(PopupWindow menu) {
        this.menu = menu;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // The key is consumed only when the menu was open. Otherwise false lets back be handled as
        // usual.
        if (keyCode == KeyEvent.KEYCODE_BACK && menu.isShowing()) {
            menu.dismiss();
            return true;
        }
        return false;
    }
}
