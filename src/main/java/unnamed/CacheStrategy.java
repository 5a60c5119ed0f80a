package unnamed;

/** What ImageLoader keeps on disk: SOURCE keeps a copy of an image that is not a local file. */
public enum CacheStrategy {
    /**
     * The only strategy; a local file is read in place, not copied.
     */
    SOURCE
}
