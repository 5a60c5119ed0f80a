/*
 * A bottom bar popup with three actions (turbo transfer, uninstall and app details), each
 * forwarded to a HomeOpsListener. layoutId names the layout whose views initViews looks up with
 * findView and wires to this class's onClick. The popup neither takes focus nor closes on outside
 * touches, so the screen beneath stays usable while it is shown.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.explorer.file.manager.exfileexplorer.R;

public final class HomeOpsPopWindow extends BasePopWindow implements View.OnClickListener {
    public boolean enabled;
    private TextView turboView;
    public TextView detailsView;
    private TextView uninstallView;
    public HomeOpsListener listener;

    public HomeOpsPopWindow(final Context context) {
        super(context);
    }

    @Override protected final int layoutId() {
        return R.layout.layout_bottom_home_ops_bar;
    }

    @Override protected final void initViews() {
        setAnimationStyle(R.style.Pop_Win_Style);
        // The bar spans the full width and fits its content height.
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(null);
        // Not focusable and not outside-touchable, so touches outside the bar go to the screen
        // underneath and don't dismiss it.
        setFocusable(false);
        setOutsideTouchable(false);

        detailsView = (TextView) findView(R.id.op_app_details);
        uninstallView = (TextView) findView(R.id.op_uninstall_app);
        turboView = (TextView) findView(R.id.op_turbo_transfer);

        turboView.setOnClickListener(this);
        uninstallView.setOnClickListener(this);
        detailsView.setOnClickListener(this);
    }

    @Override public final void onClick(final View v) {
        final int id = v.getId();
        {
            // With no listener set, every tap is ignored. The listener is read on each click, so
            // it can be assigned or swapped at any time.
            if (listener == null) {
                return;
            }
        }

        if (id == R.id.op_turbo_transfer) {
            listener.onTurboTransfer();
        } else if (id == R.id.op_uninstall_app) {
            listener.onUninstall();
        } else if (id == R.id.op_app_details) {
            listener.onAppDetails();
        }
    }

    public interface HomeOpsListener {
        void onTurboTransfer();
        void onUninstall();
        void onAppDetails();
    }
}
