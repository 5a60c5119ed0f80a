/*
 * A touch listener that dismisses its popup when a touch lands outside the view it is set on.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

/** Closes the menu on a touch outside its content. */
public final class MoreMenuTouchListener implements View.OnTouchListener {
    private final PopupWindow menu;

    public MoreMenuTouchListener(PopupWindow menu) {
        this.menu = menu;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        // Coordinates are relative to the view, so x equal to the width already lies outside. Only
        // a down counts, so a drag that leaves the view does not close it.
        boolean outside = event.getAction() == MotionEvent.ACTION_OUTSIDE || (event.getAction() == MotionEvent.ACTION_DOWN
            && (x < 0 || y < 0 || x >= v.getWidth() || y >= v.getHeight()));
        if (outside) {
            menu.dismiss();
        }
        // The event is consumed only when it dismissed the menu.
        return outside;
    }
}
