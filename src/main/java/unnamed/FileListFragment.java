/*
 * Shows one folder's entries in a RecyclerView built in code, either as a list or as a four-column
 * grid. onCreate reads the folder and the layout mode from the arguments. onCreateView builds the
 * view and adapter and calls refresh, which lists the folder again, sorts folders first by name
 * ignoring case, and redraws. Marked entries are kept as absolute paths in the hosting
 * FileExplorerActivity's selection set, and a tap on a folder asks the parent HomeStorageFragment
 * to open its path.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvoto.filemanager.FileExplorerActivity;
import com.belvoto.filemanager.fragment.HomeStorageFragment;
import com.explorer.file.manager.exfileexplorer.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

/**
 * The files and folders of fileItem, folders first, as a list or a grid; a tap on a folder opens it
 * in the parent page, a long press marks the entry.
 */
public class FileListFragment extends Fragment {
    public FileItem fileItem;
    public boolean isListMode;
    public View contentView;
    public FileAdapter adapter;
    private RecyclerView recyclerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must hold a serialized FileItem under "path"; the layout mode defaults to
        // list when IS_LIST is absent.
        fileItem = (FileItem) getArguments().getSerializable("path");
        isListMode = getArguments().getBoolean("IS_LIST", true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        recyclerView = new RecyclerView(inflater.getContext());
        adapter = new FileAdapter();
        adapter.isListMode = isListMode;
        recyclerView.setAdapter(adapter);
        contentView = recyclerView;
        // The first listing happens here, because refresh does nothing until the RecyclerView
        // exists.
        refresh();
        return recyclerView;
    }

    /** Reads the folder again and lays it out as isListMode says. */
    public void refresh() {
        // Before onCreateView there is nothing to lay out; the current isListMode and fileItem are
        // applied on a later call.
        if (recyclerView == null) {
            return;
        }
        // The layout manager is replaced only when none is set or it disagrees with isListMode: a
        // grid while in list mode, or a non-grid manager while in grid mode. If the mode is
        // unchanged, the existing manager is kept.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager == isListMode
                || recyclerView.getLayoutManager() == null) {
            recyclerView.setLayoutManager(isListMode ? new LinearLayoutManager(getContext())
                    : new GridLayoutManager(getContext(), 4));
        }
        // Hidden entries are left out and no filter is applied; an unreadable folder gives an
        // empty list.
        adapter.items = fileItem.listFiles(false, null);
        // Same order as FileItemComparator in ascending mode: directories first, then names
        // compared ignoring case.
        Collections.sort(adapter.items, (a, b) -> a.isDirectory() != b.isDirectory()
                ? (a.isDirectory() ? -1 : 1) : a.name.compareToIgnoreCase(b.name));
        adapter.notifyDataSetChanged();
    }

    /** A newly shown folder starts at its top. */
    public void resetState() {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    public void setActive(boolean active) {
        setUserVisibleHint(active);
    }

    /** Draws an entry: icon left of the name in a list, above it in a grid. */
    static void bindEntry(TextView view, String name, boolean folder, boolean list) {
        // The icon depends only on whether the entry is a folder, so every file gets the same
        // document icon.
        Drawable icon = view.getResources().getDrawable(folder ? R.drawable.ic_file_folder : R.drawable.ic_file_doc);
        view.setText(name);
        // The icon goes into the left slot in list mode and the top slot in grid mode. The other
        // slot is cleared, so a recycled view that changes mode still shows only one icon.
        view.setCompoundDrawablesWithIntrinsicBounds(list ? icon : null, list ? null : icon, null, null);
        view.setGravity(list ? Gravity.CENTER_VERTICAL : Gravity.CENTER_HORIZONTAL);
    }

    /** Makes an entry view for bindEntry: one line, marked state drawn by its background. */
    static RecyclerView.ViewHolder newEntryHolder(ViewGroup parent) {
        TextView view = new TextView(parent.getContext());
        // 8 dp, converted to pixels for the current density, is used for the padding on all sides
        // and for the gap between icon and text.
        int padding = DisplayUtils.dpToPx(parent.getContext(), 8);
        view.setPadding(padding, padding, padding, padding);
        view.setCompoundDrawablePadding(padding);
        view.setSingleLine();
        view.setEllipsize(TextUtils.TruncateAt.END);
        // The background drawable shows the selected state that onBindViewHolder and the long
        // press set.
        view.setBackgroundResource(R.drawable.files_entry_bg);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // ViewHolder is abstract, so an empty anonymous subclass is needed to create one.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    /**
     * Binds the sorted entries of the fragment's folder. items is filled by refresh, and
     * isListMode is copied from the fragment in onCreateView.
     */
    public class FileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public boolean isListMode;
        ArrayList<FileItem> items = new ArrayList<>();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return newEntryHolder(parent);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            FileItem item = items.get(position);
            // The activity's selection set is used by reference, so the long-press toggles below
            // change it directly.
            Set<String> marked = ((FileExplorerActivity) getActivity()).selection;
            bindEntry((TextView) holder.itemView, item.name, item.isDirectory(), isListMode);
            holder.itemView.setSelected(marked.contains(item.path));
            // Taps on files do nothing. A tap on a folder casts the parent fragment to
            // HomeStorageFragment and asks it to open the folder's path.
            holder.itemView.setOnClickListener(v -> {
                if (item.isDirectory()) {
                    ((HomeStorageFragment) getParentFragment()).openPath(item.path);
                }
            });
            holder.itemView.setOnLongClickListener(v -> {
                // Toggles membership: remove returns false when the path was not marked, and then
                // the path is added. Returning true consumes the press, so no click follows it.
                if (!marked.remove(item.path)) {
                    marked.add(item.path);
                }
                v.setSelected(marked.contains(item.path));
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
