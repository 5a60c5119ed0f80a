/*
 * A full-width bottom bar offering to start or cancel a paste. It doesn't take focus or react to
 * touches outside it. setListener wires both buttons to a PasteListener; passing null leaves any
 * handlers set earlier in place.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import com.explorer.file.manager.exfileexplorer.R;

public final class PastePopWindow extends BasePopWindow {
    public PastePopWindow(final Context context) {
        super(context);
    }

    @Override protected final int layoutId() {
        return R.layout.paste_pop_win;
    }

    @Override protected final void initViews() {
        setBackgroundDrawable(null);
        setFocusable(false);
        setOutsideTouchable(false);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setAnimationStyle(R.style.Pop_Win_Style);
    }

    public final void setListener(final PasteListener listener) {
        if (listener != null) {
            // The anonymous handlers capture the listener passed here, so a later setListener call
            // replaces both of them together.
            findView(R.id.vCancelPaste).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    listener.onCancelPaste();
                }
            });
            findView(R.id.vStartPaste).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    listener.onStartPaste();
                }
            });
        }
    }

    public interface PasteListener {
        void onStartPaste();

        void onCancelPaste();
    }
}
