/*
 * A RecyclerView decoration that reserves space below every child and paints a drawable there. The
 * drawable comes from the theme's listDivider attribute when the decoration is built, and the
 * public divider field can be set to another drawable afterwards.
 */
package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/** Draws a divider under each row of a vertical list; the theme's list divider unless replaced. */
public final class DividerItemDecoration extends RecyclerView.ItemDecoration {
    public Drawable divider;

    public DividerItemDecoration(Context context) {
        // The styled attribute array is read once for the drawable and then recycled.
        TypedArray attributes = context.obtainStyledAttributes(new int[] {android.R.attr.listDivider});
        divider = attributes.getDrawable(0);
        attributes.recycle();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Every row gets a bottom offset equal to the divider's height, so onDraw has empty space
        // to paint into.
        outRect.set(0, 0, 0, divider.getIntrinsicHeight());
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            int top = parent.getChildAt(i).getBottom();
            // The divider spans the list's width inside its horizontal padding and starts at the
            // child's bottom edge, which is the space getItemOffsets reserved.
            divider.setBounds(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + divider.getIntrinsicHeight());
            divider.draw(canvas);
        }
    }
}
