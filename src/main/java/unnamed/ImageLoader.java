/*
 * Builds a load request through chained setters, then into() decodes it on a background task and
 * sets the bitmap on the main thread. REQUESTS ties each view to its latest request, so only that
 * request's result reaches the view. decode() checks the shared CacheManager first. On a miss it
 * reads a local path directly, or copies the source into a disk file when the SOURCE strategy is
 * set, or opens the source as a stream. It then applies the transforms and caches the result.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import bolts.Task;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.WeakHashMap;

/**
 * Loads an image (a file path, a content or file uri, or a web address) into an ImageView off the
 * main thread: with(context).load(source)...into(view). Decoded images are kept in CacheManager.
 */
public final class ImageLoader {
    /**
     * Weak keys let a view that is no longer referenced drop out of the map. A later into() or
     * clear() on the same view replaces or removes its entry, which makes an earlier request
     * stale.
     */
    private static final WeakHashMap<ImageView, ImageLoader> REQUESTS = new WeakHashMap<>();
    private final Context context;
    private String source;
    private CacheStrategy strategy;
    private boolean animate = true;
    private boolean keepCurrent;
    private ScanCallback listener;
    private ImageTransformation[] transforms = new ImageTransformation[0];

    private ImageLoader(Context context) {
        // The application context is kept rather than the caller's, so a background decode does
        // not hold a screen alive.
        this.context = context.getApplicationContext();
    }

    public static ImageLoader with(Context context) {
        return new ImageLoader(context);
    }

    /** Drops the load pending for the view, so it does not replace what the view shows next. */
    public static void clear(ImageView view) {
        REQUESTS.remove(view);
    }

    public ImageLoader load(String source) {
        this.source = source;
        return this;
    }

    public ImageLoader diskCacheStrategy(CacheStrategy strategy) {
        this.strategy = strategy;
        return this;
    }

    /** Shows the image at once instead of fading it in. */
    public ImageLoader dontAnimate() {
        animate = false;
        return this;
    }

    /** Keeps what the view shows until the image is ready, instead of clearing it first. */
    public ImageLoader prepare() {
        keepCurrent = true;
        return this;
    }

    public ImageLoader listener(ScanCallback listener) {
        this.listener = listener;
        return this;
    }

    public ImageLoader transform(ImageTransformation[] transforms) {
        this.transforms = transforms;
        return this;
    }

    public void into(final ImageView view) {
        if (!keepCurrent) {
            // Clearing first stops the old image from showing while the new one loads.
            view.setImageDrawable(null);
        }
        REQUESTS.put(view, this);
        // decode runs on a background thread, and the continuation runs on the UI thread, where
        // the view may be touched.
        Task.callInBackground(this::decode).continueWith(task -> {
            // A newer into() or a clear() on this view has taken over, so this result is dropped
            // and the listener is not called.
            if (REQUESTS.get(view) != this) {
                return null;
            }
            REQUESTS.remove(view);
            // Any exception from decode, including the "not an image" case, ends here as a fault.
            if (task.isFaulted()) {
                if (listener != null) {
                    listener.onLoadFailed();
                }
                return null;
            }
            view.setImageBitmap(task.getResult());
            if (animate) {
                // The image is set at alpha 0 and then fades in to full alpha over 200 ms.
                view.setAlpha(0f);
                view.animate().alpha(1f).setDuration(200);
            }
            return null;
        }, Task.UI_THREAD_EXECUTOR);
    }

    private Bitmap decode() throws IOException {
        // The key combines the source with each transform's class name, for example
        // "/sdcard/a.jpg|pkg.Blur". The same source with other transforms is cached separately.
        StringBuilder key = new StringBuilder(source);
        for (ImageTransformation transform : transforms) {
            key.append('|').append(transform.getClass().getName());
        }
        CacheManager cache = CacheManager.getInstance();
        synchronized (cache.lock) {
            Bitmap cached = cache.entries.get(key.toString());
            if (cached != null) {
                return cached;
            }
        }
        // A source starting with "/" is treated as a file path and read directly, never copied.
        File file = source.startsWith("/") ? new File(source) : null;
        if (file == null && strategy == CacheStrategy.SOURCE) {
            // The cache file name is the source's hashCode in hex, for example 255 gives "ff". An
            // existing file is reused without reading the source again.
            file = new File(CacheDirs.get(".imageCachePath"), Integer.toHexString(source.hashCode()));
            if (!file.exists()) {
                try (InputStream in = open(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    // read returns -1 at the end of the stream, which ends the copy.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        }
        Bitmap bitmap;
        try (InputStream in = file != null ? new FileInputStream(file) : open()) {
            bitmap = BitmapFactory.decodeStream(in);
        }
        // decodeStream returns null for data it cannot decode. Throwing here faults the task, so
        // the listener's onLoadFailed runs.
        if (bitmap == null) {
            throw new IOException("not an image: " + source);
        }
        for (ImageTransformation transform : transforms) {
            // Transforms run in array order, each on the previous output. The cache stores the
            // final bitmap, so a cache hit skips them.
            bitmap = transform.transform(bitmap);
        }
        synchronized (cache.lock) {
            cache.entries.put(key.toString(), bitmap);
        }
        return bitmap;
    }

    private InputStream open() throws IOException {
        // Any source starting with "http" is fetched through URL, which covers https too. Anything
        // else is parsed as a uri and opened through the ContentResolver.
        return source.startsWith("http") ? new URL(source).openStream() : context.getContentResolver().openInputStream(Uri.parse(source));
    }
}
