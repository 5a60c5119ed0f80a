package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;

import com.explorer.file.manager.exfileexplorer.R;

/** A dialog shown as a popup across the bottom of the screen, as tall as its subclass says. */
public abstract class PopupWindowBase extends Dialog {
    public PopupWindowBase(Context context) {
        super(context, R.style.dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // Pinned to the bottom and as wide as the screen.
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, getWindowHeight());
        // A touch outside the popup cancels it.
        setCanceledOnTouchOutside(true);
    }

    /**
     * Height in pixels for setLayout. MATCH_PARENT or WRAP_CONTENT also work.
     */
    protected abstract int getWindowHeight();
}
