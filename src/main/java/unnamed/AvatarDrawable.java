/*
 * Builds the avatar from a colour and a letter fixed at construction, then paints the circle and
 * the letter to fit whatever bounds it is given; 48dp is only its preferred size.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

/** A built-in avatar: a circle in the colour of the avatar number with the name's first letter. */
public class AvatarDrawable extends Drawable {
    private static final int[] COLORS = {0xFF42A5F5, 0xFF66BB6A, 0xFFFFA726, 0xFFEF5350, 0xFFAB47BC, 0xFF26A69A,
            0xFF8D6E63, 0xFF5C6BC0};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int color, size;
    private final String letter;

    public AvatarDrawable(Context context, int avatar, String name) {
        color = COLORS[UserPrefs.resolveAvatar(avatar)];
        // An empty or null name gives an empty letter, so only the circle shows.
        letter = TextUtils.isEmpty(name) ? "" : name.substring(0, 1).toUpperCase();
        size = DisplayUtils.dpToPx(context, 48);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        paint.setColor(color);
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, paint);
        paint.setColor(Color.WHITE);
        // The text height follows the circle, e.g. 96x96 bounds give radius 48 and a 48px text
        // size.
        paint.setTextSize(radius);
        // ascent is negative, so subtracting half of ascent plus descent moves the baseline down
        // until the glyph sits vertically centred.
        canvas.drawText(letter, bounds.exactCenterX(), bounds.exactCenterY() - (paint.ascent() + paint.descent()) / 2, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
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
        // Translucent because the corners outside the circle stay transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
