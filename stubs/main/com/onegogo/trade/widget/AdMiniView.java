// Stand-in for the ad network's mini banner view: it reaches no ad service and serves no ad; load()
// shows a plain placeholder naming the placement, with the close button a banner has.
package com.onegogo.trade.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import unnamed.DisplayUtils;

public class AdMiniView extends LinearLayout {
    private final TextView label;
    private final TextView close;

    public AdMiniView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.parseColor("#FFF8E1"));
        label = new TextView(context);
        addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        close = new TextView(context);
        close.setText("Close");
        addView(close);
        int padding = DisplayUtils.dpToPx(context, 8);
        setPadding(padding, padding, padding, padding);
    }

    public void setOnCloseClickListener(OnClickListener listener) {
        close.setOnClickListener(listener);
    }

    /** Shows the placeholder for the first placement, then reports it shown. */
    public void load(int[] placements, Runnable onShown) {
        label.setText("Ad " + placements[0] + ": no ad served (stand-in)");
        onShown.run();
    }
}
