package com.filemanager.common.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.explorer.file.manager.exfileexplorer.R;

/**
 * A ListView whose empty view, the sibling TextView with id android:id/empty, tells a list still
 * loading (type 0) from an empty one (type 1).
 */
public class EmptyListView extends ListView {
    public EmptyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEmptyType(int type) {
        // Looked up lazily in the parent, so the parent must hold a TextView with
        // android:id/empty.
        if (getEmptyView() == null) {
            setEmptyView(((View) getParent()).findViewById(android.R.id.empty));
        }
        ((TextView) getEmptyView()).setText(type == 0 ? R.string.filemanager_loading : R.string.filemanager_empty);
    }
}
