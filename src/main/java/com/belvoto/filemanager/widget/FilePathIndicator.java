/*
 * Builds two rows of tappable entries: one per storage, and below it, in a horizontal scroller,
 * one per segment of a display path. Each entry carries the full path it stands for and hands it
 * to the one OnPathClickListener when tapped. setPath rebuilds the segment row and highlights the
 * storages the path lies under, and getDepth reads the segment count back.
 */
package com.belvoto.filemanager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.explorer.file.manager.exfileexplorer.R;

import java.util.List;

import unnamed.DisplayUtils;
import unnamed.StorageItem;

/**
 * The path bar: a row of the storages, then one entry per segment of the shown path
 * ("/Internal storage", "/DCIM"); a tap on either opens that path.
 */
public class FilePathIndicator extends LinearLayout {
    public interface OnPathClickListener {
        void navigateToPath(String public_path);
    }

    private final LinearLayout storageRow;
    private final LinearLayout segmentRow;
    private final HorizontalScrollView segmentScroll;
    private OnPathClickListener listener;

    public FilePathIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        storageRow = new LinearLayout(context);
        addView(storageRow);
        segmentScroll = new HorizontalScrollView(context);
        segmentRow = new LinearLayout(context);
        segmentScroll.addView(segmentRow);
        addView(segmentScroll);
    }

    public void setPathClickListener(OnPathClickListener listener) {
        this.listener = listener;
    }

    public void setStorageInfo(List<StorageItem> storages) {
        storageRow.removeAllViews();
        for (StorageItem storage : storages) {
            addEntry(storageRow, getContext().getString(storage.labelRes), storage.path)
                    .setCompoundDrawablesWithIntrinsicBounds(storage.icon, null, null, null);
        }
    }

    /** Shows a display path such as "/Internal storage/DCIM" and marks the storage it lies on. */
    public void setPath(String public_path) {
        segmentRow.removeAllViews();
        StringBuilder target = new StringBuilder();
        // Empty pieces from the leading slash or doubled slashes are skipped; "/Internal
        // storage/DCIM" yields "/Internal storage" opening "/Internal storage" and "/DCIM" opening
        // "/Internal storage/DCIM".
        for (String name : public_path.split("/")) {
            if (!name.isEmpty()) {
                target.append('/').append(name);
                addEntry(segmentRow, "/" + name, target.toString());
            }
        }
        // Matches whole segments: with a label "SD", "/SD/x" selects it but "/SDcard" does not.
        for (int i = 0; i < storageRow.getChildCount(); i++) {
            String root = "/" + ((TextView) storageRow.getChildAt(i)).getText();
            storageRow.getChildAt(i).setSelected(public_path.equals(root) || public_path.startsWith(root + "/"));
        }
        // Posted so the scroll runs after the new entries are laid out, keeping the last segment
        // in view.
        segmentScroll.post(() -> segmentScroll.fullScroll(FOCUS_RIGHT));
    }

    /** Folders below the storage root: 0 at the root. */
    public int getDepth() {
        // The first segment is the storage root, so it is not counted; an empty or "/" path gives
        // -1.
        return segmentRow.getChildCount() - 1;
    }

    private TextView addEntry(LinearLayout row, String text, String target) {
        TextView entry = new TextView(getContext());
        int padding = DisplayUtils.dpToPx(getContext(), 8);
        entry.setPadding(padding, padding, padding, padding);
        entry.setCompoundDrawablePadding(padding / 2);
        entry.setBackgroundResource(R.drawable.files_entry_bg);
        entry.setText(text);
        // The listener is read at tap time, so it must be set before any entry is tapped.
        entry.setOnClickListener(v -> listener.navigateToPath(target));
        row.addView(entry);
        return entry;
    }
}
