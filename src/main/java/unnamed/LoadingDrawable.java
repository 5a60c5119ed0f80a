/*
 * Draws a 270° white arc and turns it by repeated main-thread messages. The loop starts as soon as
 * the drawable is built, and it stops by itself once nothing needs it.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.belvoto.transfer.widget.MainLayout;

/**
 * A turning arc shown while something loads. Each message 1 turns it a step and asks for the next,
 * until the drawable leaves its view or the callback says the wait is over.
 */
public class LoadingDrawable extends Drawable implements Handler.Callback {
    /**
     * MainHandler holds this drawable weakly, so a pending message does not keep it alive.
     */
    public MainHandler handler = MainHandler.create(this);
    public MainLayout.LoadingCallback callback;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arc = new RectF();
    private int angle;

    public LoadingDrawable(Context context) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dpToPx(context, 4));
        paint.setColor(Color.WHITE);
        // Starts the loop at once, before the drawable is attached to any view.
        handler.sendEmptyMessage(1);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Dropping any queued message keeps a single chain of ticks running.
        handler.removeMessages(1);
        // getCallback() is null when the drawable is not attached to a view. In that case, or once
        // the loading is done, no further tick is queued.
        if (getCallback() == null || (callback != null && callback.isDone())) {
            return true;
        }
        // Each tick moves the arc 30°, so a full turn takes 12 ticks of 100 ms, or 1.2 s.
        angle = (angle + 30) % 360;
        invalidateSelf();
        handler.sendEmptyMessageDelayed(1, 100);
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        // The inset is twice the stroke width, which keeps the stroke inside the bounds.
        float inset = paint.getStrokeWidth() * 2;
        arc.set(getBounds());
        arc.inset(inset, inset);
        canvas.drawArc(arc, angle, 270, false, paint);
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
