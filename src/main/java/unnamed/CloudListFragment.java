/*
 * Expects arguments holding "path", the opened folders as a CloudFile list, and "IS_LIST", which
 * picks rows or a four-column grid. onCreate takes the deepest folder of that path as the folder
 * to list. onCreateView builds a selection bar above a RecyclerView and calls loadFiles. A tap on
 * a folder and openPath both change pathStack and folderId, then call loadFiles. loadFiles refills
 * entries from DriveServer and reports the path to listener, so listener must be set before the
 * view is created.
 */
package unnamed;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.explorer.file.manager.exfileexplorer.R;
import com.onegogo.clouddisk.domain.model.CloudFile;

import java.util.ArrayList;

/**
 * The entries of a Google Drive folder, as a list or a grid. pathStack holds the folders opened from
 * the Drive root; a tap on a folder opens it, a long press marks the entry.
 */
public class CloudListFragment extends Fragment {
    public interface Listener {
        void onPathChanged(String public_path);
    }

    public class Selection {
        public final ArrayList<CloudFile> selectedItems = new ArrayList<>();

        public void clearSelection() {
            selectedItems.clear();
            // Cleared marks only show after the adapter rebinds, hence the notify.
            adapter.notifyDataSetChanged();
        }
    }

    public ArrayList<CloudFile> pathStack;
    public final Selection selection = new Selection();
    public TextView selectionBar;
    public Listener listener;
    private String folderId;
    private final ArrayList<CloudFile> entries = new ArrayList<>();
    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return FileListFragment.newEntryHolder(parent);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            CloudFile file = entries.get(position);
            FileListFragment.bindEntry((TextView) holder.itemView, file.name, file.isFolder,
                    getArguments().getBoolean("IS_LIST", true));
            // contains uses CloudFile's equals, which the class does not override, so an entry
            // counts as marked only when it is the same instance.
            holder.itemView.setSelected(selection.selectedItems.contains(file));
            // Taps on files do nothing. A folder is pushed onto pathStack before loading, so the
            // reported path includes it.
            holder.itemView.setOnClickListener(v -> {
                if (file.isFolder) {
                    pathStack.add(file);
                    setFolderId(file.id);
                    loadFiles();
                }
            });
            holder.itemView.setOnLongClickListener(v -> {
                // remove returns false when the entry was not marked, so each long press toggles
                // the mark.
                if (!selection.selectedItems.remove(file)) {
                    selection.selectedItems.add(file);
                }
                v.setSelected(selection.selectedItems.contains(file));
                selectionBar.setText(getString(R.string.files_selected_count, selection.selectedItems.size()));
                // The bar hides again once the last mark is removed.
                selectionBar.setVisibility(selection.selectedItems.isEmpty() ? View.GONE : View.VISIBLE);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return entries.size();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<CloudFile> path = getArguments().getParcelableArrayList("path");
        pathStack = path == null ? new ArrayList<>() : path;
        // With an empty path the root (null) is listed.
        folderId = pathStack.isEmpty() ? null : pathStack.get(pathStack.size() - 1).id;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        selectionBar = new TextView(inflater.getContext());
        selectionBar.setBackgroundResource(R.color.primary_color);
        selectionBar.setTextColor(Color.WHITE);
        selectionBar.setVisibility(View.GONE);
        root.addView(selectionBar);
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(getArguments().getBoolean("IS_LIST", true)
                ? new LinearLayoutManager(getContext()) : new GridLayoutManager(getContext(), 4));
        list.setAdapter(adapter);
        root.addView(list);
        loadFiles();
        return root;
    }

    /** The folder loadFiles lists; null is the Drive root. */
    public void setFolderId(String id) {
        folderId = id;
    }

    /** Lists the folder and reports its display path, e.g. "/Google Drive/Photos". */
    public void loadFiles() {
        entries.clear();
        entries.addAll(DriveServer.list(folderId));
        adapter.notifyDataSetChanged();
        // The display path is built from pathStack alone, root first, with one segment per opened
        // folder.
        StringBuilder path = new StringBuilder("/" + getString(R.string.google_drive));
        for (CloudFile folder : pathStack) {
            path.append('/').append(folder.name);
        }
        listener.onPathChanged(path.toString());
    }

    /** Opens a path below the Drive root, e.g. "/Photos/2024", folder by folder. */
    public void openPath(String path) {
        pathStack.clear();
        // Starts again from the root, so the given path is always read from the Drive root.
        folderId = null;
        for (String name : path.split("/")) {
            // Each segment lists the folder reached so far once. A matching folder becomes the
            // next level. A segment that matches nothing, such as the empty one before a leading
            // slash, leaves the level unchanged.
            for (CloudFile file : DriveServer.list(folderId)) {
                if (file.isFolder && file.name.equals(name)) {
                    pathStack.add(file);
                    folderId = file.id;
                }
            }
        }
        // loadFiles then lists the deepest folder matched and reports the rebuilt path.
        loadFiles();
    }
}
