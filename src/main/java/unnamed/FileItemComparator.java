package unnamed;

import java.util.Comparator;

/** Folders before files, then names in alphabetical order, ignoring case; ascending or not. */
public final class FileItemComparator implements Comparator<FileItem> {
    private final boolean ascending;

    public FileItemComparator(boolean ascending) {
        this.ascending = ascending;
    }

    @Override
    public int compare(FileItem a, FileItem b) {
        if (a.isDirectory() != b.isDirectory()) {
            return a.isDirectory() ? -1 : 1;
        }
        // Case-insensitive, so "b.txt" sorts after "A.txt".
        int order = a.name.compareToIgnoreCase(b.name);
        // Only name order flips; folders stay first either way.
        return ascending ? order : -order;
    }
}
