package unnamed;

import java.io.File;

/** A file to send or received, and the name it travels under. */
public class FileInfo {
    public final File file;
    /**
     * Starts as the file's own name; unlike file, it may be reassigned.
     */
    public String name;

    public FileInfo(File file) {
        this.file = file;
        this.name = file.getName();
    }
}
