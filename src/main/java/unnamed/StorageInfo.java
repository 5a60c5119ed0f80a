package unnamed;

/** A storage root with its capacity, as StatFs read it. */
public class StorageInfo {
    /**
     * Storage type: 0 means internal, 1 means external.
     */
    public final String path;
    /** 0: internal storage, 1: external card. */
    public final int type;
    /**
     * Both sizes are in bytes; availableBytes is at most totalBytes as read.
     */
    public final long totalBytes;
    public final long availableBytes;

    public StorageInfo(String path, int type, long totalBytes, long availableBytes) {
        this.path = path;
        this.type = type;
        this.totalBytes = totalBytes;
        this.availableBytes = availableBytes;
    }
}
