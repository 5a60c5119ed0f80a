package unnamed;

import android.graphics.drawable.Drawable;

/** A storage the path bar offers: its label, icon and the path that opens it. */
public class StorageItem {
    /**
     * A string resource id, resolved when the item is shown.
     */
    public final int labelRes;
    public final Drawable icon;
    public final String path;

    public StorageItem(int labelRes, Drawable icon, String path) {
        this.labelRes = labelRes;
        this.icon = icon;
        this.path = path;
    }
}
