/*
 * A small popup, sized to its content, whose new-folder and sort-by entries are forwarded to a
 * TopMenuListener. setListener attaches both handlers at once; passing null leaves the previous
 * handlers unchanged.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import com.explorer.file.manager.exfileexplorer.R;

public final class TopMoreMenuPopWindow extends BasePopWindow {
    public TopMoreMenuPopWindow(final Context context) {
        super(context);
    }

    @Override protected final int layoutId() {
        return R.layout.top_more_menu_pop_win;
    }

    @Override protected final void initViews() {
        setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
    }

    public final void setListener(final TopMenuListener listener) {
        if (listener != null) {
            // Each handler captures this listener, so a later setListener call replaces both of
            // them.
            findView(R.id.newFolder).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    listener.onNewFolder();
                }
            });
            findView(R.id.sortBy).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    listener.onSortBy();
                }
            });
        }
    }

    public interface TopMenuListener {
        void onNewFolder();
        void onSortBy();
    }
}
