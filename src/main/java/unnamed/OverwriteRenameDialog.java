/*
 * Asks what to do when a file name clashes: overwrite, rename to a new name, or cancel. The
 * constructor collects the names of visible non-directory items, and the input is prefilled with
 * the source's display name. afterTextChanged enables OK only for a non-empty name that differs
 * from both the original and every collected name, and it enables Overwrite in exactly the
 * opposite case. Any button dismisses the dialog, then calls the matching callback method with the
 * trimmed input.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.explorer.file.manager.exfileexplorer.R;
import com.belvoto.transfer.TheApplication;

import java.util.ArrayList;
import java.util.HashSet;

public final class OverwriteRenameDialog extends Dialog implements TextWatcher, View.OnClickListener {
    /**
     * Names are stored with their case, so "A.txt" does not block "a.txt".
     */
    private final HashSet<String> existingNames;
    private final String originalName;
    private final FileItem sourceItem;
    private EditText nameInput;
    private View overwriteButton;
    private TextView okButton;
    private OverwriteRenameCallback callback;

    public OverwriteRenameDialog(Context context, FileItem sourceItem, ArrayList<FileItem> items, OverwriteRenameCallback callback) {
        super(context);
        this.sourceItem = sourceItem;
        originalName = this.sourceItem.getDisplayName();
        existingNames = new HashSet<>();
        for (FileItem item : items) {
            // Hidden files and directories are left out, so their names never disable OK.
            if (!item.file.isHidden() && !item.isDirectory()) {
                existingNames.add(item.name);
            }
        }
        this.callback = callback;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.filemanager_duplciate_files_dialog);
        nameInput = (EditText) findViewById(android.R.id.edit);
        nameInput.addTextChangedListener(this);
        // The watcher is already registered, but the buttons are not yet looked up. This prefill
        // therefore hits the early return in afterTextChanged, and OK is disabled explicitly
        // below.
        nameInput.setText(originalName);
        findViewById(cn.tranpus.R.id.btnCancel).setOnClickListener(this);
        okButton = (TextView) findViewById(cn.tranpus.R.id.btnOK);
        okButton.setOnClickListener(this);
        // Matches what afterTextChanged would compute for the unchanged original name. Overwrite
        // keeps its layout default.
        okButton.setEnabled(false);
        overwriteButton = findViewById(R.id.btnOverwrite);
        overwriteButton.setOnClickListener(this);
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = DisplayUtils.getScreenSize(TheApplication.appContext).x - getContext().getResources().getDimensionPixelSize(cn.tranpus.R.dimen.dialog_margin_horizontal) * 2;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
    }

    @Override
    public final void onClick(View view) {
        // Dismisses before checking the callback, so every button closes the dialog even when no
        // callback is set.
        dismiss();
        if (callback == null) {
            return;
        }
        final int id = view.getId();
        // The trimmed text that validation checked is passed on.
        final String name = nameInput.getText().toString().trim();
        if (id == cn.tranpus.R.id.btnCancel) {
            callback.onCancel();
        } else if (id == R.id.btnOverwrite) {
            callback.onOverwrite(sourceItem, name);
        } else if (id == cn.tranpus.R.id.btnOK) {
            callback.onRename(sourceItem, name);
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        
    }

    @Override
    public final void afterTextChanged(Editable s) {
        String name = s.toString().trim();
        // Guards against the watcher call made by the prefill in onCreate, which runs before these
        // fields are assigned.
        if (okButton == null || overwriteButton == null) {
            return;
        }
        	
    	boolean enabled = name.length() > 0 && !TextUtils.equals(name, originalName) && !existingNames.contains(name);
        	
        okButton.setEnabled(enabled);
        // The two buttons are never enabled together. For example, typing the original name
        // enables Overwrite, and typing an unused name enables OK.
        overwriteButton.setEnabled(!enabled);
    }

    public interface OverwriteRenameCallback {
        void onOverwrite(FileItem item, String name);

        void onRename(FileItem item, String name);

        void onCancel();
    }
}
