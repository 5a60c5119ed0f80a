/*
 * Draws a circle behind its first child while setShowShadow(true) is in effect and that child is
 * visible, and the child then draws over it.
 */
package com.filemanager.common.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/** A frame that can draw a round shadow under its first child. */
public class ShadowLayout extends FrameLayout {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean showShadow;

    public ShadowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // FrameLayout skips onDraw unless this flag is cleared, so without this the shadow would
        // never show.
        setWillNotDraw(false);
        paint.setColor(0x40000000);
    }

    public void setShowShadow(boolean show) {
        showShadow = show;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        View content = getChildAt(0);
        if (showShadow && content != null && content.getVisibility() == VISIBLE) {
            float radius = Math.min(content.getWidth(), content.getHeight()) / 2f;
            // The shadow sits a twelfth of the radius lower and is a twelfth wider. For example, a
            // 120x120 child gives radius 65, centred 5px below the child's centre.
            canvas.drawCircle((content.getLeft() + content.getRight()) / 2f, (content.getTop() + content.getBottom()) / 2f + radius / 12,
                    radius * 13 / 12, paint);
        }
    }
}
