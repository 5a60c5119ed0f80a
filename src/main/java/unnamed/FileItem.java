package unnamed;

import java.io.File;
import java.util.ArrayList;

/** A file or folder on the device's storage. */
public class FileItem implements java.io.Serializable {
    /**
     * Serializable so a folder can travel in fragment arguments.
     */
    public final File file;
    public final String path;
    public final String name;

    public FileItem(String path) {
        this(new File(path));
    }

    public FileItem(File file) {
        this.file = file;
        // Absolute, so a relative path is resolved against the working directory.
        this.path = file.getAbsolutePath();
        this.name = file.getName();
    }

    public String getDisplayName() {
        return name;
    }

    public boolean isDirectory() {
        // Asks the file system on each call, so the answer follows the disk.
        return file.isDirectory();
    }

    /** The parent folder, or null at the file system's root. */
    public FileItem getParent() {
        File parent = file.getParentFile();
        return parent == null ? null : new FileItem(parent);
    }

    /** The folder's entries; hidden ones (names starting with '.') only when asked for. */
    public ArrayList<FileItem> listFiles(boolean showHidden, FileItemFilter filter) {
        ArrayList<FileItem> items = new ArrayList<>();
        File[] files = file.listFiles();
        // Null when the path is no folder or cannot be read: the result is then empty.
        if (files == null) {
            return items;
        }
        for (File child : files) {
            // Hidden entries are dropped before the filter sees them.
            if (!showHidden && child.getName().startsWith(".")) {
                continue;
            }
            FileItem item = new FileItem(child);
            // A null filter keeps every remaining entry.
            if (filter == null || filter.accept(item)) {
                items.add(item);
            }
        }
        return items;
    }
}
