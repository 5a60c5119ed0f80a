/*
 * Builds a dialog with a title, a message, a list of file items and up to two buttons, configured
 * through chained with-methods. All views are set up in the constructor rather than in onCreate,
 * so the with-methods work right after construction and before show. A button click dismisses
 * first when its flag allows, then forwards the click to the listener supplied for that button.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import cn.tranpus.R;

import com.belvoto.transfer.TheApplication;

import java.util.ArrayList;

public final class SimpleListDialog extends Dialog implements View.OnClickListener {
    /**
     * Shared by all instances. A value of 0 means it has not been read yet, so the dimension is
     * looked up once and reused.
     */
    private static int horizontalMargin;
    /**
     * Checked before the matching button's listener runs; while true, the dialog closes first.
     */
    private boolean dismissOnLeft = true;
    private boolean dismissOnRight = true;
    private View.OnClickListener leftListener;
    private TextView leftButton;
    private View leftButtonContainer;
    private TextView contentView;
    private TextView rightButton;
    private View.OnClickListener rightListener;
    private Resources resources;
    private TextView titleView;

    public SimpleListDialog(Context context, ArrayList<FileItem> list) {
        super(context, R.style.dialog);
        resources = context.getResources();
        // The adapter is handed to the list below and is not kept in a field.
        FileListAdapter adapter = new FileListAdapter((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE), list);
        // Requested before setContentView, because window features must be requested before the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(com.explorer.file.manager.exfileexplorer.R.layout.filemanager_simple_list_dialog);
        titleView = (TextView) findViewById(R.id.tvDialogTitle);
        contentView = (TextView) findViewById(R.id.tvDialogContent);
        leftButtonContainer = findViewById(com.explorer.file.manager.exfileexplorer.R.id.vDialogLeftBtn);
        leftButton = (TextView) findViewById(R.id.tvDialogLeftTV);
        leftButton.setOnClickListener(this);
        rightButton = (TextView) findViewById(R.id.tvDialogRightTV);
        rightButton.setOnClickListener(this);
        ((ListView) findViewById(com.explorer.file.manager.exfileexplorer.R.id.lv)).setAdapter(adapter);
        if (horizontalMargin == 0) {
            horizontalMargin = getContext().getResources().getDimensionPixelSize(R.dimen.dialog_margin_horizontal);
        }
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // The width is the screen width minus the cached margin on both sides, e.g. 1080 - 2 * 48
        // = 984 pixels.
        params.width = DisplayUtils.getScreenSize(TheApplication.appContext).x - horizontalMargin * 2;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
    }

    /**
     * Makes the title view visible and returns this for chaining.
     */
    public final SimpleListDialog withTitle() {
        String title = resources.getString(androidx.appcompat.R.style.Widget_AppCompat_ProgressBar);
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
        return this;
    }

    public final SimpleListDialog withContent(CharSequence content) {
        contentView.setText(content);
        return this;
    }

    /**
     * Only the left button's container is made visible here. The right button keeps the visibility
     * the layout gives it and only receives its text.
     */
    public final SimpleListDialog withLeftButton(View.OnClickListener listener) {
        String text = resources.getString(com.onegogo.trade.R.string.cancel);
        leftButton.setText(text);
        leftListener = listener;
        leftButtonContainer.setVisibility(View.VISIBLE);
        return this;
    }

    public final SimpleListDialog withRightButton(View.OnClickListener listener) {
        String text = resources.getString(com.explorer.file.manager.exfileexplorer.R.string.filemanager_skip);
        rightButton.setText(text);
        rightListener = listener;
        return this;
    }

    @Override
    public final void onClick(View view) {
        // Views are compared by identity with the stored buttons, so clicks from any other view
        // are ignored.
        if (view == leftButton) {
            if (dismissOnLeft) {
                dismiss();
            }
            if (leftListener != null) {
                leftListener.onClick(view);
            }
        } else if (view == rightButton) {
            if (dismissOnRight) {
                dismiss();
            }
            if (rightListener != null) {
                rightListener.onClick(view);
            }
        }
    }
}
