/*
 * Reads drawables and colors by resource id through the application's stored context, so callers
 * need no context.
 */
package unnamed;

import android.graphics.drawable.Drawable;

import com.belvoto.transfer.TheApplication;

/** Resources read through the application context. */
public final class ResourceUtils {
    private ResourceUtils() {
    }

    public static Drawable getDrawable(int id) {
        // Needs appContext set before any call.
        return TheApplication.appContext.getResources().getDrawable(id);
    }

    public static int getColor(int id) {
        return TheApplication.appContext.getResources().getColor(id);
    }
}
