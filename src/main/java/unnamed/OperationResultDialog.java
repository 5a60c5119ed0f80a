/*
 * Shows a list of file items with a title, an explanatory text and a single OK button that closes
 * the dialog. The title and content resource ids are stored before the dialog is shown and applied
 * in onCreate; a value of 0 leaves the layout's text in place. On dismissal the dialog is passed
 * to DialogDismisser.release.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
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

public final class OperationResultDialog extends Dialog implements View.OnClickListener {
    /**
     * Set by the caller before the dialog is shown. onCreate reads it once, so a later change has
     * no effect.
     */
    public int contentResId;
    private int titleResId;
    private final FileListAdapter resultAdapter;

    public OperationResultDialog(Context context, ArrayList<FileItem> list) {
        super(context, R.style.dialog);
        resultAdapter = new FileListAdapter((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE), list);
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(com.explorer.file.manager.exfileexplorer.R.layout.filemanager_file_operation_result_list_dialog);
        findViewById(R.id.btnOK).setOnClickListener(this);
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        if (titleResId != 0) {
            tvTitle.setText(titleResId);
        }
        TextView tvContent = (TextView) findViewById(com.explorer.file.manager.exfileexplorer.R.id.tvContent);
        if (contentResId != 0) {
            tvContent.setText(contentResId);
        }
        ((ListView) findViewById(com.explorer.file.manager.exfileexplorer.R.id.lv)).setAdapter(resultAdapter);
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = DisplayUtils.getScreenSize(TheApplication.appContext).x - getContext().getResources().getDimensionPixelSize(R.dimen.dialog_margin_horizontal) * 2;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        // Registered here so that closing by OK, by an outside touch or by back all reach the same
        // release call.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public final void onDismiss(DialogInterface dialog) {
                DialogDismisser.release(OperationResultDialog.this);
            }
        });
    }

    @Override
    public final void setTitle(int id) {
        super.setTitle(id);
        titleResId = id;
    }

    @Override
    public final void onClick(View v) {
        dismiss();
    }
}
