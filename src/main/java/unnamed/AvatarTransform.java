/*
 * Turns any photo into a fixed 96dp square bitmap that shows the photo's centre square inside a
 * circle.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

/** Crops the middle square of a photo into a round avatar. */
public class AvatarTransform implements ImageTransformation {
    private final int size;

    public AvatarTransform(Context context) {
        size = DisplayUtils.dpToPx(context, 96);
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap avatar = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(avatar);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // The opaque circle drawn first acts as the mask: with SRC_IN the photo keeps pixels only
        // where the circle is.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // For example, a 400x300 photo gives side 300, left 50 and top 0, so the square
        // (50,0)-(350,300) is scaled into the avatar.
        int side = Math.min(source.getWidth(), source.getHeight());
        int left = (source.getWidth() - side) / 2;
        int top = (source.getHeight() - side) / 2;
        canvas.drawBitmap(source, new Rect(left, top, left + side, top + side), new Rect(0, 0, size, size), paint);
        return avatar;
    }
}
