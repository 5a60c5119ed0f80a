/*
 * Subclasses name a layout and wire its views. The constructor inflates that layout and then calls
 * initViews, which reaches the views through findView.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

/** A popup window showing the layout its subclass names; focusable and closed by a touch outside it. */
public abstract class BasePopWindow extends PopupWindow {
    protected final Context context;

    public BasePopWindow(Context context) {
        super(context);
        this.context = context;
        // layoutId and initViews run inside this constructor, before a subclass's own field
        // initialisers and constructor body have run.
        setContentView(LayoutInflater.from(context).inflate(layoutId(), null));
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setFocusable(true);
        setOutsideTouchable(true);
        initViews();
    }

    protected abstract int layoutId();

    protected abstract void initViews();

    protected View findView(int id) {
        return getContentView().findViewById(id);
    }
}
