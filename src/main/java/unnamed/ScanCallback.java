package unnamed;

/** Told when an image the loader was asked for cannot be loaded; true means the failure was handled. */
public interface ScanCallback {
    /**
     * Returning false leaves the failure to the loader's own handling.
     */
    boolean onLoadFailed();
}
