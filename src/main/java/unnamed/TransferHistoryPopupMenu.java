/*
 * Pops up actions for one transfer record and forwards the chosen action to a listener. Remove is
 * always offered. Send and remove-with-file appear only when the record's status is 3 or 4 and its
 * file path still exists. Each tap dismisses the menu through DialogManager before calling the
 * listener.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.explorer.file.manager.exfileexplorer.R;

public final class TransferHistoryPopupMenu extends PopupWindowBase implements View.OnClickListener {
    private TransferRecord item;
    private TransferHistoryActionListener listener;

    public TransferHistoryPopupMenu(Context context, TransferRecord item, TransferHistoryActionListener listener) {
        super(context);
        setContentView(R.layout.view_transfer_history_op_popup_menu);
        this.item = item;
        this.listener = listener;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View tvRemoveFile = findViewById(R.id.tvRemoveFile);
        // For example, a record with status 4 whose file no longer exists shows only Remove.
        if ((4 == item.status || 3 == item.status) && FileSizeFormatter.exists(item.filePath)) {
            tvRemoveFile.setVisibility(View.VISIBLE);
            findViewById(R.id.tvSend).setVisibility(View.VISIBLE);
            // Send receives its click listener only in this branch, so it has none when hidden.
            findViewById(R.id.tvSend).setOnClickListener(this);
        } else {
            findViewById(R.id.tvSend).setVisibility(View.GONE);
            tvRemoveFile.setVisibility(View.GONE);
        }
        findViewById(R.id.tvRemove).setOnClickListener(this);
        tvRemoveFile.setOnClickListener(this);
    }

    @Override
    public final void onClick(View view) {
        DialogManager.dismiss(this);
        switch (view.getId()) {
            case R.id.tvSend:
                listener.onSend(item);
                return;
            case R.id.tvRemove:
                // The flag separates the two remove options: false for this row, true for the
                // remove-file row.
                listener.onRemove(item, false);
                return;
            case R.id.tvRemoveFile:
                listener.onRemove(item, true);
                return;
        }
    }

    public interface TransferHistoryActionListener {
        void onSend(TransferRecord record);
        void onRemove(TransferRecord record, boolean deleteSourceFile);
    }

    @Override
    protected final int getWindowHeight() {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }
}
