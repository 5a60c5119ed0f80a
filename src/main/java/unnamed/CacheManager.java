package unnamed;

import android.graphics.Bitmap;

import java.util.HashMap;

/** The images ImageLoader decoded, kept in memory by source and transformations; hold lock to use entries. */
public final class CacheManager {
    private static final CacheManager INSTANCE = new CacheManager();
    /**
     * HashMap is not thread-safe; every read and write of entries must hold lock.
     */
    public final Object lock = new Object();
    public final HashMap<String, Bitmap> entries = new HashMap<>();

    private CacheManager() {
    }

    public static CacheManager getInstance() {
        return INSTANCE;
    }
}
