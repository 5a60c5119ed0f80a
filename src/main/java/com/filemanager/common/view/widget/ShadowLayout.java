package com.filemanager.common.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** A frame that can draw a soft round shadow under its content. */
public class ShadowLayout extends FrameLayout {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean showShadow;

    public ShadowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        paint.setColor(0x40000000);
    }

    public void setShowShadow(boolean show) {
        showShadow = show;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (showShadow) {
            float radius = Math.min(getWidth(), getHeight()) / 2f;
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f + radius / 16, radius * 15 / 16, paint);
        }
    }
}
