/*
 * A ListView adapter over a replaceable list of FileItem rows. Each row uses the platform's
 * one-line text layout and is reused when the list hands back a recycled view; item ids are simply
 * positions.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/** Rows for a list of FileItems, each showing the item's display name. */
public final class FileListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private ArrayList<FileItem> items;

    public FileListAdapter(LayoutInflater inflater) {
        this(inflater, new ArrayList<FileItem>());
    }

    public FileListAdapter(LayoutInflater inflater, ArrayList<FileItem> items) {
        this.inflater = inflater;
        this.items = items;
    }

    /**
     * Stores the list by reference and tells the view to redraw, so later edits to the same list
     * show on the next redraw.
     */
    public void setItems(ArrayList<FileItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is already the inflated TextView, so only its text changes. Inflating
        // with attachToRoot false leaves it to the list to add the row to the parent.
        TextView row = (TextView) (convertView != null ? convertView
                : inflater.inflate(android.R.layout.simple_list_item_1, parent, false));
        row.setText(items.get(position).getDisplayName());
        return row;
    }
}
