package unnamed;

/** Chooses which entries a folder listing keeps. */
public interface FileItemFilter {
    /**
     * True keeps the entry; only non-hidden entries reach it unless hidden ones are shown.
     */
    boolean accept(FileItem item);
}
