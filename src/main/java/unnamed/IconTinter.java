/*
 * Static helpers that recolour a drawable resource, optionally draw it into a bitmap, and show
 * short toasts.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

/** Tints icons with a colour, and shows short toasts. */
public final class IconTinter {
    private IconTinter() {
    }

    public static Drawable tint(Context context, int drawableRes, int color) {
        // mutate gives this drawable its own state, so the colour filter does not appear on other
        // drawables loaded from the same resource.
        Drawable drawable = context.getResources().getDrawable(drawableRes).mutate();
        // SRC_IN keeps the icon's alpha and replaces its colours with the given colour.
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    public static Bitmap tintedBitmap(Context context, int drawableRes, int color) {
        Drawable drawable = tint(context, drawableRes, color);
        // A drawable with no intrinsic size reports -1 or 0. The floor of 1 keeps createBitmap
        // from rejecting the size, giving a 1 by 1 bitmap in that case.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static void toast(Context context, int textRes) {
        Toast.makeText(context, textRes, Toast.LENGTH_SHORT).show();
    }

    public static void toast(Context context, CharSequence text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
