/*
 * Static helpers that turn density-independent pixels into screen pixels and read the default
 * display's size in pixels from the window service.
 */
package unnamed;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

/** Screen size and dp conversion. */
public final class DisplayUtils {
    private DisplayUtils() {
    }

    /**
     * Scales dp by the display density and rounds to the nearest pixel: 8 dp at density 2.75 is 22
     * px.
     */
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static Point getScreenSize(Context context) {
        Point point = new Point();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getSize(point);
        return point;
    }
}
