/*
 * Shows one app's name, version, package, size and icon in a borderless dialog, and forwards its
 * four clickable areas to an AppDetailsListener. The caller sets appInfo and then calls show.
 * onCreate looks up the views during the first show, and the overridden show fills them only after
 * super.show(), because the view fields are still null before the content is set. No click handler
 * dismisses the dialog, so closing it is left to the listener.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.tranpus.R;

import com.belvoto.transfer.TheApplication;

public final class AppDetailsDialog extends Dialog implements View.OnClickListener {
    /**
     * Read on every show and passed to the listener callbacks; when it is null, show leaves the
     * previous texts and icon in place and the OK, details and uninstall callbacks receive null.
     */
    public AppInfo appInfo;
    private ImageView iconView;
    private TextView appNameView;
    private TextView packageNameView;
    private TextView versionNameView;
    private TextView sizeView;
    private AppDetailsListener listener;

    public AppDetailsDialog(Context context, AppDetailsListener listener) {
        super(context, R.style.dialog);
        this.listener = listener;
    }

    @Override protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to come before setContentView, because a window feature can't be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(com.explorer.file.manager.exfileexplorer.R.layout.filemanager_app_details_dialog);

        appNameView = (TextView) findViewById(com.explorer.file.manager.exfileexplorer.R.id.tv_app_name);
        ((TextView)findViewById(com.explorer.file.manager.exfileexplorer.R.id.tv_size_title)).setText(getContext().getString(androidx.appcompat.R.style.Widget_AppCompat_ListMenuView) + "：");
        iconView = (ImageView) findViewById(com.explorer.file.manager.exfileexplorer.R.id.iv_app_icon);
        packageNameView = (TextView) findViewById(com.explorer.file.manager.exfileexplorer.R.id.tv_package_name);
        versionNameView = (TextView) findViewById(com.explorer.file.manager.exfileexplorer.R.id.tv_version_name);
        sizeView = (TextView) findViewById(com.explorer.file.manager.exfileexplorer.R.id.tv_size_name);

        findViewById(R.id.btnOK).setOnClickListener(this);
        findViewById(R.id.btnCancel).setOnClickListener(this);
        findViewById(com.explorer.file.manager.exfileexplorer.R.id.fl_details_layout).setOnClickListener(this);
        findViewById(com.explorer.file.manager.exfileexplorer.R.id.fl_uninstall_layout).setOnClickListener(this);

        final Window window = getWindow();
        if (window != null) {
            // A transparent window background removes the default dialog frame, so only the
            // layout's own background shows.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // The dialog spans the screen width minus the horizontal margin on both sides, e.g. a
            // 1080 px screen with a 24 px margin gives 1080 - 2*24 = 1032 px; the height follows
            // the content.
            layoutParams.width = DisplayUtils.getScreenSize(TheApplication.appContext).x
                - getContext().getResources().getDimensionPixelSize(R.dimen.dialog_margin_horizontal) * 2;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(layoutParams);
            setCanceledOnTouchOutside(true);
            setCancelable(true);
        }
    }

    @Override public final void show() {
        // Runs first so that onCreate has bound the view fields before they are filled below.
        super.show();
        if (appInfo != null) {
            appNameView.setText(appInfo.appName);
            versionNameView.setText(appInfo.versionName);
            packageNameView.setText(appInfo.packageName);
            sizeView.setText(FileSizeFormatter.formatSize(appInfo.getSize()));
            // The icon URI is built from the app's path with the APP_ICON scheme, and the same
            // options are handed to the loader.
            IconLoader.getInstance().loadImage(getContext(), iconView, appInfo.buildUri(appInfo.path, ImageLoadOptions.APP_ICON.scheme), ImageLoadOptions.APP_ICON);
        }
    }

    /**
     * Dispatches by view id, and each branch checks the listener for null, so a dialog built
     * without one ignores taps. OK, details and uninstall pass the current appInfo, while cancel
     * passes nothing.
     */
    @Override public final void onClick(final View v) {
        final int id = v.getId();
        if (id == R.id.btnOK) {
            if (listener != null) {
                listener.onOk(appInfo);
            }
        } else if (id == R.id.btnCancel) {
            if (listener != null) {
                listener.onCancel();
            }
        } else if (id == com.explorer.file.manager.exfileexplorer.R.id.fl_details_layout) {
            if (listener != null) {
                listener.onDetails(appInfo);
            }
        } else if (id == com.explorer.file.manager.exfileexplorer.R.id.fl_uninstall_layout) {
            if (listener != null) {
                listener.onUninstall(appInfo);
            }
        }
    }

    public interface AppDetailsListener {
        void onCancel();
        void onOk(AppInfo info);
        void onDetails(AppInfo info);
        void onUninstall(AppInfo info);
    }
}
