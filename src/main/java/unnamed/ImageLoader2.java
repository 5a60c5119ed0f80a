package unnamed;

import android.app.Activity;

/** Loads images into views; the single instance is shared by the whole app. */
public final class ImageLoader2 {
    private static final ImageLoader2 INSTANCE = new ImageLoader2();

    private ImageLoader2() {
    }

    public static ImageLoader2 getInstance() {
        return INSTANCE;
    }

    /** Drops what was loaded for the given screen. */
    public void release(Activity activity) {
    }
}
