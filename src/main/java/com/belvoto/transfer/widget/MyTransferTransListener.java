package com.belvoto.transfer.widget;

import android.animation.ValueAnimator;
import android.view.View;

import com.explorer.file.manager.exfileexplorer.R;

/**
 * Moves the transfer list up into place and the radar up out of the way as the animation runs:
 * both travel transferListOffset (negative: upwards), the list starting that far below its place.
 */
public class MyTransferTransListener implements ValueAnimator.AnimatorUpdateListener {
	private final MainLayout layout;
	private final View transferList;
	private final float radarTranslationY, transferListOffset;

	public MyTransferTransListener(MainLayout layout, float radarTranslationY, float transferListOffset) {
		this.layout = layout;
		this.transferList = layout.findViewById(R.id.lvTrans);
		this.radarTranslationY = radarTranslationY;
		this.transferListOffset = transferListOffset;
		// The list starts the whole distance from its place. With offset -200 it starts at +200
		// and ends at 0, while the radar ends 200 px above radarTranslationY.
		transferList.setTranslationY(-transferListOffset);
	}

	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		float fraction = animation.getAnimatedFraction();
		layout.radarView.setTranslationY(radarTranslationY + transferListOffset * fraction);
		// At fraction 0.5 with offset -200 the list is at +100 and the radar at radarTranslationY
		// - 100.
		transferList.setTranslationY(-transferListOffset * (1 - fraction));
	}
}
