/*
 * Draws the half_black colour resource over the image while the view is selected; the colour is
 * read once in the constructor and onDraw paints it after the normal image.
 */
package com.belvoto.transfer.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.explorer.file.manager.exfileexplorer.R;

public class SelectableImageView extends ImageView {
	private int highlightColor;

	public SelectableImageView(Context context) {
		this(context, null);
	}

	public SelectableImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SelectableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		highlightColor = getResources().getColor(R.color.half_black);
	}

	/**
	 * postInvalidate redraws, from any thread, so the overlay appears or clears with the new
	 * state.
	 */
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		postInvalidate();
	}

	protected void onDraw(Canvas canvas) {
		try {
			super.onDraw(canvas);
			if (isSelected()) {
				canvas.drawColor(highlightColor);
			}
		} catch (Throwable e) {
		}
	}
}
