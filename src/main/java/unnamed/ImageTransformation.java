package unnamed;

import android.graphics.Bitmap;

/** Changes a loaded image before it is shown. */
public interface ImageTransformation {
    /**
     * Returns the image to show. The class name is part of the cache key.
     */
    Bitmap transform(Bitmap source);
}
