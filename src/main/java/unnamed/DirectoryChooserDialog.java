/*
 * Lets the user browse directories starting from the storage roots and pick one for a listener.
 * onStart reads the roots from SelectedPathsHolder. With exactly one root it opens that root
 * directly; otherwise it lists the roots themselves. navigateTo sets currentItem and the path
 * label, lists only the target's subdirectories on a background task, and applies the sorted
 * result on the UI thread. Item clicks, the Up button and onStart all go through it, and OK
 * reports currentItem, so nothing can be picked while the root list is shown.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import cn.tranpus.R;

import com.filemanager.common.view.widget.EmptyListView;
import com.belvoto.transfer.TheApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

public final class DirectoryChooserDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener {
    private final FileListAdapter adapter;
    /**
     * Every root path seen so far. onClick uses it to decide when Up should return to the root
     * list instead of moving to the parent.
     */
    private final HashSet<String> rootPaths = new HashSet<>();
    private TextView pathView;
    private EmptyListView fileListView;
    private OnDirectoryPickedListener listener;
    /**
     * Null while the root list is shown; otherwise it is the directory whose contents are
     * displayed.
     */
    private FileItem currentItem;
    /**
     * Filled only when there are several roots, which is why navigateTo(null) checks its size.
     */
    private ArrayList<FileItem> rootEntries = new ArrayList<>();

    public DirectoryChooserDialog(Context context, OnDirectoryPickedListener listener) {
        super(context, R.style.dialog);
        // Created empty; its rows arrive later through setItems.
        adapter = new FileListAdapter((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        this.listener = listener;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(com.explorer.file.manager.exfileexplorer.R.layout.filemanager_directory_chooser_dialog);
        pathView = (TextView) findViewById(com.explorer.file.manager.exfileexplorer.R.id.tvPath);
        findViewById(com.explorer.file.manager.exfileexplorer.R.id.ivUp).setOnClickListener(this);
        fileListView = (EmptyListView) findViewById(com.explorer.file.manager.exfileexplorer.R.id.filelist);
        fileListView.setAdapter(adapter);
        fileListView.setOnItemClickListener(this);
        findViewById(R.id.btnCancel).setOnClickListener(this);
        findViewById(R.id.btnOK).setOnClickListener(this);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = DisplayUtils.getScreenSize(TheApplication.appContext).x - getContext().getResources().getDimensionPixelSize(R.dimen.dialog_margin_horizontal) * 2;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
    }

    @Override
    protected final void onStart() {
        super.onStart();
        // Runs on each start, so rootPaths only grows across repeated shows, and rootEntries
        // is rebuilt each time.
        List<String> sources = SelectedPathsHolder.getStoragePaths();
        int size = sources.size();
        // A single root skips the root list and opens that directory at once.
        if (size == 1) {
            String rootPath = sources.get(0);
            rootPaths.add(rootPath);
            navigateTo(new FileItem(rootPath));
            return;
        }
        rootEntries.clear();
        for (int i = 0; i < size; i++) {
            String rootPath = sources.get(i);
            rootPaths.add(rootPath);
            rootEntries.add(new FileItem(rootPath));
        }
        adapter.setItems(rootEntries);
    }
    
    // A null item goes back to the list of root entries
    private void navigateTo(final FileItem item) {
        // With one root or none there is no root list to return to, so a null item leaves the
        // current view unchanged.
        if (item == null) {
            if (rootEntries.size() > 1) {
                currentItem = null;
                pathView.setText(null);
                adapter.setItems(rootEntries);
            }
            return;
        }
        currentItem = item;
        pathView.setText(item.path);
        // The empty type is 0 while the listing loads and is switched to 1 once a result is
        // applied.
        fileListView.setEmptyType(0);
        Task.callInBackground(new Callable<ArrayList<FileItem>>() {
            @Override
            public final ArrayList<FileItem> call() throws Exception {
                ArrayList<FileItem> list = new ArrayList<>();
                // If listFiles throws, the exception is swallowed and the empty list is returned,
                // so an unreadable directory shows no entries.
                try {
                    list.addAll(item.listFiles(false, new FileItemFilter() {
                        @Override
                        public final boolean accept(FileItem item) {
                            return item.isDirectory();
                        }
                    }));
                    Collections.sort(list, new FileItemComparator(true));
                } catch (Exception e) {
                    
                }
                return list;
            }
        }).onSuccess(new Continuation() {
            @Override
            public final Object then(Task result) throws Exception {
                // The continuation runs on the UI thread, so the adapter is only touched there; a
                // listing for a directory left meanwhile is dropped.
                if (result == null || result.getResult() == null || item != currentItem) {
                    return null;
                }
                adapter.setItems((ArrayList<FileItem>) result.getResult());
                fileListView.setEmptyType(1);
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    @Override
    public final void onClick(View view) {
        int id = view.getId();
        if (id == com.explorer.file.manager.exfileexplorer.R.id.ivUp && currentItem != null) {
            // Up at a root returns to the root list. For example, a path found in rootPaths calls
            // navigateTo(null), while deeper paths move to getParent().
            if (rootPaths.contains(currentItem.path)) {
                navigateTo(null);
            } else {
                navigateTo(currentItem.getParent());
            }
        } else if (id == R.id.btnOK && currentItem != null) {
            dismiss();
            if (listener != null) {
                listener.onDirectoryPicked(currentItem);
            }
        } else if (id == R.id.btnCancel) {
            dismiss();
        }
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tapped row is either a root or a subdirectory, and both are opened the same way.
        navigateTo((FileItem) adapter.getItem(position));
    }

    public interface OnDirectoryPickedListener {
        void onDirectoryPicked(FileItem item);
    }
}
