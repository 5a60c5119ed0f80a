/*
 * Fills its bounds with the list colour as a rounded rectangle with a 16 dp radius; alpha and the
 * colour filter go straight to the one paint.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.explorer.file.manager.exfileexplorer.R;

/** The transfer list's sheet: a light panel with rounded top corners. */
public class TransferBackgroundDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF sheet = new RectF();
    private final float radius;

    public TransferBackgroundDrawable(Context context) {
        paint.setColor(context.getResources().getColor(R.color.tui_list));
        radius = DisplayUtils.dpToPx(context, 16);
    }

    @Override
    public void draw(Canvas canvas) {
        sheet.set(getBounds());
        // Pushing the bottom edge down by the radius puts the lower corners outside the bounds, so
        // only the top two show rounded; for example, bounds 400 tall with a 48 px radius draw 448
        // tall.
        sheet.bottom += radius;
        canvas.drawRoundRect(sheet, radius, radius, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
