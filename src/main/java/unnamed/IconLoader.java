/*
 * A process-wide singleton that sets images into ImageViews and remembers every view it filled in
 * a weak set, so views no longer referenced elsewhere drop out of the set. loadImage shows an
 * apk's icon when the uri starts with the option's scheme, and otherwise shows the option's
 * fallback drawable. release clears the image of each remembered view that belongs to a given
 * activity and forgets that view.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

/** Loads images into views; the single instance is shared by the whole app. */
public final class IconLoader {
    private static final IconLoader INSTANCE = new IconLoader();
    /**
     * Weak keys keep this set from holding views, and through them their activities, in memory.
     */
    private final Set<ImageView> loadedViews = Collections.newSetFromMap(new WeakHashMap<ImageView, Boolean>());

    private IconLoader() {
    }

    public static IconLoader getInstance() {
        return INSTANCE;
    }

    /** Shows the image at uri (for APP_ICON, "apk_file://" and an apk's path: that apk's icon). */
    public void loadImage(Context context, ImageView view, String uri, ImageLoadOptions options) {
        Drawable image = null;
        // A uri without the scheme, or an archive the package manager cannot parse, gets the
        // fallback drawable.
        if (uri.startsWith(options.scheme)) {
            String path = uri.substring(options.scheme.length());
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageArchiveInfo(path, 0);
            if (info != null) {
                ApplicationInfo app = info.applicationInfo;
                // Pointing both source directories at the archive path lets loadIcon read the icon
                // from the apk file rather than from an installed package.
                app.sourceDir = path;
                app.publicSourceDir = path;
                image = app.loadIcon(pm);
            }
        }
        view.setImageDrawable(image != null ? image : context.getResources().getDrawable(options.fallbackRes));
        loadedViews.add(view);
    }

    /** Drops what was loaded for the given screen. */
    public void release(Activity activity) {
        for (Iterator<ImageView> it = loadedViews.iterator(); it.hasNext(); ) {
            ImageView view = it.next();
            Context context = view.getContext();
            // Unwraps ContextWrapper layers until it reaches the activity itself or a context that
            // is not a wrapper, so a view inflated with a wrapped context still counts as
            // belonging to the activity.
            while (context != activity && context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (context == activity) {
                // The iterator's remove is used so the set can be changed during the loop.
                view.setImageDrawable(null);
                it.remove();
            }
        }
    }
}
